/*
 * Turns an AlfrescoNode read from the database model into indexable data: prefixed aspect names, a
 * map from prefixed property name to value, and a map of localized string properties. Every name
 * goes through resolve, which looks up the namespace URI in the shared prefix mapper and yields
 * "prefix:localName" or nothing. Property values are read first by persisted type
 * (getPersistedValue) and then converted by actual type (getValue) into content metadata, parsed
 * dates, NodeRef maps or the raw value. Any property, aspect or value that cannot be resolved or
 * converted is logged and dropped rather than failing the node.
 */
package org.alfresco.reindexing.processors;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.alfresco.database.connector.model.AlfrescoNode;
import org.alfresco.database.connector.model.ContentMetadata;
import org.alfresco.database.connector.model.NodeProperty;
import org.alfresco.database.connector.model.PropertyValue;
import org.alfresco.database.connector.model.PropertyValueType;
import org.alfresco.database.connector.model.QName;
import org.alfresco.metrics.ReindexingMetrics;
import org.alfresco.reindexing.config.PrefixNamespaceConfig;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;

/**
 * Transforms {@link AlfrescoNode} entities into indexing documents (maps of
 * prefixed field names to serializable values).
 *
 * <p>Handles property extraction, type/aspect resolution via namespace prefixes,
 * content metadata resolution, localized (i18n) properties, and NodeRef
 * deserialization.
 *
 */
public abstract class AlfrescoNodeProcessor {

    private static final Logger LOGGER = LoggerFactory.getLogger(AlfrescoNodeProcessor.class);

    /**
     * Holds the URI-to-prefix mapper used by every resolve call; all name lookups depend on it.
     */
    private final PrefixNamespaceConfig prefixNamespaceConfig;
    /**
     * May be null, as with the single-argument constructor; resolve then only logs unresolved
     * namespaces and records no metric.
     */
    private final ReindexingMetrics reindexingMetrics;

    /**
     * Builds a processor that records no unresolved-namespace metrics.
     */
    public AlfrescoNodeProcessor(PrefixNamespaceConfig prefixNamespaceConfig) {
        this(prefixNamespaceConfig, null);
    }

    /**
     * Inject the metrics bean to track unresolved
     * namespace URIs (i.e. prefix-URI mapping not found).
     */
    public AlfrescoNodeProcessor(PrefixNamespaceConfig prefixNamespaceConfig,
                                 ReindexingMetrics reindexingMetrics) {
        this.prefixNamespaceConfig = prefixNamespaceConfig;
        this.reindexingMetrics = reindexingMetrics;
    }

    /**
     * Aspects whose namespace has no prefix are left out, and the set collapses any duplicate
     * prefixed names.
     */
    protected Set<String> getAspects(AlfrescoNode node) {
        return node
                .getAspects()
                .stream()
                .map(this::getPrefixedAspectName)
                .filter(Optional::isPresent)
                .map(Optional::get)
                .collect(Collectors.toSet());
    }

    /**
     * Rows sharing the same URI and local name are grouped under one QName so multi-valued
     * properties become one entry. Because Collectors.toMap throws on duplicate keys, each
     * resolved prefixed name must come from only one QName.
     */
    protected Map<String, Serializable> getProperties(AlfrescoNode alfrescoNode) {
        //Used to transform the properties of plain Map to a multi-valued one
        Map<QName, List<NodeProperty>> items = alfrescoNode
                .getNodeProperties()
                .stream()
                .collect(
                        Collectors.groupingBy(property -> QName.newTransientInstance(
                                property.getPropertyKey().getUri(),
                                property.getPropertyKey().getLocalName())));
        return items
                .entrySet()
                .stream()
                .map(entry -> extractEntryValue(alfrescoNode, entry))
                .flatMap(Optional::stream)
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
    }

    /**
     * The name is resolved first; the values are read only if it resolves, so an unresolved
     * property is skipped without touching its values.
     */
    private Optional<Map.Entry<String, Serializable>> extractEntryValue(AlfrescoNode alfrescoNode, Map.Entry<QName, List<NodeProperty>> entry) {
        return getPrefixedPropertyName(entry.getKey())
                .flatMap(propertyPrefixedName ->
                        extractSerializableForBatch(alfrescoNode, entry.getValue())
                                .map(propertyValue -> Map.entry(propertyPrefixedName, propertyValue)));
    }

    protected Optional<String> getPrefixedPropertyName(QName qname) {
        return resolve(qname, PrefixedItem.PROPERTY);
    }

    protected Optional<String> getPrefixedPropertyName(String uri, String localName) {
        return resolve(uri, localName, PrefixedItem.PROPERTY);
    }

    protected Optional<String> getPrefixedAspectName(QName qname) {
        return resolve(qname, PrefixedItem.ASPECT);
    }

