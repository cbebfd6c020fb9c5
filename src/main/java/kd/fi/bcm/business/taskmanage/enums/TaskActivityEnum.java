/*
 * Each constant pairs an activity kind from TaskActivityTypeEnum with a Chinese default name and
 * the TaskRelaOperEnum operation it is tied to; getName turns that name into localized text keyed
 * by the constant.
 */
package kd.fi.bcm.business.taskmanage.enums;


import kd.bos.dataentity.resource.ResManager;

/**
 * The activities a new task template starts with: each of a kind, with its name and the operation
 * it is tied to.
 */
public enum TaskActivityEnum {
    PeriodManage(TaskActivityTypeEnum.PeriodManage, "期间管理", TaskRelaOperEnum.NULL),
    YearCarry(TaskActivityTypeEnum.YearCarry, "年结转", TaskRelaOperEnum.NULL),
    ExchangeRate(TaskActivityTypeEnum.ExchangeRate, "汇率维护", TaskRelaOperEnum.NULL),
    Invest(TaskActivityTypeEnum.Invest, "投资关系维护", TaskRelaOperEnum.NULL),
    InvestRelation(TaskActivityTypeEnum.InvestRelation, "股权关系查询", TaskRelaOperEnum.NULL),
    Formula(TaskActivityTypeEnum.Formula, "取数", TaskRelaOperEnum.NULL),
    Integration(TaskActivityTypeEnum.Integration, "数据集成", TaskRelaOperEnum.NULL),
    Report(TaskActivityTypeEnum.Report, "报表编制", TaskRelaOperEnum.ReportSubmit),
    Check(TaskActivityTypeEnum.Check, "勾稽检查", TaskRelaOperEnum.NULL),
    Adjust(TaskActivityTypeEnum.Adjust, "调整分录", TaskRelaOperEnum.NULL),
    Merge(TaskActivityTypeEnum.Merge, "合并", TaskRelaOperEnum.NULL),
    /**
     * Merge, MergeEcSubmit and MergeArchive share the kind Merge and differ only in name and
     * operation, so actType alone does not identify a constant.
     */
    MergeEcSubmit(TaskActivityTypeEnum.Merge, "合并提交", TaskRelaOperEnum.MergeEcSubmit),
    MergeArchive(TaskActivityTypeEnum.Merge, "合并归档", TaskRelaOperEnum.MergeArchive);

    private final TaskActivityTypeEnum actType;
    private final String name;
    private final TaskRelaOperEnum relevantop;

    TaskActivityEnum(TaskActivityTypeEnum actType, String name, TaskRelaOperEnum relevantop) {
        this.actType = actType;
        this.name = name;
        this.relevantop = relevantop;
    }

    public TaskActivityTypeEnum getActType() {
        return actType;
    }

    public String getName() {
        // The resource key is built from the constant's own name (for example
        // "TaskActivityEnum_MergeArchive"), not the kind's type code, so renaming a constant
        // changes its key; the stored Chinese text is passed as the default.
        return ResManager.loadKDString(name, "TaskActivityEnum_" + name(), "fi-bcm-business");
    }

    public TaskRelaOperEnum getRelevantop() {
        return relevantop;
    }
}
