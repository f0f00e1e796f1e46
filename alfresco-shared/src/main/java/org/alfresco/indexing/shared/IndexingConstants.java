/*
 * Shared string constants: document attribute names, a workspace store reference prefix and the
 * text/plain target media type.
 */
package org.alfresco.indexing.shared;

import lombok.experimental.UtilityClass;

@UtilityClass
public class IndexingConstants {

    public static final String SFS_UUID_ATTRIBUTE_NAME = "sfsuuid";
    public static final String NODE_UUID_ATTRIBUTE_NAME = "uuid";
    public static final String MODIFIED_AT_ATTRIBUTE_NAME = "modifiedAt";
    public static final String EXTRACTED_TEXT_ATTRIBUTE_NAME = "extractedText";
    public static final String EXTRACTED_TEXT_NOT_FOUND_ATTRIBUTE_NAME = "extractedTextNotFound";
    public static final String EXTRACTED_TEXT_ERR_DETAILS_ATTRIBUTE_NAME = "extractedTextErrDetails";
    public static final String STORE_REF_WORKSPACE_SPACESSTORE = "workspace://SpacesStore/";
    /**
     * The media-type cache compares against its own text/plain literal, not this constant, so
     * changing this alone leaves that filter as it is.
     */
    public static final String TARGET_MEDIA_TYPE = "text/plain";
}
