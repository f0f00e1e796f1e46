/*
 * Wires the beans that turn Alfresco nodes read from the metadata repository into index documents
 * and write them out. These include a chain of item processors, the metadata and path writers,
 * listeners that count reads, filters and writes, a fixed-size task executor, and supporting
 * services for tags and content transforms. The writers are created only where the
 * IsWorkerOrSingleNode condition matches, while the processors and listeners are built everywhere.
 * The indexing toggles in ElasticsearchReindexProperties decide which writers are reported and
 * whether the transform-status step runs.
 */
package org.alfresco.reindexing.config;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.micrometer.core.instrument.MeterRegistry;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.alfresco.content.mediatype.AcceptedContentMediaTypeCacheConfig;
import org.alfresco.content.mediatype.AcceptedContentMediaTypesCache;
import org.alfresco.content.mediatype.AcceptedContentMediaTypesCacheProperties;
import org.alfresco.database.connector.AlfrescoMetadataRepository;
import org.alfresco.database.connector.model.AlfrescoNode;
import org.alfresco.database.connector.model.TagData;
import org.alfresco.indexing.shared.ElasticsearchFieldsPostProcessor;
import org.alfresco.indexing.shared.ElasticsearchProperties;
import org.alfresco.indexing.shared.config.FilteringConfig;
import org.alfresco.indexing.shared.config.multilingual.MultilingualSupportSharedConfig;
import org.alfresco.indexing.shared.tag.AddTagsPostProcessor;
import org.alfresco.indexing.shared.tag.MeasuringTagRepository;
import org.alfresco.indexing.shared.tag.TagRepository;
import org.alfresco.indexing.shared.transform.TransformStatusExtender;
import org.alfresco.metrics.ReindexingMetrics;
import org.alfresco.reindexing.StandardPathsResolver;
import org.alfresco.reindexing.config.partitioning.condition.IsWorkerOrSingleNode;
import org.alfresco.reindexing.domain.transform.ContentTransformSupportService;
import org.alfresco.reindexing.listeners.FilterCountingListener;
import org.alfresco.reindexing.listeners.JobExitStatusAggregatorListener;
import org.alfresco.reindexing.listeners.JobLifecycleListener;
import org.alfresco.reindexing.listeners.ReadCountingListener;
import org.alfresco.reindexing.listeners.ReindexMetricsStepListener;
import org.alfresco.reindexing.listeners.StepLifecycleListener;
import org.alfresco.reindexing.listeners.WriteMetricsFlushListener;
import org.alfresco.reindexing.model.ReindexingEvent;
import org.alfresco.reindexing.opensearch.ElasticSearchUpdateOperations;
import org.alfresco.reindexing.processors.AlfrescoNodeToReindexingEventProcessor;
import org.alfresco.reindexing.processors.ReindexEventFieldsRemoverProcessor;
import org.alfresco.reindexing.processors.ReindexEventNodeAspectFilterProcessor;
import org.alfresco.reindexing.processors.ReindexEventNodeTypeFilterProcessor;
import org.alfresco.reindexing.processors.ReindexEventPathAdderProcessor;
import org.alfresco.reindexing.processors.ReindexEventTrStatusAdderProcessor;
import org.alfresco.reindexing.processors.UnresolvedNamespaceListener;
import org.alfresco.reindexing.writers.BulkItemFailureListener;
import org.alfresco.reindexing.writers.ChunkWriteMetricsAccumulator;
import org.alfresco.reindexing.writers.ElasticsearchPathWriter;
import org.alfresco.reindexing.writers.ElasticsearchRepoEventItemWriter;
import org.alfresco.reindexing.writers.PathBulkItemFailureListener;
import org.alfresco.repo.event.EventAttributes;
import org.alfresco.repo.event.databind.ObjectMapperFactory;
import org.springframework.batch.infrastructure.item.ItemProcessor;
import org.springframework.batch.infrastructure.item.support.CompositeItemProcessor;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.context.event.ApplicationStartedEvent;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.context.annotation.Primary;
import org.springframework.context.event.EventListener;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

