/*
 * Holds one Jira issue's id, key, link and raw field map, and turns issue actions into JSON
 * requests against the REST API. Each action builds a small Jackson tree, and send serialises it
 * and hands it to HttpUtils with the base URL read from JiraConfig at call time. The constructor
 * reads only status back from the field map; the other add methods just store the maps a caller
 * passes in. Link methods differ only in which issue takes the outward role.
 */
package ru.zenlera.jirawork;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.AbstractMap;
import java.util.Map;

import ru.zenlera.config.IssueTransition;
import ru.zenlera.config.JiraConfig;

/**
 * Jira issue over REST API v2 (base URL from setting RestApiUrl). Subclasses add the type's own
 * fields and fill its attaches.
 */
public abstract class AbstractJiraIssue implements JiraIssue {

    /**
     * One mapper serves all instances; here it only builds and writes request bodies.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final String id;
    private final String key;
    private final String self;
    /**
     * Kept as given, not copied; getFields returns this same map.
     */
    private final Map<String, Object> fields;

    private Map<String, Object> status;
    private Map<String, Object> author;
    private Map<String, Object> assignee;
    private Map<String, Object> productMgr;
    private Map<String, Object> priority;
    private Map<String, Object> server;
    private Map<String, Object> type;
    private Map<String, Object> cities;
    private Map<String, Object> component;
    private Map<String, Object> departmentBt;
    private Map<String, Object> coordinators;

    /**
     * Attaches are not filled here: a subclass calls fillAttaches once its own fields are set.
     */
    protected AbstractJiraIssue(String id, String key, String self, Map<String, Object> fields) {
        this.id = id;
        this.key = key;
        this.self = self;
        this.fields = fields;
        // The unchecked cast needs fields.status to be a JSON object; if it is absent, status
        // stays null and getStatus throws NullPointerException.
        addStatus((Map<String, Object>) fields.get("status"));
    }

    public String getKey() {
        return key;
    }

    public Map<String, Object> getFields() {
        return fields;
    }

    /**
     * @return Пара: id статуса и его имя (fields.status.name)
     */
    public Map.Entry<String, String> getStatus() {
        // String.valueOf turns a missing id or name into the text "null" rather than failing.
        // Example: status {"id":"3","name":"Code Review"} gives the pair ("3", "Code Review").
        return new AbstractMap.SimpleImmutableEntry<>(String.valueOf(status.get("id")), String.valueOf(status.get("name")));
    }

    @Override
    public void addStatus(Map<String, Object> status) {
        this.status = status;
    }

    @Override
    public void addAuthor(Map<String, Object> author) {
        this.author = author;
    }

    @Override
    public void addAssignee(Map<String, Object> assignee) {
        this.assignee = assignee;
    }

    @Override
    public void addProductMgr(Map<String, Object> productMgr) {
        this.productMgr = productMgr;
    }

    @Override
    public void addPriority(Map<String, Object> priority) {
        this.priority = priority;
    }

    @Override
    public void addServer(Map<String, Object> server) {
        this.server = server;
    }

    @Override
    public void addType(Map<String, Object> type) {
        this.type = type;
    }

    @Override
    public void addCities(Map<String, Object> cities) {
        this.cities = cities;
    }

    @Override
    public void addComponent(Map<String, Object> component) {
        this.component = component;
    }

    @Override
    public void addDepartmentBt(Map<String, Object> departmentBt) {
        this.departmentBt = departmentBt;
    }

    @Override
    public void addCoordinators(Map<String, Object> coordinators) {
        this.coordinators = coordinators;
    }

    /**
     * Добавляет комментарий к задаче. Текст отправляется без изменений.
     * @return Ответ Jira
     */
    @Override
    public String putComment(String xmlParsed) throws IOException {
        // Body is {"body": text}; Jackson escapes quotes and line breaks in the text, so the text
        // needs no escaping by the caller.
        ObjectNode comment = MAPPER.createObjectNode().put("body", xmlParsed);
        // The returned text is Jira's answer to the POST, which holds the created comment as JSON.
        return send("issue/" + key + "/comment", "POST", comment);
    }

    /**
     * isSystem changes nothing: the comment is posted as {@link #putComment(String)} posts it.
     */
    @Override
    public String putComment(String commenttext, Boolean isSystem) throws IOException {
        return putComment(commenttext);
    }

    @Override
    public void moveToStep(IssueTransition issueTransition) throws IOException {
        ObjectNode request = MAPPER.createObjectNode();
        // For a transition with ID 11 this sends {"transition":{"id":"11"}}; the id always goes as
        // a string.
        request.putObject("transition").put("id", String.valueOf(issueTransition.getTransitionID()));
        // Jira's answer is dropped; a failure shows only as an IOException from send.
        send("issue/" + key + "/transitions", "POST", request);
    }

    @Override
    public void updateField(String fieldId, String param) throws IOException {
        ObjectNode request = MAPPER.createObjectNode();
        // The value always goes as a JSON string, e.g. {"fields":{"summary":"Clients: index,
        // reviewed"}}.
        request.putObject("fields").put(fieldId, param);
        send("issue/" + key, "PUT", request);
    }

    /**
     * This issue becomes the link's outward issue: the other one is listed in its issuelinks as
     * outwardIssue.
     */
    @Override
    public void addLinkoutward(String linkType, String jiraissueKey) throws IOException {
        link(linkType, key, jiraissueKey);
    }

    @Override
    public void addLinkinward(String inwardLinkType, String outwardIssueKey) throws IOException {
        // Roles swap here: the other issue is outward and this one inward. Example:
        // DEV-4.addLinkinward(t, "DEV-2") posts outwardIssue DEV-2 and inwardIssue DEV-4.
        link(inwardLinkType, outwardIssueKey, key);
    }

    private void link(String linkType, String outwardKey, String inwardKey) throws IOException {
        ObjectNode request = MAPPER.createObjectNode();
        // linkType is sent as the link type's id, not its name.
        request.putObject("type").put("id", linkType);
        request.putObject("outwardIssue").put("key", outwardKey);
        request.putObject("inwardIssue").put("key", inwardKey);
        send("issueLink", "POST", request);
    }

    private String send(String path, String method, ObjectNode body) throws IOException {
        try {
            // A plain string join, so RestApiUrl must end with "/" for "issue/KEY" to land under
            // it.
            return HttpUtils.INSTANCE.sendData(JiraConfig.INSTANCE.getSetting("RestApiUrl") + path, method,
                    MAPPER.writeValueAsString(body), "application/json");
        } catch (URISyntaxException e) {
            // Wrapping lets every action declare IOException alone.
            throw new IOException(e);
        }
    }
}
