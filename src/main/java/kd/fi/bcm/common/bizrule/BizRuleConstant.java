package kd.fi.bcm.common.bizrule;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.rule.BizRuleExecuteTypeEnum;

/**
 * Settings of business rules: the processes rules run in, execution types, context dimensions,
 * and the names of rule operations in logs.
 */
public class BizRuleConstant {

    private static final String PROJECT = "fi-bcm-common";

    /** Processes that rules run in only for merge (non-leaf) organisations. */
    public static final List<String> ONLY_EXECUTE_PROCESS_IN_MERGE_ORG = Collections.unmodifiableList(Arrays.asList("CS", "CSTE", "CT", "DADJ"));
    /** Processes (entity currency reports) that rules run in only in the entity currency. */
    public static final List<String> ONLY_EXECUTE_PROCESS_IN_EC = Collections.unmodifiableList(Arrays.asList("EIRpt", "ERAdj", "ERpt"));
    /** Processes (converted reports) that rules do not run in in the entity currency. */
    public static final List<String> NO_EXECUTE_PROCESS_IN_EC = Collections.unmodifiableList(Arrays.asList("IRpt", "RAdj", "Rpt"));
    /** Processes shown for report-type applications. */
    public static final List<String> RPT_PROCESS = Collections.unmodifiableList(Arrays.asList("EIRpt", "ERAdj", "ERpt", "IRpt", "RAdj", "Rpt"));
    /** Execution types a rule can be mounted on (a rule of all or of reports only sits on its processes). */
    public static final List<BizRuleExecuteTypeEnum> EXECUTE_TYPES = Collections.unmodifiableList(Arrays.asList(BizRuleExecuteTypeEnum.EQUITY_ONLY,
            BizRuleExecuteTypeEnum.INVEST_ONLY, BizRuleExecuteTypeEnum.XSYN_ONLY, BizRuleExecuteTypeEnum.ADJEJE_ONLY));
    /** Short numbers of the context dimensions that rule parameters leave out. */
    public static final List<String> CONTEXT_DIMS = Collections.unmodifiableList(Arrays.asList(
        DimTypesEnum.ENTITY.getShortNumber(), DimTypesEnum.SCENARIO.getShortNumber(), DimTypesEnum.YEAR.getShortNumber(),
        DimTypesEnum.PERIOD.getShortNumber()));
    /** The context dimensions copied from a rule's source. */
    public static final List<DimTypesEnum> CONTEXT_DIMENSIONS = Collections.unmodifiableList(Arrays.asList(
        DimTypesEnum.ENTITY, DimTypesEnum.SCENARIO, DimTypesEnum.YEAR, DimTypesEnum.PERIOD));
    /** Storage type index to its name, for rule conditions on the storage type. */
    public static final Map<String, String> STORAGE_NUMBER_NAME = new LinkedHashMap<>();
    /** Aggregation sign to its name, for rule conditions on the aggregation. */
    public static final Map<String, String> AGG_NUMBER_NAME = new LinkedHashMap<>();

    static {
        STORAGE_NUMBER_NAME.put("1", ResManager.loadKDString("存储", "BizRuleConstant_0", PROJECT, new Object[0]));
        STORAGE_NUMBER_NAME.put("2", ResManager.loadKDString("共享", "BizRuleConstant_1", PROJECT, new Object[0]));
        STORAGE_NUMBER_NAME.put("3", ResManager.loadKDString("动态计算", "BizRuleConstant_2", PROJECT, new Object[0]));
        STORAGE_NUMBER_NAME.put("4", ResManager.loadKDString("标签", "BizRuleConstant_3", PROJECT, new Object[0]));
        AGG_NUMBER_NAME.put("+", ResManager.loadKDString("加", "BizRuleConstant_4", PROJECT, new Object[0]));
        AGG_NUMBER_NAME.put("-", ResManager.loadKDString("减", "BizRuleConstant_5", PROJECT, new Object[0]));
        AGG_NUMBER_NAME.put("*", ResManager.loadKDString("乘", "BizRuleConstant_6", PROJECT, new Object[0]));
        AGG_NUMBER_NAME.put("/", ResManager.loadKDString("除", "BizRuleConstant_7", PROJECT, new Object[0]));
        AGG_NUMBER_NAME.put("~", ResManager.loadKDString("忽略", "BizRuleConstant_8", PROJECT, new Object[0]));
    }

    private BizRuleConstant() {
    }

    public static String getOperationStatusSuccess() {
        return ResManager.loadKDString("成功", "BizRuleConstant_10", PROJECT, new Object[0]);
    }

    public static String getOperationStatusFail() {
        return ResManager.loadKDString("失败", "BizRuleConstant_11", PROJECT, new Object[0]);
    }

    public static String getOperationSave() {
        return ResManager.loadKDString("保存", "BizRuleConstant_op_Save", PROJECT, new Object[0]);
    }

    public static String getOperationEdit() {
        return ResManager.loadKDString("修改", "BizRuleConstant_op_Edit", PROJECT, new Object[0]);
    }

    public static String getOperationCommit() {
        return ResManager.loadKDString("提交", "BizRuleConstant_op_Commit", PROJECT, new Object[0]);
    }

    public static String getOperationAdd() {
        return ResManager.loadKDString("新增", "BizRuleConstant_op_Add", PROJECT, new Object[0]);
    }

    public static String getOperationCopy() {
        return ResManager.loadKDString("复制", "BizRuleConstant_op_Copy", PROJECT, new Object[0]);
    }

    public static String getOperationDel() {
        return ResManager.loadKDString("删除", "BizRuleConstant_op_Del", PROJECT, new Object[0]);
    }

    public static String getOperationAddSave() {
        return ResManager.loadKDString("新增保存", "BizRuleConstant_op_AddSave", PROJECT, new Object[0]);
    }

    public static String getOperationUpdateSave() {
        return ResManager.loadKDString("修改保存", "BizRuleConstant_op_UpdateSave", PROJECT, new Object[0]);
    }

    public static String getOperationHideRule() {
        return ResManager.loadKDString("隐藏规则", "BizRuleConstant_op_HideRule", PROJECT, new Object[0]);
    }

    public static String getOperationAppearRule() {
        return ResManager.loadKDString("显示规则", "BizRuleConstant_op_AppearRule", PROJECT, new Object[0]);
    }

    public static String getOperationEnable() {
        return ResManager.loadKDString("启用", "BizRuleConstant_op_Enable", PROJECT, new Object[0]);
    }

    public static String getOperationDisable() {
        return ResManager.loadKDString("禁用", "BizRuleConstant_op_Disable", PROJECT, new Object[0]);
    }

    public static String getOperationExportDetail() {
        return ResManager.loadKDString("导出明细", "BizRuleConstant_op_ExportDetail", PROJECT, new Object[0]);
    }

    public static String getOperationExport() {
        return ResManager.loadKDString("导出", "BizRuleConstant_op_Export", PROJECT, new Object[0]);
    }

    public static String getOperationView() {
        return ResManager.loadKDString("查看", "BizRuleConstant_op_View", PROJECT, new Object[0]);
    }

    public static String getOperationPreView() {
        return ResManager.loadKDString("预览", "BizRuleConstant_op_PreView", PROJECT, new Object[0]);
    }

    public static String getOperationSubmit() {
        return ResManager.loadKDString("提交", "BizRuleConstant_op_Submit", PROJECT, new Object[0]);
    }
}
