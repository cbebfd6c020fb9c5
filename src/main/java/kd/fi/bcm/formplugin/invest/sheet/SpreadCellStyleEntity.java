/*
 * Builds cell-style commands for a spreadsheet control and sends them to the client through
 * SpreadClientInvoker. An instance covers one base rectangle given by a start row, start column
 * and two spans. Style setters fill styleMap, and addRange adds extra rectangles.
 * doBuildCellsStyle then sends a single set-style command that applies the shared style to every
 * collected range, while clearCellsStyle sends a clear for the same ranges. setAreaBorder does not
 * use styleMap; it sends eight separate border commands at once to outline the rectangle. Border
 * arrays are ordered top, right, bottom, left, matching the four index constants.
 */
package kd.fi.bcm.formplugin.invest.sheet;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.IClientViewProxy;
import kd.fi.bcm.common.util.KDAssert;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;

/**
 * 单元格样式实体
 */
public class SpreadCellStyleEntity {
    /**
     * These are indexes into the four-element color and style arrays built by borderStyleArray.
     */
    public static final int TOP = 0;
    public static final int RIGHT = 1;
    public static final int BOTTOM = 2;
    public static final int LEFT = 3;
    /**
     * 参数
     */
    IClientViewProxy view;
    /**
     * The view and the spread key pick the client view and the spreadsheet control that every
     * command goes to.
     */
    String spreadKey;
    private int rowStart;
    private int colStart;
    private int rowSpan;
    private int colSpan;
    /**
     * These keep the values from the last setBorder call. getBorderStyle uses them for every side
     * it is not changing, and they stay null until setBorder is called.
     */
    private String borderColor;
    private String borderStyle;

    /**
     * 目标区域
     */
    private List<Map<String, Object>> rangeList = new ArrayList<>(10);
    /**
     * rangeList only grows: initRangeList appends the base rectangle on each doBuildCellsStyle or
     * clearCellsStyle call, and nothing removes entries. styleMap is keyed by SetCellStyleMethod
     * keys and is shared by all later builds.
     */
    private Map<String, Object> styleMap = new HashMap<>(16);

    public SpreadCellStyleEntity(IClientViewProxy view, String spreadKey, int rowStart, int colStart, int rowSpan, int colSpan) {
        this.view = view;
        this.spreadKey = spreadKey;
        this.rowStart = rowStart;
        this.colStart = colStart;
        this.rowSpan = rowSpan;
        this.colSpan = colSpan;
    }

    public void doBuildCellsStyle() {
        // At least one style setter must have run before this; an empty styleMap raises
        // KDBizException before anything is sent.
        KDAssert.assertTrue(styleMap.size() > 0, () -> new KDBizException(ResManager.loadKDString("请设置样式","SpreadCellStyleEntity_0", "fi-bcm-formplugin", new Object[0])));
        // The base rectangle is appended after any addRange entries, so one command covers all of
        // them.
        initRangeList();
        doInvoke(rangeList, styleMap);
    }

    public void clearCellsStyle() {
        // The clear covers the base rectangle and every range added earlier, including those left
        // from a previous build.
        initRangeList();
        SpreadClientInvoker.clearCellsStyle(this.view, this.spreadKey, this.rangeList);
    }

