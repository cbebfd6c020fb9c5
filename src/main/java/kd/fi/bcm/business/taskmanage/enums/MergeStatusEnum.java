package kd.fi.bcm.business.taskmanage.enums;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;

/**
 * The merge-control status columns that the home page counts: each has its code, the column of the
 * merge control rows it reads, and the names and chart colours of its status values.
 */
public enum MergeStatusEnum {
    COL_FLOWSTATUS("flowstatus", "flowstatus", flow()),
    COL_PCFLOWSTATUS("pcflowstatus", "pcflowstatus", flow()),
    COL_CALCULATESTATUS("calculatestatus", "calculatestatus", calc()),
    COL_PCCALCULATESTATUS("pccalculatestatus", "pccalculatestatus", calc()),
    COL_ARCHIVESTATUS("archivestatus", "archivestatus", archive()),
    COL_CHKSTATUS("chkstatus", "chkstatus", check()),
    COL_ADJUSTSTATUS("adjuststatus", "adjuststatus", adjust());

    private static final String NONE_COLOR = "#D9D9D9";

    private final String code;
    private final String colkey;
    /** status value -> {name, resource key, colour} */
    private final Map<String, String[]> statuses;

    MergeStatusEnum(String code, String colkey, Map<String, String[]> statuses) {
        this.code = code;
        this.colkey = colkey;
        this.statuses = statuses;
    }

    private static Map<String, String[]> map(String[]... rows) {
        Map<String, String[]> m = new LinkedHashMap<>();
        for (String[] r : rows) {
            m.put(r[0], new String[]{r[1], r[2], r[3]});
        }
        return m;
    }

    private static Map<String, String[]> flow() {
        return map(new String[]{"A", "未提交", "MergeStatusEnum_0", "#FF991C"},
                new String[]{"B", "已提交", "MergeStatusEnum_1", "#5582F3"},
                new String[]{"C", "已审核", "MergeStatusEnum_2", "#1BA854"});
    }

    private static Map<String, String[]> calc() {
        return map(new String[]{"A", "未计算", "MergeStatusEnum_3", "#FF991C"},
                new String[]{"B", "已计算", "MergeStatusEnum_4", "#1BA854"},
                new String[]{"C", "需重算", "MergeStatusEnum_5", "#FB2323"});
    }

    private static Map<String, String[]> archive() {
        return map(new String[]{"A", "未归档", "MergeStatusEnum_6", "#FF991C"},
                new String[]{"B", "已归档", "MergeStatusEnum_7", "#1BA854"});
    }

    private static Map<String, String[]> check() {
        return map(new String[]{"A", "未检查", "MergeStatusEnum_8", "#FF991C"},
                new String[]{"B", "检查通过", "MergeStatusEnum_9", "#1BA854"},
                new String[]{"C", "检查不通过", "MergeStatusEnum_10", "#FB2323"});
    }

    private static Map<String, String[]> adjust() {
        return map(new String[]{"A", "无调整", "MergeStatusEnum_11", "#D9D9D9"},
                new String[]{"B", "有调整", "MergeStatusEnum_12", "#5582F3"});
    }

    public String getCode() {
        return code;
    }

    public String getColkey() {
        return colkey;
    }

    /** Display name of a status value; values without a name (e.g. "null") show as "none". */
    public String getStatusName(String value) {
        String[] s = statuses.get(value);
        if (s == null) {
            return ResManager.loadKDString("无", "MergeStatusEnum_13", "fi-bcm-business");
        }
        return ResManager.loadKDString(s[0], s[1], "fi-bcm-business");
    }

    /** Chart colour of the status value with the given display name. */
    public String getStatusColor(String statusName) {
        for (Map.Entry<String, String[]> e : statuses.entrySet()) {
            if (getStatusName(e.getKey()).equals(statusName)) {
                return e.getValue()[2];
            }
        }
        return NONE_COLOR;
    }

    /** The status column with the given code; null when there is none. */
    public static MergeStatusEnum getEnumByCode(String code) {
        for (MergeStatusEnum e : values()) {
            if (e.code.equals(code)) {
                return e;
            }
        }
        return null;
    }
}
