/*
 * Builds a single Excel workbook for one report template and one set of dimension members, and
 * returns it with a JSON list of the template's floating areas. Callers pass a model id, a
 * template id and a map of member ids and numbers keyed as "EntityId", "YearId", "PeriodId" and so
 * on. getExcelData fixes the export options inherited from NewReportMultiExportService and fills
 * the report, organisation, period, scenario, currency, audit trail and process selections from
 * that map. It then calls initService and hands the first report export info that has any content
 * to doExport_Excel. doExport_Excel writes the sheets, reads the float areas from the first spread
 * model, and packs the bytes and the areas into a map.
 */
package kd.fi.bcm.formplugin.disclosure.calculate.reportSection;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.HashMultimap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.dimension.helper.QueryDimensionServiceHelper;
import kd.fi.bcm.business.serviceHelper.TemplateServiceHelper;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ExportPageSourceEnum;
import kd.fi.bcm.common.enums.ReportStatusEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.formplugin.disclosure.calculate.reportSection.dto.ReportSectionAreaInfo;
import kd.fi.bcm.formplugin.report.NewReportMultiExportService;
import kd.fi.bcm.formplugin.report.ReportMultiExportService;
import kd.fi.bcm.formplugin.report.export.FYPeriodPair;
import kd.fi.bcm.formplugin.report.export.FileInfo;
import kd.fi.bcm.formplugin.report.export.ReportExportInfo;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;

import org.apache.poi.xssf.streaming.SXSSFWorkbook;

/**
 * 编制导出 excel服务类<br>
 **/
public class ReportSectionExportService extends NewReportMultiExportService {
    /**
     * The Log.
     */
    private static WatchLogger logger = BcmLogFactory.getWatchLogInstance(ReportSectionExportService.class);

    /**
     * The Export formplugin id.
     */
    private static String exportFormpluginId = "fidm_reportsection_export";

    /**
     * 维度信息
     */
    private Map<String, String> dimMemberMap = new HashMap<>(10);

    /**
     * 通过参数Map调用<br>
     *
     * @param params 参数值
     * @return excel data byinvoke
     */
    public Map<String, Object> getExcelDataByInvoke(Map<String, Object> params) {
        // Unpacks the "modelId", "templateId" and "dimMemberMap" entries. The last is cast without
        // a check, so it must hold String keys and values.
        return getExcelData(LongUtil.toLong(params.get("modelId")), LongUtil.toLong(params.get("templateId")), (Map<String, String>) params.get("dimMemberMap"));
    }

