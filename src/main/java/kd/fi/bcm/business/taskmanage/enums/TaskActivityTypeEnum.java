package kd.fi.bcm.business.taskmanage.enums;


import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;

/**
 * Kinds of task activities, each with the form its menu opens and the operations an activity of
 * the kind may be tied to.
 */
public enum TaskActivityTypeEnum {
    PeriodManage("1", "期间管理", "bcm_periodmanageentity"),
    YearCarry("2", "年结转", "bcm_carrylist"),
    ExchangeRate("3", "汇率", "bcm_exchangerate_maintain"),
    Invest("4", "投资关系", "bcm_invsharerela"),
    InvestRelation("5", "股权关系", "bcm_invrelation_search"),
    Formula("6", "取数", "bcm_datacollection"),
    Integration("7", "数据集成", "bcm_isschemecollectlist2"),
    Report("8", "报表", "bcm_report_list"),
    Check("9", "勾稽检查", "bcm_chkspeechlist"),
    Adjust("10", "调整", "bcm_rptadjust_list"),
    Merge("11", "合并", "bcm_mergecontrollist"),
    InveReport("12", "投资报表", "bcm_invrelation"),
    InvlimSheet("13", "权益抵销表", "bcm_invelimtemplate");

    private final String type;
    private final String name;
    private final String menuFormId;

    TaskActivityTypeEnum(String type, String name, String menuFormId) {
        this.type = type;
        this.name = name;
        this.menuFormId = menuFormId;
    }

    public String getType() {
        return type;
    }

    public String getName() {
        return ResManager.loadKDString(name, "TaskActivityTypeEnum_" + type, "fi-bcm-business");
    }

    /** Number of the form the activity's menu opens. */
    public String getMenuFormId() {
        return menuFormId;
    }

    /** The kind with the given type code; null when there is none. */
    public static TaskActivityTypeEnum getEnumByType(String type) {
        for (TaskActivityTypeEnum e : values()) {
            if (e.type.equals(type)) {
                return e;
            }
        }
        return null;
    }

    /** The kinds a report-submission task template offers. */
    public static List<TaskActivityTypeEnum> getRptEnum() {
        return new ArrayList<>(Arrays.asList(Report, Check, Adjust));
    }

    /** The operations an activity of the given kind may be tied to (a new, changeable list). */
    public static List<TaskRelaOperEnum> getRelaOper(TaskActivityTypeEnum type) {
        List<TaskRelaOperEnum> list = new ArrayList<>();
        list.add(TaskRelaOperEnum.NULL);
        if (type == Report) {
            list.add(TaskRelaOperEnum.ReportSubmit);
        } else if (type == Merge) {
            list.add(TaskRelaOperEnum.MergeEcSubmit);
            list.add(TaskRelaOperEnum.MergePcSubmit);
            list.add(TaskRelaOperEnum.MergeArchive);
        }
        return list;
    }
}
