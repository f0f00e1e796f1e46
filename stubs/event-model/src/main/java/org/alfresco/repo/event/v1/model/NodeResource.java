/*
 * Stand-in for the repository event model, which no registry serves. Only the members this program uses.
 */
package org.alfresco.repo.event.v1.model;

import java.io.Serializable;
import java.time.ZonedDateTime;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;
import lombok.extern.jackson.Jacksonized;

/**
 * A node of the repository as an event describes it.
 */
@Getter
@ToString(callSuper = true)
@EqualsAndHashCode(callSuper = true)
public final class NodeResource extends AbstractNodeResource
{
    private final String id;
    private final String name;
    private final String nodeType;
    private final Map<String, Serializable> properties;
    private final Map<String, Map<String, String>> localizedProperties;
    private final Set<String> aspectNames;
    private final ContentInfo content;
    private final ZonedDateTime createdAt;
    private final UserInfo createdByUser;
    private final ZonedDateTime modifiedAt;
    private final UserInfo modifiedByUser;
    private final List<String> secondaryParents;
    private final String primaryAssocQName;

    @Jacksonized
    @lombok.Builder(builderClassName = "Builder", setterPrefix = "set", toBuilder = true)
    private NodeResource(String id, String name, String nodeType, Map<String, Serializable> properties,
                         Map<String, Map<String, String>> localizedProperties, Set<String> aspectNames, ContentInfo content,
                         ZonedDateTime createdAt, UserInfo createdByUser, ZonedDateTime modifiedAt, UserInfo modifiedByUser,
                         @lombok.Builder.ObtainVia(method = "getPrimaryHierarchy") List<String> primaryHierarchy,
                         List<String> secondaryParents, String primaryAssocQName)
    {
        super(primaryHierarchy);
        this.id = id;
        this.name = name;
        this.nodeType = nodeType;
        this.properties = properties;
        this.localizedProperties = localizedProperties;
        this.aspectNames = aspectNames;
        this.content = content;
        this.createdAt = createdAt;
        this.createdByUser = createdByUser;
        this.modifiedAt = modifiedAt;
        this.modifiedByUser = modifiedByUser;
        this.secondaryParents = secondaryParents;
        this.primaryAssocQName = primaryAssocQName;
    }
}
