package org.alfresco.reindexing.config.partitioning;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.alfresco.database.connector.AlfrescoMetadataRepository;
import org.alfresco.database.connector.model.AlfrescoNode;
import org.alfresco.metrics.ReindexingMetrics;
import org.alfresco.reindexing.config.ElasticsearchReindexProperties;
import org.alfresco.reindexing.config.partitioning.condition.IsWorkerNode;
import org.alfresco.reindexing.config.utils.StepConfigurer;
import org.alfresco.reindexing.listeners.FilterCountingListener;
import org.alfresco.reindexing.listeners.ReadCountingListener;
import org.alfresco.reindexing.listeners.ReindexMetricsStepListener;
import org.alfresco.reindexing.listeners.WriteMetricsFlushListener;
import org.alfresco.reindexing.readers.AlfrescoPagingItemReaderBuilder;
import org.alfresco.repo.event.EventAttributes;
import org.springframework.batch.core.configuration.annotation.StepScope;
import org.springframework.batch.core.listener.SkipListener;
import org.springframework.batch.core.step.Step;
import org.springframework.batch.infrastructure.item.ItemProcessor;
import org.springframework.batch.infrastructure.item.ItemReader;
import org.springframework.batch.infrastructure.item.ItemStreamReader;
import org.springframework.batch.infrastructure.item.ItemWriter;
import org.springframework.batch.integration.config.annotation.EnableBatchIntegration;
import org.springframework.batch.integration.partition.RemotePartitioningWorkerStepBuilderFactory;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.activemq.autoconfigure.ActiveMQConnectionFactoryCustomizer;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.integration.IntegrationMessageHeaderAccessor;
import org.springframework.integration.channel.DirectChannel;
import org.springframework.integration.dsl.IntegrationFlow;
import org.springframework.integration.dsl.Pollers;
import org.springframework.integration.jms.DefaultJmsHeaderMapper;
import org.springframework.integration.jms.dsl.Jms;
import org.springframework.jms.core.JmsTemplate;
import org.springframework.messaging.MessageChannel;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.util.backoff.ExponentialBackOff;

/**
 * Worker side of remote partitioning. It polls partition requests from JMS, runs the
 * chunk-oriented workerStep for that partition, and sends the StepExecution back on the replies
 * queue.
 */
@Configuration
@EnableBatchIntegration // Enables Spring Batch integration features.
@IsWorkerNode // Custom annotation that activates this configuration only on worker nodes.
@Slf4j
public class WorkerConfiguration {

    private final RemotePartitioningWorkerStepBuilderFactory workerStepBuilderFactory;
    private final ElasticsearchReindexProperties reindexingProperties;

    public WorkerConfiguration(RemotePartitioningWorkerStepBuilderFactory workerStepBuilderFactory, ElasticsearchReindexProperties reindexingProperties) {
        this.workerStepBuilderFactory = workerStepBuilderFactory;
        this.reindexingProperties = reindexingProperties;
    }

