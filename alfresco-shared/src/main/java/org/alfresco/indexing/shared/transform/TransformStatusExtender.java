/*
 * Sets an initial "cm:content.tr_status" property on node events according to their type. Created
 * nodes get NO_TRANSFORM, updated nodes get TRANSFORM_OUTDATED, and every other event passes
 * through unchanged. The property is added by RepoEventCloneUtils, which returns a rebuilt event
 * rather than editing the given one.
 */
package org.alfresco.indexing.shared.transform;

import java.io.Serializable;
import java.util.Map;

import org.alfresco.indexing.shared.TransformStatus;
import org.alfresco.indexing.shared.utils.RepoEventCloneUtils;
import org.alfresco.repo.event.v1.model.EventData;
import org.alfresco.repo.event.v1.model.EventType;
import org.alfresco.repo.event.v1.model.NodeResource;
import org.alfresco.repo.event.v1.model.RepoEvent;

public class TransformStatusExtender {

    /**
     * The status is stored as the enum's name string, which is the form
     * ResourceTools.extractTransformStatus reads back.
     */
    private static final Map<String, Serializable> NO_TRANSFORM_ENTRY = Map.of("cm:content.tr_status", TransformStatus.NO_TRANSFORM.name());
    private static final Map<String, Serializable> TRANSFORM_OUTDATED_ENTRY = Map.of("cm:content.tr_status", TransformStatus.TRANSFORM_OUTDATED.name());

    public RepoEvent<EventData<NodeResource>> extendWithTrStatus(final RepoEvent<EventData<NodeResource>> repoEvent) {
        // A type string that findByType does not recognise leaves the event untouched.
        return EventType.findByType(repoEvent.getType())
                .map(type -> handleStatusForType(type, repoEvent))
                .orElse(repoEvent);
    }

    private RepoEvent<EventData<NodeResource>> handleStatusForType(final EventType eventType, final RepoEvent<EventData<NodeResource>> repoEvent) {
        return switch (eventType) {
            // If the event has no properties map, withAdditionalProps returns it unchanged, so the
            // status is not added.
            case NODE_CREATED -> RepoEventCloneUtils.withAdditionalProps(repoEvent, NO_TRANSFORM_ENTRY);
            case NODE_UPDATED -> RepoEventCloneUtils.withAdditionalProps(repoEvent, TRANSFORM_OUTDATED_ENTRY);
            default -> repoEvent;
        };
    }

}
