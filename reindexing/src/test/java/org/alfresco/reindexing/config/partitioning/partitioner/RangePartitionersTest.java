package org.alfresco.reindexing.config.partitioning.partitioner;

import static org.assertj.core.api.Assertions.assertThat;

import java.time.LocalDateTime;
import java.util.Map;

import org.alfresco.reindexing.config.ElasticsearchReindexProperties;
import org.junit.jupiter.api.Test;
import org.springframework.batch.infrastructure.item.ExecutionContext;

class RangePartitionersTest {

    /**
     * JUnit makes a new instance per test by default, so the setters of one test don't reach
     * another.
     */
    private final ElasticsearchReindexProperties properties = new ElasticsearchReindexProperties();

    @Test
    void idRangesMeetWithoutOverlapAndTheLastTakesTheRemainder() {
        properties.setFromId(1);
        properties.setToId(21);

        // (21 - 1) / 3 = 6 ids per partition: 1-6 and 7-12, and the last takes the rest, 13-21, 9
        // ids.
        Map<String, ExecutionContext> partitions = new IdRangePartitioner(properties).partition(3);

        assertThat(partitions).hasSize(3);
        // Both ends are inclusive, and each range starts one above the previous end.
        assertRange(partitions.get("partition-0"), 1L, 6L, "reindexByIdsItemReader");
        assertRange(partitions.get("partition-1"), 7L, 12L, "reindexByIdsItemReader");
        assertRange(partitions.get("partition-2"), 13L, 21L, "reindexByIdsItemReader");
    }

    @Test
    void dateRangesAreWholeMinutesAndTheLastEndsInTheMinuteOfToTime() {
        // 600 seconds in 3 partitions of 200 seconds: the edges fall within a minute and are moved to its bounds.
        properties.setFromTime(LocalDateTime.parse("2024-01-01T10:00"));
        properties.setToTime(LocalDateTime.parse("2024-01-01T10:10"));

        Map<String, ExecutionContext> partitions = new DateRangePartitioner(properties).partition(3);

        assertThat(partitions).hasSize(3);
        // Each end is the last nanosecond before the next start, so no instant falls in two
        // partitions. 10:03:20 is moved back to 10:03:00.
        assertRange(partitions.get("partition-0"), "2024-01-01T10:00:00", "2024-01-01T10:02:59.999999999", "reindexByDateItemReader");
        assertRange(partitions.get("partition-1"), "2024-01-01T10:03:00", "2024-01-01T10:05:59.999999999", "reindexByDateItemReader");
        // The last ends at the close of toTime's minute, so all of 10:10 is included.
        assertRange(partitions.get("partition-2"), "2024-01-01T10:06:00", "2024-01-01T10:10:59.999999999", "reindexByDateItemReader");
    }

    /**
     * Equality is checked on Object, so the stored type matters: Long for ids, text for dates.
     */
    private static void assertRange(ExecutionContext context, Object from, Object to, String itemReader) {
        assertThat(context.get("from")).isEqualTo(from);
        assertThat(context.get("to")).isEqualTo(to);
        assertThat(context.get("itemReader")).isEqualTo(itemReader);
    }
}
