package org.alfresco.indexing.shared.opensearch.adapter;

import lombok.RequiredArgsConstructor;

import org.alfresco.indexing.shared.ElasticsearchProperties;
import org.alfresco.indexing.shared.opensearch.ElasticsearchReadPort;
import org.opensearch.client.opensearch.OpenSearchClient;

/**
 * Read port over the shared client, bound to the configured index.
 */
@RequiredArgsConstructor
public class OpensearchReader implements ElasticsearchReadPort {

    /**
     * The generated constructor takes the client first, then the properties, following field
     * order.
     */
    private final OpenSearchClient openSearchClient;
    private final ElasticsearchProperties elasticsearchProperties;
}
