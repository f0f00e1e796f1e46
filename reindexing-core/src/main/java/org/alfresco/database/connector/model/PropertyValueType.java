package org.alfresco.database.connector.model;

import java.util.Arrays;

/**
 * Kinds of stored property values, by the code kept in the actual and persisted type columns of the
 * property table. DATE and NODEREF values are persisted as STRING, CONTENT_DATA_ID values as LONG.
 */
public enum PropertyValueType
{
    /**
     * The codes are stored in the database, so renumbering a constant misreads existing rows.
     */
    NULL(0),
    BOOLEAN(1),
    LONG(2),
    FLOAT(3),
    DOUBLE(4),
    STRING(5),
    SERIALIZABLE(6),
    DATE(7),
    NODEREF(8),
    CONTENT_DATA_ID(9);

    private final int code;

    PropertyValueType(int code)
    {
        this.code = code;
    }

    public int getCode()
    {
        return code;
    }

    public static PropertyValueType getPropertyValueType(int code)
    {
        // Scans all values linearly; an unknown code throws IllegalArgumentException and never
        // returns null.
        return Arrays.stream(values())
                .filter(type -> type.code == code)
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Unknown property value type code " + code));
    }
}
