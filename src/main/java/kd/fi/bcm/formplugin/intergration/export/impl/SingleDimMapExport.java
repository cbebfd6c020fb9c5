/*
 * Exports the single-dimension member mappings of one dimension mapping to a sheet.
 * getDimMapEntity loads the mapping with its target and source dimension entries. buildSheetHead
 * writes four header rows: the title, the target and source parts of the mapping number, the side
 * captions, and the code and name captions. writeData then appends one row per mapping record of
 * the scheme and mapping, with the target number and name followed by the source number and name.
 * Both methods advance the shared rowNum, so writeData must follow buildSheetHead for its rows to
 * land below the header.
 */
package kd.fi.bcm.formplugin.intergration.export.impl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.enums.integration.DimMappTypeEnum;
import kd.fi.bcm.formplugin.intergration.export.IDimMapMemberExport;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * 单维映射数据导出
 */
public class SingleDimMapExport implements IDimMapMemberExport {

    /**
     * Advanced by every createRow; after the four header rows, writeData starts at row 4.
     */
    private int rowNum = 0;

    @Override
    public String getDimMapType() {
        return DimMappTypeEnum.SINGLE.getCode();
    }

    /**
     * 获取维度映射
     */
    @Override
    public DynamicObject getDimMapEntity(Long dimMappingId) {
        // Selects the mapping's header fields plus its target and source dimension entries.
        String selectField = "id,name,number,seq,mappedtype,isdimmaptargentry.tagdimension,isdimmaptargentry.tagdimtype,isdimmapsrcentry.srcdimension,isdimmapsrcentry.srcdimtype";
        QFilter qFilter = new QFilter("id", "=", dimMappingId);
        return BusinessDataServiceHelper.loadSingle("bcm_isdimmap", selectField, qFilter.toArray());
    }

    /**
     * 单维映射的实体名称
     */
    @Override
    public String getEntityNum() {
        return "bcm_issinglemap";
    }

    /**
     * 构造表头
     */
    @Override
    public void buildSheetHead(XSSFWorkbook workBook, XSSFSheet sheet, DynamicObject dimMapping) {
        CellStyle headerStyle = createHeaderCellStyle(workBook);
        String exportFlat = getExportFlat();
        XSSFRow row = sheet.createRow(rowNum++);
        row.createCell(0).setCellValue(exportFlat);
        // 映射编码
        String number = dimMapping.getString("number");
        // 处理目标系统、源系统
        String[] tarAndSrc = number.split("-");
        // The mapping number is split at "-": the first part goes to column 0 and the second to
        // column 2, so "A-B" puts A over the target side and B over the source side. A number
        // without "-" makes the index-1 access throw ArrayIndexOutOfBoundsException.
        XSSFRow row1 = sheet.createRow(rowNum++);
        row1.createCell(0).setCellValue(tarAndSrc[0]);
        row1.createCell(2).setCellValue(tarAndSrc[1]);
        // These merges cover row 2, where the target and source captions sit, so each caption
        // spans its code and name columns.
        sheet.addMergedRegion(new CellRangeAddress(2, 2, 0, 1));
        sheet.addMergedRegion(new CellRangeAddress(2, 2, 2, 3));
        XSSFRow headRow = sheet.createRow(rowNum++);
        // 目标系统/源系统 合并单元格
        setCellValueAndStyle(headRow.createCell(0), ResManager.loadKDString("目标系统",
                "ISDimMemberAndComSettingPlugin_10", "fi-bcm-formplugin", new Object[0]), headerStyle);
        setCellValueAndStyle(headRow.createCell(2), ResManager.loadKDString("源系统",
                "ISDimMemberAndComSettingPlugin_11", "fi-bcm-formplugin", new Object[0]), headerStyle);
        // Row 3 repeats the code and name captions for each side, matching the four data columns.
        XSSFRow headRow1 = sheet.createRow(rowNum++);
        // 目标系统
        setCellValueAndStyle(headRow1.createCell(0), ResManager.loadKDString("成员编码",
                "ISDimMemberAndComSettingPlugin_12", "fi-bcm-formplugin", new Object[0]), headerStyle);
        setCellValueAndStyle(headRow1.createCell(1), ResManager.loadKDString("成员名称",
                "ISDimMemberAndComSettingPlugin_13", "fi-bcm-formplugin", new Object[0]), headerStyle);
        // 源系统
        setCellValueAndStyle(headRow1.createCell(2), ResManager.loadKDString("成员编码",
                "ISDimMemberAndComSettingPlugin_12", "fi-bcm-formplugin", new Object[0]), headerStyle);
        setCellValueAndStyle(headRow1.createCell(3), ResManager.loadKDString("成员名称",
                "ISDimMemberAndComSettingPlugin_13", "fi-bcm-formplugin", new Object[0]), headerStyle);
    }

    /**
     * 维度成员映射标题
     */
    @Override
    public String getExportFlat() {
        // Title written into row 0, column 0.
        return ResManager.loadKDString("单维度成员映射 # bcm_issinglemap",
                "ISDimMemberAndComSettingPlugin_9", "fi-bcm-formplugin", new Object[0]);
    }

    /**
     * 维度成员映射数据
     */
    @Override
    public void writeData(Long schemeId, Long dimMappingId, XSSFSheet sheet) {
        // 查询出单维映射下的数据
        String selectField = "dseq,dimmapid,targmembid,targmembnumber,targmembname,srcmembnumber,srcmembname,issinglemapentry.srcdim,issinglemapentry.srcmembid,issinglemapentry.srcmemnumber";
        QFilter qf = new QFilter("schemeid", "=", schemeId);
        qf.and("dimmapid", "=", dimMappingId);
        // No sort order is given, so rows appear in the order the query returns them.
        DynamicObjectCollection singleMapping = QueryServiceHelper.query(getEntityNum(), selectField,
                qf.toArray());
        singleMapping.forEach(single -> {
            // Each record fills columns 0 to 3 from its own header fields.
            XSSFRow row = sheet.createRow(rowNum++);
            // 目标系统
            row.createCell(0).setCellValue(single.getString("targmembnumber"));
            row.createCell(1).setCellValue(single.getString("targmembname"));
            // 源系统
            row.createCell(2).setCellValue(single.getString("srcmembnumber"));
            row.createCell(3).setCellValue(single.getString("srcmembname"));
        });
    }
}
