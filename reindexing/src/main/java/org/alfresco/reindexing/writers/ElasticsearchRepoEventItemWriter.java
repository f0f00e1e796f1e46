/*
 * Sends the repository events of a chunk to the search index in one bulk request with retries,
 * stamped with the reindexing start time from the execution context that open stores. write turns
 * the bulk result into node-level counts, which it adds to two atomic totals and to the optional
 * metrics accumulator. It then hands each failed node, matched back to its event, to an optional
 * listener. close logs the totals without resetting them, so they keep growing for the life of the
 * instance.
 */
package org.alfresco.reindexing.writers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import org.alfresco.indexing.shared.model.BulkItemFailure;
import org.alfresco.indexing.shared.model.BulkRequestDto;
import org.alfresco.reindexing.config.ElasticsearchReindexProperties;
import org.alfresco.reindexing.model.ReindexingEvent;
import org.alfresco.reindexing.opensearch.ElasticSearchUpdateOperations;
import org.alfresco.repo.event.v1.model.EventData;
import org.alfresco.repo.event.v1.model.NodeResource;
import org.alfresco.repo.event.v1.model.RepoEvent;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.batch.infrastructure.item.Chunk;
import org.springframework.batch.infrastructure.item.ExecutionContext;
import org.springframework.batch.infrastructure.item.ItemStreamException;
import org.springframework.batch.infrastructure.item.ItemStreamWriter;

public class ElasticsearchRepoEventItemWriter implements ItemStreamWriter<ReindexingEvent>
{
    private static final Logger LOGGER = LoggerFactory.getLogger(ElasticsearchRepoEventItemWriter.class);

    /**
     * Used as reindexingStartTime when the execution context holds no such key.
     */
    private static final long DEFAULT_REINDEXING_START_TIME = Long.MAX_VALUE;
    private final ElasticSearchUpdateOperations elasticSearchUpdateOperations;
    private final ElasticsearchReindexProperties elasticsearchReindexProperties;
    private final ChunkWriteMetricsAccumulator writeMetricsAccumulator;
    /**
     * Null when built through the two-argument constructor; failures are then only logged.
     */
    private final BulkItemFailureListener failureListener;
    private final AtomicLong totalIndexedCounter = new AtomicLong();
    private final AtomicLong totalFailedCounter = new AtomicLong();
    /**
     * Set by open; write reads it directly, so open must run before write.
     */
    private ExecutionContext executionContext;

    /**
     * Leaves both the metrics accumulator and the failure listener null.
     */
    public ElasticsearchRepoEventItemWriter(ElasticSearchUpdateOperations elasticSearchUpdateOperations,
                                            ElasticsearchReindexProperties elasticsearchReindexProperties)
    {
        this(elasticSearchUpdateOperations, elasticsearchReindexProperties, null, null);
    }

    public ElasticsearchRepoEventItemWriter(ElasticSearchUpdateOperations elasticSearchUpdateOperations,
                                            ElasticsearchReindexProperties elasticsearchReindexProperties,
                                            BulkItemFailureListener failureListener)
    {
        this(elasticSearchUpdateOperations, elasticsearchReindexProperties, null, failureListener);
    }

    public ElasticsearchRepoEventItemWriter(ElasticSearchUpdateOperations elasticSearchUpdateOperations,
                                            ElasticsearchReindexProperties elasticsearchReindexProperties,
                                            ChunkWriteMetricsAccumulator writeMetricsAccumulator,
                                            BulkItemFailureListener failureListener)
    {
        this.elasticSearchUpdateOperations = elasticSearchUpdateOperations;
        this.elasticsearchReindexProperties = elasticsearchReindexProperties;
        this.writeMetricsAccumulator = writeMetricsAccumulator;
        this.failureListener = failureListener;
    }

