/*
 * The service builds OpenSearch bulk operations, sends them, and collects the per-document outcome
 * into a BulkRequestDto. Event batches are turned into operations by ReindexingRequestBuilder, and
 * path updates are turned into scripted upserts here. Both kinds go through one send-and-resend
 * loop that counts the first-attempt failures and the failures left at the end. The descriptor
 * lookup and single-document indexing call the client directly and do not retry. The configured
 * index name is used by the descriptor search, while path upserts and indexNode write to the index
 * named by their caller.
 */
package org.alfresco.reindexing.opensearch.impl;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.alfresco.indexing.shared.ElasticsearchProperties;
import org.alfresco.indexing.shared.model.BulkItemFailure;
import org.alfresco.indexing.shared.model.BulkRequestDto;
import org.alfresco.indexing.shared.model.NodeResourceDto;
import org.alfresco.indexing.shared.utils.EsScriptUtils;
import org.alfresco.reindexing.opensearch.ElasticSearchUpdateOperations;
import org.alfresco.reindexing.opensearch.request.ReindexingRequestBuilder;
import org.alfresco.repo.event.v1.model.RepoEvent;
import org.opensearch.client.opensearch.OpenSearchClient;
import org.opensearch.client.opensearch._types.FieldValue;
import org.opensearch.client.opensearch._types.Script;
import org.opensearch.client.opensearch.core.BulkRequest;
import org.opensearch.client.opensearch.core.BulkResponse;
import org.opensearch.client.opensearch.core.SearchResponse;
import org.opensearch.client.opensearch.core.bulk.BulkOperation;
import org.opensearch.client.opensearch.core.bulk.BulkResponseItem;
import org.opensearch.client.opensearch.core.bulk.UpdateOperation;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Search index operations of the reindexing over the OpenSearch client. Bulk operations that fail
 * are sent again, alone, after a delay; transport errors are not retried here.
 */
public class ElasticSearchUpdateOperationsImpl implements ElasticSearchUpdateOperations {

    private static final Logger LOGGER = LoggerFactory.getLogger(ElasticSearchUpdateOperationsImpl.class);

    /**
     * The field the descriptor search matches with an exact term query.
     */
    private static final String TYPE_FIELD = "TYPE";

    private final OpenSearchClient openSearchClient;
    private final ElasticsearchProperties elasticsearchProperties;
    private final ReindexingRequestBuilder reindexingRequestBuilder;

    public ElasticSearchUpdateOperationsImpl(OpenSearchClient openSearchClient, ElasticsearchProperties elasticsearchProperties,
            ReindexingRequestBuilder reindexingRequestBuilder) {
        this.openSearchClient = openSearchClient;
        this.elasticsearchProperties = elasticsearchProperties;
        this.reindexingRequestBuilder = reindexingRequestBuilder;
    }

    @Override
    public BulkRequestDto sendBulkRequest(List<RepoEvent> repoEvents, long reindexingStartTime, int retryCount, long retryDelay)
            throws IOException, InterruptedException {
        // The builder decides which operations each event yields, so the operation count can
        // differ from the number of events.
        BulkRequest bulkRequest = reindexingRequestBuilder.buildBulkRequest(repoEvents, reindexingStartTime);
        return sendWithRetries(bulkRequest.operations(), retryCount, retryDelay);
    }

    @Override
    public BulkRequestDto updateElasticSearchWithBulkRequests(List<NodeResourceDto> nodeResources, int retryCount, long retryDelay)
            throws IOException, InterruptedException {
        // Each node gives exactly one operation, so for node updates the numberOfActions in the
        // result equals the list size.
        List<BulkOperation> operations = nodeResources.stream()
                .map(this::createPathUpsertOperation)
                .toList();
        return sendWithRetries(operations, retryCount, retryDelay);
    }

    @Override
    @SuppressWarnings("unchecked")
    public Map<String, Object> getDescriptorFromElasticsearch(String type) throws IOException {
        // A missing index is ignored, so the first run before anything was indexed reads no
        // descriptor instead of failing.
        SearchResponse<Map> response = openSearchClient.search(search -> search
                .index(elasticsearchProperties.getIndexName())
                .ignoreUnavailable(true)
                .size(1)
                .query(query -> query.term(term -> term.field(TYPE_FIELD).value(FieldValue.of(type)))), Map.class);
        // The search has no sort, so when several documents match, the server picks which one
        // comes first. The source is the raw stored map, and an empty hit list gives null.
        return response.hits().hits().isEmpty() ? null : response.hits().hits().get(0).source();
    }

