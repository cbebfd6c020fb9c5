/*
 * Builds an Excel status report and returns a temporary download URL for it. For each selected
 * template and organization, it shows the status of each report in the current period and earlier
 * scene periods of the current fiscal year, and in every scene period of earlier fiscal years.
 * exportStatusReport first stores the model, year, period and scenario ids and collects
 * template-to-organization pairs from the selected list rows. It then resolves organizations to
 * base members and currencies, templates to ids, and the year and period members to cover, all
 * into instance fields. getReportCords queries report records using those fields as filters,
 * groups them, and emits one row per record, or an unweave row where a distributed template has no
 * record; exportData streams the rows into a workbook that upLoadFileTemp saves. The fields are
 * filled and never cleared, so each export expects a fresh instance.
 */
package kd.fi.bcm.formplugin.template.util;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Lists;
import com.google.common.collect.Table;

import java.io.ByteArrayOutputStream;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.util.TemplateDistributionOrgUtil;
import kd.fi.bcm.business.util.TemplateUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.ReportStatusEnum;
import kd.fi.bcm.common.enums.TemplateTypeEnum;
import kd.fi.bcm.common.enums.report.ReportType;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.ThrowableHelper;

import org.apache.commons.collections.CollectionUtils;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

/**
 * 状态报告导出
 */
public class StatusReportExportService {

    /**
     * Watch logger used by upLoadFileTemp to record, as warnings, the first causes of failures
     * while writing or closing the workbook.
     */
    protected final static WatchLogger log = BcmLogFactory.getWatchLogInstance(true,
            StatusReportExportService.class);

    /**
     * 写入时内存中保留的行数
     */
    private static int MAX_ROW = 10000;

    /**
     * Font family name set on the header and data cell fonts in exportData.
     */
    public static final String TIMES_NEW_ROMAN = "宋体";

    /**
     * Font family name set on the bold title font of the merged first row.
     */
    public static final String BLACK_BODY = "黑体";

    /**
     * Organization number to its base, non-shared entity member, filled by prepareOrgData;
     * supplies the organization name in rows and the id checked in isDistribute.
     */
    private Map<String, IDNumberTreeNode> orgNodes = new HashMap<>(16);

    /**
     * Number of each requested entity member to the currency member resolved from that entity's
     * currency, or from its copy source's currency; these ids filter the report query, and records
     * in any other currency are dropped.
     */
    private Map<String, IDNumberTreeNode> currencyNodes = new HashMap<>(16);

    /**
     * Period members to cover, filled by getBeforePeriodIds in descending number order; the
     * LinkedHashMap keeps that order, so output rows run from the highest period number down.
     */
    private Map<Long, IDNumberTreeNode> periodNodes = new LinkedHashMap<>(16);

    /**
     * Year members to cover, filled by initEffectFyMembers in descending number order, which the
     * LinkedHashMap preserves for row output.
     */
    private Map<Long, IDNumberTreeNode> yearNodes = new LinkedHashMap<>(16);

    private long modelId;

    /**
     * Current fiscal year id; in this year only periods returned by getBeforePeriodIds are
     * reported, while earlier years take every period in periodNodes.
     */
    private long currentFyId;

    /**
     * Current period id; its member number is the upper bound when picking earlier scene periods.
     */
    private long CurrentPeriodId;

    private long scenarioId;

    /**
     * Scenario member number written into every row's scene column; stays null when the scenario
     * lookup finds no member.
     */
    private String scenarioNum;

    /**
     * Template number to the distinct organization numbers selected for it, in first-seen order;
     * it drives row order and also drops report records for pairs that were not selected.
     */
    private Map<String, List<String>> templateToOrgMap = new LinkedHashMap<>(16);

    /**
     * Template number to every template id carrying that number, filled by prepareTemplateData;
     * isDistribute checks all of them because several templates can share one number.
     */
    private Map<String, Set<Long>> numberToIdMap = new HashMap<>(16);

    /**
     * 初始化其他参数
     *
     * @param map 体系、财年、期间、情景
     */
    private void initCommonParams(Map<String, Long> map) {
        // The map must hold all four keys, since unboxing a missing value into these long fields
        // throws NullPointerException.
        this.modelId = map.get("model");
        this.currentFyId = map.get("year");
        this.CurrentPeriodId = map.get("period");
        this.scenarioId = map.get("scenario");
        IDNumberTreeNode node = MemberReader.findMemberById(this.modelId, "bcm_scenemembertree", scenarioId);
        // NotFoundTreeNode is a sentinel compared by reference, so scenarioNum is set only for a
        // member that was actually found.
        if (node != IDNumberTreeNode.NotFoundTreeNode) {
            this.scenarioNum = node.getNumber();
        }
    }

