/*
 * Fetches issues from a Jira REST search and maps them to JiraIssueDEV objects. For each issue it
 * then measures how many working hours have passed since the time in customfield_25811, and
 * branches on the issue's status. main runs getAbstractJiraIssues first and passes its list to
 * makeChanges, so a failed fetch or parse stops the run before any issue is processed.
 */
package ru.zenlera.outdatedissues;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.security.SecureRandom;
import java.time.DayOfWeek;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import ru.zenlera.config.JiraConfig;
import ru.zenlera.jirawork.AbstractJiraIssue;
import ru.zenlera.jirawork.HttpUtils;
import ru.zenlera.jirawork.JiraIssueDEV;

@SuppressWarnings("ALL")
public class Main 
{
    public static void main( String[] args )
    {
        List<AbstractJiraIssue> issues =  getAbstractJiraIssues();
        makeChanges(issues);
    }

    /**
     * Handles each issue alone: it walks hour by hour from the last-moved time to now and counts
     * the steps that land on a weekday between hours 10 and 17.
     */
    private static void makeChanges(List<AbstractJiraIssue> issues) {
        for(AbstractJiraIssue issue : issues){
            // The field is parsed with its offset, e.g. "2026-12-11T16:30:00.000+0300", and turned
            // into local time to be compared with local now. Another form throws.
            LocalDateTime lastMoved = OffsetDateTime.parse(issue.getFields().get("customfield_25811").toString(),
                    DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSZ")).atZoneSameInstant(ZoneId.systemDefault()).toLocalDateTime();
            LocalDateTime now = LocalDateTime.now();
            // Steps keep the minutes of lastMoved and can end past now. From Friday 16:30 to
            // Monday 10:45, the counted steps are Friday 17:30, Monday 10:30 and Monday 11:30, so
            // delay is 3. If now is not after lastMoved, delay stays 0.
            int delay = 0;
            // Count working hours (weekdays, 10:00-17:00) elapsed since the issue was last moved
            while (now.compareTo(lastMoved) > 0){
                lastMoved = lastMoved.plusHours(1);
                if (lastMoved.getDayOfWeek() != DayOfWeek.SATURDAY && lastMoved.getDayOfWeek() != DayOfWeek.SUNDAY && lastMoved.getHour() > 9 && lastMoved.getHour() < 18)
                    delay++;
            }
            switch (issue.getStatus().getValue()){
                case "Open":
                case "Code Review":
                case "Check In":
                case "Ожидание наката":
                case "Уведомление 1 города":
                case "Согласование наката":
                case "Накат на 1 город":
                case "Ошибки. 1 город.":
                case "Уведомление 2 городов":
                case "Накат на 2 города":
                case "Ошибки. 2 города.":
                case "Уведомление всех городов":
                case "Накат на все города":
                case "Ошибки. Все города.":
                case "Освобождение пакетов":
                    break;
            }
        }
    }

    private static List<AbstractJiraIssue> getAbstractJiraIssues(){
        try {
            // The two settings are joined with no separator, so searchquery must begin with its
            // own path or query characters.
            String jiraUrl = JiraConfig.INSTANCE.getSetting("restapiurl") + JiraConfig.INSTANCE.getSetting("searchquery");
            String data = HttpUtils.INSTANCE.getData(jiraUrl);
            ObjectMapper om = new ObjectMapper();
            JsonNode rootNode = om.readTree(data);
            JsonNode statements = rootNode.path("issues");
            // This is set before readValue, so fields that JiraIssueDEV lacks are skipped instead
            // of failing the mapping.
            om.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
            // The "issues" array is written back to text and read again as JiraIssueDEV objects.
            // The raw List cast lets that list be returned as the base type.
            List<AbstractJiraIssue> issues = (List) om.readValue(statements.toString(), new TypeReference<ArrayList<JiraIssueDEV>>() { });
            return  issues;
        } catch (Exception e) {
            throw new RuntimeException("Cannot read JSON from Jira!");
        }
    }

    private static void trust() throws Exception {
        // Install an SSL socket factory that uses the default trust managers
        SSLContext sc = SSLContext.getInstance("SSL");
        // Passing null key and trust managers makes init use the runtime's installed defaults.
        sc.init(null, null, new SecureRandom());
        // This factory becomes the default for every HttpsURLConnection created afterwards in this
        // JVM.
        HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
        System.out.println(System.getProperty("java.home"));
    }

}
