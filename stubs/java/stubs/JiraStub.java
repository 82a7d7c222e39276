// Stand-in for Jira's REST API v2: the part of it that this project calls. It answers on localhost
// only and keeps its state in memory, loaded at start from jira-data.json (stubs/resources).
// Start: JiraStub <port>. Prints one line per request: method, path, user, status code.
package stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class JiraStub {
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final String API = "/rest/api/2/";
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
    private static final Pattern ISSUE_PATH = Pattern.compile(API + "issue/([\\w-]+)(/comment|/transitions)?");
    private static final Pattern ATTACHMENT_PATH = Pattern.compile("/secure/attachment/(\\w+)/.*");
    private static final Pattern JQL_CLAUSE = Pattern.compile("(\\w+)\\s*(!=|=)\\s*(.+)");

    private final ObjectNode data;
    private final HttpServer server;
    private int nextId = 1000;

    /** An answer other than success: its status code and message. */
    private static final class Failure extends RuntimeException {
        private final int code;

        Failure(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]));
        System.out.println("Jira stand-in on http://localhost:" + args[0] + API);
    }

    public static JiraStub start(int port) throws IOException {
        return new JiraStub(port);
    }

    private JiraStub(int port) throws IOException {
        data = (ObjectNode) MAPPER.readTree(JiraStub.class.getResourceAsStream("/jira-data.json"));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        String user = authenticate(exchange.getRequestHeaders().getFirst("Authorization"));
        int code = 200;
        byte[] answer;
        try {
            if (user == null) {
                throw new Failure(401, "Authentication required");
            }
            JsonNode request = "GET".equals(method) ? null : MAPPER.readTree(exchange.getRequestBody());
            Object result = route(method, path, query(exchange.getRequestURI().getRawQuery()), request, user,
                    "http://" + exchange.getRequestHeaders().getFirst("Host"));
            if (result == null) {
                code = 204;
                answer = new byte[0];
            } else if (result instanceof byte[]) {
                answer = (byte[]) result;
            } else {
                code = "POST".equals(method) ? 201 : 200;
                answer = MAPPER.writeValueAsBytes(result);
            }
        } catch (Failure f) {
            code = f.code;
            // Only errorMessages is sent; Jira's error body also carries an errors object for
            // field errors.
            answer = MAPPER.writeValueAsBytes(MAPPER.createObjectNode().putArray("errorMessages").add(f.getMessage()));
        }
        System.out.println(method + " " + path + " " + user + " " + code);
        // Attachment bytes go out under this JSON type too, where Jira would send the file's own
        // type.
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(code, answer.length == 0 ? -1 : answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    private String authenticate(String header) {
        if (header == null || !header.startsWith("Basic ")) {
            return null;
        }
        String[] pair = new String(Base64.getDecoder().decode(header.substring(6)), StandardCharsets.UTF_8).split(":", 2);
        JsonNode password = data.path("users").get(pair[0]);
        return pair.length == 2 && password != null && password.asText().equals(pair[1]) ? pair[0] : null;
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> params = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                String[] nameValue = pair.split("=", 2);
                params.put(nameValue[0], nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
            }
        }
        return params;
    }

    private Object route(String method, String path, Map<String, String> params, JsonNode request, String user,
                         String host) {
        Matcher attachment = ATTACHMENT_PATH.matcher(path);
        if ("GET".equals(method) && attachment.matches()) {
            for (JsonNode issue : data.get("issues")) {
                for (JsonNode file : issue.path("attachments")) {
                    if (file.get("id").asText().equals(attachment.group(1))) {
                        return file.get("text").asText().getBytes(StandardCharsets.UTF_8);
                    }
                }
            }
            throw new Failure(404, "No attachment " + attachment.group(1));
        }
        if ("GET".equals(method) && path.equals(API + "search")) {
            ObjectNode result = MAPPER.createObjectNode();
            ArrayNode found = result.putArray("issues");
            for (JsonNode issue : data.get("issues")) {
                if (matchesJql(issue, params.getOrDefault("jql", ""))) {
                    found.add(view(issue, null, false, host));
                }
            }
            // All matches come back in one answer with only total beside them; Jira pages the
            // result and adds startAt and maxResults.
            return result.put("total", found.size());
        }
        if ("POST".equals(method) && path.equals(API + "issueLink")) {
            return link(request, user);
        }
        Matcher issuePath = ISSUE_PATH.matcher(path);
        if (!issuePath.matches()) {
            throw new Failure(404, "No such resource: " + method + " " + path);
        }
        ObjectNode issue = issue(issuePath.group(1));
        String action = method + " " + (issuePath.group(2) == null ? "" : issuePath.group(2));
        switch (action) {
            case "GET ":
                return view(issue, params.get("fields"), params.getOrDefault("expand", "").contains("changelog"), host);
            case "PUT ":
                ((ObjectNode) issue.get("fields")).setAll((ObjectNode) request.get("fields"));
                return null;
            case "POST /comment":
                ObjectNode comment = MAPPER.createObjectNode().put("id", String.valueOf(nextId++));
                comment.set("author", person(user));
                comment.put("body", request.get("body").asText()).put("created", now());
                ObjectNode comments = ((ObjectNode) issue.get("fields")).withObject("comment");
                comments.withArray("comments").add(comment);
                comments.put("total", comments.get("comments").size());
                return comment;
            case "POST /transitions":
                JsonNode status = data.path("transitions").get(request.path("transition").path("id").asText());
                if (status == null) {
                    throw new Failure(400, "Unknown transition " + request.path("transition").path("id").asText());
                }
                String from = issue.get("fields").get("status").get("name").asText();
                ((ObjectNode) issue.get("fields")).set("status", status.deepCopy());
                addHistory(issue, user, "status", from, status.get("name").asText());
                return null;
            default:
                throw new Failure(405, "Method not allowed: " + method + " " + path);
        }
    }

    private ObjectNode issue(String key) {
        for (JsonNode issue : data.get("issues")) {
            if (issue.get("key").asText().equals(key) || issue.get("id").asText().equals(key)) {
                return (ObjectNode) issue;
            }
        }
        throw new Failure(404, "Issue Does Not Exist: " + key);
    }

    /**
     * Clauses "field = value" or "field != value" joined by AND, on fields project, key and status.
     */
    private static boolean matchesJql(JsonNode issue, String jql) {
        for (String clause : jql.trim().isEmpty() ? new String[0] : jql.trim().split("(?i)\\s+and\\s+")) {
            Matcher m = JQL_CLAUSE.matcher(clause.trim());
            if (!m.matches()) {
                throw new Failure(400, "Cannot parse JQL: " + clause);
            }
            String key = issue.get("key").asText();
            String actual;
            switch (m.group(1).toLowerCase()) {
                case "project": actual = key.substring(0, key.indexOf('-')); break;
                case "key": actual = key; break;
                case "status": actual = issue.get("fields").get("status").get("name").asText(); break;
                default: throw new Failure(400, "Field '" + m.group(1) + "' is not supported");
            }
            if (actual.equalsIgnoreCase(m.group(3).trim()) != m.group(2).equals("=")) {
                return false;
            }
        }
        return true;
    }

    /**
     * The issue as Jira shows it: links and attachments built from the current state.
     */
    private ObjectNode view(JsonNode issue, String fieldList, boolean withChangelog, String host) {
        ObjectNode result = MAPPER.createObjectNode();
        result.put("id", issue.get("id").asText()).put("key", issue.get("key").asText());
        result.put("self", host + API + "issue/" + issue.get("id").asText());
        ObjectNode fields = issue.get("fields").deepCopy();
        ArrayNode links = fields.putArray("issuelinks");
        for (JsonNode link : data.withArray("links")) {
            for (String side : new String[]{"outward", "inward"}) {
                if (link.get(side).asText().equals(issue.get("key").asText())) {
                    ObjectNode entry = links.addObject().put("id", link.get("id").asText());
                    entry.set("type", linkType(link.get("type").asText()));
                    JsonNode other = issue(link.get(side.equals("outward") ? "inward" : "outward").asText());
                    ObjectNode shown = entry.putObject(side + "Issue").put("id", other.get("id").asText())
                            .put("key", other.get("key").asText());
                    shown.putObject("fields").set("status", other.get("fields").get("status"));
                }
            }
        }
        ArrayNode attachments = fields.putArray("attachment");
        for (JsonNode file : issue.path("attachments")) {
            attachments.addObject().put("id", file.get("id").asText()).put("filename", file.get("filename").asText())
                    .put("content", host + "/secure/attachment/" + file.get("id").asText() + "/" + file.get("filename").asText());
        }
        if (fieldList != null) {
            // The names are kept literally: Jira's *all, *navigable and -name forms are not
            // understood, so a list made only of them leaves fields empty.
            fields.retain(fieldList.split(","));
        }
        result.set("fields", fields);
        if (withChangelog) {
            // Jira's changelog also holds startAt, maxResults and total; here it has histories
            // only.
            result.putObject("changelog").set("histories", issue.path("histories").deepCopy());
        }
        return result;
    }

    private ObjectNode linkType(String id) {
        JsonNode type = data.path("linkTypes").get(id);
        if (type == null) {
            throw new Failure(404, "No issue link type with id '" + id + "' found.");
        }
        return ((ObjectNode) type.deepCopy()).put("id", id);
    }

    /**
     * The link starts at outwardIssue X and points to inwardIssue Y: X shows "outward
     * description Y" in its history, Y shows "inward description X".
     */
    private Object link(JsonNode request, String user) {
        ObjectNode type = linkType(request.path("type").path("id").asText());
        ObjectNode outward = issue(request.path("outwardIssue").path("key").asText());
        ObjectNode inward = issue(request.path("inwardIssue").path("key").asText());
        data.withArray("links").addObject().put("id", String.valueOf(nextId++)).put("type", type.get("id").asText())
                .put("outward", outward.get("key").asText()).put("inward", inward.get("key").asText());
        addHistory(outward, user, "Link", null, "This issue " + type.get("outward").asText() + " " + inward.get("key").asText());
        addHistory(inward, user, "Link", null, "This issue " + type.get("inward").asText() + " " + outward.get("key").asText());
        // Gives null, so a new link is answered with 204 and no body; Jira answers 201 here.
        return null;
    }

    private void addHistory(ObjectNode issue, String user, String field, String from, String to) {
        ObjectNode history = issue.withArray("histories").addObject().put("id", String.valueOf(nextId++));
        history.set("author", person(user));
        history.put("created", now());
        history.putArray("items").addObject().put("field", field).put("fromString", from).put("toString", to);
    }

    private static ObjectNode person(String user) {
        return MAPPER.createObjectNode().put("key", user).put("name", user).put("displayName", user);
    }

    private static String now() {
        return ZonedDateTime.now().format(TIME);
    }
}
