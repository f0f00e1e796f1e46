/*
 * Splits the configured fromId..toId range into gridSize partitions through
 * ExecutionContextBuilder. Raw numeric from and to bounds are stored with the default unit of 1,
 * so adjacent inclusive ID ranges do not overlap, and each context names the
 * reindexByIdsItemReader bean.
 */
package org.alfresco.reindexing.config.partitioning.partitioner;

import java.util.Map;

import org.alfresco.reindexing.config.ElasticsearchReindexProperties;
import org.springframework.batch.core.partition.Partitioner;
import org.springframework.batch.infrastructure.item.ExecutionContext;
import org.springframework.beans.factory.annotation.Autowired;

public class IdRangePartitioner implements Partitioner {

    private final ElasticsearchReindexProperties properties;

    @Autowired
    public IdRangePartitioner(ElasticsearchReindexProperties properties) {
        this.properties = properties;
    }

    @Override
    public Map<String, ExecutionContext> partition(int gridSize) {
        return new ExecutionContextBuilder(gridSize, properties.getFromId(), properties.getToId())
                .withItemReader("reindexByIdsItemReader")
                .buildMap();
    }
}
