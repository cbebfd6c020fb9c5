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
 * source dimension (under the source dimension's number) and its "amount".
 */
public final class SourceSystem {
    private static final Map<String, List<Map<String, Object>>> ROWS = new ConcurrentHashMap<>();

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
}
