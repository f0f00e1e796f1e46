package org.alfresco.indexing.shared;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.alfresco.indexing.shared.model.ClientData;
import org.alfresco.indexing.shared.model.TransformRequest;

@RequiredArgsConstructor
public class TransformRequestBuilder {

    private final String replyQueue;
    private final ObjectMapper objectMapper;

    /**
     * Each request gets a new random id. The client data is written as JSON text, so a value the
     * mapper cannot write fails here.
     */
    public TransformRequest getTransformRequest(String resourceId, ClientData clientData) throws JsonProcessingException {
        // Arguments follow the record order: request id, resourceId as nodeRef, the fixed target
        // media type, the reply queue, then the client data JSON.
        return new TransformRequest(
                UUID.randomUUID().toString(),
                resourceId,
                IndexingConstants.TARGET_MEDIA_TYPE,
                replyQueue,
                objectMapper.writeValueAsString(clientData));
    }
}
