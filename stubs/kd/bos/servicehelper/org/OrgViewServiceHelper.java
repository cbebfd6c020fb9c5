// Stand-in for the host platform: organisations by view, from the bos_org / bos_org_structure entities in the store.
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class OrgViewServiceHelper {

    private static String text(DynamicObject row, String field) {
        Object v = row.get(field);
        return v == null ? "" : row.getString(field);
    }

    /** The children of an organisation in the view of the given type, in number order. */
    public static List<Map<String, String>> getOrgChildrenTreeData(String viewType, long parentId) {
        List<Map<String, String>> nodes = new ArrayList<>();
        QFilter view = new QFilter("view.treetype", "=", viewType);
        QFilter parent = new QFilter("parent", "=", parentId);
        QFilter enabled = new QFilter("org.enable", "=", "1");
        for (DynamicObject row : QueryServiceHelper.query("bos_org_structure",
                "org.id,org.name,org.number,org.simplename,parent.id,isleaf", new QFilter[]{view, parent, enabled},
                "org.number asc")) {
            if (row.get("org.id") == null) {
                continue;
            }
            Map<String, String> m = new HashMap<>();
            m.put("id", row.getString("org.id"));
            m.put("name", text(row, "org.name"));
            m.put("number", text(row, "org.number"));
            m.put("simplename", text(row, "org.simplename"));
            m.put("parentid", row.get("parent.id") == null ? "0" : row.getString("parent.id"));
            m.put("isleaf", row.get("isleaf") == null || row.getBoolean("isleaf") ? "1" : "0");
            nodes.add(m);
        }
        return nodes;
    }

    /** id, number and name of the organisations with the given numbers. */
    public static List<Map<String, String>> getOrgViewByFilter(Object[] numbers) {
        List<Map<String, String>> orgs = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("bos_org", "id,number,name",
                new QFilter[]{new QFilter("number", "in", numbers)})) {
            Map<String, String> m = new HashMap<>();
            m.put("id", row.getString("id"));
            m.put("number", text(row, "number"));
            m.put("name", text(row, "name"));
            orgs.add(m);
        }
        return orgs;
    }
}
