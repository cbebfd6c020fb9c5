/*
 * Sets up the field tab. It loads the template, locks the toolbar and hides the whole context
 * menu. If the template has an area point, the area's row and column bounds are parsed into fields
 * and read by every later step, so setF7CellByArea must run first. Those cells become F7
 * selectors, are coloured and get field names. The whole sheet is then locked and the area
 * unlocked, unless a report already exists. Finally the field buttons are shown, with the check
 * button only for usage "0".
 */
package kd.fi.bcm.formplugin.papertemplate.innertrade.handle;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.business.innertrade.model.IntrField;
import kd.fi.bcm.business.innertrade.report.IntrTemplateHelper;
import kd.fi.bcm.business.papertemplate.ExtDimHelper;
import kd.fi.bcm.business.papertemplate.InnerTradeTemplateModel;
import kd.fi.bcm.business.papertemplate.PaperTemplateFieldEntry;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.spread.common.util.StringUtil;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;

public class FieldPaperViewHandle extends AbstractPaperViewHandle {

	/**
	 * Only the start reference's row is kept, so the area is treated as one row spanning startCol
	 * to endCol inclusive.
	 */
	private int row;
	private int startCol;
	private int endCol;

	@Override
	protected String getViewTabKey() {
		return "tab_field";
	}

	@Override
	protected void doHandleView() {
		displayStyle();
		controlWholeToolBarItems(true);
		hideWholeContextMenuItem();
		checkFieldArea();
		InnerTradeTemplateModel templateModel = (InnerTradeTemplateModel) plugin.getTemplateModel();
		// Usage "0" adds btn_check_setting; other usages get the same buttons without it.
		if ("0".equals(templateModel.getUsage())) {
			showToolButton("btn_filed_area", "btn_formula_setting", "btn_check_setting", "btn_dim_scope");
		} else {
			showToolButton("btn_filed_area", "btn_formula_setting", "btn_dim_scope");
		}

	}

	private void checkFieldArea() {
		String areaPoint = plugin.getTemplateModel().getAreaPoint();
		// With no area point, none of the F7, colour, value or lock steps run.
		if (StringUtil.isEmptyString(areaPoint)) {
			return;
		}
		setF7CellByArea(areaPoint);
		setCellColorByArea();
		displayDataModelFiledInfo();
		lockSheet();
		// When a report exists the area stays locked, so its settings cannot be edited from this
		// view.
		if (!plugin.checkIsExistReport()) {
			unlockFieldCell();
		} else {
			plugin.getView()
					.showTipNotification(ResManager.loadKDString("当前模板存在编制记录，不支持修改拓展数据区域设置或成员范围设置，如需修改请先整表重置或进行模板版本化。", "FieldPaperViewHandle_3", "fi-bcm-formplugin", new Object[0]));
		}
	}

	private void setF7CellByArea(String areaPoint) {
		// The area point must contain ":", or index 1 throws; the row of the end reference is
		// ignored.
		String start = areaPoint.split(":")[0];
		String end = areaPoint.split(":")[1];

		row = ExcelUtils.pos2Y(start);
		startCol = ExcelUtils.pos2X(start);
		endCol = ExcelUtils.pos2X(end);

		constructF7TypeFeature();
	}

	/**
	 * construct f7 type features
	 */
	private void constructF7TypeFeature() {
		Map<String, Object> features = new HashMap<>();
		// Builds one entry per column, all in the same row; for example, startCol 1 and endCol 4
		// give four cells.
		List<Map<String, Object>> items = new ArrayList<>(endCol - startCol + 1);
		for (int c = startCol; c <= endCol; c++) {
			Map<String, Object> feature = new HashMap<>();
			feature.put(SpreadProperties.SetF7TypeCellMethod.R.k(), row);
			feature.put(SpreadProperties.SetF7TypeCellMethod.C.k(), c);
			items.add(feature);
		}

		features.put(SpreadProperties.SetF7TypeCellMethod.CELL.k(), items);
		features.put(SpreadProperties.SetF7TypeCellMethod.SELECTTYPE.k(), 0);
		SpreadClientInvoker.invokeSetF7TypeCellMethod(plugin.getClientViewProxy(), spreadKey, features);
	}

