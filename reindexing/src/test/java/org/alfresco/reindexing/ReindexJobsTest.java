package org.alfresco.reindexing;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import io.micrometer.core.instrument.MeterRegistry;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * reindexByIds and reindexByDate against the sample repository (see stubs/db/data.sql for its nodes).
 */
@ExtendWith(OutputCaptureExtension.class)
@SuppressWarnings("unchecked")
class ReindexJobsTest {

    private static final String INDEX = "test-reindex-jobs";
    private static final String QUEUE = "test-reindex-jobs-transform";
    private static final String DESCRIPTOR = "5f1c9a2e-7b3d-4e6a-9c8b-2d4f6a8b0c21";

    private static String node(int id) {
        return String.format("00000000-0000-4000-8000-%012d", id);
    }

    private static String[] args(String... more) {
        List<String> all = new ArrayList<>(List.of("--elasticsearch.index-name=" + INDEX,
                "--acs.repo.transform.request.queue=" + QUEUE, "--management.endpoints.web.exposure.include=health,prometheus"));
        all.addAll(List.of(more));
        return all.toArray(String[]::new);
    }

    @AfterAll
    static void removeIndex() throws Exception {
        ProgramRun.deleteIndex(INDEX);
    }

    @Test
    void reindexByIdsIndexesMetadataPathsDeletesAndRequestsTransforms() throws Exception {
        ProgramRun.deleteIndex(INDEX);
        ProgramRun.drainQueue(QUEUE);
        ConfigurableApplicationContext context = ProgramRun.start(args("--alfresco.reindex.jobName=reindexByIds",
                "--alfresco.reindex.fromId=1", "--alfresco.reindex.toId=20"));

        // metrics of the run, also served to Prometheus without credentials
        MeterRegistry meters = context.getBean(MeterRegistry.class);
        assertThat(meters.find("alfresco.reindex.read").counters()).extracting(c -> c.count()).containsExactly(19.0);
        String prometheus = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:"
                + context.getEnvironment().getProperty("local.server.port") + "/actuator/prometheus")).build(),
                HttpResponse.BodyHandlers.ofString()).body();
        assertThat(prometheus).contains("alfresco_reindex_read_total{", "alfresco_reindex_filtered_total{",
                "alfresco_reindex_write_total{", "alfresco_reindex_chunk_write_duration_seconds", "alfresco_reindex_job_status{",
                "alfresco_reindex_namespace_unresolved_total{");
        assertThat(SpringApplication.exit(context)).isZero();

        // node 20 is outside [1, 20); the thumbnail 18 is a filtered type
        assertThat(ProgramRun.ids(INDEX)).contains(DESCRIPTOR, node(1), node(12), node(19)).doesNotContain(node(18), node(20));

        Map<String, Object> budget = ProgramRun.document(INDEX, node(12));
        assertThat(budget).containsEntry("TYPE", "cm:content").containsEntry("ALIVE", true)
                .containsEntry("TAG", List.of("finance", "report")).containsEntry("DENIED", List.of("abeecher"))
                .containsEntry("OWNER", "admin").containsEntry("cm%3Acontent%2Emimetype", "application/pdf")
                .containsEntry("cm%3Acontent%2Etr_status", "NO_TRANSFORM")
                .containsEntry("PATH", List.of("/app:company_home/cm:shared/cm:finance/cm:budget.pdf"))
                .containsEntry("PRIMARYPARENT", node(10));
        assertThat((List<Object>) budget.get("READER")).contains("GROUP_finance", "GROUP_EVERYONE");
        // a secondary parent and a category each add a path and a parent
        assertThat((List<Object>) ProgramRun.document(INDEX, node(15)).get("PATH")).hasSize(2);
        assertThat(ProgramRun.document(INDEX, node(13))).containsEntry("cm%3Acategories", List.of(node(8)))
                .containsEntry("PARENT", List.of(node(11), node(8)));
        // deleted and not indexed nodes are soft deletes
        assertThat(ProgramRun.document(INDEX, node(16))).containsEntry("ALIVE", false);
        assertThat(ProgramRun.document(INDEX, node(17))).containsEntry("ALIVE", false);

        // one request per document of an accepted mimetype: not the raw image 14
        List<String> requests = ProgramRun.drainQueue(QUEUE);
        assertThat(requests).hasSize(4).allMatch(request -> request.contains("text/plain"))
                .noneMatch(request -> request.contains(node(14)));

        // a second run leaves the same documents
        assertThat(ProgramRun.run(args("--alfresco.reindex.jobName=reindexByIds", "--alfresco.reindex.fromId=1",
                "--alfresco.reindex.toId=20"))).isZero();
        assertThat(ProgramRun.document(INDEX, node(12))).usingRecursiveComparison().ignoringFields("reindexingStartTime")
                .isEqualTo(budget);
        ProgramRun.drainQueue(QUEUE);
    }

    @Test
    void reindexByDateIndexesOnlyTheNodesOfItsWindow() throws Exception {
        ProgramRun.deleteIndex(INDEX);
        assertThat(ProgramRun.run(args("--alfresco.reindex.jobName=reindexByDate",
                "--alfresco.reindex.fromTime=202403010000", "--alfresco.reindex.toTime=202405010000"))).isZero();
        // transaction 2 holds nodes 10-13 and the filtered thumbnail 18
        assertThat(ProgramRun.ids(INDEX)).containsExactlyInAnyOrder(DESCRIPTOR, node(10), node(11), node(12), node(13));
        ProgramRun.drainQueue(QUEUE);
    }

    @Test
    void badBoundsStopTheJobBeforeAnythingIsIndexed() throws Exception {
        ProgramRun.deleteIndex(INDEX);
        assertThatThrownBy(() -> ProgramRun.run(args("--alfresco.reindex.jobName=reindexByIds",
                "--alfresco.reindex.fromId=5", "--alfresco.reindex.toId=5")))
                .rootCause().hasMessageContaining("requires 0 <= alfresco.reindex.fromId < alfresco.reindex.toId");
        assertThat(ProgramRun.run(args("--alfresco.reindex.jobName=reindexByDate",
                "--alfresco.reindex.fromTime=202405010000", "--alfresco.reindex.toTime=202403010000"))).isNotZero();
        assertThat(ProgramRun.run(args("--alfresco.reindex.jobName=reindexByDate",
                "--alfresco.reindex.fromTime=202403010000"))).isNotZero();
        assertThat(ProgramRun.ids(INDEX)).containsOnly(DESCRIPTOR);
    }

    @Test
    void theDescriptorGuardsTheIndexAndTheSchemaVersion(CapturedOutput output) throws Exception {
        ProgramRun.deleteIndex(INDEX);
        assertThat(ProgramRun.run(args("--alfresco.reindex.jobName=reindexByIds", "--alfresco.reindex.fromId=1",
                "--alfresco.reindex.toId=2", "--alfresco.db.minimum.schema.version=20001"))).isNotZero();
        assertThat(output).contains("Minimum DB schema version supported by re-indexing component is 20001");
        assertThat(ProgramRun.ids(INDEX)).isEmpty();

        ProgramRun.indexDocument(INDEX, "other", Map.of("TYPE", "sys:descriptor", "sys:node-uuid", "other-repository"));
        assertThat(ProgramRun.run(args("--alfresco.reindex.jobName=reindexByIds", "--alfresco.reindex.fromId=1",
                "--alfresco.reindex.toId=2"))).isNotZero();
        assertThat(output).contains("Elasticsearch was indexing Alfresco Repository with ID 'other-repository'");
        assertThat(ProgramRun.ids(INDEX)).containsOnly("other");
    }
}
