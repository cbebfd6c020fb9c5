/*
 * Builds ordered member trees from flat member rows for a tree grid and its search. Rows are
 * grouped by parent into sibling sets sorted by dseq then id. fillTreeEntryEntityUserSeq and
 * getSearchItemId walk these sets depth first with an explicit stack and a seen set, so each
 * member is emitted at most once. getOrgParentNodeList instead loads the id and parent pairs of
 * one dimension and follows parents upward.
 */
package kd.fi.bcm.business.serviceHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class SearchHelper {

    public static Map<Long,TreeSet<DynamicObject>> fillParentMapChild(DynamicObjectCollection members) {
        // Parent id -> its children among the rows, ordered by dseq (then id, so equal dseq values both stay).
        Map<Long, TreeSet<DynamicObject>> result = new HashMap<>(16);
        java.util.Comparator<DynamicObject> order = java.util.Comparator.<DynamicObject>comparingLong(d -> d.getLong("dseq"))
                .thenComparingLong(d -> d.getLong("id"));
        for (DynamicObject row : members) {
            // Each row goes into the set of its parent id, created on first use.
            result.computeIfAbsent(row.getLong("parent"), k -> new TreeSet<>(order)).add(row);
        }
        return result;
    }

    public static int fillTreeEntryEntityUserSeq(IDataModel model, DynamicObjectCollection members, List<String> propertyList, String dPropertyList, long noRoot, Set<Long> parentIds) {
        // Fills the tree grid "treeentryentity" with the members, depth first from the first member
        // whose parent is noRoot (siblings by dseq; members whose parent is not among them go under
        // that root): each row takes the listed properties, id and pid (0 for the root), and is a
        // group node when the member is not a leaf or is one of the stored parents parentIds.
        // Returns the row of member dPropertyList (0 when it is not shown).
        if (members == null || members.isEmpty()) {
            return 0;
        }
        DynamicObject root = null;
        Set<Long> ids = new HashSet<>();
        for (DynamicObject m : members) {
            ids.add(m.getLong("id"));
            // The root is the first member, in collection order, whose parent equals noRoot; if
            // none matches, nothing is filled and 0 is returned.
            if (root == null && parentOf(m) == noRoot) {
                root = m;
            }
        }
        if (root == null) {
            return 0;
        }
        java.util.Comparator<DynamicObject> order = java.util.Comparator.<DynamicObject>comparingLong(d -> d.getLong("dseq"))
                .thenComparingLong(d -> d.getLong("id"));
        Map<Long, TreeSet<DynamicObject>> children = new HashMap<>(16);
        for (DynamicObject m : members) {
            if (m == root) {
                continue;
            }
            long parent = parentOf(m);
            // A member whose parent is not in the list is hung under the root: with root id 1 and
            // member 7 whose parent 99 is absent, member 7 gets pid 1.
            if (!ids.contains(parent)) {
                parent = root.getLong("id");
            }
            children.computeIfAbsent(parent, k -> new TreeSet<>(order)).add(m);
        }
        List<Object[]> rows = new ArrayList<>(members.size());
        List<Object[]> stack = new ArrayList<>();
        stack.add(new Object[]{root, 0L});
        Set<Long> seen = new HashSet<>();
        while (!stack.isEmpty()) {
            Object[] top = stack.remove(stack.size() - 1);
            DynamicObject m = (DynamicObject) top[0];
            // A member already emitted is skipped, so a cycle cannot loop forever; members
            // reachable only through a cycle are never shown.
            if (!seen.add(m.getLong("id"))) {
                continue;
            }
            rows.add(top);
            TreeSet<DynamicObject> subs = children.get(m.getLong("id"));
            if (subs != null) {
                // Pushing siblings in descending order makes the lowest dseq pop first: dseq 1, 2,
                // 3 are pushed 3, 2, 1 and emitted 1, 2, 3.
                for (DynamicObject c : subs.descendingSet()) {
                    stack.add(new Object[]{c, m.getLong("id")});
                }
            }
        }
        // One entry row is created per emitted member, and row i is filled from rows[i].
        model.batchCreateNewEntryRow("treeentryentity", rows.size());
        int focus = 0;
        for (int i = 0; i < rows.size(); i++) {
            DynamicObject m = (DynamicObject) rows.get(i)[0];
            DynamicObject row = model.getEntryRowEntity("treeentryentity", i);
            for (String property : propertyList) {
                // memberid takes the member's id; any other listed property is copied only when
                // the member has it, otherwise it is left unset.
                if ("memberid".equals(property)) {
                    row.set(property, m.getLong("id"));
                } else if (m.containsProperty(property)) {
                    row.set(property, m.get(property));
                }
            }
            row.set("id", m.getLong("id"));
            row.set("pid", rows.get(i)[1]);
            // The flag is only ever set to true here.
            if ((m.containsProperty("isleaf") && !m.getBoolean("isleaf")) || (parentIds != null && parentIds.contains(m.getLong("id")))) {
                row.set("isgroupnode", true);
            }
            // dPropertyList is compared with the id as a decimal string, so "1005" selects member
            // 1005; if it matches nothing, or matches the root, 0 is returned.
            if (dPropertyList != null && dPropertyList.equals(String.valueOf(m.getLong("id")))) {
                focus = i;
            }
        }
        return focus;
    }

    private static long parentOf(DynamicObject m) {
        Object p = m.get("parent");
        if (p instanceof DynamicObject) {
            return ((DynamicObject) p).getLong("id");
        }
        // A parent stored as a reference yields its id, a number yields its long value, null or an
        // empty string yields 0, and other text is parsed, so "42" gives 42 and non-numeric text
        // throws NumberFormatException.
        return p instanceof Number ? ((Number) p).longValue() : p == null || p.toString().isEmpty() ? 0L : Long.parseLong(p.toString());
    }

    public static List<String> getOrgParentNodeList(String modelId, String dimension, String focusID, String entityName) {
        // The ids of the member's ancestors in the dimension, nearest first.
        List<String> parents = new ArrayList<>();
        Map<Long, Long> parentOf = new HashMap<>(64);
        for (DynamicObject row : QueryServiceHelper.query(entityName, "id,parent",
                new QFilter("model", "=", Long.valueOf(modelId)).and(new QFilter("dimension", "=", Long.valueOf(dimension))).toArray())) {
            parentOf.put(row.getLong("id"), row.getLong("parent"));
        }
        // The walk starts at the focus member's parent, so the member itself is not listed; an
        // unknown focusID yields an empty list.
        Long current = parentOf.get(Long.valueOf(focusID));
        Set<Long> seen = new HashSet<>();
        // Stops at parent 0, at an id not in the dimension, or at an id already listed; for 30 ->
        // 20 -> 10 -> 0 with focus 30 the result is "20", "10".
        while (current != null && current != 0L && seen.add(current)) {
            parents.add(String.valueOf(current));
            current = parentOf.get(current);
        }
        return parents;
    }

    public static TreeMap<Integer,Long> getSearchItemId(String searchText, DynamicObjectCollection members, long parentId) {
        // Row position in tree order (depth first below parentId, siblings by dseq) -> id, for the members whose
        // number or name contains the text (case ignored).
        TreeMap<Integer, Long> result = new TreeMap<>();
        // A null text becomes empty, which every non-null number or name contains.
        String text = searchText == null ? "" : searchText.toLowerCase(java.util.Locale.ENGLISH);
        Map<Long, TreeSet<DynamicObject>> children = fillParentMapChild(members);
        List<DynamicObject> ordered = new ArrayList<>(members.size());
        // The walk starts from parentId's children, so parentId itself is never a hit and members
        // outside its subtree are not searched.
        List<DynamicObject> stack = new ArrayList<>(children.getOrDefault(parentId, new TreeSet<>()).descendingSet());
        Set<Long> seen = new HashSet<>();
        while (!stack.isEmpty()) {
            DynamicObject row = stack.remove(stack.size() - 1);
            if (!seen.add(row.getLong("id"))) {
                continue;
            }
            ordered.add(row);
            TreeSet<DynamicObject> subs = children.get(row.getLong("id"));
            if (subs != null) {
                stack.addAll(subs.descendingSet());
            }
        }
        for (int i = 0; i < ordered.size(); i++) {
            DynamicObject row = ordered.get(i);
            String number = row.getString("number");
            String name = row.getString("name");
            if ((number != null && number.toLowerCase(java.util.Locale.ENGLISH).contains(text))
                    || (name != null && name.toLowerCase(java.util.Locale.ENGLISH).contains(text))) {
                // Keys count positions from 0 over all visited members, not only the hits, so a
                // hit third in the order gets key 2.
                result.put(i, row.getLong("id"));
            }
        }
        return result;
    }
}
