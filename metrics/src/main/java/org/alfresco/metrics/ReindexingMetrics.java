package org.alfresco.metrics;

import java.util.List;

/**
 * Centralized facade for all reindexing metrics.
 * <p>
 * Provides type-safe, domain-specific methods to record reindexing events.
 */
public interface ReindexingMetrics
{

    /**
     * Must be called before the recording methods, since every job-scoped metric reads the current
     * ID when it is recorded.
     */
    void setJobExecutionId(long jobExecutionId);

    /**
     * Registers the job's meters at zero for each listed writer module.
     */
    void preRegisterStepMetrics(List<String> enabledWriters);


    void reindexRead();
    void reindexFiltered();
    void reindexUnresolvedNamespace(String namespaceUri);
    void reindexRetry();
    void reindexWriteSuccess(String module, long count);
    void reindexWriteFailure(String module, long count);
    void recordChunkWriteDuration(String module, long durationMs);


    void recordJobStart();
    void recordJobComplete();
    void recordJobFailed();
    void recordJobStopped();

}
