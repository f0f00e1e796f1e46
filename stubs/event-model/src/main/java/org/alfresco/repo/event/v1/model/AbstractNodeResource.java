/*
 * Stand-in for the repository event model, which no registry serves. Only the members this program uses.
 */
package org.alfresco.repo.event.v1.model;

import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

/**
 * What every node resource has: the ids of its primary ancestors, nearest parent first.
 */
@Getter
@ToString
@EqualsAndHashCode
public abstract class AbstractNodeResource implements Resource
{
    private final List<String> primaryHierarchy;

    protected AbstractNodeResource(List<String> primaryHierarchy)
    {
        this.primaryHierarchy = primaryHierarchy;
    }
}
