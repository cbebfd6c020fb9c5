/*
 * Loads one consolidation report for an Excel client and, on request, runs its data-collection
 * formulas. The context pairs for model, scenario, year, period, currency and entity are read from
 * the action parameters when the object is built, and every query below uses them. execute picks
 * the template version valid for the year and period and builds a SpreadManager from the saved
 * report or the template. It resolves filters and relative year and period members, then gathers
 * formula values, cross-sheet info and extended data. It then adds either fixed-dimension cell
 * values or floating-area result sets, by template type. getReportFormulaInfo runs status and
 * dimension checks before recalculating, logging and returning the formula cell values.
 */
package kd.fi.bcm.formplugin.excel.action;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.allinone.model.McStatus;
import kd.fi.bcm.business.convert.ctx.SimpleVo;
import kd.fi.bcm.business.convert.query.ExchangeQueryHelper;
import kd.fi.bcm.business.dimension.helper.OrgCurrencyServiceHelper;
import kd.fi.bcm.business.dimension.helper.QueryDimensionServiceHelper;
import kd.fi.bcm.business.extdata.sql.EDResultSet;
import kd.fi.bcm.business.extdata.sql.EDRow;
import kd.fi.bcm.business.formula.calculate.ctx.CalContext;
import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;
import kd.fi.bcm.business.formula.rptformula.RptDateFormula;
import kd.fi.bcm.business.mergecontrol.MergeControlHelper;
import kd.fi.bcm.business.olap.IRelaMembSupplier;
import kd.fi.bcm.business.olap.OrgRelaMembSupplier;
import kd.fi.bcm.business.olap.PeriodRelaMembSupplier;
import kd.fi.bcm.business.period.PeriodSettingHelper;
import kd.fi.bcm.business.permission.power.PowerUserServiceHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.sql.MDResultSet;
import kd.fi.bcm.business.sql.Row;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.business.util.SpreadMemUtil;
import kd.fi.bcm.business.util.TemplateUtil;
import kd.fi.bcm.business.util.TransMemberUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.common.enums.status.ResultStatusEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.PeriodUtils;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.config.IcTypeEnum;
import kd.fi.bcm.formplugin.excel.AbstractExcelAction;
import kd.fi.bcm.formplugin.excel.dto.ExtendInfoModel;
import kd.fi.bcm.formplugin.excel.dto.MDResultForExcel;
import kd.fi.bcm.formplugin.excel.dto.ReportCellModel;
import kd.fi.bcm.formplugin.excel.dto.ReportTemplate;
import kd.fi.bcm.formplugin.report.multi.ModelDataProvider;
import kd.fi.bcm.formplugin.report.style.adjust.FloatDataProvider;
import kd.fi.bcm.formplugin.report.util.DataCollectUtil;
import kd.fi.bcm.spread.datacollect.OrgDCContext;
import kd.fi.bcm.spread.datacollect.ReportCalculateHelper;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.Domain;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.ReportDataRefleshService;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInnerLineInfo;
import kd.fi.bcm.spread.model.DimMember;
import kd.fi.bcm.spread.model.IDimMember;
import kd.fi.bcm.spread.model.IDimension;
import kd.fi.bcm.spread.model.dao.ExtDataHandleService;
import kd.fi.bcm.spread.model.dao.Tuple;
import kd.fi.bcm.spread.util.SpreadUtils;

import org.apache.commons.collections.CollectionUtils;

/**
 * description: 报表数据加载
 *
 */
public class ExcelLoadAction extends AbstractExcelAction {
    protected WatchLogger log = BcmLogFactory.getWatchLogInstance(this.getClass());
    /**
     * Field initializers run right after super(param) returns, so these getters already see the
     * parameters. Each Pair keeps the id in p1 and the number in p2, and the rest of the class
     * reads them that way.
     */
    protected Pair<Long, String> model = Pair.onePair(getModelId(),
            QueryDimensionServiceHelper.getModelNumber(getModelId()));
    // 场景id和number
    protected Pair<Long, String> scene = Pair.onePair(getScenarioId(), getScenarioNumber());
    // 年度id和number
    protected Pair<Long, String> year = Pair.onePair(getYearId(), getYearNumber());
    // 期间id和number
    protected Pair<Long, String> period = Pair.onePair(getPeriodId(), getPeriodNumber());
    // 币种id和number
    protected Pair<Long, String> currency;
    // 组织id和number
    protected Pair<Long, String> entity = Pair.onePair(getEntityId(), getEntityNumber());
    // 模板id
    protected Long templateid;

    /**
     * currency and templateid are set in the body, which runs after every field initializer above,
     * so no initializer may read them.
     */
    public ExcelLoadAction(Map<String, Object> param) {
        super(param);
        this.currency = Pair.onePair(getCurrencyId(), getCurrencyNumber());
        this.templateid = getTemplateId();
    }

    /**
     * Returns null when the action has no parameters; otherwise returns the map built by
     * getReportTabInfo.
     */
    @Override
    public Object execute() {
        return this.getReportTabInfo();
    }

    /**
     * Uses the shared context filter without a template condition, so it returns every report row
     * for this model, scenario, year, period, currency and entity. The rows are keyed by template
     * id as a string. If two rows share a template id, the later one replaces the earlier.
     */
    public Map<String, Object> getReportDetailInfo() {

        QFBuilder qf = addQFBuilder();

        DynamicObjectCollection report = QueryServiceHelper.query("bcm_reportentity", "template_id,id, reportstatus", qf.toArray());
        HashMap<String, Object> result = new HashMap<>();

        for (DynamicObject dy : report) {
            result.put(dy.getLong("template_id") + "", dy);
        }
        return result;
    }

