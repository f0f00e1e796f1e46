/*
 * Stand-in for the repository event model, which no registry serves. Only the members this program uses.
 */
package org.alfresco.repo.event.v1.model;

import java.util.Set;

import lombok.Value;
import lombok.extern.jackson.Jacksonized;

/**
 * Event data: the resource, its state before the change, and the authorities allowed and denied to read it.
 */
@Value
@Jacksonized
@lombok.Builder(builderClassName = "Builder", setterPrefix = "set", toBuilder = true)
public class EventData<R extends Resource> implements DataAttributes<R>
{
    R resource;
    R resourceBefore;
    Set<String> resourceReaderAuthorities;
    Set<String> resourceDeniedAuthorities;
}