    /**
     * 获取excel数据和浮动区域<br>
     *
     * @param modelId       模型Id
     * @param templateId    模板Id
     * @param dimMemberMap1 维度快照
     * @return excel data
     */
    public Map<String, Object> getExcelData(Long modelId, Long templateId, Map<String, String> dimMemberMap1) {
        try {
            // cube
            String modelNumber = QueryDimensionServiceHelper.getModelNumber(modelId);
            // The member map is stored first because every init call below reads its ids from this
            // field.
            this.dimMemberMap = dimMemberMap1;
            // The model id must be set before the init calls, since each member lookup filters on
            // getModelId().
            this.setModelId(modelId);
            this.setCube(modelNumber);
            this.setCsl(false);
            this.setDataTypeMap(new HashMap<>(2));
            this.setViewDataunit(1);
            // 倍率，默认为 基本单位
            this.setDivisor(BigDecimal.valueOf(Math.pow(10D, this.getViewDataunit())));
            this.setExcelfiletype("0");
            this.setFileruleStr("yearname_periodname_orgnumber");
            this.setFiletxt("");
            this.setFloat(false);
            this.setReport(false);
            this.setSaveByDim(false);
            this.setSchemeId(0L);
            this.setPackDownload(false);
            this.setRptType("EIRpt#EntityInput");
            this.setScale(-1);
            this.setScaleStr("");
            this.setSheetruleStr("reportname");
            this.setSheettxt("");
            this.setUnweave(false);
            this.setPageSourceEnum(ExportPageSourceEnum.DEFAULT);
            this.setSourcestyle("1");
            this.setFloatdispay("3");
            this.setFiletype("3");

            // Order matters here: the template, organisation, period, scenario, currency, audit
            // and process selections must all be filled before initService reads them.
            this.setReportStatusOwner();
            this.initReportOwner(templateId);
            this.initEntityDyOwner();
            this.initFYPeriodDyOwner();
            this.initSceneDyOwner();
            this.initCurrencyDyOwner();
            this.initAuditDyOwner();
            this.initProcessDyOwner();

            // A fresh file context and sheet-name multimap are made for each call, so state from
            // an earlier export on this instance is not reused.
            this.fileContext = new ReportMultiExportService.FileContext();
            sheetName2Name = HashMultimap.create();
            // The task consumer does nothing, so progress callbacks from the base export are
            // ignored.
            this.setTaskConsumer(i -> {
            });
            this.initService();
            // Only the first export info that has any unweaving or weaving entries is exported,
            // and its result is returned at once. Later infos are never reached.
            for (ReportExportInfo pair : tempReportInfo.getExportInfos()) {
                if (pair.getUnWeavingSize() == 0 && pair.getWeavingSize() == 0) {
                    continue;
                }
                return doExport_Excel(pair);
            }
            // Reached when there are no export infos, or when every one has zero weaving and
            // unweaving sizes.
            String msg = ResManager.loadKDString("获取报表编制信息失败！",
                    "ModuleDataGeneralHelper_21", "fi-bcm-formplugin");

            // This business exception is caught by the first catch below and rethrown as is,
            // keeping its specific message.
            throw new KDBizException(msg);
        } catch (KDBizException kdBizException) {
            // Business exceptions from the init methods or doExport_Excel pass through unchanged.
            // Any other exception is logged and replaced by a generic failure message.
            throw kdBizException;
        } catch (Exception ex) {
            logger.error("dm reportsection getExcelData error", ex);
            String msg = ResManager.loadKDString("调用报表编制最新数据失败！",
                    "ModuleDataGeneralHelper_17", "fi-bcm-formplugin");
            throw new KDBizException(msg);
        }
    }

    /**
     * 初始化报表所有者<br>
     *
     * @param templateId 模板Id
     */
    private void initReportOwner(Long templateId) {
        Object[] tempIds = new Object[]{templateId};
        // Only one template id is looked up. If nothing is found, the template document is simply
        // not set, and the failure only appears later, when no export info has content.
        Map<Object, DynamicObject> map = TemplateServiceHelper.getTemplates(tempIds);
        if (map.size() > 0) {
            //按模板Id顺序排序
            Map<Object, DynamicObject> sortMap = new LinkedHashMap<>(16);
            for (Object id : tempIds) {
                sortMap.put(id, map.get(id));
            }
            // A blank object of the export form entity supplies the "reportentry" collection type.
            // The new rows are built against that type and then handed to the base class.
            DynamicObject source = BusinessDataServiceHelper.newDynamicObject(exportFormpluginId);
            DynamicObjectCollection entryEntity = source.getDynamicObjectCollection("reportentry");
            for (Map.Entry<Object, DynamicObject> objectEntry : sortMap.entrySet()) {
                DynamicObject newReport = new DynamicObject(entryEntity.getDynamicObjectType());
                newReport.set("report_number", objectEntry.getValue());
                entryEntity.add(newReport);
            }
            this.setTempDoc(entryEntity);
        }
    }