    /**
     * Expects report list rows carrying entity and template fields and a map with model, year,
     * period and scenario ids; returns the download URL, or an empty string when writing the file
     * fails.
     */
    public String exportStatusReport(DynamicObject[] dyos, Map<String, Long> map) throws Exception {
        initCommonParams(map);
        List<Long> orgIds = new ArrayList<>(dyos.length);
        // Caches property lookups per form and key, so each property is resolved once across all
        // rows.
        Table<String, String, IDataEntityProperty> form2key2DTProps = HashBasedTable.create();
        for (DynamicObject p : dyos) {
            String orgNum = p.getString(TemplateUtil.getDTProperty(form2key2DTProps, "bcm_reportlistentity", "entity.number", p));
            String templateNum = p.getString(TemplateUtil.getDTProperty(form2key2DTProps, "bcm_reportlistentity", "template.number", p));
            // Groups selected rows by template number; a repeated template and organization pair
            // is stored only once.
            if (Objects.isNull(templateToOrgMap.get(templateNum))) {
                templateToOrgMap.put(templateNum, new ArrayList<>(16));
            }
            if (!templateToOrgMap.get(templateNum).contains(orgNum)) {
                templateToOrgMap.get(templateNum).add(orgNum);
            }
            //组织去重
            long orgId = p.getLong(TemplateUtil.getDTProperty(form2key2DTProps, "bcm_reportlistentity", "entity.id", p));
            // List.contains keeps first-seen order, at a linear cost per row.
            if (!orgIds.contains(orgId)) {
                orgIds.add(orgId);
            }
        }
        // Replaces the ids with base member ids, mapping shared members to their copy source, and
        // fills orgNodes and currencyNodes, which both the query and the row building read.
        orgIds = prepareOrgData(orgIds);
        Map<String, List<Pair<Long, String>>> numberToTempIdsMap = new LinkedHashMap<>(16);
        // Only templates of common types with weave usage are kept; numberToTempIdsMap receives
        // each number's first (id, name) pair for the name column.
        List<Long> templateIds = prepareTemplateData(templateToOrgMap.keySet(), numberToTempIdsMap);

        // Fills yearNodes with the current year and earlier FY years. getBeforePeriodIds is
        // evaluated as an argument before getReportCords starts, so periodNodes is also filled
        // before the query reads it.
        initEffectFyMembers(MemberReader.findModelNumberById(this.modelId), true);
        //查询报表数据
        List<Map<StatusReportHeadEnum, String>> reportCords = getReportCords(orgIds, templateIds, getBeforePeriodIds(), numberToTempIdsMap);

        return exportData(reportCords);
    }

