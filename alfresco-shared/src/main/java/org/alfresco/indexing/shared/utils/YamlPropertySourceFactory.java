package org.alfresco.indexing.shared.utils;

import java.util.Properties;

import org.springframework.beans.factory.config.YamlPropertiesFactoryBean;
import org.springframework.core.env.PropertiesPropertySource;
import org.springframework.core.env.PropertySource;
import org.springframework.core.io.support.EncodedResource;
import org.springframework.core.io.support.PropertySourceFactory;

/**
 * Lets @PropertySource read a YAML file. Nested keys are flattened to dotted names and list items
 * to indexed names (mediation.nodeTypes[0]), which configuration properties binding accepts.
 */
public class YamlPropertySourceFactory implements PropertySourceFactory {

    @Override
    public PropertySource<?> createPropertySource(String name, EncodedResource encodedResource) {
        YamlPropertiesFactoryBean factory = new YamlPropertiesFactoryBean();
        // Only the annotated resource is set, so each @PropertySource file becomes a separate
        // property source.
        factory.setResources(encodedResource.getResource());
        // Keys become flat strings such as "a.b" and "list[0]", and scalar values become strings.
        Properties properties = factory.getObject();
        // Without a name on the annotation the file name is used.
        String sourceName = name != null ? name : encodedResource.getResource().getFilename();
        return new PropertiesPropertySource(sourceName, properties);
    }
}
