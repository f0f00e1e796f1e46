/*
 * End-to-end tests run the reindexByIds job over nodes 1 to 20 through ProgramRun and check exit
 * codes, meter counts and the indexed ids. The first test removes one namespace mapping and tries
 * each unresolved-namespace action. The second pre-creates an index whose long mappings make some
 * documents fail, and collects the failures through a listener added as a program source. The
 * third builds the metadata repository directly over a data source that refuses its first
 * connection. Each program run uses its own index, which is deleted afterwards.
 */
package org.alfresco.reindexing;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLTransientConnectionException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Stream;

import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.simple.SimpleMeterRegistry;
import org.alfresco.database.connector.config.DatabaseProperties;
import org.alfresco.metrics.DefaultReindexingMetrics;
import org.alfresco.reindexing.config.ElasticsearchReindexProperties;
import org.alfresco.reindexing.config.MetadataRepositoryConfig;
import org.alfresco.reindexing.writers.BulkItemFailureListener;
import org.alfresco.reindexing.writers.PathBulkItemFailureListener;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.params.provider.ValueSource;
import org.springframework.boot.SpringApplication;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.transaction.support.TransactionTemplate;
import org.springframework.util.backoff.ExponentialBackOff;

/**
 * reindexByIds facing node types without prefix, documents OpenSearch rejects, a refused repository connection.
 */
class FailurePoliciesTest {

    /**
     * Node ids are this prefix plus two digits, such as NODE + "02".
     */
    static final String NODE = "00000000-0000-4000-8000-0000000000";
    static final String QUEUE = "failure-policies-transform";
    /**
     * A thread-safe list in a static field, filled by the Listener bean the program creates and
     * read by the test.
     */
    static final List<String> FAILED = new CopyOnWriteArrayList<>();

    /**
     * The directory is static, so all cases of the parameterized test share it.
     */
    @TempDir
    static Path dir;

    @AfterAll
    static void drainQueue() throws Exception {
        ProgramRun.drainQueue(QUEUE);
    }

    /**
     * Without a prefix for the content model, nodes 2-15 and 17-20 have an unresolved type.
     */
    @ParameterizedTest
    @CsvSource({"filter,0,0", "stop-at-step,0,5", "stop-at-step,100,0", "stop,100,5"})
    void anUnresolvedTypeIsFilteredSkippedOrFailsTheJob(String action, int skipLimit, int exitCode) throws Exception {
        Path prefixes = dir.resolve("prefixes.json");
        // The entry is removed by an exact text match, trailing comma included. Only the copy in
        // the temporary directory changes.
        Files.writeString(prefixes, new String(getClass().getResourceAsStream("/reindex.prefixes-file.json").readAllBytes())
                .replace("\"http://www.alfresco.org/model/content/1.0\": \"cm\",", ""));
        // Each case writes to its own index, so the ids of one case cannot satisfy the assertions
        // of another.
        String index = "failure-policies-" + action + skipLimit;
        try {
            var context = ProgramRun.start(args(index, "--alfresco.reindex.prefixes-file=" + prefixes.toUri(),
                    "--alfresco.reindex.onUnresolvedNamespace=" + action, "--alfresco.reindex.skipLimit=" + skipLimit));
            // The counter is read while the context is still open, before SpringApplication.exit
            // closes it.
            double filtered = count(context.getBean(MeterRegistry.class), "alfresco.reindex.filtered");
            assertThat(SpringApplication.exit(context)).isEqualTo(exitCode);
            // In filter mode, all 18 unresolved nodes (2 to 15 and 17 to 20) are counted as
            // filtered. In stop-at-step with skip limit 100, the 18 items fail but fit under the
            // limit, so the exit code is 0. Skip limit 0 gives 5, and stop gives 5 despite the
            // limit.
            assertThat(filtered).isEqualTo(action.equals("filter") ? 18 : 0);
            List<String> ids = ProgramRun.ids(index);
            assertThat(ids).doesNotContain(NODE + "02");
            // Node 01 has a resolvable type, and it is expected in the index only when the job
            // ended with code 0.
            assertThat(ids.contains(NODE + "01")).isEqualTo(exitCode == 0);
        } finally {
            // The index is deleted even when an assertion or the run fails.
            ProgramRun.deleteIndex(index);
        }
    }

