/*
 * Returns copies of repository node events in which the node's property map is changed.
 * withAdditionalProps merges extra entries in, and withFilteredProps drops named keys. Both act
 * only when the event has data, a resource and a non-null properties map; otherwise the given
 * event is returned as is. Edits are made on a HashMap copy of the properties, and the result is
 * rebuilt through the builders of NodeResource, EventData and RepoEvent.
 */
package org.alfresco.indexing.shared.utils;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.UnaryOperator;

import lombok.experimental.UtilityClass;
import lombok.extern.slf4j.Slf4j;

import org.alfresco.repo.event.v1.model.EventData;
import org.alfresco.repo.event.v1.model.NodeResource;
import org.alfresco.repo.event.v1.model.RepoEvent;

@Slf4j
@UtilityClass
public class RepoEventCloneUtils {

    public static RepoEvent<EventData<NodeResource>> withAdditionalProps(
        final RepoEvent<EventData<NodeResource>> srcEvent,
        final Map<String, Serializable> additionalProperties
    ) {
        // The hasProperties filter guarantees that retrieveProps below finds a non-null data,
        // resource and properties chain. Optional.of still throws on a null event.
        return Optional.of(srcEvent)
            .filter(RepoEventCloneUtils::hasProperties)
            .map(propAdder(additionalProperties))
            .orElse(srcEvent);
    }

    public static RepoEvent<EventData<NodeResource>> withFilteredProps(
        final RepoEvent<EventData<NodeResource>> srcEvent,
        final Collection<String> propsToRemove
    ) {
        return Optional.of(srcEvent)
            .filter(RepoEventCloneUtils::hasProperties)
            .map(propRemover(propsToRemove))
            .orElse(srcEvent);
    }

    private static UnaryOperator<RepoEvent<EventData<NodeResource>>> propAdder(
        final Map<String, Serializable> additionalProperties
    ) {
        return event -> {
            log.trace("Adding new properties: srcEvent={}, additionalProperties={}", event, additionalProperties);

            final Map<String, Serializable> props = retrieveProps(event);
            // putAll overwrites existing keys, so an existing "cm:content.tr_status" is replaced.
            // A new event is always built, even when the values are the same.
            props.putAll(additionalProperties);
            return buildEvent(event, props);
        };
    }

    private static UnaryOperator<RepoEvent<EventData<NodeResource>>> propRemover(
        final Collection<String> propsToRemove
    ) {
        return event -> {
            log.trace("Removing properties: srcEvent={}, propsToRemove={}", event, propsToRemove);

            final Map<String, Serializable> props = retrieveProps(event);
            // removeAll is true only if at least one listed key was present. Otherwise the same
            // event instance is returned and no rebuild happens.
            boolean wasFiltered = props.keySet().removeAll(propsToRemove);

            if (wasFiltered) {
                return buildEvent(event, props);
            }

            return event;
        };
    }

    private static Map<String, Serializable> retrieveProps(final RepoEvent<EventData<NodeResource>> repoEvent) {
        // Copying into a new HashMap means the edits made by the callers never write into the
        // source event's own map.
        return new HashMap<>(repoEvent.getData().getResource().getProperties());
    }

    private static RepoEvent<EventData<NodeResource>> buildEvent(
        final RepoEvent<EventData<NodeResource>> repoEvent,
        final Map<String, Serializable> props
    ) {
        // Objects are rebuilt from the innermost outward because each outer builder must receive
        // the newly built inner object.
        NodeResource nodeResource = repoEvent.getData().getResource()
            .toBuilder()
            .setProperties(props)
            .build();

        EventData<NodeResource> eventData = repoEvent.getData().toBuilder()
            .setResource(nodeResource)
            .build();

        RepoEvent<EventData<NodeResource>> newRepoEvent = repoEvent.toBuilder()
            .setData(eventData)
            .build();

        log.trace("RepoEvent was updated: updatedEvent={}", newRepoEvent);

        return newRepoEvent;
    }

    private static boolean hasProperties(RepoEvent<EventData<NodeResource>> event) {
        // Optional.map turns a null at any level into empty, so the method returns false when the
        // data, the resource or the properties are null.
        return Optional.of(event)
            .map(RepoEvent::getData)
            .map(EventData::getResource)
            .map(NodeResource::getProperties)
            .isPresent();
    }

}
