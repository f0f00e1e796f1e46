package org.alfresco.database.connector.model;

/**
 * The earliest and latest transaction commit time, in epoch milliseconds.
 */
public record TransactionCommitTimeRange(long minCommitTimeMs, long maxCommitTimeMs)
{
}
