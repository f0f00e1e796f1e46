/*
 * Provides the strategy that picks localized property values from an ordered locale list.
 */
package org.alfresco.indexing.shared.config.multilingual;

import org.alfresco.indexing.shared.PropertiesDeterminingStrategy;
import org.alfresco.indexing.shared.multilingual.PropertiesPriorityBasedDeterminingStrategy;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class MultilingualSupportSharedConfig {

    /**
     * Spring converts the comma-separated property into an array, e.g. de,en gives [de, en]; when
     * it is unset, the array holds only en.
     */
    @Bean
    public PropertiesDeterminingStrategy propertiesDeterminingStrategy(
            @Value("${elasticsearch.localizedProperties.priority:en}") final String[] localePriorityList) {

        return new PropertiesPriorityBasedDeterminingStrategy(localePriorityList);
    }
}
