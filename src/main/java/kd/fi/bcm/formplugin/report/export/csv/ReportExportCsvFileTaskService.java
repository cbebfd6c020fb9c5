/*
 * Exports consolidated report data as CSV files plus one XML descriptor, driven by a scheme's
 * sheet mappings and cell mappings. doExport_Excels stamps a run time, loads dimension and enum
 * data, sheet mappings and cell mappings, then hands each template version that has a mapping and
 * a matching XML element to doExport_Excel. doExport_Excel writes one CSV per base table, per
 * subtable that has a mapped float area, or per data file. createCsvFile gathers the lines for
 * each data type, organisation and period through the inherited spread and value helpers, and
 * formats them with buildSaveData for either fixed cells or float areas. Each written file is
 * uploaded to the temp cache and recorded in exportFileInfo, which doExport_Xml later writes into
 * the XML, so doExport_Excels must run before doExport_Xml.
 */
package kd.fi.bcm.formplugin.report.export.csv;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.fi.bcm.business.scheme.SchemeContext;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.util.TemplateUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.integration.ExportFileRuleEnum;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.Point;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.common.util.SpreadAreaUtil;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.intergration.scheme.handle.CellMappingHandle;
import kd.fi.bcm.formplugin.model.transfer.core.TransferSerializeUtils;
import kd.fi.bcm.formplugin.report.NewReportMultiExportService;
import kd.fi.bcm.formplugin.report.ReportDataSelectScheme;
import kd.fi.bcm.formplugin.report.ReportMultiExportService;
import kd.fi.bcm.formplugin.report.export.BuildSheetContext;
import kd.fi.bcm.formplugin.report.export.FYPeriodPair;
import kd.fi.bcm.formplugin.report.export.FileInfo;
import kd.fi.bcm.formplugin.report.export.JqExportXMLOperator;
import kd.fi.bcm.formplugin.report.export.ReportExportInfo;
import kd.fi.bcm.formplugin.report.export.SheetInfo;
import kd.fi.bcm.formplugin.report.export.TempReportInfo;
import kd.fi.bcm.formplugin.report.floatreport.AutoFloatUtil;
import kd.fi.bcm.formplugin.report.multi.ModelDataProvider;
import kd.fi.bcm.formplugin.report.util.ReportDataSchemeUtil;
import kd.fi.bcm.spread.common.util.DateTimeUtils;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInnerLineInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.DynaMembScopeInfo;
import kd.fi.bcm.spread.domain.view.builder.extend.ExtendInfo;
import kd.fi.bcm.spread.model.DimMember;
import kd.fi.bcm.spread.model.Dimension;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.dom4j.Element;

/**
 * 报表导出为CSV文件及XML描述文件
 */
public class ReportExportCsvFileTaskService extends NewReportMultiExportService {
    /**
     * Fourteen-digit run stamp set by buildExecTime; the zip name, every CSV name and the XML name
     * share it, so all files of one run carry the same stamp.
     */
    private String time;
    /**
     * Cell mapping row (sheetmappingid, mappingjson) keyed by sheet mapping id, filled once per
     * run by buildCellMapping; if two rows share an id, the one read last wins.
     */
    private final Map<Long, DynamicObject> sheetCellMapping = new HashMap<>(16);
    /**
     * Report code to (table code to CSV file name), filled by createCsvFile only for files that
     * were actually written, and read by doExport_Xml when it builds the XML.
     */
    private final Map<String, Map<String, String>> exportFileInfo = new HashMap<>(16);
    /**
     * Full dimension numbers of the current model, used to decide whether a group-setting field or
     * a custom-area column is a dimension (read member numbers) or a plain attribute (read cell
     * text or enum values).
     */
    private Collection<String> dimensions;
    /**
     * Enum value id, as text, to enum value for the model's Extends dimension; stays empty when
     * the model has no such dimension, and then non-dimension group fields get no members.
     */
    private final Map<String, Object> enumValueMap = new HashMap<>(16);

    /**
     * 生成执行时间,用于xml内文件名
     */
    private void buildExecTime() {
        // applyPattern replaces the locale's date pattern, so the output is always 14 digits
        // (year, month, day, hour, minute, second); getFileName relies on that length when it
        // replaces a stamp in data file names.
        SimpleDateFormat df = (SimpleDateFormat) DateFormat.getDateInstance();
        df.applyPattern("yyyyMMddHHmmss");
        this.time = df.format(TimeServiceHelper.now());
    }

    /**
     * 构造维度信息：（普通属性替换枚举名称，list存储模型所有维度）
     */
    private void buildDimensionInfo() {
        // The short-number map's values are the full dimension numbers; only those values are
        // kept, since group settings and custom-area columns name dimensions by full number.
        String modelNum = MemberReader.findModelNumberById(getModelId());
        dimensions = MemberReader.getDimensionShortNumber2NumberMap(modelNum).values();
        // Finds the extension dimension numbered Extends in this model; its enum values are what
        // plain attribute fields in group settings refer to by id.
        QFBuilder builder = new QFBuilder("number", "=", "Extends");
        builder.add("model", "=", this.getModelId());
        DynamicObject extendsDim = QueryServiceHelper.queryOne("bcm_dimension_ext", "id", builder.toArray());
        if (extendsDim != null) {
            Long extendsDimId = extendsDim.getLong("id");
            builder = new QFBuilder("dimension", "=", extendsDimId);
            DynamicObjectCollection enumValues = QueryServiceHelper.query("bcm_enumvalue", "id,enumvalue", builder.toArray());
            for (DynamicObject obj : enumValues) {
                // Keys are stored as strings because getGroupSetting looks them up with ids split
                // out of a text list.
                enumValueMap.put(obj.getString("id"), obj.get("enumvalue"));
            }
        }

    }

    /**
     * 获取map<模板number,List<sheet映射>>
     *
     * @return 按模板编码分组的已映射且生效的sheet映射
     */
    private Map<String, List<DynamicObject>> querySheetMap() {
        // Only mappings of this scheme that are both mapped and in effect are exported; everything
        // else never reaches doExport_Excel.
        QFilter qf = new QFilter("scheme", "=", isSchemeId);
        qf.and("mappingstatus", "=", "1");
        qf.and("effectstatus", "=", "1");
        DynamicObjectCollection sheetMapping = QueryServiceHelper.query("bcm_issheetmapping", "id,sheetname,mappingstatus,effectstatus," +
                        "template,template.number,template.versionnumber,floatmapping",
                new QFilter[]{qf}
        );
        Map<String, List<DynamicObject>> sheetMap = new HashMap<>(sheetMapping.size());
        for (DynamicObject object : sheetMapping) {
            String template = object.getString("template.number");
            // Several template versions can share one template number, so mappings are grouped by
            // number and findMapping later picks the one whose version matches.
            sheetMap.computeIfAbsent(template, l -> new ArrayList<>());
            List<DynamicObject> mappings = sheetMap.get(template);
            mappings.add(object);
        }
        return sheetMap;
    }

    /**
     * 查询模板对应的sheet
     *
     * @param mappings 该模板编码下的sheet映射
     * @param version  版本
     * @return 与模板版本一致的sheet映射
     */
    private DynamicObject findMapping(List<DynamicObject> mappings, String version) {
        // A template number without any mapping yields null and the caller skips it; among
        // mappings, the first whose version number equals the given version exactly is returned.
        if (mappings == null) {
            return null;
        }
        for (DynamicObject mapping : mappings) {
            if (version.equals(mapping.getString("template.versionnumber"))) {
                return mapping;
            }
        }
        return null;
    }

    /**
     * 按sheet映射id缓存单元格映射设置
     */
    private void buildCellMapping() {
        // One query for the whole scheme, cached by sheet mapping id, so doExport_Excel does not
        // query per sheet.
        QFBuilder builder = new QFBuilder("scheme", "=", isSchemeId);
        DynamicObjectCollection mappings = QueryServiceHelper.query("bcm_iscellmappingdata", "sheetmappingid,mappingjson", builder.toArray());
        for (DynamicObject obj : mappings) {
            sheetCellMapping.put(obj.getLong("sheetmappingid"), obj);
        }
    }

    /**
     * Writes the XML descriptor after the CSVs: the scheme's XML attachment serves as the base,
     * createXML fills in the report and table to file-name pairs from exportFileInfo, and the
     * result is uploaded like the CSVs, so the returned fileUrls holds the CSV URLs followed by
     * the XML URL.
     */
    @Override
    public List<String> doExport_Xml() {
        //获取导出CSV方案的配置文件附件
        String xmlUrl = CellMappingHandle.getXmlAttachment(this.isSchemeId);
        // Reuses the stamp set by doExport_Excels, so the XML name carries the same run time as
        // the CSV names it lists.
        String xmlFileName = String.format("--%s.Xml", this.time);
        log.info("ReportExportCsvFileTaskService-exportFileInfo: " + JSONObject.toJSONString(exportFileInfo));
        File xmlFile = JqExportXMLOperator.createXML(xmlUrl, xmlFileName, exportFileInfo);
        uploadFile(xmlFile);
        return this.fileUrls;
    }


