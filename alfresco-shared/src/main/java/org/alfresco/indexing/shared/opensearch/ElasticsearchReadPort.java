package org.alfresco.indexing.shared.opensearch;

/**
 * Port for reads from the search index. No read is needed yet, so it declares no operation.
 */
public interface ElasticsearchReadPort {
}
