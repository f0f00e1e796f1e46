/*
 * Builds OpenSearch Painless update scripts: the source strings and the inline Script that carries
 * their parameters. Each upsert source first compares a stored last-update timestamp with the
 * incoming one; if the stored one is newer, it sets ctx.op to 'noop' so the write is skipped, and
 * otherwise it copies each named field from params into _source. buildInlineScript converts the
 * fields map into the script params, so the keys of that map must cover every field name and
 * timestamp parameter the chosen source reads.
 */
package org.alfresco.indexing.shared.utils;

import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.json.JsonValue;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import lombok.experimental.UtilityClass;

import org.opensearch.client.json.JsonData;
import org.opensearch.client.json.jackson.JacksonJsonpMapper;
import org.opensearch.client.opensearch._types.BuiltinScriptLanguage;
import org.opensearch.client.opensearch._types.Script;

@UtilityClass
public class EsScriptUtils {

    /**
     * Parameters are serialised with this shared mapper, so dates in them use the text format
     * configured by OpenSearchJsonMapperFactory.
     */
    private static final ObjectMapper OBJECT_MAPPER = OpenSearchJsonMapperFactory.createObjectMapper();

    public static Script buildInlineScript(Map<String, Object> fieldsMapping, String source) {
        return new Script.Builder()
            .inline(builder -> builder
                .lang(b -> b.builtin(BuiltinScriptLanguage.Painless))
                .options(Collections.emptyMap())
                .params(parseToJsonData(fieldsMapping))
                .source(source)
            )
            .build();
    }

    /**
     * Uses >= where contentUpsertScriptSource uses >. With a stored timestamp of 100 and a
     * parameter of 100, this script skips the write while the content upsert still applies it.
     */
    public static String contentInProgressScriptSource(Set<String> encodedFieldNamesToAssign) {
        return "if (ctx._source.CONTENT_INDEXING_LAST_UPDATE != null && " +
            "ctx._source.CONTENT_INDEXING_LAST_UPDATE >= " +
            "params.CONTENT_INDEXING_LAST_UPDATE) { " +
            "ctx.op = 'noop'; } else { " +
            assignValuesFor(encodedFieldNamesToAssign) +
            "}";
    }

    /**
     * Assignments are emitted before removals, so a field named in both sets ends up removed.
     */
    public static String contentUpsertScriptSource(Set<String> encodedFieldNamesToAssign, Set<String> encodedFieldNamesToRemove) {
        return "if (ctx._source.CONTENT_INDEXING_LAST_UPDATE != null && " +
            "ctx._source.CONTENT_INDEXING_LAST_UPDATE > " +
            "params.CONTENT_INDEXING_LAST_UPDATE) { " +
            "ctx.op = 'noop'; } else { " +
            assignValuesFor(encodedFieldNamesToAssign) +
            removeValuesFor(encodedFieldNamesToRemove) +
            "}";
    }

    public static String pathUpsertScriptSource(Set<String> encodedFieldNames) {
        return "if (ctx._source.PATH_INDEXING_LAST_UPDATE != null && " +
            "ctx._source.PATH_INDEXING_LAST_UPDATE > " +
            "params.PATH_INDEXING_LAST_UPDATE) { " +
            "ctx.op = 'noop'; } else { " +
            assignValuesFor(encodedFieldNames) +
            "}";
    }

    public static String metadataUpsertScriptSource(Set<String> encodedFieldNames) {
        return "if (ctx._source.METADATA_INDEXING_LAST_UPDATE != null && " +
            "ctx._source.METADATA_INDEXING_LAST_UPDATE > " +
            "params.METADATA_INDEXING_LAST_UPDATE) { " +
            "ctx.op = 'noop'; } else { " +
            assignValuesFor(encodedFieldNames) +
            "}";
    }

    /**
     * Compares the stored metadata timestamp with params.reindexingStartTime instead of a
     * per-event timestamp, so documents updated after reindexing began keep their newer data.
     */
    public static String reindexingUpdateScriptSource(Set<String> encodedFieldNames) {
        return "if (ctx._source.METADATA_INDEXING_LAST_UPDATE != null && " +
            "ctx._source.METADATA_INDEXING_LAST_UPDATE > " +
            "params.reindexingStartTime) { " +
            "ctx.op = 'noop'; } else { " +
            assignValuesFor(encodedFieldNames) +
            "}";
    }

    /**
     * Skips if any of the three area timestamps is newer than params.eventTimestamp. A null
     * timestamp never blocks. Otherwise the whole _source is replaced by params.doc rather than
     * edited field by field.
     */
    public static String deleteDocumentScriptSource() {
        return "if ((ctx._source.METADATA_INDEXING_LAST_UPDATE != null && " +
            "ctx._source.METADATA_INDEXING_LAST_UPDATE > params.eventTimestamp) || " +
            "(ctx._source.PATH_INDEXING_LAST_UPDATE != null && " +
            "ctx._source.PATH_INDEXING_LAST_UPDATE > params.eventTimestamp) || " +
            "(ctx._source.CONTENT_INDEXING_LAST_UPDATE != null && " +
            "ctx._source.CONTENT_INDEXING_LAST_UPDATE > params.eventTimestamp)" +
            ") { ctx.op = 'noop'; } else { ctx._source = params.doc; }";
    }

    public static String removeFieldScriptSource(String encodedFieldName) {
        // The field name is placed verbatim inside a single-quoted Painless string.
        return "ctx._source.remove('" + encodedFieldName + "'); ";
    }

    private static String removeValuesFor(Set<String> encodedFieldNames) {
        StringBuilder sb = new StringBuilder();
        // Sorting makes the generated text identical for equal sets whatever their iteration
        // order; for example {"b", "a"} always emits the removal of 'a' first.
        encodedFieldNames.stream()
            .sorted()
            .forEach(fieldName -> sb.append(removeFieldScriptSource(fieldName)));
        return sb.toString();
    }

    private static String assignValuesFor(Set<String> encodedFieldNames) {
        StringBuilder sb = new StringBuilder();
        encodedFieldNames
            .stream()
            .sorted()
            .forEach(fieldName -> sb.append("ctx._source['").append(fieldName)
                .append("'] = params['").append(fieldName)
                .append("']; ")
            );
        return sb.toString();
    }

    private static Map<String, JsonData> parseToJsonData(Map<String, Object> fields) {
        // A new JSON-P wrapper is made per call around the shared ObjectMapper.
        JacksonJsonpMapper jacksonJsonpMapper = new JacksonJsonpMapper(OBJECT_MAPPER);
        Map<String, JsonData> jsonMap = new HashMap<>(fields.size());
        fields.forEach((key, value) -> {
            // Entries with a null key are dropped. A null value becomes an explicit JSON null, so
            // the script assigns null to that field instead of reading a missing parameter.
            if (key != null) {
                jsonMap.put(key, value == null ? JsonData.of(JsonValue.NULL, jacksonJsonpMapper) : JsonData.of(value, jacksonJsonpMapper));
            }
        });
        return jsonMap;
    }

}
