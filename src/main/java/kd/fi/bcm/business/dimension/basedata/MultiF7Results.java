/*
 * Builds and renders the set of members picked in a multi-select member picker. Each build method
 * turns one kind of source (picker entry rows, stored "id;scope" settings, template members,
 * dynamic scope infos or property values) into MultiF7Result items through newResult, then calls
 * refreshTexts so the cached display text and "id;scope" setting string match the list. While the
 * list holds items, getShowText and getMemberSettingForMDQA recompute from it; with an empty list
 * they return the cached values.
 */
package kd.fi.bcm.business.dimension.basedata;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.bcm.business.template.model.FilterDimMember;
import kd.fi.bcm.business.template.model.MembProperty;
import kd.fi.bcm.business.template.model.Member;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.spread.domain.view.builder.dynamic.DynaMembScopeInfo;

public class MultiF7Results {
    /**
     * Cached by refreshTexts: "" after a build with no items, null on a bare instance.
     */
    private String showText;
    private List<MultiF7Result> list;
    /**
     * Comma-joined "id;scope" pairs, filled by refreshTexts only from a non-empty list, so it
     * stays null for empty results.
     */
    private String memberSettingForMDQA;

    public MultiF7Results() {
    }

    /**
     * Null rows give null, not an empty result. cslscheme has no setter, so it is written into
     * each item by reflection after fromRows; items from the other builders keep cslscheme 0.
     */
    public static kd.fi.bcm.business.dimension.basedata.MultiF7Results buildMultiF7Results(DynamicObjectCollection doc, long cslId) {
        // The member picker's rows; cslId is the consolidation scheme the picker ran under.
        if (doc == null) {
            return null;
        }
        MultiF7Results results = fromRows(doc);
        for (MultiF7Result r : results.getList()) {
            writeField(r, "cslscheme", cslId);
        }
        return results;
    }

    /**
     * Unfound members are dropped, and an id that is not a whole number makes Long.parseLong
     * throw. Example: "1001;2" gives id 1001 with scope 2, while "1002" gets the VALUE_10 scope.
     */
    public static kd.fi.bcm.business.dimension.basedata.MultiF7Results buildMultiF7Results(String[] memList, long modelId, String dimNum) {
        // Stored member settings "id;scope" (a bare id means the member itself) of the dimension dimNum.
        MultiF7Results results = new MultiF7Results();
        // Null when the model has no entity for dimNum; every parsed item is then skipped as not
        // found.
        String entity = MemberReader.getEntityNumberByDim(MemberReader.findModelNumberById(modelId), dimNum);
        if (memList != null) {
            for (String item : memList) {
                if (item == null || item.trim().isEmpty()) {
                    continue;
                }
                String[] parts = item.trim().split(";");
                long id = Long.parseLong(parts[0].trim());
                int scope = parts.length > 1 && !parts[1].trim().isEmpty() ? Integer.parseInt(parts[1].trim()) : RangeEnum.VALUE_10.getValue();
                IDNumberTreeNode node = entity == null ? IDNumberTreeNode.NotFoundTreeNode : MemberReader.findMemberById(modelId, entity, id);
                if (node == IDNumberTreeNode.NotFoundTreeNode) {
                    continue;
                }
                results.getList().add(newResult(id, 0L, node.getNumber(), node.getName(), scope));
            }
        }
        results.refreshTexts();
        return results;
    }

    /**
     * Null rows give null; otherwise the same items as the picker builder, with cslscheme left 0.
     */
    public static kd.fi.bcm.business.dimension.basedata.MultiF7Results buildParam(DynamicObjectCollection doc) {
        if (doc == null) {
            return null;
        }
        return fromRows(doc);
    }

    public static kd.fi.bcm.business.dimension.basedata.MultiF7Results buildParam(DynamicObjectCollection doc, long modelId) {
        if (doc == null) {
            return null;
        }
        return fromRows(doc);
    }

    /**
     * A null list gives an empty result with show text "" and a null setting string; each member
     * keeps its own scope.
     */
    public static kd.fi.bcm.business.dimension.basedata.MultiF7Results buildParam(List<Member> doc, long modelId) {
        MultiF7Results results = new MultiF7Results();
        if (doc != null) {
            for (Member m : doc) {
                results.getList().add(newResult(m.getId(), 0L, m.getNumber(), m.getName(), m.getScope()));
            }
        }
        results.refreshTexts();
        return results;
    }

