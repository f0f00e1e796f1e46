/*
 * Holds the meter names, tag keys and tag values shared by the reindexing metrics, so recording
 * code and consumers refer to the same strings.
 */
package org.alfresco.metrics;

public final class MetricsConstants
{
    // Metric names
    public static final String REINDEX_READ_METRIC = "alfresco.reindex.read";
    public static final String REINDEX_FILTERED_METRIC = "alfresco.reindex.filtered";
    /**
     * One series per job, module and outcome, for example jobId=12, module=content,
     * outcome=success.
     */
    public static final String REINDEX_WRITE_METRIC = "alfresco.reindex.write";
    public static final String REINDEX_RETRIES_METRIC = "alfresco.reindex.retries";
    public static final String REINDEX_JOB_START_TIME = "alfresco.reindex.job.start.time";
    public static final String REINDEX_JOB_END_TIME = "alfresco.reindex.job.end.time";
    /**
     * The gauge value is a code: 1 running, 2 completed, 3 failed, 4 stopped.
     */
    public static final String REINDEX_JOB_STATUS = "alfresco.reindex.job.status";
    /**
     * A timer tagged per job and module that publishes the 50th, 95th and 99th percentiles.
     */
    public static final String REINDEX_CHUNK_WRITE_DURATION_METRIC = "alfresco.reindex.chunk.write.duration";
    // Content filtering metrics
    public static final String UNRESOLVED_NAMESPACE_METRIC = "alfresco.reindex.namespace.unresolved";
    // Continuous reindex cycle tracking
    public static final String REINDEX_LAST_ACTIVITY_TIME = "alfresco.reindex.continuous.last.activity.timestamp";
    public static final String REINDEX_LAST_CYCLE_END_TIME = "alfresco.reindex.continuous.last.cycle.finished.timestamp";

    // Module values
    public static final String METADATA = "metadata";
    public static final String CONTENT = "content";
    public static final String PATH = "path";

    // Tag keys
    public static final String MODULE_TAG = "module";
    public static final String OUTCOME_TAG = "outcome";
    /**
     * The tag value is the job execution ID as a decimal string.
     */
    public static final String JOB_ID_TAG = "jobId";

    // Outcome values
    public static final String OUTCOME_SUCCESS = "success";
    public static final String OUTCOME_FAILURE = "failure";

    /**
     * The private constructor, together with the final class, keeps this a holder of constants
     * only.
     */
    private MetricsConstants()
    {
    }
}
