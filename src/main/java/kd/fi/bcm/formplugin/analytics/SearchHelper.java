/*
 * Static helpers for an analytics search form: they build margin styles, keep serialized objects
 * in a per-view page cache, add missing model dimensions to a dimension list, and send range-based
 * commands to a spreadsheet control. Each spread command is built the same way: one range map
 * (start row, start column, row count, column count) is paired with a style or value map and
 * passed to SpreadClientInvoker, while the server-side Cell model is updated to match. Cells carry
 * state as user objects: "ti" holds the indent, "openCount", "openParent" and "parentCell" link
 * expanded rows to their parents, and "number" and "id" hold header and entity keys. Row 0 is
 * treated as a header row whose "number" user objects map names to column indexes, and data
 * lookups start at row 1.
 */
package kd.fi.bcm.formplugin.analytics;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Style;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.dimension.util.DimensionUtil;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.template.model.ISupportPageCacheProxy;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;

public class SearchHelper {
    /**
     * Returns a new Style each call, with zero margins except a 10px left margin.
     */
    public static Style getStyle() {
        Style sl = new Style();
        Margin mg = new Margin();
        mg.setTop("0");
        mg.setBottom("0");
        mg.setRight("0");
        mg.setLeft("10px");
        sl.setMargin(mg);
        return sl;
    }

    /**
     * Same as getStyle but with every margin set to zero.
     */
    public static Style getStyleForData() {
        Style sl = new Style();
        Margin mg = new Margin();
        mg.setTop("0");
        mg.setBottom("0");
        mg.setRight("0");
        mg.setLeft("0");
        sl.setMargin(mg);
        return sl;
    }

    /**
     * for query panel
     */
    public static Style getStyleForQueryPanel() {
        // Builds its own Style instance, so a caller can change it without touching styles handed
        // out elsewhere.
        Style style = new Style();
        Margin margin = new Margin();
        margin.setTop("0");
        margin.setBottom("0");
        margin.setRight("0");
        margin.setLeft("0");
        style.setMargin(margin);
        return style;
    }

    /**
     * Reads from the cache chosen by getCache and turns the stored serialized string back into an
     * object; returns null when there is no cache or the key is absent.
     */
    public static Object getObjectCache(IFormView curview, String cacheKey) {
        if (getCache(curview) == null) {
            return null;
        }
        String cac = getCache(curview).get(cacheKey);
        if (cac != null) {
            return ObjectSerialUtil.deSerializedBytes(cac);
        }
        return null;
    }

    /**
     * Stores obj in serialized form through ObjectSerialUtil, so it can only be read back with
     * getObjectCache; when no cache is available the value is silently dropped.
     */
    public static void setObjectCache(IFormView curview, String cacheKey, Object obj) {
        if (getCache(curview) == null) {
            return;
        }
        getCache(curview).put(cacheKey, ObjectSerialUtil.toByteSerialized(obj));
    }

    /**
     * Does nothing when no page cache is available.
     */
    public static void removeObjectCache(IFormView curview, String cacheKey) {
        if (getCache(curview) == null) {
            return;
        }
        getCache(curview).remove(cacheKey);
    }

    /**
     * Prefers the page cache exposed by the view's plugin, but only when exactly one plugin is
     * registered and it implements ISupportPageCacheProxy; otherwise falls back to the view's own
     * page cache.
     */
    private static IPageCache getCache(IFormView curview) {
        FormViewPluginProxy pluginProxy = curview.getService(FormViewPluginProxy.class);
        List<IFormPlugin> plugins = pluginProxy.getPlugIns();
        if (plugins.size() == 1) {
            IFormPlugin plugin = plugins.get(0);
            if (plugin instanceof ISupportPageCacheProxy) {
                return ((ISupportPageCacheProxy) plugin).getPageCache();
            }
        }
        return curview.getPageCache();
    }

    /**
     * Orders rows ascending by the integer field orderName. Values are compared rather than
     * subtracted, so large or negative ints cannot overflow the result; equal values give 0.
     */
    public static Comparator<DynamicObject> getCompareMethod(final String orderName) {
        Comparator<DynamicObject> comp = new Comparator<DynamicObject>() {
            @Override
            public int compare(DynamicObject obj1, DynamicObject obj2) {
                if (obj1.getInt(orderName) > obj2.getInt(orderName)) {
                    return 1;
                } else if (obj1.getInt(orderName) == obj2.getInt(orderName)) {
                    return 0;
                } else {
                    return -1;
                }
            }
        };
        return comp;
    }