    /**
     * 设置区域边框
     * @param borderColor 边框颜色
     * @param borderStyle 边框类型
     */
    public void setAreaBorder(String borderColor, String borderStyle) {
        //上边框
        Map<String, Object> rangeMapTop = getRangeMap(rowStart, colStart, 1, colSpan);
        // Example with rowStart 2, colStart 1, rowSpan 3, colSpan 4. The top strip is row 2,
        // columns 1 to 4. The right strip is column 4, rows 2 to 4. The bottom strip is row 4, and
        // the left strip is column 1. Each strip gets the new value only on its own side; the
        // other three sides take the setBorder values.
        HashMap<Object, Object> borderStyleTop = getBorderStyle(borderColor, borderStyle, Sets.newHashSet(TOP));
        sendRangeAndBorderStyle(rangeMapTop, borderStyleTop);

        //右边框
        Map<String, Object> rangeMapRight = getRangeMap(rowStart, colStart + colSpan -1, rowSpan, 1);
        HashMap<Object, Object> borderStyleRight = getBorderStyle(borderColor, borderStyle, Sets.newHashSet(RIGHT));
        sendRangeAndBorderStyle(rangeMapRight, borderStyleRight);

        //下边框
        Map<String, Object> rangeMapBottom = getRangeMap(rowStart + rowSpan - 1, colStart, 1, colSpan);
        HashMap<Object, Object> borderStyleBottom = getBorderStyle(borderColor, borderStyle, Sets.newHashSet(BOTTOM));
        sendRangeAndBorderStyle(rangeMapBottom, borderStyleBottom);

        //左边框
        Map<String, Object> rangeMapLeft = getRangeMap(rowStart, colStart, rowSpan, 1);
        HashMap<Object, Object> borderStyleLeft = getBorderStyle(borderColor, borderStyle, Sets.newHashSet(LEFT));
        sendRangeAndBorderStyle(rangeMapLeft, borderStyleLeft);

        //左上角
        Map<String, Object> rangeMapTopLeft = getRangeMap(rowStart,colStart, 1, 1);
        // Each strip command carries all four sides, so the left strip resets the top entry of
        // cell (2,1) to the setBorder value. The corner commands, sent last, set both outer sides
        // of each corner cell.
        HashMap<Object, Object> borderStyleTopLeft = getBorderStyle(borderColor, borderStyle, Sets.newHashSet(TOP, LEFT));
        sendRangeAndBorderStyle(rangeMapTopLeft, borderStyleTopLeft);

        //右上角
        Map<String, Object> rangeMapTopRight = getRangeMap(rowStart,colStart + colSpan - 1, 1, 1);
        HashMap<Object, Object> borderStyleTopRight = getBorderStyle(borderColor, borderStyle, Sets.newHashSet(TOP, RIGHT));
        sendRangeAndBorderStyle(rangeMapTopRight, borderStyleTopRight);

        //左下角
        Map<String, Object> rangeMapBottomLeft = getRangeMap(rowStart + rowSpan -1,colStart, 1, 1);
        HashMap<Object, Object> borderStyleBottomLeft = getBorderStyle(borderColor, borderStyle, Sets.newHashSet(BOTTOM, LEFT));
        sendRangeAndBorderStyle(rangeMapBottomLeft, borderStyleBottomLeft);

        //右下角
        Map<String, Object> rangeMapBottomRight = getRangeMap(rowStart + rowSpan -1,colStart + colSpan -1, 1, 1);
        HashMap<Object, Object> borderStyleBottomRight = getBorderStyle(borderColor, borderStyle, Sets.newHashSet(BOTTOM, RIGHT));
        sendRangeAndBorderStyle(rangeMapBottomRight, borderStyleBottomRight);
    }

    public void setBorder(String borderColor, String borderStyle) {
        this.borderColor = borderColor;
        this.borderStyle = borderStyle;
        // With an empty set, all four sides take the fields just assigned, so the whole range gets
        // the given color and style.
        HashMap<Object, Object> bl = getBorderStyle(borderColor, borderStyle, Collections.emptySet());
        this.styleMap.put(SpreadProperties.SetCellStyleMethod.BORDER.k(), bl);
    }

    public void setAutoWrap() {
        styleMap.put(SpreadProperties.SetCellStyleMethod.WW.k(), true);
    }

    public void setFont(String font) {
        styleMap.put(SpreadProperties.SetCellStyleMethod.FONT.k(), font);
    }

    public void setCellBackColor(String color) {
        styleMap.put(SpreadProperties.SetCellStyleMethod.BACKCOLOR.k(), color);
    }

    /**
     * Builds the same map as getRangeMap. These ranges take effect only through a later
     * doBuildCellsStyle or clearCellsStyle.
     */
    public void addRange(int rowStart, int colStart, int rowSpan, int colSpan) {
        Map<String, Object> rangeMap = new HashMap<>(4);
        rangeMap.put(SpreadProperties.ClearCellsStyleMethod.R.k(), rowStart);
        rangeMap.put(SpreadProperties.ClearCellsStyleMethod.C.k(), colStart);
        rangeMap.put(SpreadProperties.ClearCellsStyleMethod.RC.k(), rowSpan);
        rangeMap.put(SpreadProperties.ClearCellsStyleMethod.CC.k(), colSpan);
        rangeList.add(rangeMap);
    }

