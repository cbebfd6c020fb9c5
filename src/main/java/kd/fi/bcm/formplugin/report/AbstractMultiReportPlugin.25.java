package kd.fi.bcm.formplugin.report;

import com.google.common.collect.Table;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.lang.Lang;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.business.olap.IRelaMembSupplier;
import kd.fi.bcm.business.olap.OrgRelaMembSupplier;
import kd.fi.bcm.business.olap.verify.VerifyResult;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.serviceHelper.ReportRecordHelper;
import kd.fi.bcm.business.serviceHelper.TreeStructureServiceHelper;
import kd.fi.bcm.business.util.MyTemplateUtil;
import kd.fi.bcm.business.util.SpreadMemUtil;
import kd.fi.bcm.business.util.TemplateRangeService;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DataCollectRecordEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;
import kd.fi.bcm.common.enums.rule.ExecBizRuleActionEnum;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.template.multiview.TempFormulaUtil;
import kd.fi.bcm.formplugin.template.util.TemplateFloatUtil;
import kd.fi.bcm.spread.common.util.ReportSpecialVariableUtil;
import kd.fi.bcm.spread.datacollect.OrgDCContext;
import kd.fi.bcm.spread.datacollect.SpecialCalLogic;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.model.dao.ExtDataHandleService;
import kd.fi.bcm.spread.model.dao.MDDataHandleService;

/**
 * Base plugin for multi-tab report pages. It handles whole-table clearing, reloading the spread
 * from templates, and saving. Subclasses override the empty hook methods.
 */
