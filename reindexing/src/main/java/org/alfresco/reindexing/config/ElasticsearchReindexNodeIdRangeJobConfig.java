/*
 * Registers the showNodeIdRange job, a one-step job whose only step runs NodeIdRangeTasklet inside
 * transactions from the batchTransactionManager bean; RunIdIncrementer lets it be launched
 * repeatedly with a fresh run.id each time.
 */
package org.alfresco.reindexing.config;

import org.alfresco.reindexing.tasklet.NodeIdRangeTasklet;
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
public class ElasticsearchReindexNodeIdRangeJobConfig {

    @Bean
    public Job showNodeIdRangeJob(JobRepository jobRepository, Step showNodeIdRangeStep) {
        // Uses start() with a single step and no listeners, so the job's outcome is simply that of
        // showNodeIdRangeStep.
        return new JobBuilder("showNodeIdRange", jobRepository)
                .incrementer(new RunIdIncrementer())
                .start(showNodeIdRangeStep)
                .build();
    }

    @Bean
    public Step showNodeIdRangeStep(JobRepository jobRepository,
                                    NodeIdRangeTasklet tasklet,
                                    @Qualifier("batchTransactionManager") PlatformTransactionManager transactionManager) {
        // The Qualifier selects the transaction manager by bean name, which Spring needs when more
        // than one PlatformTransactionManager is defined; each tasklet execution runs in a
        // transaction from it.
        return new StepBuilder("showNodeIdRangeStep", jobRepository)
                .tasklet(tasklet, transactionManager)
                .build();
    }
}
