package org.alfresco.database.connector.model;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.EqualsAndHashCode;
import lombok.ToString;

import org.alfresco.database.connector.PrefixUriMapper;

/**
 * A path from the root down to a node, one association per level: the first association hangs
 * under the root, the last one links the node to its parent. An empty path is the root's.
 */
@EqualsAndHashCode
@ToString
public class Path
{
    private final LinkedList<ChildAssocMetaData> nodeMetadata;

    public Path()
    {
        this.nodeMetadata = new LinkedList<>();
    }

    /**
     * @param associations the node's own association first, then its parent's and so on up to the
     *                     association just below the root
     */
    public Path(List<ChildAssocMetaData> associations)
    {
        // Copies the list before reversing it, so the caller's list is left unchanged. For
        // example, [report.pdf, company_home] becomes [company_home, report.pdf].
        this.nodeMetadata = new LinkedList<>(associations);
        Collections.reverse(this.nodeMetadata);
    }

    /**
     * Returns the live list, not a copy; changing it changes this path and its equals and
     * hashCode.
     */
    public LinkedList<ChildAssocMetaData> getNodeMetadata()
    {
        return nodeMetadata;
    }

    /**
     * Joins the association names as prefix:localName, e.g. /app:company_home/cm:report.pdf; a name
     * whose namespace has no prefix keeps its local name only.
     */
    public String asString(PrefixUriMapper prefixUriMapper)
    {
        return join(association -> {
            String prefix = prefixUriMapper.getUriMapping(association.getUri());
            return prefix == null ? association.getName() : prefix + ":" + association.getName();
        });
    }

    /**
     * Joins the local names only, e.g. /company_home/report.pdf.
     */
    public String asStringNoPrefix()
    {
        return join(ChildAssocMetaData::getName);
    }

    private String join(Function<ChildAssocMetaData, String> elementName)
    {
        // An empty path gives "/", because joining no elements yields only the "/" prefix.
        return nodeMetadata.stream()
                .map(elementName)
                .collect(Collectors.joining("/", "/", ""));
    }
}
