package org.alfresco.reindexing;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;

/**
 * The diagnostic jobs against the sample repository: nodes 1..20, transactions from 2024-01-01 10:00
 * to 2024-06-01 08:15 UTC.
 */
@ExtendWith(OutputCaptureExtension.class)
class ShowRangeJobsTest {

    @Test
    void showNodeIdRangeReportsTheSampleRange(CapturedOutput output) {
        assertThat(ProgramRun.run("--alfresco.reindex.jobName=showNodeIdRange")).isZero();
        // The suggested toId is one above maxId: 20 + 1 = 21.
        assertThat(output).contains("Node ID Range Report", "minId: 1", "maxId: 20",
                "--alfresco.reindex.fromId=1", "--alfresco.reindex.toId=21");
    }

    @Test
    void showTransactionDateRangeReportsTheSampleCommitTimes(CapturedOutput output) {
        assertThat(ProgramRun.run("--alfresco.reindex.jobName=showTransactionDateRange")).isZero();
        // Commit times are printed as yyyyMMddHHmm, e.g. 2024-01-01 10:00 gives 202401011000.
        assertThat(output).contains("Transaction Date Range Report", "202401011000", "202406010815");
    }

    @Test
    void bothJobsFailOnAnEmptyRepository(CapturedOutput output) throws Exception {
        // the stand-in schema without data, in a schema of its own
        try (Connection connection = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/repo", "reindex", "reindex");
             Statement statement = connection.createStatement()) {
            // Dropping first makes reruns repeatable. The search_path makes the tables of
            // schema.sql land in the new schema, not in the one holding the sample data.
            statement.execute("DROP SCHEMA IF EXISTS empty CASCADE; CREATE SCHEMA empty; SET search_path TO empty; "
                    + Files.readString(Path.of("../stubs/db/schema.sql")));
        }
        // currentSchema points the program at the empty tables instead of the sample data.
        String emptyRepository = "--spring.datasource.url=jdbc:postgresql://127.0.0.1:5432/repo?currentSchema=empty";
        // Each job must end with a non-zero exit code rather than report an empty range.
        assertThat(ProgramRun.run("--alfresco.reindex.jobName=showNodeIdRange", emptyRepository)).isNotZero();
        assertThat(ProgramRun.run("--alfresco.reindex.jobName=showTransactionDateRange", emptyRepository)).isNotZero();
        assertThat(output).contains("No nodes found in alf_node", "No transaction commit timestamps found in alf_transaction");
    }

    @Test
    void aDiagnosticJobIsRefusedOnAPartitionNode() {
        // Refused before any job runs; the message is on the thrown exception itself, not on a
        // cause.
        assertThatThrownBy(() -> ProgramRun.run("--alfresco.reindex.jobName=showNodeIdRange",
                "--alfresco.reindex.partitioning.type=worker"))
                .hasMessage("showNodeIdRange must run as a standalone instance; do not set alfresco.reindex.partitioning.type. "
                        + "Use the reported fromId/toId to configure a separate partitioned reindexByIds deployment.");
    }
}
