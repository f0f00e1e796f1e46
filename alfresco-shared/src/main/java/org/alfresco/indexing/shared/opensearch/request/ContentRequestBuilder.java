/*
 * Builds a single OpenSearch update request from a ContentIndexCmd. The command's scriptType
 * decides which encoded fields go into the upsert document and script params. It also decides
 * which fields the script assigns and which it removes: text clears the transformation status and
 * error, and a failure clears the text. The upsert document inserts the same fields when the node
 * has no document yet.
 */
package org.alfresco.indexing.shared.opensearch.request;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import lombok.RequiredArgsConstructor;

import org.alfresco.elasticsearch.shared.ElasticsearchConstants;
import org.alfresco.elasticsearch.shared.translator.AlfrescoQualifiedNameTranslator;
import org.alfresco.indexing.shared.ElasticsearchProperties;
import org.alfresco.indexing.shared.opensearch.command.ContentIndexCmd;
import org.alfresco.indexing.shared.utils.EsScriptUtils;
import org.opensearch.client.opensearch._types.Script;
import org.opensearch.client.opensearch.core.UpdateRequest;
import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
public class ContentRequestBuilder {

    /**
     * The names are encoded once, at class load, so the keys in the field map always match the
     * names used in the script source.
     */
    private static final String ENCODED_TR_STATUS = AlfrescoQualifiedNameTranslator.encode("cm:content.tr_status");
    private static final String ENCODED_TR_EX = AlfrescoQualifiedNameTranslator.encode("cm:content.tr_ex");
    private static final String ENCODED_CONTENT_TEXT = AlfrescoQualifiedNameTranslator.encode("cm:content");

    private final ElasticsearchProperties elasticsearchProperties;

    public UpdateRequest<?, ?> createUpsertRequest(ContentIndexCmd contentIndexCmd) {

        // The same map is the upsert body and the script params, so the script can read each
        // assigned value under its encoded name.
        Map<String, Object> fieldsToUpsert = buildFieldsMapping(contentIndexCmd);
        String scriptSource = buildUpsertScript(contentIndexCmd);
        Script script = EsScriptUtils.buildInlineScript(fieldsToUpsert, scriptSource);

        return new UpdateRequest.Builder()
                .index(elasticsearchProperties.getIndexName())
                .retryOnConflict(elasticsearchProperties.getRetryOnConflict())
                .id(contentIndexCmd.id())
                .upsert(fieldsToUpsert)
                .script(script)
                .build();
    }

    private Map<String, Object> buildFieldsMapping(ContentIndexCmd contentIndexCmd) {
        Map<String, Object> fields = new HashMap<>();
        // The timestamp key is used unencoded here and also in the name sets in buildUpsertScript,
        // so the two stay consistent.
        fields.put("CONTENT_INDEXING_LAST_UPDATE", contentIndexCmd.updateTime());
        switch (contentIndexCmd.scriptType()) {
            case EXCEPTION_SCRIPT -> {
                fields.put(ENCODED_TR_STATUS, contentIndexCmd.transformationStatus());
                fields.put(ENCODED_TR_EX, contentIndexCmd.transformationError());
            }
            case TEXT_SCRIPT -> fields.put(ENCODED_CONTENT_TEXT, contentIndexCmd.contentText());
        }
        return fields;
    }

    /**
     * Each branch removes the fields the other branch writes. A text update therefore drops an
     * earlier failure status and error, and a failure update drops earlier text.
     */
    private String buildUpsertScript(ContentIndexCmd contentIndexCmd) {
        return switch (contentIndexCmd.scriptType()) {
            case EXCEPTION_SCRIPT -> {
                Set<String> encodedFieldNamesToAssign = Set.of("CONTENT_INDEXING_LAST_UPDATE", ENCODED_TR_STATUS, ENCODED_TR_EX);
                Set<String> encodedFieldNamesToRemove = Set.of(ENCODED_CONTENT_TEXT);
                yield EsScriptUtils.contentUpsertScriptSource(encodedFieldNamesToAssign, encodedFieldNamesToRemove);
            }
            case TEXT_SCRIPT -> {
                Set<String> encodedFieldNamesToAssign = Set.of("CONTENT_INDEXING_LAST_UPDATE", ENCODED_CONTENT_TEXT);
                Set<String> encodedFieldNamesToRemove = Set.of(ENCODED_TR_STATUS, ENCODED_TR_EX);
                yield EsScriptUtils.contentUpsertScriptSource(encodedFieldNamesToAssign, encodedFieldNamesToRemove);
            }
        };
    }
}
