package org.alfresco.reindexing.writers;

import org.jspecify.annotations.NonNull;
import org.springframework.batch.infrastructure.item.Chunk;
import org.springframework.batch.infrastructure.item.ExecutionContext;
import org.springframework.batch.infrastructure.item.ItemStream;
import org.springframework.batch.infrastructure.item.ItemStreamException;
import org.springframework.batch.infrastructure.item.ItemStreamWriter;
import org.springframework.batch.infrastructure.item.ItemWriter;

/**
 * Decorator around an {@link ItemWriter} that adds metrics tracking and stream lifecycle delegation.
 * Calculates the duration of the delegate's write method and passes it to a
 * {@link ChunkWriteMetricsAccumulator}.
 * <p>
 * Also implements {@link ItemStream} and delegates {@code open()}, {@code update()} and
 * {@code close()} to the wrapped writer when it implements {@link ItemStream}.
 */
public class MetricsTrackingItemWriter<T> implements ItemStreamWriter<T>
{
    private final ItemWriter<T> delegate;
    private final ChunkWriteMetricsAccumulator writeMetricsAccumulator;
    private final String module;

    public MetricsTrackingItemWriter(ItemWriter<T> delegate,
                                     ChunkWriteMetricsAccumulator writeMetricsAccumulator,
                                     String module) {
        this.delegate = delegate;
        this.writeMetricsAccumulator = writeMetricsAccumulator;
        this.module = module;
    }

    @Override
    public void write(Chunk<? extends T> chunk) throws Exception {
        // nanoTime is monotonic, so the measured duration is not affected by wall-clock changes.
        long startNanos = System.nanoTime();
        delegate.write(chunk);
        long endNanos = System.nanoTime();

        // Integer division truncates; e.g. 1,999,999 ns is recorded as 1 ms.
        long durationMs = (endNanos - startNanos) / 1_000_000;
        // Not reached if the delegate throws, so failed writes record no duration.
        writeMetricsAccumulator.recordDuration(module, durationMs);
    }

    @Override
    public void open(@NonNull ExecutionContext executionContext) throws ItemStreamException
    {
        // Delegates that are not ItemStream get no lifecycle calls; stream methods on such a
        // wrapper do nothing.
        if (delegate instanceof ItemStream stream)
        {
            stream.open(executionContext);
        }
    }

    @Override
    public void update(@NonNull ExecutionContext executionContext) throws ItemStreamException
    {
        if (delegate instanceof ItemStream stream)
        {
            stream.update(executionContext);
        }
    }

    @Override
    public void close() throws ItemStreamException
    {
        if (delegate instanceof ItemStream stream)
        {
            stream.close();
        }
    }
}
