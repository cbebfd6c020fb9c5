package kd.fi.bcm.formplugin.adjust.report;

import com.google.common.collect.ArrayListMultimap;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.adjust.util.AdjustDimRedirectHelper;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.common.AdjustControlConstant;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.Permission.UserTypeEnum;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.enums.dimension.SystemVarsEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.adjust.spreadvalidator.AbstractSpreadValidator;
import kd.fi.bcm.formplugin.adjust.spreadvalidator.AdjustCheckArchiveStatusSpreadValidator;
import kd.fi.bcm.formplugin.adjust.spreadvalidator.AdjustCheckCM003SpreadValidator;
import kd.fi.bcm.formplugin.adjust.spreadvalidator.AdjustCheckCommonSpreadValidator;
import kd.fi.bcm.formplugin.adjust.spreadvalidator.AdjustCheckDataNotNullSpreadValidator;
import kd.fi.bcm.formplugin.adjust.spreadvalidator.AdjustCheckDimMemSpreadValidator;
import kd.fi.bcm.formplugin.adjust.spreadvalidator.AdjustCheckDimMemberPermSpreadValidator;
import kd.fi.bcm.formplugin.adjust.spreadvalidator.AdjustSceneVersionSpreadValidator;
import kd.fi.bcm.formplugin.adjust.spreadvalidator.AdjustSpreadValidatorExecute;
import kd.fi.bcm.formplugin.database.BasedataEditSingleMemberF7;
import kd.fi.bcm.formplugin.util.SingleMemberF7Util;
import kd.fi.bcm.formplugin.util.UserSelectUtil;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.event.NotifyEvent;
import kd.fi.bcm.spread.model.IDimension;

/**
 * 调整报告抵消页面插件
 */
public class RptAdjustOffsetPlugin extends AbstractRptAdjustDraftBasePlugin {

    private static final String SHOW_MORE_CURRENCY_VALUE = "showMoreCurrencyValue";
    private static final String UN_DISPLAY = "0";
    private static final String DISPLAY = "1";
    private static final String MAPPINGLIST_KEY = "dyList";
    private static final String MAPPING_CURRENTID = "currentID";
    private static final String PERMISSION_CLASS = "permclass";
    private static final String ENTITY = "entity";
    private static final String SCENARIO_ID = "scenarioId";
    private static final String TEMPLATE_CATALOG = "templatecatalog";
    private static final String btn_sharesetting = "btn_sharesetting";
    private static final String btn_shareentrysearch = "btn_shareentrysearch";

    @Override
    public void initialize() {
        super.initialize();
        bindCtrlMapping();
        // 主体F7只显示非叶子成员
        Map<String, SingleF7TypeEnum> map = new HashMap<>(16);
        asMapF7toType(Collections.singletonList("entity"), SingleF7TypeEnum.NOLEAF, map);
        initSingleMemberF7(map);
    }

    @Override
    protected void handleUpdateFormulaBeforeEvent(NotifyEvent e) {

        Cell cell = (Cell) e.getSource();
        // 调整分录借贷、金额单元格不可以设置公式
        if (getHeader(cell.getCol()) != null) {
            this.getErrorCatcher().collectMsg(cell.getRow(),
                    ResManager.loadKDString("调整分录借贷、金额单元格不允许设置公式，已自动去除相应格式。", "RptAdjustOffsetPlugin_1", "fi-bcm-formplugin", new Object[0]));
            // 拦截不抛出事件
            e.setCancel(true);
            // 取消公式
            getAdjustSheetHandler().setFormula(cell.getRow(), cell.getCol(), null);
            // 去除公式后仍设置原来的值
            getAdjustSheetHandler().setCellValue(cell.getRow(), cell.getCol(), cell.getValue());
        }

    }

