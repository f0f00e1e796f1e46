package org.alfresco.elasticsearch.shared;

import lombok.experimental.UtilityClass;

/**
 * Lombok makes the class final with a private constructor.
 */
@UtilityClass
public class ElasticsearchConstants {

    /**
     * Which content update script a command runs: the extracted text, or the transformation
     * status and error.
     */
    public enum ScriptType {
        TEXT_SCRIPT,
        EXCEPTION_SCRIPT
    }
}
