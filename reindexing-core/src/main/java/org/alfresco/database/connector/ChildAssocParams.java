package org.alfresco.database.connector;

import java.time.ZonedDateTime;
import java.util.Set;

/**
 * A lookup of the parent associations of the node parentId, limited to the given ordinalities,
 * made for a node whose change was committed at nodeTime.
 */
public record ChildAssocParams(Set<ParentChildAssociationOrdinality> ordinalities, Long parentId, ZonedDateTime nodeTime)
{
}
