/*
 * Stand-in for the repository event model, which no registry serves. Only the members this program uses.
 */
package org.alfresco.repo.event.v1.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Value;

/**
 * A user named on an event: id, display name and e-mail address.
 */
@Value
public class UserInfo
{
    String id;
    String displayName;
    String email;

    @JsonCreator
    public UserInfo(@JsonProperty("id") String id, @JsonProperty("displayName") String displayName,
                    @JsonProperty("email") String email)
    {
        this.id = id;
        this.displayName = displayName;
        this.email = email;
    }
}
