/*
 * Creates the Jackson configuration used to talk to OpenSearch. It adds java.time support, and
 * ZonedDateTime values are written as text in a fixed pattern with millisecond precision and an
 * offset. createJsonpMapper wraps a freshly created ObjectMapper for the client's JSON-P layer, so
 * every call yields independent instances.
 */
package org.alfresco.indexing.shared.utils;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import java.time.ZonedDateTime;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

import org.opensearch.client.json.jackson.JacksonJsonpMapper;

@NoArgsConstructor(access = AccessLevel.PRIVATE)
public final class OpenSearchJsonMapperFactory {
    /**
     * The XXX offset part writes a zero offset as Z and other offsets as +hh:mm.
     */
    private static final String ZONED_DATE_TIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSXXX";

    public static ObjectMapper createObjectMapper() {
        ObjectMapper objectMapper = new ObjectMapper();
        objectMapper.registerModule(new JavaTimeModule());
        objectMapper.configOverride(ZonedDateTime.class).setFormat(JsonFormat.Value.forPattern(ZONED_DATE_TIME_FORMAT));
        // With this disabled, java.time values without their own pattern are also written as ISO
        // text rather than as numbers.
        objectMapper.disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);

        return objectMapper;
    }

    public static JacksonJsonpMapper createJsonpMapper() {
        return new JacksonJsonpMapper(createObjectMapper());
    }
}
