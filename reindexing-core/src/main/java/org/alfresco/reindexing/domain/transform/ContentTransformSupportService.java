package org.alfresco.reindexing.domain.transform;

import java.util.Optional;

import lombok.RequiredArgsConstructor;

import org.alfresco.content.mediatype.AcceptedContentMediaTypesCache;
import org.alfresco.indexing.shared.config.FilteringConfig;
import org.alfresco.reindexing.model.ReindexingEvent;
import org.alfresco.repo.event.util.DataAttributesUtils;
import org.alfresco.repo.event.v1.model.ContentInfo;
import org.alfresco.repo.event.v1.model.DataAttributes;
import org.alfresco.repo.event.v1.model.EventData;
import org.alfresco.repo.event.v1.model.NodeResource;
import org.alfresco.repo.event.v1.model.RepoEvent;

/**
 * Decides whether content for a reindexing event should be fetched through the transform layer.
 */
@RequiredArgsConstructor
public class ContentTransformSupportService {

    private static final String IS_CONTENT_INDEXED_PROPERTY = "cm:isContentIndexed";

    private final FilteringConfig filteringConfig;
    private final AcceptedContentMediaTypesCache mediaTypesCache;

    // Determine whether the transform-layer would need to supply content for this event.
    //
    // Content is required when ALL of the following hold:
    //   1. Content is flagged as indexed via the "cm:isContentIndexed" property (defaulting to
    //      true when the property is absent from the repo event data).
    //   2. The event data contains non-blank content.
    //   3. The node's media type is in the accepted content-type allow-list.
    //   4. The node's type is not excluded by content-type filtering rules.
    public boolean isContentTransformSupported(final ReindexingEvent event) {
        // A null event yields false.
        return Optional.ofNullable(event)
                // 1. Verify if the -isContentIndexed- is null or true
                .filter(reindexingEvent -> shouldContentBeIndexed(reindexingEvent.getRepoEvent()))
                // 2. Verify if the event data contains non-blank content
                .filter(reindexingEvent -> DataAttributesUtils.containsNotBlankContent(reindexingEvent.getData()))
                // 3 & 4. Verify if the Content MediaType is supported
                .filter(this::isContentRequestable)
                .isPresent();
    }

    // Returns true if no "cm:isContentIndexed" property is present, or if its value is true.
    private boolean shouldContentBeIndexed(final RepoEvent<EventData<NodeResource>> repoEvent) {
        // A property value that is not a Boolean, such as the string "false", is treated like a
        // missing property, so the result is true.
        return Optional.ofNullable(repoEvent)
                .map(RepoEvent::getData)
                .map(EventData::getResource)
                .map(NodeResource::getProperties)
                .map(properties -> properties.get(IS_CONTENT_INDEXED_PROPERTY))
                .filter(Boolean.class::isInstance)
                .map(Boolean.class::cast)
                .orElse(true);
    }

    // Returns true only when the node's content media type is in the accepted allow-list and its
    // node type is not a filtered content node type.
    private boolean isContentRequestable(final ReindexingEvent event) {
        // The event is non-null here because the earlier filters have already passed. Null data or
        // a null resource yields false.
        return Optional.of(event)
                .map(ReindexingEvent::getData)
                .map(DataAttributes::getResource)
                .filter(this::isContentMediaTypeSupported)
                .map(NodeResource::getNodeType)
                .filter(filteringConfig::doesntContainContentNodeType)
                .isPresent();
    }

    // Returns true if the MIME type of the resource's content is in the accepted media-type allow-list.
    // Returns false when content info or MIME type are absent.
    private boolean isContentMediaTypeSupported(final NodeResource nodeResource) {
        // nodeResource is non-null, since Optional.map drops null values before this is reached.
        return Optional.of(nodeResource)
                .map(NodeResource::getContent)
                .map(ContentInfo::getMimeType)
                .map(mediaTypesCache::isSupported)
                .orElse(false);
    }
}
