/*
 * Runs the content modifier against a live index through the auto-configured client. It writes
 * text, then an error status with a later timestamp, then text with an earlier timestamp, and
 * checks the stored document after each step. The index is removed at the end, so each run starts
 * without it.
 */
package org.alfresco.indexing.shared.opensearch;

import static org.alfresco.elasticsearch.shared.translator.AlfrescoQualifiedNameTranslator.encode;
import static org.assertj.core.api.Assertions.assertThat;

import java.util.Map;

import org.alfresco.indexing.shared.ElasticsearchProperties;
import org.alfresco.indexing.shared.TransformStatus;
import org.alfresco.indexing.shared.config.searchengine.SearchEngineRestClientAutoConfiguration;
import org.alfresco.indexing.shared.opensearch.adapter.OpensearchContentModifier;
import org.alfresco.indexing.shared.opensearch.adapter.OpensearchUpdater;
import org.alfresco.indexing.shared.opensearch.command.ContentIndexCmd;
import org.alfresco.indexing.shared.opensearch.request.ContentRequestBuilder;
import org.junit.jupiter.api.Test;
import org.opensearch.client.opensearch.OpenSearchClient;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;

class OpensearchContentModifierTest {

    /**
     * The index-name property is bound to this value, so the modifier and the reads below use the
     * same index.
     */
    private static final String INDEX = "test-001-content";
    private static final String ID = "node-1";

    @Test
    void upsertContentWritesTextThenErrorAndSkipsOlderUpdates() {
        new ApplicationContextRunner()
                .withConfiguration(AutoConfigurations.of(SearchEngineRestClientAutoConfiguration.class))
                .withUserConfiguration(ElasticsearchProperties.class)
                .withPropertyValues("spring.elasticsearch.uris=http://127.0.0.1:9200", "elasticsearch.index-name=" + INDEX)
                .run(context -> {
                    OpenSearchClient client = context.getBean(OpenSearchClient.class);
                    // The port is wired by hand from its request builder and updater, both built
                    // on the context's beans.
                    ElasticsearchContentModifyPort port = new OpensearchContentModifier(
                            new ContentRequestBuilder(context.getBean(ElasticsearchProperties.class)),
                            new OpensearchUpdater(client));
                    try {
                        port.upsertContent(ContentIndexCmd.withTextScript(ID, 100L, "hello world"));
                        // Fields are stored under encoded names, so "cm:content" is read back as
                        // "cm%3Acontent".
                        assertThat(source(client)).containsEntry(encode("cm:content"), "hello world");

                        port.upsertContent(ContentIndexCmd.withExceptionScript(ID, 200L,
                                TransformStatus.TRANSFORM_FAILED, "no transformer"));
                        Map<String, Object> failed = source(client);
                        // The exception update, at timestamp 200, must store the status and the
                        // message and must also remove the text written at timestamp 100.
                        assertThat(failed).containsEntry(encode("cm:content.tr_status"), "TRANSFORM_FAILED")
                                .containsEntry(encode("cm:content.tr_ex"), "no transformer")
                                .doesNotContainKey(encode("cm:content"));

                        // Timestamp 150 is older than the 200 already applied, so the document
                        // must stay exactly as it was after the failure.
                        port.upsertContent(ContentIndexCmd.withTextScript(ID, 150L, "stale text"));
                        assertThat(source(client)).isEqualTo(failed);
                    } finally {
                        // Runs even when an assertion fails, so no index is left behind for the
                        // next run.
                        client.indices().delete(d -> d.index(INDEX));
                    }
                });
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> source(OpenSearchClient client) throws Exception {
        // Reads the source as a raw Map, keyed by the encoded field names.
        return client.get(g -> g.index(INDEX).id(ID), Map.class).source();
    }
}
