/*
 * Turns a repository event about a node into a flat set of index fields. extract casts the event's
 * resource to NodeResource, runs the add helpers in a fixed order against one EncodedFields, then
 * hands the result to the post-processor before returning it. EncodedFields keeps one value per
 * name, so a later helper writing a name already set replaces it. addProperties runs after the
 * type, hierarchy, ACL, user, date and name helpers, so a property called cm:name, cm:created or
 * cm:creator wins over the value those helpers wrote.
 */
package org.alfresco.indexing.shared.extractor;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.AllArgsConstructor;

import org.alfresco.indexing.shared.ElasticsearchFieldsPostProcessor;
import org.alfresco.indexing.shared.PropertiesDeterminingStrategy;
import org.alfresco.indexing.shared.utils.ResourceTools;
import org.alfresco.repo.event.v1.model.ContentInfo;
import org.alfresco.repo.event.v1.model.EventData;
import org.alfresco.repo.event.v1.model.NodeResource;
import org.alfresco.repo.event.v1.model.RepoEvent;
import org.alfresco.repo.event.v1.model.UserInfo;

@AllArgsConstructor
public class DefaultEncodedFieldsExtractor implements EncodedFieldsExtractor {

    /**
     * Applied to the finished field set as the last step of extract.
     */
    private final ElasticsearchFieldsPostProcessor elasticsearchFieldsPostProcessor;
    /**
     * Decides which property map is indexed, given the node's plain and localized properties.
     */
    private final PropertiesDeterminingStrategy propertiesDeterminingStrategy;

    @Override
    public EncodedFields extract(RepoEvent<?> event) {
        EncodedFields encodedFields = new EncodedFields();
        // The cast assumes the event carries a node; any other resource type fails here with
        // ClassCastException.
        NodeResource resource = (NodeResource) event.getData().getResource();

        addType(resource, encodedFields);
        addPrimaryHierarchy(resource.getPrimaryHierarchy(), encodedFields);
        addParents(resource, encodedFields);
        addAclInformation(event, encodedFields);
        addUserInformation(resource, encodedFields);
        addDateInformation(resource, encodedFields);
        addName(resource, encodedFields);
        addProperties(resource, encodedFields);
        addAspects(resource, encodedFields);
        addContentInfo(resource, encodedFields);

        // Runs last so it sees every field the helpers wrote and may change them before the object
        // is returned.
        elasticsearchFieldsPostProcessor.postProcessFields(encodedFields);

        return encodedFields;
    }

    private void addContentInfo(NodeResource resource, EncodedFields encodedFields) {
        ContentInfo content = resource.getContent();
        // With no content info none of the three content fields is written.
        if (content != null) {
            encodedFields.put("cm:content.mimetype", content.getMimeType());
            encodedFields.put("cm:content.size", content.getSizeInBytes());
            encodedFields.put("cm:content.encoding", content.getEncoding());
        }
    }

    private void addPrimaryHierarchy(List<String> primaryHierarchy, EncodedFields encodedFields) {
        // A null or empty hierarchy adds neither field; otherwise the whole list is stored and its
        // first entry becomes PRIMARYPARENT, e.g. [p1, p2, p3] gives PRIMARYPARENT p1.
        Optional.ofNullable(primaryHierarchy).filter(Predicate.not(Collection::isEmpty)).ifPresent(hierarchy -> {
            encodedFields.put("primaryHierarchy", hierarchy);
            hierarchy.stream().findFirst().ifPresent(primaryParent -> encodedFields.put("PRIMARYPARENT", primaryParent));
        });
    }

    private void addParents(NodeResource resource, EncodedFields encodedFields) {
        addParents(parentsOf(resource), encodedFields);
    }

    /**
     * Unions the direct parents with the node's categories into a set, so a parent that is also a
     * category appears once.
     */
    private Set<String> parentsOf(NodeResource resource) {
        return Stream.concat(standardParentsOf(resource).stream(), ResourceTools.categoriesForNode(resource).stream())
                .collect(Collectors.toSet());
    }

