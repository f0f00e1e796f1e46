/*
 * Implements the content port by turning a ContentIndexCmd into an OpenSearch update request with
 * ContentRequestBuilder. It then hands the request to OpensearchUpdater, which sends it and
 * converts failures into indexing exceptions.
 */
package org.alfresco.indexing.shared.opensearch.adapter;

import lombok.RequiredArgsConstructor;

import org.alfresco.indexing.shared.opensearch.ElasticsearchContentModifyPort;
import org.alfresco.indexing.shared.opensearch.command.ContentIndexCmd;
import org.alfresco.indexing.shared.opensearch.request.ContentRequestBuilder;
import org.opensearch.client.opensearch.core.UpdateRequest;

@RequiredArgsConstructor
public class OpensearchContentModifier implements ElasticsearchContentModifyPort {

    private final ContentRequestBuilder contentRequestBuilder;
    private final OpensearchUpdater opensearchUpdater;

    @Override
    public void upsertContent(ContentIndexCmd contentIndexCmd) {
        UpdateRequest<?,?> updateRequest = contentRequestBuilder.createUpsertRequest(contentIndexCmd);
        // The id is passed separately only so the updater can put it into its log lines and
        // exception messages.
        opensearchUpdater.sendUpdate(updateRequest, contentIndexCmd.id());
    }
}
