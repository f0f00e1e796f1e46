/*
 * Stand-in for the repository event model, which no registry serves. Only the members this program uses.
 */
package org.alfresco.repo.event.v1.model;

/**
 * The thing an event is about.
 */
public interface Resource
{
}
