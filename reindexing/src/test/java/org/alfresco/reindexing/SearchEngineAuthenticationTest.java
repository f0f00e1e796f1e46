package org.alfresco.reindexing;

import static org.assertj.core.api.Assertions.assertThatThrownBy;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * The program refuses to start when AWS IAM is asked for, by auth mode or by an AWS setting, and says why.
 */
class SearchEngineAuthenticationTest {

    /**
     * Either setting alone is enough to refuse the start.
     */
    @ParameterizedTest
    @ValueSource(strings = {"--spring.elasticsearch.auth-mode=aws-iam", "--spring.elasticsearch.aws-region=eu-west-1"})
    void awsIamModeOrAwsSettingRequireEnterprise(String setting) {
        // The message is checked on the root cause, so any exceptions wrapped around it don't
        // matter.
        assertThatThrownBy(() -> ProgramRun.run("--alfresco.reindex.jobName=showNodeIdRange", setting))
                .rootCause().hasMessage("AWS IAM authentication and spring.elasticsearch.aws-region/aws-service require Enterprise");
    }
}
