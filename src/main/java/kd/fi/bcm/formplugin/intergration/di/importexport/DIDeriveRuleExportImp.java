/*
 * Builds an Excel workbook of derivation rules for a scheme, either as an empty template or filled
 * with the selected rules. Both paths create one sheet, give the columns a text format, write a
 * styled header in row 0, then write an explanation block in columns 4 to 6 that lists the
 * condition types and the prefix and suffix code-rule values. The data export then loads the
 * selected rules and writes code, name and a serialized condition string into columns 0 to 2 from
 * row 1 down, sharing rows with the explanation block.
 */
package kd.fi.bcm.formplugin.intergration.di.importexport;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.login.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.integration.di.service.IDIExportService;
import kd.fi.bcm.common.enums.integration.di.DiConditionEnum;

import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.DataFormat;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class DIDeriveRuleExportImp implements IDIExportService {

    public XSSFWorkbook exportData(Long diSchemeId) {
        return null;
    }
    
    @Override
    public XSSFWorkbook exportData(Long diSchemeId, Object[] dataIds) {
        XSSFWorkbook workBook = new XSSFWorkbook();
        XSSFSheet sheet = workBook.createSheet(ResManager.loadKDString("特殊转换规则", "DIDeriveRuleExportImp_0", "fi-bcm-formplugin"));
        CellStyle cellStyle = getTextStyle(sheet);
        setColumnCellType(sheet, cellStyle);
        // setHeader must run before setDescription, because setDescription reads row 0 with getRow
        // and writes into it rather than creating it.
        setHeader(sheet);
        setDescription(sheet);

        // Row 0 holds the header, so rule rows start at 1.
        int dataStartIndex = 1;
        // 查询派生规则信息
        DynamicObject[] rules = getDeriveRuleData(diSchemeId, dataIds);
        for (DynamicObject row : rules) {
            // Rows from 1 onward may already exist from the explanation block in columns 4 to 6;
            // reusing them keeps those cells, whereas createRow would replace the row. The index
            // advances in either branch.
            XSSFRow currentRow = sheet.getRow(dataStartIndex) != null ? sheet.getRow(dataStartIndex++) : sheet.createRow(dataStartIndex++);
            // 编码
            Cell cell1 = currentRow.createCell(0);
            // 名称
            Cell cell2 = currentRow.createCell(1);
            // 派生条件
            Cell cell3 = currentRow.createCell(2);
            cell1.setCellValue(row.getString("number"));
            cell1.setCellStyle(cellStyle);
            cell2.setCellValue(row.getString("name"));
            cell2.setCellStyle(cellStyle);
            // Column 2 holds all entries of the rule joined into one string.
            cell3.setCellValue(this.getRuleString(row));
            cell3.setCellStyle(cellStyle);
        }
        return workBook;
    }

    /**
     * 获取文本类型单元格样式
     */
    private CellStyle getTextStyle(XSSFSheet sheet) {
        CellStyle cellStyle = sheet.getWorkbook().createCellStyle();
        DataFormat format = sheet.getWorkbook().createDataFormat();
        // The built-in "@" format marks the cells as text, so values typed into them stay as
        // strings.
        cellStyle.setDataFormat(format.getFormat("@"));
        return cellStyle;
    }

    /**
     * 设置指定列的单元格样式
     */
    private void setColumnCellType(XSSFSheet sheet, CellStyle cellStyle) {
        // 编码
        sheet.setDefaultColumnStyle(0, cellStyle);
        // 名称
        sheet.setDefaultColumnStyle(1, cellStyle);
        // 派生条件
        sheet.setDefaultColumnStyle(2, cellStyle);
        // 条件类型
        sheet.setDefaultColumnStyle(4, cellStyle);
        // 名称
        sheet.setDefaultColumnStyle(5, cellStyle);
        // 导入编码值
        sheet.setDefaultColumnStyle(6, cellStyle);
    }

    /**
     * 获取规则编码值字符串，各分录以分号分隔
     */
    private String getRuleString(DynamicObject row) {
        DynamicObjectCollection entryentity = row.getDynamicObjectCollection("entryentity");
        StringBuilder sb = new StringBuilder();
        // Each entry becomes basefield("condition","value","rule","rulevalue"); with every part
        // quoted except the base field number.
        entryentity.forEach((e) -> {
           sb.append(e.getString("basefield.number")).append("(\"");
           // The stored condition code is mapped through DiConditionEnum to the number listed in
           // the explanation block; an empty code gives an empty quoted string.
           sb.append(StringUtils.isEmpty(e.getString("conditontype")) ? "" : DiConditionEnum.getEnumByCode(e.getString("conditontype")).getNumber()).append("\",");
           sb.append("\"").append(e.getString("conditonvalue")).append("\",");
           // An empty code rule gives "", the code p gives prefix, and any other non-empty code
           // gives suffix.
           sb.append("\"").append(StringUtils.isEmpty(e.getString("coderule")) ? "" : "p".equals(e.getString("coderule")) ? "prefix" : "suffix").append("\",");
           sb.append("\"").append(e.getString("coderulevalue")).append("\");");
        });
        
        // Drops the semicolon after the last entry, and gives an empty string when there are no
        // entries. Example: one entry with base field A, empty condition type, value x, code rule
        // p and rule value y gives A("","x","prefix","y").
        return sb.length() > 0 ? sb.substring(0, sb.length() - 1) : "";
    }

    /**
     * 获取指定方案下所选的派生规则数据
     */
    private DynamicObject[] getDeriveRuleData(Long diSchemeId, Object[] dataIds) {
        //查询条件
        QFilter qf = new QFilter("scheme", "=", diSchemeId).and("id", "in", dataIds);
       // Loads only rules of the given scheme whose id is in dataIds, with the entry fields that
       // getRuleString reads.
       return BusinessDataServiceHelper.load("di_deriverule", "id,name,number,entryentity.basefield,entryentity.coderule,"
                + "entryentity.conditontype,entryentity.conditonvalue,entryentity.coderulevalue,entryentity.fieldtype", qf.toArray());
    }

    @Override
    public XSSFWorkbook exportTemplate(Long diSchemeId) {
        // Same layout as the data export, leaving columns 0 to 2 below the header empty.
        XSSFWorkbook workBook = new XSSFWorkbook();
        XSSFSheet sheet = workBook.createSheet(ResManager.loadKDString("特殊转换规则", "DIDeriveRuleExportImp_0", "fi-bcm-formplugin"));
        CellStyle cellStyle = getTextStyle(sheet);
        setColumnCellType(sheet, cellStyle);
        setHeader(sheet);
        setDescription(sheet);
        return workBook;
    }

    /**
     * 描述
     */
    private void setDescription(XSSFSheet sheet) {
        // Merges columns 4 to 6 of row 0 so the explanation title spans the block below it.
        CellRangeAddress region = new CellRangeAddress(0, 0, 4, 6);
        sheet.addMergedRegion(region);
        // 设置说明
        int currentIndex = 0;
        // Row 0 must already exist from setHeader, since getRow returns null for a row that was
        // never created.
        XSSFRow currentRow = sheet.getRow(currentIndex++);
        XSSFCell cell = currentRow.createCell(4);
        CellStyle cellStyle = createHeaderCellStyle(sheet.getWorkbook());
        cell.setCellStyle(cellStyle);
        cell.setCellValue(ResManager.loadKDString("导入说明", "DIDeriveRuleExportImp_1", "fi-bcm-formplugin"));
        // 条件分类
        XSSFRow titleRow = sheet.createRow(currentIndex++);
        titleRow.createCell(4).setCellValue(ResManager.loadKDString("条件类型", "DIDeriveRuleExportImp_2", "fi-bcm-formplugin"));
        titleRow.createCell(5).setCellValue(ResManager.loadKDString("名称", "DIDeriveRuleExportImp_3", "fi-bcm-formplugin"));
        titleRow.createCell(6).setCellValue(ResManager.loadKDString("导入编码值", "DIDeriveRuleExportImp_4", "fi-bcm-formplugin"));
        // One row per DiConditionEnum constant, with its display name in column 5 and the code
        // used in the rule string in column 6.
        for (DiConditionEnum conditionEnum : DiConditionEnum.values()) {
            XSSFRow row = sheet.createRow(currentIndex++);
            row.createCell(5).setCellValue(conditionEnum.getName().loadKDString());
            row.createCell(6).setCellValue(conditionEnum.getNumber());
        }
        // 编码规则分类
        XSSFRow ruleDisRow = sheet.createRow(currentIndex++);
        ruleDisRow.createCell(4).setCellValue(ResManager.loadKDString("编码规则", "DIDeriveRuleExportImp_5", "fi-bcm-formplugin"));
        ruleDisRow.createCell(5).setCellValue(ResManager.loadKDString("名称", "DIDeriveRuleExportImp_3", "fi-bcm-formplugin"));
        ruleDisRow.createCell(6).setCellValue(ResManager.loadKDString("导入编码值", "DIDeriveRuleExportImp_4", "fi-bcm-formplugin"));
        XSSFRow ruleRow1 = sheet.createRow(currentIndex++);
        ruleRow1.createCell(5).setCellValue(ResManager.loadKDString("前缀", "DIDeriveRuleExportImp_6", "fi-bcm-formplugin"));
        ruleRow1.createCell(6).setCellValue("prefix");
        // currentIndex is not advanced here because this is the last row written.
        XSSFRow ruleRow2 = sheet.createRow(currentIndex);
        ruleRow2.createCell(5).setCellValue(ResManager.loadKDString("后缀", "DIDeriveRuleExportImp_7", "fi-bcm-formplugin"));
        ruleRow2.createCell(6).setCellValue("suffix");
    }

    /**
     * 设置表头
     */
    private void setHeader(XSSFSheet sheet) {
        // 设置表头
        XSSFRow head = sheet.createRow(0);
        CellStyle cellStyle = createHeaderCellStyle(sheet.getWorkbook());
        XSSFCell cell = head.createCell(0);
        cell.setCellStyle(cellStyle);
        // Widths are in 1/256 of a character, so 5000 is about 19 characters and 30000 about 117
        // for the long condition string.
        sheet.setColumnWidth(0, 5000);
        cell.setCellValue(ResManager.loadKDString("编码", "DIDeriveRuleExportImp_8", "fi-bcm-formplugin"));
        XSSFCell cell1 = head.createCell(1);
        cell1.setCellStyle(cellStyle);
        sheet.setColumnWidth(1, 5000);
        cell1.setCellValue(ResManager.loadKDString("名称", "DIDeriveRuleExportImp_3", "fi-bcm-formplugin"));
        XSSFCell cell2 = head.createCell(2);
        cell2.setCellStyle(cellStyle);
        cell2.setCellValue(ResManager.loadKDString("派生条件", "DIDeriveRuleExportImp_9", "fi-bcm-formplugin"));
        sheet.setColumnWidth(2, 30000);
    }
    
    /**
     * 创建单元格样式
     */
    private CellStyle createHeaderCellStyle(XSSFWorkbook workBook) {
        CellStyle cellStyle = workBook.createCellStyle();
        // 设置居中
        cellStyle.setAlignment(HorizontalAlignment.CENTER);
        cellStyle.setVerticalAlignment(VerticalAlignment.CENTER);
        // 设置边框
        cellStyle.setBorderTop(BorderStyle.THIN);
        cellStyle.setBorderRight(BorderStyle.THIN);
        cellStyle.setBorderBottom(BorderStyle.THIN);
        cellStyle.setBorderLeft(BorderStyle.THIN);
        // 设置背景颜色
        cellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        // With a solid fill pattern the foreground colour becomes the cell background.
        cellStyle.setFillForegroundColor(IndexedColors.GREY_40_PERCENT.getIndex());
        // 设置底边颜色
        cellStyle.setBottomBorderColor(IndexedColors.BLACK.getIndex());
        // 锁定单元格
        cellStyle.setLocked(true);
        return cellStyle;
    }

}
