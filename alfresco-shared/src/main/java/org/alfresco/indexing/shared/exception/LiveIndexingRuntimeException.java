/*
 * Base unchecked exception of this package, built from a message alone or a message with its
 * cause.
 */
package org.alfresco.indexing.shared.exception;

public class LiveIndexingRuntimeException extends RuntimeException {
    public LiveIndexingRuntimeException(String message) {
        super(message);
    }

    public LiveIndexingRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }
}
