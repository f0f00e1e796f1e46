/*
 * Immutable command describing one content update for a node: either extracted text or a
 * transformation failure, plus the update time. Each of the two factories fills its own fields and
 * leaves the others null. ContentRequestBuilder reads scriptType to decide which fields to write.
 * Lombok rejects a null id, updateTime or scriptType.
 */
package org.alfresco.indexing.shared.opensearch.command;

import java.util.Objects;

import lombok.NonNull;

import org.alfresco.elasticsearch.shared.ElasticsearchConstants;
import org.alfresco.indexing.shared.TransformStatus;

public record ContentIndexCmd(@NonNull String id,
                              @NonNull Long updateTime,
                              @NonNull ElasticsearchConstants.ScriptType scriptType,
                              String contentText,
                              String transformationStatus,
                              String transformationError) {

    public static ContentIndexCmd withTextScript(String id,
                                          Long updateTime,
                                          String contentText) {
        // Text is required here, although the canonical constructor checks only id, updateTime and
        // scriptType.
        Objects.requireNonNull(contentText);
        return new ContentIndexCmd(id, updateTime, ElasticsearchConstants.ScriptType.TEXT_SCRIPT, contentText, null, null);
    }

    public static ContentIndexCmd withExceptionScript(String id,
                                                Long updateTime,
                                                TransformStatus transformStatus,
                                                String transformError) {
        Objects.requireNonNull(transformStatus);
        Objects.requireNonNull(transformError);
        // The status is stored as the enum constant's name string. The text field stays null so
        // that it is not written for a failure.
        return new ContentIndexCmd(id, updateTime, ElasticsearchConstants.ScriptType.EXCEPTION_SCRIPT, null, transformStatus.name(), transformError);
    }
}
