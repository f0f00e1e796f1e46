/*
 * At startup, sets up the Spring Batch schema in the batch datasource by running the script named
 * by the spring.batch.schema.script property, then, only when that database reports itself as
 * MySQL, runs a second script that reconciles the job instance sequence. The database type is read
 * once before any script runs, and the reconciliation always comes after the schema script.
 */
package org.alfresco.reindexing.config;

import jakarta.annotation.PostConstruct;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.Environment;
import org.springframework.core.io.ResourceLoader;
import org.springframework.jdbc.datasource.init.DatabasePopulatorUtils;
import org.springframework.jdbc.datasource.init.ResourceDatabasePopulator;

/**
 * Initializes the Spring Batch metadata schema in the required batch datasource.
 */
@Configuration
public class ElasticsearchDatasourceBatchConfig
{
    /**
     * Compared by exact, case-sensitive equality with the driver's product name; any other name
     * skips the reconciliation.
     */
    private static final String MYSQL_PRODUCT_NAME = "MySQL";
    private static final String MYSQL_SEQUENCE_RECONCILIATION = "classpath:/org/alfresco/reindexing/config/reconcile-mysql-job-instance-sequence.sql";

    private final Environment env;
    private final ResourceLoader resourceLoader;
    private final DataSource batchDataSource;

    public ElasticsearchDatasourceBatchConfig(final Environment env,
                                              final ResourceLoader resourceLoader,
                                              @Qualifier("batchDataSource") final DataSource batchDataSource)
    {
        this.env = env;
        this.resourceLoader = resourceLoader;
        this.batchDataSource = batchDataSource;
    }

    @PostConstruct
    protected void batchDataSourceInitialize()
    {
        ResourceDatabasePopulator populator = new ResourceDatabasePopulator();
        boolean mysql;
        // The connection is used only to read metadata and is closed here, before the scripts run.
        try (Connection connection = batchDataSource.getConnection())
        {
            mysql = MYSQL_PRODUCT_NAME.equals(connection.getMetaData().getDatabaseProductName());
        }
        catch (SQLException exception)
        {
            // Wrapping in an unchecked exception makes bean initialization, and so startup, fail.
            throw new IllegalStateException("Unable to determine the batch database type for Spring Batch schema initialization", exception);
        }
        populator.addScript(resourceLoader.getResource(env.getProperty("spring.batch.schema.script")));
        // Failing statements are skipped rather than aborting, so rerunning against an existing
        // schema does not stop startup.
        populator.setContinueOnError(true);
        DatabasePopulatorUtils.execute(populator, batchDataSource);
        if (mysql)
        {
            // This separate populator does not continue on error, so a failing reconciliation
            // statement throws and fails startup.
            ResourceDatabasePopulator reconciliation = new ResourceDatabasePopulator();
            reconciliation.addScript(resourceLoader.getResource(MYSQL_SEQUENCE_RECONCILIATION));
            DatabasePopulatorUtils.execute(reconciliation, batchDataSource);
        }
    }
}
