package org.alfresco.reindexing;

/**
 * Names of the diagnostic reindexing jobs.
 */
public final class ReindexingJobNames {

    /**
     * Query-only job that reports the transaction date range from the Alfresco database.
     */
    public static final String SHOW_TRANSACTION_DATE_RANGE = "showTransactionDateRange";

    /**
     * Query-only job that reports the node ID range from the Alfresco database.
     */
    public static final String SHOW_NODE_ID_RANGE = "showNodeIdRange";

    /**
     * Holds constants only and is never instantiated.
     */
    private ReindexingJobNames() {
    }
}