	/**
	 * 设置拓展数据区域单元格颜色
	 */
	private void setCellColorByArea() {
		// Uses a single range one row high and endCol - startCol + 1 columns wide, so the colour
		// covers exactly the cells made into F7 cells.
		List<Map<String, Object>> rangeList = new ArrayList<>();
		Map<String, Object> rangeMap = new HashMap<>();
		rangeMap.put(SpreadProperties.SetCellStyleMethod.R.k(), row);
		rangeMap.put(SpreadProperties.SetCellStyleMethod.C.k(), startCol);
		rangeMap.put(SpreadProperties.SetCellStyleMethod.RC.k(), 1);
		rangeMap.put(SpreadProperties.SetCellStyleMethod.CC.k(), endCol - startCol + 1);

		rangeList.add(rangeMap);
		Map<String, Object> features = new HashMap<>();
		Map<String, Object> styleMap = new HashMap<>();
		styleMap.put(SpreadProperties.SetCellStyleMethod.BACKCOLOR.k(), "#66CDAA");
		features.put(SpreadProperties.SetCellStyleMethod.RANGE.k(), rangeList);
		features.put(SpreadProperties.SetCellStyleMethod.STYLE.k(), styleMap);
		SpreadClientInvoker.invokeSetCellStyleMethod(plugin.getClientViewProxy(), spreadKey, Lists.newArrayList(features));
	}

	/**
	 * 显示拓展数据区域
	 */
	private void displayDataModelFiledInfo() {
		InnerTradeTemplateModel templateModel = (InnerTradeTemplateModel) plugin.getTemplateModel();
		List<PaperTemplateFieldEntry> paperTemplateField = templateModel.getPaperTemplateField();
		// Indexes existing entries by model field number so a rebuild can reuse them; with
		// duplicate numbers the last entry wins.
		Map<String, PaperTemplateFieldEntry> fieldFormulaInfoMap = new HashMap<>(16);
		for (PaperTemplateFieldEntry fieldEntry : paperTemplateField) {
			fieldFormulaInfoMap.put(fieldEntry.getExtModelFieldNumber(), fieldEntry);
		}

		SpreadManager sm = plugin.getSpreadModel();
		Sheet sheet = sm.getBook().getSheet(0);
		// The "initField" page cache flag triggers a rebuild: the sheet and the field list are
		// cleared and refilled from the current model fields.
		boolean initFiled = plugin.getPageCache().get("initField") != null;
		if (initFiled) {
			sheet.clear();
			paperTemplateField.clear();
		}
		// 先补齐工作表行再赋值
		IntrTemplateHelper.repairTableRow(sm);
		// In rebuild mode, field i - startCol fills column i, so the model must supply at least as
		// many fields as the area has columns or get throws.
		List<IntrField> fields = ExtDimHelper.getTmpFieldInludeBuySelll(templateModel.getMergeNode());
		Map<String, IntrField> currentExtDataModelFieldMap = new HashMap<>(fields.size()); // 模型当前字段集合
		Map<String, String> hasDeleteField = new HashMap<>(16); // 赋值时发现已删除字段，若检查到需要ui显示提醒,key：字段number，value：字段名称
		for (IntrField field : fields) {
			currentExtDataModelFieldMap.put(field.getNumber(), field);
		}

		List<Map<String, Object>> cellValues = new ArrayList<>(endCol - startCol + 1);
		// Sequence numbers start at 1 and follow column order across the area.
		int seq = 1;
		for (int i = startCol; i <= endCol; i++) {
			Cell cell = sheet.getCell(row, i);
			String cellShow = null;
			if (initFiled) {
				IntrField extModelField = fields.get(i - startCol);
				cellShow = extModelField.getName();
				cell.setUserObject("fieldId", extModelField.getExtFieldRefId());
				cell.setUserObject("fieldType", extModelField.getExtFieldRefType());
				cell.setUserObject("number", extModelField.getNumber());
				cell.setUserObject("name", cellShow);
				// The lookup map was filled before the list was cleared, so a field already
				// configured keeps its entry; a new entry starts with execute sequence 1.
				PaperTemplateFieldEntry fieldEntry = fieldFormulaInfoMap.get((String) cell.getUserObject("number"));
				if (fieldEntry == null) {
					fieldEntry = new PaperTemplateFieldEntry(templateModel);
					fieldEntry.setExecuteSeq(1);
				}
				fieldEntry.setExtModelId(templateModel.getMergeNode());
				fieldEntry.setFieldId((String) cell.getUserObject("fieldType"), (Long) cell.getUserObject("fieldId"));
				fieldEntry.setExtModelFieldNumber((String) cell.getUserObject("number"));
				fieldEntry.setSeq(seq);
				seq++;
				paperTemplateField.add(fieldEntry);
			} else if (cell.getUserObject("number") != null && cell.getUserObject("name") != null) {
				cellShow = cell.getUserObject("name").toString();
				if (!currentExtDataModelFieldMap.containsKey((String) cell.getUserObject("number"))) {
					hasDeleteField.put((String) cell.getUserObject("number"), cellShow);
				}
			}
			// Values written here are cleared of their changed flag so they do not count as user
			// edits.
			cell.setChangeVal(false);
			if (cellShow != null) {
				cellValues.add(plugin.packedUpdateCellMap(cell.getRow(), cell.getCol(), cellShow));
			}
		}
		// All names go to the client in one batch, and the call is skipped when no cell has a
		// name.
		if (!cellValues.isEmpty()) {
			SpreadClientInvoker.invokeUpdataValueMethod(plugin.getClientViewProxy(), spreadKey, cellValues);
		}

		// The flag is removed so the next display does not rebuild again, and both models are
		// re-cached to keep the rebuilt field list and cell data.
		if (initFiled) {
			plugin.getPageCache().remove("initField");
			templateModel.setPaperTemplateField(paperTemplateField);
			plugin.cacheTemplateModel(templateModel);
			plugin.cacheSpreadModel();
		} else if (!hasDeleteField.isEmpty()) {
		    plugin.getView().showTipNotification(ResManager.loadKDString("数据模型已变更，请重新设置拓展数据区域。", "FieldPaperViewHandle_0", "fi-bcm-formplugin", new Object[0]));
		}

	}

