/*
 * Unchecked live-indexing exception that carries a message and the IOException that caused it.
 */
package org.alfresco.indexing.shared.exception;

import java.io.IOException;

public class ElasticsearchInfrastructureException extends LiveIndexingRuntimeException {
    public ElasticsearchInfrastructureException(String message, IOException e) {
        super(message, e);
    }
}
