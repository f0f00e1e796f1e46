/*
 * Converts a database node record into a reindexing event. A node marked as deleted, or one whose
 * cm:isIndexed property is false, becomes a NODE_DELETED event typed sys:deleted. Any other node
 * becomes a NODE_CREATED event carrying its type, name, content info, remaining properties,
 * aspects, creator and modifier, reader and denied authorities from its access control list, and
 * its parent associations. Property, aspect and prefixed-type lookups come from the inherited
 * AlfrescoNodeProcessor. When a type namespace has no prefix mapping, reportLostNode notifies the
 * optional listener and, unless the action is FILTER, throws UnresolvedNamespaceException.
 */
package org.alfresco.reindexing.processors;

import java.io.Serializable;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Collections;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.alfresco.database.connector.model.AccessControlEntry;
import org.alfresco.database.connector.model.AccessControlEntryKey;
import org.alfresco.database.connector.model.AlfrescoNode;
import org.alfresco.database.connector.model.ChildAssocMetaData;
import org.alfresco.database.connector.model.ContentMetadata;
import org.alfresco.metrics.ReindexingMetrics;
import org.alfresco.reindexing.config.PrefixNamespaceConfig;
import org.alfresco.reindexing.config.UnresolvedNamespaceAction;
import org.alfresco.reindexing.model.ReindexingEvent;
import org.alfresco.repo.event.v1.model.ContentInfo;
import org.alfresco.repo.event.v1.model.EventData;
import org.alfresco.repo.event.v1.model.EventType;
import org.alfresco.repo.event.v1.model.NodeResource;
import org.alfresco.repo.event.v1.model.RepoEvent;
import org.alfresco.repo.event.v1.model.UserInfo;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.batch.infrastructure.item.ItemProcessor;

/**
 * A {@link ItemProcessor} that converts an {@link AlfrescoNode} into a {@link ReindexingEvent}
 */
public class AlfrescoNodeToReindexingEventProcessor extends AlfrescoNodeProcessor implements ItemProcessor<AlfrescoNode, ReindexingEvent>
{
    private static final Logger LOGGER = LoggerFactory.getLogger(AlfrescoNodeToReindexingEventProcessor.class);

    /**
     * Optional callback for nodes whose type namespace has no prefix mapping. It may be null, as
     * the one-argument constructor passes, so it is checked before each use.
     */
    private final UnresolvedNamespaceListener unresolvedNamespaceListener;
    /**
     * FILTER lets the event be built without a node type. Any other value, including null from the
     * four-argument constructor, makes reportLostNode throw; the exception is terminal only for
     * STOP.
     */
    private final UnresolvedNamespaceAction onUnresolvedNamespace;

    public AlfrescoNodeToReindexingEventProcessor(PrefixNamespaceConfig prefixNamespaceConfig)
    {
        // Defaults to no metrics, no listener and FILTER, so an unmapped type namespace is only
        // logged and the event is still produced without a node type.
        this(prefixNamespaceConfig, null, null, UnresolvedNamespaceAction.FILTER);
    }

    public AlfrescoNodeToReindexingEventProcessor(PrefixNamespaceConfig prefixNamespaceConfig,
                                                  ReindexingMetrics reindexingMetrics,
                                                  UnresolvedNamespaceListener unresolvedNamespaceListener,
                                                  UnresolvedNamespaceAction onUnresolvedNamespace)
    {
        super(prefixNamespaceConfig, reindexingMetrics);
        this.unresolvedNamespaceListener = unresolvedNamespaceListener;
        this.onUnresolvedNamespace = onUnresolvedNamespace;
    }

    /**
     * Process an {@link AlfrescoNode}
     *
     * @param node AlfrescoNode to process
     * @return A {@link ReindexingEvent} built from the node
     */
    @Override
    public ReindexingEvent process(final AlfrescoNode node)
    {
        try
        {
            // Failures are logged with the node's database id and then rethrown unchanged, so the
            // step still sees the original exception.
            return buildEvent(node);
        }
        catch (RuntimeException exception)
        {
            LOGGER.error("impossible to get event for node " + node.getId() + ". Error: " + exception.getMessage(), exception);
            throw exception;
        }
    }

