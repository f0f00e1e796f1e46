/*
 * Immutable record of one failed bulk item: document id, error type, reason.
 */
package org.alfresco.indexing.shared.model;

public record BulkItemFailure(String documentId, String errorType, String errorReason) {
}
