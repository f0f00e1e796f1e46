/*
 * Names of the known transform outcomes.
 */
package org.alfresco.indexing.shared;

import java.util.Arrays;

public enum TransformStatus {

    NO_TRANSFORM,
    TRANSFORM_FAILED,
    TRANSFORM_OUTDATED;

    /**
     * Exact, case-sensitive match on the constant names; null or unknown text gives false.
     */
    public static boolean isValidStatus(final String status) {
        return Arrays.stream(values()).anyMatch(val -> val.name().equals(status));
    }
}
