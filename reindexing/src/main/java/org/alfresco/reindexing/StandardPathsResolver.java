package org.alfresco.reindexing;

import java.time.ZonedDateTime;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Queue;
import java.util.Set;

import org.alfresco.database.connector.AlfrescoMetadataRepository;
import org.alfresco.database.connector.ChildAssocParams;
import org.alfresco.database.connector.ParentChildAssociationOrdinality;
import org.alfresco.database.connector.model.ChildAssocMetaData;
import org.alfresco.database.connector.model.Path;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds node-to-root paths by walking parent associations breadth-first. Each lookup is made as
 * of nodeTime.
 */
public class StandardPathsResolver
{
    private static final Logger LOGGER = LoggerFactory.getLogger(StandardPathsResolver.class);
    final AlfrescoMetadataRepository metadataRepository;

    public StandardPathsResolver(AlfrescoMetadataRepository metadataRepository)
    {
        this.metadataRepository = metadataRepository;
    }

    /**
     * Returns only the path that can be entirely made from the primary/standard parent associations.
     */
    public Path findPrimaryPath(ChildAssocMetaData primaryParentAssociation, ZonedDateTime nodeTime)
    {
        // Uses primary associations only; if several paths result, findAny returns any one of
        // them. Throws when none are found, for example when the only association has parentId -1.
        return this.traverse(Set.of(primaryParentAssociation), nodeTime, true).stream().findAny()
                .orElseThrow(() -> new IllegalStateException("Failed to find primary path for node."));
    }

    /**
     * Returns all the possible paths to the root that can be made from given parent associations.
     * These can be both primary/standard and secondary associations.
     */
    public Set<Path> findPaths(Set<ChildAssocMetaData> parentAssociations, ZonedDateTime nodeTime)
    {
        return this.traverse(parentAssociations, nodeTime, false);
    }

    /**
     * Builds a synthetic association from the given parent to the child, keeping the child id,
     * name and uri. Paths then start at that parent instead of the stored one.
     */
    public Set<Path> findPaths(String parentNodeRef, ChildAssocMetaData standardAssociation, ZonedDateTime nodeTime)
    {
        Long parentDBId = metadataRepository.getDBIdFromNodeRef(parentNodeRef);
        ChildAssocMetaData pseudoAssociation = new ChildAssocMetaData();
        pseudoAssociation.setParentUuid(parentNodeRef);
        pseudoAssociation.setParentId(parentDBId);
        pseudoAssociation.setChildId(standardAssociation.getChildId());
        pseudoAssociation.setName(standardAssociation.getName());
        pseudoAssociation.setUri(standardAssociation.getUri());

        return this.traverse(Set.of(pseudoAssociation), nodeTime, false);
    }

    private Set<Path> traverse(Set<ChildAssocMetaData> originalParentAssociations, ZonedDateTime nodeTime, boolean primaryAssociationOnly)
    {
        Set<ParentChildAssociationOrdinality> ordinalities = primaryAssociationOnly
                ? Set.of(ParentChildAssociationOrdinality.PRIMARY)
                : ParentChildAssociationOrdinality.PRIMARY_AND_SECONDARY;

        Set<Path> paths = new HashSet<>();
        /*
         * We will do a kind of breadth first algorithm to find all the possible paths to the root.
         * This is mainly required to find all the possible paths to the root for the secondary parent associations.
         * The {@link Path} is a sequence of {@link ChildAssocMetaData} records  / parent associations till we reach the root.
         */
        Queue<List<ChildAssocMetaData>> partialPaths = new ArrayDeque<>();

        // Setting up the "seen" stack calculation with the original parent associations,
        // related to the first path/partial path.
        for (ChildAssocMetaData parentAssociation : originalParentAssociations)
        {
            // A null parentId means the node itself is a root, giving one empty path. A parentId
            // of -1 marks a broken chain and yields no path.
            if (parentAssociation.getParentId() == null)
            {
                // We have reached the root node. Add the empty path to the paths collection.
                paths.add(new Path());
            }
            else if (parentAssociation.getParentId() == -1L)
            {
                // Do nothing. This is a broken path.
            }
            else
            {
                // Add to the paths that need to be calculated.
                partialPaths.add(List.of(parentAssociation));
            }
        }

        // This will now cover all possible paths apart from the original parent associations
        // which have already been covered above.
        while (!partialPaths.isEmpty())
        {
            // FIFO removal keeps the walk breadth-first. The last element of each partial path is
            // the association nearest the root found so far.
            List<ChildAssocMetaData> partialPath = partialPaths.remove();
            ChildAssocMetaData childAssocMetaData = partialPath.get(partialPath.size() - 1);
            Long parentId = childAssocMetaData.getParentId();

            /*
            * There can be no parent associations in case of orphan nodes.
            */
            Set<ChildAssocMetaData> parentAssociations = null;
            if (parentId != null)
            {
                ChildAssocParams childAssocParams = new ChildAssocParams(ordinalities, parentId, nodeTime);
                parentAssociations = metadataRepository.getChildAssocMetaData(childAssocParams);
            }
            // No further parents means the path stops here. This includes a null parentId further
            // up the chain.
            if (parentAssociations == null || parentAssociations.isEmpty())
            {
                // We have reached the root node. Add the path to the paths collection and proceed.

                // See if the path has not already been added to the paths collection.
                // If not add the path.
                paths.add(new Path(partialPath));
            }
            else
            {
                for (ChildAssocMetaData parentAssociation : parentAssociations)
                {
                    // Membership is checked against the whole partial path. A repeated association
                    // ends the path instead of looping forever.
                    if (partialPath.contains(parentAssociation))
                    {
                        // We have ended up in an infinite loop, as short-circuiting, lets log an error and add the path to the paths collection and proceed.
                        // This would only happen if there's a recursive parent child association in the DB.
                        LOGGER.error("Infinite cycle found in parent hierarchy - storing finite path {}", partialPath);
                        paths.add(new Path(partialPath));
                    }
                    else
                    {
                        // Add the new parentAssociation to the seen stack
                        List<ChildAssocMetaData> newPartialPath = new ArrayList<>(partialPath);
                        newPartialPath.add(parentAssociation);
                        partialPaths.add(newPartialPath);
                    }
                }
            }
        }
        return paths;
    }
}
