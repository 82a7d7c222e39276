/*
 * JiraIssueDEV is built by Jackson from Jira issue JSON and, after the base constructor stores the
 * fields, derives three views. Links of type LINK_ID are split into "do before" keys (outward
 * side) and "do after" keys (inward side). Deploy files are loaded from a folder named after the
 * issue key, and the names of their affected objects are flattened into one list. The steps must
 * run in that order, because the affected-object pass reads deployFiles. checkcomment separately
 * fetches any issue's comments over the REST API and looks for a fixed notice mentioning a given
 * link key.
 */
package ru.zenlera.jirawork;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import ru.zenlera.config.Config;
import ru.zenlera.config.JiraConfig;
import ru.zenlera.deployfiles.DeployFile;
import ru.zenlera.deployfiles.DeployFileFactory;

@JsonTypeName("DEV")
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({
    "key",
    "id"
})
@JsonIgnoreProperties(ignoreUnknown = true)
public final class JiraIssueDEV extends AbstractJiraIssue {

    // Link type id that both filters incoming issuelinks and is passed when this class creates
    // links.
    public static final String LINK_ID = "10200";

    private final String deploy_repo_path = Config.INSTANCE.getProperty("deployrepopath");
    
    public String comment = "";
    
    private List<String> linkedIssuesDoBefore;
    
    private List<String> linkedIssuesDoAfter;
    
    private ArrayList<String> affectedObjectsNames;
    
    private ArrayList<DeployFile> deployFiles;
    
    
    public JiraIssueDEV(
	    @JsonProperty("id") String id,
	    @JsonProperty("key") String key,
	    @JsonProperty("self") String self,
	    @JsonProperty("fields") Map<String, Object> fields)
    {
	super(id, key, self, fields);
	
	// Reads the fields map that super has just stored, so it must follow the super call.
	fillLinkedIssues();
	
	// A failure while loading deploy files is only printed, so construction still completes.
	try{
		fillAttaches();
	} catch(Exception ex) {
		System.out.println(ex.getMessage());
	}

	// Must come after fillAttaches, since it iterates deployFiles, which fillAttaches assigns.
	fillAffectedObjectsNames();
    }
    
    public List<String> getLinkedIssuesDoBefore() {
	return linkedIssuesDoBefore;
    }    
    
    public List<String> getLinkedIssuesDoAfter() {
	return linkedIssuesDoAfter;
    }
    /**
     * Fill linked issues by {@link JiraIssueDEV#LINK_ID}
     * and separate them to 2 lists
     */
    private void fillLinkedIssues() {
	
	List<String> linkedIssuesDoBeforeT = new ArrayList<String>();
        List<String> linkedIssuesDoAfterT = new ArrayList<String>();
	// Jackson builds untyped JSON as lists and LinkedHashMaps, which is what the casts below rely
	// on.
	List<Object> links = (List<Object>)getFields().get("issuelinks");
	 
        for (Object link : links) {
            Object linkType = ((LinkedHashMap) link).get("type");
            String linkId = ((LinkedHashMap) linkType).get("id").toString();    // get link type
            
            // Check Inward issues - do after
            Object inwardIssue = ((LinkedHashMap) link).get("inwardIssue");
            // For example, a link whose type id is 10200 and whose inwardIssue key is A-1 adds A-1
            // to the do-after list, while an outwardIssue would go to do-before.
            if (inwardIssue != null) {
                if (linkId.equals(LINK_ID)) {
                    String inwardIssueKey = ((LinkedHashMap) inwardIssue).get("key").toString();
                    linkedIssuesDoAfterT.add(inwardIssueKey);
                }
            }
            
            // Check Outward issues - do before
            Object outwardIssue = ((LinkedHashMap) link).get("outwardIssue");
            if (outwardIssue != null) {
                if (linkId.equals(LINK_ID)) {
                    String outwardIssuekey = ((LinkedHashMap) outwardIssue).get("key").toString();
                    linkedIssuesDoBeforeT.add(outwardIssuekey);
                }
            }
        }
	    
        // The lists are copied and wrapped so callers of the getters cannot change them.
        linkedIssuesDoBefore = Collections.unmodifiableList(new LinkedList(linkedIssuesDoBeforeT));
        linkedIssuesDoAfter = Collections.unmodifiableList(new LinkedList(linkedIssuesDoAfterT));                        			
    }    
    
