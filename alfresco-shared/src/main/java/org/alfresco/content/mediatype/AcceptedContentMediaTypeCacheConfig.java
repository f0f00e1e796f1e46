/*
 * Registers the media-type cache as a bean, wiring in its properties and a WebClient builder
 * adjuster, with MTLSConfig imported alongside. Nothing here calls refresh, so the new cache
 * starts empty and accepts every type until it is refreshed.
 */
package org.alfresco.content.mediatype;

import org.alfresco.indexing.shared.mtls.WebClientBuilderAdjuster;
import org.alfresco.indexing.shared.mtls.config.MTLSConfig;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

@Configuration
@Import(MTLSConfig.class)
public class AcceptedContentMediaTypeCacheConfig {
    @Bean
    public AcceptedContentMediaTypesCache acceptedContentMediaTypesCache(
            AcceptedContentMediaTypesCacheProperties acceptedContentMediaTypesCacheProperties,
            WebClientBuilderAdjuster webClientBuilderAdjuster) {
        return new AcceptedContentMediaTypesCache(
                acceptedContentMediaTypesCacheProperties, webClientBuilderAdjuster);
    }
}
