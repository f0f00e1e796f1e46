/*
 * After a job ends, folds every step's exit status into the job's own exit status and writes the
 * result back.
 */
package org.alfresco.reindexing.listeners;

import org.springframework.batch.core.ExitStatus;
import org.springframework.batch.core.job.JobExecution;
import org.springframework.batch.core.listener.JobExecutionListener;
import org.springframework.batch.core.step.StepExecution;

public class JobExitStatusAggregatorListener implements JobExecutionListener {

    @Override
    public void afterJob(JobExecution jobExecution) {
        // Aggregate step exit statuses into the job's exit status.
        ExitStatus aggregatedExitStatus = jobExecution.getStepExecutions().stream()
                .map(StepExecution::getExitStatus)
                .reduce(jobExecution.getExitStatus(), ExitStatus::and);

        jobExecution.setExitStatus(aggregatedExitStatus);
    }
}
