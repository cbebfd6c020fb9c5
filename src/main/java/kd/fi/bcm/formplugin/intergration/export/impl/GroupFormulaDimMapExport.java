/*
 * Builds the shared header of a combination mapping sheet and holds the row and column cursors
 * that subclasses continue from. buildSheetHead writes the title in row 0, dimension number keys
 * in row 1, captions in row 2 and target dimension names in row 3. It also stores the mapping's
 * target and source dimension entries and leaves rowNum at 4. Subclasses supply the title and the
 * data through getExportFlat and writeData, and they depend on buildSheetHead having run first on
 * the same instance.
 */
package kd.fi.bcm.formplugin.intergration.export.impl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.business.integration.mapping.MemAndComVO;
import kd.fi.bcm.common.enums.integration.DimMappTypeEnum;
import kd.fi.bcm.formplugin.intergration.export.IDimMapMemberExport;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class GroupFormulaDimMapExport implements IDimMapMemberExport {
    /**
     * 当前写入的行号
     */
    protected int rowNum = 0;
    /**
     * 维度字段上生成名称行顺序
     */
    protected int dimIndex = 2;
    /**
     * 存储维度字段上生成数据库字段信息的顺序
     */
    protected int dimSign = dimIndex;
    /**
     * 存储目标系统维度
     */
    protected DynamicObjectCollection tar;
    /**
     * 存储源系统维度
     */
    protected DynamicObjectCollection src;

    /**
     * Created in buildSheetHead and reused by subclasses for their extra header cells; it is null
     * until then.
     */
    protected CellStyle headerStyle;

    /**
     * In the shown code, only GroupDimMapExport.writeData assigns this.
     */
    protected MemAndComVO memAndComVO;

    @Override
    public String getDimMapType() {
        return DimMappTypeEnum.COMBO.getCode();
    }

    /**
     * 获取组合映射
     */
    @Override
    public DynamicObject getDimMapEntity(Long dimMappingId) {

        return null;
    }

    /**
     * 组合映射实体名称
     */
    @Override
    public String getEntityNum() {
        return "bcm_isgroupmap";
    }

    /**
     * 构造表头
     */
    @Override
    public void buildSheetHead(XSSFWorkbook workBook, XSSFSheet sheet, DynamicObject dimMapping) {
        String exportFlat = getExportFlat();
        XSSFRow row = sheet.createRow(rowNum++);
        row.createCell(0).setCellValue(exportFlat);
        // 处理目标系统、源系统
        tar = dimMapping.getDynamicObjectCollection("isdimmaptargentry");
        src = dimMapping.getDynamicObjectCollection("isdimmapsrcentry");
        // 单元格样式
        headerStyle = createHeaderCellStyle(workBook);
        // 字段key行
        XSSFRow headRow = sheet.createRow(rowNum++);
        // headRow, row 1, holds the dimension number keys that GroupDimMapExport.writeData reads
        // back to map its columns, while headRow1, row 2, holds the captions.
        XSSFRow headRow1 = sheet.createRow(rowNum++);
        // 序号
        setCellValueAndStyle(headRow1.createCell(0), ResManager.loadKDString("序号",
                "ISDimMemberAndComSettingPlugin_16", "fi-bcm-formplugin", new Object[0]), headerStyle);
        // 所属模板
        setCellValueAndStyle(headRow1.createCell(1), ResManager.loadKDString("所属模板",
                "ISDimMemberAndComSettingPlugin_17", "fi-bcm-formplugin", new Object[0]), headerStyle);
        // 目标系统/源系统
        setCellValueAndStyle(headRow1.createCell(2), ResManager.loadKDString("目标系统",
                "ISDimMemberAndComSettingPlugin_10", "fi-bcm-formplugin", new Object[0]), headerStyle);
        // The source caption starts right after the target columns; with 3 target dimensions it
        // lands at column 5.
        setCellValueAndStyle(headRow1.createCell(2 + tar.size()), ResManager.loadKDString("源系统",
                "ISDimMemberAndComSettingPlugin_11", "fi-bcm-formplugin", new Object[0]), headerStyle);
        // Rows 2 and 3 of columns 0 and 1 are merged so the sequence and template captions span
        // both header rows.
        sheet.addMergedRegion(new CellRangeAddress(2, 3, 0, 0));
        sheet.addMergedRegion(new CellRangeAddress(2, 3, 1, 1));
        // 获取目标系统维度
        XSSFRow headRow2 = sheet.createRow(rowNum++);
        // Names go to row 3 and numbers to row 1 in lockstep from column 2. This leaves dimIndex
        // and dimSign both pointing at the first column after the target dimensions.
        for (int i = 0; i < tar.size(); i++) {
            setCellValueAndStyle(headRow2.createCell(dimIndex++),
                    tar.get(i).getDynamicObject("tagdimension").getString("name"), headerStyle);
            headRow.createCell(dimSign++)
                    .setCellValue(tar.get(i).getDynamicObject("tagdimension").getString("number"));
        }
    }

    /**
     * 组合映射标题
     */
    @Override
    public String getExportFlat() {
        return null;
    }

    /**
     * 组合映射数据
     */
    @Override
    public void writeData(Long schemeId, Long dimMappingId, XSSFSheet sheet) {
    }

}
