/*
 * Runs while Spring Boot prepares the environment, before any bean reads its properties. It binds
 * every key under alfresco.reindex.auth into one flat string map and picks a mapping by the type
 * key. It then installs the mapped keys as a new property source. mapBasicAuth and mapOAuth2 only
 * read that map and return a fresh map of target keys, so the environment is changed in one place,
 * at the end of postProcessEnvironment.
 */
package org.alfresco.reindexing.domain.namespace.client;

import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.context.properties.bind.Bindable;
import org.springframework.boot.context.properties.bind.Binder;
import org.springframework.boot.env.EnvironmentPostProcessor;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.MapPropertySource;

/**
 * Translates this tool's {@code alfresco.reindex.auth.*} configuration into the
 * properties read by the Alfresco Java SDK and Spring Security.
 *
 * <p><b>Basic</b> — mapped to {@code content.service.security.basicAuth.{username,password}}.
 *
 * <p><b>OAuth2</b> — mapped to the standard Spring Security properties
 * ({@code spring.security.oauth2.client.registration.alfresco-rest-api.*} and
 * {@code spring.security.oauth2.client.provider.<provider>.token-uri}); the provider
 * defaults to {@code alfresco-identity-service} when not given or blank.
 *
 * <p>Does nothing unless {@code alfresco.reindex.auth.type} is {@code basic} or {@code oauth2}
 * (case-insensitive). The emitted properties are added as the first property source, so they
 * take precedence over other sources.
 */
public class AlfrescoSdkAuthEnvironmentPostProcessor implements EnvironmentPostProcessor {

    private static final Logger LOGGER = LoggerFactory.getLogger(AlfrescoSdkAuthEnvironmentPostProcessor.class);

    private static final String AUTH_PROPERTIES_PREFIX = "alfresco.reindex.auth";

    private static final String TYPE_KEY = "type";
    private static final String USERNAME_KEY = "username";
    private static final String PASSWORD_KEY = "password";
    private static final String PROVIDER_KEY = "provider";
    private static final String CLIENT_ID_KEY = "client-id";
    private static final String CLIENT_SECRET_KEY = "client-secret";
    private static final String GRANT_TYPE_KEY = "grant-type";
    private static final String TOKEN_URI_KEY = "token-uri";

    private static final String BASIC_AUTH_TYPE = "basic";
    private static final String OAUTH2_AUTH_TYPE = "oauth2";

    private static final String SDK_BASIC_AUTH_USERNAME = "content.service.security.basicAuth.username";
    private static final String SDK_BASIC_AUTH_PASSWORD = "content.service.security.basicAuth.password";

    private static final String DEFAULT_PROVIDER = "alfresco-identity-service";
    private static final String OAUTH2_REGISTRATION_ID = "alfresco-rest-api";
    private static final String OAUTH2_REGISTRATION_PREFIX =
        "spring.security.oauth2.client.registration." + OAUTH2_REGISTRATION_ID + ".";
    private static final String OAUTH2_PROVIDER_PREFIX = "spring.security.oauth2.client.provider.";
    private static final String PROPERTY_SOURCE_NAME = "alfrescoSdkAuthProperties";

    @Override
    public void postProcessEnvironment(ConfigurableEnvironment environment, SpringApplication application) {
        // Each property under the prefix lands in the map under its remaining key; for example
        // alfresco.reindex.auth.client-id is stored under "client-id". With nothing under the
        // prefix, orElse supplies an empty map, so the lookups below just see null.
        Map<String, String> authProperties = Binder.get(environment)
            .bind(AUTH_PROPERTIES_PREFIX, Bindable.mapOf(String.class, String.class))
            .orElse(Collections.emptyMap());

        String authType = authProperties.get(TYPE_KEY);

        // With no type set, no translation happens at all, and any SDK or Spring Security
        // properties set elsewhere stay as they are.
        if (authType == null) {
            return;
        }

        Map<String, Object> sdkProperties;
        // Locale.ROOT keeps the lower-casing independent of the JVM's default locale, so "BASIC"
        // or "OAuth2" match in every locale.
        switch (authType.toLowerCase(Locale.ROOT)) {
            case BASIC_AUTH_TYPE:
                sdkProperties = mapBasicAuth(authProperties);
                break;
            case OAUTH2_AUTH_TYPE:
                sdkProperties = mapOAuth2(authProperties);
                break;
            // An unrecognised type such as "none" is ignored without a log line, and the
            // environment is left unchanged.
            default:
                return;
        }

        environment.getPropertySources()
            .addFirst(new MapPropertySource(PROPERTY_SOURCE_NAME, sdkProperties));
    }

    private Map<String, Object> mapBasicAuth(Map<String, String> authProperties) {
        Map<String, Object> sdkProperties = new HashMap<>();
        // A missing username or password is copied across as a null value rather than left out of
        // the map.
        sdkProperties.put(SDK_BASIC_AUTH_USERNAME, authProperties.get(USERNAME_KEY));
        sdkProperties.put(SDK_BASIC_AUTH_PASSWORD, authProperties.get(PASSWORD_KEY));
        LOGGER.info(
            "Mapped Alfresco Java SDK Basic auth from '{}.*' for user '{}'.",
            AUTH_PROPERTIES_PREFIX,
            authProperties.get(USERNAME_KEY));
        return sdkProperties;
    }

    private Map<String, Object> mapOAuth2(Map<String, String> authProperties) {
        // getOrDefault only covers a missing key. The blank check also replaces a provider set to
        // an empty or whitespace string, so "provider=" still yields alfresco-identity-service.
        String provider = authProperties.getOrDefault(PROVIDER_KEY, DEFAULT_PROVIDER);
        if (provider == null || provider.isBlank()) {
            provider = DEFAULT_PROVIDER;
        }

        Map<String, Object> sdkProperties = new HashMap<>();
        // This provider name must match the segment used in the token-uri key below, because
        // Spring Security pairs a client registration with the provider block of the same name.
        sdkProperties.put(OAUTH2_REGISTRATION_PREFIX + "provider", provider);
        sdkProperties.put(OAUTH2_REGISTRATION_PREFIX + CLIENT_ID_KEY, authProperties.get(CLIENT_ID_KEY));
        sdkProperties.put(OAUTH2_REGISTRATION_PREFIX + CLIENT_SECRET_KEY, authProperties.get(CLIENT_SECRET_KEY));
        sdkProperties.put(OAUTH2_REGISTRATION_PREFIX + "authorization-grant-type",
            authProperties.get(GRANT_TYPE_KEY));
        // For example, provider "keycloak" gives the key
        // spring.security.oauth2.client.provider.keycloak.token-uri.
        sdkProperties.put(OAUTH2_PROVIDER_PREFIX + provider + "." + TOKEN_URI_KEY, authProperties.get(TOKEN_URI_KEY));
        LOGGER.info(
            "Mapped Spring Security OAuth2 client '{}' from '{}.*' (provider '{}', client-id '{}').",
            OAUTH2_REGISTRATION_ID,
            AUTH_PROPERTIES_PREFIX,
            provider,
            authProperties.get(CLIENT_ID_KEY));
        return sdkProperties;
    }
}
