/*
 * Boots the reindexing service, picks which Spring Batch job to launch from the configured job
 * name and node role, and decides how the process ends. Spring Boot calls run once the context is
 * up. Diagnostic range jobs and standalone reindexes start the named job directly, a partition
 * manager starts remotePartitioningJob, and a worker starts nothing here. When a job was started,
 * its summary is logged and its execution is published as a JobExecutionEvent. main then, for
 * every non-worker, waits for a final Prometheus scrape after reindex jobs and exits with the code
 * the closed context reports.
 */
package org.alfresco.reindexing;

import java.util.Arrays;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.alfresco.reindexing.config.ElasticsearchReindexProperties;
import org.alfresco.reindexing.domain.namespace.client.NamespacePrefixClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.batch.core.launch.JobOperator;
import org.springframework.batch.core.repository.JobRepository;
import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.batch.autoconfigure.JobExecutionEvent;
import org.springframework.cloud.openfeign.EnableFeignClients;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.core.env.Environment;

@SpringBootApplication
@EnableFeignClients(basePackageClasses = NamespacePrefixClient.class)
public class ReindexingApp implements ApplicationRunner {

    private static final Logger LOGGER = LoggerFactory.getLogger(ReindexingApp.class);

    /**
     * Set by main from SpringApplication.run and then used there to read beans and the
     * environment; run never touches it.
     */
    private static ConfigurableApplicationContext applicationContext;

    /**
     * Fallback when alfresco.reindex.prometheusScrapeIntervalSeconds is unset; with the buffer
     * below, the default wait is 30 + 15 = 45 seconds.
     */
    private static final long DEFAULT_PROMETHEUS_SCRAPE_INTERVAL_SECONDS = 30L;
    private static final long SHUTDOWN_SCRAPE_BUFFER_SECONDS = 15L;

    private final JobOperator jobOperator;
    private final ElasticsearchReindexProperties reindexingProperties;
    private final JobRepository jobRepository;
    private final ApplicationEventPublisher eventPublisher;

    public ReindexingApp(JobOperator jobOperator, ElasticsearchReindexProperties reindexingProperties,
                         JobRepository jobRepository, ApplicationEventPublisher eventPublisher) {
        this.jobOperator = jobOperator;
        this.reindexingProperties = reindexingProperties;
        this.jobRepository = jobRepository;
        this.eventPublisher = eventPublisher;
    }

    public static void main(String[] args) {
        // SpringApplication.run invokes the ApplicationRunner before it returns, so the job launch
        // in run has already happened when the following lines execute.
        applicationContext = SpringApplication.run(ReindexingApp.class, args);
        ElasticsearchReindexProperties props = applicationContext.getBean(ElasticsearchReindexProperties.class);

        // Workers keep running; only the manager and standalone instances tear
        // down the application context once the JobOperator returns.
        if (!props.isWorker()) {
            String job = props.getJobName();
            if (isReindexJob(job)) {
                waitForFinalPrometheusScrape(applicationContext.getEnvironment());
            }
            // SpringApplication.exit closes the context and returns the exit code from its
            // generators, which reflects the JobExecutionEvent published in run. Workers skip this
            // block and keep the context open.
            System.exit(SpringApplication.exit(applicationContext));
        }
    }

    // Only the actual reindex variants need a final metrics scrape. Diagnostic jobs
    // (showTransactionDateRange, showNodeIdRange) exit immediately.
    private static boolean isReindexJob(String job) {
        // Any other job name, null included, counts as a reindex job and gets the scrape wait.
        return !ReindexingJobNames.SHOW_TRANSACTION_DATE_RANGE.equals(job)
            && !ReindexingJobNames.SHOW_NODE_ID_RANGE.equals(job);
    }

    /**
     * Keeps the JVM alive briefly so that Prometheus (default scrape interval 30s) can collect the final
     * metric values before they disappear with the process. Skipped when the Prometheus endpoint is
     * not exposed or the scrape interval is not positive.
     */
    private static void waitForFinalPrometheusScrape(Environment environment) {
        long waitSeconds = resolveShutdownWaitSeconds(environment);
        if (waitSeconds <= 0L) {
            LOGGER.debug("Skipping Prometheus scrape wait before shutdown (endpoint not exposed or scrape interval <= 0).");
            return;
        }

        LOGGER.info("Reindex job finished. Waiting {}s before shutdown so Prometheus can scrape final metrics.",
                waitSeconds);
        try {
            TimeUnit.SECONDS.sleep(waitSeconds);
        } catch (InterruptedException e) {
            // Restores the interrupt flag for code further up; shutdown then goes ahead without
            // the remaining wait.
            Thread.currentThread().interrupt();
            LOGGER.warn("Sleep interrupted while waiting for Prometheus scrape.", e);
        }
    }

