/*
 * Reads live-store nodes from the repository database in pages and assembles each node with its
 * aspects, properties, content data, access control entries and parent associations. readNodes
 * runs the page query first and keeps one builder per node id, in query order. It then reads the
 * related rows for all ids of the page at once, reading parent associations twice, once for
 * primary and once for secondary ones, and fills each builder from those maps. The other methods
 * are single queries over the same tables, limited to the live store where the query says so.
 */
package org.alfresco.database.connector;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.OffsetDateTime;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.alfresco.database.connector.model.AccessControlEntry;
import org.alfresco.database.connector.model.AccessControlEntryKey;
import org.alfresco.database.connector.model.AlfrescoNode;
import org.alfresco.database.connector.model.ChildAssocMetaData;
import org.alfresco.database.connector.model.ContentMetadata;
import org.alfresco.database.connector.model.NodeIdRange;
import org.alfresco.database.connector.model.NodeProperty;
import org.alfresco.database.connector.model.PropertyValue;
import org.alfresco.database.connector.model.PropertyValueType;
import org.alfresco.database.connector.model.QName;
import org.alfresco.database.connector.model.TagData;
import org.alfresco.database.connector.model.TransactionCommitTimeRange;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowCallbackHandler;
import org.springframework.jdbc.core.RowMapper;

/**
 * Reads node metadata with PostgreSQL queries. A page of nodes takes one query for the nodes and one
 * each for their aspects, properties, content data, access control entries and parent associations.
 */
public class JdbcMetadataRepository implements AlfrescoMetadataRepository
{
    /**
     * The store that holds live nodes; these values are bound to the two placeholders of
     * LIVE_STORE.
     */
    private static final String STORE_PROTOCOL = "workspace";
    private static final String STORE_IDENTIFIER = "SpacesStore";
    /**
     * Namespace URIs, compared with alf_namespace.uri to find types by qualified name.
     */
    private static final String SYSTEM_MODEL_URI = "http://www.alfresco.org/model/system/1.0";
    private static final String CONTENT_MODEL_URI = "http://www.alfresco.org/model/content/1.0";

    /**
     * Ends before any WHERE, so each caller appends its own filter and order. The inner joins skip
     * any node that lacks a store, transaction or type row.
     */
    private static final String SELECT_NODES = """
            SELECT n.id, n.uuid, t.commit_time_ms, ns.uri, q.local_name, n.audit_creator, n.audit_created,
                   n.audit_modifier, n.audit_modified, n.audit_accessed
            FROM alf_node n
            JOIN alf_store s ON s.id = n.store_id
            JOIN alf_transaction t ON t.id = n.transaction_id
            JOIN alf_qname q ON q.id = n.type_qname_id
            JOIN alf_namespace ns ON ns.id = q.ns_id
            """;
    /**
     * Its two placeholders come first in the WHERE clause, so the protocol and identifier must be
     * the first two arguments.
     */
    private static final String LIVE_STORE = "s.protocol = ? AND s.identifier = ?";
    /**
     * "= ANY (?)" takes the whole id array as one parameter, so a page needs one query per table
     * whatever its size.
     */
    private static final String SELECT_ASPECTS = """
            SELECT a.node_id, ns.uri, q.local_name
            FROM alf_node_aspects a
            JOIN alf_qname q ON q.id = a.qname_id
            JOIN alf_namespace ns ON ns.id = q.ns_id
            WHERE a.node_id = ANY (?)
            """;
    /**
     * This order keeps the values of a multi-valued property in list order within each node's
     * list. Properties without a locale get a null locale_str through the left join.
     */
    private static final String SELECT_PROPERTIES = """
            SELECT p.node_id, ns.uri, q.local_name, l.locale_str, p.actual_type_n, p.persisted_type_n, p.boolean_value,
                   p.long_value, p.float_value, p.double_value, p.string_value, p.serializable_value
            FROM alf_node_properties p
            JOIN alf_qname q ON q.id = p.qname_id
            JOIN alf_namespace ns ON ns.id = q.ns_id
            LEFT JOIN alf_locale l ON l.id = p.locale_id
            WHERE p.node_id = ANY (?)
            ORDER BY p.node_id, p.qname_id, p.list_index, l.locale_str
            """;
    /**
     * Selects only properties whose actual type is the content data id; their long_value is the
     * alf_content_data id. The left joins keep content data that has no URL, mimetype or encoding,
     * which gives a null size or null strings.
     */
    private static final String SELECT_CONTENT_DATA = """
            SELECT p.node_id, cd.id, m.mimetype_str, u.content_size, e.encoding_str
            FROM alf_node_properties p
            JOIN alf_content_data cd ON cd.id = p.long_value
            LEFT JOIN alf_content_url u ON u.id = cd.content_url_id
            LEFT JOIN alf_mimetype m ON m.id = cd.content_mimetype_id
            LEFT JOIN alf_encoding e ON e.id = cd.content_encoding_id
            WHERE p.node_id = ANY (?) AND p.actual_type_n = ?
            """;
    /**
     * Entries are found through the node's ACL, so a node with no ACL has no rows.
     */
    private static final String SELECT_ACCESS_CONTROL_ENTRIES = """
            SELECT n.id AS node_id, pm.name, au.authority, ace.allowed
            FROM alf_node n
            JOIN alf_acl_member am ON am.acl_id = n.acl_id
            JOIN alf_access_control_entry ace ON ace.id = am.ace_id
            JOIN alf_permission pm ON pm.id = ace.permission_id
            JOIN alf_authority au ON au.id = ace.authority_id
            WHERE n.id = ANY (?)
            """;
    /**
     * The is_primary array picks primary associations, secondary ones or both. Ordering by
     * association id puts the earliest association first.
     */
    private static final String SELECT_PARENT_ASSOCIATIONS = """
            SELECT a.child_node_id AS node_id, a.parent_node_id, p.uuid, ns.uri, a.qname_localname
            FROM alf_child_assoc a
            JOIN alf_node p ON p.id = a.parent_node_id
            JOIN alf_namespace ns ON ns.id = a.qname_ns_id
            WHERE a.child_node_id = ANY (?) AND a.is_primary = ANY (?)
            ORDER BY a.id
            """;
    /* Tags are the categories under the cm:taggable classification: their cm:name is the tag name. */
    private static final String SELECT_TAGS = """
            SELECT n.uuid, pr.string_value
            FROM alf_node n
            JOIN alf_store s ON s.id = n.store_id
            JOIN alf_qname q ON q.id = n.type_qname_id
            JOIN alf_namespace ns ON ns.id = q.ns_id
            JOIN alf_child_assoc a ON a.child_node_id = n.id AND a.is_primary
            JOIN alf_child_assoc pa ON pa.child_node_id = a.parent_node_id AND pa.is_primary
            JOIN alf_namespace pns ON pns.id = pa.qname_ns_id
            JOIN alf_node_properties pr ON pr.node_id = n.id
            JOIN alf_qname prq ON prq.id = pr.qname_id
            WHERE s.protocol = ? AND s.identifier = ? AND ns.uri = ? AND q.local_name = ?
              AND pns.uri = ? AND pa.qname_localname = ? AND prq.ns_id = q.ns_id AND prq.local_name = ?
            """;

