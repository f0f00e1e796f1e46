/*
 * The builder pairs a page query, chosen by one of three static factories, with settings from
 * chained setters. build() wraps them in a counting Spring Batch reader. The reader holds one page
 * in a deque and hands nodes out one by one. It asks for the next page only when the deque is
 * empty and the last page was full, passing the last node handed out as the cursor. Page-read
 * failures go to the optional listener before being rethrown. The name must be set before build(),
 * because it keys the item count the reader saves for restarts.
 */
package org.alfresco.reindexing.readers;

import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.function.BiFunction;

import org.alfresco.database.connector.AlfrescoMetadataRepository;
import org.alfresco.database.connector.model.AlfrescoNode;
import org.springframework.batch.infrastructure.item.ItemStreamReader;
import org.springframework.batch.infrastructure.item.support.AbstractItemCountingItemStreamItemReader;

/**
 * Builds readers of {@link AlfrescoNode}s that read the repository database page by page. Each page
 * starts just after the last node of the previous one, so a page never repeats or skips a node;
 * a restart reads again from the start of the range up to the saved item count.
 */
public class AlfrescoPagingItemReaderBuilder {

    /** Reads the page that follows the given node (null for the first page) of the given size. */
    private final BiFunction<AlfrescoMetadataRepository, PageRequest, List<AlfrescoNode>> pageQuery;
    private String name;
    private AlfrescoMetadataRepository metadataRepository;
    /**
     * The page size is also the end test: a page shorter than this marks the last page.
     */
    private int pageSize = 100;
    private PageReadFailureListener pageReadFailureListener;

    /**
     * last is null only for the first page after open.
     */
    private record PageRequest(AlfrescoNode last, int size) {
    }

    private AlfrescoPagingItemReaderBuilder(BiFunction<AlfrescoMetadataRepository, PageRequest, List<AlfrescoNode>> pageQuery) {
        this.pageQuery = pageQuery;
    }

    /**
     * Nodes with fromId <= id < toId.
     */
    public static AlfrescoPagingItemReaderBuilder forReadingById(long fromId, long toId) {
        // Example: fromId 1, toId 21 and page size 10. The first query starts at 1. If its last
        // node has id 10, the next query starts at 11, so gaps in the ids need no handling.
        return new AlfrescoPagingItemReaderBuilder((repository, request) -> repository.getNodesByIdRange(
                request.last() == null ? fromId : request.last().getId() + 1, toId, request.size()));
    }

    /**
     * Nodes whose transaction committed in [from, to), both read as UTC.
     */
    public static AlfrescoPagingItemReaderBuilder forTimestampRange(LocalDateTime from, LocalDateTime to) {
        // Both bounds are converted with a fixed UTC offset, so the JVM time zone never shifts the
        // range.
        long fromMs = from.toInstant(ZoneOffset.UTC).toEpochMilli();
        long toMs = to.toInstant(ZoneOffset.UTC).toEpochMilli();
        // After the first page, the cursor is the pair of the last node's commit time and id. The
        // first query passes Long.MIN_VALUE as the id, which lies below any id, so the id part
        // excludes nothing at fromMs.
        return new AlfrescoPagingItemReaderBuilder((repository, request) -> request.last() == null
                ? repository.getNodesByCommitTimeRange(fromMs, Long.MIN_VALUE, toMs, request.size())
                : repository.getNodesByCommitTimeRange(request.last().getTimestamp(), request.last().getId(), toMs, request.size()));
    }

    /**
     * The repository descriptor nodes.
     */
    public static AlfrescoPagingItemReaderBuilder forSchema() {
        // Descriptor nodes are paged by id from 0, with no upper bound.
        return new AlfrescoPagingItemReaderBuilder((repository, request) -> repository.getRepositoryDescriptorNodes(
                request.last() == null ? 0 : request.last().getId() + 1, request.size()));
    }

    public AlfrescoPagingItemReaderBuilder name(String name) {
        this.name = name;
        return this;
    }

    public AlfrescoPagingItemReaderBuilder metadataRepository(AlfrescoMetadataRepository metadataRepository) {
        this.metadataRepository = metadataRepository;
        return this;
    }

    public AlfrescoPagingItemReaderBuilder pageSize(int pageSize) {
        this.pageSize = pageSize;
        return this;
    }

    public AlfrescoPagingItemReaderBuilder pageReadFailureListener(PageReadFailureListener pageReadFailureListener) {
        this.pageReadFailureListener = pageReadFailureListener;
        return this;
    }

    public ItemStreamReader<AlfrescoNode> build() {
        AbstractItemCountingItemStreamItemReader<AlfrescoNode> reader = new AbstractItemCountingItemStreamItemReader<>() {
            // The current page, drained front to back.
            private final Deque<AlfrescoNode> page = new ArrayDeque<>();
            // The last node returned, which is the cursor for the next page query. At the end of
            // input it becomes null, but no further query follows, because exhausted is then true.
            private AlfrescoNode last;
            // Set when a page comes back shorter than pageSize. It saves the extra query that
            // would return nothing.
            private boolean exhausted;

            @Override
            protected AlfrescoNode doRead() {
                // Example: page size 100 and 250 nodes give pages of 100, 100 and 50. The short
                // page sets exhausted, and once it is drained poll returns null, which ends the
                // input. With exactly 200 nodes, a third query returns an empty page and ends the
                // input the same way.
                if (page.isEmpty() && !exhausted) {
                    readPage();
                }
                last = page.poll();
                return last;
            }

            private void readPage() {
                List<AlfrescoNode> nodes;
                try {
                    nodes = pageQuery.apply(metadataRepository, new PageRequest(last, pageSize));
                } catch (RuntimeException exception) {
                    if (pageReadFailureListener != null) {
                        pageReadFailureListener.onPageReadFailure(name, exception);
                    }
                    throw exception;
                }
                page.addAll(nodes);
                // An empty result also sets this flag, so the reader never repeats a query that
                // found nothing.
                exhausted = nodes.size() < pageSize;
            }

            @Override
            protected void doOpen() {
                // All cursor state is reset, so a reopened reader starts again at the start of the
                // range. On restart, the counting base class then skips up to the saved item
                // count.
                page.clear();
                last = null;
                exhausted = false;
            }

            @Override
            protected void doClose() {
                // Only the page is dropped. The last node and the exhausted flag are reset by
                // doOpen.
                page.clear();
            }
        };
        // The name prefixes the keys under which the base class saves the read count in the
        // execution context.
        reader.setName(name);
        return reader;
    }
}
