package org.alfresco.database.connector.model;

import java.time.ZonedDateTime;
import java.util.List;
import java.util.Set;

import lombok.Builder;
import lombok.Getter;
import lombok.ToString;

/**
 * A node as read from the repository database, with what indexing needs: its type and aspects,
 * property rows, the content data they point at, its access control entries and its parent
 * associations.
 */
@Getter
@Builder
@ToString
public class AlfrescoNode
{
    /**
     * The database id, not the uuid held in nodeRef.
     */
    private final Long id;
    /** The uuid of the node (the id part of its node reference). */
    private final String nodeRef;
    /** Commit time of the node's last transaction, in epoch milliseconds. */
    private final Long timestamp;
    private final QName type;
    private final boolean deleted;
    /**
     * The builder sets no defaults, so a collection left unset on the builder stays null.
     */
    private final Set<QName> aspects;
    private final List<NodeProperty> nodeProperties;
    private final List<ContentMetadata> contentData;
    private final List<AccessControlEntry> accessControlList;
    /** Null for a node without a parent, e.g. a store root. */
    private final ChildAssocMetaData primaryParentAssociation;
    private final Set<ChildAssocMetaData> secondaryParentAssociations;
    private final String creator;
    private final ZonedDateTime createdAt;
    private final String modifier;
    private final ZonedDateTime modifiedAt;
    private final ZonedDateTime accessed;

    /**
     * A deleted node keeps its row, with the deleted-node type, until the repository purges it.
     */
    public boolean hasBeenMarkedAsDeleted()
    {
        return deleted;
    }
}