    private List<Map<StatusReportHeadEnum, String>> getReportCords(List<Long> orgIds, List<Long> templateIds
            , List<Long> beforePeriodId, Map<String, List<Pair<Long, String>>> numberToTempIdsMap) {
        // Report records are limited to the model, scenario, base organizations, kept templates,
        // covered periods and years, and the organizations' currencies, and report type
        // ReportType.CSTE is excluded.
        QFilter modelQf = new QFilter("model", "=", this.modelId);
        QFilter qFilter = new QFilter("scene", "=", this.scenarioId);
        qFilter.and("entity", "in", orgIds);
        qFilter.and("template", "in", templateIds);
        qFilter.and("period", "in", periodNodes.keySet());
        qFilter.and("fyear", "in", yearNodes.keySet());
        Set<Long> currencySet = new HashSet<>(16);
        currencyNodes.values().forEach(e -> currencySet.add(e.getId()));
        qFilter.and("currency", "in", currencySet);
        qFilter.and("reporttype", "!=", ReportType.CSTE.index);
        List<Map<StatusReportHeadEnum, String>> results = new ArrayList<>(16);
        DynamicObjectCollection reportCords = QueryServiceHelper.query("bcm_reportentity",
                "id,fyear,period,template.number,entity,entity.number,reportstatus,currency"
                , new QFilter[]{modelQf, qFilter}, null);
        // Narrows the records further and groups them under keys of the form
        // organization|year|period|template.
        Map<String, List<DynamicObject>> map = filterReportCords(reportCords, beforePeriodId);
        // Template id to the organization ids it is distributed to; decides whether a combination
        // with no report record still gets a row.
        Map<Long, Set<Long>> template2OrgMapOfDispense = TemplateDistributionOrgUtil.getTemplate2OrgMapOfDispense(this.modelId, templateIds.stream().collect(Collectors.toSet()), orgIds.stream().collect(Collectors.toSet()));
        Table<String, String, IDataEntityProperty> form2key2DTProps = HashBasedTable.create();
        // Rows are produced template by template in first-selected order, then by organization,
        // then by year and period in descending number order.
        templateToOrgMap.forEach((k, v) -> {
                    v.forEach((orgNum) -> {
                                boolean isExitDis = isDistribute(orgNum, k, template2OrgMapOfDispense);
                                IDNumberTreeNode currencyNode = currencyNodes.get(orgNum);
                                yearNodes.forEach((yearId, yearNode) -> {
                                            periodNodes.forEach((periodId, periodNode) -> {
                                                        //当前财年只处理期初期间的数据
                                                        if (this.currentFyId == yearId && !beforePeriodId.contains(periodId)) {
                                                            return;
                                                        }
                                                        // Example: organization number ORG1, year id 11,
                                                        // period id 22 and template number T1 give the key
                                                        // ORG1|11|22|T1, the same form filterReportCords
                                                        // builds.
                                                        String key = String.join("|", orgNum, yearId + "", periodId + "", k);
                                                        // Each matching record yields its own row with its
                                                        // stored status; currencyNode is non-null here
                                                        // because filterReportCords drops records whose
                                                        // organization has no currency entry.
                                                        if (Objects.nonNull(map.get(key))) {
                                                            map.get(key).forEach((o) -> {
                                                                results.add(getSingleRow(k, getTemplateName(k, numberToTempIdsMap), orgNum
                                                                        , orgNodes.get(orgNum).getName(), this.scenarioNum
                                                                        , yearNode.getName()
                                                                        , periodNode.getName(), currencyNode.getName()
                                                                        , ReportStatusEnum.getStatusEnumBy(o.getString(TemplateUtil.getDTProperty(form2key2DTProps, "bcm_reportentity", "reportstatus", o))).text()));
                                                            });
                                                        } else {
                                                            // With no record, a row with the unweave status
                                                            // appears only when the template is distributed to
                                                            // the organization; otherwise the combination is
                                                            // left out.
                                                            if (isExitDis) {
                                                                results.add(getSingleRow(k, getTemplateName(k, numberToTempIdsMap), orgNum
                                                                        , orgNodes.get(orgNum).getName(), this.scenarioNum
                                                                        , yearNode.getName()
                                                                        , periodNode.getName(), Objects.nonNull(currencyNode) ? currencyNode.getName() : ""
                                                                        , ReportStatusEnum.UNWEAVE.text()));
                                                            }
                                                        }
                                                    }
                                            );
                                        }
                                );
                            }
                    );
                }
        );
        return results;
    }

