-- Stand-in sample data for the repository database (PostgreSQL 15): a small made-up repository,
-- loaded after schema.sql. Not taken from any real repository.
--
-- Live store workspace://SpacesStore, nodes 1-20:
--   1 store root
--   2 /app:company_home
--   3 /cm:categoryRoot                      category root
--   4   /cm:taggable                        tag classification; its children 5 and 6 are the tags
--   5     /cm:finance   6 /cm:report        tags "finance" and "report"
--   7   /cm:generalclassifiable             8 /cm:Europe (category)
--   9 /app:company_home/cm:shared           folder
--  10   /cm:finance                         folder, own ACL (adds finance group, denies abeecher)
--  11     /cm:reports-2024                  folder
--  12     /cm:budget.pdf                    application/pdf, multilingual cm:title, tags 5 and 6
--  18       /cm:doclib                      cm:thumbnail (filtered type)
--  19     /cm:contract.pdf                  application/pdf, property of an unmapped namespace
--  13       /cm:notes.txt                   (under 11) text/plain, category 8, cm:from date
--  15       /cm:summary.txt                 (under 11) text/plain, secondary parent 9
--  14   /cm:photo.raw                       (under 9) image/x-unknown-raw
--  17   /cm:draft.txt                       (under 9) text/plain, cm:isIndexed=false
--  16 deleted node (sys:deleted)
--  20 /app:company_home/cm:private          folder readable by admin only
-- System store system://system: node 21, the repository descriptor (sys:versionSchema 20000).
-- Transactions: 1 = 2024-01-01T10:00Z (nodes 1-9, 20, 21), 2 = 2024-03-01T12:30Z (10-13, 18),
-- 3 = 2024-06-01T08:15Z (14-17, 19).

INSERT INTO alf_namespace (id, uri) VALUES
    (1, 'http://www.alfresco.org/model/system/1.0'),
    (2, 'http://www.alfresco.org/model/content/1.0'),
    (3, 'http://www.alfresco.org/model/application/1.0'),
    (4, 'http://www.example.org/model/unmapped/1.0');

INSERT INTO alf_qname (id, ns_id, local_name) VALUES
    (1, 1, 'store_root'), (2, 1, 'aspect_root'), (3, 1, 'deleted'), (4, 1, 'descriptor'), (5, 1, 'versionSchema'),
    (10, 2, 'folder'), (11, 2, 'content'), (12, 2, 'category_root'), (13, 2, 'category'), (14, 2, 'thumbnail'),
    (15, 2, 'name'), (16, 2, 'title'), (17, 2, 'taggable'), (18, 2, 'categories'), (19, 2, 'isIndexed'),
    (20, 2, 'titled'), (21, 2, 'auditable'), (22, 2, 'generalclassifiable'), (23, 2, 'indexControl'),
    (24, 2, 'from'), (25, 2, 'effectivity'),
    (30, 4, 'reviewStatus');

INSERT INTO alf_locale (id, locale_str) VALUES (1, 'en'), (2, 'fr');

INSERT INTO alf_store (id, protocol, identifier) VALUES (1, 'workspace', 'SpacesStore'), (2, 'system', 'system');

INSERT INTO alf_transaction (id, commit_time_ms) VALUES (1, 1704103200000), (2, 1709296200000), (3, 1717229700000);

INSERT INTO alf_authority (id, authority) VALUES
    (1, 'GROUP_EVERYONE'), (2, 'admin'), (3, 'GROUP_finance'), (4, 'abeecher');
INSERT INTO alf_permission (id, name) VALUES (1, 'Read'), (2, 'Coordinator'), (3, 'Consumer');
INSERT INTO alf_access_control_entry (id, permission_id, authority_id, allowed) VALUES
    (1, 1, 1, TRUE), (2, 2, 2, TRUE), (3, 3, 3, TRUE), (4, 1, 4, FALSE);
INSERT INTO alf_access_control_list (id) VALUES (1), (2), (3);
INSERT INTO alf_acl_member (acl_id, ace_id) VALUES (1, 1), (1, 2), (2, 1), (2, 2), (2, 3), (2, 4), (3, 2);

