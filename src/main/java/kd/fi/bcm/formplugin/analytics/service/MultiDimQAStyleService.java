/*
 * Drives the spreadsheet control of a multi-dimensional query view from the server-side Sheet
 * model. Most methods read how many dimensions the row and column headers hold and use those
 * counts to split the grid: the data area starts at row = column-dimension count and column =
 * row-dimension count. They then queue styles, locks, values or visibility changes on a
 * SpreadEasyInvoker. Methods that build their own invoker switch batching on, queue their work and
 * finish with startToInvoke, while methods that receive an invoker leave flushing to the caller.
 * Several methods also change the Sheet itself (header values, inserted or deleted rows, the data
 * unit kept as a user object), so the model and the client must be updated together.
 */
package kd.fi.bcm.formplugin.analytics.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.lang.Lang;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.enums.workpaper.DimensionMemberDisplayTypeEnum;
import kd.fi.bcm.common.util.MapInitHelper;
import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.formplugin.analytics.MDQADataQueryHelper;
import kd.fi.bcm.formplugin.licence.BcmLicenceControl;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.spread.SpreadEasyInvoker;
import kd.fi.bcm.formplugin.template.multiview.validators.TemplateVerification;
import kd.fi.bcm.spread.common.variant.Variant;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Header;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;
import kd.fi.bcm.spread.model.HeadObject;

import org.apache.commons.lang3.StringUtils;

public class MultiDimQAStyleService {

    // 默认背景颜色
    public static String DEFAULT_BACKCOLOR = "#FFFFFF";
    // 默认文字颜色
    public static String DEFAULT_FORECOLOR = "#000000";
    // 常量 初始化的最大SPREAD表单的行列数 10000 ， 200
    public static final int INITMAXROWCOUNT = 10000;
    /**
     * Together with the row floor above, this sets the smallest grid getInitSpreadJson will build,
     * so it never returns fewer than 10000 rows or 200 columns. cutSheetCell deletes the same
     * counts of rows and columns past the used area.
     */
    public static final int INITMAXCOLUMNCOUNT = 200;

    /**
     * Hides three insert-copied-cells entries: the cell menu, the row-header menu and the
     * column-header menu. Each entry maps the name key to the item and the hide key to true, and
     * all three are sent in one client call.
     */
    public static void hideContextMenu(IClientViewProxy viewProxy, String spreadKey){
        List<Map<String, Object>> MenuItems = new ArrayList<>(10);
        String name = SpreadProperties.HideContextMenuItemsMethod.NAME.k();
        String ishide = SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k();
        MenuItems.add(MapInitHelper.ofMap(name,
                SpreadProperties.ContextMenuItemNamesEnum.insertCopiedCells, ishide, true));
        MenuItems.add(MapInitHelper.ofMap(name,
                SpreadProperties.ContextMenuItemNamesEnum.rowHeaderinsertCopiedCells, ishide, true));
        MenuItems.add(MapInitHelper.ofMap(name,
                SpreadProperties.ContextMenuItemNamesEnum.colHeaderinsertCopiedCells, ishide, true));
        SpreadClientInvoker.invokeHideContextMenuItems(viewProxy, spreadKey, MenuItems);
    }

    // 重置SPREAD样式
    public static void resetSpreadStyle(IClientViewProxy view, Sheet sheet, String spreadKey) {
        // The two style ranges are queued in one batch that startToInvoke flushes. The toolbar and
        // menu calls that follow go through SpreadClientInvoker, outside this batch.
        SpreadEasyInvoker invoker = new SpreadEasyInvoker(view, spreadKey);
        invoker.setBatch(true);
        //1、表头部分的默认格式
        Map<String, Object> styleMap = new HashMap<>(16);
        styleMap.put(SpreadProperties.SetCellStyleMethod.BACKCOLOR.k(), DEFAULT_BACKCOLOR);
        // 设置居中
        styleMap.put(SpreadProperties.SetCellStyleMethod.DIRECTIONALIGN.k(), 1);
        // The whole used grid from (0,0), sized by the header extents, gets a white background and
        // direction alignment 1.
        invoker.setStyle(0, 0, sheet.getMaxRowHeaderSize(), sheet.getMaxColHeaderSize(), styleMap);
        //2、左上角第一个格子的样式
        Map<String, Object> style = new HashMap<>(16);
        style.put(SpreadProperties.SetCellStyleMethod.BACKCOLOR.k(), DEFAULT_BACKCOLOR);
        style.put(SpreadProperties.SetCellStyleMethod.FORECOLOR.k(), DEFAULT_FORECOLOR);
        invoker.setStyle(-1, -1, 1, 1, style);
        invoker.startToInvoke();
        //3、工具条
        SpreadClientInvoker.invokeCloseToolBar(view, spreadKey);
        //4、右键菜单
        SpreadClientInvoker.invokeLockOrHideSpreadMenuItems(view, spreadKey);
        //5、锁定自带的文件上传等操作
        SpreadClientInvoker.invokeLockSwitchViewAndUploadFile(view, spreadKey);

    }

