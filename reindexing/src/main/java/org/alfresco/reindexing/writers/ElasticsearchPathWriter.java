/*
 * Turns a chunk of reindexing events into per-node path documents and sends them to the search
 * index in one bulk update with retries. write builds one NodeResourceDto for each event that has
 * paths, filling path strings, parent and ancestor ids, category ids and the primary hierarchy. It
 * then adds the indexed and failed counts to the shared counters and to the optional metrics
 * accumulator. Failed items are matched back to their events by node id and handed to an optional
 * listener. open must run before write, because every document reads the reindexing start time
 * from the execution context that open stores.
 */
package org.alfresco.reindexing.writers;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.alfresco.database.connector.PrefixUriMapper;
import org.alfresco.database.connector.model.ChildAssocMetaData;
import org.alfresco.database.connector.model.Path;
import org.alfresco.elasticsearch.shared.translator.AlfrescoQualifiedNameTranslator;
import org.alfresco.indexing.shared.ElasticsearchProperties;
import org.alfresco.indexing.shared.model.BulkItemFailure;
import org.alfresco.indexing.shared.model.BulkRequestDto;
import org.alfresco.indexing.shared.model.NodeResourceDto;
import org.alfresco.indexing.shared.utils.EventUtils;
import org.alfresco.indexing.shared.utils.ResourceTools;
import org.alfresco.metrics.ReindexingMetrics;
import org.alfresco.reindexing.config.ElasticsearchReindexProperties;
import org.alfresco.reindexing.config.PrefixNamespaceConfig;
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
import org.springframework.beans.factory.annotation.Autowired;

public class ElasticsearchPathWriter implements ItemStreamWriter<ReindexingEvent>
{
    private static final Logger LOGGER = LoggerFactory.getLogger(ElasticsearchPathWriter.class);

    /**
     * Used as reindexingStartTime when the execution context holds no such key.
     */
    private static final long DEFAULT_REINDEXING_START_TIME = Long.MAX_VALUE;
    private final ElasticsearchProperties elasticsearchProperties;
    private final ElasticsearchReindexProperties elasticsearchReindexProperties;
    private final ElasticSearchUpdateOperations elasticSearchUpdateOperations;
    private final PrefixNamespaceConfig prefixNamespaceConfig;
    /**
     * May be null; unmapped namespaces are then logged but not counted.
     */
    private final ReindexingMetrics reindexingMetrics;
    private final ChunkWriteMetricsAccumulator writeMetricsAccumulator;
    /**
     * May be null, as the autowired constructor passes it; failures are then only logged and
     * counted.
     */
    private final PathBulkItemFailureListener failureListener;

    /**
     * Running totals of the chunks written since the last close(), which logs and resets them.
     */
    private final Map<String, Long> counters = new ConcurrentHashMap<>();
    /**
     * Set by open and read for every document built in write; it stays null until open runs.
     */
    private ExecutionContext executionContext;

    /**
     * Constructor used for injection; it leaves both the failure listener and the reindexing
     * metrics null.
     */
    @Autowired
    public ElasticsearchPathWriter(ElasticsearchProperties elasticsearchProperties,
                                   ElasticsearchReindexProperties elasticsearchReindexProperties,
                                   PrefixNamespaceConfig prefixNamespaceConfig,
                                   ElasticSearchUpdateOperations elasticSearchUpdateOperations,
                                   ChunkWriteMetricsAccumulator writeMetricsAccumulator)
    {
        this(elasticsearchProperties, elasticsearchReindexProperties, prefixNamespaceConfig,
             elasticSearchUpdateOperations, writeMetricsAccumulator, null);
    }

    /**
     * Leaves reindexingMetrics null.
     */
    public ElasticsearchPathWriter(ElasticsearchProperties elasticsearchProperties,
                                   ElasticsearchReindexProperties elasticsearchReindexProperties,
                                   PrefixNamespaceConfig prefixNamespaceConfig,
                                   ElasticSearchUpdateOperations elasticSearchUpdateOperations,
                                   ChunkWriteMetricsAccumulator writeMetricsAccumulator,
                                   PathBulkItemFailureListener failureListener)
    {
        this(elasticsearchProperties, elasticsearchReindexProperties, prefixNamespaceConfig,
             elasticSearchUpdateOperations, writeMetricsAccumulator, failureListener, null);
    }

