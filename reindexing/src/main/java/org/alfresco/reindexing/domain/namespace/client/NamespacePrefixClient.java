/*
 * Declares the single Feign call that fetches the namespace-prefix map from ACS as JSON. The base
 * URL comes from alfresco.reindex.acs.url, and request setup comes from
 * NamespacePrefixClientConfiguration.
 */
package org.alfresco.reindexing.domain.namespace.client;

import static org.springframework.http.MediaType.APPLICATION_JSON_VALUE;

import org.alfresco.reindexing.domain.namespace.response.NamespacePrefixAPIResponse;
import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.web.bind.annotation.GetMapping;

/**
 * Feign client for ACS's {@code namespace-prefix} endpoint.
 */
@FeignClient(name = "namespacePrefix", url = "${alfresco.reindex.acs.url}", configuration = NamespacePrefixClientConfiguration.class)
public interface NamespacePrefixClient {

    @GetMapping(value = "/alfresco/api/-default-/public/alfresco/versions/1/namespace-prefix", produces = APPLICATION_JSON_VALUE)
    NamespacePrefixAPIResponse getPrefixMap();

}