    private final JdbcTemplate jdbcTemplate;

    public JdbcMetadataRepository(JdbcTemplate jdbcTemplate)
    {
        this.jdbcTemplate = jdbcTemplate;
    }

    @Override
    public List<AlfrescoNode> getNodesByIdRange(long fromId, long toId, int limit)
    {
        // The range is half-open. With fromId 1, toId 1001 and limit 500, the query returns at
        // most 500 of the ids 1 to 1000, and the next page starts at the last id plus one.
        return readNodes(SELECT_NODES + "WHERE " + LIVE_STORE + " AND n.id >= ? AND n.id < ? ORDER BY n.id LIMIT ?",
                STORE_PROTOCOL, STORE_IDENTIFIER, fromId, toId, limit);
    }

    /**
     * The page starts just after the node fromNodeId (the last one of the previous page), so that
     * node is not read again.
     */
    @Override
    public List<AlfrescoNode> getNodesByCommitTimeRange(long fromCommitTimeMs, long fromNodeId, long toCommitTimeMs, int limit)
    {
        // The row comparison keeps only nodes after (fromCommitTimeMs, fromNodeId). With 1000 and
        // 42 it reads the nodes of commit time 1000 with an id above 42, then later times up to
        // but not including toCommitTimeMs. Long.MIN_VALUE as fromNodeId takes every node of
        // fromCommitTimeMs.
        return readNodes(SELECT_NODES + "WHERE " + LIVE_STORE + " AND (t.commit_time_ms, n.id) > (?, ?) AND t.commit_time_ms < ?"
                        + " ORDER BY t.commit_time_ms, n.id LIMIT ?",
                STORE_PROTOCOL, STORE_IDENTIFIER, fromCommitTimeMs, fromNodeId, toCommitTimeMs, limit);
    }

    /**
     * Descriptor nodes are read from any store.
     */
    @Override
    public List<AlfrescoNode> getRepositoryDescriptorNodes(long fromId, int limit)
    {
        // Matches nodes whose type is "descriptor" in the system model namespace, from fromId on.
        return readNodes(SELECT_NODES + "WHERE ns.uri = ? AND q.local_name = ? AND n.id >= ? ORDER BY n.id LIMIT ?",
                SYSTEM_MODEL_URI, "descriptor", fromId, limit);
    }

