// Stand-in for the host platform: the remote source system (the other ERP that integration schemes collect data from).
package kd.bos.launcher;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The rows each source system (by its product number) answers a collection with, as the launcher's
 * {@code source <system> [rows]} puts them in: a row names its organisation ("org"), a member for each
 * source dimension (under the source dimension's number) and its "amount"; a row of report data names
 * its template ("tn"), its cell ("cell") and its value ("v", or a text "t").
 */
public final class SourceSystem {
    private static final Map<String, List<Map<String, Object>>> ROWS = new ConcurrentHashMap<>();
    /** The users of a remote system (by its address): phone number -> password. */
    private static final Map<String, Map<String, String>> USERS = new ConcurrentHashMap<>();

    private SourceSystem() {
    }

    /** The system now answers these rows (in place of those it had). */
    public static void put(String system, List<Map<String, Object>> rows) {
        ROWS.put(system, new ArrayList<>(rows));
    }

    /** Whether the system is there to answer at all. */
    public static boolean reachable(String system) {
        return system != null && ROWS.containsKey(system);
    }

    /** The system's rows of the organisations (all when none are named). */
    public static List<Map<String, Object>> query(String system, Collection<String> orgs) {
        List<Map<String, Object>> found = new ArrayList<>();
        for (Map<String, Object> row : ROWS.getOrDefault(system, new ArrayList<>())) {
            if (orgs == null || orgs.isEmpty() || orgs.contains(String.valueOf(row.get("org")))) {
                found.add(row);
            }
        }
        return found;
    }

    /**
     * The system's report data for a request (its "ons" organisations, "tns" templates, and its "y", "p" and "cn" where a
     * row names them), as its answer's "dt": organisation -> template -> its rate "rt" (1 unless a row names one) and its
     * cells "dl" (cell -> {"v": amount} or {"t": text}), from the rows that name a template ("tn") and a cell ("cell").
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> reportData(String system, Map<String, Object> request) {
        Map<String, Object> data = new java.util.LinkedHashMap<>();
        Collection<String> templates = (Collection<String>) request.get("tns");
        for (Map<String, Object> row : query(system, (Collection<String>) request.get("ons"))) {
            if (row.get("tn") == null || row.get("cell") == null || templates == null || !templates.contains(String.valueOf(row.get("tn")))
                    || java.util.stream.Stream.of("y", "p", "cn").anyMatch(k -> row.get(k) != null && !row.get(k).equals(request.get(k)))) {
                continue;
            }
            Map<String, Object> template = (Map<String, Object>) ((Map<String, Object>) data.computeIfAbsent(String.valueOf(row.get("org")),
                    k -> new java.util.LinkedHashMap<>())).computeIfAbsent(String.valueOf(row.get("tn")), k -> new java.util.LinkedHashMap<>());
            template.put("rt", row.containsKey("rt") ? String.valueOf(row.get("rt")) : template.getOrDefault("rt", "1"));
            Map<String, String> cell = new java.util.LinkedHashMap<>();
            cell.put(row.containsKey("t") ? "t" : "v", String.valueOf(row.containsKey("t") ? row.get("t") : row.get("v")));
            ((Map<String, Object>) template.computeIfAbsent("dl", k -> new java.util.LinkedHashMap<>())).put(String.valueOf(row.get("cell")), cell);
        }
        return data;
    }

    /** The system at the address knows the user (launcher: {@code source <url> <phone> <password>}). */
    public static void addUser(String url, String phone, String password) {
        USERS.computeIfAbsent(url, k -> new ConcurrentHashMap<>()).put(phone, password);
    }

    /** The system's login reply (JSON) to a login request (JSON: user, password): a token, or the refusal. */
    public static String login(String url, String request) {
        Map<String, Object> asked = com.alibaba.fastjson.JSON.parseObject(request);
        Map<String, String> users = USERS.get(url);
        Map<String, Object> reply = new java.util.LinkedHashMap<>();
        if (users == null) {
            reply.put("state", "error");
            reply.put("errorMsg", "no system at " + url);
        } else if (asked.get("password") == null || !asked.get("password").equals(users.get(String.valueOf(asked.get("user"))))) {
            reply.put("state", "error");
            reply.put("errorMsg", "wrong user or password");
        } else {
            reply.put("state", "success");
            reply.put("data", java.util.Collections.singletonMap("access_token", java.util.UUID.randomUUID().toString()));
        }
        return com.alibaba.fastjson.JSON.toJSONString(reply);
    }
}