    /**
     * 初始化组织维度<br>
     */
    private void initEntityDyOwner() {
        // A positive EntityId is required; any other value ends in the business exception below.
        Long entityId = LongUtil.toLong(dimMemberMap.get("EntityId"));
        if (entityId > 0) {
            List<Long> orgIds = new ArrayList<>(2);
            orgIds.add(entityId);
            // The filter is an "in" over a one-element list, so at most one organisation row is
            // expected.
            Map<Object, DynamicObject> orgMap = BusinessDataServiceHelper.loadFromCache("bcm_entitymembertree", "number,name,isleaf,currency.number", new QFilter[]{new QFilter("id", "in", orgIds.toArray())});
            DynamicObject source = BusinessDataServiceHelper.newDynamicObject(exportFormpluginId);
            DynamicObjectCollection entryEntity = source.getDynamicObjectCollection("orgentry");
            for (Map.Entry<Object, DynamicObject> objectEntry : orgMap.entrySet()) {
                DynamicObject newOrg = new DynamicObject(entryEntity.getDynamicObjectType());
                newOrg.set("org_number", objectEntry.getValue());
                newOrg.set("number", objectEntry.getValue().getString("number"));
                newOrg.set("name", objectEntry.getValue().getString("name"));
                // The base type, member range and currency number are fixed on each row, so the
                // organisation is exported with its own currency and these fixed settings.
                newOrg.set("basetype", "0");
                newOrg.set("membrange", "10");
                newOrg.set("cynumber", objectEntry.getValue().getString("currency.number"));
                entryEntity.add(newOrg);
            }
            this.setOrgDoc(entryEntity);
        } else {
            throw new KDBizException(ResManager.loadKDString("组织信息不能为空！",
                    "ModuleDataGeneralHelper_18", "fi-bcm-formplugin"));
        }
    }

    /**
     * 初始化流程<br>
     */
    private void initProcessDyOwner() {
        Long processId = LongUtil.toLong(dimMemberMap.get("ProcessId"));
        String processNumber = dimMemberMap.get("ProcessNumber");
        // The process number from the map is registered with a null member first. When the id
        // lookup below succeeds, the member's own number is mapped to the loaded object.
        if (StringUtils.isNotEmpty(processNumber) && !processMap.containsKey(processNumber)) {
            processMap.put(processNumber, null);
        }
        if (processId > 0) {
            DynamicObject memDy = BusinessDataServiceHelper.loadSingleFromCache("bcm_processmembertree",
                    new QFilter("model", "=", this.getModelId())
                            .and("id", "=", processId).toArray());
            // When ProcessId is positive but matches no member of this model, the process is set
            // to null.
            this.process = memDy;
            if (memDy != null) {
                processMap.put(memDy.getString("number"), memDy);
            }
        }
    }

    /**
     * 初始化财年和期间<br>
     */
    private void initFYPeriodDyOwner() {
        Long yearId = LongUtil.toLong(dimMemberMap.get("YearId"));
        String yearNumber = dimMemberMap.get("YearNumber");
        Long periodId = LongUtil.toLong(dimMemberMap.get("PeriodId"));
        String periodNumber = dimMemberMap.get("PeriodNumber");

        // Year and period are both mandatory. A missing or unmatched id leaves the lookup null and
        // throws a business exception.
        DynamicObject yearMemDy = BusinessDataServiceHelper.loadSingleFromCache("bcm_fymembertree",
                new QFilter("model", "=", this.getModelId())
                        .and("id", "=", yearId).toArray());
        if (yearMemDy == null) {
            throw new KDBizException(ResManager.loadKDString("财年信息不能为空！",
                    "ModuleDataGeneralHelper_19", "fi-bcm-formplugin"));
        }
        DynamicObject periodMemDy = BusinessDataServiceHelper.loadSingleFromCache("bcm_periodmembertree",
                new QFilter("model", "=", this.getModelId())
                        .and("id", "=", periodId).toArray());
        if (periodMemDy == null) {
            throw new KDBizException(ResManager.loadKDString("期间信息不能为空！",
                    "ModuleDataGeneralHelper_20", "fi-bcm-formplugin"));
        }
        List<FYPeriodPair> fyPeriodPairs = new ArrayList<>(2);
        // The pair key joins the two numbers with a pipe. For example, year "Y1" and period "P3"
        // give "Y1|P3".
        FYPeriodPair fyPeriodPair = new FYPeriodPair(yearNumber + "|" + periodNumber, yearMemDy, periodMemDy);
        fyPeriodPairs.add(fyPeriodPair);
        // The start and end years and periods are set to the same members, so the export covers
        // exactly one year and period.
        this.setFyPeriodPairs(fyPeriodPairs);
        this.setStartYear(yearMemDy);
        this.setStartPeriod(periodMemDy);
        this.setEndYear(yearMemDy);
        this.setEndPeriod(periodMemDy);
    }

