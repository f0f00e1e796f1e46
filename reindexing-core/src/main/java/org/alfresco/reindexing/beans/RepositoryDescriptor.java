package org.alfresco.reindexing.beans;

import java.io.Serializable;
import java.util.Map;

/**
 * The repository descriptor read from the database: its properties by prefixed name, the
 * repository id ({@code sys:node-uuid}) and the schema version ({@code sys:versionSchema}).
 */
public class RepositoryDescriptor {

    private final Map<String, Serializable> properties;

    public RepositoryDescriptor(Map<String, Serializable> properties) {
        this.properties = properties;
    }

    public Map<String, Serializable> getProperties() {
        return properties;
    }

    public String getId() {
        // The cast throws ClassCastException when the stored value is not a String.
        return (String) properties.get("sys:node-uuid");
    }

    public Integer getSchema() {
        Serializable schema = properties.get("sys:versionSchema");
        // Accepts a number or its text, so "14000" gives 14000; a missing value becomes "null" and
        // throws NumberFormatException.
        return schema instanceof Number number ? number.intValue() : Integer.valueOf(String.valueOf(schema));
    }

    @Override
    public String toString() {
        return "RepositoryDescriptor{id=" + getId() + ", properties=" + properties + "}";
    }
}