    /**
     * Returns a map with either "calculateErrors" (a list of codes or localized messages) or
     * "successCount", "failedCount" and "formulaData". No recalculation runs while any error is
     * collected.
     */
    public Map<String, Object> getReportFormulaInfo() {
        Map<String, Object> reportInfo = new HashMap<>();
        List<String> errorInfos = new ArrayList<>();
        // 加载模板
        Set<Long> tmpIds = new HashSet<>(16);
        tmpIds.add(templateid);
        // getRightTplIdByVersioned maps the requested template id to the id valid for this model,
        // year and period. Only that resolved id is loaded, so the formulas come from the matching
        // template version.
        TemplateModel template = ModelDataProvider.getTemplateModel(TemplateUtil.getRightTplIdByVersioned(model.p1, year.p1, period.p1, tmpIds).get(templateid));
        SpreadManager currentSpread = JsonSerializerUtil.toSpreadManager(template.getRptData());
        // Filters and relative year and period members must be resolved before numbermap and idmap
        // are read, because both maps take the first member of each page and viewpoint dimension.
        initSpreadFilter(currentSpread, template);
        initFyPeriod(currentSpread);
        Map<String, Object> numbermap = getCurrentReportCommonParam(currentSpread, "number");
        Map<String, Object> idmap = getCurrentReportCommonParam(currentSpread, "id");

        // When a saved report has status "C" or "D", the single code "StatusError" is returned at
        // once and no other check runs. When no report is saved, this check is skipped.
        DynamicObject report = getReportInfo();
        if (null != report) {
            String status = report.getString("reportstatus");

            if (status.equals("C") || status.equals("D")) {
                errorInfos.add("StatusError");
                reportInfo.put("calculateErrors", errorInfos);
                return reportInfo;
            }
        }

        // A read-only template stops here with the single code "OnlyRead".
        if (template.getIsOnlyRead()) {
            errorInfos.add("OnlyRead");
            reportInfo.put("calculateErrors", errorInfos);
            return reportInfo;
        }

        // Only templates saved by dimension get the checks below. Each failed check appends a
        // message instead of returning, so the caller can receive several messages at once.
        if (template.isSaveByDim()) {
            String processNum = (String) numbermap.get(DimTypesEnum.PROCESS.getNumber());
            String yearNum = (String) numbermap.get(DimTypesEnum.YEAR.getNumber());
            // Each dimension value falls back to the action context when the page or viewpoint
            // domains do not supply it. For ids, a value of 0 counts as missing.
            if (null == yearNum || "".equals(yearNum)) {
                yearNum = year.p2;
            }
            String entityNum = (String) numbermap.get(DimTypesEnum.ENTITY.getNumber());
            if (null == entityNum || "".equals(entityNum)) {
                entityNum = entity.p2;
            }
            Long periodId = LongUtil.toLong(idmap.get(DimTypesEnum.PERIOD.getNumber()));
            if (periodId == 0L) {
                periodId = period.p1;
            }
            Long orgId = LongUtil.toLong(idmap.get(DimTypesEnum.ENTITY.getNumber()));
            if (orgId == 0L) {
                orgId = entity.p1;
            }

            //是否为合并控制中的无分录合并
            boolean isConInputWithOutDim = ConfigServiceHelper.getBoolParam(this.getModelId(), "isConInputWithOutDim");

            // When the isConInputWithOutDim parameter is off, a non-leaf entity gets an error
            // because the report belongs to a parent node.
            if (!isConInputWithOutDim) {
                //非叶子组织的报表不可执行公式取数
                IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(getModelId(), orgId);
                if (!orgNode.isLeaf()) {
                    errorInfos.add(ResManager.loadKDString("合并节点的报表不可执行公式取数。", "AbstractMultiReportPlugin_71", "fi-bcm-formplugin"));
                }
            }

            String auditTrailNum = (String) numbermap.get(DimTypesEnum.AUDITTRIAL.getNumber());
            // A null audit-trail number means the dimension is not in the page or viewpoint, so no
            // restriction applies. Any other member than EntityInput gets an error.
            if (auditTrailNum != null && !"EntityInput".equals(auditTrailNum)) {
                errorInfos.add(ResManager.loadKDString("只有审计线索的成员为数据输入才能执行公式取数，请修改审计线索后重新取数！", "AbstractMultiReportPlugin_196", "fi-bcm-formplugin"));
            }
            Long yearId = LongUtil.toLong(idmap.get(DimTypesEnum.YEAR.getNumber()));
            if (yearId == 0L) {
                yearId = year.p1;
            }
            Long scenarioId = LongUtil.toLong(idmap.get(DimTypesEnum.SCENARIO.getNumber()));
            if (scenarioId == 0L) {
                scenarioId = scene.p1;
            }

            String currencyNum = (String) numbermap.get(DimTypesEnum.CURRENCY.getNumber());
            if (null == currencyNum || "".equals(currencyNum)) {
                currencyNum = currency.p2;
            }

            // The entity tree row supplies both the entity number for the auto-convert lookup and
            // its own currency for the two currency checks below.
            DynamicObject dyOrg = BusinessDataServiceHelper.loadSingle(orgId, "bcm_entitymembertree");
            //  获取当前组织
            String orgNum = dyOrg.getString("number");
            //自动折算打开
            if (ExchangeQueryHelper.getAutoConvert(model.p1, scenarioId, yearId, LongUtil.toLong(periodId), SimpleVo.newOne(orgNum, orgId)))
                if (!"EC".equals(currencyNum) && !"DC".equals(currencyNum) && !currencyNum.equals(dyOrg.getString("currency.number"))) {
                    errorInfos.add(ResManager.loadKDString("折算币不能执行公式取数！", "AbstractMultiReportPlugin_198", "fi-bcm-formplugin"));
                }
            // The submit check runs only when currencyNum equals the entity's currency number as a
            // string, so "EC" or "DC" skip it. When it runs, it fails for a user who is not a
            // power user even when the flow is not submitted.
            boolean isSumbit = false;
            String orgCurrencyNum = dyOrg.getString("currency.number");
            if (currencyNum.equals(orgCurrencyNum)) {
                McStatus mcStatus = McStatus.getMcStatus(this.getModelId(), orgId, scenarioId, yearId, periodId);
                McStatus.Status flow = mcStatus.getFlow();
                // 非三员用户或流程已提交时不允许公式取数
                isSumbit = !PowerUserServiceHelper.isPowerUserThreadCache(this.getModelId()) || flow.isSubmit();
            }
            if (isSumbit) {
                errorInfos.add(ResManager.loadKDString("当前组织的默认币报表流程状态为“已提交”或“已归档”，不允许公式取数。",
                        "AbstractMultiReportPlugin_201", "fi-bcm-formplugin"));
            }

            // A null process means the dimension is not present; any member other than EIRpt is
            // rejected.
            if (null != processNum && !"EIRpt".equals(processNum)) {
                errorInfos.add(ResManager.loadKDString("只有过程的成员为EIRpt才能执行公式取数！",
                        "AbstractMultiReportPlugin_199", "fi-bcm-formplugin"));
            }

            // The period-status check is enforced only when model parameter CM012 is on. It uses
            // the entity number and the resolved scenario, year and period ids.
            boolean isEnable = ConfigServiceHelper.getBoolParam(getModelId(), "CM012");
            boolean isOpen = PeriodSettingHelper.checkPeriodStatus(getModelId(), entityNum, scenarioId, yearId, periodId, "datastatus");
            if (isEnable && !isOpen) {
                errorInfos.add(ResManager.loadKDString("当前组织数据期间已关闭或未开启，无法进行操作。", "AbstractMultiReportPlugin_52", "fi-bcm-formplugin"));
            }
        }

        if (errorInfos.size() > 0) {
            reportInfo.put("calculateErrors", errorInfos);
            return reportInfo;
        }
        //  重算
        OrgDCContext excuteContext = calculateReportFormula(currentSpread, template);
        int succnums = excuteContext.getSuccessacctSum();
        int failnums = excuteContext.getFailacctSum();
        reportInfo.put("successCount", succnums);
        reportInfo.put("failedCount", excuteContext.getFailacctSum());
        // 写入公式取数日志
        String logs = String.format(ResManager.loadKDString("%1$s %2$s %3$s,%4$s%5$s%6$s条,%7$s%8$s条",
                "ExcelLoadAction_5", "fi-bcm-formplugin"),
                entity.p2, template.getNumber(), template.getName(), OpItemEnum.DATACOLLECT.getName(),
                ResultStatusEnum.SUCCESS.getName(), succnums, ResultStatusEnum.FAIL.getName(), failnums);
        OperationLogUtil.writeOperationLog(OpItemEnum.DATACOLLECT.getName(), logs, model.p1, "bcm_report_list");

        // After recalculation, every cell on the first sheet with a non-empty formula (other than
        // the text "null") and a non-null value is sent back, keyed by its Excel address.
        Map<String, String> formulaData = new HashMap<>();
        currentSpread.getBook().getSheet(0).iteratorCells(cell -> {
            if (cell != null) {
                String formlua = cell.getFormula();
                if (null != formlua && !"".equals(formlua) && !"null".equals(formlua)) {
                    if (null != cell.getValue()) {
                        formulaData.put(cell.getExcelAxis(), cell.getValue().toString());
                    }
                }
            }
        });
        reportInfo.put("formulaData", formulaData);
        return reportInfo;
    }

