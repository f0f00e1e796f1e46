-- Stand-in for the repository database: the subset of its schema that the reindexing program reads
-- (PostgreSQL 15). Load as the owner of the database: psql -f schema.sql, then data.sql.

CREATE TABLE alf_namespace (
    id  BIGINT PRIMARY KEY,
    uri VARCHAR(100) NOT NULL UNIQUE
);

CREATE TABLE alf_qname (
    id         BIGINT PRIMARY KEY,
    ns_id      BIGINT NOT NULL REFERENCES alf_namespace (id),
    local_name VARCHAR(200) NOT NULL,
    UNIQUE (ns_id, local_name)
);

CREATE TABLE alf_locale (
    id         BIGINT PRIMARY KEY,
    locale_str VARCHAR(20) NOT NULL UNIQUE
);

CREATE TABLE alf_store (
    id         BIGINT PRIMARY KEY,
    protocol   VARCHAR(50) NOT NULL,
    identifier VARCHAR(100) NOT NULL,
    UNIQUE (protocol, identifier)
);

-- commit_time_ms: commit time in epoch milliseconds
CREATE TABLE alf_transaction (
    id             BIGINT PRIMARY KEY,
    commit_time_ms BIGINT NOT NULL
);
CREATE INDEX idx_alf_txn_commit_time ON alf_transaction (commit_time_ms);

CREATE TABLE alf_authority (
    id        BIGINT PRIMARY KEY,
    authority VARCHAR(100) NOT NULL UNIQUE
);

CREATE TABLE alf_permission (
    id   BIGINT PRIMARY KEY,
    name VARCHAR(100) NOT NULL UNIQUE
);

CREATE TABLE alf_access_control_list (
    id BIGINT PRIMARY KEY
);

CREATE TABLE alf_access_control_entry (
    id            BIGINT PRIMARY KEY,
    permission_id BIGINT NOT NULL REFERENCES alf_permission (id),
    authority_id  BIGINT NOT NULL REFERENCES alf_authority (id),
    allowed       BOOLEAN NOT NULL,
    UNIQUE (permission_id, authority_id, allowed)
);

-- An ACL holds all the entries that apply to its nodes, inherited ones included.
CREATE TABLE alf_acl_member (
    acl_id BIGINT NOT NULL REFERENCES alf_access_control_list (id),
    ace_id BIGINT NOT NULL REFERENCES alf_access_control_entry (id),
    PRIMARY KEY (acl_id, ace_id)
);

-- A deleted node keeps its row with the type sys:deleted (and no properties, aspects or parents)
-- until it is purged.
CREATE TABLE alf_node (
    id             BIGINT PRIMARY KEY,
    store_id       BIGINT NOT NULL REFERENCES alf_store (id),
    uuid           VARCHAR(36) NOT NULL,
    transaction_id BIGINT NOT NULL REFERENCES alf_transaction (id),
    type_qname_id  BIGINT NOT NULL REFERENCES alf_qname (id),
    acl_id         BIGINT REFERENCES alf_access_control_list (id),
    audit_creator  VARCHAR(255),
    audit_created  TIMESTAMP WITH TIME ZONE,
    audit_modifier VARCHAR(255),
    audit_modified TIMESTAMP WITH TIME ZONE,
    audit_accessed TIMESTAMP WITH TIME ZONE,
    UNIQUE (store_id, uuid)
);
CREATE INDEX idx_alf_node_txn ON alf_node (transaction_id);
CREATE INDEX idx_alf_node_type ON alf_node (type_qname_id);

CREATE TABLE alf_node_aspects (
    node_id  BIGINT NOT NULL REFERENCES alf_node (id),
    qname_id BIGINT NOT NULL REFERENCES alf_qname (id),
    PRIMARY KEY (node_id, qname_id)
);

-- The association name (qname_ns_id, qname_localname) is the child's path element. A node has one
-- primary parent association (none for a store root) and any number of secondary ones.
CREATE TABLE alf_child_assoc (
    id              BIGINT PRIMARY KEY,
    parent_node_id  BIGINT NOT NULL REFERENCES alf_node (id),
    child_node_id   BIGINT NOT NULL REFERENCES alf_node (id),
    qname_ns_id     BIGINT NOT NULL REFERENCES alf_namespace (id),
    qname_localname VARCHAR(255) NOT NULL,
    is_primary      BOOLEAN NOT NULL
);
CREATE INDEX idx_alf_child_assoc_child ON alf_child_assoc (child_node_id);
CREATE INDEX idx_alf_child_assoc_parent ON alf_child_assoc (parent_node_id);

CREATE TABLE alf_mimetype (
    id           BIGINT PRIMARY KEY,
    mimetype_str VARCHAR(100) NOT NULL UNIQUE
);

CREATE TABLE alf_encoding (
    id           BIGINT PRIMARY KEY,
    encoding_str VARCHAR(100) NOT NULL UNIQUE
);

CREATE TABLE alf_content_url (
    id           BIGINT PRIMARY KEY,
    content_url  VARCHAR(255) NOT NULL UNIQUE,
    content_size BIGINT NOT NULL
);

CREATE TABLE alf_content_data (
    id                  BIGINT PRIMARY KEY,
    content_url_id      BIGINT REFERENCES alf_content_url (id),
    content_mimetype_id BIGINT REFERENCES alf_mimetype (id),
    content_encoding_id BIGINT REFERENCES alf_encoding (id)
);

-- One row per value: list_index orders the values of a multi-valued property, locale_id marks one
-- translation of a multilingual text (NULL for any other value).
-- actual_type_n / persisted_type_n codes: 0 null, 1 boolean, 2 long, 3 float, 4 double, 5 string,
-- 6 serializable, 7 date (persisted as an ISO-8601 string with offset), 8 node reference (persisted
-- as a "protocol://identifier/uuid" string), 9 content data id (persisted as a long).
CREATE TABLE alf_node_properties (
    node_id            BIGINT NOT NULL REFERENCES alf_node (id),
    qname_id           BIGINT NOT NULL REFERENCES alf_qname (id),
    list_index         INTEGER NOT NULL DEFAULT 0,
    locale_id          BIGINT REFERENCES alf_locale (id),
    actual_type_n      SMALLINT NOT NULL,
    persisted_type_n   SMALLINT NOT NULL,
    boolean_value      BOOLEAN,
    long_value         BIGINT,
    float_value        REAL,
    double_value       DOUBLE PRECISION,
    string_value       VARCHAR(1024),
    serializable_value BYTEA
);
CREATE INDEX idx_alf_node_properties_node ON alf_node_properties (node_id);
