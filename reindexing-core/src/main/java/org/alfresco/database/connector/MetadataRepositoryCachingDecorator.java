package org.alfresco.database.connector;

import java.time.Instant;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.alfresco.database.connector.config.DatabaseProperties;
import org.alfresco.database.connector.model.AlfrescoNode;
import org.alfresco.database.connector.model.ChildAssocMetaData;
import org.alfresco.database.connector.model.NodeIdRange;
import org.alfresco.database.connector.model.TagData;
import org.alfresco.database.connector.model.TransactionCommitTimeRange;

/**
 * Keeps the lookups that path resolution repeats for every node under the same folders: parent
 * associations and node ids by uuid, each in a least-recently-used cache of pathCacheSize entries,
 * and the tag map, read once. Node reads and range reports go straight to the wrapped repository.
 */
public class MetadataRepositoryCachingDecorator implements AlfrescoMetadataRepository
{
    private final AlfrescoMetadataRepository delegate;
    private final Map<ParentAssociationsKey, LoadedParentAssociations> parentAssociations;
    private final Map<String, Long> nodeIds;
    private volatile Map<String, TagData> tags;

    public MetadataRepositoryCachingDecorator(AlfrescoMetadataRepository delegate, DatabaseProperties databaseProperties)
    {
        this.delegate = delegate;
        this.parentAssociations = leastRecentlyUsedCache(databaseProperties.getPathCacheSize());
        this.nodeIds = leastRecentlyUsedCache(databaseProperties.getPathCacheSize());
    }

    private static <K, V> Map<K, V> leastRecentlyUsedCache(int maxEntries)
    {
        // The true flag orders entries by access, so a get moves an entry to the end and the
        // eldest is the least recently used. With 2 entries: put a, put b, get a, put c drops b.
        // The map is wrapped in a synchronized view because a get also reorders it.
        return Collections.synchronizedMap(new LinkedHashMap<>(16, 0.75f, true)
        {
            @Override
            protected boolean removeEldestEntry(Map.Entry<K, V> eldest)
            {
                // With maxEntries 0 every entry is dropped right after it is put, so nothing is
                // cached.
                return size() > maxEntries;
            }
        });
    }

    @Override
    public List<AlfrescoNode> getNodesByIdRange(long fromId, long toId, int limit)
    {
        return delegate.getNodesByIdRange(fromId, toId, limit);
    }

    @Override
    public List<AlfrescoNode> getNodesByCommitTimeRange(long fromCommitTimeMs, long fromNodeId, long toCommitTimeMs, int limit)
    {
        return delegate.getNodesByCommitTimeRange(fromCommitTimeMs, fromNodeId, toCommitTimeMs, limit);
    }

    @Override
    public List<AlfrescoNode> getRepositoryDescriptorNodes(long fromId, int limit)
    {
        return delegate.getRepositoryDescriptorNodes(fromId, limit);
    }

    /**
     * A cached result is used only for a node committed no later than the moment the result was
     * read, since associations changed after that moment are not in it; otherwise it is read again.
     */
    @Override
    public Set<ChildAssocMetaData> getChildAssocMetaData(ChildAssocParams params)
    {
        // The ordinalities are part of the key, so primary-only and all-parent lookups of the same
        // node are cached apart.
        ParentAssociationsKey key = new ParentAssociationsKey(params.parentId(), params.ordinalities());
        LoadedParentAssociations cached = parentAssociations.get(key);
        // A null nodeTime always reads again.
        if (cached != null && params.nodeTime() != null && !params.nodeTime().toInstant().isAfter(cached.loadedAt()))
        {
            return cached.associations();
        }
        // The time is taken before the read, so a change committed while the read runs is never
        // treated as covered.
        Instant loadedAt = Instant.now();
        Set<ChildAssocMetaData> associations = delegate.getChildAssocMetaData(params);
        // Concurrent misses may each read; the last put wins.
        parentAssociations.put(key, new LoadedParentAssociations(associations, loadedAt));
        return associations;
    }

    /**
     * Only found ids are kept: a node missing now may be created later.
     */
    @Override
    public Long getDBIdFromNodeRef(String nodeRef)
    {
        Long cached = nodeIds.get(nodeRef);
        if (cached != null)
        {
            return cached;
        }
        Long id = delegate.getDBIdFromNodeRef(nodeRef);
        // Null and -1 results are not cached.
        if (id != null && id >= 0)
        {
            nodeIds.put(nodeRef, id);
        }
        return id;
    }

    /**
     * Read on first use and kept for the life of the process.
     */
    @Override
    public Map<String, TagData> getAllTags()
    {
        // Double-checked locking: the volatile field is read once here and again under the lock,
        // so the delegate is queried at most once.
        Map<String, TagData> loaded = tags;
        if (loaded == null)
        {
            synchronized (this)
            {
                loaded = tags;
                if (loaded == null)
                {
                    // The copy is immutable, so callers cannot change the shared map.
                    loaded = Map.copyOf(delegate.getAllTags());
                    tags = loaded;
                }
            }
        }
        return loaded;
    }

    @Override
    public Optional<NodeIdRange> getNodeIdRange()
    {
        return delegate.getNodeIdRange();
    }

    @Override
    public Optional<TransactionCommitTimeRange> getTransactionCommitTimeRange()
    {
        return delegate.getTransactionCommitTimeRange();
    }

    private record ParentAssociationsKey(Long nodeId, Set<ParentChildAssociationOrdinality> ordinalities)
    {
    }

    private record LoadedParentAssociations(Set<ChildAssocMetaData> associations, Instant loadedAt)
    {
    }
}
