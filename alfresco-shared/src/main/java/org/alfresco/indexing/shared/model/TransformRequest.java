package org.alfresco.indexing.shared.model;

/**
 * Request, sent as JSON to the transform request queue, to turn a node's content into the target
 * media type and to send the result to the reply queue. clientData is the JSON text of a
 * {@link ClientData}, returned unchanged with the reply.
 */
public record TransformRequest(String requestId,
                               String nodeRef,
                               String targetMediaType,
                               String replyQueue,
                               String clientData) {
}
