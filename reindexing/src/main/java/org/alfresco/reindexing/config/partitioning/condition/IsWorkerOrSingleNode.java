package org.alfresco.reindexing.config.partitioning.condition;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;

/**
 * Active when "alfresco.reindex.partitioning.type" equals "worker" or is unset (a single node).
 */
@Target({ElementType.TYPE, ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
@ConditionalOnProperty(prefix = "alfresco.reindex.partitioning", 
    name = "type", 
    havingValue = "worker", 
    matchIfMissing = true)
public @interface IsWorkerOrSingleNode { }
