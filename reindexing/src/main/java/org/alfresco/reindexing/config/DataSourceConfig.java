/*
 * Both databases get their own connection settings and their own transaction manager. The @Primary
 * pair is what every unqualified DataSource or PlatformTransactionManager parameter receives, so
 * jdbcTemplate and transactionTemplate work on the repository database. The batch pair is reached
 * only through its qualifiers, which keeps job-repository commits apart from repository reads.
 * Without @Primary, the two DataSource beans would make every unqualified injection point
 * ambiguous.
 */
package org.alfresco.reindexing.config;

import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.batch.autoconfigure.BatchTransactionManager;
import org.springframework.boot.batch.jdbc.autoconfigure.BatchDataSource;
import org.springframework.boot.jdbc.DataSourceBuilder;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * The two databases of the program: the repository database the nodes are read from
 * (spring.datasource.*, primary) and the Spring Batch job repository database
 * (spring.batch.datasource.*), which the batch auto-configuration picks through its qualifiers.
 */
@Configuration
public class DataSourceConfig {

    /**
     * Only the URL, user and password are set, so DataSourceBuilder infers the driver from the URL
     * and the pool type from the classpath.
     */
    @Bean
    @Primary
    public DataSource dataSource(@Value("${spring.datasource.url}") String url,
            @Value("${spring.datasource.username}") String username,
            @Value("${spring.datasource.password}") String password) {
        return DataSourceBuilder.create().url(url).username(username).password(password).build();
    }

    @Bean
    @Primary
    public PlatformTransactionManager transactionManager(DataSource dataSource) {
        return new DataSourceTransactionManager(dataSource);
    }

    @Bean
    public JdbcTemplate jdbcTemplate(DataSource dataSource) {
        return new JdbcTemplate(dataSource);
    }

    @Bean
    public TransactionTemplate transactionTemplate(PlatformTransactionManager transactionManager) {
        return new TransactionTemplate(transactionManager);
    }

    @Bean
    @BatchDataSource
    public DataSource batchDataSource(@Value("${spring.batch.datasource.url}") String url,
            @Value("${spring.batch.datasource.username}") String username,
            @Value("${spring.batch.datasource.password}") String password) {
        return DataSourceBuilder.create().url(url).username(username).password(password).build();
    }

    @Bean
    @BatchTransactionManager
    public PlatformTransactionManager batchTransactionManager(@Qualifier("batchDataSource") DataSource batchDataSource) {
        return new DataSourceTransactionManager(batchDataSource);
    }
}