	/**
	 * lock the whole sheet
	 */
	protected void lockSheet() {
		// Locks a range from cell 0,0 covering the sheet's maximum row and column counts;
		// unlockFieldCell then reopens only the area.
		Sheet sheet = getEffectiveSheet();
		int maxRow = sheet.getMaxRowCount();
		List<Map<String, Object>> cells = new ArrayList<>();
		Map<String, Object> cell = new HashMap<>();
		cell.put(SpreadProperties.LockCellMethod.R.k(), 0);
		cell.put(SpreadProperties.LockCellMethod.C.k(), 0);
		cell.put(SpreadProperties.LockCellMethod.RC.k(), maxRow);
		cell.put(SpreadProperties.LockCellMethod.CC.k(), sheet.getMaxColumnCount());

		cells.add(cell);
		SpreadClientInvoker.invokeLockCellMethod(plugin.getClientViewProxy(), spreadKey, cells);
	}

	/**
	 * 编辑拓展数据区域时 解锁当前位置
	 */
	protected void unlockFieldCell() {
		// Uses the same range as setCellColorByArea, so exactly the coloured F7 cells become
		// editable.
		List<Map<String, Object>> cells = new ArrayList<>();
		Map<String, Object> cell = new HashMap<>();
		cell.put(SpreadProperties.LockCellMethod.R.k(), row);
		cell.put(SpreadProperties.LockCellMethod.C.k(), startCol);
		cell.put(SpreadProperties.LockCellMethod.RC.k(), 1);
		cell.put(SpreadProperties.LockCellMethod.CC.k(), endCol - startCol + 1);

		cells.add(cell);
		SpreadClientInvoker.invokeUnLockCellMethod(plugin.getClientViewProxy(), spreadKey, cells);
	}
}
