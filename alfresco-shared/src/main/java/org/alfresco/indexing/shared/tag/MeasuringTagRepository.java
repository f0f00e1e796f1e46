/*
 * Wraps another TagRepository and measures it with Micrometer: every getTagName call is timed, and
 * calls that throw a RuntimeException are also counted. Both meters are registered once in the
 * constructor, named from a common prefix followed by "timer" and "fails".
 */
package org.alfresco.indexing.shared.tag;

import io.micrometer.core.instrument.Counter;
import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.Timer;

import java.util.Objects;
import java.util.Optional;

public class MeasuringTagRepository implements TagRepository {

    private final TagRepository repoToMeasure;
    private final Timer executionTimer;
    private final Counter failCounter;

    public MeasuringTagRepository(TagRepository repoToMeasure, final MeterRegistry meterRegistry) {
        // The default prefix gives the meter names "alfresco.indexing.get.tag.name.timer" and
        // "alfresco.indexing.get.tag.name.fails".
        this(repoToMeasure, meterRegistry, "alfresco.indexing.get.tag.name.");
    }

    public MeasuringTagRepository(TagRepository repoToMeasure, final MeterRegistry meterRegistry, final String metricNamePrefix) {
        this.repoToMeasure = Objects.requireNonNull(repoToMeasure);

        Objects.requireNonNull(meterRegistry);
        Objects.requireNonNull(metricNamePrefix);

        this.executionTimer = meterRegistry.timer(metricNamePrefix + "timer");
        this.failCounter = meterRegistry.counter(metricNamePrefix + "fails");
    }

    @Override
    public Optional<String> getTagName(final String tagId) {
        try {
            return executionTimer.record(() -> repoToMeasure.getTagName(tagId));
        } catch (RuntimeException ex) {
            failCounter.increment();
            throw ex;
        }
    }

}
