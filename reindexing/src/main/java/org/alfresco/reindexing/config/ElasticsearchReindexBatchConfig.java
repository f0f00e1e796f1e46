/*
 * Builds the composite item writer that the reindex steps use on workers and single nodes,
 * together with the content transform event writer and its event mapper. The writer bean chains up
 * to three writers, metadata, path and content, in that fixed order. Each is wrapped in
 * MetricsTrackingItemWriter so its chunk writes are recorded in the shared
 * ChunkWriteMetricsAccumulator under its label. Which writers are included is read from
 * ElasticsearchReindexProperties once, when the bean is created, not per chunk.
 */
package org.alfresco.reindexing.config;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.List;

import org.alfresco.metrics.MetricsBeansConfig;
import org.alfresco.reindexing.config.partitioning.condition.IsWorkerOrSingleNode;
import org.alfresco.reindexing.domain.transform.ContentTransformSupportService;
import org.alfresco.reindexing.model.ReindexingEvent;
import org.alfresco.reindexing.util.BulkJmsSender;
import org.alfresco.reindexing.util.ReindexingEventToStringMapper;
import org.alfresco.reindexing.writers.ChunkWriteMetricsAccumulator;
import org.alfresco.reindexing.writers.ContentTransformEventWriter;
import org.alfresco.reindexing.writers.ElasticsearchPathWriter;
import org.alfresco.reindexing.writers.ElasticsearchRepoEventItemWriter;
import org.alfresco.reindexing.writers.MetricsTrackingItemWriter;
import org.springframework.batch.infrastructure.item.ItemWriter;
import org.springframework.batch.infrastructure.item.support.CompositeItemWriter;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

/**
 * Elasticsearch Reindexing job configurations.
 */
@Configuration
@Import({
    // Brings in the shared processing beans and the metrics beans that the writers and accumulator
    // here rely on.
    SharedBatchProcessingConfig.class,
    MetricsBeansConfig.class
})
public class ElasticsearchReindexBatchConfig {

    @Bean
    @IsWorkerOrSingleNode
    public ReindexingEventToStringMapper reindexingEventToStringMapper(
        final ObjectMapper objectMapper,
        final ContentTransformSupportService contentTransformSupportService,
        @Value("${alfresco.content.availability.replyqueue}") final String contentAvailabilityReplyQueue) {
        // The reply queue name comes from alfresco.content.availability.replyqueue. The
        // placeholder has no default, so startup fails if the property is missing.
        return new ReindexingEventToStringMapper(objectMapper, contentTransformSupportService, contentAvailabilityReplyQueue);
    }

    @Bean
    @IsWorkerOrSingleNode
    public ContentTransformEventWriter contentEventWriter(
        final BulkJmsSender bulkJmsSender,
        final ReindexingEventToStringMapper reindexingEventToStringMapper,
        final ChunkWriteMetricsAccumulator chunkWriteMetricsAccumulator) {
        return new ContentTransformEventWriter(bulkJmsSender, reindexingEventToStringMapper, chunkWriteMetricsAccumulator);
    }

    // An empty destroyMethod stops Spring from inferring and calling a close method on the
    // composite writer at context shutdown.
    @Bean(destroyMethod = "")
    @IsWorkerOrSingleNode
    public ItemWriter<ReindexingEvent> writer(
        final ElasticsearchReindexProperties elasticsearchReindexProperties,
        final ElasticsearchRepoEventItemWriter elasticsearchRepoEventItemWriter,
        final ContentTransformEventWriter contentEventWriter,
        final ElasticsearchPathWriter elasticsearchPathWriter,
        final ChunkWriteMetricsAccumulator chunkWriteMetricsAccumulator) {
        // Each chunk is passed to the delegates in list order, so metadata is written before path
        // and path before content.
        CompositeItemWriter<ReindexingEvent> repoEventCompositeItemWriter = new CompositeItemWriter<>();
        List<ItemWriter<? super ReindexingEvent>> writers = new ArrayList<>();
        if (elasticsearchReindexProperties.isMetadataIndexingEnabled()) {
            writers.add(new MetricsTrackingItemWriter(elasticsearchRepoEventItemWriter, chunkWriteMetricsAccumulator, "metadata"));
        }
        if (elasticsearchReindexProperties.isPathIndexingEnabled()) {
            writers.add(new MetricsTrackingItemWriter(elasticsearchPathWriter, chunkWriteMetricsAccumulator, "path"));
        }
        if (elasticsearchReindexProperties.isContentIndexingEnabled()) {
            // Content events go through the JMS-backed writer rather than straight to the index,
            // and are counted under the content label.
            writers.add(new MetricsTrackingItemWriter(contentEventWriter, chunkWriteMetricsAccumulator, "content"));
        }
        repoEventCompositeItemWriter.setDelegates(writers);
        return repoEventCompositeItemWriter;
    }
}
