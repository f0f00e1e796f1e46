/*
 * Callback interface that receives one failed bulk item's node identifiers, commit time and error
 * details.
 */
package org.alfresco.reindexing.writers;

@FunctionalInterface
public interface BulkItemFailureListener {
    void onBulkItemFailure(Long nodeDbId, String nodeRef, Long commitTimeMs, String errorType, String errorReason);
}
