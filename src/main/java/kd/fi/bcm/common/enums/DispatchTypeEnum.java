/*
 * Codes for the kinds of job that can be dispatched, each a lower-case value with a display name
 * held in a MultiLangEnumBridge. getDispatchTypeEnum matches on the value, and getName turns the
 * bridge into text in the user's language. Every bridge uses the project fi-bcm-common and its own
 * resource id, DispatchTypeEnum_0 through DispatchTypeEnum_14.
 */
package kd.fi.bcm.common.enums;

public enum DispatchTypeEnum {
    INTEGRATION("integration", new MultiLangEnumBridge("数据集成", "DispatchTypeEnum_0", "fi-bcm-common")),
    MERGE("merge", new MultiLangEnumBridge("合并", "DispatchTypeEnum_1", "fi-bcm-common")),
    CREATE_AUTO_ADJUST("createautoadjust", new MultiLangEnumBridge("生成自动分录", "DispatchTypeEnum_2", "fi-bcm-common")),
    /**
     * The constant is named FOMULAR but its value is "formula", and lookups go by the value.
     */
    FOMULAR("formula", new MultiLangEnumBridge("公式计算", "DispatchTypeEnum_3", "fi-bcm-common")),
    DATA_EXTRACTION("dataextraction", new MultiLangEnumBridge("数据抽取", "DispatchTypeEnum_4", "fi-bcm-common")),
    COPYINVEST("copyinvest", new MultiLangEnumBridge("复制投资", "DispatchTypeEnum_5", "fi-bcm-common")),
    SHAREHOLDINGCALC("shareholdingcalc", new MultiLangEnumBridge("持股计算", "DispatchTypeEnum_6", "fi-bcm-common")),
    PERIODMANAGE("periodmanage", new MultiLangEnumBridge("期间管理", "DispatchTypeEnum_7", "fi-bcm-common")),
    BASEDATA("basedata", new MultiLangEnumBridge("基础资料同步", "DispatchTypeEnum_8", "fi-bcm-common")),
    CALCULATE("calculate", new MultiLangEnumBridge("报表计算", "DispatchTypeEnum_9", "fi-bcm-common")),
    BATCHEXPORT("batchexport", new MultiLangEnumBridge("批量导出", "DispatchTypeEnum_10", "fi-bcm-common")),
    MERGEFLOW("mergeflow", new MultiLangEnumBridge("合并流程", "DispatchTypeEnum_11", "fi-bcm-common")),
    MERGETASK("mergetask", new MultiLangEnumBridge("合并任务", "DispatchTypeEnum_12", "fi-bcm-common")),
    CONTINUE_ENTRY("continueentry", new MultiLangEnumBridge("延续分录", "DispatchTypeEnum_13", "fi-bcm-common")),
    BEGIN_YEAR_CARRY("beginyearcarry", new MultiLangEnumBridge("年初结转", "DispatchTypeEnum_14", "fi-bcm-common"));

    public final String value;
    public final MultiLangEnumBridge nameBridge;

    DispatchTypeEnum(String value, MultiLangEnumBridge nameBridge) {
        this.value = value;
        this.nameBridge = nameBridge;
    }

    public String getValue() {
        return value;
    }

    public MultiLangEnumBridge getNameBridge() {
        return nameBridge;
    }

    /** The constant whose value is the given one; null when none is. */
    public static DispatchTypeEnum getDispatchTypeEnum(String value) {
        // Exact, case-sensitive match on value: "merge" gives MERGE, but "Merge" or null gives
        // null.
        for (DispatchTypeEnum e : values()) {
            if (e.value.equals(value)) {
                return e;
            }
        }
        return null;
    }

    public String getName() {
        // The text is looked up through the bridge on each call rather than stored in the
        // constant.
        return nameBridge.loadKDString();
    }
}
