package org.alfresco.reindexing;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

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
        assertThat(output).contains("Node ID Range Report", "minId: 1", "maxId: 20",
                "--alfresco.reindex.fromId=1", "--alfresco.reindex.toId=21");
    }

    @Test
    void showTransactionDateRangeReportsTheSampleCommitTimes(CapturedOutput output) {
        assertThat(ProgramRun.run("--alfresco.reindex.jobName=showTransactionDateRange")).isZero();
        assertThat(output).contains("Transaction Date Range Report", "202401011000", "202406010815");
    }

    @Test
    void aDiagnosticJobIsRefusedOnAPartitionNode() {
        assertThatThrownBy(() -> ProgramRun.run("--alfresco.reindex.jobName=showNodeIdRange",
                "--alfresco.reindex.partitioning.type=worker"))
                .hasMessage("showNodeIdRange must run as a standalone instance; do not set alfresco.reindex.partitioning.type. "
                        + "Use the reported fromId/toId to configure a separate partitioned reindexByIds deployment.");
    }
}