INSERT INTO alf_node (id, store_id, uuid, transaction_id, type_qname_id, acl_id,
                      audit_creator, audit_created, audit_modifier, audit_modified, audit_accessed) VALUES
    (1, 1, '00000000-0000-4000-8000-000000000001', 1, 1, 1, 'System', '2024-01-01 10:00:00+00', 'System', '2024-01-01 10:00:00+00', NULL),
    (2, 1, '00000000-0000-4000-8000-000000000002', 1, 10, 1, 'System', '2024-01-01 10:00:00+00', 'System', '2024-01-01 10:00:00+00', NULL),
    (3, 1, '00000000-0000-4000-8000-000000000003', 1, 12, 1, 'System', '2024-01-01 10:00:00+00', 'System', '2024-01-01 10:00:00+00', NULL),
    (4, 1, '00000000-0000-4000-8000-000000000004', 1, 13, 1, 'System', '2024-01-01 10:00:00+00', 'System', '2024-01-01 10:00:00+00', NULL),
    (5, 1, '00000000-0000-4000-8000-000000000005', 1, 13, 1, 'admin', '2024-01-01 10:00:00+00', 'admin', '2024-01-01 10:00:00+00', NULL),
    (6, 1, '00000000-0000-4000-8000-000000000006', 1, 13, 1, 'admin', '2024-01-01 10:00:00+00', 'admin', '2024-01-01 10:00:00+00', NULL),
    (7, 1, '00000000-0000-4000-8000-000000000007', 1, 13, 1, 'System', '2024-01-01 10:00:00+00', 'System', '2024-01-01 10:00:00+00', NULL),
    (8, 1, '00000000-0000-4000-8000-000000000008', 1, 13, 1, 'admin', '2024-01-01 10:00:00+00', 'admin', '2024-01-01 10:00:00+00', NULL),
    (9, 1, '00000000-0000-4000-8000-000000000009', 1, 10, 1, 'admin', '2024-01-01 10:00:00+00', 'admin', '2024-01-01 10:00:00+00', NULL),
    (10, 1, '00000000-0000-4000-8000-000000000010', 2, 10, 2, 'admin', '2024-03-01 12:30:00+00', 'admin', '2024-03-01 12:30:00+00', NULL),
    (11, 1, '00000000-0000-4000-8000-000000000011', 2, 10, 2, 'admin', '2024-03-01 12:30:00+00', 'admin', '2024-03-01 12:30:00+00', NULL),
    (12, 1, '00000000-0000-4000-8000-000000000012', 2, 11, 2, 'admin', '2024-03-01 12:30:00+00', 'abeecher', '2024-03-01 12:30:00+00', '2024-03-02 09:00:00+00'),
    (13, 1, '00000000-0000-4000-8000-000000000013', 2, 11, 2, 'admin', '2024-03-01 12:30:00+00', 'admin', '2024-03-01 12:30:00+00', NULL),
    (14, 1, '00000000-0000-4000-8000-000000000014', 3, 11, 1, 'abeecher', '2024-06-01 08:15:00+00', 'abeecher', '2024-06-01 08:15:00+00', NULL),
    (15, 1, '00000000-0000-4000-8000-000000000015', 3, 11, 2, 'admin', '2024-06-01 08:15:00+00', 'admin', '2024-06-01 08:15:00+00', NULL),
    (16, 1, '00000000-0000-4000-8000-000000000016', 3, 3, NULL, NULL, NULL, NULL, NULL, NULL),
    (17, 1, '00000000-0000-4000-8000-000000000017', 3, 11, 1, 'admin', '2024-06-01 08:15:00+00', 'admin', '2024-06-01 08:15:00+00', NULL),
    (18, 1, '00000000-0000-4000-8000-000000000018', 2, 14, 2, 'System', '2024-03-01 12:30:00+00', 'System', '2024-03-01 12:30:00+00', NULL),
    (19, 1, '00000000-0000-4000-8000-000000000019', 3, 11, 2, 'admin', '2024-06-01 08:15:00+00', 'admin', '2024-06-01 08:15:00+00', NULL),
    (20, 1, '00000000-0000-4000-8000-000000000020', 1, 10, 3, 'admin', '2024-01-01 10:00:00+00', 'admin', '2024-01-01 10:00:00+00', NULL),
    (21, 2, '5f1c9a2e-7b3d-4e6a-9c8b-2d4f6a8b0c21', 1, 4, NULL, 'System', '2024-01-01 10:00:00+00', 'System', '2024-01-01 10:00:00+00', NULL);

INSERT INTO alf_node_aspects (node_id, qname_id) VALUES
    (1, 2),
    (9, 21), (10, 21), (11, 21), (20, 21),
    (12, 20), (12, 17), (12, 21),
    (13, 22), (13, 25), (13, 21),
    (14, 21), (15, 21), (19, 21),
    (17, 23), (17, 21);

INSERT INTO alf_child_assoc (id, parent_node_id, child_node_id, qname_ns_id, qname_localname, is_primary) VALUES
    (1, 1, 2, 3, 'company_home', TRUE),
    (2, 1, 3, 2, 'categoryRoot', TRUE),
    (3, 3, 4, 2, 'taggable', TRUE),
    (4, 4, 5, 2, 'finance', TRUE),
    (5, 4, 6, 2, 'report', TRUE),
    (6, 3, 7, 2, 'generalclassifiable', TRUE),
    (7, 7, 8, 2, 'Europe', TRUE),
    (8, 2, 9, 2, 'shared', TRUE),
    (9, 9, 10, 2, 'finance', TRUE),
    (10, 10, 11, 2, 'reports-2024', TRUE),
    (11, 10, 12, 2, 'budget.pdf', TRUE),
    (12, 11, 13, 2, 'notes.txt', TRUE),
    (13, 9, 14, 2, 'photo.raw', TRUE),
    (14, 11, 15, 2, 'summary.txt', TRUE),
    (15, 9, 15, 2, 'summary.txt', FALSE),
    (16, 9, 17, 2, 'draft.txt', TRUE),
    (17, 12, 18, 2, 'doclib', TRUE),
    (18, 10, 19, 2, 'contract.pdf', TRUE),
    (19, 2, 20, 2, 'private', TRUE);