    /**
     * Defines the worker step that processes items in chunks.
     * This step reads data, processes it and writes it, with a retry and multithreaded configuration.
     *
     * @param itemReader the reader responsible for fetching data (defined dynamically)
     * @param writer the writer responsible for writing data (typically to a target system)
     * @param processors the item processor used to process nodes into event attributes
     * @param reindexTaskExecutor the task executor for multithreading
     * @param requestChannel the channel through which the request is received
     * @param replyChannel the channel through which the result is sent
     * @param exponentialBackOff the backoff strategy for retry logic
     * @param reindexMetricsStepListener listener for collecting metrics during step execution
     * @param readCountingListener the listener that counts read events
     * @param filterCountingListener the listener that counts filtered events
     * @param writeMetricsFlushListener the listener that flushes write metrics
     * @param reindexingMetrics metrics about the reindexing job
     * @return the configured worker step
     */
    @Bean("workerStep")
    public Step workerStep(@Qualifier("itemReaderProvider") ItemReader<AlfrescoNode> itemReader, ItemWriter writer, @Qualifier("processors") ItemProcessor<AlfrescoNode, EventAttributes> processors,
                           ThreadPoolTaskExecutor reindexTaskExecutor, MessageChannel requestChannel, MessageChannel replyChannel,
                           ExponentialBackOff exponentialBackOff, ReindexMetricsStepListener reindexMetricsStepListener,
                           ReadCountingListener readCountingListener, FilterCountingListener filterCountingListener,
                           WriteMetricsFlushListener writeMetricsFlushListener, ReindexingMetrics reindexingMetrics,
                           ObjectProvider<SkipListener<?,?>> skipListenerProvider) {
        // The name must equal the partitioner step name used by the manager ("workerStep"), since
        // requests are matched to the step by that name.
        String stepName = "workerStep";
        var stepBuilder = workerStepBuilderFactory.get(stepName)
                .inputChannel(requestChannel) // Step receives requests from this channel.
                .outputChannel(replyChannel) // Step sends results to this channel.
                .<AlfrescoNode, EventAttributes>chunk(this.reindexingProperties.getBatchSize()) // Process items in chunks of the defined batch size.
                .listener(reindexMetricsStepListener)
                .listener(readCountingListener)
                .listener(filterCountingListener)
                .listener(writeMetricsFlushListener)
                .reader(itemReader) // Reads the items to be processed.
                .processor(processors) // Processes items.
                .writer(writer); // Writes the processed items.

        // Retry, skip and multithreading are applied after the basic chunk setup and before
        // build(). The builder must not be built earlier, or these settings are lost.
        StepConfigurer.withRetrySkipAndMultithreadSettings(stepBuilder, stepName, this.reindexingProperties, exponentialBackOff, reindexTaskExecutor, reindexingMetrics, skipListenerProvider);

        // Returns the configured worker step.
        return stepBuilder.build();
    }

    /**
     * Provides the appropriate item reader for the job process partitioning.
     * The reader is selected dynamically based on the context of the partition.
     *
     * @param itemReaders map containing available item readers
     * @param itemReader the name of the selected item reader
     * @return the selected item reader
     */
    @StepScope
    @Bean("itemReaderProvider")
    public ItemStreamReader<AlfrescoNode> itemReaderProvider(Map<String, ItemStreamReader<AlfrescoNode>> itemReaders,
                                                             @Value("#{stepExecutionContext['itemReader']}") String itemReader) {
        // Looks up the reader bean by the "itemReader" value from the partition context plus the
        // "Partitioned" suffix. For example, "reindexByIds" selects
        // reindexByIdsItemReaderPartitioned. An unknown or missing value gives null, and the step
        // has no reader.
        return itemReaders.get(itemReader + "Partitioned");
    }

    /**
     * Defines the item reader for reindexing by IDs in a specific range.
     * The reader fetches nodes by ID within the given partition range.
     *
     * @param metadataRepository the repository from which metadata is fetched
     * @param from the starting ID of the partition
     * @param to the ending ID of the partition
     * @return the item reader for reindexing by ID
     */
    @Bean("reindexByIdsItemReaderPartitioned")
    @StepScope
    public ItemStreamReader<AlfrescoNode> reindexByIdsItemReader(AlfrescoMetadataRepository metadataRepository,
                                                                 @Value("#{stepExecutionContext['from']}") Long from,
                                                                 @Value("#{stepExecutionContext['to']}") Long to) {
        // Step scope creates a reader per partition execution, bound to that partition's from/to
        // ids.
        log.info("Indexing partition from: {} - to: {}", from, to);
        // Partition bounds are inclusive (ExecutionContextBuilder); the reader's upper bound is
        // exclusive, so it reads up to to + 1.
        return AlfrescoPagingItemReaderBuilder.forReadingById(from, to + 1)
                .name("reindexingByIdReader")
                .metadataRepository(metadataRepository)
                .pageSize(this.reindexingProperties.getPageSize())
                .build();
    }