    /**
     * Returns true when any template id sharing the number lists the organization's base id among
     * its distribution targets; an unknown organization or template number gives false.
     */
    private boolean isDistribute(String orgNum, String templateNum, Map<Long, Set<Long>> template2OrgMapOfDispense) {
        if (Objects.isNull(orgNodes.get(orgNum)) || Objects.isNull(numberToIdMap.get(templateNum))) {
            return false;
        }
        long orgId = orgNodes.get(orgNum).getId();
        for (Long iD : numberToIdMap.get(templateNum)) {
            Set<Long> orgs = template2OrgMapOfDispense.get(iD);
            if (CollectionUtils.isNotEmpty(orgs) && orgs.contains(orgId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the name from the first pair stored for the number, taken from the first row of the
     * ordered template query, or an empty string when no template was found.
     */
    private String getTemplateName(String templateNum, Map<String, List<Pair<Long, String>>> numberToTempIdsMap) {
        String name = "";
        List<Pair<Long, String>> list = numberToTempIdsMap.get(templateNum);
        if (CollectionUtils.isNotEmpty(list)) {
            name = list.get(0).p2;
        }
        return name;
    }

    /**
     * Writes a title row, a header row and one row per result into a streaming workbook, then
     * hands the workbook to upLoadFileTemp.
     */
    private String exportData(List<Map<StatusReportHeadEnum, String>> results) throws Exception {
        // Keeps at most MAX_ROW rows in memory; older rows are flushed to temporary files, which
        // upLoadFileTemp later disposes.
        SXSSFWorkbook wb = new SXSSFWorkbook(MAX_ROW);
        String sheetName = ResManager.loadKDString("\u72b6\u6001\u62a5\u544a", "ReportListPlugin_19", "fi-bcm-formplugin", new Object[0]);
        SXSSFSheet sheet = wb.createSheet(sheetName);
        // Row height is in twentieths of a point, so 512 gives 25.6 points.
        sheet.setDefaultRowHeight((short) 512);
        List<String> headList = getHeadList();
        for (int i = 0; i < headList.size(); i++) {
            // Each column position is mapped to its enum by index, so headList must not be longer
            // than StatusReportHeadEnum, or getStatusEnumByIndex throws.
            StatusReportHeadEnum statusEnumByIndex = StatusReportHeadEnum.getStatusEnumByIndex(i);
            switch (statusEnumByIndex) {
                case ORGNAME:
                case REPORTNAME:
                    // Widths are in 1/256 of a character, so 10000 is about 39 characters, 4000
                    // about 15 and 8000 about 31.
                    sheet.setColumnWidth(i, 10000);
                    break;
                case YEAR:
                case PERIOD:
                case SCENENAME:
                case CURRENCY:
                case STATUS:
                    sheet.setColumnWidth(i, 4000);
                    break;
                default:
                    sheet.setColumnWidth(i, 8000);
                    break;
            }
        }
        // Title style: centred, with a bold 17-point font.
        CellStyle cellStyle = wb.createCellStyle();
        cellStyle.setAlignment(HorizontalAlignment.CENTER);
        cellStyle.setVerticalAlignment(VerticalAlignment.CENTER);
        Font titleFont = wb.createFont();
        titleFont.setBold(true);
        titleFont.setFontHeightInPoints((short) 17);
        titleFont.setFontName(BLACK_BODY);
        cellStyle.setFont(titleFont);

        CellStyle headCellStyle = wb.createCellStyle();
        headCellStyle.setAlignment(HorizontalAlignment.CENTER);
        headCellStyle.setVerticalAlignment(VerticalAlignment.CENTER);
        //标题字体
        Font headFont = wb.createFont();
        headFont.setBold(true);
        headFont.setFontHeightInPoints((short) 11);
        headFont.setFontName(TIMES_NEW_ROMAN);
        headCellStyle.setFont(headFont);

        // Data style: centred, with a regular 11-point font, unlike the bold header font.
        CellStyle dataCellStyle = wb.createCellStyle();
        dataCellStyle.setAlignment(HorizontalAlignment.CENTER);
        dataCellStyle.setVerticalAlignment(VerticalAlignment.CENTER);
        Font dataFont = wb.createFont();
        dataFont.setBold(false);
        dataFont.setFontHeightInPoints((short) 11);
        dataFont.setFontName(TIMES_NEW_ROMAN);
        dataCellStyle.setFont(dataFont);
        SXSSFRow titleRow = sheet.createRow(0);
        SXSSFCell titleCell = titleRow.createCell(0);
        titleCell.setCellStyle(cellStyle);
        titleCell.setCellValue(sheetName);
        titleCell.setCellStyle(cellStyle);
        //合并单元格(对第一行、第一列进行合并，参数分别是：开始行号、结束行号、开始列号、结束列号)
        sheet.addMergedRegion(new CellRangeAddress(0, 0, 0, headList.size() - 1));

        SXSSFRow headRow = sheet.createRow(1);
        for (int i = 0; i < headList.size(); i++) {
            SXSSFCell cell = headRow.createCell(i);
            cell.setCellValue(headList.get(i));
            cell.setCellStyle(headCellStyle);
        }

        // Data rows start at index 2, below the title and header rows; a null map still creates an
        // empty row.
        for (int i = 0; i < results.size(); i++) {
            SXSSFRow row = sheet.createRow(i + 2);
            Map<StatusReportHeadEnum, String> map = results.get(i);
            if (Objects.nonNull(map)) {
                for (int j = 0; j < headList.size(); j++) {
                    SXSSFCell cell = row.createCell(j);
                    // Cell values are read by enum key, so each row map must use the same
                    // constants that getSingleRow puts in.
                    cell.setCellValue(map.get(StatusReportHeadEnum.getStatusEnumByIndex(j)));
                    cell.setCellStyle(dataCellStyle);
                }
            }
        }

        LocalDate now = LocalDate.now();
        // The localized pattern takes the model short number, the scenario number and a date
        // suffix. %02d pads the month and day to two digits while the year keeps all its digits,
        // so a four-digit year gives an underscore followed by eight digits.
        String fileName = String.format(ResManager.loadKDString("%1$s_%2$s_\u62a5\u8868\u72b6\u6001\u62a5\u544a_%3$s", "StatusReportExportService_9", "fi-bcm-formplugin", new Object[0]), MemberReader.findModelSNumberById(this.modelId), MemberReader.findMemberById(this.modelId, "bcm_scenemembertree", this.scenarioId).getNumber()
                , String.format("_%02d%02d%02d", now.getYear(), now.getMonthValue(), now.getDayOfMonth()));

        return upLoadFileTemp(fileName, wb);
    }


    /**
     * Serializes the workbook to memory and saves it through downloadFile, returning the URL; on
     * failure it logs a warning and returns an empty string instead of throwing.
     */
    private String upLoadFileTemp(String fileName, SXSSFWorkbook wb) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            wb.write(out);
            return downloadFile(out, fileName, ".xlsx");
        } catch (Exception e) {
            log.warn(ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 20));
        } finally {
            if (out != null) {
                out.close();
            }
            // dispose deletes the temporary files holding flushed rows before the workbook is
            // closed; a failure here is logged and not rethrown.
            if (wb != null) {
                try {
                    wb.dispose();
                    wb.close();
                    wb = null;
                } catch (Exception e) {
                    log.warn(ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 20));
                    wb = null;
                }
            }
        }
        // Reached only when writing or saving threw.
        return "";
    }