    protected Optional<String> getPrefixedTypeName(QName qname) {
        return resolve(qname, PrefixedItem.TYPE);
    }

    private Optional<String> resolve(QName qname, PrefixedItem item) {
        return Optional.ofNullable(qname)
                .flatMap(qn -> resolve(qn.getUri(), qn.getLocalName(), item));
    }

    /**
     * Builds "prefix:localName"; for example, a URI mapped to "cm" with local name "name" gives
     * "cm:name". A missing mapping logs a warning, counts the URI in the metrics when they are
     * present, and returns empty.
     */
    private Optional<String> resolve(String uri, String localName, PrefixedItem item) {
        String prefix = prefixNamespaceConfig.prefixUriMapper().getUriMapping(uri);
        if (prefix == null) {
            LOGGER.warn("No prefix mapping for namespace {}; {} {} cannot be indexed",
                    uri, item.label(), localName);
            if (reindexingMetrics != null) {
                reindexingMetrics.reindexUnresolvedNamespace(uri);
            }
            return Optional.empty();
        }
        return Optional.of(prefix + ":" + localName);
    }
    /**
     * Supplies the lower-case word ("property", "aspect", "type") used in the unresolved-namespace
     * warning.
     */
    private enum PrefixedItem {
        PROPERTY, ASPECT, TYPE;
        private String label() { return name().toLowerCase(Locale.ROOT); }
    }

    /**
     * Zero usable values returns empty so the property is omitted, one value is returned as a
     * scalar, and two or more are returned as a list.
     */
    private Optional<Serializable> extractSerializableForBatch(AlfrescoNode alfrescoNode, List<NodeProperty> alfrescoNodeProperties) {
        List<Serializable> propertyValues =
                alfrescoNodeProperties
                        .stream()
                        .map(property -> getValue(alfrescoNode, property))
                        .flatMap(Optional::stream)
                        .collect(Collectors.toList());

        if (propertyValues.isEmpty()) {
            return Optional.empty();
        }
        if (propertyValues.size() == 1) {
            return Optional.of(propertyValues.get(0));
        }
        return Optional.of((Serializable) propertyValues);
    }

    /**
     * The persisted value is read by persisted type, then converted by actual type, so a date or
     * NodeRef stored as a string is parsed here.
     */
    private Optional<Serializable> getValue(AlfrescoNode alfrescoNode, NodeProperty nodeProperty) {
        return getPersistedValue(alfrescoNode, nodeProperty)
                .flatMap(persistedValue -> {
                    String localName = nodeProperty.getPropertyKey().getLocalName();
                    // Falls back to the bare local name when the namespace has no prefix, which
                    // makes the cm:content check in getContentValue fail.
                    String prefixedName = getPrefixedPropertyName(nodeProperty.getPropertyKey().getUri(), localName).orElse(localName);

                    switch (PropertyValueType.getPropertyValueType(nodeProperty.getPropertyValue().getActualType())) {
                        case CONTENT_DATA_ID -> {
                            return getContentValue(alfrescoNode, prefixedName, persistedValue);
                        }
                        case DATE -> {
                            return getDateValue(alfrescoNode, localName, persistedValue);
                        }
                        case NODEREF -> {
                            return getNodeRefValue(alfrescoNode, localName, persistedValue);
                        }
                        default -> {
                            return Optional.of(persistedValue);
                        }
                    }
                });
    }

    private Optional<Serializable> getNodeRefValue(AlfrescoNode alfrescoNode, String localName, Serializable persistedValue) {
        try {
            String stringValue = (String) persistedValue;
            String[] protocolSplit = stringValue.split("://");
            String protocol = protocolSplit[0];
            String[] storeSplit = protocolSplit[1].split("/");
            String storeIdentifier = storeSplit[0];
            String id = storeSplit[1];
            return Optional.of((Serializable) Map.of("storeRef", Map.of("identifier", storeIdentifier, "protocol", protocol), "id", id));
        } catch (Exception e) {
            LOGGER.error("impossible to deserialize noderef property {} for node {}", localName, alfrescoNode.getId());
        }
        return Optional.empty();
    }

    /**
     * Only cm:content is indexed; the persisted value is the content id, matched with
     * Objects.equals against the node's content metadata ids.
     */
    private Optional<ContentMetadata> getContentValue(AlfrescoNode alfrescoNode, String prefixedName, Serializable propertyValue) {
        if (!prefixedName.equals("cm:content")) {
            // The name may be unprefixed when its namespace could not be resolved
            LOGGER.info("Found content with localname {} for node {}.Content different from cm:content won't be indexed. QName for content {}", prefixedName.substring(prefixedName.indexOf(':') + 1), alfrescoNode.getId(), prefixedName);
            return Optional.empty();
        }
        return alfrescoNode
                .getContentData()
                .stream()
                .filter(contentMetadata -> Objects.equals(contentMetadata.getId(), propertyValue))
                .findAny()
                .or(() -> {
                    LOGGER.error("content metadata not found for node {}", alfrescoNode.getId());
                    return Optional.empty();
                });
    }

