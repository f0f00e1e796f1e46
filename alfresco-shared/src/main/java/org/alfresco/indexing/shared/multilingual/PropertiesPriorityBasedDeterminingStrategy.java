/*
 * Builds a flat property map for a node by choosing one localized value per property and laying it
 * over the plain properties. Values are chosen first by the configured locale priority list, in
 * order. If no entry in the list matches, the value whose locale key sorts first alphabetically is
 * used. determineProperties returns a plain copy of the input when there is no priority list or no
 * localized data. The priority list is normalized once in the constructor and is not changed
 * afterwards.
 */
package org.alfresco.indexing.shared.multilingual;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import org.alfresco.indexing.shared.PropertiesDeterminingStrategy;
import org.springframework.util.StringUtils;

public class PropertiesPriorityBasedDeterminingStrategy implements PropertiesDeterminingStrategy {

    private final String[] localePriorityList;

    /**
     * Each entry is parsed with Spring's StringUtils.parseLocale and turned back into a string
     * with Locale.toString, so "en-GB" is stored as "en_GB". Entries that parse to null are
     * dropped. A null array gives an empty list, which switches localization off.
     */
    public PropertiesPriorityBasedDeterminingStrategy(String[] localePriorityList) {
        this.localePriorityList = localePriorityList == null ?
                new String[0] :
                Arrays.stream(localePriorityList)
                        .map(StringUtils::parseLocale)
                        .filter(Objects::nonNull)
                        .map(Locale::toString)
                        .toArray(String[]::new);
    }

    @Override
    public Map<String, Serializable> determineProperties(Map<String, Serializable> properties, Map<String, Map<String, String>> localizedProperties) {
        // The early exit still returns a new map, so the caller's map is never mutated. Null
        // properties give an empty map.
        if (localePriorityListNotDefined() || localizedPropertiesNotExist(localizedProperties)) {
            return properties != null ? new HashMap<>(properties) : new HashMap<>(0);
        }

        Map<String, String> propertiesForLanguageFromPriorityList = extractPropertiesForLanguageFromPriorityList(localizedProperties);
        // Localized values are put last, so they replace plain properties that share the same key.
        return mergePropertiesAndLocalizedProperties(properties, propertiesForLanguageFromPriorityList);
    }

    private boolean localePriorityListNotDefined() {
        return localePriorityList == null || localePriorityList.length == 0;
    }

    private boolean localizedPropertiesNotExist(Map<String, Map<String, String>> localizedProperties) {
        return localizedProperties == null || localizedProperties.isEmpty();
    }

    private Map<String, String> extractPropertiesForLanguageFromPriorityList(Map<String, Map<String, String>> localizedProperties) {
        Map<String, String> extractedProperties = new HashMap<>();

        for (Map.Entry<String, Map<String, String>> localizedProperty : localizedProperties.entrySet()) {
            String property = localizedProperty.getKey();
            Optional<String> value = extractLocalizedValue(localizedProperty.getValue());

            // A property that yields no localized value is left out here, so its plain value, if
            // any, survives the merge.
            value.ifPresent(v -> extractedProperties.put(property, v));
        }

        return extractedProperties;
    }

    private Optional<String> extractLocalizedValue(Map<String, String> localizedPropertyValues) {
        return valueByPriorityList(localizedPropertyValues)
                .or(() -> valueByLanguageAlphabeticalOrder(localizedPropertyValues));
    }

    private Optional<String> valueByPriorityList(Map<String, String> localizedPropertyValues) {
        // List order decides: the first priority locale with any matching non-blank value wins,
        // even when a later entry would match the key exactly.
        for (String locale : localePriorityList) {
            Optional<String> matchingLocale = findMatchingLocale(locale, localizedPropertyValues);

            if (matchingLocale.isPresent()) {
                return Optional.of(localizedPropertyValues.get(matchingLocale.get()));
            }
        }

        return Optional.empty();
    }

    /**
     * Matching is a string prefix test, so "en" matches "en", "en_GB" and "en_US", and keys whose
     * values are blank are skipped. Among the matches the shortest key wins, with ties broken
     * lexicographically: "en" beats "en_GB", and "en_GB" beats "en_US".
     */
    private Optional<String> findMatchingLocale(String localeFromPriorityList, Map<String, String> localizedPropertyValues) {
        Set<String> locales = localizedPropertyValues.keySet();

        return locales.stream()
                .filter(locale -> {
                    return locale.startsWith(localeFromPriorityList) && StringUtils.hasText(localizedPropertyValues.get(locale));
                })
                .min(Comparator.comparingInt(String::length).thenComparing(String::compareTo));
    }

    /**
     * This fallback does not skip blank values: the smallest locale key wins even if its value is
     * empty. An empty map, or a null value, yields nothing, so the property is omitted.
     */
    private Optional<String> valueByLanguageAlphabeticalOrder(Map<String, String> localizedPropertyValues) {
        return localizedPropertyValues.entrySet().stream()
                .min(Map.Entry.comparingByKey())
                .map(Map.Entry::getValue);
    }

    private Map<String, Serializable> mergePropertiesAndLocalizedProperties(Map<String, Serializable> properties, Map<String, String> localizedProperties) {
        Map<String, Serializable> result = properties != null ? new HashMap<>(properties) : new HashMap<>();
        result.putAll(localizedProperties);

        return result;
    }
}