    /**
     * The query holds no history: it returns the associations as they are now, whatever nodeTime.
     */
    @Override
    public Set<ChildAssocMetaData> getChildAssocMetaData(ChildAssocParams params)
    {
        // PRIMARY maps to true and every other ordinality maps to false. An empty set gives an
        // empty array, which matches no association, so the result is empty.
        Boolean[] primary = params.ordinalities().stream()
                .map(ordinality -> ordinality == ParentChildAssociationOrdinality.PRIMARY)
                .toArray(Boolean[]::new);
        // The id is bound as the child of the association, so the rows returned are the
        // associations above it. Duplicates collapse in the set.
        return new HashSet<>(parentAssociations(new Long[] {params.parentId()}, primary)
                .getOrDefault(params.parentId(), List.of()));
    }

    @Override
    public Long getDBIdFromNodeRef(String nodeRef)
    {
        // queryForList is used rather than queryForObject, so a missing node gives -1 instead of
        // an exception. If several rows match, the first one is used.
        return jdbcTemplate.queryForList("SELECT n.id FROM alf_node n JOIN alf_store s ON s.id = n.store_id WHERE "
                        + LIVE_STORE + " AND n.uuid = ?", Long.class, STORE_PROTOCOL, STORE_IDENTIFIER, nodeRef)
                .stream().findFirst().orElse(-1L);
    }

    @Override
    public Map<String, TagData> getAllTags()
    {
        Map<String, TagData> tags = new HashMap<>();
        // Binds the tag filter: the node type is cm:category, the node's primary parent is reached
        // by a primary association named cm:taggable in the content model namespace, and the name
        // comes from the cm:name property in the type's namespace. A later row with the same uuid
        // replaces the earlier tag.
        jdbcTemplate.query(SELECT_TAGS, (RowCallbackHandler) rs -> tags.put(rs.getString(1), new TagData(rs.getString(2))),
                STORE_PROTOCOL, STORE_IDENTIFIER, CONTENT_MODEL_URI, "category", CONTENT_MODEL_URI, "taggable", "name");
        return tags;
    }

    @Override
    public Optional<NodeIdRange> getNodeIdRange()
    {
        // MIN and MAX over no rows still return one row of nulls, so queryForObject always gets a
        // row. A null minimum means the store is empty.
        return jdbcTemplate.queryForObject("SELECT MIN(n.id), MAX(n.id) FROM alf_node n JOIN alf_store s ON s.id = n.store_id WHERE " + LIVE_STORE,
                (rs, rowNum) -> rs.getObject(1) == null ? Optional.empty() : Optional.of(new NodeIdRange(rs.getLong(1), rs.getLong(2))),
                STORE_PROTOCOL, STORE_IDENTIFIER);
    }

    @Override
    public Optional<TransactionCommitTimeRange> getTransactionCommitTimeRange()
    {
        // Covers the transactions of every store, not only the live one.
        return jdbcTemplate.queryForObject("SELECT MIN(commit_time_ms), MAX(commit_time_ms) FROM alf_transaction",
                (rs, rowNum) -> rs.getObject(1) == null ? Optional.empty() : Optional.of(new TransactionCommitTimeRange(rs.getLong(1), rs.getLong(2))));
    }