    /**
     * 给赋过值得单元格设置样式,超过两位小数则变为两位小数
     *
     * @param view       视图代理
     * @param spreadKey  spread的控件key
     * @param sheet
     * @param cellValues
     */
    public static void setSpreadStyleForCellValue(IClientViewProxy view,String spreadKey,Sheet sheet, List<Map<String, Object>> cellValues) {
        // Values are pushed first through a direct client call. The batch then applies the number
        // format over the data area, clears it on text cells and adds borders. The clear must be
        // queued after setTwoPoint, or the format would land on the text cells again.
        SpreadEasyInvoker invoker = new SpreadEasyInvoker(view, spreadKey);
        // 设置批处理
        invoker.setBatch(true);
        // 1、给单元格赋值
        SpreadClientInvoker.invokeUpdataValueMethod(view, spreadKey, cellValues);
        // 2、给数字列设置两位小数格式，覆盖值为浮点数的单元格样式,如果实际值超过2位小数将变为两位小数保存并显示
        setTwoPoint(invoker, sheet);
        //3、赋过值的文本单元格清除样式
        for (Map<String, Object> cellValue : cellValues) {
            Object value = cellValue.get(SpreadProperties.UpdataValueMethod.V.k());
            // Null and empty values are skipped, and non-string values such as numbers keep the
            // two-decimal format, so only non-empty strings lose it. The row and column entries
            // must hold Integer values or the casts fail.
            if (value != null && value.toString().length() > 0) {
                // 只处理字符串型的值
                if (!(value instanceof String)) {
                    continue;
                }
                int r = (Integer) cellValue.get(SpreadProperties.UpdataValueMethod.R.k());
                int c = (Integer) cellValue.get(SpreadProperties.UpdataValueMethod.C.k());
                invoker.clearCellsStyle(r, c, 1, 1);
            }
        }
        //4、设置边框
        setSpreadBorder(invoker, sheet);
        // 批量执行
        invoker.startToInvoke();
    }

    /**
     * 设置单元格式保留两位小数
     *
     * @param invoker spreadeasy
     * @param sheet
     */
    public static void setTwoPoint(SpreadEasyInvoker invoker, Sheet sheet) {
        Header rowHeader = sheet.getRowHeader();
        Header colHeader = sheet.getColHeader();
        // Example: 2 row dimensions, 1 column dimension, 12 row header objects and 6 column header
        // objects give a format range starting at row 1, column 2, spanning 11 rows and 4 columns.
        int rowDimSize = rowHeader.getDimNums().size();
        int colDimSize = colHeader.getDimNums().size();
        // 默认按2位小数格式显示
        setTwoPoint(invoker, colDimSize, rowDimSize, rowHeader.getObjects().size() - colDimSize,
                colHeader.getObjects().size() - rowDimSize);
    }


    /**
     * Applies the thousands-separated, two-decimal pattern to rc rows by cc columns starting at
     * (r, c).
     */
    private static void setTwoPoint(SpreadEasyInvoker invoker, int r, int c, int rc, int cc) {
        invoker.setStyle(r, c, rc, cc, MapInitHelper.ofMap(SpreadProperties.SetCellStyleMethod.FORMAT.k(), "#,##0.00"));
    }


    /**
     * 设置spread边框
     *
     * @param invoker
     * @param sheet
     */
    public static void setSpreadBorder(SpreadEasyInvoker invoker, Sheet sheet) {
        // Each border value is a one-element list holding the colour or the line style, nested
        // under the border key. The border covers the same whole-grid range as the first style in
        // resetSpreadStyle.
        Map<String, Object> style = new HashMap<>(16);
        List<Object> borderColor = new ArrayList<>(10);
        borderColor.add("#CCCCCC");
        List<Object> borderStyle = new ArrayList<>(10);
        borderStyle.add("thin");
        Map<Object, Object> bl = new HashMap<>(16);
        bl.put(SpreadProperties.SetCellStyleMethod.BORDERCOLOR.k(), borderColor);
        bl.put(SpreadProperties.SetCellStyleMethod.BORDERSTYLE.k(), borderStyle);
        style.put(SpreadProperties.SetCellStyleMethod.BORDER.k(), bl);
        invoker.setStyle(0, 0, sheet.getMaxRowHeaderSize(), sheet.getMaxColHeaderSize(), style);
    }


