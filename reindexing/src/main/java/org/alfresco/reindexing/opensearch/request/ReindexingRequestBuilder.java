package org.alfresco.reindexing.opensearch.request;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.alfresco.indexing.shared.ElasticsearchProperties;
import org.alfresco.indexing.shared.extractor.EncodedFields;
import org.alfresco.indexing.shared.extractor.EncodedFieldsExtractor;
import org.alfresco.indexing.shared.opensearch.request.AbstractElasticsearchRequestBuilder;
import org.alfresco.indexing.shared.utils.EsScriptUtils;
import org.alfresco.indexing.shared.utils.EventUtils;
import org.alfresco.repo.event.v1.model.EventType;
import org.alfresco.repo.event.v1.model.RepoEvent;
import org.opensearch.client.opensearch._types.Script;
import org.opensearch.client.opensearch.core.BulkRequest;
import org.opensearch.client.opensearch.core.bulk.BulkOperation;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builder for reindexing requests.
 * Handles the logic of creating the correct OpenSearch operations based on the event type.
 */
public class ReindexingRequestBuilder extends AbstractElasticsearchRequestBuilder {

    private static final Logger LOGGER = LoggerFactory.getLogger(ReindexingRequestBuilder.class);


    /**
     * Builds a reindex request builder with shared encoders and extractors.
     *
     * @param elasticsearchProperties OpenSearch index configuration
     * @param encodedFieldsExtractor extractor for indexable metadata fields
     */
    public ReindexingRequestBuilder(ElasticsearchProperties elasticsearchProperties,

                                    EncodedFieldsExtractor encodedFieldsExtractor) {
        super(elasticsearchProperties, encodedFieldsExtractor);
    }

    /**
     * Builds a bulk request from a list of events.
     * Iterates over the events and generates the appropriate OpenSearch Operations.
     *
     * @param events list of repository events
     * @param reindexingStartTime start time of the reindexing process
     * @return a configured BulkRequest
     */
    public BulkRequest buildBulkRequest(List<RepoEvent> events, long reindexingStartTime) {
        // Operations keep the order of the events; for one event, its metadata upsert comes before
        // its content upsert. An event can add zero, one or two operations.
        return new BulkRequest.Builder()
                .operations(events.stream()
                        .map(event -> this.createReindexingRequest(event, reindexingStartTime))
                        .flatMap(Collection::stream)
                        .toList())
                .build();
    }

    /**
     * Maps a single repository event to one or two Bulk Operations (Metadata + Content).
     *
     * @param event        the Alfresco event
     * @param reindexingStartTime start time of the reindexing process
     * @return list of operations to execute (could be empty, one, or two items)
     */
    private List<BulkOperation> createReindexingRequest(RepoEvent event, long reindexingStartTime) {

        String eventType = event.getType();
        // Determine Operation Type based on Event Type
        if (EventType.NODE_CREATED.getType().equals(eventType) || EventType.NODE_UPDATED.getType().equals(eventType) || EventType.PERMISSION_UPDATED.getType().equals(eventType)) {
            List<BulkOperation> result = new ArrayList<>();
            // Always create/update metadata document (Insert or Update)
            result.add(createReindexingMetadataUpsertRequest(event, reindexingStartTime));
            // If the node has content, add a secondary operation to index it.
            createContentUpsertRequest(event).ifPresent(result::add);
            return result;

        } else if (EventType.NODE_DELETED.getType().equals(eventType)) {
            // Build the delete operation for the document.
            return Arrays.asList(createDeleteRequest(event));
        }

        // An unsupported type adds no operation instead of failing the whole batch.
        LOGGER.warn("Not supported eventType found in event '{}'", event);
        return List.of();

    }

    /**
     * Prepares an Upsert operation with a script to mark the doc as ALIVE.
     * This ensures that if the node already exists, we update it; if not, we insert it.
     */
    private BulkOperation createReindexingMetadataUpsertRequest(RepoEvent event, long reindexingStartTime) {
        EncodedFields encodedFields = encodedFieldsExtractor.extract(event);
        // These fields are put before the mapping is read, so they end up both in the script
        // parameters and in the document inserted when the node is missing.
        encodedFields.put("ALIVE", true);
        encodedFields.put("METADATA_INDEXING_LAST_UPDATE", EventUtils.getEventTimestamp(event));
        encodedFields.put("reindexingStartTime", reindexingStartTime);

        Map<String, Object> fieldsMapping = encodedFields.getEncodedMapping();
        Script script = EsScriptUtils.buildInlineScript(fieldsMapping,
                EsScriptUtils.reindexingUpdateScriptSource(fieldsMapping.keySet()));
        return createUpsertOperation(getIdFromEvent(event), fieldsMapping, script);
    }


}
