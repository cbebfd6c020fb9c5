package kd.fi.bcm.spread.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.workpaper.DimensionMemberDisplayTypeEnum;

/**
 * The members of one header row or column: per dimension number a map of the member's data
 * ("number", "memName", "id", "parentNum", "isleaf", "level", ...).
 */
public class HeadObject implements Serializable {

    private static final long serialVersionUID = 1L;

    private int index;
    private final Map<String, Map<String, Object>> allMemberMap = new LinkedHashMap<>();

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void addMember(String dimNum, Map<String, Object> member) {
        allMemberMap.put(dimNum, member);
    }

    /** The member data of the dimension (null when the header has no member of it). */
    public Map<String, Object> getSingleDimMember(String dimNum) {
        return allMemberMap.get(dimNum);
    }

    public Map<String, Map<String, Object>> getAllMemberMap() {
        return allMemberMap;
    }

    public int size() {
        return allMemberMap.size();
    }

    private String value(String dimNum, String key) {
        Map<String, Object> m = allMemberMap.get(dimNum);
        Object v = m == null ? null : m.get(key);
        return v == null ? null : v.toString();
    }

    /** The number of the header's member of the dimension. */
    public String getMemberNum(String dimNum) {
        return value(dimNum, "number");
    }

    /** True when the header's member of the dimension is a leaf (its "isleaf" entry is true). */
    public boolean isLeaf(String dimNum) {
        return Boolean.parseBoolean(value(dimNum, "isleaf"));
    }

    /** The member numbers of the dimensions, in the order given. */
    public List<String> getCombineList(List<String> dimNums) {
        List<String> result = new ArrayList<>(dimNums.size());
        for (String dim : dimNums) {
            result.add(value(dim, "number"));
        }
        return result;
    }

    /** Dimension number to member number of the dimensions given. */
    public Map<String, String> getCombineMap(List<String> dimNums) {
        Map<String, String> result = new LinkedHashMap<>();
        for (String dim : dimNums) {
            result.put(dim, value(dim, "number"));
        }
        return result;
    }

    /** Dimension number to (member number, member name) of the dimensions given. */
    public Map<String, Pair<String, String>> getNumberNameMap(List<String> dimNums) {
        Map<String, Pair<String, String>> result = new LinkedHashMap<>();
        for (String dim : dimNums) {
            result.put(dim, Pair.onePair(value(dim, "number"), value(dim, "memName")));
        }
        return result;
    }

    /**
     * The text shown for the dimension's member: "btn_number" the number, "btn_name" the name,
     * otherwise ("btn_numname") "number name"; kept as the member's "msv".
     */
    public String getShowValue(String showType, String dimNum) {
        String number = value(dimNum, "number");
        String name = value(dimNum, "memName");
        return shown(dimNum, "btn_number".equals(showType) ? number : "btn_name".equals(showType) ? name : join(number, name));
    }

    /**
     * The text shown for the dimension's member by display type (NUMBER, NAME, otherwise number and
     * name). Without isParSon an entity member placed as "parent_son" shows its own number only.
     */
    public String getShowValue(DimensionMemberDisplayTypeEnum displayType, String dimNum, boolean isMDQA,
            boolean isParSon) {
        String number = value(dimNum, "number");
        String parent = value(dimNum, "parentNum");
        if (!isParSon && number != null && parent != null && number.startsWith(parent + "_")) {
            number = number.substring(parent.length() + 1);
        }
        String name = value(dimNum, "memName");
        if (name == null && !isMDQA) {
            name = value(dimNum, "name");
        }
        // on the multi-dimensional query a member with members under it shows collapsed ("+  ") until expanded ("-  ")
        String kept = value(dimNum, "msv");
        String mark = !isMDQA || value(dimNum, "isleaf") == null || isLeaf(dimNum) ? "" : kept != null && kept.startsWith("-  ") ? "-  " : "+  ";
        String text = displayType == DimensionMemberDisplayTypeEnum.NUMBER ? number
                : displayType == DimensionMemberDisplayTypeEnum.NAME ? name : join(number, name);
        // a header without the dimension's member (a working paper's formula column has no organisation) shows nothing
        return shown(dimNum, text == null ? null : mark + text);
    }

    /** Keeps the text shown as the member's "msv" (the header cell's value, which expanding and display switches read). */
    private String shown(String dimNum, String text) {
        Map<String, Object> m = allMemberMap.get(dimNum);
        if (m != null) {
            m.put("msv", text);
        }
        return text;
    }

    private static String join(String number, String name) {
        return number == null ? name : name == null ? number : number + " " + name;
    }
}
