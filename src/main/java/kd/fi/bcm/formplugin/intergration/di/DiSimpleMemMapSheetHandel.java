/*
 * Lays out and checks a member-mapping sheet that maps a single target dimension from one or more
 * source dimensions, with a priority derived from the first source member. buildSheet places the
 * priority and execution-order columns first, then the code and name pair of the first target
 * node, optional compute and weight columns, and a pair for each source node. When a first-source
 * cell is edited, updateOtherCol recomputes the row's priority and clears its order if the
 * priority changed. checkBeforeSave validates rows and collects the highest order per priority,
 * which fillData then uses to number rows without an order.
 */
package kd.fi.bcm.formplugin.intergration.di;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.fi.bcm.business.integration.mapping.MemAndComVO;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.formplugin.spread.SpreadEasyInvoker;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;

/**
 * Orders need to be unique only within one priority, and the priority cell is filled by code
 * rather than typed.
 */
public class DiSimpleMemMapSheetHandel extends DiAbstractMemMapSheetHandel {

	public DiSimpleMemMapSheetHandel(DIMemberMappingPlugin plugin) {
		super(plugin);
	}

	@Override
	protected boolean showLevel() {
		return Boolean.TRUE;
	}

	@Override
	protected boolean showOrder() {
		return Boolean.TRUE;
	}

	@Override
	protected void buildSheet() {
		SpreadEasyInvoker invoker = new SpreadEasyInvoker(plugin.getClientViewProxy(), spreadKey);
		invoker.setBatch(Boolean.TRUE);

		// Column 0 holds priority and column 1 holds order, both spanning the two header rows.
		int col = 0;

		invoker.setSpan(0, col, 2, 1);
		invoker.updataValue(0, col, ResManager.loadKDString("优先级", "DiSimpleMemMapSheetHandel_0", "fi-bcm-formplugin", new Object[0]));
		getSheet().getCell(1, col).setUserObject("entitysign", "priority");
		col ++;


		invoker.setSpan(0, col, 2, 1);
		invoker.updataValue(0, col, ResManager.loadKDString("执行顺序", "DiGroupMemMapSheetHandel_0", "fi-bcm-formplugin", new Object[0]));
		getSheet().getCell(1, col).setUserObject("entitysign", "order");
		col ++;

		invoker.setSpan(0, col, 1, vo.getTargetPro().size() * 2);
		invoker.updataValue(0, col, ResManager.loadKDString("目标系统", "GroupMemMapSheetHandel_3", "fi-bcm-formplugin", new Object[0]));
		// Only the first target node gets columns, so an empty target list makes get(0) throw
		// IndexOutOfBoundsException.
		MemAndComVO.Node targetDim = vo.getTargetPro().get(0);
		invoker.updataValue(1, col, String.format(ResManager.loadKDString("%1$s成员编码", "DiGroupMemMapSheetHandel_1", "fi-bcm-formplugin", new Object[0]), targetDim.getName()));
		getSheet().getCell(1, col).setUserObject("entitysign", buildEntityNameByNode(targetDim));
		invoker.setColumnsWidth(col, 100);
		col ++;
		invoker.updataValue(1, col, String.format(ResManager.loadKDString("%1$s成员名称", "DiGroupMemMapSheetHandel_2", "fi-bcm-formplugin", new Object[0]), targetDim.getName()));
		invoker.setColumnsWidth(col, 150);
		col ++;

		if (showComputeOprt()) {
			invoker.updataValue(1, col, ResManager.loadKDString("计算关系", "GroupMemMapSheetHandel_5", "fi-bcm-formplugin", new Object[0]));
			getSheet().getCell(1, col).setUserObject("entitysign", "_enum_computeoprt");
			invoker.setF7TypeCell(2, col, this.maxrow, 1, 0, 1);
			col ++;

			invoker.updataValue(1, col, ResManager.loadKDString("权重", "DiSimpleMemMapSheetHandel_1", "fi-bcm-formplugin", new Object[0]));
			getSheet().getCell(1, col).setUserObject("entitysign", "weight");
			col ++;
		}

		// With compute and weight shown, source columns start at 6 (priority, order, target code,
		// target name, compute, weight); without them they start at 4.
		cacheFirstSrcCol(col);

		invoker.setSpan(0, col, 1, vo.getSourcePro().size() * 2);
		invoker.updataValue(0, col, ResManager.loadKDString("源系统", "GroupMemMapSheetHandel_4", "fi-bcm-formplugin", new Object[0]));
		for(MemAndComVO.Node node : vo.getSourcePro()) {
			invoker.updataValue(1, col, String.format(ResManager.loadKDString("%1$s成员编码", "DiGroupMemMapSheetHandel_1", "fi-bcm-formplugin", new Object[0]), node.getName()));
			getSheet().getCell(1, col).setUserObject("entitysign", buildEntityNameByNode(node));
			invoker.setColumnsWidth(col, 100);
			col ++;
			invoker.updataValue(1, col, String.format(ResManager.loadKDString("%1$s成员名称", "DiGroupMemMapSheetHandel_2", "fi-bcm-formplugin", new Object[0]), node.getName()));
			invoker.setColumnsWidth(col, 150);
			col ++;
		}

		invoker.setFrozenSheet(2, 0, 0, 0, "#A2CD5A", 0);
		invoker.setStyle(0, 0, 2, col, getStyleMap(Boolean.TRUE));
		// Column 0 is styled and locked down to maxrow, since updateOtherCol writes the priority
		// there.
		invoker.setStyle(0, 0, this.maxrow, 1, getStyleMap(Boolean.FALSE));
		invoker.lockCell(0, 0, 2, col);
		invoker.lockCell(0, 0, this.maxrow, 1);

		Map<String, Object> styleMap = new HashMap<>();
		styleMap.put(SpreadProperties.SetCellStyleMethod.FORMAT.k(), "@");
		invoker.setStyle(0, 0, this.maxrow, col, styleMap);

		invoker.startToInvoke();
	}

