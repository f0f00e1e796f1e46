/*
 * Turns an epoch-millisecond commit time into a UTC yyyyMMddHHmm string and drops seconds and
 * milliseconds. For example, 0 ms becomes 197001010000.
 */
package org.alfresco.reindexing.util;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;

public final class ReindexTimeFormatter {

    private static final DateTimeFormatter PATTERN =
        DateTimeFormatter.ofPattern("yyyyMMddHHmm");

    private ReindexTimeFormatter() {}

    public static String formatCommitTimeMs(long commitTimeMs) {
        return Instant.ofEpochMilli(commitTimeMs)
                       .atZone(ZoneOffset.UTC)
                       .toLocalDateTime()
                       .truncatedTo(ChronoUnit.MINUTES)
                       .format(PATTERN);
    }
}
