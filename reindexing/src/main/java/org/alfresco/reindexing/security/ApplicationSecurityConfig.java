/*
 * Registers a security filter chain that applies only to request paths under /actuator/, lets
 * every matched request through without authentication and turns off CSRF checks for them. The
 * auto-configuration is ordered before Spring Boot's management web security auto-configuration.
 */
package org.alfresco.reindexing.security;

import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.security.autoconfigure.actuate.web.servlet.ManagementWebSecurityAutoConfiguration;
import org.springframework.context.annotation.Bean;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configuration.EnableWebSecurity;
import org.springframework.security.web.SecurityFilterChain;

@AutoConfiguration(before = ManagementWebSecurityAutoConfiguration.class)
@EnableWebSecurity
public class ApplicationSecurityConfig {

    @Bean
    public SecurityFilterChain securityFilterChain(HttpSecurity http) throws Exception {
        // The securityMatcher limits this chain to actuator paths, so its permitAll rule and
        // disabled CSRF do not apply to other endpoints.
        return http
                   .securityMatcher("/actuator/**")
                   .authorizeHttpRequests(authz -> authz
                                                       .anyRequest()
                                                       .permitAll()
                                         )
                   .csrf(csrf -> csrf.disable())
                   .build();
    }
}
