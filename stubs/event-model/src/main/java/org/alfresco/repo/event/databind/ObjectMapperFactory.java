/*
 * Stand-in for the repository event model, which no registry serves. Only the members this program uses.
 */
package org.alfresco.repo.event.databind;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

/**
 * Builds the JSON mapper for events: ISO-8601 dates that keep their offset, null values left out, unknown
 * properties ignored.
 */
public final class ObjectMapperFactory
{
    private ObjectMapperFactory()
    {
    }

    public static ObjectMapper createInstance()
    {
        return new ObjectMapper()
                .registerModule(new JavaTimeModule())
                .disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS)
                .disable(DeserializationFeature.ADJUST_DATES_TO_CONTEXT_TIME_ZONE)
                .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
                .setSerializationInclusion(JsonInclude.Include.NON_NULL);
    }
}
