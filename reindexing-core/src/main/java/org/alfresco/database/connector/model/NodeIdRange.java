package org.alfresco.database.connector.model;

/**
 * The lowest and highest node id, both inclusive.
 */
public record NodeIdRange(long minNodeId, long maxNodeId)
{
}
