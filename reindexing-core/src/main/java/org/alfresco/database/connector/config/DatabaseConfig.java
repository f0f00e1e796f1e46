package org.alfresco.database.connector.config;

import org.alfresco.database.connector.AlfrescoMetadataRepository;
import org.alfresco.database.connector.JdbcMetadataRepository;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Creates the repository database access for the database in use; PostgreSQL is the one supported.
 */
public final class DatabaseConfig
{
    /**
     * Only the static factory is used; no instances are made.
     */
    private DatabaseConfig()
    {
    }

    public static AlfrescoMetadataRepository createDbSpecificRepo(JdbcTemplate jdbcTemplate, DatabaseProperties databaseProperties)
    {
        // Each call builds a new JdbcMetadataRepository over the given template.
        return new JdbcMetadataRepository(jdbcTemplate);
    }
}
