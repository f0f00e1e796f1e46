/*
 * Strategy that merges indexed properties with nested localized string maps read from JSON into
 * one property map.
 */
package org.alfresco.indexing.shared;

import java.io.Serializable;
import java.util.Map;

public interface PropertiesDeterminingStrategy {

    Map<String, Serializable> determineProperties(final Map<String, Serializable> indexedProperties,
                                                  final Map<String, Map<String, String>> localizedPropertiesFromJson);

}