    /**
     * Node 13's cm:from is a date and its content status a string; 12, 15 and 19 have a content
     * status too, and 8 and 13 have category ancestors.
     */
    @Test
    void rejectedDocumentsAreCountedAndReportedOnceEachWhileTheRestIsIndexed() throws Exception {
        String index = "failure-policies-rejected";
        // The index is created before the run, so these long mappings win. A date or string value
        // sent to one of them is rejected per document. The field names use the encoded forms of
        // ':' and '.' that the indexed documents carry. The response to this PUT is not checked.
        HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(ProgramRun.OPENSEARCH + "/" + index))
                .header("Content-Type", "application/json")
                .PUT(HttpRequest.BodyPublishers.ofString("""
                        {"mappings": {"properties": {"cm%3Afrom": {"type": "long"}, "cm%3Acontent%2Etr_status": {"type": "long"},
                        "CATEGORY_ANCESTOR": {"type": "long"}}}}"""))
                .build(), HttpResponse.BodyHandlers.ofString());
        try {
            // A 10 ms writer retry delay keeps the resends of rejected documents short.
            // spring.main.sources adds the Listener as a bean, which the writers then call.
            var context = ProgramRun.start(args(index, "--alfresco.reindex.writerRetryDelay=10",
                    "--spring.main.sources=" + Listener.class.getName()));
            var registry = context.getBean(MeterRegistry.class);
            assertThat(SpringApplication.exit(context)).isZero();
            // The metadata writes of nodes 12, 13, 15 and 19 fail, four in all. The path writes of
            // nodes 8 and 13 fail, two in all. Each is counted once, though it was resent.
            assertThat(count(registry, "alfresco.reindex.write", "module", "metadata", "outcome", "failure")).isEqualTo(4);
            assertThat(count(registry, "alfresco.reindex.write", "module", "path", "outcome", "failure")).isEqualTo(2);
            assertThat(FAILED).containsExactlyInAnyOrder("metadata 12", "metadata 13", "metadata 15", "metadata 19", "path 08",
                    "path 13");
            // The test asserts that node 12 is in the index although its metadata write failed,
            // and that node 13 is absent.
            assertThat(ProgramRun.ids(index)).contains(NODE + "12", NODE + "14").doesNotContain(NODE + "13");
        } finally {
            ProgramRun.deleteIndex(index);
        }
    }

    @ParameterizedTest
    @ValueSource(booleans = {true, false})
    void aRefusedRepositoryConnectionIsRetriedWhenRetryingIsEnabled(boolean retrying) {
        // The flag makes only the first getConnection call fail. Every later call connects
        // normally.
        AtomicBoolean refused = new AtomicBoolean();
        var dataSource = new DriverManagerDataSource("jdbc:postgresql://127.0.0.1:5432/repo", "reindex", "reindex") {
            @Override
            public Connection getConnection() throws SQLException {
                if (refused.compareAndSet(false, true)) {
                    throw new SQLTransientConnectionException("Connection refused");
                }
                return super.getConnection();
            }
        };
        var properties = new ElasticsearchReindexProperties();
        properties.setRetryingEnabled(retrying);
        MeterRegistry registry = new SimpleMeterRegistry();
        // The repository is built from the configuration class with no application context.
        // ExponentialBackOff(10, 2) waits 10 ms and doubles the wait after each attempt.
        var repository = new MetadataRepositoryConfig().metadataRepository(new JdbcTemplate(dataSource),
                new TransactionTemplate(new DataSourceTransactionManager(dataSource)), new DatabaseProperties(), properties,
                new ExponentialBackOff(10, 2), new DefaultReindexingMetrics(registry));

        if (retrying) {
            // The refused first call is retried once, so one retry is counted and the next attempt
            // reads the range starting at node 1.
            assertThat(repository.getNodeIdRange().get().minNodeId()).isEqualTo(1);
            assertThat(count(registry, "alfresco.reindex.retries")).isEqualTo(1);
        } else {
            // Without retrying, the first refusal reaches the caller, and its message is found as
            // the root cause.
            assertThatThrownBy(repository::getNodeIdRange).hasRootCauseMessage("Connection refused");
        }
    }

    private static double count(MeterRegistry registry, String name, String... tags) {
        // The tags are alternating key and value pairs. registry.get throws when no counter has
        // that name and those tags.
        return registry.get(name).tags(tags).counter().count();
    }

    private static String[] args(String index, String... more) {
        // toId is exclusive, so the job reads nodes 1 to 20. The transform request queue is named
        // for this class, so the queue can be drained after all tests.
        return Stream.concat(Stream.of("--alfresco.reindex.jobName=reindexByIds", "--alfresco.reindex.fromId=1",
                "--alfresco.reindex.toId=21", "--elasticsearch.index-name=" + index, "--acs.repo.transform.request.queue=" + QUEUE),
                Stream.of(more)).toArray(String[]::new);
    }

    /**
     * The writers' optional failure listeners, added to the program with spring.main.sources.
     */
    static class Listener implements BulkItemFailureListener, PathBulkItemFailureListener {

        @Override
        public void onBulkItemFailure(Long nodeDbId, String doc, Long commitTimeMs, String type, String reason) {
            // Removing the shared prefix leaves the two-digit node number, such as "metadata 12".
            FAILED.add("metadata " + doc.substring(NODE.length()));
        }

        @Override
        public void onPathBulkItemFailure(Long nodeDbId, String doc, Long commitTimeMs, String type, String message) {
            FAILED.add("path " + doc.substring(NODE.length()));
        }
    }
}