    /**
     * 下载文件
     *
     * @param oo       字节流
     * @param fileName 文件名称
     * @param suffix   文件格式
     * @return 下载url
     */
    public String downloadFile(ByteArrayOutputStream oo, String fileName, String suffix) {
        //采用缓存来存下载的数据
        TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        //给客户端一个下载url
        return cache.saveAsUrl((fileName + suffix), oo.toByteArray(), 5000);
    }

    /**
     * Header labels in column order; position i must match StatusReportHeadEnum index i, because
     * exportData maps columns to row values by that index.
     */
    private List<String> getHeadList() {
        List<String> headList = new ArrayList<>(16);
        headList.add(ResManager.loadKDString("\u62a5\u8868\u7f16\u7801", "StatusReportExportService_0", "fi-bcm-formplugin", new Object[0]));
        headList.add(ResManager.loadKDString("\u62a5\u8868\u540d\u79f0", "StatusReportExportService_1", "fi-bcm-formplugin", new Object[0]));
        headList.add(ResManager.loadKDString("\u7ec4\u7ec7\u7f16\u7801", "StatusReportExportService_2", "fi-bcm-formplugin", new Object[0]));
        headList.add(ResManager.loadKDString("\u7ec4\u7ec7\u540d\u79f0", "StatusReportExportService_3", "fi-bcm-formplugin", new Object[0]));
        headList.add(ResManager.loadKDString("\u60c5\u666f", "StatusReportExportService_4", "fi-bcm-formplugin", new Object[0]));
        headList.add(ResManager.loadKDString("\u8d22\u5e74", "StatusReportExportService_5", "fi-bcm-formplugin", new Object[0]));
        headList.add(ResManager.loadKDString("\u671f\u95f4", "StatusReportExportService_6", "fi-bcm-formplugin", new Object[0]));
        headList.add(ResManager.loadKDString("\u5e01\u522b", "StatusReportExportService_7", "fi-bcm-formplugin", new Object[0]));
        headList.add(ResManager.loadKDString("\u72b6\u6001", "StatusReportExportService_8", "fi-bcm-formplugin", new Object[0]));
        return headList;
    }