    /**
     * 根据展示类型，更新表头显示值
     *
     * @param sheet
     * @param showType
     * @param view
     * @param spreadKey
     */
    public static void setRowColHeaderValue(Sheet sheet, String showType, IClientViewProxy view, String spreadKey) {
        Header rowHeader = sheet.getRowHeader();
        List<String> rowDimNums = rowHeader.getDimNums();
        int rowDimSize = rowDimNums.size();
        Header colHeader = sheet.getColHeader();
        List<String> colDimNums = colHeader.getDimNums();
        int colDimSize = colDimNums.size();
        // Returns before any invoker is created when either header has no objects, so nothing is
        // sent to the client.
        if (rowHeader.getObjects().isEmpty() || colHeader.getObjects().isEmpty()) {
            return;
        }
        // Row header objects are rewritten from index colDimSize and column header objects from
        // index rowDimSize, each up to its last index. Example: with 2 column dimensions and 8 row
        // header objects, objects 2 to 7 are rewritten.
        SpreadEasyInvoker invoker = new SpreadEasyInvoker(view, spreadKey);
        invoker.setBatch(true);
        // 更新左侧表头显示
        setRowOrColHeaderValue(invoker, sheet, colDimSize, rowHeader.getObjects().size() - 1, showType, true);
        // 更新上方表头显示
        setRowOrColHeaderValue(invoker, sheet, rowDimSize, colHeader.getObjects().size() - 1, showType, false);
        invoker.startToInvoke();
    }


    /**
     * 更新列或行的表头显示
     *
     * @param invoker spread的invoker
     * @param sheet
     * @param start   开始index
     * @param end     末尾index
     * @param showType   展示类型
     * @param isRow   是否是左侧维度成员
     */
    public static void setRowOrColHeaderValue(SpreadEasyInvoker invoker, Sheet sheet, int start, int end, String showType, boolean isRow) {
        // Resolves the display type from its item key and delegates with isMDQA set to true and no
        // position offset.
        setRowOrColHeaderValue(invoker, sheet, start, end, DimensionMemberDisplayTypeEnum.getEnumByItemKey(showType), isRow, true, 0);
    }

    /**
     * 更新列或行的表头显示
     *
     * @param invoker spread的invoker
     * @param sheet
     * @param start   开始index
     * @param end     末尾index
     * @param typeEnum   展示类型
     * @param isRow   是否是左侧维度成员
     * @param isMDQA  是否多维取数
     * @param index  涉及编辑  前移
     */
    public static void setRowOrColHeaderValue(SpreadEasyInvoker invoker, Sheet sheet, int start, int end, DimensionMemberDisplayTypeEnum typeEnum, boolean isRow, boolean isMDQA, int index) {
        // For each header object and each dimension i, the target cell is (object index, i +
        // index) on the row header and (i + index, object index) on the column header. For
        // example, a row object at index 5 with index 0 writes one column per dimension: 0, 1 and
        // so on. The client update is skipped when invoker is null, but the Sheet cell is always
        // written, so passing null refreshes the model alone.
        Header header = sheet.getHeader(isRow);
        List<String> dimNums = header.getDimNums();
        header.iteratorObjects(start, end, e -> {
            for (int i = 0; i < dimNums.size(); i++) {
                String showValue = e.getShowValue(typeEnum, dimNums.get(i), isMDQA, true);
                int otherIndex = i + index;
                if(invoker != null){
                    invoker.updataValue(isRow ? e.getIndex() : otherIndex, isRow ? otherIndex : e.getIndex(), showValue);
                }
                Cell cell = sheet.getCell(isRow ? e.getIndex() : otherIndex, isRow ? otherIndex : e.getIndex());
                cell.setValue(showValue);
                cell.setChangeVal(false);// 改变过后的重置回来
            }
        });
    }

    /**
     * 从自定义属性中获取数据单位信息，以10的幂次存储
     * @param sheet
     * @return
     */
    private static int getReportUnitInfo(Sheet sheet) {
        // A missing unit is stored as 0 on first read, so later reads find a value. The stored
        // object must be an Integer for the cast to succeed.
        if(sheet.getUserObject("dataunit") == null){
            // 默认 元 为单位
            sheet.putUserObject("dataunit",0);
            return 0;
        }
        return (int)sheet.getUserObject("dataunit");
    }

