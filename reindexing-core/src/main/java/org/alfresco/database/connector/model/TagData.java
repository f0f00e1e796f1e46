package org.alfresco.database.connector.model;

import lombok.Value;

/**
 * A tag node, as found by its uuid.
 */
@Value
public class TagData
{
    /**
     * This is the only field, so two tags with the same name are equal.
     */
    String tagName;
}
