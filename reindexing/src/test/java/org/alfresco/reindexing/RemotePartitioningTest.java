package org.alfresco.reindexing;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * A manager and two workers, all in this JVM, sharing the broker and the job repository.
 */
@ExtendWith(OutputCaptureExtension.class)
class RemotePartitioningTest {

    private static final String INDEX = "remote-partitioning-test";

    @Test
    void theManagerSplitsReindexByIdsIntoPartitionsThatTheWorkersIndex(CapturedOutput output) throws Exception {
        // Start from an empty index, so the id count below reflects this run alone.
        ProgramRun.deleteIndex(INDEX);
        // Queues of this run only, so nothing left over from an earlier run is taken.
        String queues = "remote-partitioning-test-" + System.currentTimeMillis();
        // The manager and both workers must agree on the job, the index and all three queues, or
        // requests and replies never meet.
        List<String> common = List.of("--alfresco.reindex.jobName=reindexByIds", "--elasticsearch.index-name=" + INDEX,
                "--acs.repo.transform.request.queue=" + queues + ".transform",
                "--alfresco.reindex.partitioning.requestsQueue=" + queues + ".requests",
                "--alfresco.reindex.partitioning.repliesQueue=" + queues + ".replies");
        // Workers start before the manager. Try-with-resources closes them only after the manager
        // has exited.
        try (ConfigurableApplicationContext worker1 = ProgramRun.start(args(common, "--alfresco.reindex.partitioning.type=worker"));
             ConfigurableApplicationContext worker2 = ProgramRun.start(args(common, "--alfresco.reindex.partitioning.type=worker"))) {
            // Ids 1 to 21 in 3 partitions give 1-6, 7-12 and 13-21, as checked below.
            ConfigurableApplicationContext manager = ProgramRun.start(args(common, "--alfresco.reindex.partitioning.type=manager",
                    "--alfresco.reindex.fromId=1", "--alfresco.reindex.toId=21", "--alfresco.reindex.partitioning.gridSize=3"));
            // The workers' step and writers stay off the manager.
            assertThat(manager.containsBean("reindexByIdsStep")).isFalse();
            // The exit code is zero only when the manager's job ends well, and exit also closes
            // the manager's context.
            assertThat(SpringApplication.exit(manager)).isZero();
        }
        // A split into 4 pieces means the phrase appears exactly 3 times in the shared output.
        assertThat(output.getOut().split("terminated with status COMPLETED")).hasSize(4);
        assertThat(output).contains("from 1 to 6.", "from 7 to 12.", "from 13 to 21.", "Total indexed documents:: 19");
        // 19 nodes (one is filtered out by its type) and the repository descriptor; 6 and 12 end a partition.
        assertThat(ProgramRun.ids(INDEX)).hasSize(20)
                .contains("00000000-0000-4000-8000-000000000006", "00000000-0000-4000-8000-000000000012");
    }

    private static String[] args(List<String> common, String... more) {
        return Stream.concat(common.stream(), Stream.of(more)).toArray(String[]::new);
    }
}
