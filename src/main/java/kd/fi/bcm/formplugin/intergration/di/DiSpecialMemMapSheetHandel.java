/*
 * Builds the header of the spreadsheet used to edit custom member mappings, and checks each filled
 * row before saving. buildSheet sends a sequence of batched calls through one SpreadEasyInvoker.
 * Row 0 holds the "target system" and "source system" titles. Row 1 holds a code column and a name
 * column for each target property, the optional compute-relation and weight columns, then the same
 * pair of columns for each source property. The header is then frozen, styled and locked.
 * checkBeforeSave walks the data rows and rejects any non-empty row that lacks a target value or a
 * source value.
 */
package kd.fi.bcm.formplugin.intergration.di;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.fi.bcm.business.integration.mapping.MemAndComVO;
import kd.fi.bcm.formplugin.spread.SpreadEasyInvoker;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;

/**
 * 自定义成员映射表格处理类
 */
public class DiSpecialMemMapSheetHandel extends DiAbstractMemMapSheetHandel{
	
	
	public DiSpecialMemMapSheetHandel(DIMemberMappingPlugin plugin) {
		super(plugin);
	}

	@Override
	protected void buildSheet() {
		MemAndComVO vo = plugin.getMemAndComVO();
        SpreadEasyInvoker invoker = new SpreadEasyInvoker(plugin.getClientViewProxy(),spreadKey);
        // Batch mode is opened before any other call, and startToInvoke at the end of this method
        // closes it, so that call must stay last.
        invoker.setBatch(true);
        // col is the next free column. Each node takes two columns, code then name. Example: two
        // target nodes use columns 0–3, the compute columns take 4–5, and the source block starts
        // at 6.
        int col = 0;
        //设置第一行的标题
        invoker.setSpan(0, 0, 1, vo.getTargetPro().size()*2);
    	// The title sits in row 0 over a span of targetPro size × 2 columns, one pair per target
    	// node.
    	invoker.updataValue(0, 0, ResManager.loadKDString("目标系统", "GroupMemMapSheetHandel_3", "fi-bcm-formplugin", new Object[0]));
        //设置第二行的标题
        for(MemAndComVO.Node node : vo.getTargetPro()){
        	invoker.updataValue(1, col, String.format(ResManager.loadKDString("%1$s成员编码", "DiGroupMemMapSheetHandel_1", "fi-bcm-formplugin", new Object[0]), node.getName()));
        	// Only the code column gets an entitysign marker. The name column beside it carries
        	// none.
        	getSheet().getCell(1, col).setUserObject("entitysign", this.buildEntityNameByNode(node));
        	invoker.setColumnsWidth(col, 100);
        	col++;
        	invoker.updataValue(1, col, String.format(ResManager.loadKDString("%1$s成员名称", "DiGroupMemMapSheetHandel_2", "fi-bcm-formplugin", new Object[0]), node.getName()));
        	invoker.setColumnsWidth(col, 150);
        	col++;
        }
        //设置计算关系和权重
        if(showComputeOprt()){//设置计算关系
        	 invoker.updataValue(1, col, ResManager.loadKDString("计算关系", "GroupMemMapSheetHandel_5", "fi-bcm-formplugin", new Object[0]));
        	 getSheet().getCell(1, col).setUserObject("entitysign", "_enum_computeoprt");
        	 invoker.setF7TypeCell(2, col, maxrow, 1, 0, 1);//从第三行开始到最后一行的下拉
        	 col++;
        	 invoker.updataValue(1, col, ResManager.loadKDString("权重", "DiSimpleMemMapSheetHandel_1", "fi-bcm-formplugin", new Object[0]));
        	 getSheet().getCell(1, col).setUserObject("entitysign", "weight");
        	 col++;
        }
        // Recorded after the optional compute and weight columns, so the cached index points at
        // the first source code column.
        cacheFirstSrcCol(col);
        // The source title spans sourcePro size × 2 columns starting at the current col. With two
        // source nodes starting at 6, it covers columns 6–9.
        invoker.setSpan(0, col, 1, vo.getSourcePro().size()*2);
        invoker.updataValue(0, col, ResManager.loadKDString("源系统", "GroupMemMapSheetHandel_4", "fi-bcm-formplugin", new Object[0]));
        for(MemAndComVO.Node node : vo.getSourcePro()){
        	invoker.updataValue(1, col, String.format(ResManager.loadKDString("%1$s成员编码", "DiGroupMemMapSheetHandel_1", "fi-bcm-formplugin", new Object[0]), node.getName()));
        	getSheet().getCell(1, col).setUserObject("entitysign", this.buildEntityNameByNode(node));
        	invoker.setColumnsWidth(col, 100);
        	col++;
        	invoker.updataValue(1, col, String.format(ResManager.loadKDString("%1$s成员名称", "DiGroupMemMapSheetHandel_2", "fi-bcm-formplugin", new Object[0]), node.getName()));
        	invoker.setColumnsWidth(col, 150);
        	col++;
        }
        //冻结并锁定前两行表头
        invoker.setFrozenSheet(2, 0, 0, 0, "#A2CD5A", 0);
        // Header styling and locking cover rows 0–1 across every column built above, because col
        // now equals the total column count.
        invoker.setStyle(0, 0, 2, col, this.getStyleMap(true));
        invoker.lockCell(0, 0, 2, col);
        Map<String, Object> styleMap = new HashMap<>();
        // The "@" format marks cells as text, so entered codes stay as typed.
        styleMap.put(SpreadProperties.SetCellStyleMethod.FORMAT.k(), "@");
        invoker.setStyle(0, 0, maxrow, col, styleMap);
        invoker.startToInvoke();
      
      
		
	}

