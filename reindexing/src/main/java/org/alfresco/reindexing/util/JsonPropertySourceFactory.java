package org.alfresco.reindexing.util;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.Map;

import org.springframework.core.env.MapPropertySource;
import org.springframework.core.env.PropertySource;
import org.springframework.core.io.support.EncodedResource;
import org.springframework.core.io.support.PropertySourceFactory;

/**
 * Extension of {@link PropertySourceFactory} adding json property source parser support to
 * {@link org.springframework.context.annotation.PropertySource @PropertySource} annotation.
 */
public class JsonPropertySourceFactory implements PropertySourceFactory
{

    /**
     * Creates a property source for the json resource. The content shouldn't be wrapped in a unique key.
     *
     * @param name
     *            the name of the property source
     * @param resource
     *            the json resource (potentially encoded) to read from
     * @return the property source
     */
    @Override
    public PropertySource<?> createPropertySource(final String name, final EncodedResource resource) throws IOException
    {
        final var objectMapper = new ObjectMapper();
        // Only top-level keys become property names; nested objects stay as Map values and are not
        // flattened into dotted keys. A top-level array or scalar throws an IOException.
        final Map<String, Object> properties = objectMapper.readValue(resource.getInputStream(), Map.class);
        // Every source built here gets this same name; the name argument is not used.
        return new MapPropertySource("json-property", properties);
    }

}
