/*
 * Increments the read counter once for each item the reader hands to afterRead.
 */
package org.alfresco.reindexing.listeners;

import org.alfresco.database.connector.model.AlfrescoNode;
import org.alfresco.metrics.ReindexingMetrics;
import org.springframework.batch.core.listener.ItemReadListener;

public class ReadCountingListener implements ItemReadListener<AlfrescoNode> {

    private final ReindexingMetrics metrics;

    public ReadCountingListener(ReindexingMetrics metrics) {
        this.metrics = metrics;
    }

    @Override
    public void afterRead(AlfrescoNode item) {
        // The item itself is not inspected; only the call is counted.
        metrics.reindexRead();
    }
}