    /**
     * Reports a node whose type lives in a namespace with no prefix mapping and decides, per the configured
     * {@link UnresolvedNamespaceAction}, whether to skip the node (filter) or to fail the step
     * (stop at step / stop reindexing). The node is never silently dropped.
     */
    private void reportLostNode(AlfrescoNode node)
    {
        LOGGER.warn("Node {} will not be indexed: its type namespace has no prefix mapping", node.getId());
        if (unresolvedNamespaceListener != null)
        {
            // The listener receives the database id, node reference, timestamp, namespace URI and
            // local name before any exception is thrown, so it is notified whichever action is
            // configured.
            unresolvedNamespaceListener.onUnresolvedNamespace(node.getId(), node.getNodeRef(), node.getTimestamp(),
                    node.getType().getUri(), node.getType().getLocalName());
        }
        // With FILTER the method returns normally and buildEvent carries on without calling
        // setNodeType.
        if (onUnresolvedNamespace != UnresolvedNamespaceAction.FILTER)
        {
            throw new UnresolvedNamespaceException(node.getId(), node.getType().getUri(), node.getType().getLocalName(),
                    onUnresolvedNamespace == UnresolvedNamespaceAction.STOP);
        }
    }

    private ReindexingEvent buildEvent(final AlfrescoNode node)
    {
        // Checked before any property is read, so a deleted node never goes through type
        // resolution and never reaches reportLostNode.
        if (node.hasBeenMarkedAsDeleted())
        {
            return this.buildDeleteEvent(node);
        }

        NodeResource.Builder nodeResourceBuilder = NodeResource.builder();

        // This map is changed in place below: cm:name and cm:content are removed and cm:accessed
        // is added before it is attached to the resource.
        Map<String, Serializable> properties = getProperties(node);
        Map<String, Map<String, String>> localizedProperties = getLocalizedProperties(node);
        // Runs before type resolution, so a non-indexed node with an unmapped namespace is emitted
        // as a delete and is not reported.
        if (this.isNotIndexed(properties))
        {
            // A node with cm:isIndexed=false is emitted as a DELETE so that it is no longer searchable.
            if (LOGGER.isTraceEnabled())
            {
                LOGGER.trace("Reindex emitting DELETE for node {} (cm:isIndexed=false)", node.getId());
            }
            return this.buildDeleteEvent(node);
        }
        Set<String> aspects = getAspects(node);

        // A node with a null type skips resolution altogether and is not reported as lost.
        if (node.getType() != null)
        {
            getPrefixedTypeName(node.getType()).ifPresentOrElse(nodeResourceBuilder::setNodeType, () -> reportLostNode(node));
        }

        // cm:name is moved from the property map to the resource name, so it is not sent twice;
        // the value must be a String.
        Optional.ofNullable(properties.get("cm:name"))
                .ifPresent(name -> {
                    nodeResourceBuilder.setName((String) name);
                    properties.remove("cm:name");
                });

        Optional.ofNullable(node.getAccessed())
                .ifPresent(accessed -> properties.put("cm:accessed", accessed));

        // cm:content must hold a ContentMetadata, otherwise the cast throws and process logs and
        // rethrows. Its mimetype, size and encoding become the resource's ContentInfo, and the raw
        // property is removed.
        Optional.ofNullable(properties.get("cm:content"))
                .map(ContentMetadata.class::cast)
                .ifPresent(content -> {
                    nodeResourceBuilder.setContent(new ContentInfo(content.getMimetypeStr(), content.getContentSize(), content.getEncoding()));
                    properties.remove("cm:content");
                });

        nodeResourceBuilder.setId(node.getNodeRef())
                .setModifiedAt(node.getModifiedAt())
                .setModifiedByUser(userInfo(node.getModifier()))
                .setProperties(properties)
                .setLocalizedProperties(localizedProperties)
                .setAspectNames(aspects)
                .setCreatedAt(node.getCreatedAt())
                .setCreatedByUser(userInfo(node.getCreator()));

        EventData<NodeResource> eventData = EventData.<NodeResource> builder().setResource(nodeResourceBuilder.build())
                .setResourceReaderAuthorities(getResourceReaderAuthorities(node))
                .setResourceDeniedAuthorities(getResourceDeniedAuthorities(node))
                .build();

        // The node timestamp is epoch milliseconds read in the JVM default zone; for example, 0
        // gives 1970-01-01T00:00Z expressed as local time.
        ZonedDateTime eventTimestamp = ZonedDateTime.ofInstant(Instant.ofEpochMilli(node.getTimestamp()), ZoneId.systemDefault());

        // Every created event shares the fixed id "reindex" and the type NODE_CREATED, whereas
        // buildDeleteEvent uses a random UUID.
        RepoEvent<EventData<NodeResource>> repoEvent = RepoEvent.<EventData<NodeResource>> builder().setData(eventData)
                                                                .setTime(eventTimestamp)
                                                                .setId("reindex")
                                                                .setType(EventType.NODE_CREATED.getType())
                                                                .build();

        // A node without a primary parent association gets the value
        // ChildAssocMetaData.createRootNode builds from its database id, so the event always has a
        // primary parent.
        ChildAssocMetaData primaryParent = Optional.ofNullable(node.getPrimaryParentAssociation())
                                                    .orElse(ChildAssocMetaData.createRootNode(node.getId()));
        return ReindexingEvent.builder()
                              .withRepoEvent(repoEvent)
                              .withPrimaryParent(primaryParent)
                              .withSecondaryParents(node.getSecondaryParentAssociations())
                              .withNodeDbId(node.getId())
                              .build();
    }