    /**
     * Builds the filter shared by the report lookups. The entity and currency are normalized so a
     * report is found whichever alias the client sent.
     */
    private QFBuilder addQFBuilder() {

        QFBuilder qf = new QFBuilder();

        qf.add("model_id", "=", model.p1);
        qf.add("scene_id", "=", scene.p1);
        qf.add("fyear_id", "=", year.p1);
        qf.add("period_id", "=", period.p1);

        // "EC" and "DC" are not stored currency ids, so the entity's actual currency for this year
        // and period is looked up and its id is used instead.
        if ("EC".equals(currency.p2) || "DC".equals(currency.p2)) {
            DynamicObject c = OrgCurrencyServiceHelper.getCurrencyDynByIdThrow(entity.p1, year.p2, period.p1);
            qf.add("currency_id", "=", c.getLong("id"));
        } else {
            qf.add("currency_id", "=", currency.p1);
        }

        // For a shared entity node the filter uses getCopyfromId, so a shared copy finds the same
        // report rows as the member it was copied from.
        IDNumberTreeNode node = MemberReader.findMemberById(model.p1, "bcm_entitymembertree", entity.p1);
        Long baseid = entity.p1;
        if(node.isShare()){
            baseid = node.getCopyfromId();
        }
        qf.add("entity_id", "=", baseid);
        return qf;
    }

    /**
     * Narrows the shared filter to the current template. Callers treat a null result as "no saved
     * report" and fall back to the template.
     */
    private DynamicObject getReportInfo() {
        QFBuilder qf = addQFBuilder();
        qf.add("template_id", "=", templateid);
        return QueryServiceHelper.queryOne("bcm_reportentity", "id, reportstatus,spreadjson,data", qf.toArray());
    }

