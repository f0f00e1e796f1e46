/*
 * Stand-in for the REST SDK's Feign auth configuration. Only what this program uses.
 */
package org.alfresco.rest.sdk.feign.config;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.Import;

/**
 * Put on a Feign client's configuration class: the client's requests then carry the configured
 * authentication (see {@link AuthRequestInterceptorConfiguration}).
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Import(AuthRequestInterceptorConfiguration.class)
public @interface EnableAuthConfiguration
{
}
