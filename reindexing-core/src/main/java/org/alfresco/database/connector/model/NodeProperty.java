package org.alfresco.database.connector.model;

import lombok.Value;

/**
 * One row of a node's properties: a multi-valued property gives one NodeProperty per value and a
 * multilingual text one per locale.
 */
@Value
public class NodeProperty
{
    PropertyKey propertyKey;
    PropertyValue propertyValue;

    /**
     * A value stored for a locale, i.e. one translation of a multilingual text.
     */
    public boolean isLocalized()
    {
        // Throws NullPointerException when propertyKey is null; an empty locale string still
        // counts as localized.
        return propertyKey.getLocaleStr() != null;
    }

    /**
     * The property name and, for a localized value, its locale (e.g. "fr" or "en_GB").
     */
    @Value
    public static class PropertyKey
    {
        String uri;
        String localName;
        String localeStr;
    }
}
