/*
 * Spring Batch writer that maps each chunk of reindexing events to transform-request JSON, sends
 * the results to the queue in one transacted bulk call and records how many were sent under the
 * module name "content". The failure count it records is always zero.
 */
package org.alfresco.reindexing.writers;

import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.alfresco.reindexing.model.ReindexingEvent;
import org.alfresco.reindexing.util.BulkJmsSender;
import org.alfresco.reindexing.util.ReindexingEventToStringMapper;
import org.springframework.batch.infrastructure.item.Chunk;
import org.springframework.batch.infrastructure.item.ItemWriter;

@Slf4j
@RequiredArgsConstructor
public class ContentTransformEventWriter implements ItemWriter<ReindexingEvent> {

    private final BulkJmsSender bulkJmsSender;
    private final ReindexingEventToStringMapper reindexingEventToStringMapper;
    private final ChunkWriteMetricsAccumulator writeMetricsAccumulator;

    @Override
    public void write(Chunk<? extends ReindexingEvent> chunk) throws Exception {
        List<String> transformRequests = reindexingEventToStringMapper.create(chunk.getItems());
        long sentCount = transformRequests.size();
        bulkJmsSender.send(transformRequests);
        // The count is recorded only after send returns, so a JMSException leaves this chunk
        // unrecorded. Events the mapper dropped are not counted as failures.
        writeMetricsAccumulator.recordCount("content", sentCount, 0L);
        if (log.isDebugEnabled()) {
            log.debug("Transform events sent: {}", sentCount);
        }
    }
}
