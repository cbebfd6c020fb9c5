package kd.fi.bcm.formplugin.report;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import org.apache.commons.lang.ObjectUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.ShowType;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.mergecontrol.MergeControlHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.common.OlapEnhancementHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.ReportStatusEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.common.enums.rule.ExecBizRuleActionEnum;
import kd.fi.bcm.common.enums.status.ResultStatusEnum;
import kd.fi.bcm.common.util.MapInitHelper;
import kd.fi.bcm.formplugin.report.formula.ReportFormulaUtil;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.spread.SpreadEasyInvoker;
import kd.fi.bcm.spread.datacollect.OrgDCContext;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadSelector;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;
import kd.fi.bcm.spread.model.DimMember;
import kd.fi.bcm.spread.model.IDimMember;
import kd.fi.bcm.spread.model.IDimension;
import kd.fi.bcm.spread.util.DataCollectUtils;

public class AbstractMultiReportPlugin extends AbstractReportBasePlugin implements IIncreaseReportTab,
        IActiveReportTab, BeforeF7SelectListener {
    /**
     * When this flag is true, autoCalculate returns without collecting.
     */
    private boolean inAllClean;
    
    /**
     * These dimension types are passed to checkDimType before auto calculation.
     */
    private static DimTypesEnum[] CHECKDIMTYPS = new DimTypesEnum[] {DimTypesEnum.CHANGETYPE,DimTypesEnum.INTERCOMPANY, DimTypesEnum.DATASORT, DimTypesEnum.MYCOMPANY, DimTypesEnum.MULTIGAAP};
    
    private List<String> dimensionsList=new ArrayList<>();
    
    private List<String> rowAndCellList=new ArrayList<>();

    protected long modelId=0L;

    protected void addSpecialMeniItems1(SpreadEasyInvoker invoke) {}

    protected void addSpecialMeniItems2(SpreadEasyInvoker invoke) {}

    /**
     * 清除单元格公式,按钮事件
     */
    public void clearCellFormula() {

        String status = getCurrentReportStatus();
        ReportStatusEnum cs = ReportStatusEnum.getStatusEnumBy(status);
        boolean isOnlyRead = isOnlyRead();
        // 报表已完成、已提交、期间受控或只读时不执行清除公式
        if ((cs == ReportStatusEnum.COMPLETE ||
                cs == ReportStatusEnum.COMMIT) || checkPeriodCanNotSave()
                || checkECSubmitStatus() || isOnlyRead
                || getTemplateModel().getIsOnlyRead()) {

            return;
        }
        Sheet sheet = getEffectiveSheet();
        SpreadSelector selector = getSpreadSelector();
        List<Map<String, Integer>> selections = selector.getSelections();
        List<Map<String, Object>> commands1 = new ArrayList<>(16);

        // commands1 is filled as a second output. Its entries carry row and column under the
        // SetFormulaMethod R and C keys, and they are read back below.
        List<Map<String, Object>> commands = judgeNeedClearFormula(sheet, selector, selections, commands1);
        if (!commands.isEmpty()) {
            String cKey = "report";
            SpreadClientInvoker.invokeSetFormulaMethod(getClientViewProxy(), cKey, commands);
            String row = SpreadProperties.SetFormulaMethod.R.k();
            String col = SpreadProperties.SetFormulaMethod.C.k();
            if (!commands1.isEmpty()) {
                commands1.forEach(e -> {
                    Cell cell = sheet.getCell((int) e.get(row), (int) e.get(col));
                    handleCurrencyScale(cell);

                });
                SpreadClientInvoker.invokeUpdataValueMethod(getClientViewProxy(), getSpreadKey(),
                        commands);
            }
            // The model is marked modified and cached after the client update so the cleared
            // formulas survive until the next save.
            setModified(true);
            cacheSpreadModel();
            setReportStausBar(null);

            String opName = ResManager.loadKDString("报表编制-清除公式", "AbstractMultiReportPlugin_271",
                    "fi-bcm-formplugin", new Object[0]);
            writeOpLog(opName, ResultStatusEnum.SUCCESS.getName(), getModel().getDataEntityType().getName());
        } 

    }

    /**
     * 单元格历史数据追溯 按钮事件
     */
    public void cellHistoryDataTrace() {
        Sheet sheet = getEffectiveSheet();
        List<Map<String, Object>> selectDimCell = new ArrayList<>(16);
        HashMap<String, Object> initMap = new HashMap<>(16);
        int col = getSelectorStartCol();
        int row = getSelectorStartRow();
        Cell cell = sheet.getCell(row, col);
        // Only a cell with a value, dimension members and a multi-dimensional data domain produces
        // a trace entry. Otherwise selectDimCell stays empty and the tip below is shown.
        if (cell.getValue() != null && (cell.getUserObject("KEY_DIM_FLAG") != null)
                && cell.isMdDataDomain()) {
                try {
                    Map<String, Object> map = new HashMap<>(16);

                    @SuppressWarnings("unchecked")
                    List<DimMember> dims = (List<DimMember>) cell
                            .getUserObject("KEY_DIM_FLAG");
                    for (DimMember mem : dims) {
                        map.put(mem.getDimension().getNumber(), mem.getNumber());
                    }
                    map.put("cellValue", cell.getValue());
                    selectDimCell.add(map);
                } catch (Exception e) {
                    log.error(e);

                }
        }
        Map<String, DimMember> domainMap = getDomainMaps(cell);
        initMap.put("domainMap", domainMap);

        if (selectDimCell.isEmpty()) {
            getView().showTipNotification(ResManager.loadKDString("请选择有效的单元格。",
                    "AbstractMultiReportPlugin_5", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        List<ComboItem> items = getShortcutSelectItems();
        // The shortcut caption is passed only from the bcm_cslreportprocess form.
        if ("bcm_cslreportprocess".equals(getView().getEntityId())) {
            Object shortcutSelectValue = getModel().getValue("shortcut_select");
            for (ComboItem item : items) {
                if (item.getValue().equals(shortcutSelectValue)) {
                    initMap.put("shortcut_select", item.getCaption().getLocaleValue());
                }
            }
        }

        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setCustomParam("modelid", this.getModelId());
        showParameter.setCustomParam("initMap", initMap);
        showParameter.setCustomParam("dimensionsList", dimensionsList);
        showParameter.setCustomParam("rowAndCellList", rowAndCellList);
        showParameter.setFormId("bcm_rowhistorydata_log");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);

        // The op log is written only when an entity number is available. The form opens either
        // way.
        String bizEntityNumber = getEntityNumber();
        if (StringUtils.isNotEmpty(bizEntityNumber)) {
            writeOpLog(OpItemEnum.CELLHISTORYDATATRACE.getName(), ResultStatusEnum.SUCCESS.getName(), bizEntityNumber);
        }

        getView().showForm(showParameter);
    }

    /**
     * 收集所选单元格及视图、页面维度的成员，按成员树模型分组
     */
    public Map<String, DimMember> getDomainMaps(final Cell selectCell) {
        Map<String, DimMember> domainMap = new HashMap<>(16);
        List<IDimension> dimensions = new ArrayList<>(10);
        dimensions.addAll(selectCell.getDimensions());
        dimensions.addAll(getSpreadModel().getFilter().getViewPointDomain().getDimensions());
        dimensions.addAll(getSpreadModel().getFilter().getPageDomain().getDimensions());
        // Cell dimensions are added first, then view point, then page. Because put overwrites, a
        // later dimension with the same tree-model key replaces an earlier one.
        for (IDimension dimension : dimensions) {
            // Dimensions without members are skipped, and only the first member of each dimension
            // is used.
            if (dimension.getMembers() == null || dimension.getMembers().isEmpty())
                continue;
            String number = dimension.getNumber();
            String memberTreemodelByNumber = SysDimensionEnum.getMemberTreemodelByNumber(number);
            // All user-defined dimensions share one tree model, so the key is suffixed with the
            // dimension number to keep them apart. For example, UD1 gives
            // bcm_userdefinedmembertree_ud1. Locale.ENGLISH keeps the lowercasing independent of
            // the server locale.
            if ("bcm_userdefinedmembertree".equals(memberTreemodelByNumber)) {
                domainMap.put(memberTreemodelByNumber + "_" + number.toLowerCase(Locale.ENGLISH),
                        (DimMember) dimension.getMembers().get(0));
                // The field list is appended to on every call and is not cleared here. It is
                // passed to the trace form as dimensionsList.
                dimensionsList.add(memberTreemodelByNumber + "_" + number.toLowerCase(Locale.ENGLISH));

            } else {
                domainMap.put(memberTreemodelByNumber, (DimMember) dimension.getMembers().get(0));
                dimensionsList.add(memberTreemodelByNumber);
            }
        }
        String modelNumber = getModelNumber();

        Map<String, Map<String, String>> map = new HashMap<>(16);
        QFilter qFilter = new QFilter("model", "=", getModelId());

        // Every member tree of the model is loaded, even when the cell has no members and the
        // method returns below.
        DynamicObjectCollection dims = QueryServiceHelper.query("bcm_dimension", "number", new QFilter[] {qFilter});
        for (DynamicObject dim : dims) {

            Collection<IDNumberTreeNode> nodes = MemberReader.getAllNodeByDimNum(dim.getString("number"), modelNumber);
            Map<String, String> numMap = new HashMap<>(16);
            for (IDNumberTreeNode node : nodes) {
                numMap.put(node.getNumber(), node.getName());
            }
            map.put(dim.getString("number"), numMap);
        }

        @SuppressWarnings("unchecked")
        List<IDimMember> dimMembers = (List<IDimMember>) selectCell.getUserObject("KEY_DIM_FLAG");
        if (dimMembers == null || dimMembers.isEmpty()) {
            return domainMap;
        }
        // The cell's own KEY_DIM_FLAG members are written last. They therefore override any member
        // that the cell, view-point or page dimensions placed under the same key.
        dimMembers.forEach(e -> {
            String number = e.getDimension().getNumber();
            String memberTreemodelByNumber = SysDimensionEnum.getMemberTreemodelByNumber(number);

            // This sets the name on the member objects held in the cell's user object, so those
            // members keep the resolved name afterwards. The lookup expects the dimension number
            // to exist in this model's bcm_dimension rows.
            e.setName(map.get(number).get(e.getNumber()));
            if ("bcm_userdefinedmembertree".equals(memberTreemodelByNumber)) {
                domainMap.put(memberTreemodelByNumber + "_" + number.toLowerCase(Locale.ENGLISH), (DimMember) e);
                rowAndCellList.add(memberTreemodelByNumber + "_" + number.toLowerCase(Locale.ENGLISH));
            } else {
                domainMap.put(memberTreemodelByNumber, (DimMember) e);
                rowAndCellList.add(memberTreemodelByNumber);
            }
        });

        return domainMap;
    }

    protected void afterLoadReport() {}

    protected void afterLoadReport4WorkPaper() {}

    /**
     * 隐藏快捷菜单
     */
    protected void hideContextMenuItem() {
        List<Map<String, Object>> commands = new ArrayList<>(10);
        commands.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(),
                SpreadProperties.ContextMenuItemNamesEnum.filter, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(),
                true));
        commands.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(),
                SpreadProperties.ContextMenuItemNamesEnum.sort, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(),
                true));
        // When the template saves by dimension, the hide and unhide row and column menu items are
        // hidden.
        commands.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(),
                SpreadProperties.ContextMenuItemNamesEnum.hideRows, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(),
                getTemplateModel().isSaveByDim()));
        commands.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(),
                SpreadProperties.ContextMenuItemNamesEnum.unhideRows, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(),
                getTemplateModel().isSaveByDim()));
        commands.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(),
                SpreadProperties.ContextMenuItemNamesEnum.hideColumns, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(),
                getTemplateModel().isSaveByDim()));
        commands.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(),
                SpreadProperties.ContextMenuItemNamesEnum.unhideColumns, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(),
                getTemplateModel().isSaveByDim()));
        // The history trace menu item is hidden for cubes without audit enabled.
        if (!OlapEnhancementHelper.isCubeEnableAudit(this.getModelNumber())) {
            commands.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(),
                    SpreadProperties.ContextMenuItemNamesEnum.cellHistoryDataTrace, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(),
                    true));
        }

        SpreadClientInvoker.invokeHideContextMenuItems(getClientViewProxy(),"report", commands);

    }
    
    protected boolean isReportStyleShow() {
        return true;
    }


    /**
     * 刷新报表
     */
    @Override
    protected void refreshReport() {
        if (noEntity()) {
            return;
        }
        // Deleted dynamic-area values are cleared before the report reloads so they are not shown
        // again.
        clearCacheWhenRefreshReport();
        refreshClientRptValue();
        transOrgEcValue();
        super.refreshReport();
        ReportFormulaUtil.copyExcel(getSpreadModel(),getView().getService(IClientViewProxy.class),"report");
        ReportFormulaUtil.getMemberGroupCell(getSpreadModel());
        calculateNewrptinfoFormulas();
        // The modified flag is reset last so the refresh itself is not treated as an unsaved edit.
        setModified(false);
    }

    /**
     * 刷新报表时清除动态区域已删除的值
     */
    private void clearCacheWhenRefreshReport() {
        if(getSpreadModel().getAreaManager()!=null){
            getSpreadModel().getAreaManager().clearDynaDelVals();
        }
    }

    /**
     * 自动取数
     */
    protected void autoCalculate() {
        if (!getTemplateModel().isAutoCalculate()) {
            return;
        }
        long modelId = getModelId();
        long dimensionId = queryDimensionId(modelId, DimTypesEnum.ENTITY.getNumber());
        Map<DimTypesEnum, Object> idparam = getCurrentReportCommonParam("id");
        // The id map must hold Long values for year, period, scenario and entity. A missing entry
        // fails on unboxing.
        long yearId = (long) idparam.get(DimTypesEnum.YEAR);
        long periodId = (long) idparam.get(DimTypesEnum.PERIOD);
        long sceneId = (long) idparam.get(DimTypesEnum.SCENARIO);
        long orgId = (long) idparam.get(DimTypesEnum.ENTITY);

        Boolean result = MemberPermHelper.checkMemberHasperm(DimEntityNumEnum.ENTITY.getEntityNum(), orgId, modelId,
                dimensionId);
        // Without permission on the entity member, auto calculation stops silently.
        if (!result) {
            return;
        }

        // Work paper templates and adjustments never auto-calculate, and neither does the plugin
        // when inAllClean is set.
        if (inAllClean || isWorkPaperTemplate() || isAdjust()) {
            return;
        }

        // 受到期间控制时
        if (checkPeriodCanNotSave()) {

            getView().showTipNotification(
                    ResManager.loadKDString("当前组织数据期间已关闭或未开启，无法进行操作。", "AbstractMultiReportPlugin_52", "fi-bcm-formplugin", new Object[0]));
            return;
        }

        // 检查总账账簿期间是否已关闭
        Map<DimTypesEnum, Object> params = getCurrentReportCommonParam("number");

        String error = null;
        try {
            error = DataCollectUtils.checkGlBookClosing(getModelId(), (String) params.get(DimTypesEnum.ENTITY),
                    (String) params.get(DimTypesEnum.SCENARIO), (String) params.get(DimTypesEnum.YEAR),
                    (String) params.get(DimTypesEnum.PERIOD));
        } catch (KDBizException e) {
            getView().showTipNotification(e.getMessage());
            return;
        }

        if (error != null)
            getView().showTipNotification(error);

        if (MergeControlHelper.isQuoteLocked(modelId, sceneId, yearId, periodId,orgId)) {
            getView().showTipNotification(ResManager.loadKDString("版本化情景下，未执行版本化的组织不可自动取数。", "AbstractMultiReportPlugin_235", "fi-bcm-formplugin", new Object[0]));
            return;
        }

        // 未同时开启两项合并节点录入参数时，按维度保存的合并节点报表不自动取数
        if (!(ConfigServiceHelper.getBoolParam(Long.valueOf(modelId), "isConInput")
                && ConfigServiceHelper.getBoolParam(Long.valueOf(modelId), "isConInputWithOutDim"))
                && this.getTemplateModel().isSaveByDim() && !this.isLeafNodeOfEntity()) {
            return;
        }
        if (checkECSubmitStatus()) {
            return;
        }

        boolean isConInputWithDim = ConfigServiceHelper.getBoolParam(Long.valueOf(getModelId()),
                "isConInputWithOutDim");
        // 各维度校验通过后才自动取数
        if (getTemplateModel().isAutoCalculate() && checkAtIsEntityInput(isConInputWithDim)
                && checkAtCurrency(isConInputWithDim) && checkAtProcess(isConInputWithDim)
                && checkAtUserDefine(isConInputWithDim) && checkDimType(CHECKDIMTYPS, isConInputWithDim)) {
            boolean isSaveByDim = getTemplateModel().isSaveByDim();
            String status = getCurrentReportStatus();
            ReportStatusEnum cs = ReportStatusEnum.getStatusEnumBy(status);
            if (isCSTE() || isView() || isCWPPortProcess()) {
                return;
            }
            // Completed or committed reports are never collected.
            if (!(ReportStatusEnum.COMPLETE == cs || ReportStatusEnum.COMMIT == cs)) {
					// 开启暂存公式取数的值时需手工执行公式取数
					boolean isCalStaging = ConfigServiceHelper.getBoolParam(Long.valueOf(this.getModelId()), "isCalStaging");
					// With staging enabled, collection is left to a manual run, and only a tip is
					// shown.
					if (isCalStaging) {
						getView().showTipNotification(ResManager.loadKDString(
								"同时开启暂存公式取数的值和打开报表自动取数参数，需手工执行公式取数。",
								"AbstractMultiReportPlugin_831", "fi-bcm-formplugin", new Object[0]),
								Integer.valueOf(5 * 1000));
						return;
					}
					OrgDCContext value = doDataCollect();
					if (value != null) {
                        // 按维度保存时执行刷新业务规则
                        if (isSaveByDim) {
                            // The business rule refresh runs before the values are pushed to the
                            // client.
                            this.execBizRule(ExecBizRuleActionEnum.REFRESH.getValue(), false);
                        }
                        showCalculateTips(value.getSuccessacctSum() + "!" + value.getFailacctSum() + "!"
                         + value.getTipLogSum());
                        refreshClientRptValue();
                        // The counts are joined as success!fail!tip, for example "3!1!0". The
                        // client values are pushed and the report saved only when at least one
                        // count is non-zero, so "0!0!0" changes nothing on the sheet.
                        if (ObjectUtils.notEqual("0!0!0", value.getSuccessacctSum() + "!"
                                + value.getFailacctSum() + "!" + value.getTipLogSum())) {
                            List<Map<String, Object>> values =
                                    getEffectiveSheet().createClientValuesConfig();
                            SpreadClientInvoker.invokeUpdataValueMethod(getClientViewProxy(),
                                    "report", values);
                            hadleUnitChangeEvent(values);

                            // 不按维度保存时取数后保存报表
                            if (!isSaveByDim) {
                                invokeSaveSpreadJsonAfterCalculate();
                            }
                        }
                    }
                    // The list refresh flag is set whenever collection ran, even if it returned
                    // null.
                    setRefreshListFlag();

                }

        }
    }

    /**
     * 判断是否为按维度保存的合并节点报表，此时不可执行公式取数
     */
    private boolean isBydimAndNotLeaf() {
        // 开启合并节点录入参数时不限制
        if (ConfigServiceHelper.getBoolParam(Long.valueOf(getModelId()), "isConInput")
                || ConfigServiceHelper.getBoolParam(Long.valueOf(modelId), "isConInputWithOutDim")) {
            return false;
        } else if (this.getTemplateModel().isSaveByDim() && !this.isLeafNodeOfEntity()) {
            getView().showTipNotification(ResManager.loadKDString("合并节点的报表不可执行公式取数。", "AbstractMultiReportPlugin_71", "fi-bcm-formplugin", new Object[0]));
            return true;
        }
        return false;
    }


    
}
