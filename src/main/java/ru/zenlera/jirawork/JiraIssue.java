/*
 * Declares what an issue object supports. The add methods take one field as a map of its
 * properties; the others post comments, apply a transition, update a field, fill attachments and
 * add links. They are declared to throw IOException, except fillAttaches, which may throw any
 * Exception.
 */
package ru.zenlera.jirawork;

import java.io.IOException;
import java.util.Map;

import ru.zenlera.config.IssueTransition;

interface JiraIssue {

    void addStatus(Map<String, Object> status);

    void addAuthor(Map<String, Object> author);

    void addAssignee(Map<String, Object> assignee);

    void addProductMgr(Map<String, Object> productMgr);

    void addPriority(Map<String, Object> priority);

    void addServer(Map<String, Object> server);

    void addType(Map<String, Object> type);

    void addCities(Map<String, Object> cities);

    void addComponent(Map<String, Object> component);

    void addDepartmentBt(Map<String, Object> departmentBt);

    void addCoordinators(Map<String, Object> coordinators);

    String putComment(String xmlParsed) throws IOException;

    /**
     * Overload with a flag, alongside the single-argument form whose parameter holds parsed XML.
     */
    String putComment(String commenttext, Boolean isSystem) throws IOException;

    void moveToStep(IssueTransition issueTransition) throws IOException;

    void updateField(String fieldId, String param) throws IOException;

    void fillAttaches() throws Exception;

    void addLinkoutward(String linkType, String jiraissueKey) throws IOException;

    /**
     * By its parameter names, this form takes the other issue as the outward side.
     */
    void addLinkinward(String inwardLinkType, String outwardIssueKey) throws IOException;

}
