/*
 * Checks how reindexing metrics are kept per job. Counters carry the current job execution id as a
 * tag, status and end time are gauges per job, and a size limit evicts the meters of older jobs.
 * JUnit creates a new instance for each test method, so each test starts with a fresh registry.
 */
package org.alfresco.metrics;

import static org.alfresco.metrics.MetricsConstants.JOB_ID_TAG;
import static org.alfresco.metrics.MetricsConstants.REINDEX_JOB_END_TIME;
import static org.alfresco.metrics.MetricsConstants.REINDEX_JOB_STATUS;
import static org.alfresco.metrics.MetricsConstants.REINDEX_READ_METRIC;
import static org.alfresco.metrics.MetricsConstants.REINDEX_WRITE_METRIC;
import static org.alfresco.metrics.MetricsConstants.UNRESOLVED_NAMESPACE_METRIC;
import static org.assertj.core.api.Assertions.assertThat;

import io.micrometer.core.instrument.Meter;
import io.micrometer.core.instrument.simple.SimpleMeterRegistry;

import java.util.List;

import org.junit.jupiter.api.Test;

class DefaultReindexingMetricsTest
{
    private final SimpleMeterRegistry registry = new SimpleMeterRegistry();

    @Test
    void countsPerJobAndRegistersZeroCounts()
    {
        DefaultReindexingMetrics metrics = new DefaultReindexingMetrics(registry);
        // Meters recorded from now on carry the job tag "7" until the id changes.
        metrics.setJobExecutionId(7);
        // The test expects the pre-registered write counters to exist at zero before any write:
        // four of them under job 7 for these two steps.
        metrics.preRegisterStepMetrics(List.of("content", "path"));
        metrics.reindexRead();
        metrics.reindexRead();
        metrics.setJobExecutionId(8);
        metrics.reindexRead();
        // A failure count of 0 registers the write counter of job 8 without raising it.
        metrics.reindexWriteFailure("content", 0);

        assertThat(registry.get(REINDEX_WRITE_METRIC).tag(JOB_ID_TAG, "7").counters())
                .hasSize(4).allMatch(counter -> counter.count() == 0);
        assertThat(registry.get(REINDEX_WRITE_METRIC).tag(JOB_ID_TAG, "8").counter().count()).isZero();
        // Reads follow the current id: two are counted before the switch and one after it.
        assertThat(registry.get(REINDEX_READ_METRIC).tag(JOB_ID_TAG, "7").counter().count()).isEqualTo(2);
        assertThat(registry.get(REINDEX_READ_METRIC).tag(JOB_ID_TAG, "8").counter().count()).isEqualTo(1);
    }

    @Test
    void jobStatusFollowsTheLifecycle()
    {
        DefaultReindexingMetrics metrics = new DefaultReindexingMetrics(registry);
        metrics.setJobExecutionId(1);
        // The test expects status values 1, 2, 3 and 4 for start, complete, failed and stopped,
        // each one overwriting the same gauge of job 1.
        metrics.recordJobStart();
        assertThat(status("1")).isEqualTo(1);
        metrics.recordJobComplete();
        assertThat(status("1")).isEqualTo(2);
        metrics.recordJobFailed();
        assertThat(status("1")).isEqualTo(3);
        metrics.recordJobStopped();
        assertThat(status("1")).isEqualTo(4);

        // An end without a start records the end time only.
        metrics.setJobExecutionId(2);
        metrics.recordJobComplete();
        assertThat(registry.find(REINDEX_JOB_END_TIME).tag(JOB_ID_TAG, "2").gauge()).isNotNull();
        assertThat(registry.find(REINDEX_JOB_STATUS).tag(JOB_ID_TAG, "2").gauge()).isNull();
    }

    @Test
    void evictsTheOldestJobsPastTheLimitUnlessTheLimitIsZero()
    {
        // The second argument is the number of jobs whose meters are kept; 1 keeps only the latest
        // job.
        DefaultReindexingMetrics metrics = new DefaultReindexingMetrics(registry, 1);
        metrics.setJobExecutionId(1);
        metrics.preRegisterStepMetrics(List.of("content"));
        // A null namespace is counted under uri "unknown". This counter carries no job tag, so it
        // survives the eviction of job 1.
        metrics.reindexUnresolvedNamespace(null);
        // Switching to job 12 with a limit of 1 removes every meter of job 1, including its
        // pre-registered ones.
        metrics.setJobExecutionId(12);
        metrics.recordJobStart();
        metrics.reindexRead();
        assertThat(jobIds(registry)).containsOnly("12");
        assertThat(registry.get(UNRESOLVED_NAMESPACE_METRIC).tag("uri", "unknown").counter().count()).isEqualTo(1);

        // Job 12 is evicted in turn; when it comes back its meters start afresh.
        metrics.setJobExecutionId(1);
        metrics.reindexRead();
        metrics.setJobExecutionId(12);
        metrics.reindexRead();
        // The count is 1, not 2, because the earlier read of job 12 was lost with its evicted
        // meters.
        assertThat(registry.get(REINDEX_READ_METRIC).tag(JOB_ID_TAG, "12").counter().count()).isEqualTo(1);

        SimpleMeterRegistry keepAllRegistry = new SimpleMeterRegistry();
        // A limit of 0 keeps the meters of every job.
        DefaultReindexingMetrics keepAll = new DefaultReindexingMetrics(keepAllRegistry, 0);
        for (long id = 1; id <= 3; id++)
        {
            keepAll.setJobExecutionId(id);
            keepAll.reindexRead();
        }
        assertThat(jobIds(keepAllRegistry)).containsOnly("1", "2", "3");
    }

    private double status(String jobId)
    {
        return registry.get(REINDEX_JOB_STATUS).tag(JOB_ID_TAG, jobId).gauge().value();
    }

    private static List<String> jobIds(SimpleMeterRegistry registry)
    {
        // Meters without a job tag, such as the namespace counter, are left out.
        return registry.getMeters().stream().map(Meter::getId).map(id -> id.getTag(JOB_ID_TAG))
                .filter(jobId -> jobId != null).distinct().toList();
    }
}
