/*
 * Pairs an issue number with a revision string, readable from public fields or two getters.
 */
package ru.zenlera.jirawork;

public class IssueRevision {

    public String issuerev;
    public String issuenumber;

    public  IssueRevision(String issuerev, String issuenumber) {
        this.issuerev = issuerev;
        this.issuenumber = issuenumber;
    }

    public String getisn() {return issuenumber;}

    public String getissrev() {return issuerev;}
}
