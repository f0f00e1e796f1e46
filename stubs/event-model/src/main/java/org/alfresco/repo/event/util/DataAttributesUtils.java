/*
 * Stand-in for the repository event model, which no registry serves. Only the members this program uses.
 */
package org.alfresco.repo.event.util;

import java.util.Optional;

import org.alfresco.repo.event.v1.model.ContentInfo;
import org.alfresco.repo.event.v1.model.DataAttributes;
import org.alfresco.repo.event.v1.model.NodeResource;
import org.alfresco.repo.event.v1.model.Resource;

public final class DataAttributesUtils
{
    private DataAttributesUtils()
    {
    }

    /**
     * True when the data's resource is a node whose content has a size above zero.
     */
    public static boolean containsNotBlankContent(DataAttributes<? extends Resource> data)
    {
        return Optional.ofNullable(data)
                .map(DataAttributes::getResource)
                .filter(NodeResource.class::isInstance)
                .map(NodeResource.class::cast)
                .map(NodeResource::getContent)
                .map(ContentInfo::getSizeInBytes)
                .filter(size -> size > 0)
                .isPresent();
    }
}
