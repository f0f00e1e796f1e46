package org.alfresco.reindexing.domain.namespace.response;

import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

/**
 * Transforms namespace prefix data from API responses and persisted mappings
 * into the canonical format consumed by the application:
 * {@code Map<namespaceUri, prefix>}.
 *
 * <p>Handles two sources of namespace data:
 * <ul>
 *   <li>a raw {@link NamespacePrefixAPIResponse}</li>
 *   <li>a {@link PrefixUriMapping}</li>
 * </ul>
 *
 */
@Slf4j
public class NamespacePrefixResponseExtractor {

    private NamespacePrefixResponseExtractor() {
        // Private constructor for an utility class
    }

    /**
     * Extracts prefix-URI mappings from a raw API response and returns them
     * in the canonical format: Map<namespaceUri, prefix>.
     *
     * @param response API response (can be null)
     * @return Map<namespaceUri, prefix>, or null if no data available
     */
    public static Map<String, String> extractFromApiResponse(NamespacePrefixAPIResponse response) {
        // A null response and a missing "list" both leave entries null, handled below like an
        // empty list.
        List<NamespacePrefixAPIResponse.EntryWrapper> entries =
                response != null && response.list() != null
                        ? response.list().entries()
                        : null;

        if (entries != null && !entries.isEmpty()) {
            // Only the first entry is read; any further entries are ignored.
            NamespacePrefixAPIResponse.EntryWrapper firstEntry = entries.get(0);
            if (firstEntry != null && firstEntry.entry() != null) {
                // Returned without copying; may be null when the entry had no "prefixUriMap".
                return firstEntry.entry().prefixUriMap();
            }
        }
        // Callers get null, not an empty map, when there is no usable first entry.
        return null;
    }


    /**
     * Extracts the canonical prefix–URI map{@code Map<namespaceUri, prefix>}
     * contained in a {@link PrefixUriMapping}.
     *
     * @param mapping the extracted mapping (can be null)
     * @return the flat prefix–URI map, or null if none
     */
    public static Map<String, String> extractFromMapping(PrefixUriMapping mapping) {
        if (mapping == null) {
            return null;
        }
        // May still be null when the mapping holds no map.
        return mapping.prefixUriMap();
    }
}
