package org.alfresco.database.connector.model;

import lombok.Value;

/**
 * One stored property value. Only the column that matches the persisted type holds the value.
 */
@Value
public class PropertyValue
{
    /**
     * These are PropertyValueType codes; for example, a DATE has actualType 7 and persistedType 5.
     */
    int actualType;
    int persistedType;
    Boolean booleanValue;
    Long longValue;
    Float floatValue;
    Double doubleValue;
    String stringValue;
    byte[] serializableValue;
}