    /**
     * 返回初始页签报表信息 包括数据、维度成员等
     */
    private Object getReportTabInfo() {
        if (param == null)
            return null;
        Map<String, Object> reportInfo = new HashMap<>();
        // 加载模板
        Set<Long> tmpIds = new HashSet<>(16);
        tmpIds.add(templateid);
        TemplateModel template = ModelDataProvider.getTemplateModel(TemplateUtil.getRightTplIdByVersioned(model.p1, year.p1, period.p1, tmpIds).get(templateid));

        ReportTemplate reportTemplate = getReportTemplate(template);
        reportInfo.put("template", reportTemplate);

        // When the template exists, the spread is built and front-end business rules run on it
        // before the type-specific data is added. Those rules receive param, which
        // loadCommonReportInfo has just given the model number.
        if (template != null) {
            SpreadManager currentSpread = loadCommonReportInfo(reportInfo, template);
            //打开报表执行前端公式
            ExcelActionHelper.execBizRuleWhenOpen(template.getId(), currentSpread, model.p2, ApplicationTypeEnum.CM, param);

            Integer temType = template.getTemplateType();
            // Template type 0 is fixed-dimension and 1 is floating, as the inline comments state.
            // Any other type gets only the common info.
            if (temType == 0) {        //报表类型为固定维时
                loadFixReportInfo(reportInfo, currentSpread);
            } else if (temType == 1) {        //报表类型为动态维时
                loadFloatReportInfo(reportInfo, currentSpread);
            }

        }

        return reportInfo;
    }

    /**
     * Fills the result with the Excel workbook, dimensions, formulas, locked cells and extended
     * data, and returns the spread that the type-specific loaders go on to fill.
     */
    private SpreadManager loadCommonReportInfo(Map<String, Object> reportInfo, TemplateModel template) {
        SpreadManager currentSpread = null;
        DynamicObject report = getReportInfo();
        if (report == null) {
            currentSpread = JsonSerializerUtil.toSpreadManager(template.getRptData());
            reportInfo.put("reportid", null);
            reportInfo.put("exceldata", getBytes2ExcelB64Data(template.getRptSpreadJson()));
        } else {
            Integer temType = template.getTemplateType();
            // For a fixed template, the saved report's data and spread JSON are used, each falling
            // back to the template when empty. A floating template always starts from the template
            // layout, because its values come from queries later.
            if (temType == 0) {
                String spreadData = report.getString("data");
                if (StringUtils.isEmpty(spreadData)) {
                    spreadData = template.getRptData();
                }
                currentSpread = JsonSerializerUtil.toSpreadManager(spreadData);

                String spreadJson = report.getString("SpreadJson");
                if ("".equals(spreadJson) || null == spreadJson) {
                    spreadJson = template.getRptSpreadJson();
                }
                reportInfo.put("exceldata", getBytes2ExcelB64Data(spreadJson));
            } else {
                currentSpread = JsonSerializerUtil.toSpreadManager(template.getRptData());
                reportInfo.put("exceldata", getBytes2ExcelB64Data(template.getRptSpreadJson()));
            }

            reportInfo.put("reportid", report.get("id"));
            reportInfo.put("reportstatus", report.get("reportstatus"));
        }
        // Stored in param so that execBizRuleWhenOpen, called after this method returns, can read
        // the model number.
        param.put("modelNumber", model.p2);

        // 根据分组、模板过滤条件设置filter的值
        initSpreadFilter(currentSpread, template);
        // 将相对的财年、期间成员转为具体成员
        initFyPeriod(currentSpread);

        Map<String, Object> dimesionMember = new HashMap<>();
        // Serialized only after filters and relative members are resolved, so the client sees
        // concrete members.
        dimesionMember.put("viewpointmembentry",
                JSON.toJSONString(currentSpread.getFilter().getViewPointDomain().getDimensions()));
        dimesionMember.put("pagemembentry",
                JSON.toJSONString(currentSpread.getFilter().getPageDomain().getDimensions()));
        dimesionMember.put("filtermembentry",
                JSON.toJSONString(currentSpread.getFilter().getFilterDomain().getDimensions()));
        reportInfo.put("dimesionMember", dimesionMember);

        // 处理跨表取数
        boolean isNoReport = report == null;
        // isNoReport tells the helper whether the spread came from the template alone or from
        // saved report data.
        List<Map<String, Object>> crossInfo = ExcelActionHelper.buildCrossInfo(currentSpread, template, getPeriodRelaMembSupplier(), isNoReport);
        reportInfo.put("crossInfo", JSON.toJSONString(crossInfo));

        Map<String, String> formulaData = new HashMap<>();
        Map<String, String> formulaInfo = new HashMap<>();
        List<String> lockedCells = new ArrayList<>(16);

        // The currency may be the alias "EC", "DC" or "PC"; getConcreteCY turns it into a real
        // currency number before the calculation context is built.
        String curnumber = getConcreteCY(currency.p2, currentSpread);
        ICalContext ctx = new CalContext(model.p2, entity.p2, year.p2, period.p2, scene.p2, curnumber);
        ctx.setProperty("templateId", getTemplateId());
        // Only cells whose formula starts with "newrptinfo", checked case-insensitively, are
        // evaluated. Locale.ENGLISH keeps the lowercasing stable under locales such as Turkish.
        // The error callback discards calculation errors.
        ReportCalculateHelper.calculateSheet(currentSpread.getBook().getSheet(0),
                ctx,
                cell -> {
                    return cell.getFormula().toLowerCase(Locale.ENGLISH).startsWith("newrptinfo");
                },
                error -> {
                });

        // One pass collects three outputs. newrptinfo cells send their value, and a null value
        // becomes the string "null" through String.valueOf. Every non-empty formula goes into
        // formulaInfo. Cells whose user object has "locked" set to true go into lockedCells.
        currentSpread.getBook().getSheet(0).iteratorCells(cell -> {
            if (cell != null) {
                String formlua = cell.getFormula();
                if (null != formlua && !"".equals(formlua) && !"null".equals(formlua)) {
                    if (formlua.toLowerCase(Locale.ENGLISH).startsWith("newrptinfo")) {
                        formulaData.put(cell.getExcelAxis(), String.valueOf(cell.getValue()));
                    }
                    formulaInfo.put(cell.getExcelAxis(), formlua);
                }
                if (null != cell.getUserObject() && cell.getUserObject().containsKey("locked") && (boolean) cell.getUserObject().get("locked")) {
                    lockedCells.add(cell.getExcelAxis());
                }
            }
        });
        reportInfo.put("formulaData", formulaData);
        reportInfo.put("formulaInfo", formulaInfo);
        reportInfo.put("lockedCells", lockedCells);

        reportInfo.put("reportApiVersion", 2);
        
        Map<String, ExtendInfoModel> extendData = new HashMap<>(16);
        String modelShowNumber = MemberReader.findModelSNumberById(getModelId());
        // Each extended-data result set is drained once into a row list. The list and its metadata
        // are keyed by the area's original range text, so the cursor cannot be read again
        // afterwards.
        Map<PositionInfo, EDResultSet> setmap = ExtDataHandleService.queryExtData(currentSpread, modelShowNumber, this.getOrgRelaMembSupplier());
        for (Map.Entry<PositionInfo, EDResultSet> entry : setmap.entrySet()) {
            List<EDRow> rows = new ArrayList<>(16);
            while (entry.getValue().next()) {
                rows.add(entry.getValue().getRow());
            }
            ExtendInfoModel extendInfo = new ExtendInfoModel();
            extendInfo.setMetaData(entry.getValue().getMetaData());
            extendInfo.setRows(rows);
            extendData.put(entry.getKey().getOriginalAreaRange(), extendInfo);
        }
        reportInfo.put("extendData", extendData);
        return currentSpread;
    }

