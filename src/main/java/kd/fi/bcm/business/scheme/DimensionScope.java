package kd.fi.bcm.business.scheme;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.fi.bcm.business.permission.cache.MembRangeItem;
import kd.fi.bcm.business.scheme.model.AbstractDimensionMember;
import kd.fi.bcm.common.enums.MenuShowTypeEnum;

public class DimensionScope implements java.io.Serializable {
    private static final long serialVersionUID = 1L;
    public void addDimPreAttribute(String number, int range) {
        // A preset attribute entry (e.g. one of the ';'-separated common fields) stands for the members it
        // selects, with range range; kept in the order given.
        if (number != null && !number.isEmpty()) {
            preAttributes.put(number, range);
        }
    }

    /** Preset attribute entries -> range, added by addDimPreAttribute. */
    private final Map<String, Integer> preAttributes = new LinkedHashMap<>(4);

    public void addDimeMemRange(Long memberId, int scope, int isexcept) {
        // the member and its range as with addDimeMemRange(long, int), and whether it is an exception (1)
        if (memberId != null) {
            memberRanges.put(memberId, scope);
            exceptions.put(memberId, isexcept);
        }
    }

    /** Member id -> 1 where the member is an exception (addDimeMemRange with isexcept). */
    private final Map<Long, Integer> exceptions = new LinkedHashMap<>(8);

    /** The chosen members with their ranges, in the order chosen. */
    public List<AbstractDimensionMember> getDimensionMembers() {
        List<AbstractDimensionMember> members = new java.util.ArrayList<>(memberRanges.size());
        for (Map<String, String> member : getdimMembers()) {
            members.add(new kd.fi.bcm.business.scheme.model.SysPropertyDimensionMember(Long.parseLong(member.get("id")),
                    member.get("number"), Integer.parseInt(member.get("scope")), dimension));
        }
        return members;
    }

    /** The chosen members as a multi-member field shows them by name (with the range where it is not the member alone). */
    @Override
    public String toString() {
        return String.valueOf(toMultiPersonalString(MenuShowTypeEnum.NAME));
    }

