/*
 * Tests start the program with the fetch of namespace prefixes from the repository REST API turned
 * on, under each authentication type. The basic-auth test reindexes node 14 and checks that its
 * property in the extra namespace was indexed and that the fetched map was written to the cache
 * file. The OAuth2 test only starts the context with the showNodeIdRange job, then asks the prefix
 * mapper for the extra namespace's prefix. A wrong secret must make the program fall back to the
 * bundled file, which has no prefix for that namespace.
 */
package org.alfresco.reindexing;

import static org.assertj.core.api.Assertions.assertThat;

import java.nio.file.Path;

import org.alfresco.reindexing.config.PrefixNamespaceConfig;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * Namespace prefixes from the repository REST API stand-in, whose map adds the prefix ex, which the
 * bundled file lacks; node 14 of the sample repository has the property ex:camera.
 */
@ExtendWith(OutputCaptureExtension.class)
class NamespacePrefixesTest {

    /**
     * The namespace that only the fetched map maps, to the prefix ex.
     */
    private static final String EXTRA = "http://www.example.org/model/extra/1.0";
    private static final String INDEX = "namespace-prefixes-test";

    @Test
    void theApiMapFetchedWithBasicAuthIndexesTheExtraNamespaceAndIsCached(@TempDir Path dir) throws Exception {
        // The cache path lies in a subdirectory that does not exist yet, inside a fresh temporary
        // directory.
        Path cache = dir.resolve("cache/prefixes.json");
        try {
            // fromId 14 and toId 15 select node 14 alone. The queue is named after the index, so
            // this run uses its own queue.
            assertThat(ProgramRun.run("--alfresco.reindex.jobName=reindexByIds", "--alfresco.reindex.fromId=14",
                    "--alfresco.reindex.toId=15", "--elasticsearch.index-name=" + INDEX,
                    "--acs.repo.transform.request.queue=" + INDEX, "--alfresco.reindex.prefixmapping.fetchFromACS=true",
                    "--alfresco.reindex.prefixmapping.cache.file=" + cache, "--alfresco.reindex.auth.type=basic",
                    "--alfresco.reindex.auth.username=admin", "--alfresco.reindex.auth.password=admin")).isZero();
            // The property key is stored in its encoded form, with ':' written as %3A.
            assertThat(ProgramRun.document(INDEX, "00000000-0000-4000-8000-000000000014"))
                    .containsEntry("ex%3Acamera", "Nikon D850");
            // The cache holds the fetched map, including the extra namespace.
            assertThat(cache).content().contains("\"" + EXTRA + "\" : \"ex\"");
        } finally {
            ProgramRun.deleteIndex(INDEX);
        }
    }

    @Test
    void oauth2GetsATokenOrFallsBackToTheBundledFileOnWrongCredentials(CapturedOutput output) {
        // With the right secret, the token request succeeds and the fetched map gives ex.
        assertThat(prefixOfExtraWithOAuth2Secret("reindex-secret")).isEqualTo("ex");
        // A wrong secret gets no token, and the bundled fallback has no entry for the namespace,
        // so the lookup gives null.
        assertThat(prefixOfExtraWithOAuth2Secret("wrong")).isNull();
        assertThat(output).contains("invalid_client", "continuing with bundled fallback");
    }

    private static String prefixOfExtraWithOAuth2Secret(String secret) {
        // Try-with-resources closes each context, so the two starts do not share state.
        try (ConfigurableApplicationContext context = ProgramRun.start("--alfresco.reindex.jobName=showNodeIdRange",
                "--alfresco.reindex.prefixmapping.fetchFromACS=true", "--alfresco.reindex.auth.type=oauth2",
                "--alfresco.reindex.auth.client-id=reindex-client", "--alfresco.reindex.auth.client-secret=" + secret,
                "--alfresco.reindex.auth.grant-type=client_credentials",
                "--alfresco.reindex.auth.token-uri=http://127.0.0.1:8090/oauth2/token")) {
            return context.getBean(PrefixNamespaceConfig.class).prefixUriMapper().getUriMapping(EXTRA);
        }
    }
}