    /**
     * Scope comes from each info's range id.
     */
    public static kd.fi.bcm.business.dimension.basedata.MultiF7Results buildParam(long doc, List<DynaMembScopeInfo> modelId) {
        MultiF7Results results = new MultiF7Results();
        if (modelId != null) {
            for (DynaMembScopeInfo info : modelId) {
                kd.fi.bcm.spread.model.IDimMember m = info.getMember();
                // A member without an id becomes 0 instead of failing on unboxing.
                long id = m.getId() == null ? 0L : m.getId();
                // Custom members take their own id as pid, so toList emits a pid entry for them.
                results.getList().add(newResult(id, info.isCustom() ? id : 0L, m.getNumber(), m.getName(), info.getRangeId()));
            }
        }
        results.refreshTexts();
        return results;
    }

    public static kd.fi.bcm.business.dimension.basedata.MultiF7Results buildParam(List<MembProperty> dimId, long dimDyn, boolean dimScopes) {
        // Values of user-defined properties: pid carries the value id, as the member picker marks them.
        MultiF7Results results = new MultiF7Results();
        if (dimId != null) {
            for (MembProperty p : dimId) {
                String number = p.getNumber();
                String name = p.getName();
                // With dimScopes true the owning property prefixes the value, e.g. property P1 and
                // value V give "P1:V"; otherwise the value's own number and name stay.
                if (dimScopes && p.getCustomProperty() != null) {
                    number = p.getCustomProperty().getNumber() + ":" + number;
                    name = p.getCustomProperty().getName() + ":" + name;
                }
                results.getList().add(newResult(p.getId(), p.getId(), number, name, p.getScope()));
            }
        }
        results.refreshTexts();
        return results;
    }

    /**
     * Custom members with a property use that value, prefixed by its owning property whenever
     * there is one, with no flag needed; other members use their own fields with pid 0.
     */
    public static kd.fi.bcm.business.dimension.basedata.MultiF7Results buildParamForFd(List<FilterDimMember> members, long modelId) {
        MultiF7Results results = new MultiF7Results();
        if (members != null) {
            for (FilterDimMember m : members) {
                if (m.isCustom() && m.getMembProperty() != null) {
                    MembProperty p = m.getMembProperty();
                    String number = p.getCustomProperty() == null ? p.getNumber() : p.getCustomProperty().getNumber() + ":" + p.getNumber();
                    String name = p.getCustomProperty() == null ? p.getName() : p.getCustomProperty().getName() + ":" + p.getName();
                    results.getList().add(newResult(p.getId(), p.getId(), number, name, p.getScope()));
                } else {
                    results.getList().add(newResult(m.getId(), 0L, m.getNumber(), m.getName(), m.getScope()));
                }
            }
        }
        results.refreshTexts();
        return results;
    }

    /**
     * Created on first use, so callers can add to it directly and it never returns null.
     */
    public List<MultiF7Result> getList() {
        if (list == null) {
            list = new ArrayList<>();
        }
        return list;
    }

    /**
     * E.g. ids 5 and 7 with scopes 1 and 2 give "5;1,7;2".
     */
    public String getMemberSettingForMDQA() {
        // "id;scope,id;scope" of the results held, else the setting read in.
        if (list != null && !list.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            for (MultiF7Result r : list) {
                if (sb.length() > 0) {
                    sb.append(',');
                }
                sb.append(r.getId()).append(';').append(readField(r, "scope"));
            }
            return sb.toString();
        }
        return memberSettingForMDQA;
    }

    public String getShowText() {
        // "name的range,..." of the results held, else the text read in.
        if (list != null && !list.isEmpty()) {
            return showTextOf(false);
        }
        return showText;
    }

    /**
     * Recomputed on every call, so an empty list gives "" rather than the cached text.
     */
    public String getShowText(boolean byNumber) {
        // true: members shown by number, otherwise by name.
        return showTextOf(byNumber);
    }