    /**
     * 切换数据单位，并按新单位换算数据区的显示值
     * @param view spread页面
     * @param key  数据单位
     * @param sheet  工作簿
     * @param isreflesh  是否刷新
     * @param invoker  spread
     */
    public static void changeDataUnit(IFormView view, String key, Sheet sheet, boolean isreflesh, SpreadEasyInvoker invoker) {
        // 获取当前触发的数据单位（key第8位之后为单位的幂次）
        int newUnitSize = Integer.parseInt(key.substring(8));
        // 从工作簿对象中获取之前的数据单位信息
        int oldUnitSize = getReportUnitInfo(sheet);

        // 之前选择的就是这个并且是刷新进来的，不需要切换
        if (newUnitSize == oldUnitSize && isreflesh) {
            // Returns early only when the unit is unchanged and the call is a refresh. A user who
            // picks the same unit again still gets a full re-render.
            return;
        }
        // 更新数据单位
        sheet.putUserObject("dataunit",newUnitSize);
        // The invoker comes from the caller and is switched to batch mode here. The lock, the
        // caption-independent value updates and the final startToInvoke all go through this one
        // batch.
        invoker.setBatch(true);
        Header rowHeader = sheet.getRowHeader();
        Header colHeader = sheet.getColHeader();
        int rowDimSize = rowHeader.getDimNums().size();
        int colDimSize = colHeader.getDimNums().size();

        // Any unit other than 0 locks the data area (rows from colDimSize and columns from
        // rowDimSize, up to the used extents), and unit 0 unlocks it.
        if (newUnitSize != 0) {
            invoker.lockCell(colDimSize, rowDimSize, sheet.getMaxRowHeaderSize() - colDimSize,
                    sheet.getMaxColHeaderSize() - rowDimSize);
        } else {
            invoker.unlockCell(colDimSize, rowDimSize, sheet.getMaxRowHeaderSize() - colDimSize,
                    sheet.getMaxColHeaderSize() - rowDimSize);
        }
        // 修改上方按钮显示
        changeDataUnitDisplay(view,getUnitName(newUnitSize));
        // 先设置除表头的单元格值 ,并除以对应系数
        sheet.iteratorRangeCells(colDimSize, sheet.getMaxRowHeaderSize(), rowDimSize, sheet.getMaxColHeaderSize(), cell -> {
            // Values are read from the Sheet, which this loop never changes, so every switch
            // scales the stored figures rather than the last display. 123456 shown in unit 4
            // becomes 123456 / 10^4 = 12.3456, and moving on to unit 3 gives 123.456, not 12.3456
            // / 10^3. Dividing by a power of ten always terminates, so divide without a scale does
            // not throw. Non-numeric values are sent back unchanged.
            Variant value = cell.getVariant();
            // 单元格有值才更新，数值型的除以系数
            if (!value.isNull()) {
                if(value.isNumeric()){
                    invoker.updataValue(cell.getRow(),cell.getCol(),value.toBigDecimal().divide(BigDecimal.TEN.pow(newUnitSize)));
                }else{
                    invoker.updataValue(cell.getRow(),cell.getCol(),value.getValue());
                }
            }
        });
        invoker.startToInvoke();
    }

    /**
     * 修改上方按钮显示
     *
     * @param view
     * @param unitName
     */
    private static void changeDataUnitDisplay(IFormView view, String unitName) {
        // 修改主按钮名称
        Map<String,Object> language = new HashMap<>();
        // The caption map is keyed by the current language tag with '-' replaced by '_', so only
        // that language's text is updated. The unit name fills the %s of the localized caption,
        // and an empty name leaves just the base text.
        Map<String,Object> parm = new HashMap<>();
        language.put(Lang.get().getLangTag().replace("-", "_"), String.format(ResManager.loadKDString("%s元表","AnalyticsSheetService_6", "fi-bcm-formplugin",
                new Object[0]),unitName));
        parm.put("text",language);
        view.updateControlMetadata("btn_dataunit",parm);

    }

    /**
     * 根据数据单位（10的幂次），获取对应的单位名称
     *
     * @param dataUnit
     * @return
     */
    public static String getUnitName(int dataUnit) {
        // Only the powers 3, 4, 6, 8 and 10 have names. Any other value, including 0, returns an
        // empty string.
        String unitName = "";
        switch (dataUnit) {
            case 3:
                unitName = ResManager.loadKDString("千", "AnalyticsSheetService_1", "fi-bcm-formplugin",
                        new Object[0]);
                break;
            case 4:
                unitName = ResManager.loadKDString("万", "AnalyticsSheetService_2", "fi-bcm-formplugin",
                        new Object[0]);
                break;
            case 6:
                unitName = ResManager.loadKDString("百万", "AnalyticsSheetService_3", "fi-bcm-formplugin",
                        new Object[0]);
                break;
            case 8:
                unitName = ResManager.loadKDString("亿", "AnalyticsSheetService_4", "fi-bcm-formplugin",
                        new Object[0]);
                break;
            case 10:
                unitName = ResManager.loadKDString("百亿", "AnalyticsSheetService_5", "fi-bcm-formplugin",
                        new Object[0]);
                break;
            default:
        }

        return unitName;
    }

