/*
 * Port through which one content-indexing command is written into the search index.
 */
package org.alfresco.indexing.shared.opensearch;

import org.alfresco.indexing.shared.opensearch.command.ContentIndexCmd;

public interface ElasticsearchContentModifyPort {
    void upsertContent(ContentIndexCmd contentIndexCmd);

}
