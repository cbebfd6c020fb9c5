package kd.fi.bcm.business.integrationnew.bcmdimmap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.integration.mapping.MappingService;
import kd.fi.bcm.common.enums.integration.MapScopeEnum;

public class TransformUtils {

    /** The field name in lower case (null stays null). */
    public static String toLowerCase(String fieldname1) {
        return fieldname1 == null ? null : fieldname1.toLowerCase(java.util.Locale.ENGLISH);
    }

    /**
     * The target member of a report item code and its working account: the combination mapping
     * (bcm_isgroupmap) whose source entries take the code (source dimension fieldname1) and the account
     * (source dimension fieldname2, the source account whose scope priority decides between rows); without
     * one, the code transformed alone.
     */
    public static String reportitemcodeTransform(String fieldname1, String fieldvalue1, String fieldname2, String fieldvalue2) {
        String target = groupTransform(fieldname1, fieldvalue1, fieldname2, fieldvalue2, fieldname2);
        return target != null ? target : transform(fieldname1, fieldvalue1);
    }

    /**
     * The target member of a source C1 value at a location: the combination mapping (bcm_isgroupmap) whose
     * source entries take the value (source dimension fieldname1) and the location (source dimension
     * "location"); without one, the value transformed alone.
     */
    public static String sourceC1Transform(String fieldname1, String fieldvalue1, String fieldvalue2) {
        String target = groupTransform(fieldname1, fieldvalue1, "location", fieldvalue2, null);
        return target != null ? target : transform(fieldname1, fieldvalue1);
    }

    /**
     * The target member number that a one-to-one member mapping (bcm_issinglemap) keeps for the value as
     * a member of the source dimension numbered fieldname1 (compared ignoring case); the value itself where
     * no mapping names it.
     */
    public static String transform(String fieldname1, String fieldvalue1) {
        if (fieldname1 == null || fieldvalue1 == null) {
            return fieldvalue1;
        }
        Set<Long> dimMapIds = new HashSet<>();
        for (DynamicObject dimMapping : MappingService.queryDimmapping(new QFilter[0])) {
            for (DynamicObject source : dimMapping.getDynamicObjectCollection("isdimmapsrcentry")) {
                DynamicObject dim = source.getDynamicObject("srcdimension");
                if (dim != null && fieldname1.equalsIgnoreCase(dim.getString("number"))) {
                    dimMapIds.add(dimMapping.getLong("id"));
                }
            }
        }
        if (dimMapIds.isEmpty()) {
            return fieldvalue1;
        }
        DynamicObjectCollection rows = QueryServiceHelper.query("bcm_issinglemap", "targmembnumber",
                new QFilter[]{new QFilter("dimmapid", "in", dimMapIds), new QFilter("srcmembnumber", "=", fieldvalue1)});
        return rows.isEmpty() ? fieldvalue1 : rows.get(0).getString("targmembnumber");
    }

    /**
     * The first target member of the combination mapping whose source entries take both values, each by
     * its scope; where several do, the one whose entries of the priority dimension are most specific.
     */
    private static String groupTransform(String firstDim, String firstMember, String secondDim, String secondMember, String priorityDim) {
        Map<Long, String> dimNumbers = new HashMap<>();
        for (DynamicObject dim : QueryServiceHelper.query("bcm_isbaseentlist", "id,number", new QFilter[0])) {
            dimNumbers.put(dim.getLong("id"), dim.getString("number"));
        }
        String target = null;
        int best = Integer.MIN_VALUE;
        for (DynamicObject group : BusinessDataServiceHelper.load("bcm_isgroupmap",
                "id,isgroupsrcmapentry.srcdimension,isgroupsrcmapentry.srcmembnumber,isgroupsrcmapentry.scope,"
                        + "isgroupsrcmapentry.priority,isgroupsrcmapentry.seq,isgrouptargmapentry.tarmembnumber", new QFilter[0])) {
            Map<String, List<DynamicObject>> byDim = new HashMap<>();
            for (DynamicObject entry : group.getDynamicObjectCollection("isgroupsrcmapentry")) {
                String number = dimNumbers.get(entry.getLong("srcdimension"));
                if (number != null) {
                    byDim.computeIfAbsent(number.toLowerCase(java.util.Locale.ENGLISH), k -> new ArrayList<>()).add(entry);
                }
            }
            List<DynamicObject> first = byDim.get(toLowerCase(firstDim));
            List<DynamicObject> second = byDim.get(toLowerCase(secondDim));
            DynamicObjectCollection targets = group.getDynamicObjectCollection("isgrouptargmapentry");
            if (first == null || second == null || targets.isEmpty() || !takes(first, firstMember) || !takes(second, secondMember)) {
                continue;
            }
            int priority = 0;
            for (DynamicObject entry : priorityDim == null ? new ArrayList<DynamicObject>() : byDim.getOrDefault(toLowerCase(priorityDim), new ArrayList<>())) {
                priority = Math.max(priority, entry.getInt("priority"));
            }
            if (priority > best) {
                best = priority;
                target = targets.get(0).getString("tarmembnumber");
            }
        }
        return target;
    }

