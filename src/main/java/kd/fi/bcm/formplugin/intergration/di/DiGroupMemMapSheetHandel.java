/*
 * Lays out and checks a member-mapping sheet in which one row maps any number of target dimension
 * members to any number of source dimension members. buildSheet writes two header rows, an
 * execution-order column, and a code and name column pair for each target node and then each
 * source node. It tags the row-1 header cells with the sign strings that lookups such as
 * getOtherColByEntity("order") use. checkBeforeSave must run before fillData: it rejects bad rows
 * and stores the highest order found, and fillData then numbers the rows left without one.
 */
package kd.fi.bcm.formplugin.intergration.di;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.fi.bcm.business.integration.mapping.MemAndComVO;
import kd.fi.bcm.formplugin.spread.SpreadEasyInvoker;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;

/**
 * There is no priority column here, and one order sequence covers the whole sheet.
 */
public class DiGroupMemMapSheetHandel  extends DiAbstractMemMapSheetHandel {
	
	/**
	 * checkBeforeSave stores the sheet-wide maximum order under this key. fillData unboxes it, so
	 * calling fillData on a map without this entry throws NullPointerException.
	 */
	private static final String GROUPLEVEL = "grouplevel";
	
	public DiGroupMemMapSheetHandel(DIMemberMappingPlugin plugin) {
		super(plugin);
	}

	@Override
	protected boolean showLevel() {
		return Boolean.FALSE;
	}

	@Override
	protected boolean showOrder() {
		return Boolean.TRUE;
	}

	@Override
	protected void buildSheet() {
		MemAndComVO vo = plugin.getMemAndComVO();
		SpreadEasyInvoker invoker = new SpreadEasyInvoker(plugin.getClientViewProxy(), spreadKey);
		invoker.setBatch(Boolean.TRUE);
		
		// Column 0 holds the order column, which spans both header rows, so dimension columns
		// start at 1.
		int col = 1;
		invoker.setSpan(0, 0, 2, 1);
		invoker.updataValue(0, 0, ResManager.loadKDString("执行顺序", "DiGroupMemMapSheetHandel_0", "fi-bcm-formplugin", new Object[0]));
		// The sign goes on the row-1 cell even though the text sits in the merged row-0 cell, so
		// the order column is found the same way as the dimension columns.
		getSheet().getCell(1, 0).setUserObject("entitysign", "order");
		
		// Each target node takes two columns, code then name; with two target nodes the header
		// covers columns 1 to 4.
		invoker.setSpan(0, 1, 1, vo.getTargetPro().size() * 2);
		invoker.updataValue(0, 1, ResManager.loadKDString("目标系统", "GroupMemMapSheetHandel_3", "fi-bcm-formplugin", new Object[0]));
		for(MemAndComVO.Node node : vo.getTargetPro()) {
			invoker.updataValue(1, col, String.format(ResManager.loadKDString("%1$s成员编码", "DiGroupMemMapSheetHandel_1", "fi-bcm-formplugin", new Object[0]), node.getName()));
			getSheet().getCell(1, col).setUserObject("entitysign", buildEntityNameByNode(node));
			invoker.setColumnsWidth(col, 100);
			col ++;
			invoker.updataValue(1, col, String.format(ResManager.loadKDString("%1$s成员名称", "DiGroupMemMapSheetHandel_2", "fi-bcm-formplugin", new Object[0]), node.getName()));
			invoker.setColumnsWidth(col, 150);
			col ++;
		}
		
		if (showComputeOprt()) {
			invoker.updataValue(1, col, ResManager.loadKDString("计算关系", "GroupMemMapSheetHandel_5", "fi-bcm-formplugin", new Object[0]));
			getSheet().getCell(1, col).setUserObject("entitysign", "_enum_computeoprt");
			invoker.setF7TypeCell(2, col, this.maxrow, 1, 0, 1);
			col ++;
			
			invoker.updataValue(1, col, ResManager.loadKDString("权重", "DiSimpleMemMapSheetHandel_1", "fi-bcm-formplugin", new Object[0]));
			getSheet().getCell(1, col).setUserObject("entitysign", "weight");
			col ++;
		}
		
		// Continuing the example, with compute and weight at columns 5 and 6, the first source
		// column is 7.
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
		invoker.lockCell(0, 0, 2, col);
		
		Map<String, Object> styleMap = new HashMap<>();
		// "@" is the spreadsheet text format, so member codes entered anywhere in the sheet stay
		// strings.
		styleMap.put(SpreadProperties.SetCellStyleMethod.FORMAT.k(), "@");
		invoker.setStyle(0, 0, this.maxrow, col, styleMap);
		
		invoker.startToInvoke();
	}
	
