/*
 * Static helpers shared by a floating-report spreadsheet form. The constants are page-cache keys
 * that callers use to store state between requests, and isDirectHoriz reads one of those keys
 * back. sortMemByDim orders member numbers by an area's row dimensions and then its column
 * dimensions. The two cell scans return lists of maps keyed "r", "c" and "v". getFloatMdCell also
 * removes the "floatmd" marker from each cell it reports.
 */
package kd.fi.bcm.formplugin.invest.multi.floatreport;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.IPageCache;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.model.IDimension;

public class FloatLogicImpl {


    /**
     * 记录退出时组织维度的编码
     */
    public static final String DIMENDIONNUMBER = "dinemsionumber";
    /**
     * 记录退出时组织数据
     */
    public static final String DIMENDIONAME = "dinemsioname";
    /**
     * 记录退出时组织长编码
     */
    public static final String DIMENDIONENTITY = "dinemsionrntity";
    /**
     * 记录退出区域的数据整个清除
     */
    public static final String CLEARDATA = "cleardata";
    /**
     * 记录区域重构后需要清除的区域
     */
    public static final String CLEARCELL = "clearcell";
    /**
     * 记录成员变化方向
     */
    public static final String FLOATTYPE = "floattype";

    public static final String UPADTEEVT = "updateevt";

    public static final String PROCESSING = "processing";
    /**
     * 用来记录当前粘贴的起点列
     */
    public static final String PASTEINDEX = "pasteindex";

    /**
     * 水平方向为true
     */
    public static boolean isDirectHoriz(IPageCache pageCache) {
        // Only the stored string "col" counts as horizontal. A missing key or any other value
        // gives false, and calling equals on the literal avoids a null pointer when the key is
        // absent.
        String type =pageCache.get(FloatLogicImpl.FLOATTYPE);
        // 水平向true
        return "col".equals(type);
    }


    /**
     * 根据对应维度排序
     */
    public static List<String> sortMemByDim(SpreadManager sp,Map<String,String> map, PositionInfo ps) {
        // Row dimensions come first and column dimensions follow. For row dims [A, B] and column
        // dims [C], the result is [map.get(A), map.get(B), map.get(C)].
        List<IDimension> pageAndViewDim = new ArrayList<>(sp.getAreaManager().getRowDimDoman(ps).getDimensions());
        pageAndViewDim.addAll(sp.getAreaManager().getColDimDomain(ps).getDimensions());
        List<String> newMems = new ArrayList<>(pageAndViewDim.size());
        for (IDimension dim :pageAndViewDim){
            // A dimension number missing from the map adds null rather than being skipped. This
            // keeps each position aligned with its dimension.
            newMems.add(map.get(dim.getNumber()));
        }
        return newMems;
    }


    /*
     *  单元格中而维度成员中没有的要清除
     * */
    public static List<Map<String, Object>> getNoMemberCellToClear(SpreadManager spread) {
        // Only the first sheet of the book is scanned.
        Sheet sheet = spread.getBook().getSheet(0);
        // 1.获取bookset的范围
        List<String> ranges = new ArrayList<>(16);
        for (PositionInfo ps : spread.getAreaManager().getPostionInfoSet()) {
            ranges.add(ps.getAreaRange());
        }
        List<Map<String, Object>> cellValues = new ArrayList<>();
        for (String range : ranges) {
            // Each area range is a "start:end" pair of cell positions. Both corners are converted
            // to indices, and the loops visit every cell between them inclusive.
            String startpoint = range.split(":")[0];
            String endpoint = range.split(":")[1];
            int startx = ExcelUtils.pos2X(startpoint);
            int starty = ExcelUtils.pos2Y(startpoint);
            int endx = ExcelUtils.pos2X(endpoint);
            int endy = ExcelUtils.pos2Y(endpoint);
            for (int x = startx; x <= endx; x++) {
                for (int y = starty; y <= endy; y++) {
                    Cell cell = sheet.getCell(y, x);
                    // A cell that holds a value but lies outside the dimension-mapped data domain
                    // is queued. Its "v" is null, so applying the entry empties that cell.
                    if (cell.getValue()!=null && !cell.isMdDataDomain() ){
                        Map<String, Object> e = new HashMap<>(3);
                        e.put("r", cell.getRow());
                        e.put("c", cell.getCol());
                        e.put("v", null);
                        cellValues.add(e);
                    }
                }
            }
        }
        return cellValues;
    }


    /**
     * 获取浮动数据区中值已变化的单元格
     * floatmd 是指浮动的数据区
     * */
    public static List<Map<String, Object>> getFloatMdCell(Sheet sheet) {
        List<Map<String, Object>> cellValues = new ArrayList<>();
        sheet.iteratorCells(cell -> {
            // A cell must be in the data domain, be marked as changed, and carry a true "floatmd"
            // object. The null check comes first because casting a missing object to boolean would
            // throw.
            if( cell.isMdDataDomain() && cell.isChangeVal() && cell.getUserObject("floatmd")!=null&&(boolean)cell.getUserObject("floatmd") ){
                Map<String, Object> e = new HashMap<>(3);
                e.put("r", cell.getRow());
                e.put("c", cell.getCol());
                e.put("v", cell.getValue());
                cellValues.add(e);
                // Removing the marker means a changed cell is reported once. Later calls skip it
                // until it is marked again.
                cell.removeUserObject("floatmd");
            }
        });
        return cellValues;
    }
}
