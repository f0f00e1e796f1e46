/*
 * Looks up the earliest and latest transaction commit times, formats both as UTC minute strings
 * and logs them with example arguments for a reindexByDate run. It is a single-call Spring Batch
 * tasklet step, and it fails with an IllegalStateException when the repository finds no commit
 * times.
 */
package org.alfresco.reindexing.tasklet;

import lombok.extern.slf4j.Slf4j;

import org.alfresco.database.connector.AlfrescoMetadataRepository;
import org.alfresco.database.connector.model.TransactionCommitTimeRange;
import org.alfresco.reindexing.util.ReindexTimeFormatter;
import org.springframework.batch.core.scope.context.ChunkContext;
import org.springframework.batch.core.step.StepContribution;
import org.springframework.batch.core.step.tasklet.Tasklet;
import org.springframework.batch.infrastructure.repeat.RepeatStatus;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class TransactionDateRangeTasklet implements Tasklet {

    private final AlfrescoMetadataRepository metadataRepository;

    public TransactionDateRangeTasklet(AlfrescoMetadataRepository metadataRepository) {
        this.metadataRepository = metadataRepository;
    }

    @Override
    public RepeatStatus execute(StepContribution contribution, ChunkContext chunkContext) {
        // An empty Optional means there are no commit timestamps, so the step is failed rather
        // than reporting an empty range.
        TransactionCommitTimeRange range = metadataRepository.getTransactionCommitTimeRange()
                                                   .orElseThrow(() -> new IllegalStateException(
                                                       "No transaction commit timestamps found in alf_transaction. Check that spring.datasource.* points at a populated Alfresco database."));

        // Truncating to the minute drops seconds, so toTime can fall before the last commit. For
        // example, a latest commit at 10:15:42 UTC prints as ...1015, which is why the report
        // suggests adding a minute.
        String fromTime = ReindexTimeFormatter.formatCommitTimeMs(range.minCommitTimeMs());
        String toTime = ReindexTimeFormatter.formatCommitTimeMs(range.maxCommitTimeMs());

        log.info("""
            
            ============================================================
            Transaction Date Range Report
            ============================================================
            Transaction date range for reindexByDate
              fromTime: {}
              toTime:   {}

            Example usage for reindexByDate:
              --alfresco.reindex.jobName=reindexByDate \\
              --alfresco.reindex.fromTime={} \\
              --alfresco.reindex.toTime={}

            Note: times are UTC, truncated to minute precision (yyyyMMddHHmm).
            If the latest commits fall late in the last minute, extend toTime by
            one minute if needed.
            ============================================================
            """,
            fromTime, toTime,
            fromTime, toTime);

        // FINISHED ends the step after this one report.
        return RepeatStatus.FINISHED;
    }
}