    /**
     * Refreshes model data into the spread and returns non-null model-data cell values keyed as
     * "row|col". For example, a value at row 3, column 5 is stored under "3|5". Any exception is
     * reported under "msg", and positionInfoList may already be present in the result.
     */
    private SpreadManager loadFixReportInfo(Map<String, Object> reportInfo, SpreadManager currentSpread) {
        try {
            Set<PositionInfo> positionInfoList = currentSpread.getAreaManager().getPostionInfoSet();
            reportInfo.put("positionInfoList", JSON.toJSONString(positionInfoList));
            // 重新计算模板数据
            Map<String, Object> MdDate = new HashMap<>();
            IRelaMembSupplier<String, String> s = this.getOrgRelaMembSupplier();
            new ReportDataRefleshService().reflesh(currentSpread, model.p2, s, this.getPeriodRelaMembSupplier());
            for (List<Cell> rows : currentSpread.getBook().getSheet(0).getTable()) {
                for (Cell cell : rows) {
                    if (null == cell) {
                        continue;
                    }
                    if (cell.isMdDataDomain() && null != cell.getValue()) {
                        MdDate.put(cell.getRow() + "|" + cell.getCol(), cell.getValue());
                    }
                }
            }
            reportInfo.put("mddData", MdDate);
            return currentSpread;
        } catch (Exception e) {
            reportInfo.put("msg", e.toString());
            return currentSpread;
        }

    }

