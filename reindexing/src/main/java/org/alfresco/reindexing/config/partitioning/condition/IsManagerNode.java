/*
 * Meta-annotation that enables the annotated bean class or factory method only when
 * alfresco.reindex.partitioning.type equals "manager"; an unset property does not match.
 */
package org.alfresco.reindexing.config.partitioning.condition;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;

@Target({ElementType.TYPE, ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
@ConditionalOnProperty(prefix = "alfresco.reindex.partitioning", 
    name = "type", 
    havingValue = "manager")
public @interface IsManagerNode { }
