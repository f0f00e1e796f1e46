package org.alfresco.reindexing.config.partitioning;

import java.util.Collection;

import org.alfresco.reindexing.config.ElasticsearchReindexProperties;
import org.alfresco.reindexing.config.ElasticsearchReindexValidateDbStepConfig;
import org.alfresco.reindexing.config.partitioning.condition.IsManagerNode;
import org.alfresco.reindexing.config.partitioning.partitioner.DateRangePartitioner;
import org.alfresco.reindexing.config.partitioning.partitioner.IdRangePartitioner;
import org.alfresco.reindexing.listeners.JobExitStatusAggregatorListener;
import org.alfresco.reindexing.listeners.JobLifecycleListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.batch.core.job.Job;
import org.springframework.batch.core.job.builder.JobBuilder;
import org.springframework.batch.core.job.parameters.RunIdIncrementer;
import org.springframework.batch.core.partition.Partitioner;
import org.springframework.batch.core.partition.StepExecutionAggregator;
import org.springframework.batch.core.partition.support.RemoteStepExecutionAggregator;
import org.springframework.batch.core.repository.JobRepository;
import org.springframework.batch.core.step.Step;
import org.springframework.batch.core.step.StepExecution;
import org.springframework.batch.integration.config.annotation.EnableBatchIntegration;
import org.springframework.batch.integration.partition.RemotePartitioningManagerStepBuilderFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.integration.IntegrationMessageHeaderAccessor;
import org.springframework.integration.channel.DirectChannel;
import org.springframework.integration.dsl.IntegrationFlow;
import org.springframework.integration.dsl.Pollers;
import org.springframework.integration.jms.DefaultJmsHeaderMapper;
import org.springframework.integration.jms.dsl.Jms;
import org.springframework.jms.core.JmsTemplate;
import org.springframework.messaging.Message;
import org.springframework.messaging.MessageChannel;
import org.springframework.messaging.support.ChannelInterceptor;

/**
 * Manager side of remote partitioning. It splits the reindex into partitions, sends each one to
 * workers over a JMS requests queue, and collects the finished StepExecutions from a replies
 * queue. The parent class supplies the validateDbSchemaStep used by the job.
 */
@Configuration
@EnableBatchIntegration // Enables Spring Batch Integration features.
@EnableAutoConfiguration
@IsManagerNode // Custom annotation to activate this class only on the manager node.
public class ManagerConfiguration extends ElasticsearchReindexValidateDbStepConfig {

    private static final Logger LOGGER = LoggerFactory.getLogger(ManagerConfiguration.class);
    private final JobRepository jobRepository;
    private final StepExecutionAggregator remoteAggregator;
    private final RemotePartitioningManagerStepBuilderFactory managerStepBuilderFactory;
    private final ElasticsearchReindexProperties properties;

    public ManagerConfiguration(JobRepository jobRepository, RemotePartitioningManagerStepBuilderFactory managerStepBuilderFactory,
            ElasticsearchReindexProperties properties) {
        super(properties);
        this.jobRepository = jobRepository;
        this.managerStepBuilderFactory = managerStepBuilderFactory;
        this.properties = properties;
        // The remote aggregator reloads each partition's StepExecution from the JobRepository
        // before it aggregates. This needs the workers to share the manager's job repository,
        // otherwise the totals are stale.
        remoteAggregator = new RemoteStepExecutionAggregator(jobRepository);
    }

    /**
     * Defines the manager's partitioned step.
     * This step uses a `Partitioner` to distribute work to worker nodes.
     *
     * @param partitioner    the partitioner that will split the work based on the selected strategy
     * @param replyChannel   the channel where workers send their results
     * @param requestChannel the channel where the partition requests are sent to workers
     * @return the manager step that distributes work to workers and collects their results
     */
    @Bean("managerStep")
    public Step managerStep(Partitioner partitioner, DirectChannel replyChannel, DirectChannel requestChannel) {

        // Exactly one Partitioner bean must exist. The two below depend on
        // alfresco.reindex.jobName. Any other value leaves none, and two would be ambiguous.
        return managerStepBuilderFactory.get("managerStep")
                .partitioner("workerStep", partitioner) // Partitions the input based on the provided strategy
                .gridSize(properties.getPartitioning().getGridSize()) // Sets the grid size handed to the partitioner
                .outputChannel(requestChannel)
                .inputChannel(replyChannel)
                .aggregator((result, executions) -> {
                    // The report is logged from the StepExecutions as they arrive, before the
                    // remote aggregator refreshes them. The write counts therefore reflect what
                    // the manager holds at that point.
                    printFinalReport(executions);
                    remoteAggregator.aggregate(result, executions);
                })
                .build();
    }

    /**
     * Defines the remote partitioning job run by the manager node.
     * <p>
     * This job first validates the DB schema and then runs the manager step that is responsible for distributing
     * partitions to worker nodes.
     *
     * @param managerStep               the step responsible for distributing partitions to workers
     * @param validateDbSchemaStep      step that validates the DB schema
     * @param jobLifecycleListener      the listener to be called when the job's lifecycle events occur
     * @param exitStatusAggregatorListener listener that aggregates the exit status of the job
     * @return the remote partitioning job
     */
    @Bean
    public Job remotePartitioningJob(@Qualifier("managerStep") Step managerStep,
                                     @Qualifier("validateDbSchemaStep") Step validateDbSchemaStep,
                                     JobLifecycleListener jobLifecycleListener,
                                     JobExitStatusAggregatorListener exitStatusAggregatorListener) {
        // RunIdIncrementer adds a new run.id each time, so launches with otherwise identical
        // parameters still create a new job instance.
        return new JobBuilder("remotePartitioningJob", this.jobRepository) // Creates the job builder with the given name
                .incrementer(new RunIdIncrementer()) // Increments the job's run ID for each execution
                .listener(jobLifecycleListener)
                .listener(exitStatusAggregatorListener)
                .flow(validateDbSchemaStep)
                .next(managerStep) // Defines the manager step in the job flow
                .end() // Marks the end of the job
                .build(); // Builds the job
    }

