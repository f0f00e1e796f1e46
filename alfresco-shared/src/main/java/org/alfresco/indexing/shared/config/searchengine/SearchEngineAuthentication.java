/*
 * Resolves the search authentication mode, writes it into SearchEngineProperties and fails startup
 * when AWS IAM settings appear without an AwsIamCapability bean. The nested conditions resolve the
 * mode the same way, so beans can be chosen between basic and aws-iam.
 */
package org.alfresco.indexing.shared.config.searchengine;

import org.springframework.boot.autoconfigure.condition.ConditionOutcome;
import org.springframework.boot.autoconfigure.condition.SpringBootCondition;
import org.springframework.boot.context.properties.bind.Binder;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.core.env.Environment;
import org.springframework.core.type.AnnotatedTypeMetadata;

public final class SearchEngineAuthentication {

    public SearchEngineAuthentication(SearchEngineProperties properties,
                                      Environment environment,
                                      boolean awsIamAvailable) {
        // Set before the check so that getAuthMode below sees the normalized value.
        properties.setAuthMode(resolveAuthMode(environment));
        final Binder binder = Binder.get(environment);
        // Both the plain property lookup and Binder are tried because Binder also matches relaxed
        // name forms. Any hit, or an aws-iam mode, aborts construction when the capability is
        // absent.
        if (!awsIamAvailable && ("aws-iam".equals(properties.getAuthMode())
                || environment.containsProperty("spring.elasticsearch.aws-region")
                || environment.containsProperty("spring.elasticsearch.aws-service")
                || binder.bind("spring.elasticsearch.aws-region", String.class).isBound()
                || binder.bind("spring.elasticsearch.aws-service", String.class).isBound())) {
            throw new IllegalStateException(
                    "AWS IAM authentication and spring.elasticsearch.aws-region/aws-service require Enterprise");
        }
    }

    private static String resolveAuthMode(final Environment environment) {
        // The Binder result wins; otherwise the plain property is used, defaulting to basic, so an
        // absent setting yields normalizeAuthMode("basic").
        return SearchEngineProperties.normalizeAuthMode(Binder.get(environment)
                .bind("spring.elasticsearch.auth-mode", String.class)
                .orElseGet(() -> environment.getProperty("spring.elasticsearch.auth-mode", "basic")));
    }

    /**
     * Marker type; any bean of this type lets the constructor accept AWS IAM settings.
     */
    public interface AwsIamCapability {
    }

    private abstract static class AuthModeCondition extends SpringBootCondition {
        private final String mode;

        AuthModeCondition(final String mode) {
            this.mode = mode;
        }

        /**
         * Matches when the normalized mode equals this condition's fixed string, so each fixed
         * string only matches if normalizeAuthMode produces exactly it.
         */
        @Override
        public ConditionOutcome getMatchOutcome(
                final ConditionContext context,
                final AnnotatedTypeMetadata metadata) {
            return new ConditionOutcome(
                    mode.equals(resolveAuthMode(context.getEnvironment())),
                    "Search authentication mode selection");
        }
    }

    public static final class BasicCondition extends AuthModeCondition {
        public BasicCondition() {
            super("basic");
        }
    }

    public static final class AwsIamCondition extends AuthModeCondition {
        public AwsIamCondition() {
            super("aws-iam");
        }
    }
}
