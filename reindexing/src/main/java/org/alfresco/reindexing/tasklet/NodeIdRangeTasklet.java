/*
 * Reads the lowest and highest node ID from the metadata repository and logs them as a report,
 * with ready-to-copy arguments for a reindexByIds run. It runs as a single-call Spring Batch
 * tasklet step. When the repository returns no range, the step fails with an IllegalStateException
 * and nothing is logged.
 */
package org.alfresco.reindexing.tasklet;

import lombok.extern.slf4j.Slf4j;

import org.alfresco.database.connector.AlfrescoMetadataRepository;
import org.alfresco.database.connector.model.NodeIdRange;
import org.springframework.batch.core.scope.context.ChunkContext;
import org.springframework.batch.core.step.StepContribution;
import org.springframework.batch.core.step.tasklet.Tasklet;
import org.springframework.batch.infrastructure.repeat.RepeatStatus;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class NodeIdRangeTasklet implements Tasklet {

    private final AlfrescoMetadataRepository metadataRepository;

    public NodeIdRangeTasklet(AlfrescoMetadataRepository metadataRepository) {
        this.metadataRepository = metadataRepository;
    }

    @Override
    public RepeatStatus execute(StepContribution contribution, ChunkContext chunkContext) {
        // An empty Optional means the node table has no rows; throwing fails the step instead of
        // printing a meaningless range. For minId 5 and maxId 900, the report prints fromId=5 and
        // toId=901.
        NodeIdRange range = metadataRepository.getNodeIdRange()
                                     .orElseThrow(() -> new IllegalStateException(
                                         "No nodes found in alf_node. Check that spring.datasource.* points at a populated Alfresco database."));

        // The example toId is one past the max, since reindexByIds reads [fromId, toId).
        log.info("""
            
            ============================================================
            Node ID Range Report
            ============================================================
            Node ID range for reindexByIds
              minId: {}
              maxId: {}

            Example usage for reindexByIds:
              --alfresco.reindex.jobName=reindexByIds \\
              --alfresco.reindex.fromId={} \\
              --alfresco.reindex.toId={}

            Note: node IDs are not dense - deleted nodes leave gaps in this range.
            The reader skips them, so the range is safe to use as-is.
            ============================================================
            """,
            range.minNodeId(), range.maxNodeId(),
            range.minNodeId(), range.maxNodeId() + 1);

        // FINISHED tells Spring Batch that the work is done, so execute is not called again.
        return RepeatStatus.FINISHED;
    }
}