    /**
     * Needs a string with an explicit offset, as ISO_OFFSET_DATE_TIME requires; a string without
     * one, or a non-string value, is logged and dropped.
     */
    private Optional<ZonedDateTime> getDateValue(AlfrescoNode alfrescoNode, String localName, Serializable propertyValue) {
        try {
            return Optional.of(ZonedDateTime.parse((String) propertyValue, DateTimeFormatter.ISO_OFFSET_DATE_TIME));
        } catch (Exception e) {
            LOGGER.error("impossible to get epoch value from {} for node {}", localName, alfrescoNode.getId());
        }
        return Optional.empty();
    }

    /**
     * Each branch reads the single column matching the persisted type; NULL and unrecognized types
     * both return empty so the property value is skipped.
     */
    private Optional<Serializable> getPersistedValue(AlfrescoNode alfrescoNode, NodeProperty alfrescoNodeProperty) {
        PropertyValue propertyValue = alfrescoNodeProperty.getPropertyValue();
        switch (PropertyValueType.getPropertyValueType(propertyValue.getPersistedType())) {
            case NULL -> {
                return Optional.empty();
            }
            case BOOLEAN -> {
                return Optional.of(propertyValue.getBooleanValue());
            }
            case LONG -> {
                return Optional.of(propertyValue.getLongValue());
            }
            case FLOAT -> {
                return Optional.of(propertyValue.getFloatValue());
            }
            case DOUBLE -> {
                return Optional.of(propertyValue.getDoubleValue());
            }
            case STRING ->  {
                // Wrapping in Optional.map turns a null string column into empty rather than
                // failing in Optional.of.
                return Optional.of(propertyValue).map(PropertyValue::getStringValue);
            }
            case SERIALIZABLE -> {
                return deserializeObject(propertyValue.getSerializableValue())
                        .or(() -> {
                            LOGGER.warn("error during deserialization of property {} for node {}",
                                    alfrescoNodeProperty.getPropertyKey().getLocalName(), alfrescoNode.getId());
                            return Optional.empty();
                        });
            }
            default -> {
                LOGGER.error("type not recognized. Impossible to to get the persisted value of property {} for node {}", alfrescoNodeProperty.getPropertyKey().getLocalName(), alfrescoNode.getId());
                return Optional.empty();
            }
        }
    }

    private Optional<Serializable> deserializeObject(byte[] rawValue) {
        try {
            ByteArrayInputStream bis = new ByteArrayInputStream(rawValue);
            ObjectInput in = new ObjectInputStream(bis);
            return Optional.of((Serializable) in.readObject());
        } catch (ClassNotFoundException | IOException e) {
            LOGGER.error("impossible to deserialize object: {}", e.getMessage());
        }
        return Optional.empty();
    }

    /**
     * Collects only localized properties with a resolvable prefix, keyed by prefixed name and then
     * by locale.
     */
    protected Map<String, Map<String, String>> getLocalizedProperties(AlfrescoNode alfrescoNode) {
        LocalizedPropertiesExtractor extractor = new LocalizedPropertiesExtractor();
        alfrescoNode.getNodeProperties().forEach(extractor::add);
        return extractor.getProperties();
    }

    /**
     * Accumulates into one mutable map per call; a new instance is made in each
     * getLocalizedProperties call so nodes never share state.
     */
    private class LocalizedPropertiesExtractor {
        private final Map<String, Map<String, String>> properties = new HashMap<>();

        private Map<String, Map<String, String>> getProperties() {
            return properties;
        }

        /**
         * Null and non-localized properties are skipped; unresolved names are dropped by resolve.
         */
        private void add(NodeProperty nodeProperty) {
            Optional<String> possibleName = Optional.ofNullable(nodeProperty)
                    .filter(NodeProperty::isLocalized)
                    .flatMap(p -> getPrefixedPropertyName(p.getPropertyKey().getUri(), p.getPropertyKey().getLocalName()));

            possibleName
                    .ifPresent(propertyName -> {
                        // Normalizes the stored locale string through Spring's parseLocale so that
                        // equal locales give the same key; a later value for the same name and
                        // locale overwrites the earlier one.
                        String propertyLang = StringUtils.parseLocale(nodeProperty.getPropertyKey().getLocaleStr()).toString();
                        String propertyValue = nodeProperty.getPropertyValue().getStringValue();
                        properties.computeIfAbsent(propertyName, k -> new HashMap<>()).put(propertyLang, propertyValue);
                    });
        }
    }

}
