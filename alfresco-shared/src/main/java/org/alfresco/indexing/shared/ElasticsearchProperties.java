/*
 * Binds elasticsearch.* settings, read in UTF-8 from search-client.properties on the classpath,
 * into the target index name and a retry-on-conflict count; Lombok generates the accessors and
 * toString.
 */
package org.alfresco.indexing.shared;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.PropertySource;

@Configuration
@ConfigurationProperties(prefix = "elasticsearch")
@PropertySource(value = "classpath:search-client.properties", name = "Elasticsearch", encoding = "UTF-8")
@Getter
@Setter
@ToString
public class ElasticsearchProperties {

    private String indexName;
    private int retryOnConflict;
}
