package org.alfresco.database.connector.config;

import lombok.Getter;
import lombok.Setter;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * Settings of the repository database access, bound from alfresco.reindex.*.
 */
@ConfigurationProperties(prefix = "alfresco.reindex")
@Getter
@Setter
public class DatabaseProperties
{
    /* The size of the repository metadata cache used to resolve paths of nodes (entries per cache); 0 disables it. */
    private int pathCacheSize;
}
