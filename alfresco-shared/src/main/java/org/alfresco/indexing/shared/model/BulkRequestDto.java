/*
 * Mutable summary of a bulk request: action count, failure counters and the individual failures,
 * with Lombok-generated accessors.
 */
package org.alfresco.indexing.shared.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class BulkRequestDto {
    int numberOfActions;
    long failuresCount;
    long initialFailuresCount;
    List<BulkItemFailure> failures = new ArrayList<>();

    public void addFailure(BulkItemFailure f) {
        // Recreates the list if a setter left it null.
        if (failures == null) failures = new ArrayList<>();
        failures.add(f);
    }

    public List<BulkItemFailure> getFailures() {
        // Callers get a read-only view, or an empty list when the field is null.
        return failures == null ? List.of() : Collections.unmodifiableList(failures);
    }
}
