package org.alfresco.database.connector.model;

import lombok.Value;

/**
 * What an access control entry is about: a permission given to or withheld from an authority.
 */
@Value
public class AccessControlEntryKey
{
    String permission;
    String authority;
}
