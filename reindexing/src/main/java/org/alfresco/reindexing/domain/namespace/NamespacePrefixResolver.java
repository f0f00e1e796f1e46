package org.alfresco.reindexing.domain.namespace;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;

import org.alfresco.reindexing.domain.namespace.client.NamespacePrefixClient;
import org.alfresco.reindexing.domain.namespace.response.NamespacePrefixAPIResponse;
import org.alfresco.reindexing.domain.namespace.response.NamespacePrefixResponseExtractor;
import org.alfresco.reindexing.domain.namespace.response.PrefixUriMapping;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.ResourceLoader;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

/**
 * Provides the {@code namespace -> prefix} map, resolving it from the legacy prefixes file when
 * one is configured, otherwise from the ACS {@code namespace-prefix} REST API or from the
 * on-disk cache, depending on configuration. An empty or {@code null} map means the caller
 * should fall back to the bundled classpath prefixes file.
 */
@Service
public class NamespacePrefixResolver {

    private static final Logger LOGGER = LoggerFactory.getLogger(NamespacePrefixResolver.class);

    private final NamespacePrefixClient client;

    private final ResourceLoader resourceLoader;

    private final ObjectMapper objectMapper = new ObjectMapper();

    // Whether to fetch the prefix map from the ACS namespace-prefix API
    // (alfresco.reindex.prefixmapping.fetchFromACS). When false, resolution skips the network and
    // reuses the on-disk cache if present, else falls back to the bundled classpath prefixes file.
    private final boolean fetchPrefixMappingFromAPI;

    // Path of the on-disk cache of the resolved map (alfresco.reindex.prefixmapping.cache.file).
    // Read when not fetching; written after a fresh API fetch. Blank disables
    // the cache entirely.
    private final String prefixmappingCacheFilePath;

    // Optional path to a legacy prefixes file (alfresco.reindex.prefixes-file). Deprecated; when
    // non-blank it is used instead of fetching/cache.
    private final String prefixesFile;

    public NamespacePrefixResolver(final NamespacePrefixClient client, final ResourceLoader resourceLoader,
            @Value("${alfresco.reindex.prefixmapping.fetchFromACS:false}") final boolean fetchPrefixMappingFromAPI,
            @Value("${alfresco.reindex.prefixmapping.cache.file:}") final String prefixmappingCacheFilePath,
            @Value("${alfresco.reindex.prefixes-file:}") final String prefixesFile) {
        this.client = client;
        this.resourceLoader = resourceLoader;
        this.fetchPrefixMappingFromAPI = fetchPrefixMappingFromAPI;
        this.prefixmappingCacheFilePath = prefixmappingCacheFilePath;
        this.prefixesFile = prefixesFile;
    }

    /**
     * Resolves the {@code namespace -> prefix} map according to the configured
     * source. Returns {@code null} with a warning when no source is configured (fetch disabled, no
     * {@code prefixmapping.cache.file} set, and no {@code prefixes-file} given). Otherwise a
     * legacy {@code prefixes-file} wins (deprecated); failing that, the configured source is used per
     * {@code fetchPrefixMappingFromAPI}. Returns {@code null} when the resolved source yields
     * nothing, signalling the caller to fall back to the
     * bundled prefixes file.
     */
    public Map<String, String> loadPrefixes() {
        // If no prefixMap source is configured at all, return null here so the caller
        // falls back to the bundled prefixes file.
        if (!validConfiguration()) {
            LOGGER.warn(
                    "Namespace prefixes: invalid configuration. Either specify a legacy prefixes file, enable ACS API fetch, or provide a cache file path. Falling back to bundled prefixes file. ");
            return null;
        }

        // Exactly one source is consulted; a blank legacy file, an API fetch and a cache read are
        // never combined, so a failed fetch does not fall back to an existing cache.
        final Map<String, String> prefixMap;
        if (StringUtils.hasText(prefixesFile)) {
            // Any read or parse failure here throws IllegalStateException instead of returning
            // null, so a configured legacy file that is broken stops startup rather than silently
            // using the bundled file.
            prefixMap = resolveLegacyPrefixesFile();
        } else if (fetchPrefixMappingFromAPI) {
            // Throws when the API returns nothing usable; only the cache write inside is allowed
            // to fail quietly.
            prefixMap = resolveFromApi(prefixmappingCacheFilePath);
        } else {
            prefixMap = resolveFromCache(prefixmappingCacheFilePath);
        }

        // If prefixMap is null or empty, the configured source yielded nothing.
        // Fall back to bundled prefixes file (from the classpath).
        if (prefixMap == null || prefixMap.isEmpty()) {
            LOGGER.warn(
                    "Namespace prefixes: could not resolve from configured source (file/cache/API); falling back to bundled prefixes file.");
        }

        // May be null here but never empty: the cache and API paths return null or a non-empty
        // map, since parse and fetchFromApi reject empty maps.
        return prefixMap;
    }