	@Override
	protected boolean isSpecialNumber(String value, String dimNumber) {
		// && binds tighter than ||, so IGNORE in any letter case is special for every dimension,
		// while $ECur counts only for MyCompany.
		return "IGNORE".equalsIgnoreCase(value) || "$ECur".equals(value) && "MyCompany".equals(dimNumber);
	}
	
	@Override
	protected void checkBeforeSave(Map<String, Integer> maxOrderMap) {
		Set<Integer> orders = new HashSet<>();
		int max = 0;
		Set<String> srcRowMember = new HashSet<>(16);
		StringBuilder sb = new StringBuilder();
		// Rows 0 and 1 are headers. Messages show row + 1 so users see 1-based row numbers.
		for(int row = 2; row < getSheet().getMaxRowCount(); row ++) {
			if(isAllNone(row)) {
				continue;
			}
			// One filled target cell is enough, so the scan stops at the first.
			boolean targetAllNull = true;
			for(Integer col : targetSignColIndex.values()) {
				Cell cell = getSheet().getCell(row, col);
				if(!cellIsNull(cell)) {
					targetAllNull = false;
					break;
				}
			}
			if(targetAllNull) {
				throw new KDBizException(String.format(ResManager.loadKDString("请填写第%s行目标成员。", "DiSimpleMemMapSheetHandel_4", "fi-bcm-formplugin", new Object[0]), row + 1));
			}
			
			sb.setLength(0);
			boolean srcAllNull = true;
			// There is no break here, because every source value goes into the key; values A and B
			// give the key A|B|.
			for(Integer col : srcSignColIndex.values()) {
				Cell cell = getSheet().getCell(row, col);
				if(!cellIsNull(cell)) {
					srcAllNull = false;
				}
				sb.append(cell.getValue()).append("|");
			}
			if(srcAllNull) {
				throw new KDBizException(String.format(ResManager.loadKDString("请填写第%s行源成员。", "DiGroupMemMapSheetHandel_4", "fi-bcm-formplugin", new Object[0]), row + 1));
			}
			String temp = sb.toString();
			if(srcRowMember.contains(temp)) {
				throw new KDBizException(String.format(ResManager.loadKDString("第%s行源成员设置重复。", "DiSimpleMemMapSheetHandel_6", "fi-bcm-formplugin", new Object[0]), row + 1));
			}
			srcRowMember.add(temp);
			
			Cell cell = getSheet().getCell(row, getOtherColByEntity("order"));
			// Rows without an order skip the order checks and are numbered later by fillData.
			if(cellIsNull(cell)) {
				continue;
			}
			// A non-numeric order makes parseInt throw NumberFormatException. Orders 3, 7 and 5
			// leave max at 7, and with no order filled max stays 0.
			Integer order = Integer.parseInt(cell.getValue().toString());
			if(orders.contains(order)) {
				throw new KDBizException(String.format(ResManager.loadKDString("第%s行存在重复的执行顺序。", "DiGroupMemMapSheetHandel_3", "fi-bcm-formplugin", new Object[0]), row + 1));
			}
			orders.add(order);
			max = Math.max(max, order);
		}
		maxOrderMap.put(GROUPLEVEL, max);
	}
	
	@Override
	protected void fillData(Map<String, Integer> maxOrderMap) {
		SpreadEasyInvoker invoker = new SpreadEasyInvoker(plugin.getClientViewProxy(), spreadKey);
		int maxOrder = maxOrderMap.get(GROUPLEVEL);
		for(int row = 2; row < getSheet().getMaxRowCount(); row ++) {
			if(isAllNone(row)) {
				continue;
			}
			Cell cell = getSheet().getCell(row, getOtherColByEntity("order"));
			if(!cellIsNull(cell)) {
				continue;
			}
			// Each row without an order gets getMaxOrder of the running maximum, and that result
			// becomes the input for the next such row.
			maxOrder = getMaxOrder(maxOrder);
			cell.setValue(maxOrder);
			invoker.updataValue(cell.getRow(), cell.getCol(), maxOrder);
		}
		
		invoker.startToInvoke();
	}
}