    public ElasticsearchPathWriter(ElasticsearchProperties elasticsearchProperties,
                                   ElasticsearchReindexProperties elasticsearchReindexProperties,
                                   PrefixNamespaceConfig prefixNamespaceConfig,
                                   ElasticSearchUpdateOperations elasticSearchUpdateOperations,
                                   ChunkWriteMetricsAccumulator writeMetricsAccumulator,
                                   PathBulkItemFailureListener failureListener,
                                   ReindexingMetrics reindexingMetrics)
    {
        this.reindexingMetrics = reindexingMetrics;
        this.elasticsearchProperties = elasticsearchProperties;
        this.elasticsearchReindexProperties = elasticsearchReindexProperties;
        this.prefixNamespaceConfig = prefixNamespaceConfig;
        this.elasticSearchUpdateOperations = elasticSearchUpdateOperations;
        this.writeMetricsAccumulator = writeMetricsAccumulator;
        this.failureListener = failureListener;
    }

    @Override
    public void write(Chunk<? extends ReindexingEvent> chunk) throws Exception {
        // Snapshot of the chunk items, used both to build the request and later to map failures
        // back to events; List.copyOf rejects null elements.
        List<? extends ReindexingEvent> items = List.copyOf(chunk.getItems());
        // Events with null paths are left out, so the request can hold fewer documents than the
        // chunk has items.
        BulkRequestDto result = elasticSearchUpdateOperations.updateElasticSearchWithBulkRequests(
                buildRequestList(items),
                elasticsearchReindexProperties.getWriterRetryCount(),
                elasticsearchReindexProperties.getWriterRetryDelay()
        );

        long finalFailedCount = result.getFailuresCount();
        // Example: 50 actions with 3 failures gives 47 indexed and 3 failed.
        long indexedCount = result.getNumberOfActions() - finalFailedCount;

        // merge creates each key on the first chunk and adds to it afterwards; close reads these
        // two keys.
        counters.merge("INDEX_COUNTER", indexedCount, Long::sum);
        counters.merge("FAILED_COUNTER", finalFailedCount, Long::sum);

        if (writeMetricsAccumulator != null)
        {
            writeMetricsAccumulator.recordCount("path", indexedCount, finalFailedCount);
        }

        if (finalFailedCount > 0)
        {
            LOGGER.warn("Path write: {} items failed in ES bulk request after internal retries. ", finalFailedCount);
            dispatchFailures(items, result.getFailures());
        }
    }

