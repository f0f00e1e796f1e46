/*
 * Loads a namespace prefix to URI map at startup from a JSON file, either the one named by
 * alfresco.reindex.prefixes-file or a bundled classpath file, and exposes it as a PrefixUriMapper.
 * The map can later be swapped through setPrefixUriMap. Mappers already handed out read the
 * current field on every lookup, so they see the replacement.
 */
package org.alfresco.reindexing.config;

import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.annotation.PostConstruct;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import org.alfresco.database.connector.PrefixUriMapper;
import org.alfresco.reindexing.domain.namespace.response.NamespacePrefixResponseExtractor;
import org.alfresco.reindexing.domain.namespace.response.PrefixUriMapping;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.io.DefaultResourceLoader;
import org.springframework.core.io.ResourceLoader;
import org.springframework.util.StringUtils;

/**
 * Holds namespace prefix/URI mappings used by the reindex pipeline.
 */
@Configuration
public class PrefixNamespaceConfig {

    private Map<String, String> prefixUriMap;

    private static final String BUNDLED_PREFIXES_FILE = "classpath:reindex.prefixes-file.json";

    @Value("${alfresco.reindex.prefixes-file:}")
    private String prefixesFile;

    @PostConstruct
    public void init() {
        // A missing or blank property falls back to the bundled classpath resource. Any other
        // value goes through Spring's resource loader, so classpath: and URL forms such as file:
        // are both accepted.
        String location = StringUtils.hasText(prefixesFile) ? prefixesFile : BUNDLED_PREFIXES_FILE;
        prefixUriMap = load(location);
    }

    private Map<String, String> load(String location) {
        ResourceLoader resourceLoader = new DefaultResourceLoader();
        try (InputStream is =  resourceLoader.getResource(location).getInputStream()) {
            ObjectMapper mapper = new ObjectMapper();
            PrefixUriMapping mapping = mapper.readValue(is, PrefixUriMapping.class);
            return NamespacePrefixResponseExtractor.extractFromMapping(mapping);
        } catch (IOException e) {
            // Any read or parse failure is rethrown unchecked, which fails bean initialisation and
            // so stops startup instead of running with no prefixes.
            throw new IllegalStateException("Failed to load namespace prefixes from [" + location + "]", e);
        }
    }

    /**
     * Allows runtime replacement of the loaded prefix map; null or empty maps are ignored.
     */
    public void setPrefixUriMap(Map<String, String> prefixUriMap) {
        if (prefixUriMap != null && !prefixUriMap.isEmpty()) {
            this.prefixUriMap = prefixUriMap;
        }
    }

    public PrefixUriMapper prefixUriMapper() {
        // A prefix that is not in the map yields null from this lookup.
        return prefix -> prefixUriMap.get(prefix);
    }


}
