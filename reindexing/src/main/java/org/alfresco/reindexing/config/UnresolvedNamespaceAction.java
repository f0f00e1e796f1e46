package org.alfresco.reindexing.config;

/**
 * What the reindexing does with a node whose type namespace has no prefix mapping. Bound from
 * alfresco.reindex.on-unresolved-namespace: filter, stop-at-step or stop.
 */
public enum UnresolvedNamespaceAction
{
    /* The node is reported and gets no node type, so the node type filter drops it: it is not
     * indexed and the step goes on. */
    FILTER,
    /* The node is reported and fails its item; like any other error it counts toward the skip
     * limit, so the step fails when skipping is off or the limit is used up. */
    STOP_AT_STEP,
    /* The node is reported and fails its item, which is never skipped: the step and the reindexing
     * job fail. */
    STOP
}