@Configuration
@EnableConfigurationProperties({ElasticsearchProperties.class, AcceptedContentMediaTypesCacheProperties.class})
@Import({
        FilteringConfig.class,
        MultilingualSupportSharedConfig.class,
        AcceptedContentMediaTypeCacheConfig.class,
        AcceptedContentMediaTypesCacheProperties.class,
        ElasticSearchReIndexConfig.class
})
public class SharedBatchProcessingConfig {

    private final ElasticsearchReindexProperties reindexingProperties;
    private final AcceptedContentMediaTypesCache mediaTypesCache;

    public SharedBatchProcessingConfig(ElasticsearchReindexProperties reindexingProperties,
            AcceptedContentMediaTypesCache mediaTypesCache) {
        this.reindexingProperties = reindexingProperties;
        this.mediaTypesCache = mediaTypesCache;
    }

    // Runs once when the application has started, and only if the bean named
    // acceptedContentMediaTypesCacheProperties reports the cache as enabled. It refreshes the
    // media type cache bean that is also handed to ContentTransformSupportService.
    @EventListener(value = ApplicationStartedEvent.class, condition = "@acceptedContentMediaTypesCacheProperties.isEnabled()")
    public void mediaTypeCacheScheduler() {
        mediaTypesCache.refresh();
    }


    /**
     * Adds tags, looked up from the metadata repository, to the reindexed documents.
     * It overrides the default {@link ElasticsearchFieldsPostProcessor} bean.
     */
    @Bean
    @Primary
    public ElasticsearchFieldsPostProcessor addTagsPostProcessor(AlfrescoMetadataRepository alfrescoMetadataRepository,
            MeterRegistry meterRegistry,
            @Value("${alfresco.reindex.failOnMissingTag:false}") boolean failOnMissingTag,
            @Value("${alfresco.reindex.addEmptyTagAttribute:true}") boolean addEmptyTagAttribute,
            @Value("${alfresco.reindex.removeTaggableAttribute:true}") boolean removeTaggableAttribute) {
        // Each lookup calls getAllTags on the repository bean and picks the tag by id. An id
        // absent from that map yields an empty Optional rather than a null name.
        TagRepository tagRepo = tagId -> Optional.ofNullable(alfrescoMetadataRepository.getAllTags().get(tagId)).map(TagData::getTagName);
        // The constructor takes removeTaggableAttribute, addEmptyTagAttribute, failOnMissingTag in
        // that order, which differs from the parameter order above. All three are booleans, so
        // swapping them would compile and silently change behaviour.
        return new AddTagsPostProcessor(new MeasuringTagRepository(tagRepo, meterRegistry), removeTaggableAttribute, addEmptyTagAttribute, failOnMissingTag);
    }

    @Bean
    public ObjectMapper objectMapper() {
        return ObjectMapperFactory.createInstance();
    }


    @Bean
    public ContentTransformSupportService contentTransformSupportService(FilteringConfig filteringProperties,
            AcceptedContentMediaTypesCache mediaTypesCache) {
        return new ContentTransformSupportService(filteringProperties, mediaTypesCache);
    }


    @Bean
    public TransformStatusExtender transformStatusExtender() {
        return new TransformStatusExtender();
    }

    // This is one shared instance: both writers and WriteMetricsFlushListener receive this same
    // bean, which links chunk writing to metric flushing.
    @Bean
    public ChunkWriteMetricsAccumulator chunkWriteMetricsAccumulator() {
        return new ChunkWriteMetricsAccumulator();
    }

    @Bean
    public WriteMetricsFlushListener writeMetricsFlushListener(
            ChunkWriteMetricsAccumulator chunkWriteMetricsAccumulator,
            ReindexingMetrics reindexingMetrics,
            ElasticsearchReindexProperties elasticsearchReindexProperties) {
        return new WriteMetricsFlushListener(chunkWriteMetricsAccumulator,
                reindexingMetrics,
                elasticsearchReindexProperties);
    }