INSERT INTO alf_mimetype (id, mimetype_str) VALUES (1, 'application/pdf'), (2, 'text/plain'), (3, 'image/x-unknown-raw');
INSERT INTO alf_encoding (id, encoding_str) VALUES (1, 'UTF-8');
INSERT INTO alf_content_url (id, content_url, content_size) VALUES
    (1, 'store://2024/3/1/12/30/budget.bin', 48213),
    (2, 'store://2024/3/1/12/30/notes.bin', 1024),
    (3, 'store://2024/6/1/8/15/photo.bin', 5242880),
    (4, 'store://2024/6/1/8/15/summary.bin', 2048),
    (5, 'store://2024/6/1/8/15/draft.bin', 512),
    (6, 'store://2024/6/1/8/15/contract.bin', 91337);
INSERT INTO alf_content_data (id, content_url_id, content_mimetype_id, content_encoding_id) VALUES
    (1, 1, 1, 1), (2, 2, 2, 1), (3, 3, 3, 1), (4, 4, 2, 1), (5, 5, 2, 1), (6, 6, 1, 1);

-- strings (type 5), localized strings, dates (7) and node references (8) persisted as strings
INSERT INTO alf_node_properties (node_id, qname_id, list_index, locale_id, actual_type_n, persisted_type_n, string_value) VALUES
    (2, 15, 0, NULL, 5, 5, 'Company Home'),
    (3, 15, 0, NULL, 5, 5, 'categories'),
    (4, 15, 0, NULL, 5, 5, 'taggable'),
    (5, 15, 0, NULL, 5, 5, 'finance'),
    (6, 15, 0, NULL, 5, 5, 'report'),
    (7, 15, 0, NULL, 5, 5, 'generalclassifiable'),
    (8, 15, 0, NULL, 5, 5, 'Europe'),
    (9, 15, 0, NULL, 5, 5, 'Shared'),
    (10, 15, 0, NULL, 5, 5, 'Finance'),
    (11, 15, 0, NULL, 5, 5, 'Reports 2024'),
    (12, 15, 0, NULL, 5, 5, 'budget.pdf'),
    (12, 16, 0, 1, 5, 5, 'Budget 2024'),
    (12, 16, 0, 2, 5, 5, 'Budget previsionnel 2024'),
    (12, 17, 0, NULL, 8, 5, 'workspace://SpacesStore/00000000-0000-4000-8000-000000000005'),
    (12, 17, 1, NULL, 8, 5, 'workspace://SpacesStore/00000000-0000-4000-8000-000000000006'),
    (13, 15, 0, NULL, 5, 5, 'notes.txt'),
    (13, 18, 0, NULL, 8, 5, 'workspace://SpacesStore/00000000-0000-4000-8000-000000000008'),
    (13, 24, 0, NULL, 7, 5, '2024-03-01T13:30:00.000+01:00'),
    (14, 15, 0, NULL, 5, 5, 'photo.raw'),
    (15, 15, 0, NULL, 5, 5, 'summary.txt'),
    (17, 15, 0, NULL, 5, 5, 'draft.txt'),
    (18, 15, 0, NULL, 5, 5, 'doclib'),
    (19, 15, 0, NULL, 5, 5, 'contract.pdf'),
    (19, 30, 0, NULL, 5, 5, 'approved'),
    (20, 15, 0, NULL, 5, 5, 'Private');

-- content data ids (type 9, persisted as long), longs (2) and booleans (1)
INSERT INTO alf_node_properties (node_id, qname_id, actual_type_n, persisted_type_n, long_value) VALUES
    (12, 11, 9, 2, 1), (13, 11, 9, 2, 2), (14, 11, 9, 2, 3), (15, 11, 9, 2, 4), (17, 11, 9, 2, 5), (19, 11, 9, 2, 6),
    (21, 5, 2, 2, 20000);
INSERT INTO alf_node_properties (node_id, qname_id, actual_type_n, persisted_type_n, boolean_value) VALUES
    (17, 19, 1, 1, FALSE);

-- node 14 also carries a property of a namespace that only the REST API's prefix map names (ex:)
INSERT INTO alf_namespace (id, uri) VALUES (5, 'http://www.example.org/model/extra/1.0');
INSERT INTO alf_qname (id, ns_id, local_name) VALUES (31, 5, 'camera');
INSERT INTO alf_node_properties (node_id, qname_id, list_index, locale_id, actual_type_n, persisted_type_n, string_value) VALUES
    (14, 31, 0, NULL, 5, 5, 'Nikon D850');
