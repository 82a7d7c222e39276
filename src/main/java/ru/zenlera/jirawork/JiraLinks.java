package ru.zenlera.jirawork;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ru.zenlera.config.JiraConfig;

/**
 * One entry of an issue's links. Direction is decided solely by whether inwardIssue is non-null.
 */
public class JiraLinks {

    /**
     * Issue link id
     */
	protected String id;
	

    /**
     * Issue link self
     */
	protected String self;
	
	/**
     * Link type
     */
	protected Map<String, Object> type;
	
    /**
     * Inward issue
     */
	protected Map<String, Object> inwardIssue;
	
	/**
     * Outward issue
     */
	protected Map<String, Object> outwardIssue;
	
	/**
     * Link status
     */
	protected String Status = "-";
	
   
	public JiraLinks(
	    @JsonProperty("id") String id,
	    @JsonProperty("self") String self,
	    @JsonProperty("type") Map<String, Object> type,
            @JsonProperty("inwardIssue") Map<String, Object> inwardIssue,	    
            @JsonProperty("outwardIssue") Map<String, Object> outwardIssue) {
		
		this.id     = id;
		this.self   = self;
		this.type = type;
		this.inwardIssue = inwardIssue;
        this.outwardIssue = outwardIssue;	
    }
	
    /**
     * Status stays "-" until setStatus is called.
     */
    public String getStatus() {
        return Status;
    }
    public void setStatus(String status) {
        Status = status;
    }
    
	/**
     * Gets the value of the object reference.
     * @return The ID of the link.
     */
    public String getId() {
		return id;
    }
    
    /**
     * Gets the value of the inward issue link.
     * @return The inward issue.
     */
    public Map<String, Object> getInwardIssue() {
        return inwardIssue;
    }
	
    /**
     * Gets the value of the outward issue link.
     * @return The outward issue.
     */
    public Map<String, Object> getOutwardIssue() {
        return outwardIssue;
    }
    
    /**
     * Reads fields.status.name of whichever side is set. Returns true only on an exact match with
     * the compared status name.
     */
    public boolean StatusClosedCheck(){
        LinkedHashMap<LinkedHashMap, LinkedHashMap> retst;
        String retstatus;
    	String type = getIssueLinktype();
        
        if (type.equals("inward")){
            retst = (LinkedHashMap<LinkedHashMap, LinkedHashMap>)getInwardIssue().get("fields");
            retstatus = retst.get("status").get("name").toString();
            if (retstatus.equals("Закрыта"))
            return true;
            else
            return false;
        }
        else{
            retst = (LinkedHashMap<LinkedHashMap, LinkedHashMap>)getOutwardIssue().get("fields"); 
            retstatus = retst.get("status").get("name").toString();
            if (retstatus.equals("Закрыта"))
            return true;
            else
            return false;
        }
    }
    
    /**
     * Gets the value of the issue link key.
     * @return The key of the linked issue.
     */
    public String getIssueLinkKey() {
		String RetKey;
		
		// If both sides are set, inward takes precedence.
		if (inwardIssue != null)
			RetKey = getInwardIssue().get("key").toString();
		else 
			RetKey = getOutwardIssue().get("key").toString();
		
        return RetKey;
    }
    
    /**
     * Gets the value of the IssueLink Type Object
     */
    public Map<String, Object> getType() {
		return type;
    }

    /**
     * Gets the value of the Issuelink Type.
     * @return The Issuelink type.
     */
    public String getIssueLinktype() {

		String RetIsType;
		
		if (inwardIssue != null)
			RetIsType = "inward";
		else 
			RetIsType = "outward";
		
        return RetIsType;
    }
    
    /**
     * Opposite of getIssueLinktype, i.e. the direction as seen from the linked issue.
     */
    public String getMirrorLinktype() {

		String RetIsType;
		
		if (inwardIssue != null)
			RetIsType = "outward";
		else 
			RetIsType = "inward";
		
        return RetIsType;
    }
    
	public static boolean GetAuthorLink(String issuekey, String issuelinksearch, String issuetype) throws IOException, URISyntaxException {
		
		String CompareStr;
		
		// Only exactly "outward" selects the "before" text. Any other value, including null,
		// selects the "after" text.
		if ("outward".equals(issuetype))
			CompareStr = "This issue сделать перед " + issuelinksearch;
		else
			CompareStr = "This issue сделать после " + issuelinksearch;
			
		ObjectMapper mapper = new ObjectMapper();
		String jiraUrl = JiraConfig.INSTANCE.getSetting("RestApiUrl") 
			+ "issue/"
			+ issuekey
			+ JiraConfig.INSTANCE.getSetting("SearchQueryforlinksHistory");
	
		int FlagSearch = 0;
        String rawJson = HttpUtils.INSTANCE.getData(jiraUrl);
		List<JiraIssueHistory> issues_items;
		JsonNode issuesJsonHistory = mapper.readTree(rawJson).path("changelog").path("histories");		
		issues_items = mapper.readValue(
			issuesJsonHistory.toString(),
			new TypeReference<ArrayList<JiraIssueHistory>>() {
            });
			  
		// Latest link change made by someone other than the "billing" account
		for (int i = issues_items.size() - 1; i >= 0; i--) 
		{ 		
			// Only the first item of each history entry is checked, so a Link change listed later
			// in the same entry is not found. Entries without items or a toString value are
			// skipped instead of throwing, and one without an author counts as not "billing".
			if (!issues_items.get(i).get_items().isEmpty()
				&& (issues_items.get(i).get_items().get(0).get("field").equals("Link")) 
				&& (issues_items.get(i).get_items().get(0).get("toString") != null) 
				&& ((issues_items.get(i).get_items().get(0).get("toString").equals(CompareStr)) 
				&& (issues_items.get(i).get_author() == null || !issues_items.get(i).get_author().get("key").equals("billing"))))
			 {	
				FlagSearch = 1;
				break;
			} 		
		}

		if (FlagSearch != 0)
			return true;
		else
			return false;
	}	
}