    /**
     * Builds one output row keyed by column enum; exportData reads the values by key, so insertion
     * order does not affect cell placement.
     */
    private Map<StatusReportHeadEnum, String> getSingleRow(String reportNum, String reportName, String orgNum
            , String orgName, String sceneName, String year, String period, String currency, String status) {
        Map<StatusReportHeadEnum, String> row = new LinkedHashMap<>(16);
        row.put(StatusReportHeadEnum.REPORTNUM, reportNum);
        row.put(StatusReportHeadEnum.REPORTNAME, reportName);
        row.put(StatusReportHeadEnum.ORGNUM, orgNum);
        row.put(StatusReportHeadEnum.ORGNAME, orgName);
        row.put(StatusReportHeadEnum.SCENENAME, sceneName);
        row.put(StatusReportHeadEnum.YEAR, year);
        row.put(StatusReportHeadEnum.PERIOD, period);
        row.put(StatusReportHeadEnum.CURRENCY, currency);
        row.put(StatusReportHeadEnum.STATUS, status);
        return row;
    }

    /**
     * Column identities with their zero-based sheet column index, used both to size columns and to
     * read row values.
     */
    enum StatusReportHeadEnum {
        REPORTNUM(0), REPORTNAME(1), ORGNUM(2), ORGNAME(3), SCENENAME(4), YEAR(5), PERIOD(6), CURRENCY(7), STATUS(8);
        private int index;

        StatusReportHeadEnum(int index) {
            this.index = index;
        }

        public int getIndex() {
            return index;
        }

        /**
         * Linear scan over the nine constants; an index with no constant, such as 9, throws
         * KDBizException.
         */
        public static StatusReportHeadEnum getStatusEnumByIndex(int index) {
            for (StatusReportHeadEnum reportHeadEnum : StatusReportHeadEnum.values()) {
                if (reportHeadEnum.getIndex() == index) {
                    return reportHeadEnum;
                }
            }
            throw new KDBizException("error StatusReportHeadEnum index: " + index);
        }
    }


    /**
     * Groups report records by organization|year|period|template, keeping only those that belong
     * in the report; an empty input gives an empty map.
     */
    private Map<String, List<DynamicObject>> filterReportCords(DynamicObjectCollection reportCords, List<Long> beforePeriodId) {
        Map<String, List<DynamicObject>> map = new HashMap<>(16);
        if (CollectionUtils.isNotEmpty(reportCords)) {
            Table<String, String, IDataEntityProperty> form2key2DTProps = HashBasedTable.create();
            reportCords.forEach((o) -> {
                        long period = o.getLong(TemplateUtil.getDTProperty(form2key2DTProps, "bcm_reportentity", "period", o));
                        long fyear = o.getLong(TemplateUtil.getDTProperty(form2key2DTProps, "bcm_reportentity", "fyear", o));
                        long currency = o.getLong(TemplateUtil.getDTProperty(form2key2DTProps, "bcm_reportentity", "currency", o));
                        String orgNum = o.getString(TemplateUtil.getDTProperty(form2key2DTProps, "bcm_reportentity", "entity.number", o));
                        IDNumberTreeNode currencyNode = currencyNodes.get(orgNum);
                        // Records of organizations without a resolved currency are skipped.
                        if (currencyNode == null || currencyNode == IDNumberTreeNode.NotFoundTreeNode) {
                            return;
                        }
                        // Drops current-year records outside beforePeriodId, and records in a
                        // currency other than the organization's own.
                        if ((fyear == this.currentFyId && !beforePeriodId.contains(period)) || currency != currencyNode.getId()) {
                            return;
                        }

                        String templateNum = o.getString(TemplateUtil.getDTProperty(form2key2DTProps, "bcm_reportentity", "template.number", o));
                        // Keeps only selected template and organization pairs, because the query
                        // filters templates and organizations separately.
                        if (Objects.isNull(templateToOrgMap.get(templateNum)) || !templateToOrgMap.get(templateNum).contains(orgNum)) {
                            return;
                        }

                        String key = String.join("|", orgNum, fyear + "", period + "", templateNum);
                        // Several records can share one key; each one later becomes its own row.
                        if (Objects.isNull(map.get(key))) {
                            map.put(key, new ArrayList<>(16));
                        }
                        map.get(key).add(o);
                    }
            );
        }
        return map;
    }