    // The configuration is usable if at least one source is set: a legacy prefixes file,
    // fetching from the ACS API, or a cache file path (which might not exist yet).
    private boolean validConfiguration() {
        return StringUtils.hasText(prefixesFile)
                || this.fetchPrefixMappingFromAPI
                || StringUtils.hasText(this.prefixmappingCacheFilePath);
    }

    private Map<String, String> resolveLegacyPrefixesFile() {
        try (final InputStream is = resourceLoader.getResource(prefixesFile).getInputStream()) {
            final Map<String, String> map = parse(is);
            LOGGER.warn(
                    "Namespace prefixes: the file-based prefixes source is deprecated; remove 'alfresco.reindex.prefixes-file' to use the ACS namespace-prefix-map API instead. Loaded from: {}",
                    prefixesFile);
            return map;
        } catch (IOException e) {
            throw new IllegalStateException(
                    "Could not read the configured namespace prefixes file [" + prefixesFile + "]", e);
        }
    }

    private Map<String, String> resolveFromCache(final String cachePath) {
        if (!StringUtils.hasText(cachePath)) {
            return null;
        }
        final Path path = Paths.get(cachePath);
        // A configured but not yet written cache is not an error; it just yields null and the
        // bundled file is used.
        if (Files.exists(path) && Files.isReadable(path)) {
            try {
                final Map<String, String> map = readFromCache(path);
                LOGGER.info("Namespace prefixes: reused {} entries from disk cache [{}]", map.size(), cachePath);
                return map;
            } catch (IllegalStateException e) {
                LOGGER.warn(
                        "Namespace prefixes: could not read cache [{}] ({}); Falling back to bundled prefixes file.",
                        cachePath, e.getMessage());
                return null;
            }
        }
        return null;
    }

    private Map<String, String> resolveFromApi(final String cachePath) {
        final Map<String, String> map = fetchFromApi();
        // The cache is written only after a non-empty fetch, so a failed fetch never overwrites a
        // good cache with nothing.
        if (StringUtils.hasText(cachePath)) {
            writeCache(cachePath, map);
        }
        return map;
    }

    /**
     * Fetches the prefix map from the ACS API. Throws
     * {@link IllegalStateException} if it does not return a usable, non-empty map.
     */
    private Map<String, String> fetchFromApi() {
        final NamespacePrefixAPIResponse response = client.getPrefixMap();
        final Map<String, String> map = NamespacePrefixResponseExtractor.extractFromApiResponse(response);
        if (map != null && !map.isEmpty()) {
            return map;
        }
        throw new IllegalStateException(
                "The ACS namespace-prefix-map API returned no namespaces. Check the endpoint is reachable and the configured credentials are valid.");
    }

    private Map<String, String> readFromCache(final Path cachePath) {
        try (final InputStream is = Files.newInputStream(cachePath)) {
            return parse(is);
        } catch (IOException e) {
            throw new IllegalStateException("cache read failed: " + e.getMessage(), e);
        }
    }

    /**
     * Shared by the legacy file and the cache, so both must use the same PrefixUriMapping JSON
     * shape that writeCache produces.
     */
    private Map<String, String> parse(final InputStream is) throws IOException {
        final PrefixUriMapping mapping = objectMapper.readValue(is, PrefixUriMapping.class);
        Map<String, String> map = NamespacePrefixResponseExtractor.extractFromMapping(mapping);
        if (map != null && !map.isEmpty()) {
            return map;
        }
        // Treated as a read failure so an empty file behaves like an unreadable one.
        throw new IllegalStateException("prefixUriMap is missing or empty");
    }

    private void writeCache(final String cachePath, final Map<String, String> map) {
        try {
            final Path path = Paths.get(cachePath);
            // A bare file name such as "prefixes.json" has no parent; createDirectories is skipped
            // and the file lands in the working directory.
            if (path.getParent() != null) {
                Files.createDirectories(path.getParent());
            }
            final PrefixUriMapping mapping = new PrefixUriMapping(map);
            objectMapper.writerWithDefaultPrettyPrinter().writeValue(path.toFile(), mapping);
            LOGGER.info("Namespace prefixes: wrote disk cache [{}]", cachePath);
        } catch (IOException e) {
            // A failed write is only logged: the freshly fetched map is still returned and used
            // for this run.
            LOGGER.warn("Namespace prefixes: could not write cache [{}] ({})", cachePath, e.getMessage());
        }
    }

}
