/*
 * Base for builders that turn repository events into OpenSearch bulk update operations on the
 * configured index. Each of the four builders applies the configured retry-on-conflict count.
 * Content and delete operations pass through createUpsertOperation, so the script runs when the
 * document exists and the upsert map is inserted when it does not. Field names are encoded by
 * EncodedFields before use. The node id is read from the event's NodeResource.
 */
package org.alfresco.indexing.shared.opensearch.request;

import java.util.Collections;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.alfresco.indexing.shared.ElasticsearchProperties;
import org.alfresco.indexing.shared.extractor.EncodedFields;
import org.alfresco.indexing.shared.extractor.EncodedFieldsExtractor;
import org.alfresco.indexing.shared.utils.EsScriptUtils;
import org.alfresco.indexing.shared.utils.EventUtils;
import org.alfresco.indexing.shared.utils.ResourceTools;
import org.alfresco.repo.event.v1.model.NodeResource;
import org.alfresco.repo.event.v1.model.RepoEvent;
import org.opensearch.client.opensearch._types.Script;
import org.opensearch.client.opensearch.core.bulk.BulkOperation;
import org.opensearch.client.opensearch.core.bulk.UpdateOperation;

public abstract class AbstractElasticsearchRequestBuilder {

    protected final ElasticsearchProperties elasticsearchProperties;
    protected final EncodedFieldsExtractor encodedFieldsExtractor;

    protected AbstractElasticsearchRequestBuilder(ElasticsearchProperties elasticsearchProperties,
                                                  EncodedFieldsExtractor encodedFieldsExtractor) {
        this.elasticsearchProperties = elasticsearchProperties;
        this.encodedFieldsExtractor = encodedFieldsExtractor;
    }

    /**
     * Returns an operation only when the event carries a transformation status; otherwise it
     * returns empty, so callers can skip content indexing. The script receives the encoded status
     * and timestamp as params, plus a source built from their encoded names.
     */
    protected Optional<BulkOperation> createContentUpsertRequest(RepoEvent<?> event) {
        Optional<String> transformStatus = ResourceTools.extractTransformStatus(event);
        if(transformStatus.isEmpty()){
            return Optional.empty();
        }
        // Transformation is in progress
        EncodedFields encodedFields = new EncodedFields();
        encodedFields.put("cm:content.tr_status", transformStatus.get());
        encodedFields.put("CONTENT_INDEXING_LAST_UPDATE", EventUtils.getEventTimestamp(event));

        Map<String, Object> fieldsMapping = encodedFields.getEncodedMapping();
        Set<String> fieldNames = fieldsMapping.keySet();
        Script script = EsScriptUtils.buildInlineScript(fieldsMapping, EsScriptUtils.contentInProgressScriptSource(fieldNames));

        return Optional.of(createUpsertOperation(getIdFromEvent(event), fieldsMapping, script));
    }

    /**
     * Marks the node as deleted instead of removing the document: all three last-update timestamps
     * are set to the event time and ALIVE is set to false. The script params nest the encoded
     * fields under "doc" next to the raw eventTimestamp. The upsert still inserts the flat fields
     * if the document is missing.
     */
    protected BulkOperation createDeleteRequest(RepoEvent event) {
        long eventTimestamp = EventUtils.getEventTimestamp(event);
        EncodedFields encodedFields = new EncodedFields();
        encodedFields.put("METADATA_INDEXING_LAST_UPDATE", eventTimestamp);
        encodedFields.put("CONTENT_INDEXING_LAST_UPDATE", eventTimestamp);
        encodedFields.put("PATH_INDEXING_LAST_UPDATE", eventTimestamp);
        encodedFields.put("ALIVE", false);

        Map<String, Object> fieldsMapping = encodedFields.getEncodedMapping();
        Map<String, Object> params = Map.of("doc", fieldsMapping, "eventTimestamp", eventTimestamp);
        Script script = EsScriptUtils.buildInlineScript(params, EsScriptUtils.deleteDocumentScriptSource());

        return createUpsertOperation(getIdFromEvent(event), fieldsMapping, script);
    }

    /**
     * This operation has no upsert document, so for a missing document the update fails instead of
     * creating one. The script gets no params and removes the property name exactly as passed in.
     */
    protected BulkOperation createDeletePropertyRequest(RepoEvent event, String propertyName) {
        Script script = EsScriptUtils.buildInlineScript(Collections.emptyMap(), EsScriptUtils.removeFieldScriptSource(propertyName));

        return new BulkOperation.Builder()
                .update(new UpdateOperation.Builder<>()
                        .index(elasticsearchProperties.getIndexName())
                        .retryOnConflict(elasticsearchProperties.getRetryOnConflict())
                        .id(getIdFromEvent(event))
                        .script(script)
                        .build())
                .build();
    }


    /**
     * The same fieldsMapping serves as the upsert body, so the first event for an unknown node
     * creates its document with exactly these fields and without running the script.
     */
    protected BulkOperation createUpsertOperation(String id, Map<String, Object> fieldsMapping, Script script) {
        return new BulkOperation.Builder()
                .update(new UpdateOperation.Builder<>()
                        .index(elasticsearchProperties.getIndexName())
                        .retryOnConflict(elasticsearchProperties.getRetryOnConflict())
                        .id(id)
                        .upsert(fieldsMapping)
                        .script(script)
                        .build())
                .build();
    }

    /**
     * Assumes the event resource is a NodeResource; any other resource type fails with a
     * ClassCastException.
     */
    protected String getIdFromEvent(RepoEvent event) {
        NodeResource resource = (NodeResource) event.getData().getResource();
        return resource.getId();
    }

}
