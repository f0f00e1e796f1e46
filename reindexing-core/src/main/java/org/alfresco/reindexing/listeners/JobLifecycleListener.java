/*
 * Records job start and end metrics and logs job progress, but only on nodes whose ReindexNodeRole
 * reports recordsJobMetrics; other nodes return early with a debug log. At start, the job
 * execution id is set on the metrics before the start is recorded. At the end, the final
 * BatchStatus is mapped to a completed, stopped or failed counter.
 */
package org.alfresco.reindexing.listeners;

import org.alfresco.metrics.ReindexingMetrics;
import org.alfresco.reindexing.config.ReindexNodeRole;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.batch.core.BatchStatus;
import org.springframework.batch.core.job.JobExecution;
import org.springframework.batch.core.listener.JobExecutionListener;

public class JobLifecycleListener implements JobExecutionListener {

    private static final Logger LOGGER = LoggerFactory.getLogger(JobLifecycleListener.class);

    private final ReindexingMetrics metrics;
    private final ReindexNodeRole nodeRole;

    public JobLifecycleListener(ReindexingMetrics metrics, ReindexNodeRole nodeRole) {
        this.metrics = metrics;
        this.nodeRole = nodeRole;
    }

    @Override
    public void beforeJob(JobExecution jobExecution) {
        if (!nodeRole.recordsJobMetrics()) {
            LOGGER.debug("Job metrics recording disabled for this node - SKIPPING job start metrics recording");
            return;
        }

        LOGGER.info("Reindex job {} started", jobExecution.getId());
        // The metrics component is told the current execution id before recordJobStart is called.
        metrics.setJobExecutionId(jobExecution.getId());
        metrics.recordJobStart();
    }

    @Override
    public void afterJob(JobExecution jobExecution) {
        if (!nodeRole.recordsJobMetrics()) {
            LOGGER.debug("Job metrics recording disabled for this node - SKIPPING job completion metrics recording");
            return;
        }

        BatchStatus status = jobExecution.getStatus();
        LOGGER.info("Reindex job {} finished with status {}", jobExecution.getId(), status);
        // FAILED, ABANDONED and UNKNOWN share the failed counter. Any other status, such as
        // STARTED or STOPPING, records no end metric at all.
        if (status == BatchStatus.COMPLETED) {
            metrics.recordJobComplete();
        } else if (status == BatchStatus.STOPPED) {
            LOGGER.warn("Reindex job {} was stopped", jobExecution.getId());
            metrics.recordJobStopped();
        } else if (status == BatchStatus.FAILED || status == BatchStatus.ABANDONED || status == BatchStatus.UNKNOWN) {
            LOGGER.warn("Reindex job {} FAILED with status {}", jobExecution.getId(), status);
            metrics.recordJobFailed();
        }
    }
}