    /**
     * 初始化审计维度<br>
     */
    private void initAuditDyOwner() {
        Long auditTrailId = LongUtil.toLong(dimMemberMap.get("AuditTrailId"));
        // Zero counts as a valid id here, unlike the other dimensions. A null or negative id falls
        // through to the "ATTotal" default.
        if (auditTrailId != null && auditTrailId >= 0L) {
            DynamicObject memDy = BusinessDataServiceHelper.loadSingleFromCache("bcm_audittrialmembertree",
                    new QFilter("model", "=", this.getModelId())
                            .and("id", "=", auditTrailId).toArray());
            this.audittrial = memDy;
            if (memDy != null) {
                // The member is registered under its own number, and only when the lookup found
                // it.
                this.auditMap.put(memDy.getString("number"), this.audittrial);
            }
        } else {
            String number = "ATTotal";
            // Without an audit trail dimension in the model, an unsaved member that holds only the
            // number "ATTotal" stands in. This still gives auditMap an entry under that number.
            boolean existAuditTrailDimension = MemberReader.isExistAuditTrailDimension(this.getModelId());
            if (existAuditTrailDimension) {
                DynamicObject memDy = BusinessDataServiceHelper.loadSingleFromCache("bcm_audittrialmembertree",
                        new QFilter("model", "=", this.getModelId())
                                .and("number", "=", number).toArray());
                this.audittrial = memDy;
            } else {
                this.audittrial = BusinessDataServiceHelper.newDynamicObject("bcm_audittrialmembertree");
                this.audittrial.set("number", number);
            }
            this.auditMap.put(number, this.audittrial);
        }
    }

    /**
     * 初始化币种<br>
     */
    private void initCurrencyDyOwner() {
        String selectProperties = "id,number,name,dimension,dimension.membermodel";
        QFilter f = new QFilter("model", "=", this.getModelId());
        Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache("bcm_currencymembertree", selectProperties, new QFilter[]{f});
        // Every currency member of the model is cached by number. If two members share a number,
        // the later one wins.
        for (DynamicObject value : map.values()) {
            this.cyNumber2Dy.put(value.getString("number"), value);
        }
        Long currencyId = LongUtil.toLong(dimMemberMap.get("CurrencyId"));
        // A currency is selected only for a positive CurrencyId. Otherwise cyDy and the view
        // currency keep whatever the base class holds.
        if (currencyId > 0) {
            DynamicObject memDy = BusinessDataServiceHelper.loadSingleFromCache("bcm_currencymembertree",
                    new QFilter("model", "=", this.getModelId())
                            .and("id", "=", currencyId).toArray());
            this.cyDy = memDy;
            this.setCyObj_view(memDy);
        }
    }

    /**
     * 初始化情景<br>
     */
    private void initSceneDyOwner() {
        Long scenarioId = LongUtil.toLong(dimMemberMap.get("ScenarioId"));
        if (scenarioId > 0) {
            DynamicObject memDy = BusinessDataServiceHelper.loadSingleFromCache("bcm_scenemembertree",
                    new QFilter("model", "=", this.getModelId())
                            .and("id", "=", scenarioId).toArray());
            // The same member serves as both the data scenario and the view scenario before the
            // base initSceneDy runs.
            this.scene = memDy;
            this.scene_view = memDy;
        }
        this.initSceneDy();
    }

