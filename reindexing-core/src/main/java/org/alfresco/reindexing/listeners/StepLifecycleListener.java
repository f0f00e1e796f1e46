package org.alfresco.reindexing.listeners;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;

import org.springframework.batch.core.listener.StepListenerSupport;
import org.springframework.batch.core.step.StepExecution;

/**
 * Listener used to get the job start time as type long.
 * The start time stored in JobExecution is not available as long so this listener is required.
 */
public class StepLifecycleListener extends StepListenerSupport {

    /**
     * Stores the job start time, not the step start time, as epoch millis under
     * "reindexingStartTime".
     */
    @Override
    public void beforeStep(StepExecution stepExecution) {
        // Get the start time of the job not the step
        LocalDateTime ldt = stepExecution.getJobExecution().getStartTime();
        // The local start time is interpreted in the JVM default zone. The same local time gives
        // 3,600,000 fewer millis in a UTC+1 zone than in UTC.
        ZonedDateTime zdt = ldt.atZone(ZoneId.systemDefault());
        long startTimeToEpochMillis = zdt.toInstant().toEpochMilli();

        // Store the job start time in the step execution context as "reindexingStartTime"
        stepExecution.getExecutionContext().putLong("reindexingStartTime", startTimeToEpochMillis);
    }
}
