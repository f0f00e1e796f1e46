package org.alfresco.reindexing.opensearch;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.alfresco.indexing.shared.model.BulkRequestDto;
import org.alfresco.indexing.shared.model.NodeResourceDto;
import org.alfresco.repo.event.v1.model.RepoEvent;

/**
 * The writes and reads the reindexing does on the search index.
 */
public interface ElasticSearchUpdateOperations
{
    /**
     * Sends the repo events as one bulk request of metadata, content-status and delete operations,
     * then resends the failed operations up to retryCount times, retryDelay ms apart. The result
     * holds the number of operations, the failures of the first send and those left at the end.
     */
    BulkRequestDto sendBulkRequest(List<RepoEvent> repoEvents, long reindexingStartTime, int retryCount, long retryDelay)
            throws IOException, InterruptedException;

    /**
     * Sends one partial update (upsert) per node with the given fields, retrying failed operations
     * as sendBulkRequest does.
     */
    BulkRequestDto updateElasticSearchWithBulkRequests(List<NodeResourceDto> nodeResources, int retryCount, long retryDelay)
            throws IOException, InterruptedException;

    /**
     * Source of the first document whose TYPE is the given type, or null when there is none (or no
     * index yet).
     */
    Map<String, Object> getDescriptorFromElasticsearch(String type) throws IOException;

    /**
     * Indexes the fields as the whole document with the given id.
     */
    void indexNode(String id, String indexName, Map<String, Object> fields) throws IOException;
}