    /**
     * 设置spread缩进
     *
     * @param invoker spreadeasy
     * @param r
     * @param c
     * @param rc
     * @param cc
     * @param ti
     */
    public static void setIndent(SpreadEasyInvoker invoker, int r, int c, int rc, int cc, int ti) {
        // The ti style key carries the indent level over an rc by cc range starting at (r, c).
        Map<String, Object> styleMap = new HashMap<>(16);
        styleMap.put(SpreadProperties.SetCellStyleMethod.TI.k(), ti);
        invoker.setStyle(r, c, rc, cc, styleMap);
    }
    /**
     * 展开时的缩进
     *
     * @param invoker spreadeasy
     * @param sheet
     * @param r
     * @param c
     * @param count
     */
    public static void setIndentForExpandRowOrCol(SpreadEasyInvoker invoker, Sheet sheet, int r, int c, int count) {
        // Reads the indent of the member in row r for the row-header dimension at column c,
        // defaulting to 0. It then sets ti + 2 on that dimension for the following rows in the
        // header model, and as a client style over count rows from r + 1. For example, a parent at
        // indent 2 gives its children indent 4. Only the row header is read, so c must be a
        // row-dimension column.
        Header rowHeader = sheet.getRowHeader();
        List<String> dimNums = rowHeader.getDimNums();
        HeadObject headObject = rowHeader.get(r, true);
        String dimNum = dimNums.get(c);
        Map<String, Object> map = headObject.getSingleDimMember(dimNum);
        // 获取缩进
        int ti = MDQADataQueryHelper.getValue(map, "ti", 0).intValue();
        // 展开的子级+2
        rowHeader.iteratorObjects(r + 1, r + count, e -> {
            e.getSingleDimMember(dimNum).put("ti", ti + 2);
        });
        // 更新前端spread的缩进
        setIndent(invoker, r + 1, c, count, 1, ti + 2);
    }

    /**
     * 设置sparad背景色
     * @param invoker spreadeasy
     * @param r
     * @param c
     * @param rc
     * @param cc
     * @param color
     * @param isCenter
     */
    public static void setCellBackColor(SpreadEasyInvoker invoker, int r, int c, int rc, int cc, String color, boolean isCenter) {
        // Direction alignment 1 is always set, and horizontal alignment 1 is added only when
        // isCenter is true.
        Map<String, Object> styleMap = new HashMap<>(16);
        styleMap.put(SpreadProperties.SetCellStyleMethod.BACKCOLOR.k(), color);
        if (isCenter) {
            styleMap.put(SpreadProperties.SetCellStyleMethod.HORIZONTALALIGN.k(), 1);
        }
        styleMap.put(SpreadProperties.SetCellStyleMethod.DIRECTIONALIGN.k(), 1);
        invoker.setStyle(r, c, rc, cc, styleMap);
    }

    /**
     * Collapses an expanded member only when memMap holds openCount. It resets that count to 0 and
     * returns the old value, or 0 if the key is absent. The expanded rows (isH) or columns right
     * after r or c are removed from the Sheet one call at a time, always passing index r + 1 or c
     * + 1. They are then removed from the client in one batch call covering openCount.
     */
    public static int packUpRowOrCol(SpreadEasyInvoker invoker, Map<String, Object> memMap, int r, int c, Sheet sheet, boolean isH) {
        if (memMap.get("openCount") != null) {
            int openCount = MDQADataQueryHelper.getValue(memMap, "openCount", 0).intValue();
            memMap.put("openCount", 0);
            int jumpCount = 1;
            if (openCount > 0) {
                // 删除sheet中已展开的行或列
                for (int i = 0; i < openCount; i++) {
                    if (isH) {
                        sheet.delRow(r + jumpCount);
                    } else {
                        sheet.delColumn(c + jumpCount);
                    }
                }
                // 删除前端已展开的行或列
                if (isH) {
                    invoker.batchDelRow(r + jumpCount, openCount);
                } else {
                    invoker.batchDelCol(c + jumpCount, openCount);
                }

            }
            // Every '-  ' in the member's display text becomes '+  '. The new text is written to
            // memMap, to Sheet cell (r, c) and to the client.
            String newCellValue = MDQADataQueryHelper.getValue(memMap, "msv", "").replace("-  ", "+  ");
            memMap.put("msv", newCellValue);
            Cell cell = sheet.getCell(r, c);
            cell.setValue(newCellValue);
            cell.setChangeVal(false);// 改变过后的重置回来
            // 收起需要减去合并的单元格个数 不然值会被覆盖掉
            int mergeCount = MDQADataQueryHelper.getValue(memMap, "mergeCount", 0).intValue();
            // On the client the position is moved back by mergeCount: along the columns for rows
            // and along the rows for columns. With c = 3 and mergeCount = 2, a row update goes to
            // column 1.
            if(isH){
                invoker.updataValue(r, c - mergeCount, newCellValue);
            }else{
                invoker.updataValue(r - mergeCount, c, newCellValue);
            }

            return openCount;
        }
        return 0;
    }

