/*
 * Builds an .xls export of formula entries with Apache POI. The single sheet starts with two
 * header rows (field keys, then localized labels), followed by one row per entry. Column order
 * comes from the insertion order of headerMap. getCellValue maps each key to an entry property, or
 * to the number and name of the matching extension field. The finished workbook goes to
 * ExportUtil.writeFile, whose result string is returned.
 */
package kd.fi.bcm.formplugin.papertemplate.innertrade;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.business.export.ExportUtil;
import kd.fi.bcm.business.innertrade.model.IntrField;
import kd.fi.bcm.business.papertemplate.PaperTemplateFieldEntry;
import kd.fi.bcm.common.enums.MultiLangEnumBridge;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.VerticalAlignment;

public class IntrFromulaExportHelper {

	/**
	 * Insertion order fixes the six columns in both the header rows and the data rows; a new
	 * column needs a key here and a branch in getCellValue.
	 */
	private static Map<String, MultiLangEnumBridge> headerMap = new LinkedHashMap<>(16);
	
	static {
		headerMap.put("executeseq", new MultiLangEnumBridge("执行顺序", "IntrFromulaFileHelper_0", "fi-bcm-formplugin"));
		headerMap.put("modelfield.number", new MultiLangEnumBridge("成员编码", "IntrFromulaFileHelper_3", "fi-bcm-formplugin"));
		headerMap.put("modelfield.name", new MultiLangEnumBridge("成员名称", "IntrFromulaFileHelper_4", "fi-bcm-formplugin"));
		headerMap.put("formula", new MultiLangEnumBridge("计算公式", "IntrFromulaFileHelper_2", "fi-bcm-formplugin"));
		headerMap.put("formulaname", new MultiLangEnumBridge("计算公式名称", "IntrFromulaFileHelper_5", "fi-bcm-formplugin"));
		headerMap.put("formuladesc", new MultiLangEnumBridge("说明", "IntrFromulaFileHelper_6", "fi-bcm-formplugin"));
	}
	
	public static String export(List<PaperTemplateFieldEntry> fieldEntries, List<IntrField> extFieldInfo) throws IOException {
		// Fields are indexed by extension reference id, which is matched later against each
		// entry's field id; on duplicate ids the first field wins.
		Map<Long, IntrField> intrFieldMap = extFieldInfo.stream()
				.collect(Collectors.toMap(k->k.getExtFieldRefId(), v->v, (v1, v2)->v1));
		String fileName = String.format("%s.xls", 
				ResManager.loadKDString("拓展数据公式设置", "InnerTradeTemplatePlugin_6", "fi-bcm-formplugin", new Object[0 ]));
		// 1.新建工作簿
		HSSFWorkbook wb = new HSSFWorkbook();
		// 2.创建Sheet
		Sheet sheet = wb.createSheet("sheet1");
		// The header gets its own style because buildTableHeader adds a grey fill to it; a second
		// style keeps the data cells unfilled. Data starts at row index 2.
		int rowNum = buildTableHeader(headerMap, sheet, getCellStyle(wb));
		CellStyle cellCenterStyle = getCellStyle(wb);
		for(PaperTemplateFieldEntry entry : fieldEntries) {
			Row tempRow = sheet.createRow(rowNum++);
			// Row heights are in twips (1/20 point), so 300 is 15 points.
			tempRow.setHeight((short)300);
			String[] keys = headerMap.keySet().toArray(new String[0]);
			for(int i=0; i<keys.length; i++) {
				Cell tempCell = tempRow.createCell(i);
				tempCell.setCellStyle(cellCenterStyle);
				tempCell.setCellValue(getCellValue(keys[i], entry, intrFieldMap));
			}
		}
		return ExportUtil.writeFile(wb, fileName);
	}
	
	private static String getCellValue(String key, PaperTemplateFieldEntry entry, Map<Long, IntrField> intrFieldMap) {
		// The number and name columns stay empty when no field matches the entry's field id;
		// unknown keys also give an empty string.
		IntrField intrField = intrFieldMap.get(entry.getFieldId());
		if("executeseq".equals(key)) {
			return entry.getExecuteSeq()+"";
		}else if(intrField != null && "modelfield.number".equals(key)) {
			return intrField.getNumber();
		}else if(intrField != null && "modelfield.name".equals(key)) {
			return intrField.getName();
		}else if("formula".equals(key)) {
			return entry.getFormula();
		}else if("formulaname".equals(key)) {
			return entry.getFormulaName();
		}else if("formuladesc".equals(key)) {
			return entry.getFormulaDes();
		}
		return "";
	}
	
	public static int buildTableHeader(Map<String, MultiLangEnumBridge> headerNameMap, Sheet sheet, CellStyle cellCenterStyle) {
		int rowNum = 0;
		// The fill is set on the passed style itself, so every cell sharing that style turns grey.
		cellCenterStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
		cellCenterStyle.setFillForegroundColor(IndexedColors.GREY_25_PERCENT.getIndex());
		for(int i=0;i<headerNameMap.size(); i++) {
			// Width is in 1/256 of a character, so 6000 is about 23 characters.
			sheet.setColumnWidth(i, 6000);
		}
		// The first row carries the raw keys and the second the localized labels, e.g. "formula"
		// above its translated name.
		Row r1 = sheet.createRow(rowNum++);
		r1.setHeight((short)500);
		String[] keys = headerNameMap.keySet().toArray(new String[0]);
		for(int i=0; i<keys.length;i++) {
			Cell tempCell = r1.createCell(i);
			tempCell.setCellStyle(cellCenterStyle);
			tempCell.setCellValue(keys[i]);
		}
		Row r2 = sheet.createRow(rowNum++);
		r2.setHeight((short)400);
		MultiLangEnumBridge[] names = headerNameMap.values().toArray(new MultiLangEnumBridge[0]);
		for(int i=0; i<names.length; i++) {
			Cell tempCell = r2.createCell(i);
			tempCell.setCellStyle(cellCenterStyle);
			tempCell.setCellValue(names[i].loadKDString());
		}		
		// Returns 2, the index where data rows begin.
		return rowNum;
	}
	
	public static CellStyle getCellStyle(HSSFWorkbook wb) {
		CellStyle cellCenterStyle = wb.createCellStyle();
		cellCenterStyle.setAlignment(HorizontalAlignment.CENTER);// 设置居中
		cellCenterStyle.setVerticalAlignment(VerticalAlignment.CENTER); // 垂直居中
		// Locking only takes effect when the sheet is protected.
		cellCenterStyle.setLocked(true);
		cellCenterStyle.setWrapText(false);
		cellCenterStyle.setBorderBottom(BorderStyle.THIN); //下边框
        cellCenterStyle.setBorderLeft(BorderStyle.THIN);//左边框
        cellCenterStyle.setBorderTop(BorderStyle.THIN);//上边框
        cellCenterStyle.setBorderRight(BorderStyle.THIN);//右边框
		return cellCenterStyle;
	}
}