    public List<Map<String,String>> toList() {
        // One map per result: id, number, name, scope and (for property values) pid.
        List<Map<String, String>> rows = new ArrayList<>();
        for (MultiF7Result r : getList()) {
            Map<String, String> row = new HashMap<>(8);
            row.put("id", String.valueOf(r.getId()));
            row.put("number", (String) readField(r, "number"));
            row.put("name", (String) readField(r, "name"));
            row.put("scope", String.valueOf(readField(r, "scope")));
            // A pid of 0 means no property value, so the key is left out.
            if (r.getPid() != 0L) {
                row.put("pid", String.valueOf(r.getPid()));
            }
            rows.add(row);
        }
        return rows;
    }

    /** Results from the member picker's entry rows (mid/mname/mnum/filltypevalue/pid, suffix 1 or 2, or plain names). */
    private static MultiF7Results fromRows(DynamicObjectCollection rows) {
        MultiF7Results results = new MultiF7Results();
        for (DynamicObject row : rows) {
            // Rows with no or blank id add nothing.
            Object id = rowValue(row, "mid", "id");
            if (id == null || id.toString().trim().isEmpty()) {
                continue;
            }
            Object pid = rowValue(row, "pid", "pid");
            Object scope = rowValue(row, "filltypevalue", "scope");
            Object number = rowValue(row, "mnum", "number");
            Object name = rowValue(row, "mname", "name");
            // A blank scope defaults to VALUE_10; a non-integer scope makes Integer.parseInt
            // throw.
            results.getList().add(newResult(toLong(id), toLong(pid), number == null ? null : number.toString(),
                    name == null ? null : name.toString(),
                    scope == null || scope.toString().trim().isEmpty() ? RangeEnum.VALUE_10.getValue() : Integer.parseInt(scope.toString().trim())));
        }
        results.refreshTexts();
        return results;
    }

    /**
     * Returns the first property the row has, suffix 1 before 2 before plain names, so a row with
     * mid1 and mid2 gives mid1. An existing property holding null still ends the search.
     */
    private static Object rowValue(DynamicObject row, String pickerField, String plainField) {
        String[] names = {pickerField + "1", pickerField + "2", pickerField, plainField};
        for (String name : names) {
            if (row.containsProperty(name)) {
                return row.get(name);
            }
        }
        return null;
    }

    /**
     * A reference field yields its object's id; null and blank text give 0, and other text must
     * parse as a long.
     */
    private static long toLong(Object value) {
        if (value == null) {
            return 0L;
        }
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getLong("id");
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        String text = value.toString().trim();
        return text.isEmpty() ? 0L : Long.parseLong(text);
    }

    private static MultiF7Result newResult(long id, long pid, String number, String name, int scope) {
        MultiF7Result r = new MultiF7Result();
        r.setId(id);
        r.setPid(pid);
        r.setNumber(number);
        r.setName(name);
        r.setScope(scope);
        return r;
    }

    private void refreshTexts() {
        this.showText = showTextOf(false);
        // On an empty list this reads back the field itself, so the setting string stays
        // unchanged.
        this.memberSettingForMDQA = getMemberSettingForMDQA();
    }

    /**
     * One trailing comma left by buildScopeShowName is cut so the text ends on the last item.
     */
    private String showTextOf(boolean byNumber) {
        StringBuilder sb = new StringBuilder();
        for (MultiF7Result r : getList()) {
            Object text = readField(r, byNumber ? "number" : "name");
            Object scope = readField(r, "scope");
            RangeEnum.buildScopeShowName(sb, text == null ? "" : text.toString(), scope == null ? RangeEnum.VALUE_10.getValue() : ((Number) scope).intValue());
        }
        if (sb.length() > 0 && sb.charAt(sb.length() - 1) == ',') {
            sb.setLength(sb.length() - 1);
        }
        return sb.toString();
    }

    /** MultiF7Result keeps name, number and scope without getters; they are read here by field. */
    private static Object readField(MultiF7Result r, String field) {
        try {
            java.lang.reflect.Field f = MultiF7Result.class.getDeclaredField(field);
            f.setAccessible(true);
            return f.get(r);
        } catch (ReflectiveOperationException e) {
            // A name not declared on MultiF7Result surfaces as an unchecked IllegalStateException.
            throw new IllegalStateException(e);
        }
    }

    private static void writeField(MultiF7Result r, String field, Object value) {
        try {
            java.lang.reflect.Field f = MultiF7Result.class.getDeclaredField(field);
            f.setAccessible(true);
            f.set(r, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