	@Override
	protected void updateOtherCol(int row, String sign, String value, SpreadEasyInvoker invoker) {
		// Base handling runs first. The rest applies only when the edited column belongs to the
		// first source dimension, because the priority follows that member alone.
		super.updateOtherCol(row, sign, value, invoker);

		MemAndComVO vo = plugin.getMemAndComVO();
		String firstSrc = vo.getSourcePro().get(0).getNumber();
		String srcDim = getDimNumberByKey(sign);
		if(! firstSrc.equals(srcDim)) {
			return;
		}

		Cell cell = getSheet().getCell(row, getOtherColByEntity("priority"));
		String oldPriority = cell.getValue() == null ? "" : cell.getValue().toString();

		// When analysisScope reports items, its level becomes the priority and the cell is marked
		// changed; otherwise the priority is emptied.
		Map<String, Object> analysisResult = analysisScope(value);
		if(analysisResult.get("items") != null) {
			int level = (int)analysisResult.get("level");
			cell.setValue(level);
			this.setCellChange(cell);
			invoker.updataValue(row, cell.getCol(), level);
		} else {
			cell.setValue("");
			invoker.updataValue(cell.getRow(), cell.getCol(), null);
		}

		String newPriority = cell.getValue() == null ? "" : cell.getValue().toString();
		// Orders are unique only within a priority, so a changed priority empties the order for
		// fillData to reassign at save. An old priority of 1000 and a new one of 2000 clear the
		// order cell, while an unchanged 1000 leaves it.
		if(!oldPriority.equals(newPriority)) {
			cell = getSheet().getCell(row, getOtherColByEntity("order"));
			cell.setValue("");
			invoker.updataValue(cell.getRow(), cell.getCol(), null);
		}
	}

