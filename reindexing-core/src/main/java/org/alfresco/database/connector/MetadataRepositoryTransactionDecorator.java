/*
 * Every method of the wrapped repository is reached through TransactionTemplate.execute, with a
 * lambda that calls the same delegate method with unchanged arguments and ignores the transaction
 * status. Whatever the delegate returns comes back out of execute as is. An unchecked exception it
 * throws rolls the transaction back and reaches the caller.
 */
package org.alfresco.database.connector;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.alfresco.database.connector.model.AlfrescoNode;
import org.alfresco.database.connector.model.ChildAssocMetaData;
import org.alfresco.database.connector.model.NodeIdRange;
import org.alfresco.database.connector.model.TagData;
import org.alfresco.database.connector.model.TransactionCommitTimeRange;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Runs each call of the wrapped repository in a transaction of its own, so the several queries
 * behind one call see the same data.
 */
public class MetadataRepositoryTransactionDecorator implements AlfrescoMetadataRepository
{
    private final AlfrescoMetadataRepository delegate;
    /**
     * Propagation, isolation, timeout and read-only settings come only from how this template is
     * configured; the decorator sets none of its own.
     */
    private final TransactionTemplate transactionTemplate;

    public MetadataRepositoryTransactionDecorator(AlfrescoMetadataRepository delegate, TransactionTemplate transactionTemplate)
    {
        this.delegate = delegate;
        this.transactionTemplate = transactionTemplate;
    }

    @Override
    public List<AlfrescoNode> getNodesByIdRange(long fromId, long toId, int limit)
    {
        // The callback never marks the status for rollback, so a call that returns normally is
        // committed.
        return transactionTemplate.execute(status -> delegate.getNodesByIdRange(fromId, toId, limit));
    }

    @Override
    public List<AlfrescoNode> getNodesByCommitTimeRange(long fromCommitTimeMs, long fromNodeId, long toCommitTimeMs, int limit)
    {
        return transactionTemplate.execute(status -> delegate.getNodesByCommitTimeRange(fromCommitTimeMs, fromNodeId, toCommitTimeMs, limit));
    }

    @Override
    public List<AlfrescoNode> getRepositoryDescriptorNodes(long fromId, int limit)
    {
        return transactionTemplate.execute(status -> delegate.getRepositoryDescriptorNodes(fromId, limit));
    }

    @Override
    public Set<ChildAssocMetaData> getChildAssocMetaData(ChildAssocParams params)
    {
        return transactionTemplate.execute(status -> delegate.getChildAssocMetaData(params));
    }

    @Override
    public Long getDBIdFromNodeRef(String nodeRef)
    {
        // Execute hands back the callback's result unchanged, so a null id from the delegate
        // reaches the caller as null.
        return transactionTemplate.execute(status -> delegate.getDBIdFromNodeRef(nodeRef));
    }

    @Override
    public Map<String, TagData> getAllTags()
    {
        return transactionTemplate.execute(status -> delegate.getAllTags());
    }

    @Override
    public Optional<NodeIdRange> getNodeIdRange()
    {
        // The Optional passes through untouched, so an empty range stays empty rather than
        // becoming null.
        return transactionTemplate.execute(status -> delegate.getNodeIdRange());
    }

    @Override
    public Optional<TransactionCommitTimeRange> getTransactionCommitTimeRange()
    {
        return transactionTemplate.execute(status -> delegate.getTransactionCommitTimeRange());
    }
}
