/*
 * Builds Spring Batch partition contexts that split min..max into gridSize contiguous slices keyed
 * partition-0, partition-1 and onward. The with-methods set optional formatters, the step unit and
 * the item reader name, and must be called before buildMap. buildMap calls build once per index,
 * and each context gets from, to and itemReader entries.
 */
package org.alfresco.reindexing.config.partitioning.partitioner;

import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.springframework.batch.infrastructure.item.ExecutionContext;

public class ExecutionContextBuilder {

    private final int gridSize;
    private final long min;
    private final long max;
    private Optional<Function<Long, Object>> fromFormatter = Optional.empty();
    private Optional<Function<Long, Object>> toFormatter = Optional.empty();
    private long unit = 1L;
    private String itemReader;

    private static final String PARTITION_KEY = "partition-";

    ExecutionContextBuilder(int gridSize, long min, long max) {
        this.gridSize = gridSize;
        this.min = min;
        this.max = max;
    }

    /**
     * A gridSize of zero or below gives an empty range, so the map is empty and build, with its
     * division by gridSize, never runs.
     */
    public Map<String, ExecutionContext> buildMap() {
        return IntStream.range(0, gridSize)
                .boxed()
                .collect(Collectors.toMap(i -> PARTITION_KEY + i, this::build));
    }

    private ExecutionContext build(int i) {
        ExecutionContext executionContext = new ExecutionContext();

        final Long count = max - min;
        // Integer division drops the remainder, which the last slice absorbs; for example, min 0,
        // max 10 and gridSize 3 give the slices 0..2, 3..5 and 6..10.
        final Long partitionCount = count / gridSize;

        final long from = min + (i * partitionCount);
        final long to;
        // the last partition also covers the remainder up to max
        if (i == (gridSize - 1)) {
            to = max;
        } else {
            // Subtracting unit ends this slice one unit before the next slice starts, so the
            // inclusive bounds do not overlap.
            to = min + ((i + 1) * partitionCount) - unit;
        }

        // With no formatter set, the raw long bound is stored.
        executionContext.put("from", fromFormatter.map(f -> f.apply(from)).orElse(from));
        executionContext.put("to", toFormatter.map(f -> f.apply(to)).orElse(to));
        executionContext.put("itemReader", itemReader);

        return executionContext;
    }

    public ExecutionContextBuilder withFromFormatter(Function<Long, Object> formatter) {
        fromFormatter = Optional.ofNullable(formatter);
        return this;
    }

    public ExecutionContextBuilder withToFormatter(Function<Long, Object> formatter) {
        toFormatter = Optional.ofNullable(formatter);
        return this;
    }

    public ExecutionContextBuilder withUnit(long unit) {
        this.unit = unit;
        return this;
    }

    public ExecutionContextBuilder withItemReader(String itemReaderBeanName) {
        this.itemReader = itemReaderBeanName;
        return this;
    }
}