    /**
     * 过滤掉不允许手工修改的单元格数据
     */
    @Override
    protected void handleUpdateMulvalueBeforeEvent(List<LinkedHashMap<String, Object>> values) {

        int groupIndex = getAreaPositionManger().getColIndexBySign("groupnum");
        int seqIndex = getAreaPositionManger().getColIndexBySign("dseq");
        Set<Integer> noNeedManualChangedColSet = getNoNeedManualChangedColNumSet().stream()
                .map(p -> getAreaPositionManger().getColIndexBySign(p)).collect(Collectors.toSet());
        // Currency can be edited by hand only in the "RAdj" process. Otherwise it joins the
        // protected columns, matching the cell lock set in repairSpreadStyle.
        if (!"RAdj".equals(getAdjustModel().getProcess())) {
            noNeedManualChangedColSet.add(getAreaPositionManger().getColIndexBySign("Currency"));
        }
        if (values.isEmpty()) {
            return;
        }

        // Start and end rows come from the first and last entries, so this assumes the list is
        // ordered by row and that every entry carries an "r" key. The empty check above must run
        // first, or get(0) would fail.
        int startRow = Integer.parseInt(values.get(0).get("r").toString());
        int endRow = Integer.parseInt(values.get(values.size() - 1).get("r").toString());

        // 超出表格行数时补套样式
        if (endRow > this.getEffectiveSheet().getMaxRowCount()) {
            // Styles are applied from startRow, not from the old last row. For example, rows 5 to
            // 9 give a count of 9 - 5 + 1 = 5 rows starting at row 5.
            this.repairSpreadStyle(startRow, endRow - startRow + 1);
        }
        values.removeIf(cellData -> {
            int row = Integer.parseInt(cellData.get("r").toString());
            int col = Integer.parseInt(cellData.get("c").toString());

            //标题的数据不需要处理和设置
            //不允许手工修改的列不需要处理
            if (row < 1 || noNeedManualChangedColSet.contains(col)) {
                // Row 0 is the title row, so pasted values there are always dropped.
                return true;
            } else if (seqIndex ==  col || groupIndex == col) {
                // Pasted values in the sequence and group columns are never kept. The cell is
                // blanked and the entry is removed, so those columns stay under program control.
                getAdjustSheetHandler().setCellValue(row, col, null);
                return true;
            } else {
                return false;
            }
        });
    }

    @Override
    protected void handleUpdateMulvalueAfterEvent(List<LinkedHashMap<String, Object>> postDataInfoList) {
        super.handleUpdateMulvalueAfterEvent(postDataInfoList);
        setColumnVisble();
        // The toggle button's label is refreshed so it matches the column state after the paste.
        setBtnKeyShowName("btn_showsamecolmun", isBtnKeyShow("btn_showsamecolmun"));
    }

    /**
     * 给新增的行补套单元格样式
     */
    private void repairSpreadStyle(int r, int rc) {
        Map<String, Integer> indexMap = createOrGetIndexMap();
        for (String colmn : indexMap.keySet()) {
            // 维度列
            if (getCtx().getSctx().getNumberMap().containsKey(colmn)) {
                if ("Currency".equals(colmn) && !"RAdj".equals(getAdjustModel().getProcess())) {
                    // Argument order differs between the handlers. setCellLock takes the row count
                    // before the column index, while setCellF7Style and setRangeFormat take the
                    // column first.
                    getAdjustSheetHandler().setCellLock(r, rc, createOrGetIndexMap().get(colmn), 1);
                } else {
                    getAdjustSheetHandler().setCellF7Style(r, createOrGetIndexMap().get(colmn), rc, 1, 0, 0);
                }
                continue;
            }
            // 汇率
            if (colmn.contains("rate")) {
                // Rates show four decimals and amounts show two, for example 1.2345 versus
                // 1,234.50.
                getAdjustSheetHandler().setRangeFormat(r, createOrGetIndexMap().get(colmn), rc, 1, "#,##0.0000");
                continue;
            }
            // 金额
            if (colmn.contains("cvtbefore") || colmn.contains("debit") || colmn.contains("credit")
                    || colmn.contains("summoney")) {
                getAdjustSheetHandler().setRangeFormat(r, createOrGetIndexMap().get(colmn), rc, 1, "#,##0.00");
                continue;

            }

        }

    }


    /**
     * 调整分录分类对应的权限
     *
     * 调整报告编辑 权限
     */
    private boolean getAdjustPermClassStyle() {
        boolean modelManage = MemberPermHelper.getLimitedModelListByUser().contains(getModelId());
        if (!modelManage && getAdjustModel().getPermClass() != null) {
            // 非模型管理员且设置了权限类时按权限类判断
            String permission = PermClassEntityHelper.getDataPermission(RequestContext.get().getUserId(),
                    UserTypeEnum.USER.getIndex(), ((DynamicObject) getAdjustModel().getPermClass()).getString("id"),
                    String.valueOf(getModelId()));
            return "3".equals(permission);
        }
        return true;
    }

