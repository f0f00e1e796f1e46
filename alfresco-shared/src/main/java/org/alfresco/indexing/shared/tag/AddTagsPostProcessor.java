/*
 * Replaces the raw "cm:taggable" value in a document's encoded fields with a "TAG" field holding
 * human-readable tag names. postProcessFields reads or removes the raw value, tagIds turns it into
 * a stream of id strings, and getTagName resolves each id through the TagRepository. Ids with no
 * name either abort processing or are logged and skipped, depending on failOnMissingTag. All three
 * behaviour flags are fixed at construction.
 */
package org.alfresco.indexing.shared.tag;

import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Stream;

import org.alfresco.indexing.shared.ElasticsearchFieldsPostProcessor;
import org.alfresco.indexing.shared.exception.ElasticsearchUnexpectedException;
import org.alfresco.indexing.shared.extractor.EncodedFields;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AddTagsPostProcessor implements ElasticsearchFieldsPostProcessor {

    private static final Logger LOGGER = LoggerFactory.getLogger(AddTagsPostProcessor.class);

    private final TagRepository tagRepository;
    private final boolean removeTaggableAttribute;
    private final boolean addEmptyTagAttribute;
    private final boolean failOnMissingTag;

    public AddTagsPostProcessor(TagRepository tagRepository) {
        // The single-argument form turns all three flags on: the raw attribute is removed, "TAG"
        // is always written even when empty, and an unknown tag id throws.
        this(tagRepository, true, true, true);
    }

    public AddTagsPostProcessor(TagRepository tagRepository, boolean removeTaggableAttribute, boolean addEmptyTagAttribute, boolean failOnMissingTag) {
        this.tagRepository = Objects.requireNonNull(tagRepository);
        this.removeTaggableAttribute = removeTaggableAttribute;
        this.addEmptyTagAttribute = addEmptyTagAttribute;
        this.failOnMissingTag = failOnMissingTag;
    }

    @Override
    public void postProcessFields(EncodedFields fields) {
        // remove both returns the value and deletes the field, while get leaves "cm:taggable" in
        // the document next to the new "TAG" field.
        final Optional<Object> cmTaggable = removeTaggableAttribute
            ? fields.remove("cm:taggable")
            : fields.get("cm:taggable");

        final List<String> tagNames = cmTaggable
            .map(this::getTagNames)
            .orElse(List.of());

        // With addEmptyTagAttribute off, a node with no resolvable tags gets no "TAG" field at
        // all. With it on, an empty list is written.
        if (addEmptyTagAttribute || !tagNames.isEmpty()) {
            fields.put("TAG", tagNames);
        }
    }

    private List<String> getTagNames(final Object cmTaggable) {
        return tagIds(cmTaggable)
            .map(this::getTagName)
            .filter(Optional::isPresent)
            .map(Optional::get)
            .toList();
    }

    private Stream<String> tagIds(final Object cmTaggable) {
        // Elements of a collection that are not strings are dropped without a warning, so ["a", 5]
        // yields only "a".
        if (cmTaggable instanceof Collection) {
            return ((Collection<?>) cmTaggable).stream()
                .filter(String.class::isInstance)
                .map(String.class::cast);
        } else if (cmTaggable instanceof String) {
            return Stream.of(cmTaggable).map(String.class::cast);
        }

        // Any other value type, for example a Map or a Number, aborts the whole post-processing
        // call.
        throw new UnsupportedOperationException("Unexpected `cm:taggable` type `" + cmTaggable.getClass() + "`");
    }

    private Optional<String> getTagName(final String tagId) {
        final Optional<String> tagName = this.tagRepository.getTagName(tagId);
        // Returning the empty Optional, rather than throwing, lets getTagNames filter the id out
        // when failures are tolerated.
        if (tagName.isEmpty()) {
            if (failOnMissingTag) {
                throw new ElasticsearchUnexpectedException("Failed to find tag name for id: %s".formatted(tagId));
            } else {
                LOGGER.warn("Couldn't find tag name for `{}`. Skipping it.", tagId);
            }
        }

        return tagName;
    }
}