    /**
     * Defines the partitioner for reindexing by IDs.
     * This partitioner splits the reindexing task into multiple ranges.
     *
     * @return the partitioner used for reindexing by IDs
     */
    @Bean
    @ConditionalOnProperty(prefix = "alfresco.reindex", name = "jobName", havingValue = "reindexByIds")
    public Partitioner reindexByIdsPartitioner() {
        return new IdRangePartitioner(properties);
    }

    /**
     * Defines the partitioner for reindexing by date.
     * This partitioner splits the reindexing task into date ranges.
     *
     * @return the partitioner used for reindexing by date
     */
    @Bean
    @ConditionalOnProperty(prefix = "alfresco.reindex", name = "jobName", havingValue = "reindexByDate")
    public Partitioner reindexByDatePartitioner() {
        return new DateRangePartitioner(properties);
    }


    /**
     * Defines the channel used by the manager node to send requests to worker nodes.
     *
     * @return the request channel
     */
    @Bean
    public DirectChannel requestChannel() {
        return new DirectChannel();
    }

    /**
     * Defines the channel where the manager node collects the replies from worker nodes.
     * This method adds a channel interceptor that prints a report for each reply received.
     *
     * @return the reply channel with the interceptor
     */
    @Bean
    public DirectChannel replyChannel() {
        // DirectChannel dispatches on the sender's thread. The interceptor and the manager step's
        // reply handling therefore run on the inbound poller thread.
        DirectChannel directChannel = new DirectChannel();
        directChannel.addInterceptor(new ChannelInterceptor() {
            @Override
            public Message<?> preSend(Message<?> message, MessageChannel channel) {
                // The cast assumes every reply payload is a StepExecution, as sent by the worker
                // step. Any other payload throws ClassCastException here, and the reply is not
                // delivered.
                StepExecution stepExecution = (StepExecution) message.getPayload();
                printStepExecutionReport(stepExecution);
                return message;
            }
        });
        return directChannel;
    }

    /**
     * Defines the outbound flow that sends partition requests from the manager to the workers.
     * The flow reads the partition request from the request channel and sends it to the JMS queue.
     *
     * @param requestChannel the channel through which the manager sends partition requests to workers
     * @return the outbound flow integration
     */
    @Bean
    public IntegrationFlow outboundFlow(DirectChannel requestChannel, JmsTemplate jmsTemplate) {
        // The step name "workerStep" given to the partitioner must match the worker's step bean
        // name, or workers cannot resolve the requests.
        return IntegrationFlow
                .from(requestChannel) // Reads from the request channel
                .handle(Jms.outboundAdapter(jmsTemplate).destination(properties.getPartitioning().getRequestsQueue())) // Sends the request to the JMS queue
                .get();
    }

    /**
     * Defines the inbound flow that listens for replies from the worker nodes.
     * The flow reads the replies from the JMS queue and directs them to the reply channel.
     *
     * @param replyChannel the channel where the manager waits for worker replies
     * @return the inbound flow integration
     */
    @Bean
    public IntegrationFlow inboundFlow(JmsTemplate jmsTemplate, DirectChannel replyChannel) {
        // Replies are pulled by polling, not by a listener container. The delay sets how often the
        // queue is checked, so a reply can wait up to this long before it is seen.
        long pollingDelay = properties.getPartitioning().getRepliesQueuePollingFixedDelay();
        return IntegrationFlow
                .from(Jms.inboundAdapter(jmsTemplate).destination(properties.getPartitioning().getRepliesQueue())
                        // Spring Integration 7 maps only the JMS properties it is told to; the partition
                        // correlation and sequence headers must come through for the replies to be aggregated.
                        .headerMapper(new DefaultJmsHeaderMapper(IntegrationMessageHeaderAccessor.CORRELATION_ID,
                                IntegrationMessageHeaderAccessor.SEQUENCE_NUMBER, IntegrationMessageHeaderAccessor.SEQUENCE_SIZE)),
                        e -> e.poller(Pollers.fixedDelay(pollingDelay))) // Reads from the replies queue
                .channel(replyChannel) // Sends the reply to the reply channel
                .get();
    }


    /**
     * Prints the final report of the job execution.
     *
     * @param executions the collection of step executions
     */
    private void printFinalReport(Collection<StepExecution> executions) {
        // The sum of write counts across all partitions. For example, partitions writing 100, 250
        // and 0 give 350. An empty collection gives 0.
        var totIndexedDocs = executions.stream().mapToLong(StepExecution::getWriteCount).sum();
        LOGGER.info("Total indexed documents:: {} ", totIndexedDocs);
    }

    /**
     * Prints a report of the execution of each step.
     *
     * @param stepExecution the step execution to report on
     */
    private void printStepExecutionReport(StepExecution stepExecution) {
        // "from" and "to" are the partition bounds placed in the execution context by the
        // partitioner. They are Long ids or ISO date strings, depending on the job, and are logged
        // as null if absent.
        LOGGER.info("{} terminated with status {} indexing {} documents from {} to {}.",
                stepExecution.getStepName(), stepExecution.getStatus(), stepExecution.getWriteCount(),
                stepExecution.getExecutionContext().get("from"), stepExecution.getExecutionContext().get("to"));
        for (Throwable failure : stepExecution.getFailureExceptions()) {
            LOGGER.error("{} terminated with:", stepExecution.getStepName(), failure);
        }
    }
}
