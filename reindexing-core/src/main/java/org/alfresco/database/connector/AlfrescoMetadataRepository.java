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

/**
 * Reads node metadata straight from the repository database. Node reads cover the live content
 * store; pages are ordered so that the next page starts just after the last node of the previous
 * one.
 */
public interface AlfrescoMetadataRepository
{
    /**
     * Nodes with fromId <= id < toId, by id, at most limit of them.
     */
    List<AlfrescoNode> getNodesByIdRange(long fromId, long toId, int limit);

    /**
     * Nodes whose transaction committed in [fromCommitTimeMs, toCommitTimeMs), by commit time then
     * id, starting just after the node fromNodeId of commit time fromCommitTimeMs (Long.MIN_VALUE
     * for the first page), at most limit of them.
     */
    List<AlfrescoNode> getNodesByCommitTimeRange(long fromCommitTimeMs, long fromNodeId, long toCommitTimeMs, int limit);

    /**
     * Repository descriptor nodes (they hold the schema version) with id >= fromId, by id, at most
     * limit of them.
     */
    List<AlfrescoNode> getRepositoryDescriptorNodes(long fromId, int limit);

    /**
     * The parent associations of the node params.parentId() of the requested ordinalities; empty
     * for a node without parents.
     */
    Set<ChildAssocMetaData> getChildAssocMetaData(ChildAssocParams params);

    /**
     * @param nodeRef the uuid of a node of the live store
     * @return its database id, or -1 when there is no such node
     */
    Long getDBIdFromNodeRef(String nodeRef);

    /**
     * Every tag, by the uuid of its node.
     */
    Map<String, TagData> getAllTags();

    /**
     * Lowest and highest node id of the live store; empty when it has no nodes.
     */
    Optional<NodeIdRange> getNodeIdRange();

    /**
     * Earliest and latest transaction commit time; empty when there are no transactions.
     */
    Optional<TransactionCommitTimeRange> getTransactionCommitTimeRange();
}
