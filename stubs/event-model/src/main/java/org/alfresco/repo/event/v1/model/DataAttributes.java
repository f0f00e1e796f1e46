/*
 * Stand-in for the repository event model, which no registry serves. Only the members this program uses.
 */
package org.alfresco.repo.event.v1.model;

/**
 * The data of an event: the resource as it is now and, for updates, as it was before.
 */
public interface DataAttributes<R extends Resource>
{
    R getResource();

    R getResourceBefore();
}
