/*
 * Sends prepared single-update and bulk requests to OpenSearch through one injected client. It
 * logs the node id around each call and wraps client failures in the indexing module's own
 * exceptions.
 */
package org.alfresco.indexing.shared.opensearch.adapter;

import java.io.IOException;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.alfresco.indexing.shared.exception.ElasticsearchInfrastructureException;
import org.alfresco.indexing.shared.exception.FailedToUpsertNodeIndexException;
import org.opensearch.client.opensearch.OpenSearchClient;
import org.opensearch.client.opensearch.core.BulkRequest;
import org.opensearch.client.opensearch.core.BulkResponse;
import org.opensearch.client.opensearch.core.UpdateRequest;

@Slf4j
@RequiredArgsConstructor
public class OpensearchUpdater {

    private final OpenSearchClient openSearchClient;

    /**
     * An IOException becomes ElasticsearchInfrastructureException, and any other exception from
     * the client becomes FailedToUpsertNodeIndexException. The update response is discarded.
     */
    public void sendUpdate(UpdateRequest updateRequest, String nodeId) {
        try {
            log.debug("Updating node {}, request: {}", nodeId, updateRequest);
            openSearchClient.update(updateRequest, Object.class);
            log.debug("Updated node {}", nodeId);
        } catch (IOException e) {
            throw new ElasticsearchInfrastructureException(
                    String.format("Failed to upsert index of node %s", nodeId),
                    e
            );
        } catch (Exception e) {
            throw new FailedToUpsertNodeIndexException(nodeId, e);
        }
    }

    /**
     * Only IOException is wrapped; runtime exceptions pass through unchanged. Per-item failures
     * inside the returned BulkResponse are left for the caller to inspect.
     */
    public BulkResponse sendBulk(BulkRequest bulkRequest, String nodeId) {
        try {
            log.debug("Modifying node {}, bulk request: {}", nodeId, bulkRequest);
            return openSearchClient.bulk(bulkRequest);
        } catch (IOException e) {
            throw new ElasticsearchInfrastructureException("Failed to update ElasticSearch with bulk request", e);
        }
    }
}