    /**
     * @param objName Name of the affected object
     * @return Revision of the deploy_file containing the object, or 0 if none does
     */
    public long getObjectRevision(String objName) {
	
	// Files are checked in folder listing order, so the first file that names the object supplies
	// the revision.
	for (DeployFile f : deployFiles) 
	{  
	    for (String s : f.getAffectedObjects()) 
	    {   	
		if(s.equals(objName)) 
		{
		    return f.getRevision();
		}
	    }
        }
	return 0;
    }
    
    public ArrayList<String> getAffectedObjectsNames() {
	return affectedObjectsNames;
    }
    
    private void fillAffectedObjectsNames() {
	
	ArrayList<String> affectedObjects = new ArrayList<String>();
	
	// Names are not deduplicated, so an object listed by two files appears twice.
	for (DeployFile f : deployFiles) 
	{  
	    for (String obj : f.getAffectedObjects()) 
	    { 
		affectedObjects.add(obj);
	    }
	}
	affectedObjectsNames = affectedObjects;	
    }
    
    public void linkIssueOutward(String linkedIssueKey) throws Exception {
        
	super.addLinkoutward(LINK_ID, linkedIssueKey);
    }
    
    public void linkIssueInward(String linkedIssueKey) throws Exception {
        
	super.addLinkinward(LINK_ID, linkedIssueKey);
    }    
	
    public void LinkWithIssue(String typeLink, String numberIssue ) throws Exception
    {
	    // Any value other than "inward", including unexpected text, creates an outward link.
	    if (typeLink.equals("inward"))
		    linkIssueInward(numberIssue);
	    else
		    linkIssueOutward(numberIssue);
    }
	
	
    @Override
    public void fillAttaches() {
	deployFiles = new ArrayList<DeployFile>();
	// If this folder does not exist, listFiles returns null and the loop throws, leaving
	// deployFiles empty. The constructor catches this.
	File deployFolder = new File(deploy_repo_path + "//" + getKey());
	for (final File fileEntry : deployFolder.listFiles()) 
	{ 
	    try {
		// Each file is loaded on its own, so one bad file is skipped with a stack trace while the
		// rest still load.
		deployFiles.add(DeployFileFactory.getDeployFile(fileEntry.getAbsolutePath()));
	    } catch (Exception ex) {
		System.out.println("Cannot load files! !");
		ex.printStackTrace();
	    }
	}
    }

    public boolean checkcomment(String issuekey, String linkKey) throws IOException, URISyntaxException{
	    	
		ObjectMapper mapper = new ObjectMapper();
		// The URL uses the issuekey argument rather than this issue's key, so any issue's comments
		// can be checked.
		String jiraUrl = JiraConfig.INSTANCE.getSetting("RestApiUrl") 
				+ "issue/"
				+ issuekey
				+ JiraConfig.INSTANCE.getSetting("SearchQueryforComments");
	
		String rawJson = HttpUtils.INSTANCE.getData(jiraUrl);
		List<JiraIssueComments> issues_comments;
		// path() yields a missing node instead of null when a key is absent, so the chain does not
		// throw.
		JsonNode commentsJson = mapper.readTree(rawJson).path("fields").path("comment").path("comments");
		issues_comments = mapper.readValue(
			commentsJson.toString(),
			new TypeReference<ArrayList<JiraIssueComments>>() {
			});
			
		int FlagSearch = 0;
		// Walks from the last comment back to the first and stops at the first body that exactly
		// equals the notice text with linkKey inserted.
		for (int i = issues_comments.size() - 1; i >= 0; i--) 
		{ 		
			if (issues_comments.get(i).getBody().equals("Обратите внимание на связь с задачей " + linkKey + ". "
					+ "Данная связь, не была удалена из-за того, что она выставлена вручную. Проверьте правильность связи.")) {		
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
