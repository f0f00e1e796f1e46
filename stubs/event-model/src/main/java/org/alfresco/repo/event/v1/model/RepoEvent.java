/*
 * Stand-in for the repository event model, which no registry serves. Only the members this program uses.
 */
package org.alfresco.repo.event.v1.model;

import java.time.ZonedDateTime;

import lombok.Value;
import lombok.extern.jackson.Jacksonized;

import org.alfresco.repo.event.EventAttributes;

/**
 * An event about a resource: id, type, time and the event data.
 */
@Value
@Jacksonized
@lombok.Builder(builderClassName = "Builder", setterPrefix = "set", toBuilder = true)
public class RepoEvent<D extends DataAttributes<? extends Resource>> implements EventAttributes
{
    String id;
    String type;
    ZonedDateTime time;
    D data;
}
