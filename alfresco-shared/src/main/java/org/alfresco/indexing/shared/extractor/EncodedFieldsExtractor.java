/*
 * Single-method contract turning a repository event into an EncodedFields set.
 */
package org.alfresco.indexing.shared.extractor;

import org.alfresco.repo.event.v1.model.RepoEvent;

@FunctionalInterface
public interface EncodedFieldsExtractor {
    EncodedFields extract(RepoEvent<?> event);
}
