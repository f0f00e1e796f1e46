/*
 * Unchecked exception with only a message; it extends RuntimeException, not
 * LiveIndexingRuntimeException.
 */
package org.alfresco.indexing.shared.exception;

public class ElasticsearchUnexpectedException extends RuntimeException {
    public ElasticsearchUnexpectedException(String message) {
        super(message);
    }
}
