/*
 * Spring Batch item processor that turns each AlfrescoNode into a RepositoryDescriptor, handing
 * the prefixed and localized properties from the base class to a PropertiesDeterminingStrategy and
 * adding the node reference.
 */
package org.alfresco.reindexing.processors;

import java.io.Serializable;
import java.util.Map;

import org.alfresco.database.connector.model.AlfrescoNode;
import org.alfresco.indexing.shared.PropertiesDeterminingStrategy;
import org.alfresco.reindexing.beans.RepositoryDescriptor;
import org.alfresco.reindexing.config.PrefixNamespaceConfig;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.batch.infrastructure.item.ItemProcessor;

/**
 * Converts an {@link AlfrescoNode} (from the repository data model)
 * into a {@link RepositoryDescriptor}.
 *
 */
public class AlfrescoNodeToDescriptorProcessor extends AlfrescoNodeProcessor implements ItemProcessor<AlfrescoNode, RepositoryDescriptor> {

    private static final Logger LOGGER = LoggerFactory.getLogger(AlfrescoNodeToDescriptorProcessor.class);

    private final PropertiesDeterminingStrategy propertiesDeterminingStrategy;

    /**
     * Uses the single-argument base constructor, so unresolved namespaces are logged but not
     * counted in metrics.
     */
    public AlfrescoNodeToDescriptorProcessor(PrefixNamespaceConfig prefixNamespaceConfig,
                                         PropertiesDeterminingStrategy propertiesDeterminingStrategy) {
        super(prefixNamespaceConfig);
        this.propertiesDeterminingStrategy = propertiesDeterminingStrategy;
    }

    @Override
    public RepositoryDescriptor process(final AlfrescoNode node) {
        try {
            // The strategy combines the plain properties with the localized ones
            Map<String, Serializable> determinedProperties =
                    propertiesDeterminingStrategy.determineProperties(getProperties(node), getLocalizedProperties(node));

            // Written after the strategy runs, so it replaces any value the strategy produced for
            // this key; the strategy must return a mutable map for this put to succeed.
            determinedProperties.put("sys:node-uuid", node.getNodeRef());
            return new RepositoryDescriptor(determinedProperties);
        } catch (RuntimeException exception) {
            LOGGER.error("Impossible to transform node " + node.getId() + " to Repository Descriptor. Error: " + exception.getMessage(), exception);
            throw exception;
        }
    }

}