    public int getRowStart() {
        return rowStart;
    }

    /**
     * The setters move the base rectangle used by later calls; commands already sent are not
     * affected.
     */
    public void setRowStart(int rowStart) {
        this.rowStart = rowStart;
    }

    public int getColStart() {
        return colStart;
    }

    public void setColStart(int colStart) {
        this.colStart = colStart;
    }

    public int getRowSpan() {
        return rowSpan;
    }

    public void setRowSpan(int rowSpan) {
        this.rowSpan = rowSpan;
    }

    public int getColSpan() {
        return colSpan;
    }

    public void setColSpan(int colSpan) {
        this.colSpan = colSpan;
    }

    private void initRangeList() {
        Map<String, Object> rangeMap = getRangeMap(rowStart,colStart, rowSpan, colSpan);
        rangeList.add(rangeMap);
    }

    private Map<String, Object> getRangeMap(int rowStart, int colStart, int rowSpan, int colSpan) {
        Map<String, Object> rangeMap = new HashMap<>(4);
        rangeMap.put(SpreadProperties.ClearCellsStyleMethod.R.k(), rowStart);
        rangeMap.put(SpreadProperties.ClearCellsStyleMethod.C.k(), colStart);
        rangeMap.put(SpreadProperties.ClearCellsStyleMethod.RC.k(), rowSpan);
        rangeMap.put(SpreadProperties.ClearCellsStyleMethod.CC.k(), colSpan);
        return rangeMap;
    }

    private HashMap<Object, Object> getBorderStyle(String newColor, String newStyle, Set<Integer> point) {
        // 边框样式
        String[] colors = borderStyleArray(borderColor, newColor, point);
        String[] styles = borderStyleArray(borderStyle, newStyle, point);
        ArrayList<Object> borderColorList = new ArrayList<>(10);
        Collections.addAll(borderColorList,colors);
        ArrayList<Object> borderStyleList = new ArrayList<>(10);
        Collections.addAll(borderStyleList,styles);
        // 返回
        HashMap<Object, Object> bl = new HashMap<>(16);
        bl.put(SpreadProperties.SetCellStyleMethod.BORDERCOLOR.k(), borderColorList);
        bl.put(SpreadProperties.SetCellStyleMethod.BORDERSTYLE.k(), borderStyleList);
        return bl;
    }


    /**
     * 执行
     * @param rangeList
     * @param styleMap
     */
    private void doInvoke(List<Map<String, Object>> rangeList, Map<String, Object> styleMap) {
        // The payload is a data key holding a list with one entry, and that entry pairs the range
        // list with the style map.
        List<Map<String, Object>> dataList = new ArrayList<>(1);
        Map<String, Object> dataMap = new HashMap<>(2);
        dataMap.put(SpreadProperties.SetCellStyleMethod.RANGE.k(), rangeList);
        dataMap.put(SpreadProperties.SetCellStyleMethod.STYLE.k(), styleMap);
        dataList.add(dataMap);
        Map<String, Object> data = new HashMap<>(16);
        data.put(SpreadProperties.SetCellStyleMethod.DATA.k(), dataList);
        SpreadClientInvoker.invokeSetCellStyleMethod(this.view, this.spreadKey, data);
    }

    /**
     * 获取格式
     *
     * @param currentStyle
     * @param newStyle
     * @param point
     * @return
     */
    private String[] borderStyleArray(String currentStyle, String newStyle, Set<Integer> point) {
        // Index i is a side (0 top to 3 left); sides in point get the new value and the rest keep
        // the current one.
        String[] array = new String[4];
        for (int i = 0; i < 4; i++) {
            if (point.contains(i)) {
                array[i] = newStyle;
            } else {
                array[i] = currentStyle;
            }
        }
        return array;
    }

    private void sendRangeAndBorderStyle(Map<String, Object> rangeMap, HashMap<Object, Object> borderStyle) {
        List<Map<String, Object>> ranges = new ArrayList<>(10);
        Map<String,Object> style = new HashMap<>(16);
        // The style holds only the border entry, so each call draws a border on exactly one range.
        style.put(SpreadProperties.SetCellStyleMethod.BORDER.k(),borderStyle);
        ranges.add(rangeMap);
        doInvoke(ranges, style);
    }
}
