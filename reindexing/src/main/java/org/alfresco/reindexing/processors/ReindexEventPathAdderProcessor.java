/*
 * Adds resolved paths to each event when path indexing is enabled. The primary path comes from the
 * primary parent, standard paths from the primary and secondary parents, and category paths from
 * the categories the resource references. All lookups use the event time. Delete events, or any
 * event while path indexing is off, pass through unchanged.
 */
package org.alfresco.reindexing.processors;

import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.alfresco.database.connector.model.ChildAssocMetaData;
import org.alfresco.database.connector.model.Path;
import org.alfresco.indexing.shared.utils.ResourceTools;
import org.alfresco.reindexing.StandardPathsResolver;
import org.alfresco.reindexing.config.ElasticsearchReindexProperties;
import org.alfresco.reindexing.model.ReindexingEvent;
import org.alfresco.repo.event.v1.model.EventData;
import org.alfresco.repo.event.v1.model.NodeResource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.batch.infrastructure.item.ItemProcessor;

/**
 * A processor that adds paths and category path in the reindexing event.
 */
public class ReindexEventPathAdderProcessor implements ItemProcessor<ReindexingEvent, ReindexingEvent>
{

    private static final Logger LOGGER = LoggerFactory.getLogger(ReindexEventPathAdderProcessor.class);

    private final StandardPathsResolver pathResolver;
    private final ElasticsearchReindexProperties elasticsearchReindexProperties;

    public ReindexEventPathAdderProcessor(StandardPathsResolver pathResolver,
                                          ElasticsearchReindexProperties elasticsearchReindexProperties)
    {
        this.pathResolver = pathResolver;
        this.elasticsearchReindexProperties = elasticsearchReindexProperties;
    }

    @Override
    public ReindexingEvent process(ReindexingEvent item)
    {
        EventData<NodeResource> data = item.getData();
        NodeResource resource = data.getResource();

        // The flag is tested first. sys:deleted events come without parent associations, so they
        // are returned before any path lookup.
        if (!elasticsearchReindexProperties.isPathIndexingEnabled() || resource.getNodeType().equals("sys:deleted"))
        {
            return item;
        }

        LOGGER.debug("Adding paths for {}", resource);

        // Set.of rejects null, so the primary parent and the secondary parent set must be present
        // here.
        Set<ChildAssocMetaData> parents = Sets.union(Set.of(item.getPrimaryParent()), item.getSecondaryParents());
        Path primaryPath = pathResolver.findPrimaryPath(item.getPrimaryParent(), item.getTime());
        Set<Path> standardPaths = pathResolver.findPaths(parents, item.getTime());
        Set<Path> categoryPaths = this.getCategoryPaths(resource, item);
        // Sets.union gives a read-only view in which a path found by both lookups appears once.
        Set<Path> paths = Sets.union(standardPaths, categoryPaths);

        // The rebuilt event holds the repo event, primary path, all paths and database id. The
        // parent associations are not copied into it.
        return ReindexingEvent.builder()
                              .withRepoEvent(item.getRepoEvent())
                              .withPrimaryPath(primaryPath)
                              .withAllPaths(paths)
                              .withNodeDbId(item.getNodeDbId())
                              .build();
    }

    protected Set<Path> getCategoryPaths(NodeResource nodeResource, ReindexingEvent item)
    {
        // A resource without properties has no categories, so no lookup is done.
        if (nodeResource == null || nodeResource.getProperties() == null)
        {
            return Collections.emptySet();
        }

        ChildAssocMetaData primaryParent = item.getPrimaryParent();
        if (primaryParent == null)
        {
            // Category paths are resolved relative to the primary parent, so without it the lookup
            // cannot proceed and the step fails.
            throw new IllegalStateException("Failed to retrieve DB id for node " + nodeResource.getId());
        }

        Set<Path> categoryPaths = new HashSet<>();
        // Each category id is resolved at the event time, and the paths from all categories are
        // merged into one set.
        for (String categoryId : ResourceTools.categoriesForNode(nodeResource))
        {
            Set<Path> paths = pathResolver.findPaths(categoryId, primaryParent, item.getTime());
            categoryPaths.addAll(paths);
        }
        return categoryPaths;
    }
}
