package org.alfresco.reindexing.listeners;

import java.util.List;

import org.alfresco.metrics.ReindexingMetrics;
import org.springframework.batch.core.listener.StepExecutionListener;
import org.springframework.batch.core.step.StepExecution;

/**
 * Sets the job ID at the start of every step. This runs regardless of the node-role check that
 * JobLifecycleListener applies. The writer list is used as given.
 */
public class ReindexMetricsStepListener implements StepExecutionListener {

    private final ReindexingMetrics metrics;
    private final List<String> enabledWriters;

    public ReindexMetricsStepListener(ReindexingMetrics metrics, List<String> enabledWriters) {
        this.metrics = metrics;
        this.enabledWriters = enabledWriters;
    }

    // Stores the current job execution ID then pre-registers the step metrics for the enabled writers
    @Override
    public void beforeStep(StepExecution stepExecution) {
        // Store the current job execution ID in the metrics component.
        metrics.setJobExecutionId(stepExecution.getJobExecutionId());

        // pre-register the step metrics for the enabled writers
        metrics.preRegisterStepMetrics(enabledWriters);
    }
}