    // An empty destroyMethod turns off Spring's inferred close or shutdown call, so the container
    // does not close this writer when the context stops. getIfAvailable passes null when no
    // BulkItemFailureListener bean exists.
    @Bean(destroyMethod = "")
    @IsWorkerOrSingleNode
    public ElasticsearchRepoEventItemWriter elasticsearchRepoEventItemWriter(ElasticSearchUpdateOperations elasticSearchUpdateOperations,
            ElasticsearchReindexProperties elasticsearchReindexProperties,
            ChunkWriteMetricsAccumulator chunkWriteMetricsAccumulator,
            ObjectProvider<BulkItemFailureListener> bulkItemFailureListener) {
        return new ElasticsearchRepoEventItemWriter(elasticSearchUpdateOperations,
                elasticsearchReindexProperties,
                chunkWriteMetricsAccumulator, bulkItemFailureListener.getIfAvailable());
    }

    // Shutdown is handled the same way as for the metadata writer. This writer also gets
    // PrefixNamespaceConfig and ReindexingMetrics, and receives a null failure listener when no
    // PathBulkItemFailureListener bean is defined.
    @Bean(destroyMethod = "")
    @IsWorkerOrSingleNode
    public ElasticsearchPathWriter elasticsearchPathWriter(ElasticsearchProperties elasticsearchProperties,
            ElasticsearchReindexProperties elasticsearchReindexProperties,
            PrefixNamespaceConfig prefixNamespaceConfig,
            ElasticSearchUpdateOperations elasticSearchUpdateOperations,
            ChunkWriteMetricsAccumulator chunkWriteMetricsAccumulator,
            ObjectProvider<PathBulkItemFailureListener> pathBulkItemFailureListener,
            ReindexingMetrics reindexingMetrics) {
        return new ElasticsearchPathWriter(elasticsearchProperties,
                elasticsearchReindexProperties,
                prefixNamespaceConfig,
                elasticSearchUpdateOperations,
                chunkWriteMetricsAccumulator,
                pathBulkItemFailureListener.getIfAvailable(),
                reindexingMetrics);
    }

    @Bean(name = "reindexTaskExecutor")
    public ThreadPoolTaskExecutor reindexTaskExecutor() {
        // Core and maximum pool size both come from concurrentProcessors, giving a fixed-size
        // pool. For example, a value of 4 yields at most four threads, named reindex-1 to
        // reindex-4, and further tasks wait in the executor's queue.
        int processors = reindexingProperties.getConcurrentProcessors();
        ThreadPoolTaskExecutor executor = new ThreadPoolTaskExecutor();
        executor.setCorePoolSize(processors);
        executor.setMaxPoolSize(processors);
        // Without this, idle core threads would live as long as the context. With it, they end
        // after the keep-alive period and are recreated when new work arrives.
        executor.setAllowCoreThreadTimeOut(true);
        executor.setThreadNamePrefix("reindex-");
        return executor;
    }

    @Bean
    public JobExitStatusAggregatorListener jobExitStatusAggregatorListener() {
        return new JobExitStatusAggregatorListener();
    }

    @Bean
    public StepLifecycleListener stepLifecycleListener() {
        return new StepLifecycleListener();
    }

    @Bean
    public JobLifecycleListener lifecycleListener(ReindexingMetrics reindexingMetrics, ElasticsearchReindexProperties reindexingProperties) {
        return new JobLifecycleListener(reindexingMetrics, reindexingProperties);
    }

    @Bean
    public ReadCountingListener readCountingListener(ReindexingMetrics reindexingMetrics) {
        return new ReadCountingListener(reindexingMetrics);
    }

    @Bean
    public FilterCountingListener filterCountingListener(ReindexingMetrics reindexingMetrics) {
        return new FilterCountingListener(reindexingMetrics);
    }

    @Bean
    public ReindexMetricsStepListener reindexMetricsStepListener(ReindexingMetrics reindexingMetrics) {
        // Writer names are collected in the fixed order metadata, path, content, from the
        // constructor-injected properties rather than a method parameter. With metadata and
        // content on and path off, the listener gets [metadata, content]; with all three off, it
        // gets an empty list.
        List<String> enabledWriters = new ArrayList<>();
        if (reindexingProperties.isMetadataIndexingEnabled()) {
            enabledWriters.add("metadata");
        }
        if (reindexingProperties.isPathIndexingEnabled()) {
            enabledWriters.add("path");
        }
        if (reindexingProperties.isContentIndexingEnabled()) {
            enabledWriters.add("content");
        }
        // List.copyOf hands the listener an immutable snapshot, so nothing can add to or remove
        // from its writer list afterwards.
        return new ReindexMetricsStepListener(reindexingMetrics, List.copyOf(enabledWriters));
    }