    @Override
    public void indexNode(String id, String indexName, Map<String, Object> fields) throws IOException {
        // An index operation replaces any existing document with this id in full, unlike the
        // scripted partial updates. It writes to the index given by the caller, not the configured
        // one.
        openSearchClient.index(index -> index.index(indexName).id(id).document(fields));
        LOGGER.info("Indexed document {} in index {}", id, indexName);
    }

    /**
     * The path fields are both the script parameters and the document created when the node is
     * not in the index yet; the script leaves a document with a newer path update untouched.
     */
    private BulkOperation createPathUpsertOperation(NodeResourceDto nodeResource) {
        Map<String, Object> fields = nodeResource.getFields();
        // The fields serve twice, as the script parameters and, through their key set, as the
        // input from which the script source is built.
        Script script = EsScriptUtils.buildInlineScript(fields, EsScriptUtils.pathUpsertScriptSource(fields.keySet()));
        // retryOnConflict lets the server rerun the script when another write changes the document
        // between its read and its write. Without it, such a race surfaces as a failed item here.
        return new BulkOperation.Builder()
                .update(new UpdateOperation.Builder<>()
                        .index(nodeResource.getIndexName())
                        .retryOnConflict(elasticsearchProperties.getRetryOnConflict())
                        .id(nodeResource.getResourceId())
                        .upsert(fields)
                        .script(script)
                        .build())
                .build();
    }

    /**
     * Sends the operations, then resends only those that failed, at most retryCount times. The
     * response items come in the order of the operations, which pairs each failure with its
     * operation.
     */
    private BulkRequestDto sendWithRetries(List<BulkOperation> operations, int retryCount, long retryDelay)
            throws IOException, InterruptedException {
        BulkRequestDto result = new BulkRequestDto();
        // numberOfActions counts the original operations only, never the resent ones.
        result.setNumberOfActions(operations.size());
        // The server rejects a bulk request without operations.
        if (operations.isEmpty()) {
            return result;
        }

        // Only the operations that failed in the previous attempt are resent. An operation that
        // succeeds is never sent again.
        List<BulkOperation> pending = operations;
        List<BulkResponseItem> failedItems = new ArrayList<>();
        for (int attempt = 0; ; attempt++) {
            // A transport error or an error response for the whole request throws out of the loop.
            // Only per-item errors are retried.
            BulkResponse response = openSearchClient.bulk(new BulkRequest.Builder().operations(pending).build());
            List<BulkOperation> failedOperations = new ArrayList<>();
            // The list is rebuilt on every attempt, so after the loop it holds only the failures
            // of the last attempt.
            failedItems = new ArrayList<>();
            for (int i = 0; i < response.items().size(); i++) {
                BulkResponseItem item = response.items().get(i);
                if (item.error() != null) {
                    failedOperations.add(pending.get(i));
                    failedItems.add(item);
                }
            }
            // The initial failure count is recorded from the first attempt alone, before any
            // resend.
            if (attempt == 0) {
                result.setInitialFailuresCount(failedItems.size());
            }
            // Example: ten operations, three fail first, retryCount 2. Then the three are resent,
            // one fails, that one is resent and fails again. At attempt 2 the loop stops after
            // three sends, with an initial count of 3 and a final count of 1. A retryCount of zero
            // or less means a single send.
            if (failedItems.isEmpty() || attempt >= retryCount) {
                break;
            }
            LOGGER.warn("{} of {} bulk operations failed, retry {} of {} in {} ms",
                    failedItems.size(), operations.size(), attempt + 1, retryCount, retryDelay);
            // The sleep happens only when a resend follows. An interrupt throws
            // InterruptedException to the caller, and no result is returned.
            Thread.sleep(retryDelay);
            pending = failedOperations;
        }

        // Every failure left at the end is both logged and added to the result with its document
        // id, error type and reason.
        result.setFailuresCount(failedItems.size());
        for (BulkResponseItem item : failedItems) {
            LOGGER.warn("Bulk operation on document {} failed: {} {}", item.id(), item.error().type(), item.error().reason());
            result.addFailure(new BulkItemFailure(item.id(), item.error().type(), item.error().reason()));
        }
        return result;
    }
}