    /**
     * For floating templates, this sends the fixed member layout of each base point, the raw query
     * rows of each floating area, and every model-data cell with its member cross. It also sends
     * inter-company colouring data when all the conditions below hold.
     */
    private SpreadManager loadFloatReportInfo(Map<String, Object> reportInfo, SpreadManager currentSpread) {
        Set<PositionInfo> positionInfoList = currentSpread.getAreaManager().getPostionInfoSet();
        reportInfo.put("positionInfoList", JSON.toJSONString(positionInfoList));
        // 处理钻取 内部维
        Map<String, List<String>> fixMemberPosition = new HashMap<>();
        for (PositionInfo position : positionInfoList) {
            for (BasePointInfo basePointInfo : position.getBasePoints()) {
                List<String> dixArr = new ArrayList<>(16);
                // Builds a list indexed by the map key, padding with empty strings up to the key
                // before appending. If a smaller key comes after a larger one, it is inserted at
                // its index and the later items shift. Example: key 2 with members A!a1 and B!b1
                // on an empty list gives ["", "", "A!a1;B!b1"].
                for (Map.Entry<Integer, List<IDimMember>> kv : basePointInfo.getFixMemberPosition().entrySet()) {
                    int currentSize = dixArr.size();
                    if (kv.getKey() > currentSize) {
                        for (int i = 0; i < kv.getKey() - currentSize; i++) {
                            dixArr.add("");
                        }
                    }
                    List<String> dimMemberStr = new ArrayList<>(16);
                    for (IDimMember member : kv.getValue()) {
                        dimMemberStr.add(((DimMember) member).getDimension().getNumber() + "!" + ((DimMember) member).getNumber());
                    }
                    String crossDim = String.join(";", dimMemberStr);
                    if (dixArr.size() > kv.getKey()) {
                        dixArr.add(kv.getKey(), crossDim);
                    } else {
                        dixArr.add(String.join(";", dimMemberStr));
                    }
                }
                fixMemberPosition.put(basePointInfo.getOriginalDynaRange(), dixArr);
            }
        }
        reportInfo.put("fixMemberPosition", fixMemberPosition);
        // 钻取取数

        Map<String, MDResultSet> floatMap = FloatDataProvider.queryMDResultSetMapByPageAndView(currentSpread, model.p1, true, this.getOrgRelaMembSupplier(), this.getPeriodRelaMembSupplier());
        Map<String, MDResultForExcel> MDResultMap = new HashMap<>();
        floatMap.forEach((posStr, MDResult) -> {
            if (MDResult == null) return;
            ArrayList<String> listValues = new ArrayList<>();
            while (MDResult.next()) {
                Row row = MDResult.getRow();
                listValues.add(row.toString());
            }
            MDResultMap.put(posStr, new MDResultForExcel(posStr, MDResult.getMetaData().toString(), listValues));
        });

        reportInfo.put("floatResultMap", JSON.toJSONString(MDResultMap));

        // 重新计算模板数据
        IRelaMembSupplier<String, String> s = this.getOrgRelaMembSupplier();
        // The refresh runs after the floating queries and fills the fixed-dimension cells. Unlike
        // the fixed loader, null values are kept here, so every model-data cell reaches
        // fixDimCells.
        new ReportDataRefleshService().reflesh(currentSpread, model.p2, s, this.getPeriodRelaMembSupplier());

        // 处理固定维数据
        List<ReportCellModel> fixDimCells = new ArrayList<>(16);
        for (List<Cell> rows : currentSpread.getBook().getSheet(0).getTable()) {
            for (Cell cell : rows) {
                if (null == cell) {
                    continue;
                }
                if (cell.isMdDataDomain()) {
                    String address = cell.getRow() + "|" + cell.getCol();
                    ReportCellModel cellModel = new ReportCellModel();
                    // The member cross joins the string form of each member from the cell's user
                    // object with ";".
                    cellModel.setMemberCross(String.join(";", (Iterable) cell.getMemberFromUserObject().stream().map(x -> ((Object) x).toString()).collect(Collectors.toList())));
                    cellModel.setAddress(address);
                    cellModel.setValue(cell.getValue());
                    fixDimCells.add(cellModel);
                }
            }
        }

        reportInfo.put("fixDimCells", fixDimCells);


        //处理内部公司维着色逻辑
        IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(getModelId(), getEntityId());
        if (orgNode.isLeaf()) {
            return currentSpread;
        }
        boolean isIcFloat = false;
        // The isIcFloat flag breaks out of all three loops at the first floated internal-company
        // line.
        for (PositionInfo positionInfo : positionInfoList) {
            if (isIcFloat) {
                break;
            }
            for (BasePointInfo basePointInfo : positionInfo.getBasePoints()) {
                if (isIcFloat) {
                    break;
                }
                for (BasePointInnerLineInfo basePointInnerLineInfo : basePointInfo.getBasePointInnerLineInfo()) {
                    if (PresetConstant.INTERNALCOMPANY_DIM.equals(basePointInnerLineInfo.getDimension().getNumber()) &&
                            basePointInnerLineInfo.isFloated()) {
                        isIcFloat = true;
                        break;
                    }

                }
            }
        }
        if (!isIcFloat) {
            return currentSpread;
        }
        //查询CM041参数是否开启动态维内部公司的着色
        boolean floatColorConfig = ConfigServiceHelper.getBoolParam(getModelId(), "CM041");
        if (!floatColorConfig) {
            return currentSpread;
        }

        //查询内部公司着色颜色配置
        Map<String, Object> icColorConfig = new HashMap<>(16);
        String icWithMerColor = "", icWithOutMerColor = "", outIcColor = "";
        QFilter qFilter = new QFilter("model", "=", this.getModelId());
        qFilter.and("number", "=", "CM041");
        // Each config entry with a non-empty colour is sorted by ictype, and a later entry
        // overwrites an earlier one of the same type. Every type other than the two named ones
        // goes to outIcColor. Colours left unconfigured, or a missing config row, give empty
        // strings.
        DynamicObject config = BusinessDataServiceHelper.loadSingle("bcm_floatcolorconfig", "dentity, dentity.color, dentity.ictype", qFilter.toArray());
        if (config != null) {
            DynamicObjectCollection dentity = config.getDynamicObjectCollection("dentity");
            for (DynamicObject dy : dentity) {
                String color = dy.getString("color");
                //只获取配置颜色
                if (StringUtils.isNotEmpty(color)) {
                    if (IcTypeEnum.ICTYPE_WHITMERGER.getIndex() == dy.getInt("ictype")) {
                        icWithMerColor = color;
                    } else if (IcTypeEnum.ICTYPE_WHITOUTMER.getIndex() == dy.getInt("ictype")) {
                        icWithOutMerColor = color;
                    } else {
                        outIcColor = color;
                    }
                }
            }
        }
        icColorConfig.put("icWithMerColor", icWithMerColor);
        icColorConfig.put("icWithOutMerColor", icWithOutMerColor);
        icColorConfig.put("outIcColor", outIcColor);
        reportInfo.put("icColorConfig", icColorConfig);
        // Uses the entity's long number to find entities excluded from merging for the current
        // scenario, year and period.
        Set<String> notMergeSet = MergeControlHelper.getNoMergeOrgWithChildrenByNumber(this.getModelId(), getScenarioId(), getYearId(), getPeriodId(), orgNode.getLongNumber());
        reportInfo.put("notMergeSet", notMergeSet);
        return currentSpread;
    }

