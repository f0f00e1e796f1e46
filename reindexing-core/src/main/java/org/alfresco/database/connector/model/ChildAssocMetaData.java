package org.alfresco.database.connector.model;

import lombok.Data;

/**
 * A parent-child association: the parent (database id and uuid), the child's database id and the
 * association's name (namespace uri and local name), which is the child's path element.
 */
@Data
public class ChildAssocMetaData
{
    private Long parentId;
    private String parentUuid;
    private Long childId;
    private String name;
    private String uri;

    /**
     * The association of a node that has no parent: the parent id stays null.
     */
    public static ChildAssocMetaData createRootNode(Long nodeId)
    {
        // Name and uri also stay null.
        ChildAssocMetaData rootAssociation = new ChildAssocMetaData();
        rootAssociation.setChildId(nodeId);
        return rootAssociation;
    }
}
