package org.alfresco.database.connector.model;

import lombok.Value;

/**
 * The content data record that a node's content property points at by its id.
 */
@Value
public class ContentMetadata
{
    Long id;
    String mimetypeStr;
    Long contentSize;
    String encoding;
}
