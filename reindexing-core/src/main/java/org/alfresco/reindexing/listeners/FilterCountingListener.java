/*
 * Counts items the processor filters out by calling reindexFiltered whenever a non-null input
 * produced a null result.
 */
package org.alfresco.reindexing.listeners;

import org.alfresco.database.connector.model.AlfrescoNode;
import org.alfresco.metrics.ReindexingMetrics;
import org.alfresco.repo.event.EventAttributes;
import org.springframework.batch.core.listener.ItemProcessListener;

public class FilterCountingListener implements ItemProcessListener<AlfrescoNode, EventAttributes> {

    private final ReindexingMetrics metrics;

    public FilterCountingListener(ReindexingMetrics metrics) {
        this.metrics = metrics;
    }

    /**
     * Spring Batch calls afterProcess only after processing succeeds, so processing exceptions are
     * never counted as filtered.
     */
    @Override
    public void afterProcess(AlfrescoNode item, EventAttributes result) {
        // A null result means the processor dropped the item (filtered it out)
        if (item != null && result == null) {
            metrics.reindexFiltered();
        }
    }
}