    /**
     * Looks up the ids and names of templates with the given numbers, limited to common template
     * types and weave usage, and fills numberToIdMap and numberToTempIdsMap.
     */
    private List<Long> prepareTemplateData(Set<String> templateNums, Map<String, List<Pair<Long, String>>> numberToTempIdsMap) {
        QFilter modelQf = new QFilter("model", "=", this.modelId);
        QFilter tempQf = new QFilter("number", "in", templateNums);
        tempQf.and("templatetype", "in", TemplateTypeEnum.getCommonTemplateType());
        tempQf.and("usage", "=", TemplateModel.UsageEnum.WEAVE.getStatuValue());
        List<Long> templateIds = new ArrayList<>(templateNums.size());
        // Ordering by sequence, then number, then version descending decides which row's name is
        // stored first for each number.
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("bcm_templateentity", "id,number,name,sequence", new QFilter[]{modelQf, tempQf}, "sequence,number,versionnumber desc");
        Table<String, String, IDataEntityProperty> form2key2DTProps = HashBasedTable.create();
        if (CollectionUtils.isNotEmpty(dynamicObjects)) {
            dynamicObjects.forEach((row) -> {
                Long id = row.getLong(TemplateUtil.getDTProperty(form2key2DTProps, "bcm_templateentity", "id", row));
                templateIds.add(id);
                String number = row.getString(TemplateUtil.getDTProperty(form2key2DTProps, "bcm_templateentity", "number", row));
                //同编码处理
                if (Objects.isNull(numberToIdMap.get(number))) {
                    numberToIdMap.put(number, new HashSet<>(16));
                }
                numberToIdMap.get(number).add(id);

                // Only the first row per number is stored, so later rows with the same number do
                // not change the displayed name.
                if (Objects.isNull(numberToTempIdsMap.get(number))) {
                    numberToTempIdsMap.put(number, Lists.newArrayList(Pair.onePair(id, row.getString(TemplateUtil.getDTProperty(form2key2DTProps, "bcm_templateentity", "name", row)))));
                }
            });
        }
        return templateIds;
    }

    /**
     * Returns the current period id plus the ids of the scenario's leaf, non-shared periods whose
     * number sorts below the current period's number; also fills periodNodes with the current
     * period and all such scene periods.
     */
    private List<Long> getBeforePeriodIds() {
        //查询期初期间成员
        List<Long> beforePeriodId = new ArrayList<>(16);
        QFilter modelQf = new QFilter("model", "=", this.modelId);
        QFilter scenarioQf = new QFilter("id", "=", this.scenarioId);
        IDNumberTreeNode treeNode = MemberReader.findMemberById(this.modelId, "bcm_periodmembertree",
                this.CurrentPeriodId);
        // The current period's number bounds the earlier periods by string order; for example, P03
        // sorts above P02.
        String number = treeNode.getNumber();
        List<IDNumberTreeNode> dyos = new ArrayList<>(16);
        dyos.add(treeNode);
        beforePeriodId.add(treeNode.getId());
        // Reads the scenario's sceneperiod entries, each pointing to a period member through
        // fbasedataid.
        DynamicObject e = BusinessDataServiceHelper.loadSingle("bcm_scenemembertree", "sceneperiod",
                new QFilter[]{modelQf, scenarioQf});
        // Without the scenario record, or with no scene periods, periodNodes stays empty and only
        // the current period id is returned.
        if (Objects.nonNull(e)) {
            DynamicObjectCollection sceneperiod = e.getDynamicObjectCollection("sceneperiod");
            if (CollectionUtils.isNotEmpty(sceneperiod)) {
                for (DynamicObject p : sceneperiod) {
                    long id = p.getDynamicObject("fbasedataid").getLong("id");
                    IDNumberTreeNode node = MemberReader.findMemberById(this.modelId, DimEntityNumEnum.PERIOD.getEntityNum(), id);
                    // Only leaf, non-shared members that were found are used; those numbered above
                    // the current period still enter periodNodes and so cover earlier years.
                    if (node != IDNumberTreeNode.NotFoundTreeNode && node.isLeaf() && !node.isShare()) {
                        if (!number.equals(node.getNumber()) && number.compareTo(node.getNumber()) > 0) {
                            beforePeriodId.add(id);
                        }
                        dyos.add(node);
                    }
                }
                // Sorted descending by number before insertion, so periodNodes iterates from the
                // highest number down.
                dyos = dyos.stream().sorted(comparing(n -> n.getNumber())).collect(Collectors.toList());
                dyos.forEach(dyo -> {
                    IDNumberTreeNode replaced = periodNodes.put(dyo.getId(), dyo);
                });
            }
        }
        return beforePeriodId;
    }

