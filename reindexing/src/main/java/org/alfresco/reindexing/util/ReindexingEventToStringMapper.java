package org.alfresco.reindexing.util;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.alfresco.indexing.shared.TransformRequestBuilder;
import org.alfresco.indexing.shared.model.ClientData;
import org.alfresco.indexing.shared.model.TransformRequest;
import org.alfresco.indexing.shared.utils.EventUtils;
import org.alfresco.reindexing.domain.transform.ContentTransformSupportService;
import org.alfresco.reindexing.model.ReindexingEvent;
import org.alfresco.repo.event.v1.model.NodeResource;

@Slf4j
public class ReindexingEventToStringMapper {

    private static final String WORKSPACE_SPACES_STORE = "workspace://SpacesStore/";

    private final ObjectMapper objectMapper;
    private final ContentTransformSupportService contentTransformSupportService;
    private final TransformRequestBuilder transformRequestBuilder;

    public ReindexingEventToStringMapper(
        ObjectMapper objectMapper,
        ContentTransformSupportService contentTransformSupportService,
        String contentAvailabilityReplyQueue) {
        this.objectMapper = objectMapper;
        this.contentTransformSupportService = contentTransformSupportService;
        this.transformRequestBuilder = new TransformRequestBuilder(contentAvailabilityReplyQueue, objectMapper);
    }

    public List<String> create(List<? extends ReindexingEvent> reindexingEvents) {
        return reindexingEvents.stream()
                   .filter(contentTransformSupportService::isContentTransformSupported)
                   .map(this::getTransformRequest)
                   .flatMap(Optional::stream)
                   .map(this::serializeIntoJson)
                   .flatMap(Optional::stream)
                   .toList();
    }

    private Optional<TransformRequest> getTransformRequest(ReindexingEvent repoEvent) {
        try {
            String resourceId = getResourceId(repoEvent);
            // ClientData takes the event's own timestamp, the node reference, the literal 0, the
            // label "re-index" and the wall-clock time at mapping.
            ClientData clientData = new ClientData(
                EventUtils.getEventTimestamp(repoEvent),
                resourceId,
                0,
                "re-index",
                System.currentTimeMillis()
            );

            TransformRequest transformRequest = transformRequestBuilder.getTransformRequest(resourceId, clientData);
            return Optional.of(transformRequest);

        } catch (JsonProcessingException e) {
            // getResourceId is called again here only to put the node reference in the log
            // message.
            log.warn("Cannot build TransformRequest for event [id={}, resourceId={}], filtering out", repoEvent.getId(), getResourceId(repoEvent), e);
            return Optional.empty();
        }
    }

    private Optional<String> serializeIntoJson(TransformRequest transformRequest) {
        try {
            return Optional.of(objectMapper.writeValueAsString(transformRequest));
        } catch (JsonProcessingException e) {
            // Returning empty lets the stream's flatMap skip this request without stopping the
            // rest of the list.
            log.warn("Cannot serialize TransformRequest event, filtering out", e);
            return Optional.empty();
        }
    }

    private String getResourceId(ReindexingEvent event) {
        String nodeId = ((NodeResource) event.getData().getResource()).getId();
        return WORKSPACE_SPACES_STORE + nodeId;
    }
}
