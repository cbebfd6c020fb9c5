/*
 * Lists the business change kinds an organization can go through, each with a code and a display
 * label, and isNewTypes tells whether a stored code is one of these codes.
 */
package kd.fi.bcm.common.enums;

public enum OrgBizChangeTypeEnum {
    initNewlyAdded("initNewlyAdded", "期初新增"),
    mergerNewlyAdded("mergerNewlyAdded", "合并新增"),
    sameControlNewlyAdded("sameControlNewlyAdded", "同一控制下新增"),
    sameControlParentNewlyAdded("sameControlParentNewlyAdded", "同一控制下母公司新增"),
    liquidationNewlyAdded("liquidationNewlyAdded", "清算新增"),
    newAdd("newAdd", "新增"),
    newSetMergeEnable("newSetMergeEnable", "设为参与合并"),
    newSetMergeDisable("newSetMergeDisable", "设为不参与合并"),
    liquidationDisposal("liquidationDisposal", "清算处置"),
    sameControlDisposal("sameControlDisposal", "同一控制下处置"),
    sameControlParentDisposal("sameControlParentDisposal", "同一控制下母公司处置"),
    disable("disable", "禁用"),
    unchangedControlIncre("unchangedControlIncre", "控制权不变增持"),
    unchangedControlDecre("unchangedControlDecre", "控制权不变减持"),
    unchangedControlBuy("unchangedControlBuy", "控制权不变购买"),
    unchangedControlManage("unchangedControlManage", "控制权不变管理"),
    unchangedControlChange("unchangedControlChange", "控制权不变变更");

    /**
     * The stored code; every constant's value equals its constant name, e.g. newAdd has the value
     * "newAdd".
     */
    public final String value;
    public final String name;

    OrgBizChangeTypeEnum(String value, String name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return name;
    }

    /** True when the change type is one of these values (the current codes), not an old numeric code. */
    public static boolean isNewTypes(String changeType) {
        for (OrgBizChangeTypeEnum e : values()) {
            // equals is called on the constant's value, so a null changeType yields false instead
            // of throwing; the match is case-sensitive, so "NewAdd" is not found.
            if (e.value.equals(changeType)) {
                return true;
            }
        }
        return false;
    }
}
