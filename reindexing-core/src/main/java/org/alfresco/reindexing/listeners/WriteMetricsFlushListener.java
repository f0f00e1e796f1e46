/*
 * Links a per-chunk ChunkWriteMetricsAccumulator to the shared metrics around each chunk write.
 * The accumulator is cleared before the write and flushed into metrics after a successful write.
 * On failure it is cleared again, and each enabled index writer gets a failure count equal to the
 * chunk size.
 */
package org.alfresco.reindexing.listeners;

import org.alfresco.metrics.ReindexingMetrics;
import org.alfresco.reindexing.config.ReindexingCoreProperties;
import org.alfresco.reindexing.writers.ChunkWriteMetricsAccumulator;
import org.alfresco.repo.event.EventAttributes;
import org.springframework.batch.core.listener.ItemWriteListener;
import org.springframework.batch.infrastructure.item.Chunk;

public class WriteMetricsFlushListener implements ItemWriteListener<EventAttributes> {

    private final ChunkWriteMetricsAccumulator accumulator;
    private final ReindexingMetrics metrics;
    private final ReindexingCoreProperties reindexProperties;

    public WriteMetricsFlushListener(
            ChunkWriteMetricsAccumulator accumulator,
            ReindexingMetrics metrics,
            ReindexingCoreProperties reindexProperties) {
        this.accumulator = accumulator;
        this.metrics = metrics;
        this.reindexProperties = reindexProperties;
    }

    @Override
    public void beforeWrite(Chunk<? extends EventAttributes> items) {
        // Clearing first keeps counts left over from an earlier chunk from being flushed with this
        // one.
        accumulator.reset();
    }

    @Override
    public void afterWrite(Chunk<? extends EventAttributes> items) {
        // Flush accumulated counts into the metrics
        accumulator.flush(metrics);
    }

    @Override
    public void onWriteError(Exception exception, Chunk<? extends EventAttributes> items) {
        // Discard partial counts from the failed write
        accumulator.reset();

        // Record failure metrics for all enabled writers.
        // The specific failed writer can't be identified, but this at least shows a problem.
        long chunkSize = items.size();
        // For example, a 50-item chunk with metadata and path indexing enabled records 50 failures
        // for each of those two writers, even if only one of them failed.
        if (reindexProperties.isMetadataIndexingEnabled()) {
            metrics.reindexWriteFailure("metadata", chunkSize);
        }
        if (reindexProperties.isPathIndexingEnabled()) {
            metrics.reindexWriteFailure("path", chunkSize);
        }
        if (reindexProperties.isContentIndexingEnabled()) {
            metrics.reindexWriteFailure("content", chunkSize);
        }
    }
}
