package org.alfresco.reindexing.listeners;

import org.alfresco.metrics.ReindexingMetrics;
import org.alfresco.reindexing.config.ElasticsearchReindexProperties;
import org.alfresco.reindexing.writers.ChunkWriteMetricsAccumulator;
import org.alfresco.repo.event.EventAttributes;
import org.springframework.batch.core.listener.ItemWriteListener;
import org.springframework.batch.infrastructure.item.Chunk;

/**
 * Flushes buffered write-stage metrics into
 * {@link org.alfresco.metrics.ReindexingMetrics} after each item writer call,
 * and discards them (without recording) if the write throws an exception.
 *
 * <p><strong>Failure handling:</strong> on write error, the chunk was not fully persisted,
 * so the buffered {@code processed} count is a false positive. {@code onWriteError}
 * calls {@code reset()} to discard the staged numbers and records the chunk size
 * as a write failure for each enabled indexing type.
 *
 */
public class WriteMetricsFlushListener implements ItemWriteListener<EventAttributes> {

    /**
     * Shared with the writer; this listener resets it before each chunk and either flushes or
     * discards it afterwards.
     */
    private final ChunkWriteMetricsAccumulator accumulator;
    private final ReindexingMetrics metrics;
    private final ElasticsearchReindexProperties reindexProperties;

    /**
     * Builds a flush listener backed by a writer-side metrics accumulator.
     *
     * @param accumulator buffered write metrics shared with the writer
     * @param metrics metrics facade
     * @param reindexProperties indexing configuration used for failure aggregation
     */
    public WriteMetricsFlushListener(
            ChunkWriteMetricsAccumulator accumulator,
            ReindexingMetrics metrics,
            ElasticsearchReindexProperties reindexProperties) {
        this.accumulator = accumulator;
        this.metrics = metrics;
        this.reindexProperties = reindexProperties;
    }

    /**
     * Clears any buffered state before a new write operation begins.
     *
     * @param items chunk about to be written
     */
    @Override
    public void beforeWrite(Chunk<? extends EventAttributes> items) {
        // Clear any stale state from a previous aborted chunk.
        accumulator.reset();
    }

    /**
     * Flushes buffered write metrics on successful writer execution.
     *
     * @param items chunk written successfully
     */
    @Override
    public void afterWrite(Chunk<? extends EventAttributes> items) {
        // Only numbers staged since the reset in beforeWrite are flushed, and only on success.
        accumulator.flush(metrics);
    }

    /**
     * Discards buffered metrics and records chunk failures by enabled indexing type.
     *
     * @param e exception raised by the writer
     * @param items chunk that failed to write
     */
    @Override
    public void onWriteError(Exception e, Chunk<? extends EventAttributes> items) {
        // Drop buffered numbers — the write didn't succeed, so they would be false positives.
        accumulator.reset();
        // The whole chunk counts as failed, even if some items were written. For example, a chunk
        // of 100 with metadata and path enabled adds 100 failures under each, 200 in total.
        long chunkSize = items.size();
        // Each type is checked on its own; with none enabled, no failure is recorded.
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