	@Override
	protected void checkBeforeSave(Map<String, Integer> maxOrderMap) {
		Map<String, Set<String>> level_order = new HashMap<>(16);
		Map<String, Boolean> srcType = new HashMap<>(16);
		Set<String> rowMember = new HashSet<>(16);
		StringBuilder sb = new StringBuilder();
		String targetDim = vo.getTargetPro().get(0).getNumber();
		// Consistency of exclusion type is checked only for entity, scenario, currency, year and
		// period targets.
		boolean checkSrcType = DimTypesEnum.ENTITY.getNumber().equals(targetDim) ||
				DimTypesEnum.SCENARIO.getNumber().equals(targetDim) ||
				DimTypesEnum.CURRENCY.getNumber().equals(targetDim) ||
				DimTypesEnum.YEAR.getNumber().equals(targetDim) ||
				DimTypesEnum.PERIOD.getNumber().equals(targetDim);
		String targetMember = null;
		for(int row = 2; row < getSheet().getMaxRowCount(); row ++) {
			if(isAllNone(row)) {
				continue;
			}

			// Every target cell must be filled here. targetMember keeps the last target value,
			// which the source checks below compare against.
			for(Integer col : targetSignColIndex.values()) {
				Cell cell = getSheet().getCell(row, col);
				if(cellIsNull(cell)) {
					throw new KDBizException(String.format(ResManager.loadKDString("请填写第%s行目标成员。", "DiSimpleMemMapSheetHandel_4", "fi-bcm-formplugin", new Object[0]), row + 1));
				}
				targetMember = cell.getValue().toString();
			}

			sb.setLength(0);
			int firstCol = getFirstSrcCol();
			for(Integer col : srcSignColIndex.values()) {
				Cell cell = getSheet().getCell(row, col);
				// The first source must be filled, and it must also be * when the target is *.
				if(col == firstCol) {
					if(cellIsNull(cell)) {
						throw new KDBizException(String.format(ResManager.loadKDString("请填写第%s行首个源成员。", "DiSimpleMemMapSheetHandel_2", "fi-bcm-formplugin", new Object[0]), row + 1));
					}
					if("*".equals(targetMember) && !"*".equals(cell.getValue())) {
						throw new KDBizException(String.format(ResManager.loadKDString("第%s行，源成员不为*时，目标成员不允许为*。", "DiSimpleMemMapSheetHandel_9", "fi-bcm-formplugin", new Object[0]), row + 1));
					}
					// All rows that share a target member must agree on whether their first source
					// is an exclusion range. The first row seen for a target sets the type.
					if(checkSrcType) {
						boolean type = getSrcMemberType(cell.getValue());
						if(srcType.containsKey(targetMember)) {
							boolean oldType = srcType.get(targetMember);
							if(oldType != type) {
								throw new KDBizException(String.format(ResManager.loadKDString("第%s行，相同目标的首个源成员不能同时出现排除与非排除的范围。", "DiSimpleMemMapSheetHandel_7", "fi-bcm-formplugin", new Object[0]), row + 1));
							}
						} else {
							srcType.put(targetMember, type);
						}
					}
				} else {
					// * is accepted only in the first source column.
					if("*".equals(cell.getValue())) {
						throw new KDBizException(String.format(ResManager.loadKDString("第%s行，只有首个源维度成员可以设置为*。", "DiSimpleMemMapSheetHandel_10", "fi-bcm-formplugin", new Object[0]), row + 1));
					}
				}
				sb.append(cell.getValue()).append("|");
			}
			String temp;
			// For year and period targets the key also holds the target member, so the same
			// sources may map to different targets; sources A and B with target T give A|B|T. For
			// other targets the source combination alone must be unique.
			if(DimEntityNumEnum.YEAR.getNumber().equals(targetDim) || DimEntityNumEnum.PERIOD.getNumber().equals(targetDim)) {
				temp = sb.append(targetMember).toString();
				if(rowMember.contains(temp)) {
					throw new KDBizException(String.format(ResManager.loadKDString("第%s行成员设置重复。", "DiSimpleMemMapSheetHandel_8", "fi-bcm-formplugin", new Object[0]), row + 1));
				}
			} else {
				temp = sb.toString();
				if(rowMember.contains(temp)) {
					throw new KDBizException(String.format(ResManager.loadKDString("第%s行源成员设置重复。", "DiSimpleMemMapSheetHandel_6", "fi-bcm-formplugin", new Object[0]), row + 1));
				}
			}
			rowMember.add(temp);

			// A row without a priority is rejected, so fillData can rely on every non-empty row
			// having one.
			Cell cell = getSheet().getCell(row, getOtherColByEntity("priority"));
			if(cellIsNull(cell)) {
				throw new KDBizException(String.format(ResManager.loadKDString("第%s行优先级不存在，请填写首个源成员。", "DiSimpleMemMapSheetHandel_5", "fi-bcm-formplugin", new Object[0]), row + 1));
			}
			String level = cell.getValue().toString();
			// Each priority gets its own order set and a maximum starting at 0, registered even
			// when the row has no order so that fillData finds the entry. Rows at priority 1000
			// with orders 1 and 3, plus an unordered row at 2000, leave {1000=3, 2000=0}.
			level_order.computeIfAbsent(level, s -> new HashSet<>());
			maxOrderMap.putIfAbsent(level, 0);
			Set<String> orders = level_order.get(level);
			int maxOrder = maxOrderMap.get(level);
			cell = getSheet().getCell(row, getOtherColByEntity("order"));
			if(cellIsNull(cell)) {
				continue;
			}
			String order = cell.getValue().toString();
			// The same order may repeat across priorities but not within one.
			if(orders.contains(order)) {
				throw new KDBizException(String.format(ResManager.loadKDString("第%s行存在重复的执行顺序与优先级。", "DiSimpleMemMapSheetHandel_3", "fi-bcm-formplugin", new Object[0]), row + 1));
			}
			// A non-numeric order makes parseInt throw NumberFormatException.
			maxOrder = Math.max(maxOrder, Integer.parseInt(order));
			orders.add(order);
			maxOrderMap.put(level, maxOrder);
		}
	}

