/*
 * Stand-in for the repository event model, which no registry serves. Only the members this program uses.
 */
package org.alfresco.repo.event.v1.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Value;

/**
 * The content of a node: media type, size in bytes and encoding.
 */
@Value
public class ContentInfo
{
    String mimeType;
    Long sizeInBytes;
    String encoding;

    @JsonCreator
    public ContentInfo(@JsonProperty("mimeType") String mimeType, @JsonProperty("sizeInBytes") Long sizeInBytes,
                       @JsonProperty("encoding") String encoding)
    {
        this.mimeType = mimeType;
        this.sizeInBytes = sizeInBytes;
        this.encoding = encoding;
    }
}
