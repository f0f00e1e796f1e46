/*
 * Holds index fields keyed by names encoded with AlfrescoQualifiedNameTranslator, so callers pass
 * plain names to put, get and remove. Values are normalised on the way in.
 */
package org.alfresco.indexing.shared.extractor;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.alfresco.elasticsearch.shared.translator.AlfrescoQualifiedNameTranslator;

public class EncodedFields {
    private final Map<String, Object> fieldsMap = new HashMap<>();

    public void put(String key, Object value) {
        // Collections are rebuilt element by element: sets stay sets, so elements that reduce to
        // the same id collapse, and any other collection becomes a list.
        if (value instanceof Collection<?> collection) {
            if (value instanceof Set) {
                value = collection.stream().map(this::prepareField).collect(Collectors.toSet());
            } else {
                value = collection.stream().map(this::prepareField).collect(Collectors.toList());
            }
        } else {
            value = prepareField(value);
        }

        // A second put under the same name replaces the earlier value; null values are stored too.
        fieldsMap.put(AlfrescoQualifiedNameTranslator.encode(key), value);
    }

    public Optional<Object> get(String key) {
        return Optional.ofNullable(fieldsMap.get(AlfrescoQualifiedNameTranslator.encode(key)));
    }

    public Optional<Object> remove(String key) {
        return Optional.ofNullable(fieldsMap.remove(AlfrescoQualifiedNameTranslator.encode(key)));
    }

    /**
     * Returns a copy of the map, so callers can change it without touching this object; the values
     * themselves are shared.
     */
    public Map<String, Object> getEncodedMapping() {
        return new HashMap<>(fieldsMap);
    }

    /**
     * A map with an id key is reduced to that id, e.g. {id: u1, name: x} becomes u1; maps without
     * id and all other values pass through unchanged.
     */
    private Object prepareField(Object field) {
        if (field instanceof Map<?, ?> map) {
            if (map.containsKey("id")) {
                return map.get("id");
            }
        }
        return field;
    }
}