    /**
     * Returns 0 when the endpoint is not exposed or the interval is zero or negative, otherwise
     * interval plus the 15 second buffer. For example, an interval of 60 gives a 75 second wait.
     */
    static long resolveShutdownWaitSeconds(Environment environment) {
        if (!isPrometheusEndpointExposed(environment)) {
            return 0L;
        }
        long scrapeIntervalSeconds = environment.getProperty(
                "alfresco.reindex.prometheusScrapeIntervalSeconds", Long.class, DEFAULT_PROMETHEUS_SCRAPE_INTERVAL_SECONDS);
        if (scrapeIntervalSeconds <= 0L) {
            return 0L;
        }
        return scrapeIntervalSeconds + SHUTDOWN_SCRAPE_BUFFER_SECONDS;
    }

    private static boolean isPrometheusEndpointExposed(Environment environment) {
        // A null or blank exposure list means no web endpoints are exposed, so no wait is needed.
        String included = environment.getProperty("management.endpoints.web.exposure.include");
        if (included == null || included.isBlank()) {
            return false;
        }
        // Tokens are trimmed and lower-cased, so " Prometheus " matches, and a "*" wildcard also
        // counts as exposing the endpoint.
        Set<String> exposed = Arrays.stream(included.split(","))
                .map(String::trim)
                .map(token -> token.toLowerCase(Locale.ROOT))
                .collect(Collectors.toSet());
        return exposed.contains("*") || exposed.contains("prometheus");
    }

    /**
     * Branches are tested in order, so the two diagnostic job names are handled before any
     * partition settings. They are refused outright when partitioning is configured.
     */
    @Override
    public void run(ApplicationArguments args) throws Exception {
        LOGGER.info("Settings: {}", reindexingProperties);
        String jobName = reindexingProperties.getJobName();
        // Stays null when no job starts (worker or unknown node type), which skips the summary and
        // event at the end.
        Long jobExecutionId = null;

        if (ReindexingJobNames.SHOW_TRANSACTION_DATE_RANGE.equals(jobName)) {
            if (reindexingProperties.isPartitionNode()) {
                throw new IllegalStateException(
                        "showTransactionDateRange must run as a standalone instance; do not set alfresco.reindex.partitioning.type. "
                        + "Use the reported fromTime/toTime to configure a separate partitioned reindexByDate deployment.");
            }
            LOGGER.info("Querying transaction date range from the Alfresco database.");
            jobExecutionId = jobOperator.startNextInstance(jobName);
        } else if (ReindexingJobNames.SHOW_NODE_ID_RANGE.equals(jobName)) {
            if (reindexingProperties.isPartitionNode()) {
                throw new IllegalStateException(
                        "showNodeIdRange must run as a standalone instance; do not set alfresco.reindex.partitioning.type. "
                        + "Use the reported fromId/toId to configure a separate partitioned reindexByIds deployment.");
            }
            LOGGER.info("Querying node ID range from the Alfresco database.");
            jobExecutionId = jobOperator.startNextInstance(jobName);
        } else if (reindexingProperties.isPartitionNode()) {
            if (reindexingProperties.isManager()) {
                LOGGER.info("Starting manager remote reindexing process `{}`", jobName);
                // The manager always launches remotePartitioningJob; the configured jobName only
                // appears in the log line.
                jobExecutionId = jobOperator.startNextInstance("remotePartitioningJob");
            } else if (reindexingProperties.isWorker()) {
                LOGGER.info("Starting worker remote reindexing process, waiting for a new partition to index.");
            } else {
                // Neither manager nor worker: only logs, jobExecutionId stays null and no job runs.
                LOGGER.error("Invalid remote node type {}, please use manager or worker.", reindexingProperties.getPartitioning().getType());
            }
        } else { // Default to classic sequential reindex process
            LOGGER.info("Starting reindexing process `{}`", jobName);
            jobExecutionId = jobOperator.startNextInstance(jobName);
        }

        if (jobExecutionId != null) {
            // The summary is read back from the operator by execution id once startNextInstance
            // has returned.
            String summary = jobOperator.getSummary(jobExecutionId);
            LOGGER.info(summary);
            // Hands the job's outcome to Boot's exit code generator, so a failed job exits non-zero.
            eventPublisher.publishEvent(new JobExecutionEvent(jobRepository.getJobExecution(jobExecutionId)));
        }
    }
}