    /**
     * 初始化报表状态<br>
     */
    private void setReportStatusOwner() {
        // Four statuses are allowed: weaving, complete, commit and back. They are passed to the
        // base export through setReportStatus.
        List<String> status = new ArrayList<>(10);
        status.add(ReportStatusEnum.WEAVING.status());
        status.add(ReportStatusEnum.COMPLETE.status());
        status.add(ReportStatusEnum.COMMIT.status());
        status.add(ReportStatusEnum.BACK.status());
        this.setReportStatus(status);
    }

    /**
     * 导出<br>
     *
     * @param pair 参数
     */
    private Map<String, Object> doExport_Excel(ReportExportInfo pair) {
        // The streaming workbook keeps 500 rows in memory and flushes older rows to temporary
        // files. dispose in the finally block removes those files even when the export fails.
        SXSSFWorkbook workbook = new SXSSFWorkbook(500);
        try {
            List<SpreadManager> spreadModelList = new ArrayList<>(100);
            // The sheet-name map is cleared because it is shared on the instance and filled again
            // by the report init calls.
            this.sheetName2Name.clear();
            this.setCurrentFileInfo(pair);
            FileInfo fileInfo = new FileInfo(null, 0);
            fileInfo.setReportDataType(pair.getReportDataType());
            // Template numbers are taken in sorted order. Only numbers that match a loaded
            // template are kept, each added once through the break.
            List<String> numSeqListSort = this.sortTemplateSeqByNumber(tempReportInfo.getAllTemps(), pair);
            for (String str : numSeqListSort) {
                for (DynamicObject obj : tempReportInfo.getAllTemps().values()) {
                    if (obj.getString("number").equals(str)) {
                        fileInfo.getNumSeqList().add(obj.getString("number"));
                        break;
                    }
                }
            }
            // With excelfiletype "1" or "2" the loop runs over organisation ids. Any other value,
            // such as the "0" set in getExcelData, runs over the template numbers.
            for (String number : "2".equals(excelfiletype) ?
                    this.tempReportInfo.getOrgIds() :
                    "1".equals(excelfiletype) ?
                            this.tempReportInfo.getOrgIds() :
                            fileInfo.getNumSeqList()) {

                try (TraceSpan ts = Tracer.create("rpt_export", "rpt_export")) {
                    ts.addTag("count", "doExport_Excel");
                    // Each init call may return a different workbook instance, so the variable is
                    // reassigned to keep the latest one.
                    workbook = initUnWeavingReport(tempReportInfo, fileInfo, pair, null, number, workbook, spreadModelList);

                    // Weaving reports are skipped only for the work-paper page source. With the
                    // DEFAULT source set in getExcelData, both kinds are written.
                    if (ExportPageSourceEnum.WORKPAPER.getIndex() != this.getPageSourceEnum().getIndex()) {
                        workbook = initWeavingReport(tempReportInfo, fileInfo, pair, null, number, workbook, spreadModelList);
                    }
                }
            }
            // An empty file name means no report was written, for example because the organisation
            // has no assigned template or no access to the members.
            if (StringUtils.isEmpty(fileInfo.getFileName())) {
                String msg = ResManager.loadKDString("获取编制报表信息失败，可能组织未分配模板或者输入维度成员数据权限导致！",
                        "ModuleDataGeneralHelper_22", "fi-bcm-formplugin");
                throw new KDBizException(msg);
            }
            // Only the first occurrence of "filterdim" is removed from the file name.
            fileInfo.setFileName(fileInfo.getFileName().replaceFirst("filterdim", ""));
            // A sheet index of zero means no sheet was added. getExcelData then returns null
            // instead of an empty workbook.
            if (fileInfo.getSheetIndex() == 0) {
                return null;
            }
            byte[] excelFileData = this.saveToBytes(workbook);
            // The float areas are read only after all sheets are built, because the report init
            // calls fill spreadModelList.
            List<ReportSectionAreaInfo> floatArea = this.getFloatArea(spreadModelList);
            Map<String, Object> map = new LinkedHashMap<>(2);
            map.put("excelData", excelFileData);
            // The areas are serialised to a JSON string with fastjson, so the map holds only a
            // byte array and a string.
            map.put("areaData", JSON.toJSONString(floatArea));
            return map;
        } finally {
            workbook.dispose();
        }
    }

