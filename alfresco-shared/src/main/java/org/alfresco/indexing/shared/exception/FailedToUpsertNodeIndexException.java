/*
 * Live-indexing exception whose message names the node that failed, with the original cause kept
 * attached.
 */
package org.alfresco.indexing.shared.exception;

public class FailedToUpsertNodeIndexException extends LiveIndexingRuntimeException {
    public FailedToUpsertNodeIndexException(String nodeId, Throwable cause) {
        super(String.format("Failed to upsert index of node %s", nodeId), cause);
    }
}