    @Override
    protected void initSpreadValidators(AdjustSpreadValidatorExecute e) {
        super.initSpreadValidators(e);
        // 调整报告提交、保存 校验
        if (AdjustControlConstant.isBtnDataPermControl(AdjustControlConstant.ReportPage, e.getOperationKey())) {
            e.addValidator(new AbstractSpreadValidator() {

                @Override
                protected String getValidatorKey() {
                    return "mutexLocked#AbstractSpreadValidator";
                }

                @Override
                protected void beforeValidate() {
                }

                @Override
                protected void dealValidate() {
                    // The lock message does not return, so permission errors can be reported
                    // alongside it.
                    String mutexLocked = RptAdjustOffsetPlugin.this.isMutexLocked();
                    if (StringUtils.isNotEmpty(mutexLocked)) {
                        addErrorMessage(-1, mutexLocked);
                    }
                    // 是否系统管理员/模型管理员
                    boolean isModelOwner = MemberPermHelper.getLimitedModelListByUser().contains(getAdjustModel().getModelId());
                    // System and model administrators bypass the catalog permission checks.
                    if (!isModelOwner) {
                        // 获取分类的权限类
                        ArrayListMultimap<String, Long> calPermCalssMap = PermClassEntityHelper.getPermissionMap(
                                "bcm_templatecatalog", String.valueOf(getModelId()),
                                RequestContext.get().getUserId());
                        // 无权限操作，校验提交,保存
                        long templatecatalog = LongUtil.toLong(getAdjustModel().getTemplatecatalog());
                        // A catalog id of 0 skips both catalog permission checks.
                        if (templatecatalog != 0) {
                            // Key "1" holds catalogs with no permission and key "2" holds
                            // read-only ones. Each hit returns, so at most one catalog message is
                            // added.
                            List<Long> noPermCalIds = calPermCalssMap.get("1");
                            if (!CollectionUtils.isEmpty(noPermCalIds) && noPermCalIds.contains(templatecatalog)) {
                                addErrorMessage(-1, ResManager.loadKDString("分类绑定权限类无权",
                                        "AdjustCheckPermValidator_3",
                                        "fi-bcm-business", new Object[0]));
                                return;
                            }
                            // 只读权限操作，校验提交,保存
                            List<Long> readOnlyCalIds = calPermCalssMap.get("2");
                            if (!CollectionUtils.isEmpty(readOnlyCalIds) && readOnlyCalIds.contains(templatecatalog)) {
                                addErrorMessage(-1, ResManager.loadKDString("分类绑定权限类只读",
                                        "AdjustCheckPermValidator_4",
                                        "fi-bcm-business", new Object[0]));
                                return;
                            }
                        }

                    }
                }

            });
            // 场景版本校验，和调整页面版本不一致的 不能操作
            e.addValidator(new AdjustSceneVersionSpreadValidator());
            // 调整报告单 功能的维度权限校验
            e.addValidator(new AdjustCheckDimMemberPermSpreadValidator(true));
            // 调整报告单 归档状态校验
            e.addValidator(new AdjustCheckArchiveStatusSpreadValidator());
            e.addValidator(new AdjustCheckCM003SpreadValidator());
        }

        // This switch runs for every operation, whether or not the permission block above applied.
        // Save and submit can therefore receive both sets of validators.
        switch (e.getOperationKey()) {
            case "btn_tempsave":
                // 一般校验
                e.addValidator(new AdjustCheckCommonSpreadValidator());
                break;
            case "btn_save":
            case "btn_submit":
                // 排序标记 先恢复到user obj
                e.getCtx().addUserObject("sortFlag", getPageCache().get("sortFlag"));
                // 一般校验
                e.addValidator(new AdjustCheckCommonSpreadValidator());
                // 借贷方不可同时为空
                e.addValidator(new AdjustCheckDataNotNullSpreadValidator());
                // 维度合法性校验
                e.addValidator(new AdjustCheckDimMemSpreadValidator());
                break;
            case "btn_adddiffentry":
            case "btn_createlinkage":
                // 借贷方不可同时为空
                e.addValidator(new AdjustCheckDataNotNullSpreadValidator());
                // 维度合法性校验
                e.addValidator(new AdjustCheckDimMemSpreadValidator());
                break;
            case "btn_saveastmp":
                e.addValidator(new AdjustCheckDimMemSpreadValidator());
                break;
            case "btn_checkbalance":
                // Balance checking uses the member permission validator with false, while the
                // submit and save block above uses true.
                e.addValidator(new AdjustCheckDimMemberPermSpreadValidator(false));
                break;
            default:
                break;
        }

    }

