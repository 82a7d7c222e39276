/*
 * Holds one issue comment read by Jackson. The @JsonProperty constructor maps JSON keys of the
 * same names, so no setters are needed. author and updateAuthor stay untyped maps, and created and
 * updated stay raw strings.
 */
package ru.zenlera.jirawork;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

public class JiraIssueComments {

    protected String self;
    protected String id;
    protected Map<String, Object> author;
    protected String body;
    protected Map<String, Object> updateAuthor;
    protected String created;
    protected String updated;

    public JiraIssueComments(@JsonProperty("self") String self,
                             @JsonProperty("id") String id,
                             @JsonProperty("author") Map<String, Object> author,
                             @JsonProperty("body") String body,
                             @JsonProperty("updateAuthor") Map<String, Object> updateAuthor,
                             @JsonProperty("created") String created,
                             @JsonProperty("updated") String updated) {
        this.self = self;
        this.id = id;
        this.author = author;
        this.body = body;
        this.updateAuthor = updateAuthor;
        this.created = created;
        this.updated = updated;
    }

    /**
     * The only public accessor; the other fields are protected, so only subclasses and the package
     * can read them.
     */
    public String getBody() {return this.body;}

}
