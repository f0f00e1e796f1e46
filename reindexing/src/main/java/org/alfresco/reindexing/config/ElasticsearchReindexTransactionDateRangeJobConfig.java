/*
 * Sets up a Spring Batch job called showTransactionDateRange that has a single step, and that step
 * runs the injected TransactionDateRangeTasklet under the transaction manager qualified as
 * batchTransactionManager.
 */
package org.alfresco.reindexing.config;

import org.alfresco.reindexing.tasklet.TransactionDateRangeTasklet;
import org.springframework.batch.core.job.Job;
import org.springframework.batch.core.job.builder.JobBuilder;
import org.springframework.batch.core.job.parameters.RunIdIncrementer;
import org.springframework.batch.core.repository.JobRepository;
import org.springframework.batch.core.step.Step;
import org.springframework.batch.core.step.builder.StepBuilder;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.transaction.PlatformTransactionManager;

@Configuration
public class ElasticsearchReindexTransactionDateRangeJobConfig
{

    @Bean
    public Job showTransactionDateRangeJob(JobRepository jobRepository, Step showTransactionDateRangeStep)
    {
        // The RunIdIncrementer gives each launch a new, higher run.id parameter, so the job can be
        // started again with otherwise identical parameters instead of matching an instance that
        // has already completed.
        return new JobBuilder("showTransactionDateRange", jobRepository)
                .incrementer(new RunIdIncrementer())
                .start(showTransactionDateRangeStep)
                .build();
    }

    /**
     * The qualifier picks the batch transaction manager by bean name, so the tasklet's transaction
     * never falls to any other PlatformTransactionManager bean.
     */
    @Bean
    public Step showTransactionDateRangeStep(JobRepository jobRepository, TransactionDateRangeTasklet tasklet, @Qualifier("batchTransactionManager") PlatformTransactionManager transactionManager)
    {
        return new StepBuilder("showTransactionDateRangeStep", jobRepository)
                .tasklet(tasklet, transactionManager)
                .build();
    }
}