    /**
     * Dispatch each failure distributed in the BulkItemResponse to the listener.
     */
    private void dispatchFailures(List<? extends ReindexingEvent> items, List<BulkItemFailure> failures)
    {
        // With no listener or no failure entries nothing is dispatched; write has already logged
        // the warning.
        if (failureListener == null || failures.isEmpty())
        {
            return;
        }
        // Maps node id to event; putIfAbsent keeps the first event when a chunk holds the same
        // node twice, and events with no resolvable id are left out.
        Map<String, ReindexingEvent> byNodeRef = new HashMap<>();
        for (ReindexingEvent item : items)
        {
            String nodeRef = extractNodeRef(item);
            if (nodeRef != null)
            {
                byNodeRef.putIfAbsent(nodeRef, item);
            }
        }
        // Tracks ids already sent to the listener, so several failure entries for one node yield a
        // single callback carrying the first entry's error type and reason.
        Set<String> alreadyDispatched = new HashSet<>();
        for (BulkItemFailure failure : failures)
        {
            String nodeRef = failure.documentId();
            if (nodeRef == null || !alreadyDispatched.add(nodeRef))
            {
                continue; // poison-pill dedup + items without a documentId
            }
            // A failure whose id matches no event still reaches the listener, with null dbId and
            // commit time.
            ReindexingEvent event = byNodeRef.get(nodeRef);
            Long dbId = event == null ? null : event.getNodeDbId();
            Long commitTimeMs = extractCommitTimeMs(event);
            try
            {
                // A listener exception is logged and swallowed, so the remaining failures are
                // still dispatched and write does not fail.
                failureListener.onPathBulkItemFailure(dbId, nodeRef, commitTimeMs,
                        failure.errorType(), failure.errorReason());
            }
            catch (RuntimeException ex)
            {
                LOGGER.warn("PathBulkItemFailureListener threw for nodeRef={}: {}",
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
     * Null when there is no matched event or it carries no time.
     */
    private static Long extractCommitTimeMs(ReindexingEvent item)
    {
        if (item == null || item.getTime() == null) return null;
        return item.getTime().toInstant().toEpochMilli();
    }

    /**
     * Each remaining event becomes exactly one document, in chunk order.
     */
    private List<NodeResourceDto> buildRequestList(List<? extends ReindexingEvent> items) {
        return items.stream()
                .filter(reindexingEvent -> reindexingEvent.getAllPaths() != null)
                .map(this::createNodeResource)
                .collect(Collectors.toList());
    }

    /**
     * Categories are resolved first because PARENT and the category fields both depend on which
     * raw category ids are valid.
     */
    private NodeResourceDto createNodeResource(ReindexingEvent reindexingEvent) {
        NodeResource nodeResource = reindexingEvent.getData().getResource();
        Set<Path> paths = reindexingEvent.getAllPaths();

        Set<String> rawCategoryIds = ResourceTools.categoriesForNode(nodeResource);
        Set<String> validCategories = resolveValidCategories(paths, rawCategoryIds);

        Map<String, Object> fields = new HashMap<>();

        // Every document in the chunk gets the same start time from the execution context.
        fields.put("reindexingStartTime", executionContext.getLong("reindexingStartTime", DEFAULT_REINDEXING_START_TIME));
        fields.put("PATH_INDEXING_LAST_UPDATE", EventUtils.getEventTimestamp(reindexingEvent));
        addPathFields(fields, paths);
        addParentAndAncestorFields(fields, paths, rawCategoryIds, validCategories);
        addCategoryFields(fields, paths, validCategories);
        addPrimaryHierarchy(buildPrimaryHierarchy(reindexingEvent), fields);

        NodeResourceDto dto = new NodeResourceDto();
        dto.setResourceId(nodeResource.getId());
        dto.setIndexName(elasticsearchProperties.getIndexName());
        dto.setFields(fields);
        return dto;
    }

    private void addPathFields(Map<String, Object> fields, Set<Path> paths) {
        // Runs for each path on every document, so an unmapped namespace is warned about again in
        // each chunk that contains it.
        paths.forEach(this::reportUnmappedElements);

        // PATH uses the configured prefixes and UNPREFIXED_PATH the form without them; both are
        // sets, so paths rendering to the same string are stored once.
        fields.put("PATH", paths.stream()
                .map(path -> path.asString(prefixNamespaceConfig.prefixUriMapper()))
                .collect(Collectors.toSet()));
        fields.put("UNPREFIXED_PATH", paths.stream()
                .map(Path::asStringNoPrefix)
                .collect(Collectors.toSet()));
    }

    // Logs and counts path elements whose namespace has no prefix mapping.
    private void reportUnmappedElements(Path path)
    {
        // An element counts as unmapped when the mapper returns null for its namespace URI; each
        // such element is logged and, when metrics are set, counted once per occurrence.
        PrefixUriMapper prefixUriMapper = prefixNamespaceConfig.prefixUriMapper();
        path.getNodeMetadata().stream()
                .filter(element -> prefixUriMapper.getUriMapping(element.getUri()) == null)
                .forEach(element -> {
                    LOGGER.warn("No prefix mapping for namespace {}; path element {} is indexed without its prefix",
                            element.getUri(), element.getName());
                    if (reindexingMetrics != null)
                    {
                        reindexingMetrics.reindexUnresolvedNamespace(element.getUri());
                    }
                });
    }

    /**
     * Keeps only those category ids from the node's own properties that some category path ends
     * under. Example: raw ids {A, B} with one category path whose last element has parent A gives
     * {A}, and B is dropped.
     */
    private Set<String> resolveValidCategories(Set<Path> paths, Set<String> rawCategoryIds) {
        Set<String> resolvedCategoryIds = paths.stream()
                .filter(this::isCategoryPath)
                .map(path -> path.getNodeMetadata().getLast().getParentUuid())
                .filter(Objects::nonNull)
                .collect(Collectors.toSet());

        return rawCategoryIds.stream()
                .filter(resolvedCategoryIds::contains)
                .collect(Collectors.toSet());
    }

    private void addParentAndAncestorFields(Map<String, Object> fields, Set<Path> paths,
            Set<String> rawCategoryIds, Set<String> validCategories) 
    {
        // PARENT holds the last element's parent of each non-empty path, minus every raw category
        // id, with the valid categories added back. Example: last parents P and A, raw {A, B},
        // valid {A} gives {P, A}; B, raw but not valid, never appears.
        Set<String> parents = Stream.concat(
                paths.stream()
                        .map(Path::getNodeMetadata)
                        .filter(Predicate.not(Collection::isEmpty))
                        .map(nodeMetadata -> nodeMetadata.getLast().getParentUuid())
                        .filter(uuid -> !rawCategoryIds.contains(uuid)),
                        validCategories.stream()
                ).collect(Collectors.toSet());
        fields.put("PARENT", parents);

        // Collects every element's parent along non-category paths, again excluding raw category
        // ids, so category ids never appear as standard ancestors.
        Set<String> standardAncestors = paths.stream()
                .filter(Predicate.not(this::isCategoryPath))
                .flatMap(this::extractAncestorsFromPath)
                .filter(uuid -> !rawCategoryIds.contains(uuid))
                .collect(Collectors.toSet());
        fields.put("STANDARD_ANCESTOR", standardAncestors);
    }

    private void addCategoryFields(Map<String, Object> fields, Set<Path> paths, Set<String> validCategories) {
        // Unlike the standard ancestors, these parent ids are not filtered against the raw
        // category ids.
        Set<String> categoryAncestors = paths.stream()
                .filter(this::isCategoryPath)
                .flatMap(this::extractAncestorsFromPath)
                .collect(Collectors.toSet());
        fields.put("CATEGORY_ANCESTOR", categoryAncestors);
        // The category property is rewritten with only the valid ids, under the field name the
        // translator encodes for cm:categories.
        fields.put(AlfrescoQualifiedNameTranslator.encode("cm:categories"), validCategories);
    }

    private List<String> buildPrimaryHierarchy(ReindexingEvent reindexingEvent) {
        // Collects each element's parent along the primary path, drops nulls and reverses.
        // Example: parents [R, F] become [F, R], so the last element's parent, the one PARENT uses
        // for a path, comes first.
        List<String> primaryHierarchy = reindexingEvent.getPrimaryPath().getNodeMetadata().stream()
            .map(ChildAssocMetaData::getParentUuid)
            .filter(Objects::nonNull)
            .collect(Collectors.toList());
        Collections.reverse(primaryHierarchy);
        return primaryHierarchy;
    }

    private boolean isCategoryPath(Path path) {
        // A path counts as a category path only when its prefixed string contains this segment, so
        // the test depends on the mapper rendering the cm prefix.
        return path.asString(prefixNamespaceConfig.prefixUriMapper()).contains("/cm:categoryRoot/cm:generalclassifiable/");
    }

    private Stream<String> extractAncestorsFromPath(Path path) {
        // Unlike buildPrimaryHierarchy, null parent ids are not removed here.
        return path.getNodeMetadata().stream()
                .map(ChildAssocMetaData::getParentUuid);
    }

    @Override
    public void open(ExecutionContext executionContext) throws ItemStreamException {
        // Keeps the context for the reindexingStartTime lookups in write.
        this.executionContext = executionContext;
    }

    /**
     * Saves nothing, so the counters are not carried in the execution context.
     */
    @Override
    public void update(ExecutionContext executionContext) throws ItemStreamException {

    }

    @Override
    public void close() throws ItemStreamException {
        // Empty after a previous close or if no chunk was written, so nothing is logged twice.
        if (!counters.isEmpty()) {
            LOGGER.info("Total number of updated nodes with Path (includes retried items) {} ", counters.getOrDefault("INDEX_COUNTER", 0L));
            LOGGER.info("Total number of nodes with failed Path update (includes retried items) {} ", counters.getOrDefault("FAILED_COUNTER", 0L));
            // reset counters
            counters.clear();
        }
    }

    /**
     * Adds nothing for a null or empty hierarchy; otherwise stores the list and its first entry as
     * PRIMARYPARENT.
     */
    private void addPrimaryHierarchy(List<String> primaryHierarchy, Map<String, Object> fields) {
        Optional.ofNullable(primaryHierarchy)
            .filter(Predicate.not(Collection::isEmpty))
            .ifPresent(hierarchy -> {
                fields.put("primaryHierarchy", hierarchy);
                hierarchy.stream()
                    .findFirst()
                    .ifPresent(primaryParent -> fields.put("PRIMARYPARENT", primaryParent));
            });
    }
}
