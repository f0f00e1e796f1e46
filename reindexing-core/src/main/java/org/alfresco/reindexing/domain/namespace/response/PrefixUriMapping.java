/*
 * Jackson-bound response holding the map read from the JSON field prefixUriMap; any unknown fields
 * are ignored.
 */
package org.alfresco.reindexing.domain.namespace.response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

@JsonIgnoreProperties(ignoreUnknown = true)
public record PrefixUriMapping(@JsonProperty("prefixUriMap") Map<String, String> prefixUriMap) {}