    /**
     * 按提取的键降序比较
     */
    private Comparator<IDNumberTreeNode> comparing(
            Function<IDNumberTreeNode, String> keyExtractor) {
        // Builds a descending comparator that compares the second argument's key with the first's,
        // so P02 sorts before P01.
        Objects.requireNonNull(keyExtractor);
        return new Comparator<IDNumberTreeNode>() {
            @Override
            public int compare(IDNumberTreeNode c1, IDNumberTreeNode c2) {
                return keyExtractor.apply(c2).compareTo(keyExtractor.apply(c1));
            }
        };
    }

    /**
     * 准备初始化年份成员
     *
     * @param modelNum
     * @param isBefore isBefore期初
     */
    private void initEffectFyMembers(String modelNum, boolean isBefore) {
        // Resolves the current year member by model number; its number bounds which other years
        // are taken.
        IDNumberTreeNode currentTreeNode = MemberReader.findMemberById(modelNum, DimEntityNumEnum.YEAR.getEntityNum(), this.currentFyId);
        String number = currentTreeNode.getNumber();
        List<IDNumberTreeNode> dyos = new ArrayList<>(16);
        dyos.add(currentTreeNode);
        for (IDNumberTreeNode p : MemberReader.getAllNodeByDimNum(DimEntityNumEnum.YEAR.getNumber(), modelNum)) {
            // Only leaf, non-shared year members are candidates.
            if (!p.isLeaf() || p.isShare()) {
                continue;
            }
            String fyNum = p.getNumber();
            // Pairs where either number lacks the FY prefix are ignored, as is the current year
            // itself, which is already in the list.
            if (!number.startsWith("FY") || !fyNum.startsWith("FY") || fyNum.equals(number)) {
                continue;
            }
            boolean isLessThan = number.compareTo(fyNum) > 0;
            // With isBefore true, years whose number sorts below the current one are taken; with
            // false, those sorting above it.
            if ((isBefore && isLessThan) || (!isBefore && !isLessThan)) {
                dyos.add(p);
            }
        }
        // A single member needs no sort; otherwise the order becomes descending by number.
        if (dyos.size() != 1) {
            dyos = dyos.stream().sorted(comparing(e -> e.getNumber())).collect(Collectors.toList());
        }
        dyos.forEach(e -> {
            IDNumberTreeNode node = yearNodes.put(e.getId(), e);
        });
    }


    /**
     * Maps each organization id to a base member id, replacing a shared member by its copy source,
     * keeping a non-shared one, and dropping duplicates. It also records base nodes in orgNodes
     * and each entity's currency in currencyNodes.
     */
    private List<Long> prepareOrgData(List<Long> orgIds) {
        List<Long> baseIds = new ArrayList<>(16);
        long copyFromId = 0L;
        String modelNum = MemberReader.findModelNumberById(this.modelId);
        for (Long id : orgIds) {
            IDNumberTreeNode node = MemberReader.findMemberById(this.modelId, "bcm_entitymembertree", id);
            String currencyNum = node.getCurrency();
            if (node.isShare()) {
                copyFromId = node.getCopyfromId();
                // A shared member whose copy source is 0 contributes no id and no orgNodes entry,
                // though its own currency is still looked up.
                if (copyFromId != 0L) {
                    if (!baseIds.contains(copyFromId)) {
                        baseIds.add(copyFromId);
                    }
                    IDNumberTreeNode baseNode = MemberReader.findMemberById(this.modelId, "bcm_entitymembertree", copyFromId);
                    this.orgNodes.put(baseNode.getNumber(), baseNode);
                    // A shared member takes the currency of its copy source.
                    currencyNum = baseNode.getCurrency();
                }
            } else {
                this.orgNodes.put(node.getNumber(), node);
                if (!baseIds.contains(id)) {
                    baseIds.add(id);
                }
            }

            // The currency is looked up by number in the model's currency dimension; currencyNodes
            // is keyed by the requested node's number, whether shared or not.
            IDNumberTreeNode currencyNode = MemberReader.findMemberByNumber(modelNum, DimTypesEnum.CURRENCY.getNumber(), currencyNum);
            if (currencyNode != IDNumberTreeNode.NotFoundTreeNode) {
                // Entities whose currency is not found get no entry, so their records are filtered
                // out later and their unweave rows show an empty currency.
                this.currencyNodes.put(node.getNumber(), currencyNode);
            }
        }
        return baseIds;
    }

}