	//默认成员映射面板不显示层级列
	@Override  
	protected boolean showLevel() {
		return false;
	}
	//默认成员映射面板不显示序号列
	@Override
	protected boolean showOrder() {
		return false;
	}

	@Override
	protected void checkBeforeSave(Map<String, Integer> maxOrderMap) {
		 // Scanning starts at row 2 to skip the two header rows. Rows where isAllNone holds are
		 // ignored.
		 for(int row = 2; row < getSheet().getMaxRowCount(); row++ ){
	        	if(this.isAllNone(row)){
	        		continue;
	        	}
	        	boolean targetAllNull = true;
	        	// targetSignColIndex values are used as column indexes. The scan stops at the
	        	// first non-empty target cell.
	        	for(Integer col : targetSignColIndex.values()) {
	        		 Cell cell = getSheet().getCell(row, col);
	        		 if(!this.cellIsNull(cell)){	        			
	        			 targetAllNull = false;
	        			 break;
	        		 }
	        	}
	        	if(targetAllNull) {
	        		 // row+1 turns the zero-based index into the row number the user sees, so
	        		 // index 2 is reported as row 3.
	        		 throw new KDBizException(String.format(ResManager.loadKDString("请填写第%s行目标成员。", "DiSimpleMemMapSheetHandel_4", "fi-bcm-formplugin", new Object[0]), row+1));
	        	}
	        	boolean srcAllNull = true;
	        	// Without a break this scans every source column, but the outcome is the same: any
	        	// non-empty cell clears srcAllNull.
	        	for(Integer col : srcSignColIndex.values()) {
	        		 Cell cell = getSheet().getCell(row, col);
	        		 if(!this.cellIsNull(cell)){	        			
	        			 srcAllNull = false;	
	        		 }
	        	}
	        	if(srcAllNull) {
	        		 throw new KDBizException(String.format(ResManager.loadKDString("请填写第%s行源成员。", "DiGroupMemMapSheetHandel_4", "fi-bcm-formplugin", new Object[0]), row+1));
	        	}
	        	
	        }
		
	}

	@Override
	protected void fillData(Map<String, Integer> maxOrderMap) {
	}

}
