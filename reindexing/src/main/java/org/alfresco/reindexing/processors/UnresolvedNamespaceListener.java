package org.alfresco.reindexing.processors;

/**
 * Callback invoked when a node's type namespace has no prefix mapping.
 */
@FunctionalInterface
public interface UnresolvedNamespaceListener
{
    /**
     * dbId, nodeRef and timestamp identify the node; namespaceUri and localName describe its
     * unmapped type. This is called before any exception is thrown for the node.
     */
    void onUnresolvedNamespace(Long dbId, String nodeRef, Long timestamp, String namespaceUri, String localName);
}
