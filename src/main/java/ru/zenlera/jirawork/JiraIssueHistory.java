package ru.zenlera.jirawork;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One changelog entry of an issue, bound by Jackson through the annotated constructor.
 */
public final class JiraIssueHistory {
	
	/**
     * Issue history id
     */
	
	protected String id;
	

    /**
     * Issue history author
     */
	protected Map<String, Object> author;
	
    /**
     * Creation Date
     */
	protected String created;
	
	/**
     * Transitions history
     */
	protected ArrayList<LinkedHashMap<String, Object>> items;
	
    
    /**
     * The main constructor of the class for filling default fields
     * of JIRA Issue history 
     * @param {Map values from JSON} id
     * @param {Map values from JSON} author
     * @param {Map values from JSON} created
     * @param {Map values from JSON} items
     * @param {Map values from JSON} historyMetadata
     */
    public JiraIssueHistory(
	    @JsonProperty("id") String id,
	    @JsonProperty("author") Map<String, Object> author,
        @JsonProperty("created") String created,
        @JsonProperty("items") ArrayList<LinkedHashMap<String, Object>> items,	    
        @JsonProperty("historyMetadata") Map<String, Object> historyMetadata) 
    {
		// historyMetadata is accepted so Jackson treats it as a known property, but it is not
		// kept.
		this.id     = id;
		this.author = author;
        this.created = created;
        this.items = items;
    }
    
	/**
     * Gets the value of the object reference.
     * @return The ID of history.
     */
    public String get_id() {
		return id;
    }
    
    /**
     * Gets the author as a map/dictionary.
     * @return The Map instance that represent this JIRA Author.
     */
    public Map<String, Object> get_author() {
        return author;
        
    }
    /**
     * Gets the value of the created.
     * @return The date when transition happened.
     */
    public String get_created() {
        return created;
    }
    
    /**
     * Gets the value of the previous and next status.
     * @return The changed items of this history entry.
     */
    
    public ArrayList<LinkedHashMap<String, Object>> get_items() {
        // Returns the live list. Each map describes one changed field; GetAuthorLink reads its
        // "field", "toString" and the author's "key".
        return items;
    }
}
