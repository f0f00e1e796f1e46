package org.alfresco.database.connector;

import java.util.Set;

/**
 * Whether a parent association is the child's primary one or one of its secondary ones.
 */
public enum ParentChildAssociationOrdinality
{
    PRIMARY,
    SECONDARY;

    /**
     * Built with Set.of, so it cannot be modified; adding to or removing from it throws
     * UnsupportedOperationException.
     */
    public static final Set<ParentChildAssociationOrdinality> PRIMARY_AND_SECONDARY = Set.of(PRIMARY, SECONDARY);
}
