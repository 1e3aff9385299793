// Stand-in for Jira and its Insight app, reached by the host's application link: a few projects, issue types, fields,
// issues and Insight objects in memory, answered over HTTP on 127.0.0.1 (REST paths and JSON as the plug-in reads them).
package standin.jira;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.codehaus.jackson.map.ObjectMapper;

public class JiraStandIn {
    private static final ObjectMapper JSON = new ObjectMapper();
    private static final Pattern CLAUSE = Pattern.compile("(\\w+)\\s*(=|~|in)\\s*(\"[^\"]*\"|\\([^)]*\\)|[^\\s()]+)|\\b(and|or)\\b", Pattern.CASE_INSENSITIVE);
    private final HttpServer server;
    private final String baseUrl;
    private final Map<String, String> projects = new LinkedHashMap<>();
    private final List<Map<String, Object>> issueTypes = new ArrayList<>();
    private final Map<String, Map<String, Object>> issues = new LinkedHashMap<>();
    private final List<Map<String, Object>> objects = new ArrayList<>();

    /** Starts on a free port of 127.0.0.1 with its example data. */
    public static JiraStandIn start() throws IOException {
        return new JiraStandIn();
    }

    private JiraStandIn() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
        projects.put("DEMO", "Demo project");
        projects.put("OPS", "Operations");
        issueTypes.add(Map.of("id", "10001", "name", "Task", "subtask", false, "iconUrl", baseUrl + "/images/task.png"));
        issueTypes.add(Map.of("id", "10002", "name", "Bug", "subtask", false, "iconUrl", baseUrl + "/images/bug.png"));
        issueTypes.add(Map.of("id", "10003", "name", "Sub-task", "subtask", true, "iconUrl", baseUrl + "/images/subtask.png"));
        addIssue("DEMO", "Bug", "Printer is broken", "Third floor printer jams", "Open");
        addIssue("DEMO", "Task", "Order new chairs", "Ten chairs for the meeting room", "In Progress");
        addIssue("OPS", "Task", "Renew certificate", "The web certificate ends in May", "Done");
        addObject(5, "Laptop 17");
        addObject(5, "Server rack A");
        addObject(6, "Berlin office");
        server.createContext("/", this::handle);
        server.start();
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public void stop() {
        server.stop(0);
    }

    private Map<String, Object> addIssue(String project, String type, String summary, String description, String status) {
        String key = project + "-" + (issues.keySet().stream().filter(k -> k.startsWith(project + "-")).count() + 1);
        Map<String, Object> fields = new LinkedHashMap<>();
        fields.put("summary", summary);
        fields.put("description", description);
        fields.put("status", Map.of("name", status));
        fields.put("issuetype", issueTypes.stream().filter(t -> type.equals(t.get("name")) || type.equals(t.get("id"))).findFirst().orElse(issueTypes.get(0)));
        fields.put("project", Map.of("key", project, "name", projects.get(project)));
        String id = String.valueOf(10000 + issues.size() + 1);
        Map<String, Object> issue = new LinkedHashMap<>(Map.of("id", id, "key", key, "self", baseUrl + "/rest/api/2/issue/" + id));
        issue.put("fields", fields);
        issues.put(key, issue);
        return issue;
    }