    /**
     * 调整模型 成员选择
     */
    @Override
    public void spreadF7Click(int row, int col) {
        Cell header = getHeader(col);
        // 非维度列
        if (header == null || CollectionUtils.isEmpty(header.getDimensions())) {
            return;
        }

        Map<String, Object> customData;
        IDimension idimension = header.getDimensions().get(0);
        String number = idimension.getNumber();

        // The flag is cleared on every click so a value left in the form parameters cannot disable
        // permission filtering for this selection.
        getView().getFormShowParameter().getCustomParams().remove("isNotPermFilterF7");
        if (PresetConstant.ACCOUNT_DIM.equals(number)) {
            // 科目维度
            QFilter numberFilter = new QFilter("number", "=", number);
            numberFilter.and("model", "=", this.getModelId());
            // The model must contain this dimension, because dimObj is used without a null check.
            // The same holds in the branches below.
            DynamicObject dimObj = BusinessDataServiceHelper.loadSingle("bcm_dimension",
                    "id,number,name,dseq,membermodel",
                    new QFilter[]
                            { numberFilter });
            BasedataEditSingleMemberF7 f7 = SingleMemberF7Util.createBasedataEditSingleMemberF7(this.getView(),
                    this.getModel(), getModelId(), dimObj.getLong("id"), "cellF7", null, true,
                    AdjustDimRedirectHelper.getSingeF7Type(dimObj.getString("number")));

            f7.setCallBackClassName(this.getClass().getName());
            f7.setF7title(ResManager.loadKDString("成员选择",
                    "RptAdjustOffsetPlugin_4",
                    "fi-bcm-formplugin", new Object[0]));
            // 显示全部年度、期间成员
            f7.setDisplayAllFyOrPeriodMemb(true);

            customData = new HashMap<>(16);
            customData.put("yearId", getAdjustModel().getYearId());
            customData.put("periodId", getAdjustModel().getPeriodId());

            f7.setCustomData(customData);

            BeforeF7SelectEvent evt = new BeforeF7SelectEvent(f7, row, dimObj);
            beforeSingleMemberF7Select(evt);
            f7.click();

            // 实体维度
        } else if (PresetConstant.ENTITY_DIM.equals(number)) {
            // Entity header cells must carry "entitysign", because it is dereferenced directly
            // here and in getOrgFilter.
            String entitysign = (String) getHeader(col).getUserObject("entitysign");
            int scope = this.parseOrgScope();

            // 合并节点列或范围为1时只显示非叶子成员 否则显示叶子和非叶子成员
            SingleF7TypeEnum f7TypeEnum = !entitysign.equals("bcm_mergenode") && 1 != scope ? SingleF7TypeEnum.COMMON
                    : SingleF7TypeEnum.NOLEAF;

            QFilter numberFilter = new QFilter("number", "=", number);
            numberFilter.and("model", "=", this.getModelId());
            DynamicObject dimObj = BusinessDataServiceHelper.loadSingle("bcm_dimension",
                    "id,number,name,dseq,membermodel,fieldmapped",
                    new QFilter[]
                            { numberFilter });

            BasedataEditSingleMemberF7 f7 = SingleMemberF7Util.createBasedataEditSingleMemberF7(this.getView(),
                    this.getModel(), getModelId(), dimObj.getLong("id"), "org", null, true, f7TypeEnum);

            f7.setCallBackClassName(this.getClass().getName());
            f7.setF7title(ResManager.loadKDString("成员选择",
                    "RptAdjustOffsetPlugin_4",
                    "fi-bcm-formplugin", new Object[0]));
            // 显示全部年度、期间成员
            f7.setDisplayAllFyOrPeriodMemb(true);
            // Only the entity F7 registers this plugin as a listener. The other branches call
            // beforeSingleMemberF7Select directly before click().
            f7.addBeforeF7SelectListener(this);
            Map<String, Object> customParam = new HashMap<>(16);

            // The year member must exist, because its number is read without a null check.
            DynamicObject year = QueryServiceHelper.queryOne("bcm_fymembertree", "number", new QFilter("id", "=",
                    getAdjustModel().getYearId()).toArray());

            customParam.put("periodId", getAdjustModel().getPeriodId());
            customParam.put("scenarioId", getAdjustModel().getScenarioId());
            customParam.put("yearNum", year.getString("number"));
            customParam.put("enableScheme", Boolean.FALSE);

            // 独立控股合并时不按权限过滤
            if (OrgRelaProcessMembPool.isRelaProcess(getAdjustModel().getProcess())) {
                // This flag goes into the F7's own custom data, not the form parameters cleared
                // above.
                customParam.put("isNotPermFilterF7", "1");
            }

            customParam.put("cslscheme", UserSelectUtil.getF7SelectId(this.getView(), "cslscheme"));

            f7.setCustomData(customParam);
            f7.setCustomFilter(getOrgFilter(parseOrgScope(), row, entitysign));
            f7.click();
        } else if (PresetConstant.AUDITTRIAL_DIM.equals(number)) {
            // 获取审计信息维度
            QFilter numberFilter = new QFilter("number", "=", number);
            DynamicObject dimObj = BusinessDataServiceHelper.loadSingle("bcm_dimension",
                    "id,number,name,dseq,membermodel,fieldmapped",
                    new QFilter[]
                            {
                                    new QFilter("model", "=", getModelId()), numberFilter });

            BasedataEditSingleMemberF7 f7 = SingleMemberF7Util.createBasedataEditSingleMemberF7(this.getView(),
                    this.getModel(), getModelId(), dimObj.getLong("id"), "cellF7", null, true, SingleF7TypeEnum.LEAF);

            f7.setF7title(ResManager.loadKDString("成员选择",
                    "RptAdjustOffsetPlugin_4",
                    "fi-bcm-formplugin", new Object[0]));
            f7.setCallBackClassName(this.getClass().getName());
            BeforeF7SelectEvent evt = new BeforeF7SelectEvent(f7, row, dimObj);
            beforeSingleMemberF7Select(evt);

            // Only leaf audit-trail members of this model with datasource "3" are offered.
            QFilter qf = new QFilter("model", "=", getAdjustModel().getModelId());
            qf.and("isleaf", "=", "1");
            qf.and("datasource", "=", "3");
            QFilter[] filters = new QFilter[]
                    { qf };
            List<Object> idList = QueryServiceHelper.queryPrimaryKeys("bcm_audittrialmembertree", filters, null, -1);
            Map<String, Object> customParam = new HashMap<>(16);
            // If no such member exists, no "filter" key is set and the F7 is not restricted by
            // this list.
            if (!idList.isEmpty()) {
                customParam.put("filter",
                        idList.stream().map(p -> (Long) p).collect(Collectors.toList()));
            }
            f7.setCustomData(customParam);
            f7.click();
        } else {
            // 其他维度
            QFilter numberFilter = new QFilter("number", "=", number);
            DynamicObject dimObj = BusinessDataServiceHelper.loadSingle("bcm_dimension",
                    "id,number,name,dseq,membermodel,fieldmapped",
                    new QFilter[]
                            {
                                    new QFilter("model", "=", getModelId()), numberFilter });

            BasedataEditSingleMemberF7 f7 = SingleMemberF7Util.createBasedataEditSingleMemberF7(this.getView(),
                    this.getModel(), getModelId(), dimObj.getLong("id"), "cellF7", null, true,
                    AdjustDimRedirectHelper.getSingeF7Type(dimObj.getString("number")));
            f7.setF7title(ResManager.loadKDString("成员选择",
                    "RptAdjustOffsetPlugin_4",
                    "fi-bcm-formplugin", new Object[0]));
            f7.setCallBackClassName(this.getClass().getName());
            // 本公司维度
            if (PresetConstant.MYCOMPANY_DIM.equals(number)) {
                // The company dimension also offers the adjustment system variables.
                f7.setSystemVariables(SystemVarsEnum.getAdjustVars());
            }

            BeforeF7SelectEvent evt = new BeforeF7SelectEvent(f7, row, dimObj);
            beforeSingleMemberF7Select(evt);
            f7.click();
        }
    }

