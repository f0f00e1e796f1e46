package org.alfresco.reindexing.config.partitioning.condition;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;

/**
 * Reads the "alfresco.reindex.partitioning" property itself, not the ".type" sub-property used by
 * the sibling conditions; an unset property also matches.
 */
@Target({ElementType.TYPE, ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
@ConditionalOnProperty(prefix = "alfresco.reindex", 
    name = "partitioning", 
    havingValue = "worker", 
    matchIfMissing = true)
public @interface IsWorkerOrSingleNode { }
