/*
 * Adds a transform status to events whose content ContentTransformSupportService reports as
 * transformable, using TransformStatusExtender. Lombok's @AllArgsConstructor generates the
 * constructor, taking the two fields in declaration order.
 */
package org.alfresco.reindexing.processors;

import java.util.Optional;

import lombok.AllArgsConstructor;

import org.alfresco.indexing.shared.transform.TransformStatusExtender;
import org.alfresco.reindexing.domain.transform.ContentTransformSupportService;
import org.alfresco.reindexing.model.ReindexingEvent;
import org.springframework.batch.infrastructure.item.ItemProcessor;

@AllArgsConstructor
public class ReindexEventTrStatusAdderProcessor implements ItemProcessor<ReindexingEvent, ReindexingEvent>
{
    private final ContentTransformSupportService contentTransformSupportService;
    private final TransformStatusExtender trStatusExtender;

    @Override
    public ReindexingEvent process(ReindexingEvent reindexingEvent)
    {
        // Unsupported content, a null repo event or a null extension result all leave the original
        // event unchanged.
        return Optional.of(reindexingEvent)
                       .filter(contentTransformSupportService::isContentTransformSupported)
                       .map(ReindexingEvent::getRepoEvent)
                       .map(trStatusExtender::extendWithTrStatus)
                       .map(reindexingEvent::withRepoEvent)
                       .orElse(reindexingEvent);
    }

}
