/*
 * Builds the member picker's flat rows from a member entity, one map of strings per member, with
 * the parent link and the ordering fields carried as text.
 */
package kd.fi.bcm.business.util;

import java.util.List;
import java.util.Map;

public class CreateCommonFieldUtil {
    /**
     * The members of the member entity as the member picker's rows (id, number, "number\n\nname",
     * parentid, storagetype, level, dseq), top levels first.
     */
    public static List<Map<String, String>> getMembList(String text) {
        List<Map<String, String>> list = new java.util.ArrayList<>();
        // A null or blank entity name gives an empty list without any query.
        if (text == null || text.trim().isEmpty()) {
            return list;
        }
        // The trimmed text is the entity queried, and with no filter every row of that entity is
        // returned.
        for (kd.bos.dataentity.entity.DynamicObject doc : kd.bos.servicehelper.QueryServiceHelper.query(text.trim(),
                "id,number,name,parent.id,storagetype,level,dseq", new kd.bos.orm.query.QFilter[0], "level,dseq")) {
            Map<String, String> member = new java.util.HashMap<>(10);
            member.put("id", doc.getString("id"));
            member.put("number", doc.getString("number"));
            member.put("name", doc.getString("number") + "\n\n" + doc.getString("name"));
            Object parent = doc.get("parent.id");
            // A member without a parent gets "0" as its parent id, which marks a root row.
            member.put("parentid", parent == null ? "0" : parent.toString());
            member.put("storagetype", doc.getString("storagetype"));
            // The key is always present but always holds null.
            member.put("propertyid", null);
            member.put("level", doc.getString("level"));
            member.put("dseq", doc.getString("dseq"));
            list.add(member);
        }
        return list;
    }

}
