package org.alfresco.reindexing.processors;

/**
 * Thrown when a node's type namespace has no prefix mapping and the configured
 * {@link org.alfresco.reindexing.config.UnresolvedNamespaceAction} requires the step to fail
 * rather than filter the node.
 */
public class UnresolvedNamespaceException extends RuntimeException
{
    private static final long serialVersionUID = 1L;

    /**
     * The terminal flag is set by AlfrescoNodeToReindexingEventProcessor only when the configured
     * action is STOP.
     */
    private final boolean terminal;

    public UnresolvedNamespaceException(Long dbId, String namespaceUri, String localName, boolean terminal)
    {
        // The message names the database id, the namespace URI and the local name so the unmapped
        // namespace can be identified from the logs.
        super("Node " + dbId + " will not be indexed: no prefix mapping for namespace " + namespaceUri
                + "; type " + localName + " cannot be indexed");
        this.terminal = terminal;
    }

    /**
     * {@code true} when the job should additionally be stopped (stop reindexing), {@code false} when only
     * the step that hit the lost node should fail.
     */
    public boolean isTerminal()
    {
        return terminal;
    }
}
