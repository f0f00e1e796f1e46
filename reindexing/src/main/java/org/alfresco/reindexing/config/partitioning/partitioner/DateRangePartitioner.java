/*
 * Splits the configured from/to time window into gridSize partitions for the
 * reindexByDateItemReader bean. Both bounds become UTC epoch seconds, and ExecutionContextBuilder
 * slices them in 60-second units. Each bound is then rendered as an ISO date-time, snapped to the
 * start or the end of its minute.
 */
package org.alfresco.reindexing.config.partitioning.partitioner;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Map;

import org.alfresco.reindexing.config.ElasticsearchReindexProperties;
import org.springframework.batch.core.partition.Partitioner;
import org.springframework.batch.infrastructure.item.ExecutionContext;
import org.springframework.beans.factory.annotation.Autowired;

public class DateRangePartitioner implements Partitioner {

    private final ElasticsearchReindexProperties properties;

    @Autowired
    public DateRangePartitioner(ElasticsearchReindexProperties properties) {
        this.properties = properties;
    }

    @Override
    public Map<String, ExecutionContext> partition(int gridSize) {
        final long min = properties.getFromTime().toEpochSecond(ZoneOffset.UTC);
        final long max = properties.getToTime().toEpochSecond(ZoneOffset.UTC);
        // Example: a window from 00:00 to 01:00 with gridSize 2 gives partition-0 from 00:00:00 to
        // 00:29:59.999999999 and partition-1 from 00:30:00 to 01:00:59.999999999.
        return new ExecutionContextBuilder(gridSize, min, max)
                .withFromFormatter(from -> epochSecondToUtcDateTime(from).withNano(0).withSecond(0).format(DateTimeFormatter.ISO_DATE_TIME))
                .withToFormatter(to -> epochSecondToUtcDateTime(to).withNano(999999999).withSecond(59).format(DateTimeFormatter.ISO_DATE_TIME))
                .withUnit(60L)
                .withItemReader("reindexByDateItemReader")
                .buildMap();
    }

    private LocalDateTime epochSecondToUtcDateTime(long epochSeconds) {
        return LocalDateTime.ofInstant(Instant.ofEpochSecond(epochSeconds), ZoneOffset.UTC);
    }
}
