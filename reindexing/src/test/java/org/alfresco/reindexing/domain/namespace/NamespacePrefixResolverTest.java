package org.alfresco.reindexing.domain.namespace;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.alfresco.reindexing.domain.namespace.client.NamespacePrefixClient;
import org.alfresco.reindexing.domain.namespace.response.NamespacePrefixAPIResponse;
import org.alfresco.reindexing.domain.namespace.response.NamespacePrefixAPIResponse.ListContainer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.core.io.DefaultResourceLoader;

class NamespacePrefixResolverTest {

    private static final Map<String, String> MAP = Map.of("http://www.alfresco.org/model/content/1.0", "cm");
    private static final NamespacePrefixClient API = () -> new NamespacePrefixAPIResponse(new ListContainer(
            List.of(new NamespacePrefixAPIResponse.EntryWrapper(new NamespacePrefixAPIResponse.Entry(MAP)))));

    @TempDir
    Path dir;

    @Test
    void aLegacyFileWinsAndABrokenOneFails() throws Exception {
        // The legacy file uses the prefixUriMap form and wins although an API client is also
        // given.
        Path file = Files.writeString(dir.resolve("legacy.json"), "{\"prefixUriMap\":{\"http://www.alfresco.org/model/content/1.0\":\"cm\"}}");
        assertThat(resolver(API, Path.of(""), file.toUri().toString()).loadPrefixes()).isEqualTo(MAP);
        // Truncated JSON must fail with IllegalStateException rather than fall back to the API.
        Files.writeString(file, "{");
        assertThatThrownBy(() -> resolver(API, Path.of(""), file.toUri().toString()).loadPrefixes())
                .isInstanceOf(IllegalStateException.class);
    }

    @Test
    void aFetchedMapIsCachedAndReusedWhenFetchingIsOff() {
        Path cache = dir.resolve("cache.json");
        // The fetched map is written to the cache.
        assertThat(resolver(API, cache, "").loadPrefixes()).isEqualTo(MAP);
        // Order matters: with no client, fetching is off and the map comes from the cache written
        // by the line above.
        assertThat(resolver(null, cache, "").loadPrefixes()).isEqualTo(MAP);
    }

    @Test
    void anEmptyApiAnswerFailsAndWritesNoCache() {
        Path cache = dir.resolve("cache.json");
        // An answer with no entries fails instead of giving an empty map.
        assertThatThrownBy(() -> resolver(() -> new NamespacePrefixAPIResponse(new ListContainer(List.of())), cache, "")
                .loadPrefixes()).isInstanceOf(IllegalStateException.class);
        // Nothing is cached, so a later run without fetching cannot reuse an empty map.
        assertThat(cache).doesNotExist();
    }

    @Test
    void aCacheThatCannotBeWrittenStillGivesTheFetchedMap() throws Exception {
        // A regular file as the parent directory makes the cache unwritable, and that failure must
        // not lose the fetched map.
        Path notADirectory = Files.createFile(dir.resolve("file"));
        assertThat(resolver(API, notADirectory.resolve("cache.json"), "").loadPrefixes()).isEqualTo(MAP);
    }

    // Fetches from the API when a client is given.
    private static NamespacePrefixResolver resolver(NamespacePrefixClient client, Path cache, String legacyFile) {
        // Fetching is on exactly when a client is given. The resource loader reads the legacy file
        // from its file: URI.
        return new NamespacePrefixResolver(client, new DefaultResourceLoader(), client != null, cache.toString(), legacyFile);
    }
}
