/*
 * Contract for dimension-mapping member importers that work on an Apache POI XSSF sheet and share
 * a DimMapMemImportContext across steps. The steps cover template, flag and header checks, member
 * data validation, removal of duplicate and unknown members, loading existing mappings, building
 * one DynamicObject per row, and the final save. A default method reads any cell as text so that
 * implementations compare values as strings.
 */
package kd.fi.bcm.formplugin.intergration.imports;

import kd.bos.dataentity.entity.DynamicObject;

import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFSheet;

public interface IDimMapMemberImport {
	
	/**
	 * 模板校验
	 * @param sheet
	 */
	void checkTemplate(XSSFSheet sheet);
	
	boolean checkTmplFlag(XSSFSheet sheet);
	
	boolean checkSheetHead(XSSFSheet sheet);
	
	void checkMemberData(XSSFSheet sheet, DimMapMemImportContext context);

	void removeRepeat(XSSFSheet sheet, DimMapMemImportContext context, boolean isTarNotEmpty, boolean isSrcNotEmpty, boolean groupTmpl);
	
	void removeNotExistMember(XSSFSheet sheet, DimMapMemImportContext context);
	
	DynamicObject[] getMemberMapping(Long modelId, Long schemeId);
	
	DynamicObject packDynamicObject(XSSFSheet sheet, int rowIndex, DimMapMemImportContext context);
	
	void importDbAndSpread(XSSFSheet sheet, DimMapMemImportContext context);
	
	/**
	 * A null cell gives "", never null, so callers can compare the result without a null check.
	 */
	default String getCellValueByCell(XSSFCell cell){
        String cellValue ="";
        if(null != cell){
            // 以下是判断数据的类型
            CellType cellType = cell.getCellType();
            switch (cellType){
                case NUMERIC:
                	// A numeric cell is switched to string type and then falls through to the
                	// STRING case, which reads it as text. This changes the cell's type in the
                	// workbook itself, not just in the returned value.
                	cell.setCellType(CellType.STRING);
                case STRING:
                    cellValue = cell.getStringCellValue();
                    break;
                case BOOLEAN:
                    cellValue = String.valueOf(cell.getBooleanCellValue());
                    break;
                case ERROR:
                    cellValue = cell.getErrorCellString();
                    break;
                default:
                    // blank cells and formula results are read from their stored text
                    String rawValue = cell.getRawValue();
                    cellValue = rawValue == null ? "" : rawValue;
                    break;
            }

        }
        return cellValue;
    }
	
	

}