    /**
     * Opens space for an expansion and returns how many rows (isH) or columns were inserted. The
     * count is the product of the sizes of the non-empty node lists, plus one when flag is false.
     * Lists of sizes 3, 0 and 2 give 6, or 7 without flag; when every list is empty the count
     * stays 1, or 2 without flag.
     */
    public static int insertSpaceRowOrCol(IClientViewProxy view, String spreadKey, List<IDNumberTreeNode>[] dimAndMember, int r, int c, Sheet sheet, boolean isH, boolean flag) {
        // 计算有多少个成员需要展示
        int totalSize = 1;
        for (int i = 0; i < dimAndMember.length; i++) {
            List<IDNumberTreeNode> nodeList = dimAndMember[i];
            if (nodeList.isEmpty()) {
                continue;
            }
            totalSize = totalSize * nodeList.size();
        }
        // 调用插入的参数 索引加1
        totalSize = flag ? totalSize : totalSize + 1;
        //更新sheet对象
        Header header = sheet.getHeader(isH);
        // The client insert takes a map with status true and a single range, whose index is one
        // past r or c and whose count is totalSize.
        LinkedHashMap<String, Object> map = new LinkedHashMap<>(16);
        List<Map<String, Object>> rangeList = new ArrayList<>(16);
        Map<String, Object> data = new HashMap<>(16);
        // 从中间位置插入
        int index = isH ? r : c;
        data.put("index", index + 1);
        data.put("count", totalSize);
        rangeList.add(data);
        map.put("status", true);
        // 获取要插入的对象 默认都是行
        HeadObject headObject = header.get(index, false);
        // 更新行对象
        for (int j = 0; j < totalSize; j++) {
            // Inserts at the same position r or c, totalSize times. Afterwards the header object
            // read before the loop is set back at index, and a new empty HeadObject is placed at
            // index + totalSize.
            if (isH) {
                sheet.insertRow(r);
            } else {
                sheet.insertColumn(c);
            }
        }
        // 原来的对象重新更新下
        header.getObjects().set(index, headObject);
        // 取剩下空对象更新
        header.getObjects().set(index + totalSize, new HeadObject());
        map.put("data", rangeList);
        // 锁定第一个维度的列
        int size = header.getDimNums().size();

        SpreadEasyInvoker invoker = new SpreadEasyInvoker(view, spreadKey);
        invoker.setBatch(true);
        // For rows, the client insert runs first. Row r is then locked across the dimension
        // columns, and the totalSize rows from r get the two-decimal format across the remaining
        // used columns. For columns, column c is locked across the dimension rows before the
        // insert, and no format is applied.
        if (isH) {
            // 调用插入空行
            SpreadClientInvoker.invokeInsertRow(view, spreadKey, map);
            invoker.lockCell(r, 0, 1, size);
            setTwoPoint(invoker, r, size, totalSize, sheet.getMaxColHeaderSize() - size);
        } else {
            invoker.lockCell(0, c, size, 1);
            SpreadClientInvoker.invokeInsertCol(view, spreadKey, map);
        }
        invoker.startToInvoke();

        return totalSize;
    }

    /**
     * Collects indexes from start inclusive to end exclusive, so start >= end sends an empty list.
     */
    public static void setRowsHeight(SpreadEasyInvoker invoker, int start, int end, int height) {
        List<Integer> rowIndexs = new ArrayList<>(16);
        for (int i = start; i < end; i++) {
            rowIndexs.add(i);
        }
        invoker.setRowsHeight(rowIndexs, height);
    }

    /**
     * 设置宽度
     *
     * @param invoker
     * @param sheet
     * @param rowDimSize
     */
    public static void setColumnWidth(SpreadEasyInvoker invoker, Sheet sheet, int rowDimSize) {
        // Columns 0 to rowDimSize - 1 get width 200, and the remaining columns up to the used
        // column extent get 150. For example, rowDimSize 2 with 6 used columns gives 200 to
        // columns 0-1 and 150 to columns 2-5.
        List<Integer> colIndexs = new ArrayList<>(16);
        for (int i = 0; i < rowDimSize; i++) {
            colIndexs.add(i);
        }
        invoker.setColumnsWidth(colIndexs, 200);
        int size = sheet.getMaxColHeaderSize();

        List<Integer> colIndexs2 = new ArrayList<>(16);
        for (int i = rowDimSize; i < size; i++) {
            colIndexs2.add(i);
        }
        invoker.setColumnsWidth(colIndexs2, 150);
    }

    /**
     * 冻结左侧行维度列
     *
     * @param invoker
     * @param sheet
     */
    public static void setFrozen(SpreadEasyInvoker invoker, Sheet sheet) {
        // Passes colDimSize and rowDimSize as the frozen row and column counts, along with
        // #CCCCCC. For example, 1 column dimension and 2 row dimensions freeze row 0 and columns
        // 0-1.
        int rowDimSize = sheet.getRowHeader().getDimNums().size();
        int colDimSize = sheet.getColHeader().getDimNums().size();
        invoker.setFrozenSheet(colDimSize, rowDimSize, 0, 0, "#CCCCCC", 0);
    }

    /**
     * Queues a lock on rc rows by cc columns starting at (r, c). The caller's invoker flushes it.
     */
    public static void lockTableHead(SpreadEasyInvoker invoker, int r, int c, int rc, int cc) {
        invoker.lockCell(r, c, rc, cc);
    }

