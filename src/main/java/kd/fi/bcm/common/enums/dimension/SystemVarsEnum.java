package kd.fi.bcm.common.enums.dimension;

import java.util.Arrays;
import java.util.List;

/** Dimension variables such as the current member; id is the id of their stored member. */
public enum SystemVarsEnum {
    CURRENT("1", "Current", "当前"),
    PR_NONE("2", "PRNone", "无"),
    RELATE_ENTITY("3", "RelateEntity", "关联组织"),
    MC_INV_UNIT("4", "MCInvUnit", "本方投资单位"),
    MC_SUB_UNIT("5", "MCSubUnit", "本方被投资单位");

    public final String id;
    public final String number;
    public final String name;

    SystemVarsEnum(String id, String number, String name) {
        this.id = id;
        this.number = number;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public static boolean isDimVars(String id) {
        for (SystemVarsEnum e : values()) {
            if (e.id.equals(id)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isDimVarsByNumber(String number) {
        for (SystemVarsEnum e : values()) {
            if (e.number.equals(number)) {
                return true;
            }
        }
        return false;
    }

    /** The variables offered when picking members of an adjustment. */
    public static List<String> getAdjustVars() {
        return Arrays.asList(CURRENT.number, RELATE_ENTITY.number);
    }

    /** The variables offered for investment dimensions. */
    public static List<String> getInvDimVars() {
        return Arrays.asList(MC_INV_UNIT.number, MC_SUB_UNIT.number);
    }

    /** The variables offered in reports. */
    public static List<String> getReportVars() {
        return Arrays.asList(CURRENT.number);
    }

    /** The variables are stored as members of model 0, dimension 0. */
    public static long getDefaultModelId() {
        return 0L;
    }

    public static long getDefaultDimension() {
        return 0L;
    }
}
