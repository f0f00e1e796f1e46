package org.alfresco.reindexing.writers;

/**
 * Callback invoked when a path-bulk item fails.
 */
@FunctionalInterface
public interface PathBulkItemFailureListener
{
    /**
     * Reports one failed path-bulk item with its node (database id and reference), commit time and error.
     */
    void onPathBulkItemFailure(Long nodeDbId, String nodeRef, Long commitTimeMs, String errorType, String errorReason);
}