    /**
     * 给表头行列维度的表头加样式
     *
     * @param invoker
     * @param sheet
     * @param setColor
     */
    public static void setTableHeadStyle(SpreadEasyInvoker invoker, Sheet sheet, boolean setColor) {
        // One style map goes to two ranges. The first is the top band: colDimSize rows across
        // every used column. The second is the left band: the rowDimSize columns of the rows below
        // it. The corner is therefore styled only once, as part of the top band.
        int rowDimSize = sheet.getRowHeader().getDimNums().size();
        int colDimSize = sheet.getColHeader().getDimNums().size();
        Map<String, Object> styleMap = new HashMap<>(16);
        //1、灰色底色 + 默认居中 + 自动换行
        if (setColor) {
            styleMap.put(SpreadProperties.SetCellStyleMethod.BACKCOLOR.k(), "#D9D9D9");
        }
        // 居中
        styleMap.put(SpreadProperties.SetCellStyleMethod.DIRECTIONALIGN.k(), 1);
        // 自动换行
        styleMap.put(SpreadProperties.SetCellStyleMethod.WW.k(), true);
        invoker.setStyle(0, 0, colDimSize, sheet.getMaxColHeaderSize(), styleMap);
        invoker.setStyle(colDimSize, 0, sheet.getMaxRowHeaderSize() - colDimSize, rowDimSize, styleMap);
    }

    /**
     * 根据锁定状态设置
     *
     * @param invoker
     * @param sheet
     * @param modelId
     */
    public static void setDataCellLockStatus(SpreadEasyInvoker invoker, Sheet sheet, long modelId) {
        int rowDimSize = sheet.getRowHeader().getDimNums().size();
        int colDimSize = sheet.getColHeader().getDimNums().size();
        // Data cells stay locked unless the user holds root permission on the model and the
        // model's CM008 boolean parameter is true. Long.parseLong needs a numeric user id.
        String userId = RequestContext.getOrCreate().getUserId();
        boolean canSaveData = ConfigServiceHelper.getBoolParam(Long.valueOf(modelId), "CM008");
        boolean isLock = !MemberPermHelper.ifUserHasRootPermByModel(Long.parseLong(userId), String.valueOf(modelId)) || !canSaveData;
        if (isLock) {
            invoker.lockCell(colDimSize, rowDimSize, sheet.getMaxRowHeaderSize() - colDimSize,
                    sheet.getMaxColHeaderSize() - rowDimSize);
        } else {
            invoker.unlockCell(colDimSize, rowDimSize, sheet.getMaxRowHeaderSize() - colDimSize,
                    sheet.getMaxColHeaderSize() - rowDimSize);
        }
    }

    /**
     * 隐藏或者显示无数据的行列
     *
     * @param view
     * @param spreadKey
     * @param sheet
     * @param isVisible true为显示 false为隐藏
     */
    public static void hideOrShowNoDataRC(IClientViewProxy view, String spreadKey, Sheet sheet, boolean isVisible) {
        // When showing with a licence not below V6, every row and column of the full sheet is
        // unhidden and the method returns. Otherwise candidate rows and columns are collected over
        // the data area. When hiding, any row or column with a non-empty cell is dropped and the
        // rest are hidden. When showing, no scan runs, so every data-area row and column is made
        // visible.
        int rowCount = sheet.getMaxRowHeaderSize();
        int colCount = sheet.getMaxColHeaderSize();
        if (isVisible && !BcmLicenceControl.lessThanV6()) {
            SpreadClientInvoker.invokeHideRow(view, spreadKey, SpreadEasyInvoker.packHideMap(0, sheet.getMaxRowCount()), false);
            SpreadClientInvoker.invokeHideCol(view, spreadKey, SpreadEasyInvoker.packHideMap(0, sheet.getMaxColumnCount()), false);
            return;
        }
        Set<Integer> hideRow = new HashSet<>(rowCount);
        Set<Integer> hideCol = new HashSet<>(colCount);
        collectNoDataRowOrCol(sheet, null, hideRow, hideCol, new Predicate<Cell>() {
            @Override
            public boolean test(Cell cell) {
                // A cell counts as data when it exists and its value's string form is non-empty,
                // so a zero value still counts.
                return cell != null && cell.getValue() != null &&
                        StringUtils.isNotEmpty(cell.getValue().toString());
            }
        }, isVisible);
        if (!hideCol.isEmpty()) {
            int[] col = hideCol.stream().mapToInt(Integer::intValue).toArray();
            SpreadEasyInvoker.setColumnVisble(view, spreadKey, col, isVisible);
        }
        if (!hideRow.isEmpty()) {
            int[] row = hideRow.stream().mapToInt(Integer::intValue).toArray();
            SpreadEasyInvoker.setRowsVisble(view, spreadKey, row, isVisible);
        }
    }