    @Override
    public void write(Chunk<? extends ReindexingEvent> chunk) throws Exception
    {
        // Copy of the items, kept to map failures back to events after the request.
        List<? extends ReindexingEvent> items = new ArrayList<>(chunk.getItems());
        // Unlike the path writer, no item is filtered out before sending.
        List<RepoEvent> repoEvents = items.stream().map(ReindexingEvent::getRepoEvent).collect(Collectors.toList());
        long reindexingStartTime = executionContext.getLong("reindexingStartTime", DEFAULT_REINDEXING_START_TIME);
        BulkRequestDto bulkRequestDto = elasticSearchUpdateOperations.sendBulkRequest(repoEvents, reindexingStartTime,
            elasticsearchReindexProperties.getWriterRetryCount(),
            elasticsearchReindexProperties.getWriterRetryDelay());

        long failuresCount = bulkRequestDto.getFailuresCount();
        // With no actions nothing is counted or dispatched, even if the DTO carries failures.
        if (bulkRequestDto.getNumberOfActions() > 0)
        {
            // The metrics view is reporting the number of failed and success nodes and not the totals at ES items (repeated).
            long failedNodes = Math.min(bulkRequestDto.getFailures().stream().map(BulkItemFailure::documentId).distinct().count(),
                    chunk.size());
            // Failed nodes are the distinct document ids, capped at the chunk size so the success
            // count never goes negative. Example: a chunk of 10 with failures for ids a, a and b
            // gives failedNodes 2 and successCount 8, while failuresCount stays 3.
            long successCount = chunk.size() - failedNodes;
            totalIndexedCounter.addAndGet(successCount);
            totalFailedCounter.addAndGet(failedNodes);
            if (writeMetricsAccumulator != null)
            {
                writeMetricsAccumulator.recordCount("metadata", successCount, failedNodes);
            }

            // The failures on the returned DTO are the items that
            // remained failed after the internal retries.
            if (failuresCount > 0)
            {
                // The logged figure is the raw failure count, which can exceed the number of
                // failed nodes counted above.
                LOGGER.warn("Metadata write: {} items failed in ES bulk request after internal retries. "
                        + "These nodes are recorded per-item on the returned DTO for observability sinks (e.g. DLQ).",
                        failuresCount);
                dispatchFailures(items, bulkRequestDto.getFailures());
            }
        }
    }

    /**
     * Dispatch each failure distributed in the BulkItemResponse to the listener.
     */
    private void dispatchFailures(List<? extends ReindexingEvent> items, List<BulkItemFailure> failures)
    {
        // Nothing to do without a listener or failure entries.
        if (failureListener == null || failures.isEmpty())
        {
            return;
        }
        // Index ReindexingEvents by documentId so we can extract nodeDbId + commitTime
        // for each failure.
        Map<String, ReindexingEvent> byNodeRef = new HashMap<>();
        for (ReindexingEvent item : items)
        {
            String nodeRef = extractNodeRef(item);
            if (nodeRef != null)
            {
                byNodeRef.putIfAbsent(nodeRef, item);
            }
        }
        // Dispatch at most one failure per documentId; first entry wins.
        Set<String> alreadyDispatched = new HashSet<>();
        for (BulkItemFailure failure : failures)
        {
            String nodeRef = failure.documentId();
            if (nodeRef == null || !alreadyDispatched.add(nodeRef))
            {
                continue; // poison-pill dedup + items without a documentId
            }
            // An id matching no event still reaches the listener, with null dbId and commit time.
            ReindexingEvent event = byNodeRef.get(nodeRef);
            Long dbId = event == null ? null : event.getNodeDbId();
            Long commitTimeMs = extractCommitTimeMs(event);
            try
            {
                failureListener.onBulkItemFailure(dbId, nodeRef, commitTimeMs,
                        failure.errorType(), failure.errorReason());
            }
            catch (RuntimeException ex)
            {
                // Sink failures must not abort the writer.
                LOGGER.warn("BulkItemFailureListener threw for nodeRef={}: {}",
                        nodeRef, ex.getMessage(), ex);
            }
        }
    }

    /**
     * Returns the resource id of the event, or null when the repo event, its data or its resource
     * is missing.
     */
    private static String extractNodeRef(ReindexingEvent item)
    {
        RepoEvent<EventData<NodeResource>> repoEvent = item.getRepoEvent();
        if (repoEvent != null && repoEvent.getData() != null)
        {
            NodeResource resource = repoEvent.getData().getResource();
            return resource == null ? null : resource.getId();
        }
        return null;
    }

    /**
     * Extract the source event commit time as epoch millis.
     */
    private static Long extractCommitTimeMs(ReindexingEvent item)
    {
        // Null when there is no matched event or it carries no time.
        if (item == null || item.getTime() == null) return null;
        return item.getTime().toInstant().toEpochMilli();
    }

    @Override
    public void open(ExecutionContext executionContext) throws ItemStreamException
    {
        this.executionContext = executionContext;
    }

    @Override
    public void update(ExecutionContext executionContext) throws ItemStreamException
    {

    }
    @Override
    public void close() throws ItemStreamException
    {
        // Counts accumulate over every chunk since construction, not since the last open.
        LOGGER.info("Total number of indexed nodes (includes retried items) {} ", totalIndexedCounter.get());
        LOGGER.info("Total number of failed nodes (includes retried items) {} ", totalFailedCounter.get());
    }
}
