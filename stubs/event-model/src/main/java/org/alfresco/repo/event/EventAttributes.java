/*
 * Stand-in for the repository event model, which no registry serves. Only the members this program uses.
 */
package org.alfresco.repo.event;

import java.time.ZonedDateTime;

/**
 * What every event carries: its id, its type string and when it happened.
 */
public interface EventAttributes
{
    String getId();

    String getType();

    ZonedDateTime getTime();
}
