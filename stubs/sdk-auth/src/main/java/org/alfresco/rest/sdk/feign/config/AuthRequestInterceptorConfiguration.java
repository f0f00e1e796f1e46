/*
 * Stand-in for the REST SDK's Feign auth configuration. Only what this program uses.
 */
package org.alfresco.rest.sdk.feign.config;

import feign.RequestInterceptor;
import feign.auth.BasicAuthRequestInterceptor;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.HttpHeaders;
import org.springframework.security.oauth2.client.AuthorizedClientServiceOAuth2AuthorizedClientManager;
import org.springframework.security.oauth2.client.OAuth2AuthorizeRequest;
import org.springframework.security.oauth2.client.OAuth2AuthorizedClient;
import org.springframework.security.oauth2.client.OAuth2AuthorizedClientManager;
import org.springframework.security.oauth2.client.OAuth2AuthorizedClientService;
import org.springframework.security.oauth2.client.registration.ClientRegistrationRepository;

/**
 * Adds authentication to the requests of the Feign client whose configuration carries
 * {@link EnableAuthConfiguration}:
 * <ul>
 *   <li>basic auth when {@code content.service.security.basicAuth.username} is set (with
 *       {@code content.service.security.basicAuth.password});</li>
 *   <li>a bearer token when the Spring Security client registration {@code alfresco-rest-api} is configured; the
 *       token is obtained from the registration's token URI (client credentials) and renewed when it expires.</li>
 * </ul>
 */
@Configuration(proxyBeanMethods = false)
public class AuthRequestInterceptorConfiguration
{
    private static final String BASIC_AUTH_PREFIX = "content.service.security.basicAuth";
    private static final String REGISTRATION_ID = "alfresco-rest-api";

    @Bean
    @ConditionalOnProperty(prefix = BASIC_AUTH_PREFIX, name = "username")
    public RequestInterceptor basicAuthRequestInterceptor(@Value("${" + BASIC_AUTH_PREFIX + ".username}") String username,
                                                          @Value("${" + BASIC_AUTH_PREFIX + ".password}") String password)
    {
        return new BasicAuthRequestInterceptor(username, password);
    }

    @Bean
    @ConditionalOnProperty(prefix = "spring.security.oauth2.client.registration." + REGISTRATION_ID, name = "client-id")
    public RequestInterceptor oauth2RequestInterceptor(ClientRegistrationRepository clientRegistrationRepository,
                                                       OAuth2AuthorizedClientService authorizedClientService)
    {
        OAuth2AuthorizedClientManager authorizedClientManager =
                new AuthorizedClientServiceOAuth2AuthorizedClientManager(clientRegistrationRepository, authorizedClientService);
        OAuth2AuthorizeRequest authorizeRequest = OAuth2AuthorizeRequest.withClientRegistrationId(REGISTRATION_ID)
                .principal(REGISTRATION_ID)
                .build();
        return template -> {
            OAuth2AuthorizedClient authorizedClient = authorizedClientManager.authorize(authorizeRequest);
            if (authorizedClient == null)
            {
                throw new IllegalStateException("No access token could be obtained for client registration " + REGISTRATION_ID);
            }
            template.header(HttpHeaders.AUTHORIZATION, "Bearer " + authorizedClient.getAccessToken().getTokenValue());
        };
    }
}
