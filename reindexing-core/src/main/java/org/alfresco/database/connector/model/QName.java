package org.alfresco.database.connector.model;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

/**
 * A namespace uri and a local name. Two names are equal when both parts are equal.
 */
@Getter
@EqualsAndHashCode
@ToString
public final class QName
{
    private final String uri;
    private final String localName;

    /**
     * Private, so names are only made through newTransientInstance.
     */
    private QName(String uri, String localName)
    {
        this.uri = uri;
        this.localName = localName;
    }

    /**
     * A name held in memory only, without the database id of the stored name.
     */
    public static QName newTransientInstance(String uri, String localName)
    {
        return new QName(uri, localName);
    }
}