    /**
     * 获取某个单元格的组织F7可以选择的范围
     *
     * @param orgScopeType organization scope type的值
     * @return 返回的过滤条件
     */
    protected QFilter getOrgFilter(int orgScopeType, int row, String entitysign) {
        // Any non-null open type restricts the list to non-exchange-rate entities.
        String value = (String) getFormCustomParam("opentype");
        QFilter orgQFb = new QFilter("model", "=", getAdjustModel().getModelId());
        if (null != value) {
            // 指定打开类型时只取非汇率主体
            orgQFb.and("isexchangerate", "=", "0");
        }
        // The header entity must be set, because getValue(ENTITY) is cast and dereferenced
        // directly. Its long number may still be null, which triggers the default fallback below.
        String plongnumber = ((DynamicObject) getModel().getValue(ENTITY)).getString("longnumber");

        // A merge-node column forces non-leaf members, whatever scope the caller passed.
        if (entitysign.equals("bcm_mergenode")) {
            // 合并节点固定只能选非叶子成员
            orgScopeType = 1;
        } else {
            indexMap = createOrGetIndexMap();
            // 独立控股合并时取当前行合并节点的长编码
            if (OrgRelaProcessMembPool.isRelaProcess(getAdjustModel().getProcess())) {
                // In relation processes, the current row's merge node becomes the root. If that
                // column is absent or the member is not found, the header entity stays the root.
                Integer mergeIndex = indexMap.get("bcm_mergenode");
                if (mergeIndex != null) {
                    IDNumberTreeNode mergeTree = MemberReader.findEntityMemberById(
                            MemberReader.findModelNumberById(getAdjustModel().getModelId()),
                            (Long) getEffectiveSheet().getCell(row, mergeIndex).getUserObject("membid"));
                    if (!IDNumberTreeNode.NotFoundTreeNode.equals(mergeTree)) {
                        plongnumber = mergeTree.getLongNumber();
                    }
                }
            }
        }

        // The default root always includes itself and its descendants, even when the scope is 2.
        if (plongnumber == null) {
            // 取默认合并组织作为顶级
            DynamicObject org = getDefaultCslOrg();
            plongnumber = org.getString("longnumber");
            // The "!" separator keeps siblings out of the match. For a root "A!B", "A!B!C" matches
            // but "A!BC" does not.
            orgQFb.and(new QFilter("longnumber", "like", plongnumber + "!%")
                    .or(new QFilter("longnumber", "=", plongnumber)));
        } else {
            // 只能选下级成员
            if (orgScopeType == 2) {
                // Scope 2 never includes the root itself.
                orgQFb.and("longnumber", "!=", plongnumber);

                // 在表格内合并时只能选下一层
                if (getAdjustModel().isMergeinspread()) {
                    // When merging inside the sheet, only direct children are allowed. Otherwise
                    // every descendant is allowed.
                    orgQFb.and("parent.longnumber", "=", plongnumber);
                } else {
                    orgQFb.and(new QFilter("longnumber", "like", plongnumber + "!%"));
                }

            } else {
                orgQFb.and(new QFilter("longnumber", "like", plongnumber + "!%")
                        .or(new QFilter("longnumber", "=", plongnumber)));
            }
        }

        // Scope 1 removes leaves from whichever range was built above.
        if (orgScopeType == 1) {
            // 只取非叶子成员
            orgQFb.and("isleaf", "=", "0");
        }

        // The conditions are combined with AND, so in RADJ at most the merge org can be chosen.
        // Nothing can be chosen if it lies outside the range.
        if (getAdjustModel().isRADJ()) {
            orgQFb.and("id", "=", getAdjustModel().getMergeId());
        }
        return orgQFb;
    }

}
