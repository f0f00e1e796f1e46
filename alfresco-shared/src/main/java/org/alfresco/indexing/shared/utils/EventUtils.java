/*
 * Converts an event's time to epoch milliseconds, failing with an IllegalStateException that names
 * the event's class when the time is null.
 */
package org.alfresco.indexing.shared.utils;

import java.time.Instant;
import java.time.chrono.ChronoZonedDateTime;
import java.util.Optional;

import lombok.experimental.UtilityClass;
import lombok.extern.slf4j.Slf4j;

import org.alfresco.repo.event.EventAttributes;

@UtilityClass
@Slf4j
public class EventUtils {
    public static long getEventTimestamp(EventAttributes event) {
        // The instant is taken before conversion, so the zone does not change the result; one
        // second after the epoch in any zone gives 1000.
        return Optional.ofNullable(event.getTime())
                .map(ChronoZonedDateTime::toInstant)
                .map(Instant::toEpochMilli)
                .orElseThrow(() -> {
                    log.trace("Event timestamp is null for: {}", event);
                    return new IllegalStateException(String.format("Incorrect event %s: the time of event is null",
                            event.getClass().getCanonicalName()));
                });
    }
}
