package org.alfresco.reindexing;

import static org.assertj.core.api.Assertions.assertThat;

import org.junit.jupiter.api.Test;
import org.springframework.mock.env.MockEnvironment;

/**
 * The wait is zero unless the Prometheus endpoint is exposed. With it exposed: no interval set
 * gives 45, interval 5 gives 20, and interval 0 gives 0.
 */
class ShutdownWaitTest {

    @Test
    void theFinalScrapeWaitFollowsThePrometheusExposureAndScrapeInterval() {
        assertThat(ReindexingApp.resolveShutdownWaitSeconds(new MockEnvironment())).isZero();
        assertThat(ReindexingApp.resolveShutdownWaitSeconds(new MockEnvironment()
                .withProperty("management.endpoints.web.exposure.include", "health,info"))).isZero();
        // The exposure list is matched regardless of case and of spaces after commas.
        assertThat(ReindexingApp.resolveShutdownWaitSeconds(new MockEnvironment()
                .withProperty("management.endpoints.web.exposure.include", "health, Prometheus"))).isEqualTo(45);
        // The wildcard counts as exposing the Prometheus endpoint.
        assertThat(ReindexingApp.resolveShutdownWaitSeconds(new MockEnvironment()
                .withProperty("management.endpoints.web.exposure.include", "*")
                .withProperty("alfresco.reindex.prometheusScrapeIntervalSeconds", "5"))).isEqualTo(20);
        // An interval of 0 turns the wait off even when the endpoint is exposed.
        assertThat(ReindexingApp.resolveShutdownWaitSeconds(new MockEnvironment()
                .withProperty("management.endpoints.web.exposure.include", "prometheus")
                .withProperty("alfresco.reindex.prometheusScrapeIntervalSeconds", "0"))).isZero();
    }
}