@SuppressWarnings("unchecked")
public class AbstractMultiReportPlugin extends AbstractReportBasePlugin
		implements IIncreaseReportTab, IActiveReportTab,BeforeF7SelectListener  {
    private boolean inAllClean = false;
    protected long modelId = 0L;

    /**
     * 整表清除回调
     */
    protected void callBackAllClean() {
        String orgNumber = (String) getCurrentReportCommonParam("number").get(DimTypesEnum.ENTITY);
        String orgName = (String) getCurrentReportCommonParam("name").get(DimTypesEnum.ENTITY);
        String yearName = null;
        String periodName = null;
        String templateNumber = (String) this.getTemplateModel().get("number");
        String templateName = (String) this.getTemplateModel().get("name");
        // The YEAR name may come back as a per-language map rather than a String; the failed cast
        // is caught and the map is resolved through getCommonLocaleName. yearName is still null at
        // that point, so the fallback starts from null.
        try {
            yearName = (String) getCurrentReportCommonParam("name").get(DimTypesEnum.YEAR);
        } catch (Throwable ex) {
            Map<String, Object> yearMap = (Map<String, Object> )getCurrentReportCommonParam("name").get(DimTypesEnum.YEAR);
            yearName = getCommonLocaleName(yearName, yearMap);
        }
        try {
            periodName = (String) getCurrentReportCommonParam("name").get(DimTypesEnum.PERIOD);
        } catch (Throwable ex) {
            Map<String, Object> periodMap = (Map<String, Object> )getCurrentReportCommonParam("name").get(DimTypesEnum.PERIOD);
            periodName = getCommonLocaleName(periodName, periodMap);
        }

        //清除界面
        getEffectiveSheet().iteratorCells(cell -> {
            if (ReportSpecialVariableUtil.isAllowClearCellVaue(cell)){
                cell.setValue(null);
            }
        });
        // Record deletion, extension-area clearing and the save share one transaction. Any failure
        // rolls all of them back and is rethrown with org, year, period and template in the
        // message; %7$s prints the exception's toString.
        try (TXHandle tx = TX.required()) {
            try {
                // 删除报表记录
                DynamicObject report = queryReportRecord(commonFilterMap(), "id");
                if (report != null) {
                    beforeDelReport(report);
                    String msg = ReportRecordHelper.delReportRecord(report.getLong("id"));
                    writeLog(ResManager.loadKDString("删除", "AbstractMultiReportPlugin_121", "fi-bcm-formplugin", new Object[0]),msg);
                }
                // 清除拓展数据区域数据
                ExtDataHandleService service = new ExtDataHandleService();
                service.clearExtData(getSpreadModel(),  MemberReader.findModelSNumberById(getModelId()), getOrgRelaMembSupplier());
                // A disabled extension data model only produces a tip; clearing carries on.
                if (!service.getMessage().isEmpty()) {
                    String logs = String.format(ResManager.loadKDString("%1$s拓展数据区域所引用的%2$s拓展数据模型已被禁用，不能进行数据修改操作。", "AbstractMultiReportPlugin_823", "fi-bcm-formplugin",new Object[0]),
                            String.join("、", service.getMessage().keySet()), String.join("、", service.getMessage().values()));
                    getView().showTipNotification(logs);
                }
                if (!service.getMergeMessage().isEmpty()) {
                    String logs = String.format(ResManager.loadKDString("%s拓展数据区域的数据只能在下级单体公司上清除。", "AbstractMultiReportPlugin_824", "fi-bcm-formplugin", new Object[0]),
                            String.join("、", service.getMergeMessage()));
                    getView().showTipNotification(logs);
                    // This return leaves the whole method, not just the try block: the save, rule
                    // execution, reload and success message are all skipped, and the transaction
                    // is not marked for rollback on this path.
                    return;
                }
                // 保存清空后的数据
                VerifyResult vr =
                    MDDataHandleService.save(getSpreadModel(), getModelNumber(), getOrgRelaMembSupplier(), getOrgTranECSupplier(),(IRelaMembSupplier) getPeriodRelaMembSupplier());
                // Validation problems are shown but do not roll back the save.
                if (vr != null && !vr.isEmpty()) {
                    this.getView().showErrorNotification(vr.toString());
                }
            } catch (Throwable e) {
                tx.markRollback();
                throw new KDBizException(String.format(ResManager.loadKDString("%1$s %2$s %3$s %4$s %5$s %6$s,清除失败！%7$s","AbstractMultiReportPlugin_122","fi-bcm-formplugin", new Object[0]),orgNumber,orgName,yearName,periodName,templateNumber, templateName,e));
            }
        }

        // Set only while the post-clean steps (converted-data clearing, rule execution, reload)
        // run, and cleared again after the tab info is cached.
        inAllClean = true;
        boolean isRemoveDif = false;
        // Converted data is cleared only in edit mode and only when the PROCESS filter member is
        // IRpt or CS. The same flag is passed to the ALLCLEAN rule run.
        if(!isView()){
            String process = SpreadMemUtil.getMemFromFilter(getSpreadModel(), DimTypesEnum.PROCESS.getNumber());
            if(StringUtils.isNotEmpty(process) && ("IRpt".equals(process) || "CS".equals(process))){
                isRemoveDif = true;
            }
        }
        if(isRemoveDif){
            saveCvtData2Null();
        }
        execBizRule(ExecBizRuleActionEnum.ALLCLEAN.getValue(), isRemoveDif);
        // The filter and shortcut selection are stored before loadSpread rebuilds the spread, so
        // the order matters.
        rememberPageViewDimFilter();
        Object shortcutSelect = getModel().getValue("shortcut_select");
        if (shortcutSelect != null){
            ThreadCache.put("shortcut_select_callclean", shortcutSelect);
        }
        this.loadSpread();
        this.setRefreshListFlag();

        // 重置报表列表的修改信息
        getCurrentReportTabInfo().setReportListModifier(0L);
        getCurrentReportTabInfo().setReportListModifytime(null);
        getCurrentReportTabInfo().setReportListId(0L);
        this.cacherReportTabManager();
        inAllClean = false;
        getView().showSuccessNotification(
            ResManager.loadKDString("清除成功！", "AbstractMultiReportPlugin_123", "fi-bcm-formplugin", new Object[0]));
        // Shown as an extra notice when the model has the lock measure, since locked combinations
        // keep their data.
        if(OlapServiceHelper.checkMeasure(getModelNumber(), FacTabFieldDefEnum.FIELD_LOCK.getField())){
        	getView().showSuccessNotification(
            	    ResManager.loadKDString("当前体系已开启了报表上报数据锁定功能，已锁定的维度组合数据不会被清除。", "AbstractMultiReportPlugin_034_2024", "fi-bcm-formplugin", new Object[0]));
        }
        writeLog(
            ResManager.loadKDString("整表清除", "AbstractMultiReportPlugin_124", "fi-bcm-formplugin", new Object[0]),
            String.format(ResManager.loadKDString("%1$s %2$s %3$s %4$s %5$s %6$s,整表清除成功",
            	"AbstractMultiReportPlugin_125", "fi-bcm-formplugin", new Object[0]), orgNumber,orgName,yearName,periodName, templateNumber, templateName));
    }

    /**
     * 获取国际化语言的名称
     */
    private static String getCommonLocaleName(String name, Map<String, Object> nameMap) {
        // Lookup order: the current language tag as is, then with '-' replaced by '_', for zh_CN,
        // zh_TW and en_US only. Any other language falls straight through to the default
        // language's '_' form. Yields "" when no key matches. Any exception, such as a null map,
        // is logged and the incoming name is returned unchanged.
        try {
            if (Lang.zh_CN.getLangTag().equalsIgnoreCase(Lang.get().getLangTag())){
                name = nameMap.get(Lang.zh_CN.getLangTag()) != null ? nameMap.get(Lang.zh_CN.getLangTag()).toString() : "";
                if (org.apache.commons.lang3.StringUtils.isEmpty(name)) {
                    name = nameMap.get(Lang.zh_CN.getLangTag().replace("-","_")) != null ? nameMap.get(Lang.zh_CN.getLangTag().replace("-","_")).toString() : "";
                }
            }else if (Lang.zh_TW.getLangTag().equalsIgnoreCase(Lang.get().getLangTag())){
                name = nameMap.get(Lang.zh_TW.getLangTag()) != null ? nameMap.get(Lang.zh_TW.getLangTag()).toString() : "";
                if (org.apache.commons.lang3.StringUtils.isEmpty(name)) {
                    name = nameMap.get(Lang.zh_TW.getLangTag().replace("-","_")) != null ? nameMap.get(Lang.zh_TW.getLangTag().replace("-","_")).toString() : "";
                }
            }else if (Lang.en_US.getLangTag().equalsIgnoreCase(Lang.get().getLangTag())){
                name = nameMap.get(Lang.en_US.getLangTag()) != null ? nameMap.get(Lang.en_US.getLangTag()).toString() : "";
                if (org.apache.commons.lang3.StringUtils.isEmpty(name)) {
                    name = nameMap.get(Lang.en_US.getLangTag().replace("-","_")) != null ? nameMap.get(Lang.en_US.getLangTag().replace("-","_")).toString() : "";
                }
            }
            if (org.apache.commons.lang3.StringUtils.isEmpty(name)) {
                name = nameMap.get(Lang.defaultLang().getLangTag().replace("-","_")) != null ? nameMap.get(Lang.defaultLang().getLangTag().replace("-","_")).toString() : "";
            }
        } catch (Exception e) {
            log.error(e);
        }
        return name;
    }

    /**
     * 删除报表记录前的操作
     */
    protected void beforeDelReport(DynamicObject report) {

    }

    /**
     * 合计前需要先执行的汇总规则
     */
    protected void execAggRule2ATTotal() {

    }

    /**
     * 清空已转换的数据
     */
    protected void saveCvtData2Null() {

    }

    /**
     * 给单元格填充提示
     */
    protected boolean setMsgBack2Cell(int r, int c, String entitynumber, boolean noUpdateSeq, boolean isnewMem) {
        // The last two arguments are always null from this entry point.
        return TemplateFloatUtil.setMsgBack2Cell(getModelId(), getSpreadModel(), r, c, entitynumber, noUpdateSeq,
            isnewMem, null, null);
    }

    /**
     * 判断当前组织是否有正在执行的获取数
     */
    private boolean checkIsExcute() {
        Long templateId = getTemplateId();
        Long orgId = getCurrentOrgInfo().p1;
        String modelnumber = getModelNumber();
        Long modelId = getModelId();
        Map<String, String> mapViewPoint = getMapViewPoint();
        boolean hasdim = getTemplateModel().isSaveByDim();
        SpreadManager sm = getSpreadModel();
        QFBuilder qfBuilder = new QFBuilder();
        // Existence check keyed on model, scenario, year, period, base org and template. A record
        // that is EXCUTING or READY counts as running.
        OrgDCContext dcContext = creatOrgDCContext(templateId, orgId, modelnumber, modelId, mapViewPoint, hasdim, sm);
        qfBuilder.add("model", "=", dcContext.getModelId());
        qfBuilder.add("scenario", "=", dcContext.getScenarioId());
        qfBuilder.add("fy", "=", dcContext.getFyId());
        qfBuilder.add("period", "=", dcContext.getPeriodId());
        qfBuilder.add("org", "=", dcContext.getBaseOrgId());
        qfBuilder.add("template.id", "=", getTemplateId());
        qfBuilder.add("collectstatus", "in",
                Arrays.asList(DataCollectRecordEnum.EXCUTING.index, DataCollectRecordEnum.READY.index));
        Boolean isExist = QueryServiceHelper.exists("bcm_datacollect", qfBuilder.toArray());
        return isExist;
    }

    private OrgDCContext creatOrgDCContext(Long templateId, Long orgId, String modelnumber, Long modelId,
            Map<String, String> mapViewPoint, boolean hasdim, SpreadManager sm) {
        IDNumberTreeNode scenario = MemberReader.findScenaMemberByNum(modelnumber,
                mapViewPoint.get(DimTypesEnum.SCENARIO.getNumber()));
        IDNumberTreeNode fy = MemberReader.findFyMemberByNum(modelnumber,
                mapViewPoint.get(DimTypesEnum.YEAR.getNumber()));
        IDNumberTreeNode period = MemberReader.findPeriodMemberByNum(modelnumber,
                mapViewPoint.get(DimTypesEnum.PERIOD.getNumber()));
        IDNumberTreeNode org = MemberReader.findEntityMemberById(modelnumber, orgId);
        OrgDCContext dcContext =
                new OrgDCContext(SimpleItem.newOne(modelId, modelnumber), SimpleItem.newOne(scenario.getId(), scenario.getNumber()),
                        SimpleItem.newOne(fy.getId(), fy.getNumber()), SimpleItem.newOne(period.getId(), period.getNumber()),
                        SimpleItem.newOne(org.getId(), org.getNumber()));
        // The collect record is keyed by the base entity member, not the org id taken from the
        // tab.
        dcContext.setBaseOrgId(TreeStructureServiceHelper.getEntityBaseMemberId(orgId)); // 使用基础组织
        dcContext.setHasDim(hasdim);
        dcContext.setSpreadManager(sm);
        // Only the current template is registered, with the tab's viewpoint as its member map.
        Map<Long, Map<String, String>> comMemMaps = new HashMap<>(16);
        comMemMaps.put(templateId, mapViewPoint);
        dcContext.setComMemMaps(comMemMaps);
        dcContext.setAllExcuteTempIds(Collections.singletonList(templateId));
        return dcContext;
    }

    private void loadSpread() {
        template = getCurrentTabModel().getTemplateModel();
        List<Cell> cells = new ArrayList<Cell>(16);
        DynamicObject orgTmp = MyTemplateUtil.getOwnOrgTemplate(this.template, getCurrentOrgInfo().p1);
        // spread is reset so the layout is always rebuilt from the template's rpt data. The
        // my-template formulas and locks are applied only when isSupportNewMytemplate is on.
        spread = null;
        String json = null;
        if (spread == null) {
            spread = JsonSerializerUtil.toSpreadManager(this.template.getRptData());
                if (ConfigServiceHelper.getBoolParam(Long.valueOf(modelId), "isSupportNewMytemplate")) {
                    cells = SpecialCalLogic.loadMyTemplateFormulasAndLocks(spread, template.getModelId(), template.getId(),
                            getCurrentOrgInfo().p1, true);
                }

        }
        if (StringUtils.isEmpty(json)) {
            json = template.getRptSpreadJson();
                if (ConfigServiceHelper.getBoolParam(Long.valueOf(modelId), "isSupportNewMytemplate")) {
                    // 根据模板公式更新json中的公式
                    json = TempFormulaUtil.dealSpreadJson(cells, spread.getBook().getSheet(0).getSheetName(), json);
                }
        }
        // 有自定义报表，优先展示自定义报表数据及spreadjson
        if (orgTmp != null) {
            if (StringUtils.isEmpty(orgTmp.getString("data"))) {
                SpreadManager sm = JsonSerializerUtil.toSpreadManager(this.template.getRptData());
                    cells = SpecialCalLogic.loadMyTemplateFormulasAndLocks(sm, template.getModelId(), template.getId(),
                            getCurrentOrgInfo().p1, true);
                    json = TempFormulaUtil.dealSpreadJson(cells, sm.getBook().getSheet(0).getSheetName(),
                            this.template.getRptSpreadJson());
                
                spread = sm;
            } else {
                json = orgTmp.getString("spreadjson");
                spread = JsonSerializerUtil.toSpreadManager(orgTmp.getString("data"));
            }
            // 移除取数公式
            json = TempFormulaUtil.removeAccFormula(spread, json);
        } else {
            // 按维度保存的模板，根据收集的公式更新表格模型和spreadjson
            if (template.isSaveByDim()) {
                SpreadManager sm = JsonSerializerUtil.toSpreadManager(this.template.getRptData());
                    if (ConfigServiceHelper.getBoolParam(Long
                            .valueOf(modelId), "isSupportNewMytemplate")) {
                        cells = SpecialCalLogic.loadMyTemplateFormulasAndLocks(sm, template.getModelId(),
                                template.getId(), getCurrentOrgInfo().p1, true);
                        json = TempFormulaUtil.dealSpreadJson(cells, sm.getBook().getSheet(0).getSheetName(),
                                this.template.getRptSpreadJson());
                    }
                // For save-by-dimension templates, collected formulas replace both the model and
                // the json. A null table keeps the spread built above.
                Table collectFormulas = TempFormulaUtil.collectFormulas(template, sm, getCurrentOrgInfo().p1);
                if (collectFormulas != null) {
                    // 包含 data 与 spreadjson
                    Map<String, String> managerAndSpreadJson = TempFormulaUtil.dealSpreadManagerAndSpreadJson(collectFormulas,
                            sm, this.template.getRptSpreadJson());
                    json = managerAndSpreadJson.get("spreadjson");
                    spread = JsonSerializerUtil.toSpreadManager(managerAndSpreadJson.get("data"));
                }
            }
        }
        // Filters are initialised and the spread, template and tab model cached before loadReport,
        // which reads the cached state.
        initSpreadFilter(spread);
        // 缓存表格模型
        cacheSpreadModel(spread);
        cacheTemplateModel(template);
        this.getCurrentTabModel().setSpreadJson(json, spread);
        //缓存当前report tab的数据和状态
        this.cacheCurrentTabModel();
        loadReport();
    }

    protected void actionRefresh() {
        refreshReport();
        // Unit conversion is applied only when a non-zero report unit is set; client values are
        // pushed last.
        if (this.getReportUnitInfo() != 0) {
            this.changeDataUnitDisplay();
        }
        updateClientSpreadValues();
    }

    /**
     * @param action 操作名称
     */
    public boolean saveData(final String action) {
        String message = "";
        try (TXHandle tx = TX.required()) {
            try {
                // The sheet model is shrunk before reading it for the save.
                getEffectiveSheet().shrinkSheetModel(false);
                SpreadManager sm = getSpreadModel();
                // When the template restricts the viewpoint range for the entity tree, org
                // relations are resolved within that range instead of the full org tree.
                boolean isInner = TemplateRangeService.handleViewPointRange("bcm_entitymembertree", getTemplateModel());
            	VerifyResult vr = null;
            	if(isInner) {// 使用视点范围内的组织关系
            		OrgRelaMembSupplier viewpointSupplier =getViewpointOrgRelaMembSupplier();
            		vr = MDDataHandleService.save(sm, getModelNumber(), (IRelaMembSupplier) viewpointSupplier, getOrgTranECSupplier(),(IRelaMembSupplier) getPeriodRelaMembSupplier());
            	}else {
            		vr = MDDataHandleService.save(sm, getModelNumber(), getOrgRelaMembSupplier(), getOrgTranECSupplier(),(IRelaMembSupplier) getPeriodRelaMembSupplier());
            	}
            	if (vr != null && !vr.isEmpty()) {
            		getView().showTipNotification(vr.toString());
            	}
            	// Extension areas are saved only for extension reports; a non-empty message
            	// replaces the success notification later.
            	if (sm.isExtReport()) {// 保存拓展数据区域
            		message = saveExtArea(message, sm);
            	}
                updateCellValIsNotChangedState();
            } catch (KDBizException e) {
                tx.markRollback();
                getPageCache().remove("syncSpreadJsData2SpreadModel");
                getView().showTipNotification(e.getMessage());
                return false;
            } catch (Exception e) {
                tx.markRollback();
                throw e;
            }
        }
        Map<DimTypesEnum, Object> numberMap = getCurrentReportCommonParam("number");
        String orgNumber = (String) numberMap.get(DimTypesEnum.ENTITY);
        String yearNumber = (String) numberMap.get(DimTypesEnum.YEAR);
        String periodNumber = (String) numberMap.get(DimTypesEnum.PERIOD);
        writeLog(action, String.format(
            ResManager.loadKDString("%1$s %2$s %3$s %4$s %5$s 报表%6$s成功",
            	"AbstractMultiReportPlugin_129", "fi-bcm-formplugin", new Object[0]), yearNumber,periodNumber,orgNumber, getTemplateModel().getNumber(), getTemplateModel().getName(), action));
        if (!StringUtils.isEmpty(message)) {
            getView().showTipNotification(message);
        } else if (this.getPageCache().get("afsa_cmp") == null) {
            getView().showSuccessNotification(String.format(ResManager.loadKDString("%s成功。",
            	"AbstractMultiReportPlugin_131", "fi-bcm-formplugin", new Object[0]), action));
        }
        return true;
    }

}