    /** Whether the value is taken by the entries of one source dimension, by their scope (MapScopeEnum index). */
    private static boolean takes(List<DynamicObject> entries, String value) {
        if (value == null) {
            return false;
        }
        entries.sort((a, b) -> Integer.compare(a.getInt("seq"), b.getInt("seq")));
        String scope = entries.get(0).getString("scope");
        MapScopeEnum type = scope == null || scope.isEmpty() ? MapScopeEnum.EQUALS : MapScopeEnum.getEnumByindex(Integer.parseInt(scope));
        boolean in;
        switch (type == null ? MapScopeEnum.EQUALS : type) {
            case RANGE:
            case NOT_RANGE:
                String low = entries.get(0).getString("srcmembnumber");
                String high = entries.get(entries.size() - 1).getString("srcmembnumber");
                in = value.compareTo(low) >= 0 && value.compareTo(high) <= 0;
                break;
            case LIKE:
            case NOT_LIKE:
                String pattern = entries.get(0).getString("srcmembnumber");
                in = value.matches(java.util.regex.Pattern.quote(pattern).replace("%", "\\E.*\\Q").replace("*", "\\E.*\\Q"));
                break;
            default:
                in = false;
                for (DynamicObject entry : entries) {
                    in = in || value.equals(entry.getString("srcmembnumber"));
                }
                break;
        }
        boolean negative = type == MapScopeEnum.NOT_EQUALS || type == MapScopeEnum.NOT_RANGE
                || type == MapScopeEnum.NOT_INCLUDE || type == MapScopeEnum.NOT_LIKE;
        return negative != in;
    }

    /** Whether the dimension is the scheme's source account dimension (numbers compared ignoring case). */
    public static boolean isSrcAccount(String account, String srcAccountNum) {
        return account != null && account.equalsIgnoreCase(srcAccountNum);
    }

    /**
     * How specific a source-account mapping scope is, so that more specific rows win: "priority" is
     * the number of characters fixed by the scope - the whole number for an exact account, the text
     * before the wildcard for a like pattern ("10%" gives 2), the shared prefix of the two ends for
     * a range ("1001..1099" or "1001~1099" gives 2), the smallest of the items for a list
     * ("1001,1002" gives 4); "type" names the scope (exact, like, range, include). Not the source
     * account, or no value: priority -1.
     */
    public static java.util.Map<String, Object> analysisScope(String account, String srcAccountNum, Object value) {
        java.util.Map<String, Object> result = new java.util.HashMap<>(4);
        String v = value == null ? "" : value.toString().trim();
        if (!isSrcAccount(account, srcAccountNum) || v.isEmpty()) {
            result.put("type", "none");
            result.put("priority", -1);
            return result;
        }
        String[] range = v.split("\\.\\.|~", -1);
        if (range.length == 2) {
            String a = range[0].trim();
            String b = range[1].trim();
            int n = 0;
            while (n < a.length() && n < b.length() && a.charAt(n) == b.charAt(n)) {
                n++;
            }
            result.put("type", "range");
            result.put("priority", n);
        } else if (v.contains(",")) {
            int min = Integer.MAX_VALUE;
            for (String item : v.split(",")) {
                min = Math.min(min, fixedLength(item.trim()));
            }
            result.put("type", "include");
            result.put("priority", min == Integer.MAX_VALUE ? -1 : min);
        } else if (v.contains("%") || v.contains("*")) {
            result.put("type", "like");
            result.put("priority", fixedLength(v));
        } else {
            result.put("type", "exact");
            result.put("priority", v.length());
        }
        return result;
    }

    private static int fixedLength(String pattern) {
        int i = 0;
        while (i < pattern.length() && pattern.charAt(i) != '%' && pattern.charAt(i) != '*') {
            i++;
        }
        return i;
    }

}