    public List<Map<String,String>> getdimMembers() {
        // The chosen members (not their ranges): id, number, name and scope of each, in the order chosen.
        List<Map<String, String>> result = new java.util.ArrayList<>(memberRanges.size());
        if (memberRanges.isEmpty() || dimension == null || dimension.getEntity() == null) {
            return result;
        }
        Map<Long, kd.bos.dataentity.entity.DynamicObject> rows = new java.util.HashMap<>(memberRanges.size() * 2);
        for (kd.bos.dataentity.entity.DynamicObject row : kd.bos.servicehelper.QueryServiceHelper.query(dimension.getEntity(), "id,number,name",
                new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("id", "in", memberRanges.keySet())})) {
            rows.put(row.getLong("id"), row);
        }
        memberRanges.forEach((id, range) -> {
            kd.bos.dataentity.entity.DynamicObject row = rows.get(id);
            if (row == null) {
                return;
            }
            Map<String, String> member = new java.util.HashMap<>(8);
            member.put("id", String.valueOf(id));
            member.put("number", row.getString("number"));
            member.put("name", row.getString("name"));
            member.put("scope", String.valueOf(range));
            result.add(member);
        });
        return result;
    }

    public Object toMultiPersonalString(MenuShowTypeEnum menuShowTypeEnum) {
        // The chosen members as shown in a multi-member field: number and/or name as the show type says,
        // followed by the range name when the range is not the member itself; entries joined by ';'.
        StringBuilder text = new StringBuilder();
        for (Map<String, String> member : getdimMembers()) {
            String shown;
            if (menuShowTypeEnum == MenuShowTypeEnum.NUMBER) {
                shown = member.get("number");
            } else if (menuShowTypeEnum == MenuShowTypeEnum.NAME) {
                shown = member.get("name");
            } else {
                shown = member.get("number") + " " + member.get("name");
            }
            int range = Integer.parseInt(member.get("scope"));
            if (range != kd.fi.bcm.common.enums.RangeEnum.VALUE_10.getValue()) {
                kd.fi.bcm.common.enums.RangeEnum rangeEnum = kd.fi.bcm.common.enums.RangeEnum.getRangeByVal(range);
                if (rangeEnum != null) {
                    shown = shown + "(" + rangeEnum.getName() + ")";
                }
            }
            if (text.length() > 0) {
                text.append(';');
            }
            text.append(shown);
        }
        for (String attribute : preAttributes.keySet()) {
            if (text.length() > 0) {
                text.append(';');
            }
            text.append(attribute);
        }
        return text.toString();
    }

    /*
     * Members of one dimension of a model given as (member id, range) pairs; resolving expands
     * each pair into the members it covers (see MembRangeItem).
     */
    private final String applyString;
    private final Dimension dimension;
    private final Map<Long, Integer> memberRanges = new LinkedHashMap<>(8);

    /** @param applyString the model id the scope applies to */
    public DimensionScope(String applyString, Dimension dimension) {
        this.applyString = applyString;
        this.dimension = dimension;
    }

    public DimensionScope(String applyString, Dimension dimension, Map<Long, Integer> memberRanges) {
        this(applyString, dimension);
        this.memberRanges.putAll(memberRanges);
    }

    public String getApplyString() {
        if (dimension == null || memberRanges.isEmpty() || applyString == null || !applyString.matches("\\d+")) {
            return applyString;
        }
        // a scope made on a model (its id) names its members as a picker of organisations or scenarios shows them
        java.util.StringJoiner text = new java.util.StringJoiner(",");
        for (Map<String, String> member : getdimMembers()) {
            text.add(kd.fi.bcm.common.papertemplate.PaperTemplateSceneSettingHelper.formateDisplay(member.get("number"), member.get("name"),
                    member.get("scope"), String.valueOf(exceptions.getOrDefault(Long.valueOf(member.get("id")), 0))));
        }
        return text.toString();
    }

    /** Two scopes are equal when they choose the same members of the same dimension with the same ranges and exceptions. */
    @Override
    public boolean equals(Object other) {
        if (!(other instanceof DimensionScope)) {
            return false;
        }
        DimensionScope scope = (DimensionScope) other;
        return java.util.Objects.equals(dimension, scope.dimension) && memberRanges.equals(scope.memberRanges)
                && exceptions.equals(scope.exceptions) && preAttributes.equals(scope.preAttributes);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(dimension, memberRanges);
    }

    public Dimension getDimension() {
        return dimension;
    }

    public void addDimeMemRange(long memberId, int range) {
        memberRanges.put(memberId, range);
    }

    public Map<Long, Integer> getMemberRanges() {
        return memberRanges;
    }

    public boolean isEmpty() {
        return memberRanges.isEmpty();
    }

    public int size() {
        return memberRanges.size();
    }

    public void clear() {
        memberRanges.clear();
        exceptions.clear();
        preAttributes.clear();
    }

    private void resolve(java.util.function.Consumer<kd.fi.bcm.business.model.SimpleItem> consumer) {
        memberRanges.forEach((id, range) ->
                new MembRangeItem(dimension.getEntity(), id, null, range, false, applyString).matchItems(consumer));
    }

    /** The ids of all members the scope covers. */
    public Set<Long> getResolveScopeIds() {
        Set<Long> ids = new LinkedHashSet<>(16);
        resolve(i -> ids.add(i.getId()));
        return ids;
    }

    /** The numbers of all members the scope covers. */
    public Set<String> getResolveScopes() {
        Set<String> numbers = new LinkedHashSet<>(16);
        resolve(i -> numbers.add(i.getNumber()));
        return numbers;
    }

    /**
     * The members chosen in the multi-member selector: each row gives the member (memberid,
     * member or id) and its range (scope or range; the member alone when absent).
     */
    public DimensionScope(String applyString, Dimension dimension, kd.bos.dataentity.entity.DynamicObjectCollection rows) {
        this(applyString, dimension);
        if (rows == null) {
            return;
        }
        for (kd.bos.dataentity.entity.DynamicObject row : rows) {
            Object id = firstOf(row, "memberid", "member", "mid1", "id");
            Object range = firstOf(row, "scope", "range", "filltypevalue1");
            if (id instanceof kd.bos.dataentity.entity.DynamicObject) {
                id = ((kd.bos.dataentity.entity.DynamicObject) id).getPkValue();
            }
            if (id != null) {
                memberRanges.put(Long.valueOf(String.valueOf(id)), range == null || String.valueOf(range).isEmpty()
                        ? kd.fi.bcm.common.enums.RangeEnum.VALUE_10.getValue() : Integer.parseInt(String.valueOf(range)));
            }
        }
    }

    private static Object firstOf(kd.bos.dataentity.entity.DynamicObject row, String... fields) {
        for (String f : fields) {
            if (row.getDataEntityType().getProperties().containsKey(f) && row.get(f) != null) {
                return row.get(f);
            }
        }
        return null;
    }
}
