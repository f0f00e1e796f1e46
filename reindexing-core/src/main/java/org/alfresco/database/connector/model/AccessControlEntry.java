package org.alfresco.database.connector.model;

import lombok.Value;

/**
 * One entry of a node's access control list; allowed is false for a denial.
 */
@Value
public class AccessControlEntry
{
    AccessControlEntryKey accessControlEntryKey;
    /**
     * A boxed Boolean, so it can be null; unboxing a null value throws NullPointerException.
     */
    Boolean allowed;
}