    private List<AlfrescoNode> readNodes(String sql, Object... args)
    {
        // A LinkedHashMap keeps the order of the page query, and the result list follows it. A
        // repeated id would replace its builder but keep its first position.
        Map<Long, AlfrescoNode.AlfrescoNodeBuilder> nodes = new LinkedHashMap<>();
        jdbcTemplate.query(sql, (RowCallbackHandler) rs -> {
            // A node whose type equals the system model's "deleted" type is flagged as deleted.
            QName type = QName.newTransientInstance(rs.getString("uri"), rs.getString("local_name"));
            nodes.put(rs.getLong("id"), AlfrescoNode.builder()
                    .id(rs.getLong("id"))
                    .nodeRef(rs.getString("uuid"))
                    .timestamp(rs.getLong("commit_time_ms"))
                    .type(type)
                    .deleted(type.equals(QName.newTransientInstance(SYSTEM_MODEL_URI, "deleted")))
                    .creator(rs.getString("audit_creator"))
                    .createdAt(zonedDateTime(rs, "audit_created"))
                    .modifier(rs.getString("audit_modifier"))
                    .modifiedAt(zonedDateTime(rs, "audit_modified"))
                    .accessed(zonedDateTime(rs, "audit_accessed")));
        }, args);
        // An empty page returns here, before any of the follow-up queries run.
        if (nodes.isEmpty())
        {
            return List.of();
        }

        Long[] ids = nodes.keySet().toArray(Long[]::new);
        // The cast passes the id array as one argument; without it, varargs would spread the ids
        // into separate parameters.
        Map<Long, List<QName>> aspects = byNode(SELECT_ASPECTS,
                (rs, rowNum) -> QName.newTransientInstance(rs.getString("uri"), rs.getString("local_name")), (Object) ids);
        Map<Long, List<NodeProperty>> properties = byNode(SELECT_PROPERTIES, (rs, rowNum) -> new NodeProperty(
                new NodeProperty.PropertyKey(rs.getString("uri"), rs.getString("local_name"), rs.getString("locale_str")),
                new PropertyValue(rs.getInt("actual_type_n"), rs.getInt("persisted_type_n"),
                        rs.getObject("boolean_value", Boolean.class), rs.getObject("long_value", Long.class),
                        rs.getObject("float_value", Float.class), rs.getObject("double_value", Double.class),
                        rs.getString("string_value"), rs.getBytes("serializable_value"))), (Object) ids);
        // Here there are two arguments, the ids and the content data type code, so the array is
        // not spread either.
        Map<Long, List<ContentMetadata>> contentData = byNode(SELECT_CONTENT_DATA, (rs, rowNum) -> new ContentMetadata(
                rs.getLong("id"), rs.getString("mimetype_str"), rs.getObject("content_size", Long.class), rs.getString("encoding_str")),
                ids, PropertyValueType.CONTENT_DATA_ID.getCode());
        Map<Long, List<AccessControlEntry>> accessControlEntries = byNode(SELECT_ACCESS_CONTROL_ENTRIES, (rs, rowNum) -> new AccessControlEntry(
                new AccessControlEntryKey(rs.getString("name"), rs.getString("authority")), rs.getBoolean("allowed")), (Object) ids);
        // Primary and secondary associations are read by separate queries, so each kind gets its
        // own map.
        Map<Long, List<ChildAssocMetaData>> primaryParents = parentAssociations(ids, new Boolean[] {true});
        Map<Long, List<ChildAssocMetaData>> secondaryParents = parentAssociations(ids, new Boolean[] {false});

        // Nodes with no related rows get empty collections. A node with no primary parent gets
        // null; a node with several gets the one with the lowest association id.
        return nodes.entrySet().stream()
                .map(node -> node.getValue()
                        .aspects(new HashSet<>(aspects.getOrDefault(node.getKey(), List.of())))
                        .nodeProperties(properties.getOrDefault(node.getKey(), List.of()))
                        .contentData(contentData.getOrDefault(node.getKey(), List.of()))
                        .accessControlList(accessControlEntries.getOrDefault(node.getKey(), List.of()))
                        .primaryParentAssociation(primaryParents.getOrDefault(node.getKey(), List.of()).stream().findFirst().orElse(null))
                        .secondaryParentAssociations(new HashSet<>(secondaryParents.getOrDefault(node.getKey(), List.of())))
                        .build())
                .toList();
    }

    private Map<Long, List<ChildAssocMetaData>> parentAssociations(Long[] childIds, Boolean[] primary)
    {
        return byNode(SELECT_PARENT_ASSOCIATIONS, (rs, rowNum) -> {
            ChildAssocMetaData association = new ChildAssocMetaData();
            association.setParentId(rs.getLong("parent_node_id"));
            association.setParentUuid(rs.getString("uuid"));
            association.setChildId(rs.getLong("node_id"));
            association.setName(rs.getString("qname_localname"));
            association.setUri(rs.getString("uri"));
            return association;
        }, childIds, primary);
    }

    /**
     * Runs a query whose rows carry a node_id column and groups the mapped rows by it.
     */
    private <T> Map<Long, List<T>> byNode(String sql, RowMapper<T> rowMapper, Object... args)
    {
        Map<Long, List<T>> rows = new HashMap<>();
        // rs.getRow() supplies the 1-based row number as rowNum, which the mappers here ignore.
        // Within each node's list, rows keep the query order.
        jdbcTemplate.query(sql, (RowCallbackHandler) rs -> rows.computeIfAbsent(rs.getLong("node_id"), id -> new ArrayList<>())
                .add(rowMapper.mapRow(rs, rs.getRow())), args);
        return rows;
    }

    private static ZonedDateTime zonedDateTime(ResultSet rs, String column) throws SQLException
    {
        OffsetDateTime value = rs.getObject(column, OffsetDateTime.class);
        // A null column gives a null time; otherwise the stored offset becomes the zone.
        return value == null ? null : value.toZonedDateTime();
    }
}