    private void addObject(int type, String label) {
        String key = "CMDB-" + (objects.size() + 1);
        objects.add(Map.of("id", objects.size() + 1, "objectKey", key, "label", label, "name", label,
                "objectType", Map.of("id", type), "_links", Map.of("self", baseUrl + "/secure/insight/assets/" + key)));
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> query = new LinkedHashMap<>();
        for (String p : String.valueOf(ex.getRequestURI().getRawQuery()).split("[&?]")) {
            String[] kv = p.split("=", 2);
            query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        String[] parts = path.split("/");
        boolean post = "POST".equals(ex.getRequestMethod());
        Object answer = null;
        int status = 200;
        synchronized (this) {
            if (path.matches("/rest/api/(latest|2)/search")) {
                Map<?, ?> body = post ? JSON.readValue(ex.getRequestBody(), Map.class) : Map.of("jql", query.getOrDefault("jql", ""));
                List<Map<String, Object>> found = new ArrayList<>();
                for (Map<String, Object> issue : issues.values()) {
                    if (matches(issue, String.valueOf(body.get("jql")))) {
                        found.add(issue);
                    }
                }
                int startAt = body.get("startAt") == null ? 0 : ((Number) body.get("startAt")).intValue();
                int max = body.get("maxResults") == null ? 50 : ((Number) body.get("maxResults")).intValue();
                answer = Map.of("startAt", startAt, "maxResults", max, "total", found.size(),
                        "issues", found.subList(Math.min(startAt, found.size()), Math.min(startAt + max, found.size())));
            } else if (post && path.matches("/rest/api/(latest|2)/issue/?")) {
                Map<?, ?> fields = (Map<?, ?>) JSON.readValue(ex.getRequestBody(), Map.class).get("fields");
                Map<?, ?> project = (Map<?, ?>) fields.get("project");
                Map<?, ?> type = (Map<?, ?>) fields.get("issuetype");
                if (project == null || !projects.containsKey(project.get("key")) || type == null) {
                    status = 400;
                    answer = Map.of("errorMessages", List.of(), "errors", Map.of("project", "project and issue type are required"));
                } else {
                    Map<String, Object> issue = addIssue((String) project.get("key"), String.valueOf(type.get("name") == null ? type.get("id") : type.get("name")),
                            String.valueOf(fields.get("summary")), (String) fields.get("description"), "Open");
                    fields.forEach((k, v) -> ((Map<String, Object>) issue.get("fields")).putIfAbsent((String) k, v));
                    status = 201;
                    answer = Map.of("id", issue.get("id"), "key", issue.get("key"), "self", issue.get("self"));
                }
            } else if (path.equals("/rest/api/2/project")) {
                List<Object> list = new ArrayList<>();
                int id = 10000;
                for (Map.Entry<String, String> p : projects.entrySet()) {
                    list.add(Map.of("id", String.valueOf(id++), "key", p.getKey(), "name", p.getValue(), "self", baseUrl + "/rest/api/2/project/" + p.getKey()));
                }
                answer = list;
            } else if (path.matches("/rest/api/2/issue/createmeta/[^/]+/issuetypes") && projects.containsKey(parts[6])) {
                answer = Map.of("startAt", 0, "maxResults", issueTypes.size(), "total", issueTypes.size(), "isLast", true, "values", issueTypes);
            } else if (path.equals("/rest/api/2/issue/createmeta")) {
                List<Object> list = new ArrayList<>();
                for (String key : String.valueOf(query.get("projectKeys")).split(",")) {
                    if (projects.containsKey(key)) {
                        List<Object> types = new ArrayList<>();
                        for (Map<String, Object> t : issueTypes) {
                            Map<String, Object> withFields = new LinkedHashMap<>(t);
                            withFields.put("fields", createFields());
                            types.add(withFields);
                        }
                        list.add(Map.of("key", key, "name", projects.get(key), "issuetypes", types));
                    }
                }
                answer = Map.of("projects", list);
            } else if (path.matches("/rest/api/(latest|2)/issue/[^/]+")) {
                answer = issues.get(parts[5].toUpperCase());
            } else if (path.startsWith("/rest/insight/1.0/object/")) {
                answer = objects.stream().filter(o -> parts[5].equals(String.valueOf(o.get("id"))) || parts[5].equals(o.get("objectKey"))).findFirst().orElse(null);
            } else if (path.equals("/rest/insight/1.0/iql/objects")) {
                String type = query.getOrDefault("iql", "").replaceAll("\\D", "");
                int page = Integer.parseInt(query.getOrDefault("page", "1"));
                int size = Integer.parseInt(query.getOrDefault("resultPerPage", "25"));
                List<Map<String, Object>> found = new ArrayList<>();
                objects.stream().filter(o -> type.equals(String.valueOf(((Map<?, ?>) o.get("objectType")).get("id")))).forEach(found::add);
                answer = Map.of("totalFilterCount", found.size(),
                        "objectEntries", found.subList(Math.min((page - 1) * size, found.size()), Math.min(page * size, found.size())));
            }
        }
        if (answer == null) {
            status = 404;
            answer = Map.of("errorMessages", List.of(path.startsWith("/rest/insight") ? "Object Does Not Exist" : "Issue Does Not Exist"), "errors", Map.of());
        }
        byte[] bytes = JSON.writeValueAsBytes(answer);
        ex.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The create screen's fields, by field id, as Jira's create metadata describes them. */
    private static Map<String, Object> createFields() {
        Map<String, Object> fields = new LinkedHashMap<>();
        fields.put("summary", field("Summary", true, "string", "system", "summary"));
        fields.put("issuetype", field("Issue Type", true, "issuetype", "system", "issuetype"));
        fields.put("project", field("Project", true, "project", "system", "project"));
        fields.put("description", field("Description", false, "string", "system", "description"));
        fields.put("duedate", field("Due Date", false, "date", "system", "duedate"));
        fields.put("labels", field("Labels", false, "array", "system", "labels"));
        Map<String, Object> priority = field("Priority", false, "priority", "system", "priority");
        priority.put("allowedValues", List.of(Map.of("id", "1", "name", "High"), Map.of("id", "3", "name", "Medium")));
        fields.put("priority", priority);
        fields.put("customfield_10100", field("Approver", false, "user", "custom", "com.atlassian.jira.plugin.system.customfieldtypes:userpicker"));
        return fields;
    }

    private static Map<String, Object> field(String name, boolean required, String type, String schemaKey, String schemaValue) {
        return new LinkedHashMap<>(Map.of("name", name, "required", required, "schema", Map.of("type", type, schemaKey, schemaValue)));
    }

    /** Simple JQL: clauses "field = v", "field ~ v" (contains; a trailing * is dropped) and "field in (a, b)", joined by AND and OR. */
    private boolean matches(Map<String, Object> issue, String jql) {
        Matcher m = CLAUSE.matcher(jql.replaceAll("(?i)\\s+order\\s+by.*$", ""));
        boolean any = false;
        boolean all = true;
        while (m.find()) {
            if (m.group(4) != null) {
                if ("or".equalsIgnoreCase(m.group(4))) {
                    any |= all;
                    all = true;
                }
                continue;
            }
            String actual = value(issue, m.group(1).toLowerCase()).toLowerCase();
            String wanted = m.group(3).replaceAll("^[\"(]|[\")]$", "").toLowerCase();
            boolean hit = false;
            for (String w : "in".equalsIgnoreCase(m.group(2)) ? wanted.split(",") : new String[]{wanted}) {
                w = w.trim().replaceAll("^\"|\"$", "");
                hit |= "~".equals(m.group(2)) ? actual.contains(w.replaceAll("\\*$", "")) : actual.equals(w);
            }
            all &= hit;
        }
        return any || all;
    }

    private static String value(Map<String, Object> issue, String field) {
        Map<?, ?> fields = (Map<?, ?>) issue.get("fields");
        switch (field) {
            case "key":
                return (String) issue.get("key");
            case "text":
                return fields.get("summary") + " " + fields.get("description");
            case "project":
            case "status":
            case "issuetype":
                return String.valueOf(((Map<?, ?>) fields.get(field)).get("project".equals(field) ? "key" : "name"));
            default:
                return String.valueOf(fields.get(field));
        }
    }
}
