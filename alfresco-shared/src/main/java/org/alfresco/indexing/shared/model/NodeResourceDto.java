/*
 * Lombok data holder pairing a resource id and a target index name with the field map to index.
 */
package org.alfresco.indexing.shared.model;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class NodeResourceDto {

    private String resourceId;

    private String indexName;

    private Map<String, Object> fields;

}