    /**
     * 获取隐藏的行列
     * isVisible = false时候 将其中的有值的从hideRow和hideCol中移除去
     *
     * @param sheet
     * @param dataRange
     * @param hideRow
     * @param hideCol
     * @param predicate  返回true为有值
     * @param isVisible 是否显示
     */
    public static void collectNoDataRowOrCol(Sheet sheet, RangeModel dataRange, Set<Integer> hideRow, Set<Integer> hideCol,
                                             Predicate<Cell> predicate, boolean isVisible) {
        // Adds candidate indexes to the caller's sets without clearing them first. With a
        // dataRange, the whole sheet is considered and cells inside header ranges never count as
        // data. The two rows above the range are kept (Y_start 5 keeps rows 3 and 4), as are the
        // rowDimSize columns to its left (X_start 4 with 2 row dimensions keeps columns 2 and 3).
        // Without a dataRange, only the data area is considered.
        Header rowHeader = sheet.getRowHeader();
        Header colHeader = sheet.getColHeader();
        int fromRow;
        int endRow;
        int fromCol;
        int endCol;
        java.util.List<Integer> headRows = new ArrayList<>(16);
        java.util.List<Integer> headCols = new ArrayList<>(16);
        Predicate<Cell> rangePredicate;
        // 是否确定范围
        if (dataRange != null) {
            // 确定从单元格的范围
            fromRow = 0;
            endRow = sheet.getMaxRowCount() - 1;
            fromCol = 0;
            endCol = sheet.getMaxColumnCount() - 1;
            // 表头
            List<RangeModel> rangeModels = TemplateVerification.getHeaderRangeModel(sheet, dataRange);
            rangePredicate = cell -> !rangeModels.stream().anyMatch(r -> r.checkIsInArea(cell));
            // report相同模板表头
            headRows.add(dataRange.getY_start() - 2);
            headRows.add(dataRange.getY_start() - 1);
            // 行维度列保留
            int rowDimSize = sheet.getRowHeader().getDimNums().size();
            for (int i = dataRange.getX_start() - rowDimSize; i < dataRange.getX_start(); i++) {
                headCols.add(i);
            }
        } else {
            // 取数初始从头开始 因为后续判定大小关系设置
            fromRow = colHeader.getDimNums().size();
            endRow = sheet.getMaxRowHeaderSize() - 1;
            fromCol = rowHeader.getDimNums().size();
            endCol = sheet.getMaxColHeaderSize() - 1;
            // 过滤出满足条件的范围
            rangePredicate = cell -> true;
        }

        // 先假定所有行都要隐藏，遍历时将有值的行移除
        for (int i = fromRow; i <= endRow; i++) {
            hideRow.add(i);
        }
        // 表头行不隐藏
        headRows.forEach(hideRow::remove);
        // 定义列 同隐藏行的处理
        for (int j = fromCol; j <= endCol; j++) {
            hideCol.add(j);
        }
        // 表头列不隐藏
        headCols.forEach(hideCol::remove);

        // The scan runs only when hiding. A cell that passes both predicates removes its whole row
        // and its whole column from the sets, so one value anywhere keeps that row and that
        // column.
        if (!isVisible) {
            // 外层循环从指定行从上到下遍历 
            sheet.iteratorRangeByPredicateBreak(fromRow, endRow, fromCol, endCol, cell -> {
                if (rangePredicate.test(cell) && predicate.test(cell)) {
                    hideRow.remove(cell.getRow());
                    hideCol.remove(cell.getCol());
                }
                // 两个集合都为空时结束遍历
                return hideRow.isEmpty() && hideCol.isEmpty();
            });
        }

    }


    /**
     * 覆盖spread数据，防止没有释放掉
     * @param view
     * @param spreadKey
     * @param sheet
     */
    public static void cutSheetCell(IClientViewProxy view, String spreadKey,Sheet sheet){
        // 删除多余行列
        int maxRowCount = sheet.getMaxRowHeaderSize() + 10;
        // Deletes 200 columns starting 5 past the used columns, and 10000 rows starting 10 past
        // the used rows. These offsets match the padding added in getInitSpreadJson.
        int maxColumnCount = sheet.getMaxColHeaderSize() + 5;
        SpreadEasyInvoker easyInvoker = new SpreadEasyInvoker(view,spreadKey);
        easyInvoker.batchDelCol( maxColumnCount, 200);
        easyInvoker.batchDelRow( maxRowCount, 10000);
    }


    /**
     * 获取初始的数据json
     * @param maxRowCount
     * @param maxColCount
     * @return
     */
    public static String getInitSpreadJson(int maxRowCount,int  maxColCount) {
        // The grid grows past the floors only when needed, and then gets padding. 500 rows become
        // 10000 and 12000 become 12010; 150 columns become 200 and 300 become 305. The result is
        // one sheet with an empty data table.
        maxRowCount = maxRowCount > INITMAXROWCOUNT ? maxRowCount+10 : INITMAXROWCOUNT;
        maxColCount = maxColCount > INITMAXCOLUMNCOUNT ? maxColCount + 5 : INITMAXCOLUMNCOUNT;
        return "{\"version\":\"10.0.1\",\"sheetCount\":1,\"sheets\":" +
                "{\"null\":{\"name\":\"null\",\"rowCount\":\"" + maxRowCount + "\",\"columnCount\":\""+maxColCount+"\",\"data\": {\"dataTable\": {}}}}}";
    }

}