    /**
     * 获取浮动区域<br>
     *
     * @param spreadModelList list
     * @return the float area
     */
    private List<ReportSectionAreaInfo> getFloatArea(List<SpreadManager> spreadModelList) {
        // 分析浮动区域
        List<ReportSectionAreaInfo> floatAreas = new ArrayList<>(10);
        // A null or empty list yields an empty result rather than null, so callers always get a
        // list to serialise.
        if (spreadModelList == null || spreadModelList.size() == 0) {
            return floatAreas;
        }
        // Only the first spread model is read, which matches a single-template export.
        SpreadManager spreadManager = spreadModelList.get(0);
        if (spreadManager.getAreaManager() == null || spreadManager.getAreaManager().getPostionInfoSet() == null) {
            return floatAreas;
        }
        for (PositionInfo p : spreadManager.getAreaManager().getPostionInfoSet()) {
            if (p == null) {
                continue;
            }
            List<String> basePoints = new ArrayList<>(100);
            // Each floating data range becomes its range string. The original range and the
            // current range are kept next to it for comparison.
            for (RangeModel rangeModel : p.getFloatDataArea()) {
                basePoints.add(rangeModel.getAreaRangeStr());
            }
            ReportSectionAreaInfo areaInfo = new ReportSectionAreaInfo();
            areaInfo.setOriginalArea(p.getOriginalAreaRange());
            areaInfo.setArea(p.getAreaRange());
            areaInfo.setFloatAreas(basePoints);
            floatAreas.add(areaInfo);
        }
        return floatAreas;
    }

    /**
     * 转换成byte数组导出<br>
     *
     * @param workbook 参数
     * @return byte [ ]
     */
    private byte[] saveToBytes(final SXSSFWorkbook workbook) {
        // Writing fully to memory means the whole file is held as a byte array; on an IOException
        // the warning is logged and an exception is thrown.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            // Writing to the in-memory stream is the only step that can fail here. Any IOException
            // is logged and the method ends with the exception at its last line.
            workbook.write(out);
            return out.toByteArray();
        } catch (IOException ex) {
            log.warn(ThrowableHelper.generateFirstThreadCauseMessageInfo(ex, 20));
        } finally {
            try {
                // Closing a ByteArrayOutputStream has no effect on its bytes, so the returned
                // array stays valid.
                if (out != null) {
                    out.close();
                }
                if (workbook != null) {
                    try {
                        // The workbook is disposed and closed here, before doExport_Excel's own
                        // finally block disposes it again.
                        workbook.dispose();
                        workbook.close();
                    } catch (IOException e) {
                        log.warn("导saveToBytes IOException:" + e);
                    }
                }
            } catch (IOException e) {
                log.warn(ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 20));
            }
        }
        // Reached only when the write failed, because a successful write returns from inside the
        // try.
        throw new IllegalStateException("workbook write failed");
    }

    /**
     * 克隆<br>
     *
     * @throws CloneNotSupportedException 异常
     */
    @Override
    protected Object clone() throws CloneNotSupportedException {
        // Delegates to Object.clone, which throws CloneNotSupportedException unless the class
        // hierarchy implements Cloneable. The result is a shallow copy that shares the member maps
        // and selections.
        return super.clone();
    }
}
