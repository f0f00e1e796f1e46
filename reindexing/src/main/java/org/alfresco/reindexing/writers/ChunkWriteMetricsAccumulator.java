/*
 * Buffers per-module write counts and durations for the current thread until flush sends them to
 * ReindexingMetrics and empties the buffers. Each thread has its own maps, so record, reset and
 * flush must run on the same thread to see the same data. Recording a module twice before a flush
 * keeps only the later values, not a sum.
 */
package org.alfresco.reindexing.writers;

import java.util.HashMap;
import java.util.Map;

import org.alfresco.metrics.ReindexingMetrics;

public class ChunkWriteMetricsAccumulator {

    private record Counts(long success, long failure) {}

    private final ThreadLocal<Map<String, Counts>> countBuffer = ThreadLocal.withInitial(HashMap::new);
    private final ThreadLocal<Map<String, Long>> durationBuffer = ThreadLocal.withInitial(HashMap::new);

    public void recordCount(String module, long success, long failure) {
        countBuffer.get().put(module, new Counts(success, failure));
    }

    public void recordDuration(String module, long durationMs) {
        durationBuffer.get().put(module, durationMs);
    }

    public void reset() {
        countBuffer.get().clear();
        durationBuffer.get().clear();
    }

    public void flush(ReindexingMetrics metrics) {
        var counts = countBuffer.get();
        counts.forEach((module, moduleCounts) -> {
            metrics.reindexWriteSuccess(module, moduleCounts.success());
            metrics.reindexWriteFailure(module, moduleCounts.failure());
        });
        counts.clear();

        var durations = durationBuffer.get();
        durations.forEach(metrics::recordChunkWriteDuration);
        durations.clear();
    }
}
