/*
 * Guards a re-index against the wrong database by checking the repository descriptor read from the
 * database before anything else is written. The descriptor must meet the configured minimum schema
 * version, and must carry the same repository ID as any descriptor already stored in
 * Elasticsearch. If Elasticsearch has no descriptor yet, this one is indexed. The stream lifecycle
 * methods do nothing, so all the work happens in write.
 */
package org.alfresco.reindexing.writers;

import java.io.Serializable;
import java.util.Map;
import java.util.stream.Collectors;

import org.alfresco.indexing.shared.ElasticsearchProperties;
import org.alfresco.reindexing.beans.RepositoryDescriptor;
import org.alfresco.reindexing.opensearch.ElasticSearchUpdateOperations;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.batch.infrastructure.item.Chunk;
import org.springframework.batch.infrastructure.item.ExecutionContext;
import org.springframework.batch.infrastructure.item.ItemStreamException;
import org.springframework.batch.infrastructure.item.ItemStreamWriter;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Writes RepositoryDescriptor objects
 *
 */
@Component
public class RepositoryDescriptorItemWriter implements ItemStreamWriter<RepositoryDescriptor> {

    private static final Logger LOGGER = LoggerFactory.getLogger(RepositoryDescriptorItemWriter.class);

    private final ElasticsearchProperties elasticsearchProperties;
    private final ElasticSearchUpdateOperations elasticSearchUpdateOperations;
    /**
     * Lowest database schema version accepted; write fails the chunk for anything below it.
     */
    private final Integer minimumSchema;

    public RepositoryDescriptorItemWriter(ElasticSearchUpdateOperations elasticSearchUpdateOperations,
            ElasticsearchProperties elasticsearchProperties,
            @Value("${alfresco.db.minimum.schema.version}") Integer minimumSchema) {
        this.elasticSearchUpdateOperations = elasticSearchUpdateOperations;
        this.elasticsearchProperties = elasticsearchProperties;
        this.minimumSchema = minimumSchema;
    }

    @Override
    public void open(ExecutionContext executionContext) throws ItemStreamException {
    }

    @Override
    public void update(ExecutionContext executionContext) throws ItemStreamException {
    }

    @Override
    public void close() throws ItemStreamException {
    }

    @Override
    public void write(Chunk<? extends RepositoryDescriptor> items) throws Exception {
        // The chunk is assumed to hold at least one item, and only the first descriptor is
        // examined.
        RepositoryDescriptor descriptorFromDb = items.getItems().get(0);

        // With a minimum of 100, a schema of 99 throws and aborts the write, while a schema of 100
        // passes.
        if (descriptorFromDb.getSchema() < minimumSchema) {
            throw new RuntimeException("Minimum DB schema version supported by re-indexing component is " + minimumSchema + ", but " +
                    descriptorFromDb.getSchema() + " schema version was found in Alfresco Database.  Descriptor from Alfresco Database: "
                    + descriptorFromDb);
        }

        Map<String, Object> descriptorFromElasticsearch = this.elasticSearchUpdateOperations.getDescriptorFromElasticsearch("sys:descriptor");
        // A null result means nothing is indexed yet, so the descriptor is stored. A matching ID
        // writes nothing, and a different ID throws, stopping the re-index.
        if (descriptorFromElasticsearch == null) {
            this.indexDescriptor(descriptorFromDb);
        } else if (!descriptorFromDb.getId().equals(descriptorFromElasticsearch.get("sys:node-uuid"))) {
            throw new RuntimeException("Elasticsearch was indexing Alfresco Repository with ID '" +
                    descriptorFromElasticsearch.get("sys:node-uuid") + "' but current Alfresco Database is including nodes for Alfresco Repository with ID '"
                    + descriptorFromDb.getId() + "'. Verify that the target Alfresco Database is the right one before trying the re-indexing operation again.");
        }
    }

    private void indexDescriptor(RepositoryDescriptor descriptor) throws Exception {
        // Copy the descriptor properties, tagged with the descriptor type, into a Map<String, Object> for indexing
        Map<String, Serializable> properties = descriptor.getProperties();
        // Uses the same value that write passes when looking up the descriptor in Elasticsearch.
        properties.put("TYPE", "sys:descriptor");
        // Collectors.toMap throws a NullPointerException if any property value is null.
        Map<String, Object> newProperties = properties.entrySet().stream().collect(
                Collectors.toMap(entry -> entry.getKey(), entry -> entry.getValue())
        );
        // The repository ID becomes the document ID in the configured index.
        this.elasticSearchUpdateOperations.indexNode(descriptor.getId(), this.elasticsearchProperties.getIndexName(), newProperties);
    }
}
