package org.alfresco.database.connector.model;

import java.io.Serializable;

import lombok.Value;

/**
 * The content data record that a node's content property points at by its id.
 */
@Value
public class ContentMetadata implements Serializable
{
    /**
     * Every field is a Long or a String, so instances serialize without extra work.
     */
    Long id;
    String mimetypeStr;
    Long contentSize;
    String encoding;
}
