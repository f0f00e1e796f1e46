/*
 * Single-method callback that receives encoded fields to post-process and returns nothing.
 */
package org.alfresco.indexing.shared;

import org.alfresco.indexing.shared.extractor.EncodedFields;

@FunctionalInterface
public interface ElasticsearchFieldsPostProcessor {

    void postProcessFields(final EncodedFields encodedFields);
}