    /**
     * Appends to pageDimList every dimension of the model that is not already referenced by the
     * page, row or column lists, matched by dimension number. The scan runs only when the model
     * has more dimensions than the three lists hold together. pageDimList must hold at least one
     * row, because its last row's orderindex seeds the new ones.
     */
    public static void dealNewDim(DynamicObjectCollection pageDimList, DynamicObjectCollection rowDimList, DynamicObjectCollection colDimList, long modelId) {
        QFilter qFilter = new QFilter("model", "=", modelId);
        // Sorted by number descending, so missing dimensions are appended in that order.
        DynamicObjectCollection col = QueryServiceHelper.query("bcm_dimension", "id,number,shortnumber,name,issysdimension", new QFilter[]{qFilter}, "number desc");
        if (col.size() > pageDimList.size() + rowDimList.size() + colDimList.size()) {
            for (DynamicObject obj : col) {
                if (checkDimIsInclude(pageDimList, obj, "dimid") || checkDimIsInclude(rowDimList, obj, "rowdimid") || checkDimIsInclude(colDimList, obj, "columndimid"))
                    continue;
                // Read again on every pass, so each appended row becomes the next "last": with a
                // last orderindex of 5 and two missing dimensions, the new rows get 6 and 7.
                DynamicObject lastPageDim = pageDimList.get(pageDimList.size() - 1);
                DynamicObject tempPageDim = pageDimList.addNew();
                String dimNumber = obj.getString("number");
                if (DimensionUtil.isUserDefinedDim(dimNumber)) {
                    // 如果是自定义维度，增量添加时，数据集的维度-成员关联关系要同时初始化为该维度的以“None”结尾的成员
                    String entity = DimensionUtil.getDimMembEntityNumByDimNum(dimNumber);
                    long dimMemberId = DimensionUtil.getIdByNum(entity, modelId, obj.getString("shortnumber") + "None");
                    tempPageDim.set("menberid", dimMemberId);
                } else {
                    // Non-custom dimensions get an empty member reference instead of a member id.
                    tempPageDim.set("menberid", "");
                }
                tempPageDim.set("orderindex", lastPageDim.getInt("orderindex") + 1);
                tempPageDim.set("dimid", obj);
            }
        }
    }