    /**
     * A null or blank id such as "   " gives no user info. Otherwise only the id is set, and the
     * other two fields stay null.
     */
    private UserInfo userInfo(String userId)
    {
        return (userId == null || userId.isBlank()) ? null : new UserInfo(userId, null, null);
    }

    /**
     * Delete events carry only the node reference and the sys:deleted type. They have no
     * properties, authorities or parent associations.
     */
    private ReindexingEvent buildDeleteEvent(AlfrescoNode node)
    {
        NodeResource.Builder nodeResourceBuilder = NodeResource.builder()
                                                               .setId(node.getNodeRef())
                                                               .setNodeType("sys:deleted");

        RepoEvent<EventData<NodeResource>> repoEvent = RepoEvent.<EventData<NodeResource>>builder()
                                                                .setData(EventData.<NodeResource>builder().setResource(nodeResourceBuilder.build()).build())
                                                                .setTime(ZonedDateTime.ofInstant(Instant.ofEpochMilli(node.getTimestamp()), ZoneId.systemDefault()))
                                                                .setId(UUID.randomUUID().toString())
                                                                .setType(EventType.NODE_DELETED.getType())
                                                                .build();

        return ReindexingEvent.builder()
                              .withRepoEvent(repoEvent)
                              .withNodeDbId(node.getId())
                              .build();
    }

    private Set<String> getResourceReaderAuthorities(AlfrescoNode node)
    {
        // A null access control list gives an empty set. Authorities from allowed entries are
        // collected into a set, so repeated entries for the same authority appear once.
        return Optional.ofNullable(node.getAccessControlList())
                       .map(accessControlList -> accessControlList.stream()
                                                                  .filter(AccessControlEntry::getAllowed)
                                                                  .map(AccessControlEntry::getAccessControlEntryKey)
                                                                  .map(AccessControlEntryKey::getAuthority)
                                                                  .collect(Collectors.toSet()))
                       .orElse(Collections.emptySet());
    }

    private Set<String> getResourceDeniedAuthorities(AlfrescoNode node)
    {
        // Mirrors the reader set with the allowed flag negated. An authority with both an allowed
        // and a denied entry appears in both sets.
        return Optional.ofNullable(node.getAccessControlList())
                       .map(accessControlList -> accessControlList.stream()
                                                                  .filter(Predicate.not(AccessControlEntry::getAllowed))
                                                                  .map(AccessControlEntry::getAccessControlEntryKey)
                                                                  .map(AccessControlEntryKey::getAuthority)
                                                                  .collect(Collectors.toSet()))
                       .orElse(Collections.emptySet());
    }

    private Boolean isNotIndexed(Map<String, Serializable> properties)
    {
        // An absent cm:isIndexed counts as TRUE, so the method returns false and the node is
        // indexed. A present value must be a Boolean, or the cast throws.
        return !(Boolean)properties.getOrDefault("cm:isIndexed", Boolean.TRUE);
    }

}
