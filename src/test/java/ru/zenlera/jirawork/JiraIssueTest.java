/*
 * Drives JiraIssueDEV, JiraLinks, HttpUtils and Main against the Jira server TestEnv starts,
 * reading issues back through the same REST API. Edits go to DEV-4 and its links to DEV-2 and
 * DEV-3, and changed issues are always fetched again instead of trusting the object that was
 * changed. Checks on DEV-1 to DEV-3 use contains where other tests may add links.
 */
package ru.zenlera.jirawork;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import ru.zenlera.TestEnv;
import ru.zenlera.config.Config;
import ru.zenlera.config.JiraConfig;
import ru.zenlera.outdatedissues.Main;

public class JiraIssueTest {
    /**
     * Unknown properties are skipped, so Jira's full JSON maps onto JiraIssueDEV and JiraLinks
     * without every property declared there.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    private static String api;

    @BeforeClass
    public static void setUp() throws Exception {
        TestEnv.init();
        api = JiraConfig.INSTANCE.getSetting("RestApiUrl");
    }

    private static JsonNode get(String path) throws Exception {
        // Goes through HttpUtils, so it carries whatever credentials are currently set there.
        return MAPPER.readTree(HttpUtils.INSTANCE.getData(api + path));
    }

    /** The issue as Main builds it, from Jira's answer. */
    private static JiraIssueDEV issue(String key) throws Exception {
        // Built from Jira's answer each time, so it reflects changes made by earlier calls.
        return MAPPER.treeToValue(get("issue/" + key), JiraIssueDEV.class);
    }

    @Test
    public void mainReadsOutdatedIssues() throws Exception {
        // Main's printing to System.out is captured; the expected line gives method, path, user
        // and status of its search request.
        String printed = TestEnv.out(() -> Main.main(new String[0]));
        assertTrue(printed, printed.contains("GET /rest/api/2/search deployer 200"));
    }

    @Test
    public void httpRequestsUseBasicAuthentication() throws Exception {
        // The JQL goes unencoded, with spaces and Cyrillic; DEV-3 is the only issue it finds.
        JsonNode found = get("search?jql=project = DEV AND status = Закрыта");
        assertEquals(1, found.get("issues").size());
        assertEquals("DEV-3", found.get("issues").get(0).get("key").asText());

        String url = get("issue/DEV-1").get("fields").get("attachment").get(0).get("content").asText();
        // getFile returns the attachment's text with its line breaks kept.
        assertEquals("Orders: column note added.\nPackage orders_pkg rebuilt.\n", HttpUtils.INSTANCE.getFile(url));

        // Credentials take the form "user:password"; a wrong one must surface as an IOException
        // naming status 401.
        HttpUtils.INSTANCE.setCredentials("deployer:wrong");
        try {
            HttpUtils.INSTANCE.getData(api + "issue/DEV-1");
            fail("a wrong password is let in");
        } catch (IOException e) {
            assertTrue(e.getMessage().contains("401"));
        } finally {
            // Restored from Config whatever the outcome, so later tests keep authenticating.
            HttpUtils.INSTANCE.setCredentials("deployer:" + Config.INSTANCE.getProperty("WebPassword"));
        }
    }

