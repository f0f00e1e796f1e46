/*
 * Inspects repository events to decide what indexing work they need. It reads the transform
 * status, recognises category deletions, and detects whether categories, the primary hierarchy or
 * name, or secondary parents changed. wasFieldUpdated is the shared test. For a created node a
 * field counts as updated when it is non-empty. For an updated node it counts when its before
 * value is non-null and differs from the current value. Other event types never count.
 * categoriesForNode turns string, map or collection forms of "cm:categories" into a set of ids.
 */
package org.alfresco.indexing.shared.utils;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.experimental.UtilityClass;

import org.alfresco.indexing.shared.TransformStatus;
import org.alfresco.repo.event.v1.model.AbstractNodeResource;
import org.alfresco.repo.event.v1.model.DataAttributes;
import org.alfresco.repo.event.v1.model.EventType;
import org.alfresco.repo.event.v1.model.NodeResource;
import org.alfresco.repo.event.v1.model.RepoEvent;
import org.alfresco.repo.event.v1.model.Resource;
import org.springframework.util.CollectionUtils;

@UtilityClass
public class ResourceTools {

    /**
     * Empty when any link is null, when the resource is not a NodeResource, when the value is not
     * a String, or when TransformStatus.isValidStatus rejects it.
     */
    public static Optional<String> extractTransformStatus(final RepoEvent<? extends DataAttributes<? extends Resource>> repoEvent) {
        return Optional.ofNullable(repoEvent)
            .map(RepoEvent::getData)
            .map(DataAttributes::getResource)
            .filter(NodeResource.class::isInstance)
            .map(NodeResource.class::cast)
            .map(NodeResource::getProperties)
            .map(props -> props.get("cm:content.tr_status"))
            .filter(String.class::isInstance)
            .map(String.class::cast)
            .filter(TransformStatus::isValidStatus);
    }


    public static boolean isCategoryDelete(final RepoEvent<?> event) {
        // The pattern match both checks and casts, so only a NodeResource whose node type is
        // "cm:category" qualifies.
        return isEventOfType(event, EventType.NODE_DELETED)
            && event.getData().getResource() instanceof NodeResource resource
            && "cm:category".equals(resource.getNodeType());
    }

    public static boolean wereCategoriesUpdated(final RepoEvent<?> event) {
        return wasFieldUpdated(event, ResourceTools::categoriesForNode);
    }

    public static boolean wasPrimaryHierarchyUpdated(final RepoEvent<?> event) {
        // A rename counts as a hierarchy change too: a change to either the primary association
        // QName or the name sets the result.
        final boolean wasPrimaryHierarchyUpdated = wasFieldUpdated(event, AbstractNodeResource::getPrimaryHierarchy);
        final boolean wasNameUpdated = wasFieldUpdated(event, NodeResource::getPrimaryAssocQName) ||
            wasFieldUpdated(event, NodeResource::getName);

        return wasPrimaryHierarchyUpdated || wasNameUpdated;
    }

    public static boolean wereSecondaryParentsUpdated(final RepoEvent<?> event) {
        return wasFieldUpdated(event, ResourceTools::getSecondaryParents);
    }

    public static boolean isEventOfType(final RepoEvent<?> event, final EventType type) {
        // Compares type strings, so an event whose type is null yields false rather than throwing.
        return type.getType().equals(event.getType());
    }

    public static Set<String> categoriesForNode(NodeResource nodeResource) {
        if (nodeResource == null) {
            return Collections.emptySet();
        }

        final Map<String, ?> properties = nodeResource.getProperties();
        if (properties != null && properties.get("cm:categories") != null) {
            final Object categories = properties.get("cm:categories");
            // Collecting to a set collapses duplicate ids; for example ["a", {"id": "a"}] gives
            // {"a"}.
            return categoriesFromPropertyValue(categories).collect(Collectors.toSet());
        }

        return Collections.emptySet();
    }

    public static boolean wasFieldUpdated(final RepoEvent<?> event, final Function<NodeResource, ?> fieldGetter) {
        if (isEventOfType(event, EventType.NODE_CREATED)) {
            // The resource is cast to NodeResource, so a created or updated event carrying another
            // resource type raises ClassCastException.
            final NodeResource resource = (NodeResource) event.getData().getResource();
            final Object fieldValue = fieldGetter.apply(resource);
            return isNotEmpty(fieldValue);
        } else if (isEventOfType(event, EventType.NODE_UPDATED)) {
            final NodeResource resource = (NodeResource) event.getData().getResource();
            final NodeResource resourceBefore = (NodeResource) event.getData().getResourceBefore();
            final Object fieldValue = fieldGetter.apply(resource);
            // Getters that normalise absence matter here: categoriesForNode returns an empty set
            // for a before resource lacking categories, so an update that sets categories counts
            // as changed.
            final Object fieldValueBefore = fieldGetter.apply(resourceBefore);
            return hasActuallyChanged(fieldValue, fieldValueBefore);
        }

        return false;
    }

    private static List<String> getSecondaryParents(final NodeResource resource) {
        // Null and empty parent lists both become an empty list, so a before value of null
        // compared with a current empty list counts as unchanged.
        return CollectionUtils.isEmpty(resource.getSecondaryParents()) ? Collections.emptyList() : resource.getSecondaryParents();
    }

    private static boolean isNotEmpty(Object value) {
        // A blank string such as "  ", an empty collection or an empty map counts as empty. Any
        // other non-null object, including 0 or false, counts as set.
        if (value == null) return false;
        if (value instanceof String string) {
            return !string.isBlank();
        } else if (value instanceof Collection<?> collection) {
            return !collection.isEmpty();
        } else if (value instanceof Map<?, ?> map) {
            return !map.isEmpty();
        } else {
            return true;
        }
    }

    // An absent "before" value means the field was not part of the change
    private static boolean hasActuallyChanged(final Object fieldValue, final Object fieldValueBefore) {
        // For example, before ["x"] and now ["x", "y"] gives true, equal values give false, and a
        // null before gives false whatever the current value.
        return fieldValueBefore != null && !Objects.equals(fieldValue, fieldValueBefore);
    }

    private static Stream<String> categoriesFromPropertyValue(final Object categories) {
        // Handles nested values recursively, so ["a", {"id": "b"}] yields "a" then "b". A map
        // whose "id" is not a String raises ClassCastException.
        if (categories instanceof String) {
            return Stream.of((String) categories);
        } else if (categories instanceof Map) {
            return Stream.of((String) ((Map<?, ?>) categories).get("id"));
        } else if (categories instanceof Collection) {
            final Collection<?> categoryNodeRefs = (Collection<?>) categories;
            return categoryNodeRefs.stream().flatMap(ResourceTools::categoriesFromPropertyValue);
        } else {
            // A null element inside a collection also ends here, because a null value fails every
            // instanceof test above.
            throw new UnsupportedOperationException("Unsupported category property value: " + categories);
        }
    }

}
