package org.alfresco.reindexing.writers;

/**
 * Callback invoked when a path-bulk item fails.
 */
@FunctionalInterface
public interface PathBulkItemFailureListener
{
    /**
     * Reports one failed path-bulk item with its transaction, node and error message.
     */
    void onPathBulkItemFailure(Long transactionId, String fullPath, Long nodeId, String typeQname, String message);
}
