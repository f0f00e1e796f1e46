package org.alfresco.indexing.shared.model;

/**
 * Data handed to the transform service with a request and returned with its reply: the time of
 * the event that caused the request, the node reference, how many times the request was retried,
 * where the request comes from (e.g. "re-index") and when it was made, in epoch milliseconds.
 */
public record ClientData(long eventTimestamp,
                         String nodeRef,
                         int retryCount,
                         String origin,
                         long requestTimestamp) {
}
