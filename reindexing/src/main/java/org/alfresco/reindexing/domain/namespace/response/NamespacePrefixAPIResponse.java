package org.alfresco.reindexing.domain.namespace.response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Map;

/**
 * Raw API response deserialization record for the namespace prefixes data.
 * <p>
 * Handles the response format: {"list": {"entries": [...]}}
 * <p>
 * Uses immutable structure:
 * - NamespacePrefixAPIResponse: Top-level wrapper with @JsonProperty("list")
 * - ListContainer: Middle layer wrapper with @JsonProperty("entries")
 * - EntryWrapper: Individual entry with @JsonProperty("entry")
 * - Entry: Actual prefix-URI mapping with @JsonProperty("prefixUriMap")
 * <p>
 * See {@link PrefixUriMapping} for the flat, application-level representation.
 *
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record NamespacePrefixAPIResponse(@JsonProperty("list") ListContainer list) {

    /**
     * Unknown keys are ignored at every level, so extra fields in the payload do not fail
     * deserialization.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public record ListContainer(@JsonProperty("entries") List<EntryWrapper> entries) {
        // Middle layer wrapper for "entries" key
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public record EntryWrapper(@JsonProperty("entry") Entry entry) {
        // Individual entry wrapper
    }

    /**
     * The extractor returns this map unchanged, so its key and value orientation is whatever the
     * payload sends.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public record Entry(@JsonProperty("prefixUriMap") Map<String, String> prefixUriMap) {
        // Map of namespace prefix data
    }

}
