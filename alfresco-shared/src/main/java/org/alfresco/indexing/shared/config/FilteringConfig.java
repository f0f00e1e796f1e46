/*
 * Binds the mediation.* lists of node types, content node types, aspects and fields from a YAML
 * file whose path comes from alfresco.mediation.filter-file, and answers membership checks against
 * those lists.
 */
package org.alfresco.indexing.shared.config;

import java.util.List;

import org.alfresco.indexing.shared.utils.YamlPropertySourceFactory;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.PropertySource;

@Configuration
@ConfigurationProperties(prefix = "mediation")
@PropertySource(value = "${alfresco.mediation.filter-file}", factory = YamlPropertySourceFactory.class)
public class FilteringConfig {

    private List<String> nodeTypes;
    private List<String> contentNodeTypes;
    private List<String> nodeAspects;
    private List<String> fields;

    /**
     * Exact, case-sensitive List.contains; if the YAML gives no nodeTypes, the list stays null and
     * this throws NullPointerException.
     */
    public boolean containsNodeType(final String nodeType) {
        return nodeTypes.contains(nodeType);
    }

    public boolean doesntContainNodeType(final String nodeType) {
        return !containsNodeType(nodeType);
    }

    /**
     * Same rule as containsNodeType, applied to the separate content node type list.
     */
    public boolean containsContentNodeType(final String nodeType) {
        return contentNodeTypes.contains(nodeType);
    }

    public boolean doesntContainContentNodeType(final String nodeType) {
        return !containsContentNodeType(nodeType);
    }

    /**
     * Same lookup for aspects, which are likewise null if not bound.
     */
    public boolean containsNodeAspect(final String nodeAspect) {
        return nodeAspects.contains(nodeAspect);
    }

    /**
     * Property binding fills the lists through these setters; without one, that list stays null.
     */
    public void setNodeTypes(List<String> nodeTypes) {
        this.nodeTypes = nodeTypes;
    }

    public void setContentNodeTypes(List<String> contentNodeTypes) {
        this.contentNodeTypes = contentNodeTypes;
    }

    public List<String> getFields() {
        return fields;
    }

    public void setFields(List<String> fields) {
        this.fields = fields;
    }

    public List<String> getNodeAspects() {
        return nodeAspects;
    }

    public void setNodeAspects(List<String> nodeAspects) {
        this.nodeAspects = nodeAspects;
    }
}