    /**
     * Returns true when any row in the list references, through the field named dimId, a dimension
     * whose number equals obj's number.
     */
    private static boolean checkDimIsInclude(DynamicObjectCollection pageDimList, DynamicObject obj, String dimId) {
        boolean result = false;
        for (DynamicObject tempDim : pageDimList) {
            DynamicObject dim = tempDim.getDynamicObject(dimId);
            String number = dim.getString("number");
            if (obj.getString("number").equals(number)) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * 锁定或解锁单元格.
     */
    public static void lockOrUnlockCell(IClientViewProxy view, String spreadKey, boolean isLock, int r, int c, int rc, int cc) {
        // Sends a single range to the client, and isLock decides whether the lock or the unlock
        // call is made.
        List<Map<String, Object>> cells = new ArrayList<>(10);
        Map<String, Object> cel = new HashMap<>(16);
        cel.put(SpreadProperties.LockCellMethod.R.k(), r);
        cel.put(SpreadProperties.LockCellMethod.C.k(), c);
        cel.put(SpreadProperties.LockCellMethod.RC.k(), rc);
        cel.put(SpreadProperties.LockCellMethod.CC.k(), cc);
        cells.add(cel);
        if (isLock) {
            SpreadClientInvoker.invokeLockCellMethod(view, spreadKey, cells);
        } else {
            SpreadClientInvoker.invokeUnLockCellMethod(view, spreadKey, cells);
        }
    }

    /**
     * Swaps every full-width plus followed by a space for a full-width minus followed by a space,
     * both in the server Cell and in the queued client update; "＋ Assets" becomes "－ Assets". The
     * update is only appended to cellValues, and the caller must send it.
     */
    public static void updateSelectCellValue(int rowNumber, int colNumber, Cell cell, List<Map<String, Object>> cellValues) {
        String newCellValue = cell.getValue().toString().replace("＋ ", "－ ");
        cell.setValue(newCellValue);
        cellValues.add(packedUpdateCellMap(rowNumber, colNumber, newCellValue));
    }

    /**
     * Builds one update-value entry for row r, column c; a null value is what clearSheet uses to
     * blank a cell.
     */
    private static Map<String, Object> packedUpdateCellMap(int r, int c, Object value) {
        Map<String, Object> valMap = new HashMap<>(16);
        valMap.put(SpreadProperties.UpdataValueMethod.R.k(), r);
        valMap.put(SpreadProperties.UpdataValueMethod.C.k(), c);
        valMap.put(SpreadProperties.UpdataValueMethod.V.k(), value);
        return valMap;
    }

    /**
     * 设置单元格背景色.
     * @param isCenter 是否水平居中
     */
    public static void setCellBackColor(IClientViewProxy view, String spreadKey, int r, int c, int rc, int cc,String color, boolean isCenter) {
        // The horizontal-align entry is added only when isCenter is true, while the
        // directional-align entry is always set.
        List<Map<String, Object>> rangeList = new ArrayList<>(10);
        Map<String, Object> rangeMap = new HashMap<>(16);
        rangeMap.put(SpreadProperties.SetCellStyleMethod.R.k(), r);
        rangeMap.put(SpreadProperties.SetCellStyleMethod.C.k(), c);
        rangeMap.put(SpreadProperties.SetCellStyleMethod.RC.k(), rc);
        rangeMap.put(SpreadProperties.SetCellStyleMethod.CC.k(), cc);
        rangeList.add(rangeMap);

        //创建style
        Map<String, Object> styleMap = new HashMap<>(16);
        styleMap.put(SpreadProperties.SetCellStyleMethod.BACKCOLOR.k(), color);
        if (isCenter) {
            styleMap.put(SpreadProperties.SetCellStyleMethod.HORIZONTALALIGN.k(), 1);
        }
        styleMap.put(SpreadProperties.SetCellStyleMethod.DIRECTIONALIGN.k(), 1);
        Map<String, Object> features = new HashMap<>(16);
        features.put(SpreadProperties.SetCellStyleMethod.RANGE.k(), rangeList);
        features.put(SpreadProperties.SetCellStyleMethod.STYLE.k(), styleMap);
        SpreadClientInvoker.invokeSetCellStyleMethod(view, spreadKey, Lists.newArrayList(features));
    }

    /**
     * Same range and style structure as setCellBackColor, but it sets the font (fore) color and
     * never touches horizontal alignment.
     */
    public static void setCellFontColor(IClientViewProxy view, String spreadKey, int r, int c, int rc, int cc, String color) {
        List<Map<String, Object>> rangeList = new ArrayList<>(10);
        Map<String, Object> rangeMap = new HashMap<>(16);
        rangeMap.put(SpreadProperties.SetCellStyleMethod.R.k(), r);
        rangeMap.put(SpreadProperties.SetCellStyleMethod.C.k(), c);
        rangeMap.put(SpreadProperties.SetCellStyleMethod.RC.k(), rc);
        rangeMap.put(SpreadProperties.SetCellStyleMethod.CC.k(), cc);
        rangeList.add(rangeMap);

        //创建style
        Map<String, Object> styleMap = new HashMap<>(16);
        styleMap.put(SpreadProperties.SetCellStyleMethod.FORECOLOR.k(), color); // 字体 色
        styleMap.put(SpreadProperties.SetCellStyleMethod.DIRECTIONALIGN.k(), 1);
        Map<String, Object> features = new HashMap<>(16);
        features.put(SpreadProperties.SetCellStyleMethod.RANGE.k(), rangeList);
        features.put(SpreadProperties.SetCellStyleMethod.STYLE.k(), styleMap);
        SpreadClientInvoker.invokeSetCellStyleMethod(view, spreadKey, Lists.newArrayList(features));
    }

    /**
     * When the cell has an "openParent" marker and a "parentCell", adds or subtracts newOpenCount
     * on that parent's openCount. While the parent itself has "openParent", the method repeats
     * upward, so every ancestor in the chain gets the same delta. For example, adding 3 from cell
     * C with parent P (marked) and grandparent G (unmarked) raises both P and G by 3 and then
     * stops.
     */
    public static void updateDataTraceParenOpenRowCount(Sheet sheet, Cell cell, int newOpenCount, boolean isAdd) {
        String openParent = (String) cell.getUserObject("openParent");
        if (openParent != null) {
            Cell tempCell = (Cell) cell.getUserObject("parentCell");
            if (tempCell != null) {
                if (tempCell.getUserObject("openParent") != null) {
                    updateSingleParentOpenRowCount(newOpenCount, tempCell, isAdd);
                    updateDataTraceParenOpenRowCount(sheet, tempCell, newOpenCount, isAdd);
                } else {
                    updateSingleParentOpenRowCount(newOpenCount, tempCell, isAdd);
                }
            }
        }
    }

    /**
     * A missing openCount counts as 0, so a subtraction can make it negative: 0 minus 2 stores -2,
     * and 5 minus 2 stores 3.
     */
    private static void updateSingleParentOpenRowCount(int newOpenCount, Cell tempCell, boolean isAdd) {
        int oldOpenRowCount = 0;
        if (tempCell.getUserObject("openCount") != null) {
            oldOpenRowCount = (int) tempCell.getUserObject("openCount");
        }
        if (isAdd) {
            tempCell.setUserObject("openCount", oldOpenRowCount + newOpenCount);
        } else {
            tempCell.setUserObject("openCount", oldOpenRowCount - newOpenCount);
        }
    }

    /**
     * Blanks every cell in the full maxRow × maxColumn grid on the client, resets the background
     * to white and clears styles over the same range, then clears the server Sheet. The dimensions
     * are read before sheet.clear() is called.
     */
    public static void clearSheet(Sheet sheet, String spreadKey, IClientViewProxy view) {
        List<Map<String, Object>> cellValues = new ArrayList<>(10);
        for (int i = 0; i < sheet.getMaxRowCount(); i++) {
            for (int j = 0; j < sheet.getMaxColumnCount(); j++) {
                cellValues.add(packedUpdateCellMap(i, j, null));
            }
        }
        SpreadClientInvoker.invokeUpdataValueMethod(view, spreadKey, Lists.newArrayList(cellValues));
        setCellBackColor(view, spreadKey, 0, 0, sheet.getMaxRowCount(), sheet.getMaxColumnCount(), "#FFFFFF", false);
        clearCellsStyle(view, spreadKey, 0, 0, sheet.getMaxRowCount(), sheet.getMaxColumnCount());
        sheet.clear();
    }

    /**
     * 获取所有组织对应货币的map .
     *
     * @param orgId   有值用组织id
     */
    public static Map<String, String> getCurrencyByOrg(Sheet sheet, long orgId, long modelId) {
        // With orgId 0, it collects currencies for every distinct entity id found in the sheet's
        // "Entity" column; otherwise it looks up only orgId. The map is keyed by member number,
        // and entities that cannot be found are left out.
        Map<String, String> result = new HashMap<>(16);
        if (orgId == 0) {
            Set<Long> orgSet = new HashSet<>(16);
            // Starts at row 1 because row 0 is the header row read by createColumnIndex.
            for (int i = 1; i < sheet.getMaxRowCount(); i++) {
                Cell orgCell = sheet.getCell(i, createColumnIndex(sheet).get("Entity"));
                if (orgCell.getUserObject("id") != null) {
                    Long id = Long.valueOf(orgCell.getUserObject("id").toString());
                    // The set skips ids that were already looked up, so an entity repeated on many
                    // rows is resolved once.
                    if (orgSet.add(id)) {
                        IDNumberTreeNode treeNode = MemberReader.findEntityMemberById(modelId, id);
                        if (treeNode != IDNumberTreeNode.NotFoundTreeNode) {
                            result.put(treeNode.getNumber(), treeNode.getCurrency());
                        }
                    }
                }
            }
        } else {
            IDNumberTreeNode treeNode = MemberReader.findEntityMemberById(modelId, orgId);
            if (treeNode != IDNumberTreeNode.NotFoundTreeNode) {
                result.put(treeNode.getNumber(), treeNode.getCurrency());
            }
        }
        return result;
    }

    public static String getEmptyJson(int maxrow, int maxcol) {
        // Minimal spread JSON with one sheet named sheet1, whose row and column counts are written
        // as strings.
        return "{\"version\":\"10.0.1\",\"sheets\":{\"sheet1\":{\"name\":\"sheet1\",\"rowCount\":\"" + maxrow + "\",\"columnCount\":\"" + maxcol + "\"}}}";
    }

    /**
     * Read-modify-write of an int counter in the page cache, where a missing entry counts as 0.
     * For example, old 4 with insertCount 3 gives 7 when adding and 1 when not.
     */
    public static void dealAllInsertCountCache(IFormView curview, String cacheKey,int insertCount, boolean isAdd) {
        int oldCount = 0;
        if (SearchHelper.getObjectCache(curview, cacheKey) != null) {
            oldCount = (int) SearchHelper.getObjectCache(curview, cacheKey);
        }
        int newInsertCount = oldCount + insertCount;
        if (!isAdd) {
            newInsertCount = oldCount - insertCount;
        }
        SearchHelper.setObjectCache(curview, cacheKey, newInsertCount);
    }

    /**
     * Applies indent value ti as the TI style over the given range.
     */
    public static void setIndent(IClientViewProxy viewProxy, String spreadKey, int r, int c, int rc, int cc, int ti) {
        Map<String, Object> rangeMap = new HashMap<>(16);
        rangeMap.put(SpreadProperties.SetCellStyleMethod.R.k(), r);
        rangeMap.put(SpreadProperties.SetCellStyleMethod.C.k(), c);
        rangeMap.put(SpreadProperties.SetCellStyleMethod.RC.k(), rc);
        rangeMap.put(SpreadProperties.SetCellStyleMethod.CC.k(), cc);
        List<Map<String, Object>> rangeList = new ArrayList<>(10);
        rangeList.add(rangeMap);

        //创建style
        Map<String, Object> styleMap = new HashMap<>(16);
        styleMap.put(SpreadProperties.SetCellStyleMethod.TI.k(), ti);
        Map<String, Object> features = new HashMap<>(16);
        features.put(SpreadProperties.SetCellStyleMethod.RANGE.k(), rangeList);
        features.put(SpreadProperties.SetCellStyleMethod.STYLE.k(), styleMap);
        SpreadClientInvoker.invokeSetCellStyleMethod(viewProxy, spreadKey, Lists.newArrayList(features));
    }

    /**
     * 清除风格.
     *
     */
    public static void clearCellsStyle(IClientViewProxy viewProxy, String spreadKey, int r, int c, int rc, int cc) {
        // Removes styles over the range with the client's clear-styles call instead of a set-style
        // call.
        List<Map<String, Object>> cells = new ArrayList<>(10);
        Map<String, Object> rangeMap = new HashMap<>(16);
        rangeMap.put(SpreadProperties.ClearCellsStyleMethod.R.k(), r);
        rangeMap.put(SpreadProperties.ClearCellsStyleMethod.C.k(), c);
        rangeMap.put(SpreadProperties.ClearCellsStyleMethod.RC.k(), rc);
        rangeMap.put(SpreadProperties.ClearCellsStyleMethod.CC.k(), cc);
        cells.add(rangeMap);
        SpreadClientInvoker.clearCellsStyle(viewProxy, spreadKey, cells);
    }

    /**
     * 设置居右对齐.
     *
     */
    public static void setCellRight(IClientViewProxy view, String spreadKey, int r, int c, int rc, int cc) {
        //创建range
        List<Map<String, Object>> rangeList = new ArrayList<>(10);
        // Only the horizontal alignment is set here, to the value commented as right-aligned;
        // other style entries are left as they are.
        Map<String, Object> rangeMap = new HashMap<>(16);
        rangeMap.put(SpreadProperties.SetCellStyleMethod.R.k(), r);
        rangeMap.put(SpreadProperties.SetCellStyleMethod.C.k(), c);
        rangeMap.put(SpreadProperties.SetCellStyleMethod.RC.k(), rc);
        rangeMap.put(SpreadProperties.SetCellStyleMethod.CC.k(), cc);
        rangeList.add(rangeMap);
        //创建style
        Map<String, Object> styleMap = new HashMap<>(16);
        styleMap.put(SpreadProperties.SetCellStyleMethod.HORIZONTALALIGN.k(), 2);//居右
        Map<String, Object> features = new HashMap<>(16);
        features.put(SpreadProperties.SetCellStyleMethod.RANGE.k(), rangeList);
        features.put(SpreadProperties.SetCellStyleMethod.STYLE.k(), styleMap);
        SpreadClientInvoker.invokeSetCellStyleMethod(view, spreadKey, Lists.newArrayList(features));
    }

    /**
     * Indents cell two steps deeper than clickCell (2 when clickCell has no "ti") and stores the
     * value on cell, so rows opened under it can build on it. A clicked ti of 4 gives 6. The range
     * always covers that single cell.
     */
    public static void setCellIndent(IClientViewProxy view, String spreadKey, Cell clickCell, Cell cell) {
        int ti = 2;
        if (clickCell.getUserObject("ti") != null) {
            ti = (int) clickCell.getUserObject("ti") + 2;
        }
        cell.setUserObject("ti", ti);
        setIndent(view, spreadKey, cell.getRow(), cell.getCol(), 1, 1, ti);
    }

    /**
     * @param index     第几步的缩进
     */
    public static void setCellIndentOne(IClientViewProxy view, String spreadKey, Cell clickCell, Cell cell, int index) {
        // Acts only when clickCell already has a "ti"; the new indent is that value plus index, so
        // ti 2 with index 3 gives 5.
        if (clickCell.getUserObject("ti") != null) {
            int ti = (int) clickCell.getUserObject("ti") + index;
            cell.setUserObject("ti", ti);
            setIndent(view, spreadKey, cell.getRow(), cell.getCol(), 1, 1, ti);
        }
    }

    /**
     * Copies oldCell's indent to cell. A missing value becomes 0 and is still sent, which resets
     * any indent the target had.
     */
    public static void copyCellIndent(IClientViewProxy view, String spreadKey, Cell oldCell, Cell cell) {
        int ti = 0;
        if (oldCell.getUserObject("ti") != null) {
            ti = (int) oldCell.getUserObject("ti");
        }
        cell.setUserObject("ti", ti);
        setIndent(view, spreadKey, cell.getRow(), cell.getCol(), 1, 1, ti);
    }

    /**
     * The border color and the style name "thin" are each wrapped in a one-element list inside the
     * border map.
     */
    public static void setSpreadBorder(IClientViewProxy viewProxy, String spreadKey, int r, int c, int rc, int cc, String color) {
        Map<String, Object> range = new HashMap<>(16);
        range.put(SpreadProperties.SetCellStyleMethod.R.k(), r);
        range.put(SpreadProperties.SetCellStyleMethod.C.k(), c);
        range.put(SpreadProperties.SetCellStyleMethod.RC.k(), rc);
        range.put(SpreadProperties.SetCellStyleMethod.CC.k(), cc);
        List<Map<String, Object>> ranges = new ArrayList<>(10);
        ranges.add(range);

        Map<String, Object> style = new HashMap<>(16);
        List<Object> borderColor = new ArrayList<>(10);
        borderColor.add(color);
        List<Object> borderStyle = new ArrayList<>(10);
        borderStyle.add("thin");
        Map<Object, Object> hash = new HashMap<>(16);
        hash.put(SpreadProperties.SetCellStyleMethod.BORDERCOLOR.k(), borderColor);
        hash.put(SpreadProperties.SetCellStyleMethod.BORDERSTYLE.k(), borderStyle);
        style.put(SpreadProperties.SetCellStyleMethod.BORDER.k(), hash);
        Map<String, Object> featureMap = new HashMap<>(16);
        featureMap.put(SpreadProperties.SetCellStyleMethod.RANGE.k(), ranges);
        featureMap.put(SpreadProperties.SetCellStyleMethod.STYLE.k(), style);
        SpreadClientInvoker.invokeSetCellStyleMethod(viewProxy, spreadKey, Lists.newArrayList(featureMap));
    }

    /**
     * Maps each header name found in row 0's "number" user objects to its column index. Columns
     * without a number are left out, and if a number repeats, the rightmost column wins because
     * later puts overwrite earlier ones.
     */
    public static Map<String, Integer> createColumnIndex(Sheet sheet) {
        Map<String, Integer> indexMap = new HashMap<>(16);
        for (int i = 0; i < sheet.getMaxColumnCount(); i++) {
            Cell cell = sheet.getCell(0, i);
            if (cell.getUserObject("number") != null) {
                indexMap.put((String)cell.getUserObject("number"), i);
            }
        }
        return indexMap;
    }
}
