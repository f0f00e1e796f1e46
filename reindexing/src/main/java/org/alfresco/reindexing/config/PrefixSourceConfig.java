/*
 * After the application has started, asks NamespacePrefixResolver for prefix mappings. If it
 * returns any, they replace the map that PrefixNamespaceConfig loaded from its JSON file;
 * otherwise the file-based map stays in use.
 */
package org.alfresco.reindexing.config;

import java.util.Map;

import org.alfresco.reindexing.domain.namespace.NamespacePrefixResolver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.context.event.ApplicationStartedEvent;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.event.EventListener;

@Configuration
public class PrefixSourceConfig {

    private static final Logger LOGGER = LoggerFactory.getLogger(PrefixSourceConfig.class);

    private final NamespacePrefixResolver resolver;
    private final PrefixNamespaceConfig prefixNamespaceConfig;

    public PrefixSourceConfig(NamespacePrefixResolver resolver, PrefixNamespaceConfig prefixNamespaceConfig) {
        this.resolver = resolver;
        this.prefixNamespaceConfig = prefixNamespaceConfig;
    }

    @EventListener(ApplicationStartedEvent.class)
    public void loadPrefixMappings() {
        try {
            Map<String, String> resolvedPrefixes = resolver.loadPrefixes();
            // The setter already ignores null or empty maps, so this check only chooses which
            // debug message is logged.
            if (resolvedPrefixes != null && !resolvedPrefixes.isEmpty()) {
                prefixNamespaceConfig.setPrefixUriMap(resolvedPrefixes);
                LOGGER.debug("Namespace prefixes updated from resolver ");
            }  else {
                LOGGER.debug("Resolver returned no namespace prefixes; using bundled fallback");
            }
        } catch (Exception e) {
            LOGGER.warn("Failed to resolve namespace prefixes from API/cache/file; continuing with bundled fallback", e);
        }
    }
}
