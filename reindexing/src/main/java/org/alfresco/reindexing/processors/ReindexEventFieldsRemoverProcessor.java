/*
 * Strips the field names listed in FilteringConfig from each event's repo event.
 * RepoEventCloneUtils.withFilteredProps produces the filtered repo event, and withRepoEvent puts
 * it into a new reindexing event.
 */
package org.alfresco.reindexing.processors;

import java.util.List;
import java.util.Optional;

import org.alfresco.indexing.shared.config.FilteringConfig;
import org.alfresco.indexing.shared.utils.RepoEventCloneUtils;
import org.alfresco.reindexing.model.ReindexingEvent;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.batch.infrastructure.item.ItemProcessor;

public class ReindexEventFieldsRemoverProcessor implements ItemProcessor<ReindexingEvent, ReindexingEvent>
{
    private static final Logger LOGGER = LoggerFactory.getLogger(ReindexEventFieldsRemoverProcessor.class);

    private final List<String> fieldsToBeRemoved;

    public ReindexEventFieldsRemoverProcessor(FilteringConfig filteringConfig)
    {
        // The field list is read once, at construction, and logged.
        this.fieldsToBeRemoved = filteringConfig.getFields();
        LOGGER.info("These fields will be removed:: {} ", fieldsToBeRemoved);
    }

    @Override
    public ReindexingEvent process(ReindexingEvent reindexingEvent) throws Exception
    {
        // Optional.of throws on a null item. When the item has no repo event, or the filtering
        // yields null, the original event is returned unchanged.
        return Optional.of(reindexingEvent)
                       .map(ReindexingEvent::getRepoEvent)
                       .map(repoEvent -> RepoEventCloneUtils.withFilteredProps(repoEvent, fieldsToBeRemoved))
                       .map(reindexingEvent::withRepoEvent)
                       .orElse(reindexingEvent);
    }
}