    /**
     * Defines the item reader for reindexing by date in a specific time range.
     * The reader fetches nodes based on their timestamp.
     *
     * @param metadataRepository the repository from which metadata is fetched
     * @param fromString the start timestamp for the partition
     * @param toString the end timestamp for the partition
     * @return the item reader for reindexing by date
     */
    @Bean("reindexByDateItemReaderPartitioned")
    @StepScope
    public ItemStreamReader<AlfrescoNode> reindexByDateItemReader(AlfrescoMetadataRepository metadataRepository,
                                                                  @Value("#{stepExecutionContext['from']}") String fromString,
                                                                  @Value("#{stepExecutionContext['to']}") String toString) {
        // The bounds travel through the execution context as ISO date-time strings, since
        // LocalDateTime is parsed back here. A malformed or null value fails bean creation for the
        // partition.
        LocalDateTime from = LocalDateTime.parse(fromString, DateTimeFormatter.ISO_DATE_TIME);
        LocalDateTime to = LocalDateTime.parse(toString, DateTimeFormatter.ISO_DATE_TIME);
        log.info("Indexing partition from: {} - to: {}", from, to);
        // The partition's "to" is inclusive (second 59.999999999); the reader's upper bound is
        // exclusive, so it reads up to the next minute's start.
        return AlfrescoPagingItemReaderBuilder.forTimestampRange(from, to.plusNanos(1))
                .name("reindexingByDateReader")
                .metadataRepository(metadataRepository)
                .pageSize(this.reindexingProperties.getPageSize())
                .build();
    }

    /**
     * Defines the request channel for receiving requests from the manager.
     * This is where the worker listens for new reindexing requests.
     *
     * @return the request channel
     */
    @Bean
    public DirectChannel requestChannel() {
        return new DirectChannel();
    }

    /**
     * Defines the reply channel for sending results back to the manager.
     * The worker uses this channel to notify the manager of its results.
     *
     * @return the reply channel
     */
    @Bean
    public DirectChannel replyChannel() {
        return new DirectChannel();
    }


    /**
     * Defines the inbound flow that listens to the requests queue.
     * This flow sends the incoming messages to the request channel.
     *
     * @param jmsTemplate to retrieve messages from jms queue via jmsTemplate
     * @param requestChannel the channel through which the worker receives requests
     * @return the inbound flow integration
     */
    @Bean
    public IntegrationFlow inboundFlow(JmsTemplate jmsTemplate, DirectChannel requestChannel) {
        // The worker polls with a fixed delay between receives. A longer delay slows how quickly
        // idle workers pick up new partitions.
        long pollingDelay = this.reindexingProperties.getPartitioning().getRequestsQueuePollingFixedDelay();

        return IntegrationFlow
                .from(Jms.inboundAdapter(jmsTemplate).destination(this.reindexingProperties.getPartitioning().getRequestsQueue())
                        // Spring Integration 7 maps only the JMS properties it is told to; the partition
                        // correlation and sequence headers must come through for the replies to be aggregated.
                        .headerMapper(new DefaultJmsHeaderMapper(IntegrationMessageHeaderAccessor.CORRELATION_ID,
                                IntegrationMessageHeaderAccessor.SEQUENCE_NUMBER, IntegrationMessageHeaderAccessor.SEQUENCE_SIZE)),
                e -> e.poller(Pollers.fixedDelay(pollingDelay)))
                .channel(requestChannel) // Sends the message to the request channel.
                .get();
    }

    /**
     * Defines the outbound flow that sends the result of the step back to the manager via the reply queue.
     * This flow receives messages from the reply channel and directs them to the reply queue.
     *
     * @param replyChannel the channel used to send the result back to the manager
     * @return the outbound flow integration
     */
    @Bean
    public IntegrationFlow outboundFlow(DirectChannel replyChannel, JmsTemplate jmsTemplate) {
        return IntegrationFlow
                .from(replyChannel) // Reads from the reply channel.
                .handle(Jms.outboundAdapter(jmsTemplate).destination(this.reindexingProperties.getPartitioning().getRepliesQueue())) // Sends the result to the replies queue.
                .get();
    }

    /**
     * Disables queue prefetching on the workers.
     *
     * @return worker's factory customizer
     */
    @Bean
    public ActiveMQConnectionFactoryCustomizer workerPrefetchCustomizer() {
        // A prefetch of 0 makes each worker take one request at a time from the broker. This stops
        // one worker from reserving several partitions while others stay idle.
        return factory ->factory.getPrefetchPolicy().setQueuePrefetch(0);
    }
}