    /**
     * Builds the viewpoint for collection from the five context dimensions, then adds page and
     * viewpoint dimensions not already set. The context therefore always wins for year, period,
     * entity, currency and scenario. Relative year and period members are then resolved against
     * the context.
     */
    private OrgDCContext calculateReportFormula(SpreadManager currentSpread, TemplateModel template) {
        Map<String, String> mapViewPoint = new HashMap<>();
        mapViewPoint.put(DimTypesEnum.YEAR.getNumber(), year.p2);
        mapViewPoint.put(DimTypesEnum.PERIOD.getNumber(), period.p2);
        mapViewPoint.put(DimTypesEnum.ENTITY.getNumber(), entity.p2);
        mapViewPoint.put(DimTypesEnum.CURRENCY.getNumber(), currency.p2);
        mapViewPoint.put(DimTypesEnum.SCENARIO.getNumber(), scene.p2);
        Map<String, Object> comPara = getCurrentReportCommonParam(currentSpread, "number");
        for (Map.Entry<String, Object> entry : comPara.entrySet()) {
            if (!mapViewPoint.containsKey(entry.getKey()))
                mapViewPoint.put(entry.getKey(), entry.getValue().toString());
        }
        // Since the year and period keys already hold the context numbers, these calls only
        // replace them when PeriodUtils returns a specific value.
        Optional<String> specificFy = PeriodUtils.trans2SpecificFy(model.p2, year.p2,
                mapViewPoint.get(DimTypesEnum.YEAR.getNumber()));
        Optional<String> trans2SpecificPeriod = PeriodUtils.trans2SpecificPeriod(model.p2, period.p2,
                mapViewPoint.get(DimTypesEnum.PERIOD.getNumber()), true);
        if (specificFy.isPresent())
            mapViewPoint.put(DimTypesEnum.YEAR.getNumber(), specificFy.get());
        if (trans2SpecificPeriod.isPresent())
            mapViewPoint.put(DimTypesEnum.PERIOD.getNumber(), trans2SpecificPeriod.get());

        return DataCollectUtil.doCollect(
                template.getId(),
                entity.p1,
                model.p2,
                model.p1,
                mapViewPoint,
                template.isSaveByDim(),
                currentSpread);
    }

    /**
     * 组织关系托管
     */
    private IRelaMembSupplier<String, String> getOrgRelaMembSupplier() {
        // A new supplier is built on each call from the current entity and model, so callers get
        // no shared state.
        return (IRelaMembSupplier) new OrgRelaMembSupplier(entity.p1, entity.p2, model.p1);
    }

    /**
     * Resolves period-relative members against the context model, year and period numbers.
     */
    private IRelaMembSupplier<String, String> getPeriodRelaMembSupplier() {
        return (IRelaMembSupplier) new PeriodRelaMembSupplier(model.p2, year.p2, period.p2);
    }

    /**
     * Data that starts with "base64" is treated as zipped JSON after the six-character prefix is
     * stripped; any other data is converted as plain JSON. The resulting Excel bytes are
     * Base64-encoded. Example: "base64XYZ" passes "XYZ" to transZippedJson2Excel.
     */
    private String getBytes2ExcelB64Data(String data) {
        byte[] datas;
        String prefix = "base64";
        if (data.startsWith(prefix)) {
            datas = SpreadUtils.transZippedJson2Excel(data.substring(prefix.length()));
        } else {
            datas = SpreadUtils.transJson2Excel(data);
        }
        return Base64.getEncoder().encodeToString(datas);
    }

    /**
     * Wraps the org id and passes the year and period ids to the currency helper unchanged.
     */
    protected DynamicObject getCurrencyDynaObjByOrgId(long orgId, Long yearId, Long periodId) {
        return OrgCurrencyServiceHelper.getCurrencyDynByIdThrow(Long.valueOf(orgId), yearId, periodId);
    }

    /**
     * 获取页签公用页面维度与值
     */
    private Map<String, Object> getCurrentReportCommonParam(SpreadManager spread, String field) {
        Map<String, Object> commonParam = new HashMap<>();
        List<IDimension> pageDims = spread.getFilter().getPageDomain().getDimensions();
        List<IDimension> viewDims = spread.getFilter().getViewPointDomain().getDimensions();
        Collection<IDimension> allDims = CollectionUtils.union(pageDims, viewDims);
        if ("id".equals(field)) {
            allDims.forEach(dim -> {
                if (null == dim.getMembers().get(0))
                    return;
                if (!commonParam.containsKey(dim.getNumber())) {
                    commonParam.put(dim.getNumber(), dim.getMembers().get(0).getId());
                }
            });
        } else if ("number".equals(field)) {
            allDims.forEach(dim -> {
                if (null == dim.getMembers().get(0))
                    return;
                if (!commonParam.containsKey(dim.getNumber())) {
                    commonParam.put(dim.getNumber(), dim.getMembers().get(0).getNumber());
                }
            });
        } else if ("name".equals(field)) {
            allDims.forEach(dim -> {
                if (null == dim.getMembers().get(0))
                    return;
                if (!commonParam.containsKey(dim.getNumber())) {
                    commonParam.put(dim.getNumber(), dim.getMembers().get(0).getName());
                }
            });
        }

        return commonParam;
    }

    /**
     * Looks the member up by model and id in the given entity and returns its name, or null when
     * no row matches.
     */
    private String getEntryNameByNumber(String entryName, long memberId, long modelId) {
        QFilter qf = new QFilter("model", "=", Long.valueOf(modelId));
        QFilter qf2 = new QFilter("id", "=", Long.valueOf(memberId));
        DynamicObject dobject = QueryServiceHelper.queryOne(entryName, "name", new QFilter[]{qf, qf2});
        if (dobject == null)
            return null;
        return dobject.getString("name");
    }

