package org.alfresco.database.connector;

/**
 * Finds the prefix of a namespace.
 */
@FunctionalInterface
public interface PrefixUriMapper
{
    /**
     * @return the prefix mapped to the namespace uri, or null when it has none
     */
    String getUriMapping(String uri);
}