	@Override
	protected void fillData(Map<String, Integer> maxOrderMap) {
		SpreadEasyInvoker invoker = new SpreadEasyInvoker(plugin.getClientViewProxy(), spreadKey);
		for(int row = 2; row < getSheet().getMaxRowCount(); row ++) {
			if(isAllNone(row)) {
				continue;
			}
			Cell cell = getSheet().getCell(row, getOtherColByEntity("priority"));
			// toString would throw NullPointerException on an empty priority, which
			// checkBeforeSave rules out beforehand.
			String level = cell.getValue().toString();

			cell = getSheet().getCell(row, getOtherColByEntity("order"));
			if(!cellIsNull(cell)) {
				continue;
			}
			// The new maximum is written back, so the next row at the same priority without an
			// order builds on the value just given.
			Integer maxOrder = maxOrderMap.get(level);
			int newMax = getMaxOrder(maxOrder);
			maxOrderMap.put(level, newMax);
			cell.setValue(newMax);
			invoker.updataValue(cell.getRow(), cell.getCol(), newMax);
		}

		invoker.startToInvoke();
	}

	//源成员类型 true:非排除;false:排除
	private boolean getSrcMemberType(Object value) {
		// A value for which analysisScope yields no items counts as non-exclusion. Otherwise
		// levels 1000, 2000, 3000, 4000 and 9000 count as non-exclusion, and any other level
		// counts as exclusion.
		Map<String, Object> analysisResult = analysisScope(value);
		if(analysisResult.get("items") == null) {
			return true;
		}
		int level = (int)analysisResult.get("level");
		switch (level) {
		case 1000:
		case 2000:
		case 3000:
		case 4000:
		case 9000:
			return true;
		default: 
			return false;
		}
	}
}