    @Bean
    public AlfrescoNodeToReindexingEventProcessor nodeToRepoEventProcessor(PrefixNamespaceConfig prefixNamespaceConfig, ReindexingMetrics reindexingMetrics,
            ObjectProvider<UnresolvedNamespaceListener> unresolvedNamespaceListener) {
        // The unresolved-namespace listener is optional and is passed as null when no such bean
        // exists. The policy for unresolved namespaces comes from the reindex properties.
        return new AlfrescoNodeToReindexingEventProcessor(prefixNamespaceConfig, reindexingMetrics, unresolvedNamespaceListener.getIfAvailable(), reindexingProperties.getOnUnresolvedNamespace());
    }

    @Bean
    public StandardPathsResolver pathResolver(AlfrescoMetadataRepository alfrescoMetadataRepository) {
        return new StandardPathsResolver(alfrescoMetadataRepository);
    }

    @Bean
    public ReindexEventPathAdderProcessor pathAdderProcessor(StandardPathsResolver pathResolver, ElasticsearchReindexProperties elasticsearchReindexProperties) {
        return new ReindexEventPathAdderProcessor(pathResolver, elasticsearchReindexProperties);
    }

    @Bean
    public ReindexEventNodeTypeFilterProcessor reindexEventNodeTypeFilterProcessor(FilteringConfig filteringConfig) {
        return new ReindexEventNodeTypeFilterProcessor(filteringConfig);
    }

    @Bean
    public ReindexEventNodeAspectFilterProcessor reindexEventNodeAspectFilterProcessor(FilteringConfig filteringConfig) {
        return new ReindexEventNodeAspectFilterProcessor(filteringConfig);
    }
    @Bean
    public ReindexEventFieldsRemoverProcessor repoEventFieldsRemoverProcessor(FilteringConfig filteringConfig) {
        return new ReindexEventFieldsRemoverProcessor(filteringConfig);
    }

    @Bean
    ReindexEventTrStatusAdderProcessor reindexEventTrStatusAdderProcessor(ContentTransformSupportService  contentTransformSupportService, TransformStatusExtender transformStatusExtender ) {
        return new ReindexEventTrStatusAdderProcessor(contentTransformSupportService, transformStatusExtender);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    @Bean("processors")
    public ItemProcessor<AlfrescoNode, EventAttributes> processors(AlfrescoNodeToReindexingEventProcessor nodeToReindexingEventProcessor,
            ReindexEventFieldsRemoverProcessor fieldsRemoverProcessor,
            ReindexEventNodeTypeFilterProcessor nodeTypeFilterProcessor,
            ReindexEventPathAdderProcessor pathAdderProcessor,
            ReindexEventNodeAspectFilterProcessor nodeAspectFilterProcessor,
            ReindexEventTrStatusAdderProcessor trStatusAdderProcessor,
            ElasticsearchReindexProperties elasticsearchReindexProperties) {
        // The wildcard input type lets processors with different input types share one list. Each
        // delegate's output feeds the next one's input, and every delegate is typed to produce
        // ReindexingEvent.
        List<ItemProcessor<?, ReindexingEvent>> processorsChain = new ArrayList<>();
        processorsChain.add(nodeToReindexingEventProcessor);
        processorsChain.add(fieldsRemoverProcessor);
        // CompositeItemProcessor runs delegates in list order and stops at the first one that
        // returns null, dropping the item. Placing the field remover and both filters before the
        // path adder means path resolution runs only for items they pass on.
        processorsChain.add(nodeTypeFilterProcessor);
        processorsChain.add(nodeAspectFilterProcessor);
        processorsChain.add(pathAdderProcessor);
        // Transform status is appended last and only when content indexing is on; with it off,
        // items leave the chain after path addition.
        if (elasticsearchReindexProperties.isContentIndexingEnabled()) {
            processorsChain.add(trStatusAdderProcessor);
        }

        // The unchecked cast exposes the raw composite under the item types the step expects, and
        // nothing is checked at runtime because generics are erased.
        return (ItemProcessor<AlfrescoNode, EventAttributes>)
                new CompositeItemProcessor(processorsChain);
    }

}
