/*
 * Feign configuration named by NamespacePrefixClient, carrying just the SDK's
 * EnableAuthConfiguration annotation.
 */
package org.alfresco.reindexing.domain.namespace.client;

import org.alfresco.rest.sdk.feign.config.EnableAuthConfiguration;

@EnableAuthConfiguration
public class NamespacePrefixClientConfiguration {
}
