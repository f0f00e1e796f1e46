/*
 * Drops any event whose node carries an aspect listed in FilteringConfig. Returning null from an
 * ItemProcessor tells Spring Batch to filter the item out, so the event goes no further.
 */
package org.alfresco.reindexing.processors;

import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import org.alfresco.indexing.shared.config.FilteringConfig;
import org.alfresco.reindexing.model.ReindexingEvent;
import org.alfresco.repo.event.v1.model.DataAttributes;
import org.alfresco.repo.event.v1.model.NodeResource;
import org.springframework.batch.infrastructure.item.ItemProcessor;

public class ReindexEventNodeAspectFilterProcessor  implements ItemProcessor<ReindexingEvent, ReindexingEvent>
{

    private final FilteringConfig filteringConfig;

    public ReindexEventNodeAspectFilterProcessor(FilteringConfig filteringConfig)
    {
        this.filteringConfig = filteringConfig;
    }

    @Override
    public ReindexingEvent process(ReindexingEvent reindexingEvent) throws Exception
    {
        // The event passes through unchanged when hasAllowedAspects is true and becomes null
        // otherwise.
        return Optional.of(reindexingEvent)
                .filter(this::hasAllowedAspects)
                .orElse(null);
    }

    private boolean hasAllowedAspects(ReindexingEvent reindexingEvent)
    {
        // noneMatch is true on an empty stream, so a node with no aspects is kept. For example,
        // aspects {cm:titled} with cm:titled configured yields false, and the event is dropped.
        return Stream.of(reindexingEvent)
                .map(ReindexingEvent::getData)
                .map(DataAttributes::getResource)
                .map(ReindexEventNodeAspectFilterProcessor::getAspectNames)
                .flatMap(Set::stream)
                .noneMatch(filteringConfig::containsNodeAspect);
    }

    private static Set<String> getAspectNames(NodeResource nodeResource)
    {
        // Null aspect names are treated as an empty set, so such a node is kept rather than
        // failing.
        return Optional.of(nodeResource)
                       .map(NodeResource::getAspectNames)
                       .orElseGet(Set::of);
    }

}
