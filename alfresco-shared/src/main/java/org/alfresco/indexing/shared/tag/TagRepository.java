/*
 * Resolves a tag id to its name, where an empty Optional means the id is unknown; being a
 * functional interface, a lambda can serve as an implementation.
 */
package org.alfresco.indexing.shared.tag;

import java.util.Optional;

@FunctionalInterface
public interface TagRepository {

    Optional<String> getTagName(final String tagId);

}