    /**
     * Runs the CSV export: the set-up calls must come first because getFileName, getGroupSetting
     * and doExport_Excel read the stamp, dimensions, enum values and cell mappings they fill.
     */
    @Override
    public List<String> doExport_Excels() {
        try {
            //生成执行时间，用于文件名内时间戳标记
            buildExecTime();
            //构造维度中枚举信息，用于报表内枚举类型数据还原
            buildDimensionInfo();

            //获取模板对应的sheetName,用于匹配xmlUrl各sheet内标题名称
            Map<String, List<DynamicObject>> sheetMap = querySheetMap();

            //构造单元格维度、浮动设置等信息
            buildCellMapping();

            //压缩包名称
            zipFileName = String.format("--%s", this.time);

            //获取XML文件
            String xmlUrl = CellMappingHandle.getXmlAttachment(this.isSchemeId);

            //解析XMl文档
            Map<String, Element> exportTable = JqExportXMLOperator.getReportElement(xmlUrl);

            //获取待导出模板
            Map<Object, DynamicObject> templateInfo = tempReportInfo.getAllTemps();

            //获取符合条件的模板版本
            Set<Long> templateIds = templateInfo.keySet().stream().map(id -> (Long) id).collect(Collectors.toSet());
            // Resolves each requested template to the version valid at the start year and period;
            // the result maps source id to the resolved template id.
            Map<Long, Long> id2Right = TemplateUtil.getRightTplIdByVersioned(getModelId(), startYear.getLong("id"), startPeriod.getLong("id"), templateIds);


            for (DynamicObject template : templateInfo.values()) {
                // A template is exported only when its own id is one of the resolved ids, so older
                // or newer versions of the same template are skipped.
                if (!id2Right.containsValue(template.getLong("id"))) {
                    continue;
                }
                String number = template.getString("number");
                List<DynamicObject> mappings = sheetMap.get(number);
                DynamicObject mapping = findMapping(mappings, template.getString("versionnumber"));
                if (mapping == null) {
                    continue;
                }
                //获取Sheet集成单元格配置
                String sheet = mapping.getString("sheetname").toLowerCase(Locale.ENGLISH);
                long sheetMappingId = mapping.getLong("id");
                String floatMapping = mapping.getString("floatmapping");

                // Only sheet mappings whose name matches a report element of the XML are exported;
                // mapped sheets with no XML counterpart are skipped silently.
                if (StringUtils.isNotEmpty(sheet) && exportTable.containsKey(sheet)) {
                    Element report = exportTable.get(sheet);
                    doExport_Excel(report, template, sheetMappingId, floatMapping);
                }
            }
        } catch (Exception e) {
            // Any failure is logged with a trimmed cause trace and rethrown unchecked, which ends
            // the whole export; the finally block still reports progress.
            log.warn(getClass().toString() + ":" + ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 30));
            throw new RuntimeException(e);
        } finally {
            // Progress is closed out on success and on failure alike: completed sheets are set to
            // the total size when export info exists, and the consumer always receives 100.
            if (tempReportInfo == null) {
                if (getTaskConsumer() != null) {
                    getTaskConsumer().accept(100);
                }
            } else {
                this.setCompleteSheet(new AtomicInteger(tempReportInfo.getSize()));
            }
            if (getTaskConsumer() != null) {
                getTaskConsumer().accept(100);
            }
        }
        return this.fileUrls;
    }

    /**
     * 导出CSV文件
     */
    public void doExport_Excel(Element element, DynamicObject template, long sheetMappingId, String floatMapping) {
        // Uses the cell mapping cached by buildCellMapping for this sheet mapping; its JSON
        // becomes a map whose keys data, floatArea and groupSetting drive all later line building.
        DynamicObject cellMapping = sheetCellMapping.get(sheetMappingId);
        Map<String, JSONArray> cellMap = getCellMap(cellMapping.getString("mappingjson"));
        String reportCode = element.attributeValue("code");
        boolean isReport = isReportElement(element);
        // A report element yields one CSV for its base table (fixed cells, no float area) plus one
        // per subtable; any other element yields a single CSV named after its datafile attribute.
        if (isReport) {
            Element baseTable = element.element("basetable");
            if (baseTable != null) {
                String fileName = getFileName(true, baseTable.attributeValue("code"));
                createCsvFile(true, fileName, reportCode, baseTable, template, cellMap, null);
            }
            Iterator<Element> subTableIterator = element.elementIterator("subtable");
            while (subTableIterator.hasNext()) {
                Element subTable = subTableIterator.next();
                String code = subTable.attributeValue("code");
                // A subtable gets a file only when the sheet's float mapping names an area for its
                // code; only the first matching area is used.
                List<String> floatAreas = findArea(code, floatMapping);
                if (!floatAreas.isEmpty()) {
                    String fileName = getFileName(true, code);
                    createCsvFile(true, fileName, reportCode, subTable, template, cellMap, floatAreas.get(0));
                }
            }
        } else {
            String fileName = getFileName(false, element.attributeValue("datafile"));
            createCsvFile(false, fileName, reportCode, element, template, cellMap, null);
        }
    }

    private boolean isReportElement(Element report) {
        String name = report.getName();
        return "report".equals(name);
    }


    /**
     * Report tables are named "-code-stamp.csv"; data files keep their configured name with the
     * first run of 14 digits replaced by this run's stamp, and a name without such a run is kept
     * as is.
     */
    private String getFileName(boolean isReport, String code) {
        String csvFileName;
        if (isReport) {
            csvFileName = String.format("-%1$s-%2$s.csv", code, this.time);
        } else {
            csvFileName = code.replaceFirst("[0-9]{14}", this.time);
        }
        return csvFileName;
    }

    /**
     * floatMapping holds entries separated by ";", each an area and a table code joined by a
     * full-width colon; an entry matches when it contains the subtable code anywhere. Example:
     * "B5:F9：T1;B12:F20：T2" with code "T2" gives ["B12:F20"], while code "T1" would also match an
     * entry for "T12".
     */
    private List<String> findArea(String subTableCode, String floatMapping) {
        List<String> result = new ArrayList<>(10);
        if (StringUtils.isEmpty(floatMapping)) {
            return result;
        }
        String[] areas = floatMapping.split(";");
        for (String area : areas) {
            if (area.contains(subTableCode)) {
                result.add(area.split("：")[0]);
            }
        }
        return result;
    }

    @Override
    protected Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    /**
     * 输出CSV文件，上传到缓存并添加到fileUrls，同时记录表编码与文件名的对应关系
     *
     * @param fileName CSV文件名
     * @param table    XML中的表节点
     */
    private void createCsvFile(boolean isReport, String fileName, String reportCode, Element table, DynamicObject template,
                               Map<String, JSONArray> cellMapping, String floatArea) {
        // Builds all lines for one table across every report data type and export info, then
        // writes them as one GBK CSV; the columns of the XML table decide the field order.
        String tableCode = table.attributeValue("code");
        List<Element> columns = table.elements("column");
        String templateId = template.getString("id");
        List<String> data = new ArrayList<>(10);
        // The data selection scheme is loaded once per file and then searched by each report data
        // type number.
        ReportDataSelectScheme rdss = ReportDataSchemeUtil.getReportDataSelectScheme(new SchemeContext(getModelId()), "2");
        // Each report data type is exported only for its own organisations, so the same export
        // info is filtered again for every data type.
        for (Map.Entry<String, Set<String>> entry : reportData2OrgMap.entrySet()) {
            String reportDataType = entry.getKey();
            Map<String, DynamicObject> reportData = rdss.searchSchemeByNumber(reportDataType);
            Set<String> orgIds = entry.getValue();
            for (ReportExportInfo pair : tempReportInfo.getExportInfos()) {
                // Works on copies of the unwoven list and woven map so that filterExportInfo's
                // removals do not shrink the shared export info used for other tables and data
                // types.
                ReportExportInfo newPair = new ReportExportInfo(new ArrayList<>(pair.getUnweavings()),
                        new HashMap<>(pair.getWeavings()),
                        pair.getFilterAnalyiers());
                filterExportInfo(newPair, templateId, orgIds);
                // Nothing of this template or these organisations is left, so no spread model is
                // built for this export info.
                if (newPair.getUnWeavingSize() == 0 && newPair.getWeavingSize() == 0) {
                    continue;
                }
                newPair.setReportDataType(reportDataType);
                // The inherited fields set here (dimension items, process, audit trail, currency)
                // are shared state read by the spread and value helpers for the whole data type; a
                // scheme without a Currency entry keeps the previously set currency.
                setDimNum2Items(reportData);

                processMap.clear();
                DynamicObject process = reportData.get("Process");
                processMap.put(process.getString("number"), process);
                this.process = process;
                this.audittrial = reportData.get("AuditTrail");
                if (reportData.get("Currency") != null) {
                    this.cyDy = reportData.get("Currency");
                }

                // A new file context and sheet name map per export info keep sheet naming and
                // flags from leaking between export infos.
                this.fileContext = new FileContext();
                this.sheetName2Name = HashMultimap.create();
                //初始化信息
                FileInfo fileInfo = new FileInfo(null, 0);
                fileInfo.setReportDataType(newPair.getReportDataType());
                List<String> row = initUnWeavingReport(isReport, tempReportInfo, fileInfo, newPair, template.getString("number"),
                        cellMapping, columns, reportDataType, floatArea);
                data.addAll(row);
                row = initWeavingReport(isReport, tempReportInfo, fileInfo, newPair, template.getString("number"),
                        cellMapping, columns, reportDataType, floatArea);
                data.addAll(row);
            }
        }
        // A table with no lines, or only empty lines, writes no file and gets no exportFileInfo
        // entry, so the XML does not list it.
        if (data.isEmpty() || data.stream().allMatch(StringUtils::isEmpty)) {
            return;
        }
        // getName drops any directory part of the configured name, so the file is created in the
        // working directory and removed again by uploadFile.
        File csvFile = new File(FilenameUtils.getName(fileName));
        TransferSerializeUtils.writeDataToFileWithGBK(csvFile, data);
        uploadFile(csvFile);
        // The table code is recorded under the report code only after a successful upload; a
        // second file for the same table code replaces the earlier name.
        this.exportFileInfo.computeIfAbsent(reportCode, k -> new HashMap<>(16));
        Map<String, String> table2FileMap = this.exportFileInfo.get(reportCode);
        table2FileMap.put(tableCode, fileName);
    }

    /**
     * 过滤pair，除去不属于当前模板或组织范围的内容
     *
     * @param pair       ReportExportInfo
     * @param templateId 模板id
     * @param orgIds     组织id集合
     */
    private void filterExportInfo(ReportExportInfo pair, String templateId, Set<String> orgIds) {
        // Keys are "|"-separated with the organisation id in the third field; a key is kept only
        // if it contains the template id as a substring and its organisation is in orgIds.
        // Example: key "x|123|456" with template id "12" and orgIds {456} is kept, because "12"
        // occurs inside "123".
        if (pair.getUnweavings() != null) {
            Iterator<String> iterator = pair.getUnweavings().iterator();
            while (iterator.hasNext()) {
                String str = iterator.next();
                if (!str.contains(templateId)) {
                    iterator.remove();
                } else {
                    //校验组织
                    String[] info = str.split("\\|");
                    if (!orgIds.contains(info[2])) {
                        iterator.remove();
                    }
                }
            }
        }
        if (pair.getWeavings() != null) {
            Iterator<String> iterator = pair.getWeavings().keySet().iterator();
            while (iterator.hasNext()) {
                String str = iterator.next();
                if (!str.contains(templateId)) {
                    iterator.remove();
                } else {
                    //校验组织
                    String[] info = str.split("\\|");
                    if (!orgIds.contains(info[2])) {
                        iterator.remove();
                    }
                }
            }
        }
    }

    /**
     * 导出未编织的报表
     */
    public List<String> initUnWeavingReport(boolean isReportCsv,
                                            TempReportInfo tempReportInfo, FileInfo fileInfo, ReportExportInfo reportExportInfo,
                                            String number, Map<String, JSONArray> cellMapping,
                                            List<Element> columns, String reportDataType, String floatArea) {
        // Builds lines for keys that have no stored float record: each key is resolved to a
        // template version, organisation and period, a spread model is built from the template
        // alone, and its values are turned into lines by buildSaveData.
        List<String> result = new ArrayList<>(16);
        // Nothing is produced when the file context is not set to export unwoven reports.
        if (!fileContext.isUnweave() || reportExportInfo.getUnweavings() == null) {
            return result;
        }
        for (String notExitReportkey : reportExportInfo.getUnweavings()) {
            KeyParamProvider keyProvider = new KeyParamProvider(notExitReportkey);
            String tempid = keyProvider.getTempId();
            long orgid = Long.parseLong(keyProvider.getOrgId());

            // The template map is keyed by Long, so the text id from the key is converted before
            // the lookup.
            DynamicObject tempDy = tempReportInfo.getAllTemps().get(Long.valueOf(tempid));
            FYPeriodPair currenctfp = getFyPeriodPair(fyPeriodPairs, tempReportInfo, fileInfo, number, keyProvider.getStrs(), tempDy);
            if (currenctfp == null) {
                continue;
            }
            // srcTmp2RightId maps (period key, source template) to the resolved template; when no
            // entry exists the key is still accepted if the template itself is one of the resolved
            // templates for that period, otherwise it is skipped.
            Long rightTempId = srcTmp2RightId.get(currenctfp.getKey(), Long.valueOf(tempid));
            if (rightTempId == null) {
                if (!srcTmp2RightId.row(currenctfp.getKey()).containsValue(Long.valueOf(tempid))) {
                    continue;
                } else {
                    rightTempId = Long.valueOf(tempid);
                }
            }
            //获取模板，组织信息
            TemplateModel temp = ModelDataProvider.getTemplateModel(rightTempId);
            DynamicObject currentOrg = tempReportInfo.getId2OrgDys().get(orgid);
            //设置当前进程
            initProcessMember(currentOrg, processMap);
            //设置按维度保存标识
            fileContext.setSaveByDim(temp.isSaveByDim());
            // The unwoven path builds the sheet context from genAbsoluteDynamicObject, while the
            // woven path uses genDynamicObject.
            BuildSheetContext buildSheetContext = new BuildSheetContext(fileInfo, number, temp.genAbsoluteDynamicObject(), currenctfp, currentOrg);
            SheetInfo sheetInfo = getSheetInfo(tempReportInfo, fileInfo, buildSheetContext);

            // Both head fields depend on the organisation's mapping for this data type; see
            // buildRowHeadValue for the null case.
            String rowHeadValue = buildRowHeadValue(currentOrg.getString("number"), reportDataType,
                    currenctfp.getFy().getString("number"), currenctfp.getPeriod().getString("number"), isReportCsv);
            if (rowHeadValue == null) {
                noEffectiveOrg.add(currentOrg.getString("name"));
                continue;
            }
            try {

                SpreadManager spreadModel = getSpreadManager(temp, currenctfp, currentOrg, null);
                boolean isFilterTemp = false;
                for (ReportExportInfo.FilterDomainAnalyier filterAnalyier : reportExportInfo.getFilterAnalyiers()) {
                    // A filter analyser applies when its template id or number matches; each of
                    // its filter combinations gets a fresh spread model, so filters from one
                    // combination never carry into the next.
                    if (filterAnalyier.getTemplateid() == temp.getId() || filterAnalyier.getTempNum().equals(temp.getNumber())) {
                        for (List<JSONObject> filters : filterAnalyier.fitlers) {
                            spreadModel = getSpreadManager(temp, currenctfp, currentOrg, null);
                            fileContext.setReport(false);
                            // The inherited isReport flag and the file context are switched to
                            // non-report for filtered sheets before values are read.
                            isReport = false;
                            StringBuilder sb = new StringBuilder();
                            for (JSONObject membObj : filters) {
                                JSONObject dimObj = membObj.getJSONObject("dim");

                                sb.append(dimObj.getString("name"));
                                sb.append(":");

                                Dimension dim = new Dimension(dimObj.getString("name"), dimObj.getString("number"), "");
                                DimMember dimMember = new DimMember(membObj.getString("name"), membObj.getString("number"), "", dim);
                                dimMember.setId(membObj.getLong("id"));

                                dim.addMember(dimMember);

                                sb.append(membObj.getString("name"));
                                sb.append(";");
                                spreadModel.getFilter().changeFilterDim(dim, spreadModel);
                            }

                            // The "filterdim" placeholder in the sheet name becomes "dim:member;"
                            // for each filter. Example: "S-filterdim" with one filter on dimension
                            // Entity, member Org1 becomes "S-Entity:Org1;".
                            sheetInfo.setReal_sheetName(sheetInfo.getSheetName().replaceFirst("filterdim", sb.toString()));

                            Pair<List<Map<String, Object>>, List<Map<String, Object>>> cellValues;
                            // isKeepSomeSetting selects the overload that also takes a stored
                            // record; here there is none, so null is passed.
                            if (isKeepSomeSetting()) {
                                cellValues = getOlapValue(spreadModel, temp, currenctfp, currentOrg, null, sheetInfo, null);
                            } else {
                                cellValues = getOlapValue(spreadModel, temp, currenctfp, currentOrg, null, sheetInfo);
                            }
                            result.addAll(buildSaveData(spreadModel, rowHeadValue, cellValues, cellMapping, columns, floatArea));
                            isFilterTemp = true;
                            sheetInfo.setIndex(sheetInfo.getIndex() + 1);
                            // The per-template count is unboxed before adding one, so the map must
                            // already hold a count for this template number.
                            fileInfo.getNum2IndexCounts().put(number, fileInfo.getNum2IndexCounts().get(number) + 1);
                            fileInfo.setSheetIndex(fileInfo.getSheetIndex() + 1);
                        }
                    }
                }
                // The placeholder is removed for the unfiltered sheet name.
                sheetInfo.setReal_sheetName(sheetInfo.getSheetName().replaceFirst("filterdim", ""));
                // The unfiltered values are read only when no filter combination ran, so a
                // filtered template never also produces an unfiltered line.
                if (!isFilterTemp) {
                    Pair<List<Map<String, Object>>, List<Map<String, Object>>> cellValues;
                    if (isKeepSomeSetting()) {
                        cellValues = getOlapValue(spreadModel, temp, currenctfp, currentOrg, null, sheetInfo, null);
                    } else {
                        cellValues = getOlapValue(spreadModel, temp, currenctfp, currentOrg, null, sheetInfo);
                    }
                    result.addAll(buildSaveData(spreadModel, rowHeadValue, cellValues, cellMapping, columns, floatArea));
                    fileInfo.getNum2IndexCounts().put(number, fileInfo.getNum2IndexCounts().get(number) + 1);
                    fileInfo.setSheetIndex(fileInfo.getSheetIndex() + 1);
                }

            } catch (Exception e) {
                // Any failure for one key is logged and rethrown, which stops the whole table and,
                // through doExport_Excels, the whole export.
                log.error("ReportExportCsvFileTaskService-initUnWeavingReport: " + e.getMessage());
                throw new RuntimeException(e);
            }
            // Progress is reported once per key, after the key's lines are built or it is skipped
            // by an exception-free path.
            dealProgress();
        }
        return result;
    }


    /**
     * Builds lines for keys that have a stored float record: same resolution as
     * initUnWeavingReport, but the record may seed the spread model and is passed to the value
     * reader, and no unweave check applies.
     */
    public List<String> initWeavingReport(boolean isReportCsv, TempReportInfo tempReportInfo, FileInfo fileInfo,
                                          ReportExportInfo reportExportInfo, String number,
                                          Map<String, JSONArray> cellMapping, List<Element> columns,
                                          String reportDataType, String floatArea) {
        List<String> result = new ArrayList<>();
        if (reportExportInfo.getWeavings() == null) {
            return result;
        }
        for (Map.Entry<String, DynamicObject> entry : reportExportInfo.getWeavings().entrySet()) {
            KeyParamProvider keyProvider = new KeyParamProvider(entry.getKey());
            String tempid = keyProvider.getTempId();
            long orgid = Long.parseLong(keyProvider.getOrgId());

            DynamicObject tempDy = tempReportInfo.getAllTemps().get(Long.valueOf(tempid));
            FYPeriodPair currenctfp = getFyPeriodPair(fyPeriodPairs, tempReportInfo, fileInfo, number, keyProvider.getStrs(), tempDy);
            if (currenctfp == null) {
                continue;
            }
            Long rightTempId = srcTmp2RightId.get(currenctfp.getKey(), Long.valueOf(tempid));
            if (rightTempId == null) {
                if (!srcTmp2RightId.row(currenctfp.getKey()).containsValue(Long.valueOf(tempid))) {
                    continue;
                } else {
                    rightTempId = Long.valueOf(tempid);
                }
            }
            TemplateModel temp = ModelDataProvider.getTemplateModel(rightTempId);

            // Loads the stored float record for this template by the woven entry's id, with its
            // spread JSON, data and modify time.
            DynamicObject currentreport = AutoFloatUtil.getAlternateFloatRecord(
                    temp, entry.getValue().getLong("id"), "id,spreadjson,data,modifytime");

            DynamicObject report = currentreport;
            // Only source style "1" seeds the spread model with the stored record; otherwise the
            // model is built from the template, while currentreport is still passed to the
            // keep-setting value reader.
            if (!"1".equals(getSourcestyle())) {
                report = null;
            }

            DynamicObject currentOrg = tempReportInfo.getId2OrgDys().get(orgid);
            //设置当前进程
            initProcessMember(currentOrg, processMap);
            // The woven path marks the context as report; filter combinations switch it off and
            // the end of each key resets it.
            fileContext.setReport(true);
            isReport = true;
            //设置按维度保存标识
            fileContext.setSaveByDim(temp.isSaveByDim());
            BuildSheetContext buildSheetContext = new BuildSheetContext(fileInfo, number, temp.genDynamicObject(), currenctfp, currentOrg);
            SheetInfo sheetInfo = getSheetInfo(tempReportInfo, fileInfo, buildSheetContext);

            String rowHeadValue = buildRowHeadValue(currentOrg.getString("number"), reportDataType,
                    currenctfp.getFy().getString("number"), currenctfp.getPeriod().getString("number"), isReportCsv);
            if (rowHeadValue == null) {
                noEffectiveOrg.add(currentOrg.getString("name"));
                continue;
            }
            try {
                SpreadManager spreadModel = getSpreadManager(temp, currenctfp, currentOrg, report);
                boolean isFilterTemp = false;
                for (ReportExportInfo.FilterDomainAnalyier filterAnalyier : reportExportInfo.getFilterAnalyiers()) {
                    if (filterAnalyier.getTemplateid() == (temp.getId()) || filterAnalyier.getTempNum().equals(temp.getNumber())) {
                        for (List<JSONObject> filters : filterAnalyier.fitlers) {
                            // Filtered sheets always start from a spread model without the stored
                            // record, even when the unfiltered model was seeded with it.
                            spreadModel = getSpreadManager(temp, currenctfp, currentOrg, null);
                            fileContext.setReport(false);
                            isReport = false;
                            StringBuilder sb = new StringBuilder();
                            for (JSONObject membObj : filters) {
                                JSONObject dimObj = membObj.getJSONObject("dim");

                                sb.append(dimObj.getString("name"));
                                sb.append(":");

                                Dimension dim = new Dimension(dimObj.getString("name"), dimObj.getString("number"), "");
                                DimMember dimMember = new DimMember(membObj.getString("name"), membObj.getString("number"), "", dim);
                                dimMember.setId(membObj.getLong("id"));

                                dim.addMember(dimMember);

                                sb.append(membObj.getString("name"));
                                sb.append(";");
                                spreadModel.getFilter().changeFilterDim(dim, spreadModel);
                            }

                            sheetInfo.setReal_sheetName(sheetInfo.getSheetName().replaceFirst("filterdim", sb.toString()));

                            Pair<List<Map<String, Object>>, List<Map<String, Object>>> cellValues;
                            if (isKeepSomeSetting()) {
                                cellValues = getOlapValue(spreadModel, temp, currenctfp, currentOrg, report, sheetInfo, currentreport);
                            } else {
                                cellValues = getOlapValue(spreadModel, temp, currenctfp, currentOrg, report, sheetInfo);
                            }
                            result.addAll(buildSaveData(spreadModel, rowHeadValue, cellValues, cellMapping, columns, floatArea));
                            isFilterTemp = true;
                            fileInfo.getNum2IndexCounts().put(number, fileInfo.getNum2IndexCounts().get(number) + 1);
                            fileInfo.setSheetIndex(fileInfo.getSheetIndex() + 1);
                        }
                    }
                }
                sheetInfo.setReal_sheetName(sheetInfo.getSheetName().replaceFirst("filterdim", ""));
                if (!isFilterTemp) {
                    Pair<List<Map<String, Object>>, List<Map<String, Object>>> cellValues;
                    if (isKeepSomeSetting()) {
                        cellValues = getOlapValue(spreadModel, temp, currenctfp, currentOrg, report, sheetInfo, currentreport);
                    } else {
                        cellValues = getOlapValue(spreadModel, temp, currenctfp, currentOrg, report, sheetInfo);
                    }
                    spreadModel.getAreaManager().getPostionInfoSet();
                    result.addAll(buildSaveData(spreadModel, rowHeadValue, cellValues, cellMapping, columns, floatArea));
                    fileInfo.getNum2IndexCounts().put(number, fileInfo.getNum2IndexCounts().get(number) + 1);
                    fileInfo.setSheetIndex(fileInfo.getSheetIndex() + 1);
                }
            } catch (Exception e) {
                log.error("ReportExportCsvFileTaskService-initWeavingReport: " + e.getMessage());
                throw new RuntimeException(e);
            }
            // Report flag and top-sort flag are reset after each key so the next key starts from
            // the defaults.
            fileContext.setReport(false);
            this.hasTopSort = false;
            dealProgress();
        }
        return result;
    }

    /**
     * The mapping JSON is read as a raw map whose values are used as JSON arrays: data holds g_
     * and f_ cell mapping groups, floatArea lists areas by position, groupSetting holds grouping
     * rules.
     */
    private Map<String, JSONArray> getCellMap(String mappingjson) {
        return ObjectSerialUtil.parseObject(mappingjson, Map.class);
    }

    /**
     * Lists every float area of the model as (row float, current range, original range); custom
     * extend areas count as row floats, and a base point is a row float when its direction is 2.
     */
    private List<Tuple<Boolean, String, String>> getFloatAreaRangeList(SpreadManager sm) {
        List<Tuple<Boolean, String, String>> result = new ArrayList<>(10);
        Set<PositionInfo> positionInfos = sm.getAreaManager().getPostionInfoSet();
        for (PositionInfo p : positionInfos) {
            if (p.getExtendInfo() != null) {
                result.add(Tuple.create(true, p.getAreaRange(), p.getOriginalAreaRange()));
            } else {
                for (BasePointInfo base : p.getBasePoints()) {
                    result.add(Tuple.create(base.getDirect() == 2, base.getDynaRange(), base.getOriginalDynaRange()));
                }
            }
        }
        return result;
    }

    /**
     * Matches floatArea against each area's original (design-time) range and returns the area's
     * source (ExtendInfo or BasePointInfo) with its current, expanded range; the first match wins
     * and no match gives null.
     */
    private Pair<Object, RangeModel> findFloatRange(SpreadManager sm, String floatArea) {
        if (StringUtils.isEmpty(floatArea)) {
            return null;
        }
        Set<PositionInfo> positionInfos = sm.getAreaManager().getPostionInfoSet();
        for (PositionInfo positionInfo : positionInfos) {
            if (positionInfo.getExtendInfo() != null) {
                if (floatArea.equals(positionInfo.getOriginalAreaRange())) {
                    RangeModel range = SpreadAreaUtil.getRangModel(positionInfo.getAreaRange());
                    return Pair.onePair(positionInfo.getExtendInfo(), range);
                }
                continue;
            }
            for (BasePointInfo basePoint : positionInfo.getBasePoints()) {
                if (floatArea.equals(basePoint.getOriginalDynaRange())) {
                    RangeModel range = basePoint.getDataArea(positionInfo);
                    return Pair.onePair(basePoint, range);
                }
            }
        }
        return null;
    }

    /**
     * 按是否浮动区域分别构造CSV行数据
     */
    private List<String> buildSaveData(SpreadManager sm, String headInfo, Pair<List<Map<String, Object>>,
            List<Map<String, Object>>> cellValues, Map<String, JSONArray> cellMapping, List<Element> columns,
                                       String floatArea) {
        // A non-empty float area selects float-area lines; otherwise one line of fixed cells is
        // built.
        List<String> result = new ArrayList<>(10);
        boolean isFloat = StringUtils.isNotEmpty(floatArea);
        if (isFloat) {
            result.addAll(buildFloatInfo(headInfo, sm, cellValues, cellMapping, columns, floatArea));
        } else {
            result.addAll(buildUnFloatInfo(headInfo, sm, cellMapping, cellValues, columns));
        }
        return result;
    }

    /**
     * 构造非浮动区域每一行信息
     */
    private List<String> buildUnFloatInfo(String headInfo, SpreadManager sm, Map<String, JSONArray> cellMapping,
                                          Pair<List<Map<String, Object>>, List<Map<String, Object>>> cellValues,
                                          List<Element> columns) {
        // Produces at most one line of fixed cells; the float area list is needed to shift design
        // positions by the rows or columns that float areas inserted above or left of them.
        List<Tuple<Boolean, String, String>> floatAreaRanges = getFloatAreaRangeList(sm);
        StringBuilder sb = new StringBuilder();
        // The first two XML columns are filled by the head value, so data fields start at column
        // index 2.
        for (int i = 2; i < columns.size(); i++) {
            String code = columns.get(i).attributeValue("code");
            boolean setValue = false;
            for (Object data : cellMapping.get("data")) {
                String key = ((JSONObject) data).keySet().iterator().next();
                // Only g_ groups hold fixed-cell mappings; f_ groups belong to float areas and are
                // read by getFloatCellMappingArray.
                if (!key.startsWith("g_")) {
                    continue;
                }
                JSONArray array = ((JSONObject) data).getJSONArray(key);
                setValue = addMemberToString(sb, floatAreaRanges, array, code, cellValues);
                if (setValue) {
                    break;
                }
            }
            if (!setValue) {
                //若该列未找到映射的成员，则插入占位符
                sb.append(",");
            }
        }
        // When no column found a cell, sb holds exactly one comma per data column, so its length
        // equals columns.size() - 2 and the line is dropped. Example: 5 columns give 3 data
        // columns; ",,," has length 3. A line whose found cells were all empty also has that
        // length, since empty values add only commas.
        if (sb.length() == columns.size() - 2) {
            return new ArrayList<>(10);
        }
        StringBuilder temp = new StringBuilder();
        temp.append(headInfo);
        temp.append(sb);
        return Lists.newArrayList(temp.toString());
    }

    /**
     * 获取浮动区域内对应的每一行信息
     */
    private List<String> buildFloatInfo(String headInfo, SpreadManager sm,
                                        Pair<List<Map<String, Object>>, List<Map<String, Object>>> cellValues,
                                        Map<String, JSONArray> cellMapping, List<Element> columns, String floatArea) {
        // Lines come from a single float area: grouped lines when the area is a row float with a
        // group setting, otherwise one line per row (or column) of the area.
        List<String> result = new ArrayList<>(10);
        Pair<Object, RangeModel> floatRange = findFloatRange(sm, floatArea);
        if (floatRange == null) {
            return result;
        }

        BasePointInfo baseInfo = null;
        ExtendInfo extendInfo = null;
        // Custom extend areas are always treated as row floats; base points float by row only when
        // their direction is 2.
        boolean rowFloat = true;
        if (floatRange.p1 instanceof BasePointInfo) {
            baseInfo = (BasePointInfo) floatRange.p1;
            rowFloat = baseInfo.getDirect() == 2;
        } else {
            extendInfo = (ExtendInfo) floatRange.p1;
        }

        // No f_ mapping for this area means nothing to export for it.
        JSONArray array = getFloatCellMappingArray(cellMapping, floatArea);
        if (array == null) {
            return result;
        }

        // Row floats iterate the current rows Y_start to Y_end; column floats iterate X_start to
        // X_end.
        List<Integer> floatIndex = new ArrayList<>(10);
        if (rowFloat) {
            for (int j = floatRange.p2.getY_start(); j <= floatRange.p2.getY_end(); j++) {
                floatIndex.add(j);
            }
        } else {
            for (int j = floatRange.p2.getX_start(); j <= floatRange.p2.getX_end(); j++) {
                floatIndex.add(j);
            }
        }

        //当前浮动区域的分组行设置
        Tuple<String, List<String>, List<List<String>>> groupSetting = getGroupSetting(cellMapping, floatArea);
        // Grouping is applied only to row floats; a column float with a group setting falls
        // through to the plain per-index path.
        if (groupSetting != null && rowFloat) {
            String groupBy = groupSetting.p1;
            List<String> groupField = groupSetting.p2;
            List<List<String>> groupFieldMembers = groupSetting.p3;
            // -1 marks that there is no group-by column inside the area (base point case), so only
            // columns left of the area are read as label columns.
            int groupByIndex = -1;

            LinkedHashSet<String> groupDimMembers;
            Map<Integer, Map<String, String>> rowMembers;
            if (baseInfo != null) {
                groupDimMembers = getGroupDimMembers(groupBy, sm, baseInfo, floatArea, floatRange.p2);
                rowMembers = getRowMembers(sm, floatRange.p2);
            } else {
                groupDimMembers = getGroupDimMembers(groupBy, sm, extendInfo, floatArea, floatRange.p2);
                rowMembers = getRowMembers(sm, floatRange.p2, extendInfo, groupBy, groupField);
                groupByIndex = getExtendsColIndex(floatRange.p2, extendInfo, groupBy);
            }

            // One line per group member; for each group-field member combination the rows matching
            // both the group member and the combination are collected, giving one row list per
            // combination.
            for (String groupMember : groupDimMembers) {
                StringBuilder sb = new StringBuilder();
                //当前分组下，按分组字段成员匹配行，得到行矩阵
                List<List<Integer>> matchRows = new ArrayList<>(10);
                boolean allUnMatch = true;
                for (List<String> members : groupFieldMembers) {
                    List<Integer> rows = new ArrayList<>(10);
                    for (Map.Entry<Integer, Map<String, String>> entry : rowMembers.entrySet()) {
                        // Rows whose value for the group-by field differs from the current group
                        // member are skipped.
                        if (!groupMember.equals(entry.getValue().get(groupBy))) {
                            continue;
                        }
                        int matchCol = 0;
                        for (int i = 0; i < members.size(); i++) {
                            String dim = groupField.get(i);
                            String member = members.get(i);
                            String rowMember = entry.getValue().get(dim);
                            if (member.equals(rowMember)) {
                                matchCol++;
                            }
                        }
                        // A row matches only when every field of the combination equals the row's
                        // value. Example: fields [Account, Color] with members [A1, Red] match a
                        // row holding Account A1 and Color Red, but not one with Color Blue.
                        if (matchCol == members.size()) {
                            int row = entry.getKey();
                            rows.add(row);
                            allUnMatch = false;
                        }
                    }
                    matchRows.add(rows);
                }
                // A group member with no matching row in any combination produces no line.
                if (allUnMatch) {
                    continue;
                }
                for (int i = 2; i < columns.size(); i++) {
                    String code = columns.get(i).attributeValue("code");
                    int length = sb.length();
                    // The grouped overload appends nothing when no mapping entry matches the
                    // column, so a placeholder comma keeps field positions aligned.
                    addMemberToString(matchRows, floatRange.p2.getX_start(), groupByIndex, sb, array, code, cellValues);
                    if (sb.length() == length) {
                        sb.append(",");
                    }
                }
                StringBuilder temp = new StringBuilder();
                temp.append(headInfo);
                temp.append(sb);
                result.add(temp.toString());
            }
        } else {
            //否则，直接构建浮动区域每行值
            for (Integer index : floatIndex) {
                StringBuilder sb = new StringBuilder();
                for (int i = 2; i < columns.size(); i++) {
                    String code = columns.get(i).attributeValue("code");
                    boolean setValue = addMemberToString(index, rowFloat, sb, array, code, cellValues);
                    if (!setValue) {
                        sb.append(",");
                    }
                }
                if (sb.length() == columns.size() - 2) {
                    continue;
                }
                StringBuilder temp = new StringBuilder();
                temp.append(headInfo);
                temp.append(sb);
                result.add(temp.toString());
            }
        }
        return result;
    }

    /**
     * 查询当前浮动区域对应的集成单元格映射关系key
     */
    private String getFloatMappingKey(Map<String, JSONArray> cellMapping, String floatArea) {
        // The position in the floatArea list gives the key: the first listed area that overlaps
        // floatArea at position j yields "f_" + (j + 1). Example: areas ["B5:F9", "B12:F20"] and
        // floatArea "B12:F20" give "f_2"; no overlap gives null.
        List<String> areas = cellMapping.get("floatArea").stream().map(Object::toString)
                .collect(Collectors.toList());
        int index = 0;
        for (int j = 0; j < areas.size(); j++) {
            if (ExcelUtils.isOverlap(areas.get(j), floatArea)) {
                index = j + 1;
                break;
            }
        }
        if (index == 0) {
            return null;
        }
        return "f_" + index;
    }

    /**
     * 获取当前浮动区域映射关系
     */
    private JSONArray getFloatCellMappingArray(Map<String, JSONArray> cellMapping, String floatArea) {
        // Returns the mapping array stored under that f_ key in the data groups, or null when the
        // key or the group is absent.
        String floatMappingKey = getFloatMappingKey(cellMapping, floatArea);
        if (floatMappingKey == null || StringUtils.isEmpty(floatMappingKey)) {
            return null;
        }
        for (Object data : cellMapping.get("data")) {
            String key = ((JSONObject) data).keySet().iterator().next();
            if (floatMappingKey.equals(key)) {
                return ((JSONObject) data).getJSONArray(key);
            }
        }
        return null;
    }

    /**
     * 获取当前浮动区域分组行设置
     */
    private Tuple<String, List<String>, List<List<String>>> getGroupSetting(Map<String, JSONArray> cellMapping, String floatArea) {
        // Each groupSetting entry names an area (left), a group-by field (middle) and a member
        // text (right.p1) of the form "field!m1,m2;field2!n1,n2"; combinations are formed by
        // position across fields and cut to the shortest list. Example: "Account!A1,A2;Color!7,8"
        // where Account is a dimension, enum id 7 is Red and 8 is unknown, gives fields [Account,
        // Color] and combinations [[A1, Red]].
        JSONArray groupSetting = cellMapping.get("groupSetting");
        if (groupSetting != null) {
            for (Object o : groupSetting) {
                String area = ((JSONObject) o).getString("left");
                if (floatArea.equals(area)) {
                    String groupBy = ((JSONObject) o).getString("middle");
                    String member = ((JSONObject) o).getJSONObject("right").getString("p1");
                    Map<String, List<String>> map = new LinkedHashMap<>(16);
                    String[] dimInfo = member.split(";");
                    int minLength = -1;
                    List<String> dimens = new ArrayList<>(10);
                    for (String s : dimInfo) {
                        String[] array = s.split("!");
                        // Dimension fields keep their member numbers as written; plain attribute
                        // fields translate enum ids through enumValueMap, and ids with no enum
                        // value are dropped, which shortens that field's list.
                        boolean isDim = dimensions.contains(array[0]);
                        String[] members = array[1].split(",");
                        List<String> m;
                        if (isDim) {
                            m = Arrays.asList(members);
                        } else {
                            m = new ArrayList<>();
                            for (String id : members) {
                                if (enumValueMap.get(id) != null) {
                                    m.add(enumValueMap.get(id).toString());
                                }
                            }
                        }
                        map.put(array[0], m);
                        // minLength is the shortest member list across all fields, so extra
                        // members in longer lists are ignored. -1 marks minLength as "not set",
                        // so a field that ends up with zero members keeps it at 0.
                        if (minLength == -1) {
                            minLength = m.size();
                        } else {
                            minLength = Math.min(minLength, m.size());
                        }
                        dimens.add(array[0]);
                    }

                    List<List<String>> membersGroup = new ArrayList<>(10);
                    for (int i = 0; i < minLength; i++) {
                        List<String> members = new ArrayList<>(10);
                        for (List<String> value : map.values()) {
                            members.add(value.get(i));
                        }
                        membersGroup.add(members);
                    }
                    return Tuple.create(groupBy, dimens, membersGroup);
                }
            }
        }
        return null;
    }

    /**
     * 查询当前分组维度所有成员
     *
     * @param groupBy   当前分组维度
     * @param floatArea 当前浮动区域信息
     * @param range     当前浮动区域的实际Range
     */
    private LinkedHashSet<String> getGroupDimMembers(String groupBy, SpreadManager sm, BasePointInfo basePoint,
                                                     String floatArea, RangeModel range) {
        // The group column is located from the design-time top-left of floatArea plus the inner
        // line's offset; an offset of -1 means a single fixed member taken from the first member
        // scope instead of scanning cells.
        String[] temp = floatArea.split(":");
        Point start = ExcelUtils.pos2Point(temp[0]);
        LinkedHashSet<String> result = new LinkedHashSet<>(16);
        for (BasePointInnerLineInfo inner : basePoint.getBasePointInnerLineInfo()) {
            String dimension = inner.getDimension().getNumber();
            if (groupBy.equals(dimension)) {
                int offset = inner.getOffset();
                if (offset == -1) {
                    List<DynaMembScopeInfo> membScope = inner.getDynaMembScopes();
                    result.add(membScope.get(0).getMember().getNumber());
                } else {
                    // Scans the group column across the current rows and collects member numbers
                    // from each cell's dimension flag; the LinkedHashSet keeps first-seen order
                    // and drops repeats, so each member gives one line.
                    sm.getBook().getSheet(0).iteratorRangeCells(range.getY_start(), range.getY_end(),
                            start.x + offset, start.x + offset, cell -> {
                                List<DimMember> dimMembers = (List<DimMember>) cell.getUserObject("KEY_DIM_FLAG");
                                if (dimMembers != null && !dimMembers.isEmpty()) {
                                    dimMembers.forEach(m -> result.add(m.getNumber()));
                                }
                            });
                }
            }
        }
        return result;
    }

    /**
     * 获取自定义浮动区域中分组字段的成员
     *
     * @param groupBy   当前分组字段
     * @param floatArea 当前浮动区域信息
     * @param range     当前浮动区域的实际Range
     */
    private LinkedHashSet<String> getGroupDimMembers(String groupBy, SpreadManager sm, ExtendInfo extendInfo,
                                                     String floatArea, RangeModel range) {
        // For custom areas the group column is the position of groupBy in the area's column list,
        // counted from the design-time left edge of floatArea.
        String[] temp = floatArea.split(":");
        Point start = ExcelUtils.pos2Point(temp[0]);
        LinkedHashSet<String> result = new LinkedHashSet<>(16);
        List<String> cols = extendInfo.getCols();
        for (int i = 0; i < cols.size(); i++) {
            if (groupBy.equals(cols.get(i))) {
                //查询该区域自定义区域现有的成员
                sm.getBook().getSheet(0).iteratorRangeCells(range.getY_start(), range.getY_end(),
                        start.x + i, start.x + i, cell -> {
                            // Dimension fields read member numbers from the cell's dimension flag;
                            // plain fields read the cell's value as text, and empty cells add
                            // nothing.
                            if (dimensions.contains(groupBy)) {
                                List<DimMember> dimMembers = (List<DimMember>) cell.getUserObject("KEY_DIM_FLAG");
                                if (dimMembers != null && !dimMembers.isEmpty()) {
                                    dimMembers.forEach(m -> result.add(m.getNumber()));
                                }
                            } else {
                                Object value = cell.getValue();
                                if (value != null) {
                                    result.add(value.toString());
                                }
                            }
                        });
            }
        }
        return result;
    }

    /**
     * 获取当前浮动区域每一行成员信息,map<rowIndex,map<dimNum,memberNum>>
     *
     * @param sm    spreadModel
     * @param range 当前浮动区域Range
     * @return 行索引矩阵
     */
    private Map<Integer, Map<String, String>> getRowMembers(SpreadManager sm, RangeModel range) {
        // Reads only the first column of the current range; each row maps dimension number to
        // member number, and rows without members still get an empty map so they exist but never
        // match a group.
        Map<Integer, Map<String, String>> rowMembers = new HashMap<>(16);
        sm.getBook().getSheet(0).iteratorRangeCells(range.getY_start(), range.getY_end(),
                range.getX_start(), range.getX_start(), cell -> {
                    Map<String, String> members = new HashMap<>(16);
                    List<DimMember> dimMembers = (List<DimMember>) cell.getUserObject("KEY_DIM_FLAG");
                    if (dimMembers != null && !dimMembers.isEmpty()) {
                        dimMembers.forEach(m -> members.put(m.getDimension().getNumber(), m.getNumber()));
                    }
                    rowMembers.put(cell.getRow(), members);
                });
        return rowMembers;
    }

    /**
     * 确定分组字段在自定义浮动区域列索引
     *
     * @param key 分组字段
     * @return 列索引，不存在时为-1
     */
    private int getExtendsColIndex(RangeModel range, ExtendInfo extendInfo, String key) {
        // Example: columns [Entity, Color, Amount] with X_start 3 and key Color give 3 + 1 = 4; a
        // key not in the list gives -1.
        List<String> colNums = extendInfo.getCols();
        int startCol = range.getX_start();
        if (!colNums.contains(key)) {
            return -1;
        }
        return startCol + colNums.indexOf(key);
    }

    /**
     * 获取自定义浮动区域每一行信息
     *
     * @param sm         spreadModel
     * @param range      当前浮动区域Range
     * @param extendInfo 自定义类
     * @return map<行号,map<字段名,成员>>
     */
    private Map<Integer, Map<String, String>> getRowMembers(SpreadManager sm, RangeModel range, ExtendInfo extendInfo,
                                                            String groupBy, List<String> groupField) {
        // Maps sheet columns to the group-by field and the group fields by their position in the
        // column list plus the area's left edge, then reads those columns for every row of the
        // current range.
        Map<Integer, Map<String, String>> rowMembers = new HashMap<>(16);
        int startRow = range.getY_start();
        int endRow = range.getY_end();
        int startCol = range.getX_start();
        List<String> colNums = extendInfo.getCols();
        Map<Integer, String> fieldIndex = new HashMap<>(16);
        int index = colNums.indexOf(groupBy) + startCol;
        fieldIndex.put(index, groupBy);
        for (String field : groupField) {
            index = colNums.indexOf(field) + startCol;
            fieldIndex.put(index, field);
        }
        for (int i = startRow; i <= endRow; i++) {
            Map<String, String> members = new HashMap<>(16);
            for (Cell cell : sm.getBook().getSheet(0).getRow(i)) {
                int col = cell.getCol();
                if (fieldIndex.containsKey(col)) {
                    //查询该区域自定义区域现有的成员
                    if (dimensions.contains(fieldIndex.get(col))) {
                        List<DimMember> dimMembers = (List<DimMember>) cell.getUserObject("KEY_DIM_FLAG");
                        if (dimMembers != null && !dimMembers.isEmpty()) {
                            dimMembers.forEach(m -> members.put(m.getDimension().getNumber(), m.getNumber()));
                        }
                    } else {
                        members.put(fieldIndex.get(col), cell.getValue() == null ? null : cell.getValue().toString());
                    }
                }
            }
            rowMembers.put(i, members);
        }
        return rowMembers;
    }

    /**
     * 获取浮动区域同一行（列）的值并拼接
     *
     * @return 是否找到并拼接了值
     */
    private boolean addMemberToString(int index, boolean isRowFloat, StringBuilder sb, JSONArray array, String code,
                                      Pair<List<Map<String, Object>>, List<Map<String, Object>>> cellValues) {
        // Each mapping entry looks like {"row#col": [.., "x,codeY", ..]}: the second element of
        // its value holds the column key and the object key holds the design position. For a row
        // float the row comes from index and the column from the entry; a column float swaps them.
        // Every matching entry appends its own field, so one XML column can yield more than one
        // field.
        boolean setValue = false;
        for (Object o : array) {
            String key = ((JSONArray) new ArrayList<>(((JSONObject) o).values()).get(0)).get(1).toString();
            if (!checkCellKeyMatch(key, code)) {
                continue;
            }
            String target = ((JSONObject) o).keySet().iterator().next();
            String[] targetIndex = target.split("#");
            int row = isRowFloat ? index : Integer.parseInt(targetIndex[0]);
            int col = isRowFloat ? Integer.parseInt(targetIndex[1]) : index;

            for (Map<String, Object> map : cellValues.p2) {
                if (map.get("r").equals(row) && map.get("c").equals(col)) {
                    String value = getCellValue(map.get("v"));
                    sb.append(value).append(",");
                    setValue = true;
                    break;
                }
            }
        }
        return setValue;
    }

    /**
     * 浮动行分组添加行
     * 其中所有id与当前key匹配的值拼接（分组字段只取第一个找到的值，多行数据单元格求和）
     */
    private void addMemberToString(List<List<Integer>> matchRows, int start, int groupByIndex, StringBuilder sb,
                                   JSONArray array, String code,
                                   Pair<List<Map<String, Object>>, List<Map<String, Object>>> cellValues) {
        // Label columns (left of the area start or the group-by column) take the first value found
        // over all matched rows. Other columns emit one field per combination: empty for no rows,
        // the single row's value, or, with several rows, the sum of values read before the first
        // cell that is not a data cell. Example: rows with "5" and "7.5" in data cells give
        // "12.5".
        for (Object o : array) {
            String key = ((JSONArray) new ArrayList<>(((JSONObject) o).values()).get(0)).get(1).toString();
            if (!checkCellKeyMatch(key, code)) {
                continue;
            }
            String target = ((JSONObject) o).keySet().iterator().next();
            String[] targetIndex = target.split("#");
            int col = Integer.parseInt(targetIndex[1]);
            Set<String> temp = new LinkedHashSet<>();
            for (List<Integer> rows : matchRows) {
                for (int row : rows) {
                    //浮动区域之前的列或分组字段列
                    if (col < start || col == groupByIndex) {
                        for (Map<String, Object> map : cellValues.p2) {
                            if (map.get("r").equals(row) && map.get("c").equals(col)) {
                                String value = getCellValue(map.get("v"));
                                temp.add(value);
                                break;
                            }
                        }
                    }
                }
            }
            if (!temp.isEmpty()) {
                //只取找到的第一个值
                sb.append(temp.iterator().next()).append(",");
            } else {
                for (List<Integer> rows : matchRows) {
                    if (rows.isEmpty()) {
                        sb.append(",");
                    } else {
                        boolean onlyData = rows.size() > 1;
                        List<String> tempValue = new ArrayList<>(10);
                        for (int row : rows) {
                            String cellKey = row + "@" + col;
                            // With several rows only data cells (keys "row@col") are summed;
                            // reaching a non-data cell stops the scan, so a first-row label cell
                            // yields an empty field.
                            if (onlyData && !dataCells.contains(cellKey)) {
                                break;
                            }
                            if (col >= start && col != groupByIndex) {
                                for (Map<String, Object> map : cellValues.p2) {
                                    if (map.get("r").equals(row) && map.get("c").equals(col)) {
                                        String value = getCellValue(map.get("v"));
                                        tempValue.add(value);
                                        break;
                                    }
                                }
                            }
                        }

                        if (tempValue.isEmpty()) {
                            sb.append(",");
                        } else {
                            // Sums with BigDecimal, skipping empty values; non-numeric text in a
                            // summed cell throws NumberFormatException.
                            if (onlyData) {
                                BigDecimal realValue = new BigDecimal(0);
                                for (String s : tempValue) {
                                    if (StringUtils.isNotEmpty(s)) {
                                        realValue = realValue.add(new BigDecimal(s));
                                    }
                                }
                                sb.append(realValue).append(",");
                            } else {
                                sb.append(tempValue.get(0)).append(",");
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * 拼接非浮动区域的值
     *
     * @return 是否找到并拼接了值
     */
    private boolean addMemberToString(StringBuilder sb, List<Tuple<Boolean, String, String>> floatAreaRanges,
                                      JSONArray array, String code,
                                      Pair<List<Map<String, Object>>, List<Map<String, Object>>> cellValues) {
        // Fixed cells are stored by design position, so each matching entry is moved to its real
        // position before the value lookup; every matching entry appends its own field.
        boolean setValue = false;
        for (Object o : array) {
            String key = ((JSONArray) new ArrayList<>(((JSONObject) o).values()).get(0)).get(1).toString();
            if (!checkCellKeyMatch(key, code)) {
                continue;
            }
            String target = ((JSONObject) o).keySet().iterator().next();
            Point realPoint = getRealCellPoint(floatAreaRanges, target);
            for (Map<String, Object> map : cellValues.p2) {
                if (map.get("r").equals(realPoint.y) && map.get("c").equals(realPoint.x)) {
                    String value = getCellValue(map.get("v"));
                    sb.append(value).append(",");
                    setValue = true;
                    break;
                }
            }
        }
        return setValue;
    }

    /**
     * 获取当前单元格在真实报表内的位置
     *
     * @return 返回x,y坐标
     */
    private Point getRealCellPoint(List<Tuple<Boolean, String, String>> floatAreaRanges, String point) {
        // Positions are "row#col". The direction of the first float area is used for all areas;
        // among areas lying before the cell, one is chosen by ExcelUtils comparisons and the cell
        // moves by how far that area's end grew. Example: an area whose original end row is 9 and
        // current end row is 14 moves a design row 12 to 17.
        String[] targetIndex = point.split("#");
        int row = Integer.parseInt(targetIndex[0]);
        int col = Integer.parseInt(targetIndex[1]);
        if (!floatAreaRanges.isEmpty()) {
            String p = ExcelUtils.xy2Pos(col, row);
            boolean rowFloat = floatAreaRanges.get(0).p1;
            String lastDynaRange = null;
            String lastOriginalDynaRange = null;
            for (Tuple<Boolean, String, String> area : floatAreaRanges) {
                String originalDynaRange = area.p3;
                if (rowFloat && ExcelUtils.isRowBeforeRange(originalDynaRange, p)
                        || !rowFloat && ExcelUtils.isColBeforeRange(originalDynaRange, p)) {
                    if (lastDynaRange == null || ExcelUtils.isBeforeRange(originalDynaRange, lastOriginalDynaRange)) {
                        lastDynaRange = area.p2;
                        lastOriginalDynaRange = area.p3;
                    }
                }
            }

            if (lastDynaRange != null && lastOriginalDynaRange != null) {
                RangeModel a = new RangeModel(lastDynaRange);
                RangeModel b = new RangeModel(lastOriginalDynaRange);
                if (rowFloat) {
                    int insertRowCount = a.getY_end() - b.getY_end();
                    row += insertRowCount;
                } else {
                    int insertColCount = a.getX_end() - b.getX_end();
                    col += insertColCount;
                }
            }
        }
        return new Point(col, row);
    }

    /**
     * 校验key对应的集成模板是否是当前列
     * key第二段去掉末尾字符后与code相同
     */
    private boolean checkCellKeyMatch(String key, String code) {
        // The key must have exactly two comma-separated parts. Example: key "A,C0012" matches code
        // "C001", because the last character of "C0012" is dropped before comparing.
        String[] keys = key.split(",");
        if (keys.length != 2) {
            return false;
        }
        return code.equals(keys[1].substring(0, keys[1].length() - 1));
    }

    /**
     * 获取单元格值
     */
    private String getCellValue(Object value) {
        // A missing value still produces an empty field, so column positions stay aligned.
        if (value == null) {
            return "";
        }
        return String.valueOf(value);
    }

    /**
     * 构造每一行的前两列值
     */
    private String buildRowHeadValue(String orgNumber, String reportDataType, String year, String period, boolean isReport) {
        // The head is looked up by "orgNumber@dataType"; the first field is built from the
        // enterprise code, report type code, scheme and "1@year@period", and the second field is
        // "1" for report tables or repeats the first for data files. The trailing comma lets data
        // fields be appended directly.
        Map<String, String> map = jqOrgMappingsingleMap.get(orgNumber + "@" + reportDataType);
        String temp = "1" + "@" + year + "@" + period;
        // Organisations without a mapping for this data type get a null head: their rows are left
        // out and the organisation is listed among those not exported.
        if (map == null) {
            return null;
        }
        String first = getFileNameYearMonth(map.get(ExportFileRuleEnum.ENTERPRISECODE.getCode()),
                map.get(ExportFileRuleEnum.REPORTTYPECODE.getCode()), this.isSchemeId, temp);
        String second = isReport ? "1" : first;
        return first + "," + second + ",";
    }

    /**
     * csv 文件上传至缓存，添加缓存url到fileUrls ，添加文件名称和url到fileNm2UrlMap，最后删除本地文件
     */
    private void uploadFile(File file) {
        // Uploads under the file's own name, records the URL in fileUrls and by name in
        // fileNm2UrlMap (a repeated name overwrites), and always deletes the local file
        // afterwards; a failed upload is rethrown, while a failed delete is only logged.
        try (FileInputStream inputStream = new FileInputStream(file)) {
            TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
            String url = cache.saveAsUrl(file.getName(), inputStream, 5000);
            this.fileUrls.add(url);
            this.fileNm2UrlMap.put(file.getName(), url);
        } catch (Exception e) {
            log.error("ReportExportCsvFileTaskService-uploadFile: " + e.getMessage());
            throw new RuntimeException(e);
        } finally {
            try {
                if (file.exists()) {
                    FileUtils.forceDelete(file);
                }
            } catch (IOException e) {
                log.error("ReportExportCsvFileTaskService-deleteFile: " + file.getAbsolutePath() + ", " + e.getMessage());
            }
        }
    }

    /**
     * 日期值格式化为yyyy/MM/dd，枚举单元格只保留"|"前的部分
     */
    @Override
    protected void dealDataUnit4JQ(List<Map<String, Object>> cellValues, Set<String> enumCells) {
        // Runs on the cell values before lines are built: dates become "yyyy/MM/dd" text, and
        // string values in enum cells (keys "row@col") keep only the part before the first "|".
        // Example: "A|B" becomes "A".
        for (Map<String, Object> cell : cellValues) {
            Object value = cell.get("v");
            if (value instanceof Date) {
                cell.put("v", DateTimeUtils.format((Date) value, "yyyy/MM/dd"));
            }
            String key = cell.get("r").toString() + "@" + cell.get("c").toString();
            if (value instanceof String && enumCells.contains(key)) {
                String v = String.valueOf(value);
                cell.put("v", v.split("\\|")[0]);
            }
        }
    }
}
