/*
 * Stand-in for the repository event model, which no registry serves. Only the members this program uses.
 */
package org.alfresco.repo.event.v1.model;

import java.util.Arrays;
import java.util.Optional;

/**
 * The event types, each with the type string an event carries.
 */
public enum EventType
{
    NODE_CREATED("node.Created"),
    NODE_UPDATED("node.Updated"),
    NODE_DELETED("node.Deleted"),
    PERMISSION_UPDATED("permission.Updated");

    private final String type;

    EventType(String type)
    {
        this.type = type;
    }

    public String getType()
    {
        return type;
    }

    public static Optional<EventType> findByType(String type)
    {
        return Arrays.stream(values()).filter(eventType -> eventType.type.equals(type)).findFirst();
    }
}
