/*
 * Copies export settings from a ReportMultiExportPlugin onto a ReportMultiExportService or its V0
 * variant, and clones one configured service into another. The plugin-based builders transfer
 * model, scale, period range, template and organization documents, file and sheet naming rules and
 * the logging fields. They fix several flags to false and, when the Excel file type is "3", add a
 * further batch of export settings. The service-to-service overloads copy bean properties first
 * and then assign or reset some fields directly.
 */
package kd.fi.bcm.formplugin.report;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Lists;

import java.lang.reflect.InvocationTargetException;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.common.enums.ExportPageSourceEnum;

import org.apache.commons.beanutils.BeanUtils;

public class ExportServiceConstructor {
    /**
     * Each setter overwrites what the service held before. Order matters inside this method
     * because excelfiletype and fileruleStr are set early and may be overwritten by the type-3
     * branch at the end.
     */
    public static void buildService(ReportMultiExportService service, ReportMultiExportPlugin plugin) {
        service.setAuditMap(plugin.getAuditMap());
        service.setAudittrial(plugin.getAudittrial());
        service.setCsl(plugin.isCsl());
        service.setCube(plugin.getModelNumber());
        service.setCyNumber2Dy(plugin.getCyNumber2Dy());
        service.setCyObj_view(plugin.getCyObj_view());
        service.setDataTypeMap(plugin.getDataTypeMap());
        service.setViewDataunit(plugin.getViewDataunit());
        service.setDivisor(plugin.getDivisor());
        service.setExcelfiletype(plugin.getExcelfiletype());
        service.setSchemeName(plugin.getSchemeName());
        service.setFileruleStr(plugin.getFileruleStr());
        service.setFiletxt(plugin.getFiletxt());
        // Float, report and save-by-dimension are always false here, whatever the plugin holds.
        service.setFloat(false);
        service.setFyPeriodPairs(plugin.getFyPeriodPairs());
        service.setModelId(plugin.getModelId());
        service.setProcess(plugin.getProcess());
        service.setProcessMap(plugin.getProcessMap());
        service.setReport(false);
        service.setRptType(plugin.getRptType());
        service.setSaveByDim(false);
        service.setScale(plugin.getScale());
        service.setScaleStr(plugin.getScaleStr());
        service.setScene(plugin.getScene());
        service.setScene_view(plugin.getScene_view());
        // Scheme name, consolidation scheme view, watermark and format-enum flag are set only in
        // this builder and not in buildServiceV0.
        service.setCslscheme_view(plugin.getCslScheme_view());
        service.setSheetruleStr(plugin.getSheetruleStr());
        service.setSheettxt(plugin.getSheettxt());
        service.setUnweave(plugin.isUnweave());
        service.setReportStatus(plugin.getReportStatus());

        // 导出时间
        service.setStartYear(plugin.getStartYear());
        service.setStartPeriod(plugin.getStartPeriod());
        service.setEndYear(plugin.getEndYear());
        service.setEndPeriod(plugin.getEndPeriod());

        // 构建时传入的模板和组织
        service.setTempDoc(plugin.getTempDoc());
        service.setOrgDoc(plugin.getOrgDoc());

        //处理需记录日志的新增字段
        service.setPageSourceEnum(plugin.isFromWorkPaper() ? ExportPageSourceEnum.WORKPAPER : ExportPageSourceEnum.DEFAULT);
        service.setSchemeId(plugin.isFromWorkPaper() ? plugin.getSchemeId(): 0);
        service.setPackDownload(plugin.isPackDownload());
        service.setSourcestyle(plugin.getSourcestyle());
        service.setFloatdispay(plugin.getFloatdisplay());
        service.setFiletype(plugin.getFiletype());

        // 数据类型名称 => 对应项目
        service.setDimNum2Items(ReportDataSelectScheme.getReportDataSelectScheme(plugin.getPageCache()).searchSchemeByNumber(plugin.getReportDataType()));
        // Uses the same localized prefix plus yyyyMMddHHmmss timestamp pattern as the
        // pack-download zip name in ExportRuleListPlugin.
        service.setZipFileName(String.format(ResManager.loadKDString("批量导出报表文件%s", "ExportServiceConstructor_0",
                "fi-bcm-formplugin", new Object[0]), new SimpleDateFormat("yyyyMMddHHmmss").format(new Date())));

        // 设置导出页面水印
        service.setWatermark(plugin.getWatermark());
       

        // File type "3" switches the service to the JQ export path: its file type is reset to "0"
        // after being copied above, and the file rule gets "_" and a 14-digit timestamp appended,
        // so rule "R" becomes "R_" followed by the timestamp.
        if ("3".equals(plugin.getExcelfiletype())) {
            service.setExcelfiletype("0");
            service.setFileruleStr(plugin.getFileruleStr()+"_"+ LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss")));
            service.setIsSchemeId(plugin.getIsSchemeId());
            service.setJQExport(true);
            service.setFileAddress(plugin.getFileAddress());
            // The flow status string is split on commas, so "a,b" gives ["a","b"], an empty string
            // gives a one-element list holding "", and a null string throws a
            // NullPointerException.
            List<String> mcStatus = Lists.newArrayList(plugin.getEntityFlowstatus().split(","));
            service.setMcStatus(mcStatus);
            service.setExportINI(plugin.isExportINI());
            service.setMergeINI(plugin.isMergeINI());
            service.setExportXml(plugin.isExportXml());
            service.setFormatEnum(plugin.isFormatEnum());
            service.setJqOrgMappingsingleMap(plugin.getJqOrgMappingsingleMap());
            service.setReportData2OrgMap(plugin.getReportData2OrgMap());
            service.setIniRuleCode(plugin.getIniRuleCode());
        }
    }
    /**
     * Mirrors the plugin-based buildService for the V0 service but leaves out scheme name,
     * consolidation scheme view, watermark and the format-enum flag.
     */
    public static void buildServiceV0(ReportMultiExportServiceV0 service, ReportMultiExportPlugin plugin) {
        service.setAuditMap(plugin.getAuditMap());
        service.setAudittrial(plugin.getAudittrial());
        service.setCsl(plugin.isCsl());
        service.setCube(plugin.getModelNumber());
        service.setCyNumber2Dy(plugin.getCyNumber2Dy());
        service.setCyObj_view(plugin.getCyObj_view());
        service.setDataTypeMap(plugin.getDataTypeMap());
        service.setViewDataunit(plugin.getViewDataunit());
        service.setDivisor(plugin.getDivisor());
        service.setExcelfiletype(plugin.getExcelfiletype());
        service.setFileruleStr(plugin.getFileruleStr());
        service.setFiletxt(plugin.getFiletxt());
        service.setFloat(false);
        service.setFyPeriodPairs(plugin.getFyPeriodPairs());
        service.setModelId(plugin.getModelId());
        service.setProcess(plugin.getProcess());
        service.setProcessMap(plugin.getProcessMap());
        service.setReport(false);
        service.setRptType(plugin.getRptType());
        service.setSaveByDim(false);
        service.setScale(plugin.getScale());
        service.setScaleStr(plugin.getScaleStr());
        service.setScene(plugin.getScene());
        service.setScene_view(plugin.getScene_view());
        service.setSheetruleStr(plugin.getSheetruleStr());
        service.setSheettxt(plugin.getSheettxt());
        service.setUnweave(plugin.isUnweave());
        service.setReportStatus(plugin.getReportStatus());

        // 导出时间
        service.setStartYear(plugin.getStartYear());
        service.setStartPeriod(plugin.getStartPeriod());
        service.setEndYear(plugin.getEndYear());
        service.setEndPeriod(plugin.getEndPeriod());

        // 构建时传入的模板和组织
        service.setTempDoc(plugin.getTempDoc());
        service.setOrgDoc(plugin.getOrgDoc());

        //处理需记录日志的新增字段
        service.setPageSourceEnum(plugin.isFromWorkPaper() ? ExportPageSourceEnum.WORKPAPER : ExportPageSourceEnum.DEFAULT);
        service.setSchemeId(plugin.isFromWorkPaper() ? plugin.getSchemeId(): 0);
        service.setPackDownload(plugin.isPackDownload());
        service.setSourcestyle(plugin.getSourcestyle());
        service.setFloatdispay(plugin.getFloatdisplay());
        service.setFiletype(plugin.getFiletype());

        // 数据类型名称 => 对应项目
        service.setDimNum2Items(ReportDataSelectScheme.getReportDataSelectScheme(plugin.getPageCache()).searchSchemeByNumber(plugin.getReportDataType()));
        service.setZipFileName(String.format(ResManager.loadKDString("批量导出报表文件%s", "ExportServiceConstructor_0",
                "fi-bcm-formplugin", new Object[0]), new SimpleDateFormat("yyyyMMddHHmmss").format(new Date())));

        if ("3".equals(plugin.getExcelfiletype())) {
            service.setExcelfiletype("0");
            service.setFileruleStr(plugin.getFileruleStr()+"_"+ LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss")));
            service.setIsSchemeId(plugin.getIsSchemeId());
            service.setJQExport(true);
            service.setFileAddress(plugin.getFileAddress());
            List<String> mcStatus = Lists.newArrayList(plugin.getEntityFlowstatus().split(","));
            service.setMcStatus(mcStatus);
            service.setExportINI(plugin.isExportINI());
            service.setMergeINI(plugin.isMergeINI());
            service.setExportXml(plugin.isExportXml());
            service.setJqOrgMappingsingleMap(plugin.getJqOrgMappingsingleMap());
            service.setReportData2OrgMap(plugin.getReportData2OrgMap());
            service.setIniRuleCode(plugin.getIniRuleCode());
        }
    }
    /**
     * BeanUtils.copyProperties takes the destination first, so the readable properties flow from
     * service into newService. The reflection exceptions it raises are passed on to the caller.
     */
    public static void buildService(ReportMultiExportService service, ReportMultiExportService newService) throws InvocationTargetException, IllegalAccessException {
        BeanUtils.copyProperties(newService, service);
        // These fields are assigned directly, so both services share the same instances. The one
        // exception is sheetName2Name, which gets a fresh empty multimap so the new service starts
        // with no sheet-name entries.
        newService.srcTmp2RightId = service.srcTmp2RightId;
        newService.sheetName2Name = HashMultimap.create();
        newService.rptNum2Defined = service.rptNum2Defined;
        newService.rptName2Defined = service.rptName2Defined;
        newService.jqOrgMappingsingleMap = service.jqOrgMappingsingleMap;
        newService.excelCache = service.excelCache;
        newService.setTaskConsumer(service.getTaskConsumer());
    }
    /**
     * Same as the other clone overload except that the excel cache is not shared.
     */
    public static void buildService(ReportMultiExportServiceV0 service, ReportMultiExportServiceV0 newService) throws InvocationTargetException, IllegalAccessException {
        BeanUtils.copyProperties(newService, service);
        newService.srcTmp2RightId = service.srcTmp2RightId;
        newService.sheetName2Name = HashMultimap.create();
        newService.rptNum2Defined = service.rptNum2Defined;
        newService.rptName2Defined = service.rptName2Defined;
        newService.jqOrgMappingsingleMap = service.jqOrgMappingsingleMap;
        newService.setTaskConsumer(service.getTaskConsumer());
    }
}