    /**
     * Only the first primary hierarchy entry counts as a parent, joined with all secondary
     * parents; e.g. hierarchy [a, b] and secondary [c, a] give {a, c}. Null lists are treated as
     * empty.
     */
    private Set<String> standardParentsOf(NodeResource nodeResource) {
        return Stream.concat(Optional.ofNullable(nodeResource.getPrimaryHierarchy())
                        .orElse(Collections.emptyList())
                        .stream()
                        .findFirst()
                        .stream(),
                Optional.ofNullable(nodeResource.getSecondaryParents()).orElse(Collections.emptyList()).stream()
        ).collect(Collectors.toSet());
    }

    private void addParents(Collection<String> allParents, EncodedFields encodedFields) {
        // PARENT is left out entirely when the union is empty; since a Set is passed,
        // EncodedFields stores it as a set.
        Optional.of(allParents).filter(Predicate.not(Collection::isEmpty)).ifPresent(parents -> encodedFields.put("PARENT", parents));
    }

    private void addType(NodeResource resource, EncodedFields encodedFields) {
        encodedFields.put("TYPE", resource.getNodeType());
    }

    private void addAspects(NodeResource resource, EncodedFields encodedFields) {
        encodedFields.put("ASPECT", resource.getAspectNames());
    }

    private void addProperties(NodeResource resource, EncodedFields encodedFields) {
        // The strategy picks the property map from the plain and localized properties; a null
        // result skips every property-based field, including OWNER and PROPERTIES.
        Map<String, Serializable> properties = propertiesDeterminingStrategy.determineProperties(resource.getProperties(),
                resource.getLocalizedProperties());
        if (properties != null) {
            // Removed from the map itself before copying, so this key is neither indexed as a
            // field nor listed under PROPERTIES.
            properties.remove("cm:content.tr_status");
            // Each property becomes its own field under its own name.
            properties.forEach(encodedFields::put);
            // OWNER comes from cm:owner when present, otherwise from the creator's id, and is
            // omitted when neither exists.
            getOwner(properties, resource).ifPresent(owner -> encodedFields.put("OWNER", owner));
            // PROPERTIES lists the names of the properties indexed above, as a set.
            encodedFields.put("PROPERTIES", properties.keySet());
        }
    }

    private void addDateInformation(NodeResource resource, EncodedFields encodedFields) {
        // Null dates are skipped rather than written as null fields.
        Optional.ofNullable(resource.getCreatedAt()).ifPresent(creationDate -> encodedFields.put("cm:created", creationDate));
        Optional.ofNullable(resource.getModifiedAt()).ifPresent(modificationDate -> encodedFields.put("cm:modified", modificationDate));
    }

    private void addUserInformation(NodeResource resource, EncodedFields encodedFields) {
        // Only the user id is stored, not the whole user object.
        Optional.ofNullable(resource.getCreatedByUser()).ifPresent(creator -> encodedFields.put("cm:creator", creator.getId()));
        Optional.ofNullable(resource.getModifiedByUser()).ifPresent(modifier -> encodedFields.put("cm:modifier", modifier.getId()));
    }

    private void addName(NodeResource resource, EncodedFields encodedFields) {
        encodedFields.put("cm:name", resource.getName());
    }

    private Optional<Serializable> getOwner(Map<String, Serializable> properties, NodeResource resource) {
        return Optional.ofNullable(properties.get("cm:owner"))
                .or(() -> Optional.ofNullable(resource.getCreatedByUser()).map(UserInfo::getId));
    }

    private void addAclInformation(RepoEvent<?> event, EncodedFields encodedFields) {
        EventData<?> eventData = (EventData<?>) event.getData();
        // Authority lists are written even when null; EncodedFields then holds a null value that
        // get reports as empty.
        encodedFields.put("READER", eventData.getResourceReaderAuthorities());
        encodedFields.put("DENIED", eventData.getResourceDeniedAuthorities());
    }
}
