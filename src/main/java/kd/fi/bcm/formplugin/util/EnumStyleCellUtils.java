/*
 * Marks the enum-typed data cells of a report sheet on the client, and asks the client to reset
 * other cells. Every cell of the first sheet is visited. Data-domain cells whose resolved data
 * type is the enum type are sent in one call as select-style cells. When rows or columns are
 * given, the non-enum cells in those rows or columns that also fall inside the range are sent in a
 * second call to be reset. A data-type cache map is loaded from the page cache before the scan,
 * used by each lookup, and stored back afterwards.
 */
package kd.fi.bcm.formplugin.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.IPageCache;
import kd.fi.bcm.business.dimension.enumvalue.EnumAndMembModel;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.formplugin.report.AbstractReportBasePlugin;
import kd.fi.bcm.formplugin.report.cache.DataTypeAcctCacheInfo;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;

public class EnumStyleCellUtils {
        public static final String USER_DEFINED_DIM = "userdefineddim";//用户自定义维度

        public static final String ALL_FILTER_DIM_MEMBER = "getSpreadModelAllFilterDimNumbers";
    /**
     * If rs and cs are both null, every cell is checked and nothing is ever reset. Otherwise a
     * cell qualifies when its row is in rs or its column is in cs; since && binds tighter than ||,
     * a null list on one side only disables that side.
     */
    public static void setEnumStyleCell(AbstractReportBasePlugin plugin, IPageCache pageCache, List<Integer> rs, List<Integer> cs, String range) {
        List<Map<String, Object>> items = new ArrayList<>(10);
        List<Map<String, Object>> resetItems = new ArrayList<>(10);
        Map<String, Object> features = new HashMap<>(16);
        Map<String, List<Map<String, Object>>> resetFeatures = new HashMap<>(16);
        HashMap<String, DataTypeAcctCacheInfo> cachemap = CellDataTypeUtil.getDataTypeCache(pageCache);
        int startCol, startRow, endCol, endRow;
        // X gives the column bounds and Y the row bounds. With a null or empty range all four
        // bounds are 0, so only cell (0,0) can be picked up for reset.
        if (range != null && !range.isEmpty()) {
            RangeModel poss = new RangeModel(range);
            startCol = poss.getX_start();
            startRow = poss.getY_start();
            endCol = poss.getX_end();
            endRow = poss.getY_end();
        } else {
            startCol = startRow = endCol = endRow = 0;
        }
        SpreadManager spreadModel = plugin.getSpreadModel();
        // Filter dimension numbers and the model id are read once before the scan and reused for
        // every cell lookup.
        Map<String, String> allFilterDimNumbers = CellDataTypeUtil.getSpreadModelAllFilterDimNumbers(spreadModel);
        long modelId = plugin.getModelId();
        // Each entry holds the cell's row and column plus two further values that are always 1.
        spreadModel.getBook().getSheet(0).iteratorCells((c) -> {
            if (rs == null && cs == null) {
                if(c.isMdDataDomain()) {
                    EnumAndMembModel dataTypeEnum = CellDataTypeUtil.getCellDataType4EnumStyle(modelId, c, pageCache, allFilterDimNumbers,cachemap);
                    if (dataTypeEnum.getDataTypeEnum().index.equals(DataTypeEnum.ENUMTP.index)) {
                        Map<String, Object> cell = new HashMap<>(16);
                        cell.put(SpreadProperties.LockCellMethod.R.k(), c.getRow());
                        cell.put(SpreadProperties.LockCellMethod.C.k(), c.getCol());
                        cell.put(SpreadProperties.LockCellMethod.RC.k(), 1);
                        cell.put(SpreadProperties.LockCellMethod.CC.k(), 1);
                        items.add(cell);
                    }
                }
            } else if (rs != null && rs.contains(c.getRow()) || cs != null && cs.contains(c.getCol())) {
                if (c.isMdDataDomain()) {
                    EnumAndMembModel dataTypeEnum =  CellDataTypeUtil.getCellDataType4EnumStyle(modelId, c, pageCache, allFilterDimNumbers,cachemap);
                    if (dataTypeEnum.getDataTypeEnum().index.equals(DataTypeEnum.ENUMTP.index)) {
                        Map<String, Object> cell = new HashMap<>(16);
                        cell.put(SpreadProperties.LockCellMethod.R.k(), c.getRow());
                        cell.put(SpreadProperties.LockCellMethod.C.k(), c.getCol());
                        cell.put(SpreadProperties.LockCellMethod.RC.k(), 1);
                        cell.put(SpreadProperties.LockCellMethod.CC.k(), 1);
                        items.add(cell);
                    }else if(c.getRow()>= startRow && c.getRow()<= endRow && c.getCol()>= startCol && c.getCol()<= endCol){
                        Map<String, Object> cellAxis = new HashMap<>(16);
                        cellAxis.put(SpreadProperties.ResetCellMethod.R.k(), c.getRow());
                        cellAxis.put(SpreadProperties.ResetCellMethod.C.k(), c.getCol());
                        cellAxis.put(SpreadProperties.ResetCellMethod.RC.k(), 1);
                        cellAxis.put(SpreadProperties.ResetCellMethod.CC.k(), 1);
                        resetItems.add(cellAxis);
                    }
                }else if(c.getRow()>= startRow && c.getRow()<= endRow && c.getCol()>= startCol && c.getCol()<= endCol){
                    Map<String, Object> cellAxis = new HashMap<>(16);
                    cellAxis.put(SpreadProperties.ResetCellMethod.R.k(), c.getRow());
                    cellAxis.put(SpreadProperties.ResetCellMethod.C.k(), c.getCol());
                    cellAxis.put(SpreadProperties.ResetCellMethod.RC.k(), 1);
                    cellAxis.put(SpreadProperties.ResetCellMethod.CC.k(), 1);
                    resetItems.add(cellAxis);
                }
            }

        });
        // The client call is made only when at least one enum cell was found, with display style 1
        // and select type 0.
        if (items.size() > 0) {
            features.put(SpreadProperties.SetF7TypeCellMethod.CELL.k(), items);
            features.put(SpreadProperties.SetF7TypeCellMethod.DISPLAYSTYLE.k(), 1 );
            features.put(SpreadProperties.SetF7TypeCellMethod.SELECTTYPE.k(), 0 );
            SpreadClientInvoker.invokeSetF7TypeCellMethod(plugin.getClientViewProxy(), plugin.getSpreadKey(), features);
        }
        // The cache map is written back whether or not any cells were found, keeping whatever the
        // lookups left in it.
        CellDataTypeUtil.cacheDataTypeInfo(pageCache, cachemap);
        if(resetItems.size() > 0) {
            resetFeatures.put(SpreadProperties.ResetCellMethod.RANGE.k(), resetItems);
            SpreadClientInvoker.invokeResetCellMethod(plugin.getClientViewProxy(), plugin.getSpreadKey(), resetFeatures);
        }
    }
}
