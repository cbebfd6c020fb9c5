/*
 * Turns scenario setting rows into picker items plus one display string. getItemAndNameByDyn reads
 * each row's member, scope and exception flag, fills in defaults for blank scope and flag, and
 * renders each row through formateDisplay. Items and text are built in the same pass, so they stay
 * in step.
 */
package kd.fi.bcm.common.papertemplate;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.bcm.common.Pair;

public class PaperTemplateSceneSettingHelper implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The text of a scenario setting: "number name", followed by the range value when it is not
     * "10" (the member alone) and by "-" when the setting is an exception ("1").
     */
    public static String formateDisplay(String number, String name, String range, String except) {
        // Example: number "S1", name "Plan", range "20" and except "1" give "S1 Plan", then "S1
        // Plan(20)", then "-S1 Plan(20)". A null number or name leaves that part empty but keeps
        // the space.
        StringBuilder sb = new StringBuilder();
        sb.append(number == null ? "" : number).append(' ').append(name == null ? "" : name);
        if (range != null && !"10".equals(range)) {
            sb.append('(').append(range).append(')');
        }
        // The minus goes before the number because the insert runs only after the whole text is
        // built.
        if ("1".equals(except)) {
            sb.insert(0, '-');
        }
        return sb.toString();
    }

    /**
     * The scenario setting rows (scenariomeb, scenarioscope, isexcept; the member also flattened as
     * scenariomeb.id/.number/.name) as the picker items {id, scope, isexcept} and their text: each
     * row in the form of {@link #formateDisplay}, joined with ",".
     */
    public static Pair<String, List<Map<String, Object>>> getItemAndNameByDyn(DynamicObjectCollection rows) {
        // The list is sized to the row count, but rows without an id are skipped below, so it can
        // end up shorter.
        List<Map<String, Object>> items = new ArrayList<>(rows == null ? 0 : rows.size());
        StringBuilder names = new StringBuilder();
        if (rows != null) {
            for (DynamicObject row : rows) {
                Object id;
                String number;
                String name;
                // Each property is read only when the row has it, so rows loaded with the member
                // object and rows with only the flattened fields both work.
                Object member = row.containsProperty("scenariomeb") ? row.get("scenariomeb") : null;
                if (member instanceof DynamicObject) {
                    id = ((DynamicObject) member).get("id");
                    number = ((DynamicObject) member).getString("number");
                    name = ((DynamicObject) member).getString("name");
                } else {
                    // With no flattened id, the member value itself serves as the id; it is null
                    // when the row has no member at all.
                    id = row.containsProperty("scenariomeb.id") ? row.get("scenariomeb.id") : member;
                    number = row.containsProperty("scenariomeb.number") ? row.getString("scenariomeb.number") : null;
                    name = row.containsProperty("scenariomeb.name") ? row.getString("scenariomeb.name") : null;
                }
                // A skipped row adds neither an item nor text, which keeps the two outputs
                // aligned.
                if (id == null) {
                    continue;
                }
                String scope = row.containsProperty("scenarioscope") ? row.getString("scenarioscope") : null;
                String except = row.containsProperty("isexcept") ? row.getString("isexcept") : null;
                Map<String, Object> item = new HashMap<>(4);
                item.put("id", id);
                // A blank scope becomes "10" and a blank flag "0", so the display shows no range
                // and no minus for them.
                item.put("scope", scope == null || scope.isEmpty() ? "10" : scope);
                item.put("isexcept", except == null || except.isEmpty() ? "0" : except);
                items.add(item);
                // A comma goes only between entries, never before the first.
                if (names.length() > 0) {
                    names.append(',');
                }
                names.append(formateDisplay(number, name, (String) item.get("scope"), (String) item.get("isexcept")));
            }
        }
        return Pair.onePair(names.toString(), items);
    }
}
