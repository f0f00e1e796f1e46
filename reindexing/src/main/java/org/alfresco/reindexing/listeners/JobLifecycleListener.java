package org.alfresco.reindexing.listeners;

import org.alfresco.metrics.ReindexingMetrics;
import org.alfresco.reindexing.config.ElasticsearchReindexProperties;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.batch.core.BatchStatus;
import org.springframework.batch.core.job.JobExecution;
import org.springframework.batch.core.listener.JobExecutionListener;

/**
 * Lifecycle listener for the single job context.
 *
 * <p>Metrics recording is manager-only: worker instances skip all metric recording calls to
 * prevent double counting.
 *
 */
public class JobLifecycleListener implements JobExecutionListener {

    private static final Logger LOGGER = LoggerFactory.getLogger(JobLifecycleListener.class);

    private final ReindexingMetrics metrics;
    private final ElasticsearchReindexProperties properties;

    /**
     * Builds listener for the job selected by configuration.
     *
     * @param metrics metrics facade
     * @param properties reindex configuration including partitioning type
     */
    public JobLifecycleListener(ReindexingMetrics metrics, ElasticsearchReindexProperties properties) {
        this.metrics = metrics;
        this.properties = properties;
    }

    /**
     * Records job start metrics on manager nodes only; workers skip metric recording.
     *
     * @param jobExecution current Spring Batch job execution
     */
    @Override
    public void beforeJob(JobExecution jobExecution) {
        // Log partitioning info for debugging (only in DEBUG mode)
        if (LOGGER.isDebugEnabled()) {
            LOGGER
                .debug("beforeJob for job {}: Partitioning={}, isWorker={}, isManager={}",
                        jobExecution.getId(),
                        properties.getPartitioningType(),
                        properties.isWorker(),
                        properties.isManager());
        }

        // Metrics are not recorded on worker nodes, so job starts are not double-counted.
        if (properties.isWorker()) {
            LOGGER.debug("Worker node detected - SKIPPING job start metrics recording");
            // Returning here also skips setJobExecutionId, so a worker never sets the execution id
            // on the metrics.
            return;
        }

        LOGGER.info("Reindex job {} started", jobExecution.getId());
        // The execution id is set before recordJobStart is called.
        metrics.setJobExecutionId(jobExecution.getId());
        // Metrics for job start + active
        metrics.recordJobStart();
    }


    /**
     * Records terminal job metrics on manager nodes only, classifying completion, stop, and failure states.
     *
     * @param jobExecution completed Spring Batch job execution
     */
    @Override
    public void afterJob(JobExecution jobExecution) {
        // Log partitioning info for debugging (only in DEBUG mode)
        if (LOGGER.isDebugEnabled()) {
            LOGGER
                .debug("afterJob for job {}: Partitioning={}, isWorker={}, isManager={}",
                        jobExecution.getId(),
                        properties.getPartitioningType(),
                        properties.isWorker(),
                        properties.isManager());
        }

        // Metrics are not recorded on worker nodes, so job completions are not double-counted.
        if (properties.isWorker()) {
            LOGGER.debug("Worker node detected - SKIPPING job completion metrics recording");
            // Uses the same worker check as beforeJob, so starts and terminal outcomes are
            // recorded on the same nodes.
            return;
        }

        BatchStatus status = jobExecution.getStatus();
        LOGGER.info("Reindex job {} finished with status {}", jobExecution.getId(), status);

        // Each terminal status records exactly one of complete, stopped or failed.
        if (status == BatchStatus.COMPLETED) {
            metrics.recordJobComplete();
        } else if (status == BatchStatus.STOPPED) {
            LOGGER.warn("Reindex job {} was stopped", jobExecution.getId());
            metrics.recordJobStopped();
        } else if (status == BatchStatus.FAILED ||
            status == BatchStatus.ABANDONED || status == BatchStatus.UNKNOWN) {
            LOGGER.warn("Reindex job {} FAILED with status {}", jobExecution.getId(), status);
            metrics.recordJobFailed();
        }
    }

}
