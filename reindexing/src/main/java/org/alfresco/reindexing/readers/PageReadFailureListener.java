package org.alfresco.reindexing.readers;

/**
 * Told when a reader built by {@link AlfrescoPagingItemReaderBuilder} fails to read a page from the
 * repository database; the failure is rethrown afterwards.
 */
public interface PageReadFailureListener {

    /**
     * readerName is the name given to the builder.
     */
    void onPageReadFailure(String readerName, Exception exception);
}