    @Test
    public void issueActionsChangeTheIssueInJira() throws Exception {
        JiraIssueDEV issue = issue("DEV-4");
        String notice = "Обратите внимание на связь с задачей DEV-2. "
                + "Данная связь, не была удалена из-за того, что она выставлена вручную. Проверьте правильность связи.";
        issue.putComment(notice);
        assertTrue(issue.putComment("Deployed", true).contains("\"body\":\"Deployed\""));
        // checkcomment finds the notice posted above, which names DEV-2; no comment names DEV-1.
        assertTrue(issue.checkcomment("DEV-4", "DEV-2"));
        assertFalse(issue.checkcomment("DEV-4", "DEV-1"));

        // Transition codereview, ID 11, leads to status Code Review, read back below.
        issue.moveToStep(JiraConfig.INSTANCE.getIssueType("DEV").getTransitions().get("codereview"));
        issue.updateField("summary", "Clients: index, reviewed");
        // "outward" makes DEV-3 a do-before issue and "inward" makes DEV-2 a do-after issue, as
        // the re-read DEV-4 shows.
        issue.LinkWithIssue("outward", "DEV-3");
        issue.LinkWithIssue("inward", "DEV-2");

        JiraIssueDEV changed = issue("DEV-4");
        assertEquals("Code Review", changed.getStatus().getValue());
        assertEquals("Clients: index, reviewed", changed.getFields().get("summary"));
        assertEquals(Collections.singletonList("DEV-3"), changed.getLinkedIssuesDoBefore());
        assertEquals(Collections.singletonList("DEV-2"), changed.getLinkedIssuesDoAfter());
        // The new link also shows from DEV-3's side.
        assertTrue(issue("DEV-3").getLinkedIssuesDoAfter().contains("DEV-4"));
        // Both links just made pass GetAuthorLink, unlike DEV-2's link to DEV-1 in the last test.
        assertTrue(JiraLinks.GetAuthorLink("DEV-4", "DEV-3", "outward"));
        assertTrue(JiraLinks.GetAuthorLink("DEV-2", "DEV-4", "outward"));
    }

    @Test
    public void devIssueListsLinksOfItsTypeAndDeployFiles() throws Exception {
        JiraIssueDEV first = issue("DEV-1");
        assertTrue(first.getLinkedIssuesDoBefore().contains("DEV-2"));
        assertFalse(first.getLinkedIssuesDoAfter().contains("DEV-3"));
        // Objects from all of DEV-1's deploy files, compared as sets so their order doesn't
        // matter.
        assertEquals(new HashSet<>(Arrays.asList("orders", "clients", "orders_pkg")), new HashSet<>(first.getAffectedObjectsNames()));
        // Each object takes its script's revision: clients from 01_orders.sql (120), orders_pkg
        // from 02_orders_pkg.sql (121); an object in no file gives 0.
        assertEquals(120, first.getObjectRevision("clients"));
        assertEquals(121, first.getObjectRevision("orders_pkg"));
        assertEquals(0, first.getObjectRevision("payments"));

        JiraIssueDEV second = issue("DEV-2");
        assertTrue(second.getLinkedIssuesDoAfter().contains("DEV-1"));
        // DEV-2's web object takes revision 207, as DeployFileTest reads it from site_r7.web.
        assertEquals(207, second.getObjectRevision("js/orders.js"));
    }

    @Test
    public void linksTellDirectionStatusAndAuthor() throws Exception {
        List<JiraLinks> links = MAPPER.convertValue(get("issue/DEV-1").get("fields").get("issuelinks"),
                new TypeReference<List<JiraLinks>>() { });
        // The two links are told apart by key, so the test holds whatever order Jira lists them
        // in.
        JiraLinks before = links.get(0).getIssueLinkKey().equals("DEV-2") ? links.get(0) : links.get(1);
        JiraLinks blocked = before == links.get(0) ? links.get(1) : links.get(0);
        assertEquals("outward", before.getIssueLinktype());
        assertEquals("inward", before.getMirrorLinktype());
        // DEV-2 is open; DEV-3, the one the closed-status search found, gives true.
        assertFalse(before.StatusClosedCheck());
        assertEquals("DEV-3", blocked.getIssueLinkKey());
        assertEquals("inward", blocked.getIssueLinktype());
        assertTrue(blocked.StatusClosedCheck());

        assertTrue(JiraLinks.GetAuthorLink("DEV-1", "DEV-2", "outward"));
        // The answer depends on direction: the same pair checked as inward gives false.
        assertFalse(JiraLinks.GetAuthorLink("DEV-1", "DEV-2", "inward"));
        // DEV-2's link history was written by billing alone
        assertFalse(JiraLinks.GetAuthorLink("DEV-2", "DEV-1", "inward"));
    }
}