    /**
     * Fills a date pattern from the year number and period. Example: year "FY2023" gives "2023",
     * and an expmonth of "6" turns "YYYY-MM" into "2023-6". The day patterns replace "DD" with
     * getPeriodLastDay of the year, expmonth minus one and expday. Any unknown pattern returns "".
     */
    private String getDateFormat(String dateFormat, long periodId, Map<String, Object> numbermap) {
        String dateFormatResult = "";
        DynamicObject periodDyn;
        int periodNum;
        String qnum;
        switch (dateFormat) {
            case "YYYYMMDD":
            case "YYYY-MM-DD":
            case "YYYY年MM月DD日":
                periodDyn = BusinessDataServiceHelper.loadSingle(Long.valueOf(periodId), "bcm_periodmembertree", "expday, expmonth");
                dateFormatResult = dateFormat.replace("YYYY", numbermap.get(DimTypesEnum.YEAR.getNumber()).toString().replace("FY", "")).replace("MM", periodDyn.getString("expmonth")).replace("DD", Integer.toString(RptDateFormula.getPeriodLastDay(Integer.parseInt(numbermap.get(DimTypesEnum.YEAR.getNumber()).toString().replace("FY", "")), periodDyn.getInt("expmonth") - 1, periodDyn.getInt("expday"))));
                break;
            case "YYYYMM":
            case "YYYY-MM":
            case "YYYY年MM月":
                periodDyn = BusinessDataServiceHelper.loadSingle(Long.valueOf(periodId), "bcm_periodmembertree", "expday, expmonth");
                dateFormatResult = dateFormat.replace("YYYY", numbermap.get(DimTypesEnum.YEAR.getNumber()).toString().replace("FY", "")).replace("MM", periodDyn.getString("expmonth"));
                break;
            case "YYYYQ":
            case "YYYY-Q":
            case "YYYY年Q季":
                // The quarter comes from the period number with "Q_Q" removed. A month number with
                // "M_M" is mapped to a quarter, where month 13 gives 4 and any other month gives
                // ceil(n/3). Example: "M_M05" gives 5, then 2, so "YYYY-Q" becomes "2023-2".
                qnum = numbermap.get(DimTypesEnum.PERIOD.getNumber()).toString().replace("Q_Q", "");
                if (qnum.contains("M_M")) {
                    int num = Integer.parseInt(qnum.replace("M_M", ""));
                    periodNum = num == 13 ? 4 : (int) Math.ceil(((double) num) / 3);
                    qnum = Integer.toString(periodNum);
                }
                dateFormatResult = dateFormat.replace("YYYY", numbermap.get(DimTypesEnum.YEAR.getNumber()).toString().replace("FY", "")).replace("Q", qnum);
                break;
            default:
                break;
        }
        return dateFormatResult;
    }

    private void initFyPeriod(SpreadManager sm) {
        // Each area entry holds a Tuple of two domains, and both are converted so that relative
        // members are resolved everywhere in the spread.
        sm.getAreaManager().forEach(e -> {
            transPeriodOrFy2SpecificVal((Domain) ((Tuple) e.getValue()).k);
            transPeriodOrFy2SpecificVal((Domain) ((Tuple) e.getValue()).v);
        });
    }

    // Replace relative members of the Period and FiscalYear dimensions with specific members
    private void transPeriodOrFy2SpecificVal(Domain dom) {
        // Before a member is overwritten, its relative number is kept through setOriNumber. A
        // member that PeriodUtils cannot resolve keeps its number unchanged.
        dom.getAllMembers().forEach(m -> {
            if (m.getDimension().getNumber().equals(PresetConstant.PERIOD_DIM)) {
                Optional<String> temp = PeriodUtils.trans2SpecificPeriod(model.p2, period.p2, m.getNumber(), false);
                temp.ifPresent(v -> {
                    ((DimMember) m).setOriNumber(m.getNumber());
                    m.setNumber(v);
                });
            } else if(m.getDimension().getNumber().equals(PresetConstant.FY_DIM)) {
                Optional<String> temp = PeriodUtils.trans2SpecificFy(model.p2, year.p2, m.getNumber());
                temp.ifPresent(v -> {
                    ((DimMember) m).setOriNumber(m.getNumber());
                    m.setNumber(v);
                });
            }
        });
    }

    /**
     * The alias checks run one after another on the updated value. "DC" stays unchanged when the
     * filter has no process member, and any non-alias currency is returned as it is.
     */
    public String getConcreteCY(String cur, SpreadManager spreadManager) {
        // 处理组织本位币
        if ("EC".equals(cur)) {
            DynamicObject obj = BusinessDataServiceHelper.loadSingle(entity.p1,DimEntityNumEnum.ENTITY.getEntityNum(), "currency.number");
            cur = obj.getString("currency.number");
        }

        // 处理数据本位币
        if ("DC".equals(cur)) {
            String bp = SpreadMemUtil.getMemFromFilter(spreadManager, DimTypesEnum.PROCESS.getNumber());
            if (bp != null) {
                cur = TransMemberUtil.transOrgAndCurbyOrgId(getModelId(), entity.p1, bp, cur, 0L, 0L).p2;
            }
        }

        // 处理父级本位币
        if ("PC".equals(cur)) {
            DynamicObject obj = BusinessDataServiceHelper.loadSingle(entity.p1,DimEntityNumEnum.ENTITY.getEntityNum(), "parent.currency.number");
            cur = obj.getString("parent.currency.number");
        }
        return cur;
    }
}
