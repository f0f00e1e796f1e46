package org.alfresco.reindexing.config;

import java.time.LocalDateTime;

import lombok.Getter;
import lombok.Setter;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;
import org.springframework.format.annotation.DateTimeFormat;
import org.springframework.util.StringUtils;

/**
 * Properties used to run the elasticsearch reindex job
 */
@Configuration
@ConfigurationProperties(prefix = "alfresco.reindex")
@Getter
public class ElasticsearchReindexProperties
{

    /**
     * Name of the reindex job, bound from alfresco.reindex.job-name along with every other field
     * here under the alfresco.reindex prefix.
     */
    @Setter
    private String jobName;
    /* The chunk size, i.e. the number of items to be processed per transaction, or reduce/aggregate call. */
    @Setter
    private int batchSize;
    /* The size of the repository metadata cache used to resolve paths of nodes. */
    @Setter
    private int pathCacheSize;
    /* The number of items to be retrieved per page from the database. */
    @Setter
    private int pageSize;
    /* The number of threads to spawn to process the items. */
    @Setter
    private int concurrentProcessors;
    /* The starting id from where to reindex*/
    @Setter
    private long fromId;
    /* The ending id where to reindex to*/
    @Setter
    private long toId;
    /* Set the partitioning settings when running the job in a multi-node fashion*/
    @Setter
    private Partitioning partitioning = new Partitioning();
    /* The starting date from where to reindex*/
    @DateTimeFormat(pattern = "yyyyMMddHHmm")
    @Setter
    private LocalDateTime fromTime;
    /* The ending date where to reindex to*/
    @DateTimeFormat(pattern = "yyyyMMddHHmm")
    @Setter
    private LocalDateTime toTime;
    /* If true, the job retries on errors. */
    @Setter
    protected boolean retryingEnabled;
    /* The maximum number of retries on errors */
    @Setter
    protected Integer retryingMaxCount;
    /* If true, threads will be used to process the items in parallel.*/
    @Setter
    protected boolean multithreadedStepEnabled;
    /* The initial delay between retries in milliseconds */
    @Setter
    private long retryingInitialDelay;
    /* The multiplier applied to the retry delay.
     * For example, with initial delay of 1000ms and multiplier of 2,
     * the retry delays would be: 1000ms, 2000ms, 4000ms, etc.
     */
    @Setter
    private long retryingDelayIntervalMultiplier;
    /* The maximum delay between retries in milliseconds. */
    @Setter
    private long retryingMaxDelay;
    /* The delay between retries when writing to Elasticsearch in milliseconds */
    @Setter
    private long writerRetryDelay;
    /* The number of retries for writing to Elasticsearch */
    @Setter
    private int writerRetryCount;
    /* The number of allowed skips. If set, the job will continue even if exceptions are thrown */
    @Setter
    private int skipLimit;

    /**
     * What to do with a node whose namespace cannot be resolved to a prefix; defaults to FILTER
     * when not configured.
     */
    @Setter
    private UnresolvedNamespaceAction onUnresolvedNamespace = UnresolvedNamespaceAction.FILTER;
    /* Identifies if nodes metadata indexing step is enabled. */
    @Setter
    private boolean metadataIndexingEnabled;
    /* Identifies if nodes content indexing step is enabled. */
    @Setter
    private boolean contentIndexingEnabled;
    /* Identifies if nodes paths indexing step is enabled. */
    @Setter
    private boolean pathIndexingEnabled;

    /**
     * Compares against the literal "manager", so the match is case sensitive. Unlike
     * isPartitionNode, this dereferences partitioning without a null check.
     */
    public boolean isManager()
    {
        return "manager".equals(partitioning.getType());
    }

    /**
     * Compares against the literal "worker", so the match is case sensitive. It has the same
     * unguarded dereference of partitioning as isManager.
     */
    public boolean isWorker()
    {
        return "worker".equals(partitioning.getType());
    }

    /**
     * True for any non-blank type, not only "manager" or "worker". A null, empty or
     * whitespace-only type means the job runs as a single node.
     */
    public boolean isPartitionNode()
    {
        return partitioning != null && StringUtils.hasText(partitioning.getType());
    }

    /**
     * Returns null both when partitioning is null and when its type is unset.
     */
    public String getPartitioningType()
    {
        return partitioning != null ? partitioning.getType() : null;
    }

    /**
     * Lists the settings for logging. The three indexing-enabled flags are left out.
     */
    @Override
    public String toString()
    {
        return "ElasticsearchReindexProperties{" +
                "jobName='" + jobName + '\'' +
                ", batchSize=" + batchSize +
                ", pageSize=" + pageSize +
                ", concurrentProcessors=" + concurrentProcessors +
                ", fromId=" + fromId +
                ", toId=" + toId +
                ", partitioning=" + partitioning +
                ", fromTime=" + fromTime +
                ", toTime=" + toTime +
                ", retryingEnabled=" + retryingEnabled +
                ", retryingMaxCount=" + retryingMaxCount +
                ", multithreadedStepEnabled=" + multithreadedStepEnabled +
                ", retryingInitialDelay=" + retryingInitialDelay +
                ", retryingDelayIntervalMultiplier=" + retryingDelayIntervalMultiplier +
                ", retryingMaxDelay=" + retryingMaxDelay +
                ", writerRetryDelay=" + writerRetryDelay +
                ", writerRetryCount=" + writerRetryCount +
                ", skipLimit=" + skipLimit +
                ", onUnresolvedNamespace=" + onUnresolvedNamespace +
                ", pathCacheSize=" + pathCacheSize +
                '}';
    }

    /**
     * Settings for running the job over several nodes, bound from alfresco.reindex.partitioning.
     * The type selects the node's role, and the queues and polling delays are in milliseconds.
     */
    @Getter
    @Setter
    public static class Partitioning
    {
        private String type;
        private int gridSize;
        private String requestsQueue;
        private String repliesQueue;
        private long requestsQueuePollingFixedDelay;
        private long repliesQueuePollingFixedDelay;
        /**
         * Passed straight to JmsTemplate.setReceiveTimeout in JmsConfig. Zero there means a
         * receive waits indefinitely.
         */
        private long jmsTemplateReceiveTimeout;

        @Override
        public String toString()
        {
            return "Partitioning{" +
                    "type='" + type + '\'' +
                    ", gridSize=" + gridSize +
                    ", requestsQueue='" + requestsQueue + '\'' +
                    ", repliesQueue='" + repliesQueue + '\'' +
                    ", requestsQueuePollingFixedDelay='" + requestsQueuePollingFixedDelay + '\'' +
                    ", repliesQueuePollingFixedDelay='" + repliesQueuePollingFixedDelay + '\'' +
                    ", jmsTemplateReceiveTimeout='" + jmsTemplateReceiveTimeout + '\'' +
                    '}';
        }
    }

}
