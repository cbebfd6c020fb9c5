package kd.fi.bcm.business.taskmanage.enums;

import kd.bos.dataentity.resource.ResManager;

/** The operation an activity is tied to: none, submitting reports, or submitting a merge (by process). */
public enum TaskRelaOperEnum {
    NULL("0", "无", "TaskRelaOperEnum_0"),
    ReportSubmit("1", "报表提交", "TaskRelaOperEnum_1"),
    MergeEcSubmit("2", "合并提交", "TaskRelaOperEnum_2"),
    MergePcSubmit("3", "合并提交（PC）", "TaskRelaOperEnum_3"),
    MergeArchive("4", "合并归档", "TaskRelaOperEnum_4");

    private final String code;
    private final String name;
    private final String resKey;

    TaskRelaOperEnum(String code, String name, String resKey) {
        this.code = code;
        this.name = name;
        this.resKey = resKey;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return ResManager.loadKDString(name, resKey, "fi-bcm-business");
    }

    /** The operation with the given code; NULL for none or an unknown code. */
    public static TaskRelaOperEnum getEnumByCode(String code) {
        for (TaskRelaOperEnum e : values()) {
            if (e.code.equals(code)) {
                return e;
            }
        }
        return NULL;
    }
    /** Whether the operation is a merge step, which runs under the merge control's watch. */
    public boolean isWatchable() {
        return this == MergeEcSubmit || this == MergePcSubmit || this == MergeArchive;
    }

}
