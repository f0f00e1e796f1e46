package org.alfresco.reindexing.model;

import java.time.ZonedDateTime;
import java.util.Set;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.With;

import org.alfresco.database.connector.model.ChildAssocMetaData;
import org.alfresco.database.connector.model.Path;
import org.alfresco.repo.event.EventAttributes;
import org.alfresco.repo.event.v1.model.EventData;
import org.alfresco.repo.event.v1.model.NodeResource;
import org.alfresco.repo.event.v1.model.RepoEvent;

/**
 * A node's repo event as it travels from the processors to the writers, with what the database
 * read gave beside it: the node's database id, its parent associations and, once resolved, its
 * paths. Id, type and time are those of the repo event.
 */
@Getter
@Builder(builderClassName = "ReindexingEventBuilder", setterPrefix = "with")
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public class ReindexingEvent implements EventAttributes
{
    /* withRepoEvent gives a copy holding another repo event and the same other values. */
    @With
    private final RepoEvent<EventData<NodeResource>> repoEvent;
    private final ChildAssocMetaData primaryParent;
    private final Set<ChildAssocMetaData> secondaryParents;
    private final Long nodeDbId;
    /**
     * Both stay null until the paths are resolved, because the builder sets no default.
     */
    private final Path primaryPath;
    private final Set<Path> allPaths;

    @Override
    public String getId()
    {
        // These getters read through to repoEvent, so a null repoEvent makes them throw
        // NullPointerException.
        return repoEvent.getId();
    }

    @Override
    public String getType()
    {
        return repoEvent.getType();
    }

    @Override
    public ZonedDateTime getTime()
    {
        return repoEvent.getTime();
    }

    public EventData<NodeResource> getData()
    {
        return repoEvent.getData();
    }
}
