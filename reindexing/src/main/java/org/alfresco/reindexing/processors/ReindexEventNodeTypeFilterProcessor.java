/*
 * Keeps only events whose node type FilteringConfig does not list. Any other event becomes null,
 * which Spring Batch treats as filtered out.
 */
package org.alfresco.reindexing.processors;

import java.util.Optional;

import org.alfresco.indexing.shared.config.FilteringConfig;
import org.alfresco.reindexing.model.ReindexingEvent;
import org.alfresco.repo.event.v1.model.DataAttributes;
import org.alfresco.repo.event.v1.model.NodeResource;
import org.springframework.batch.infrastructure.item.ItemProcessor;

public class ReindexEventNodeTypeFilterProcessor implements ItemProcessor<ReindexingEvent, ReindexingEvent>
{

    private final FilteringConfig filteringConfig;

    public ReindexEventNodeTypeFilterProcessor(FilteringConfig filteringConfig)
    {
        this.filteringConfig = filteringConfig;
    }

    @Override
    public ReindexingEvent process(ReindexingEvent reindexingEvent) throws Exception
    {
        return Optional.of(reindexingEvent)
                       .filter(this::hasAllowedType)
                       .orElse(null);
    }

    private boolean hasAllowedType(ReindexingEvent reindexingEvent)
    {
        // Missing data, a missing resource or a null node type all give an empty Optional, so such
        // an event is dropped just like one with an excluded type.
        return Optional.of(reindexingEvent)
                .map(ReindexingEvent::getData)
                .map(DataAttributes::getResource)
                .map(NodeResource::getNodeType)
                .filter(filteringConfig::doesntContainNodeType)
                .isPresent();
    }

}
