/*
 * Builds request maps for a spreadsheet control on a client view. Each request is either sent at
 * once through SpreadClientInvoker or, in batch mode, queued in an insertion-ordered map and sent
 * later. A queued entry is keyed by the client method name, or by that name plus a grouping suffix
 * for F7 cells, column widths and row heights, so repeated calls merge their ranges into one
 * request. startToInvoke walks the queue in first-insertion order and makes one
 * invokeControlMethod call per entry, wrapping values where extra fields are needed. Cell ranges
 * travel as small maps of start row, start column, row count and column count, and none of the
 * static methods touch the queue.
 */
package kd.fi.bcm.formplugin.spread;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import kd.bos.form.IClientViewProxy;
import kd.fi.bcm.common.util.MapInitHelper;
import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.formplugin.template.model.AskExcuteInfo;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties.AddContextMenuItemsMethod;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties.ClearCellsStyleMethod;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties.GetRangeValues;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties.LockCellMethod;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties.ResetCellMethod;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties.SetCellStyleMethod;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties.SetColumnsVisible;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties.SetColumnsWidthMethod;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties.SetF7TypeCellMethod;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties.SetFormulaMethod;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties.SetFrozenSheetMethod;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties.SetRowsHeightMethod;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties.SetRowsVisible;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties.SetSpanMethod;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties.UnlockCellMethod;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties.UpdataValueMethod;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties.setHyperLinkCellMethod;

import org.apache.commons.collections.CollectionUtils;

/**
 * An instance is bound to one client view and one spread control key. Batch mode is off until
 * setBatch(true), and no method here empties the queue.
 */
public class SpreadEasyInvoker {

    //异步同步报表数据至服务端.
    public static final String SYNCSAVE = "syncSpreadJsData2SpreadModel";
    /**
     * Holds the same client method name string as SYNCSAVE, so either constant selects the same
     * client call.
     */
    public static final String SYNCMULTISAVE = "syncSpreadJsData2SpreadModel";


    /**
     * Client view proxy that every instance request is sent through; it is set once in the
     * constructor.
     */
    private IClientViewProxy view;
    /**
     * Key of the spread control on that view; every invokeControlMethod call made by instance
     * methods targets it.
     */
    private String spreadKey;
    /**
     * 建立spread相关方法的线性执行队列
     */
    private LinkedHashMap<String, Object> orderlist;
    /**
     * 如果是批量,只有到最后调用startToInvoke()方法才触发
     */
    private boolean isBatch;

    /**
     * Starts with an empty queue and batch mode off, so every call goes straight to the client
     * until setBatch(true) is called.
     */
    public SpreadEasyInvoker(IClientViewProxy view, String spreadKey) {
        super();
        this.spreadKey = spreadKey;
        this.view = view;
        this.orderlist = new LinkedHashMap<String, Object>();
    }

    /**
     * Only affects later calls. Switching back to false neither flushes nor drops entries already
     * queued; those still need startToInvoke.
     */
    public void setBatch(boolean isBatch) {
        this.isBatch = isBatch;
    }

    /**
     * 还是为了体现出order，因为有些事件先后等各方面因素，这边把方法顺序取出来执行一下
     **/
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void startToInvoke() {

        // LinkedHashMap iterates in first-insertion order, and putting an existing key again keeps
        // its place, so the first call for a key fixes that group's position. For example,
        // lockCell, then setStyle, then lockCell again sends one lock request before one style
        // request. The queue is not emptied afterwards, so a second call sends the same requests
        // again.
        Set<Map.Entry<String, Object>> set = orderlist.entrySet();

        for (Map.Entry<String, Object> s : set) {
            String key = s.getKey();
            // Matched with contains because F7 keys carry a selectType_dst suffix. Only the bare
            // method name is sent; the suffix just separates groups, whose values already hold the
            // select type and display style.
            if (key.contains(SetF7TypeCellMethod.SETF7TYPECELL.k())) {
                view.invokeControlMethod(spreadKey, SetF7TypeCellMethod.SETF7TYPECELL.k(), new Object[]{s.getValue()});
            } else if (key.contains(SetRowsHeightMethod.SETROWSHEIGHT.k())) {
                // Row height keys end with the height, for example SETROWSHEIGHT plus "24". The
                // suffix is dropped, and the stored map carries the INDEX list and NUM.
                view.invokeControlMethod(spreadKey, SetRowsHeightMethod.SETROWSHEIGHT.k(), new Object[]{s.getValue()});
            } else if (key.contains(SetColumnsWidthMethod.SETCOLUMNSWIDTH.k())) {
                // Handled like row heights, with the width as the key suffix.
                view.invokeControlMethod(spreadKey, SetColumnsWidthMethod.SETCOLUMNSWIDTH.k(), new Object[]{s.getValue()});
            } else if (AddContextMenuItemsMethod.ADDCONTENTMENUITEMS.k().equalsIgnoreCase(key)) {
                // Queued menu items are stored as a bare list, so they are wrapped here with the
                // "invokeAction" callback and an ITEMS key, the same fields addContextMenuItem
                // builds on its immediate path.
                view.invokeControlMethod(spreadKey, AddContextMenuItemsMethod.ADDCONTENTMENUITEMS.k(),
                        new Object[]{
                                MapInitHelper.ofMap(AddContextMenuItemsMethod.CALLBACK.k(), "invokeAction", AddContextMenuItemsMethod.ITEMS.k(), s.getValue())});
            }
            //强行对数据执行重置
            else if (key.contains(ResetCellMethod.RESETCELL.k())) {
                // Reset ranges are queued as a bare list, so they are wrapped under
                // ResetCellMethod.RANGE here. The key itself is sent as the method name, since
                // resetCellStyle queues under RESETCELL.
                view.invokeControlMethod(spreadKey, key, new Object[]{MapInitHelper.ofMap(ResetCellMethod.RANGE.k(), s.getValue())});
            } else {
                // Covers the clear style, span, value, formula, lock, unlock and cell style
                // queues. Each key is sent as the method name and each value unchanged as the
                // single argument, so any other batched method must be queued under its client
                // method name.
                view.invokeControlMethod(spreadKey, key, new Object[]{s.getValue()});
            }
        }
    }


    /**
     * Returns the live queue rather than a copy, so a caller's changes alter what startToInvoke
     * will send.
     */
    public Map<String, Object> getOrderlist() {
        return orderlist;
    }


    /**
     * Always sends at once, ignoring batch mode. One range from packRangeFeature is wrapped in a
     * list under the span RANGE key.
     */
    public void setSingleSpan(int r, int c, int rc, int cc) {

        // Range
        Map<String, Object> features = new HashMap<>();
        List<Map<String, Object>> rangeList = new ArrayList<Map<String, Object>>();
        // 合并单元格
        rangeList.add(packRangeFeature(r, c, rc, cc));
        // 加入到请求
        features.put(SpreadProperties.SetSpanMethod.RANGE.k(), rangeList);
        SpreadClientInvoker.invokeSetSpanMethod(view, spreadKey, features);
    }


    /**
     * 去掉选中的颜色.
     *
     * @param r
     * @param c
     * @param rc
     * @param cc
     */
    public void clearCellsStyle(int r, int c, int rc, int cc) {
        // In batch mode this one-range list either becomes the queue entry or is appended to it,
        // so all cleared ranges go out in one CLEARCELLSSTYLE request whose argument is the bare
        // list.
        List<Map<String, Object>> cells = new ArrayList<Map<String, Object>>(10);
        cells.add(packRangeFeature(r, c, rc, cc));
        //如果是批量
        if (isBatch) {
            List<Map<String, Object>> oldMapList = (List<Map<String, Object>>) orderlist
                    .get(ClearCellsStyleMethod.CLEARCELLSSTYLE.k());
            if (oldMapList == null) {
                oldMapList = cells;
            } else {
                oldMapList.addAll(cells);
            }
            // The put matters on the first call, when cells becomes the entry; after that it
            // stores the same list again.
            orderlist.put(ClearCellsStyleMethod.CLEARCELLSSTYLE.k(), oldMapList);
        } else {
            SpreadClientInvoker.clearCellsStyle(view, spreadKey, cells);
        }
    }


    /**
     * 重置选中单元格的样式
     *
     * @param r
     * @param c
     * @param rc
     * @param cc
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void resetCellStyle(int r, int c, int rc, int cc) {
        // Batches under RESETCELL the same way clearCellsStyle batches. The immediate path wraps
        // the list under a RANGE key here, while the batched list is wrapped under
        // ResetCellMethod.RANGE in startToInvoke.
        List<Map<String, Object>> cells = new ArrayList<Map<String, Object>>(10);
        cells.add(packRangeFeature(r, c, rc, cc));
        if (isBatch) {
            List<Map<String, Object>> oldMapList = (List<Map<String, Object>>) orderlist
                    .get(ResetCellMethod.RESETCELL.k());
            if (oldMapList == null) {
                oldMapList = cells;
            } else {
                oldMapList.addAll(cells);
            }
            orderlist.put(ResetCellMethod.RESETCELL.k(), oldMapList);
        } else {
            Map<String, Object> features = new HashMap<String, Object>(16);
            features.put(SetCellStyleMethod.RANGE.k(), cells);
            SpreadClientInvoker.invokeResetCellMethod(view, spreadKey, features);
        }
    }

    /**
     * 进行单元格合并的动作，需要注意的是，合并框里需要考虑到内容与是否可录入的状态
     *
     * @param r
     * @param c
     * @param rc
     * @param cc
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void setSpan(int r, int c, int rc, int cc) {

        // Range
        Map<String, Object> features = new HashMap<String, Object>();
        List<Map<String, Object>> rangeList = new ArrayList<Map<String, Object>>();
        // rangeMap has its own variable because in batch mode only this map, not the new features
        // wrapper, is appended to a request already queued.
        Map<String, Object> rangeMap = new HashMap<>();
        rangeMap.put(SetCellStyleMethod.R.k(), r);
        rangeMap.put(SetCellStyleMethod.C.k(), c);
        // 合并单元格
        rangeMap.put(SetCellStyleMethod.RC.k(), rc);
        rangeMap.put(SetCellStyleMethod.CC.k(), cc);
        rangeList.add(rangeMap);
        // 加入到请求
        features.put(SetSpanMethod.RANGE.k(), rangeList);
        if (isBatch) {
            // The first queued span stores the whole features map; later spans add their range to
            // its RANGE list, so n calls give one SETSPAN request with n ranges.
            Map<String, Object> oldparam = (Map<String, Object>) orderlist.get(SetSpanMethod.SETSPAN.k());
            if (oldparam == null) {
                oldparam = features;
            } else {
                List<Map<String, Object>> rm = (List<Map<String, Object>>) oldparam.get(SetSpanMethod.RANGE.k());
                rm.add(rangeMap);
            }
            // The put runs on every call, but after the first it stores the same object, which
            // keeps its queue position.
            orderlist.put(SetSpanMethod.SETSPAN.k(), oldparam);
        } else {
            SpreadClientInvoker.invokeSetSpanMethod(view, spreadKey, features);
        }
    }

    /**
     * param：包含单元格行信息、 列信息、 值信息
     * 赋值
     *
     * @param r
     * @param c
     * @param v
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void updataValue(int r, int c, Object v) {
        // Built by packedUpdateCellMap so the batched and immediate paths carry identical r, c, v
        // maps.
        Map<String, Object> valMap = packedUpdateCellMap(r, c, v);
        if (isBatch) {
            List<Map<String, Object>> oldparam = (List<Map<String, Object>>) orderlist
                    .get(UpdataValueMethod.UPDATAVALUE.k());
            if (oldparam == null) {
                oldparam = new ArrayList<Map<String, Object>>();
            }
            // Each call appends one cell. Three calls for cells (0,0), (0,1) and (1,0) send one
            // UPDATAVALUE request with a three-element list in call order, and v is stored as
            // given, including null.
            oldparam.add(valMap);
            orderlist.put(UpdataValueMethod.UPDATAVALUE.k(), oldparam);
        } else {
            List<Map<String, Object>> cellValues = new ArrayList<Map<String, Object>>();
            cellValues.add(valMap);
            SpreadClientInvoker.invokeUpdataValueMethod(view, spreadKey, cellValues);
        }
    }

    /**
     * 单元格进行公式赋值的操作.
     * param：包含单元格行信息、 列信息、 值信息
     *
     * @param r
     * @param c
     * @param f
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void setFormula(int r, int c, Object f) {
        // Same map shape as packedFormulaCellMap, with the formula object under F.
        Map<String, Object> valMap = new HashMap<String, Object>();
        valMap.put(SetFormulaMethod.R.k(), r);
        valMap.put(SetFormulaMethod.C.k(), c);
        valMap.put(SetFormulaMethod.F.k(), f);
        if (isBatch) {
            List<Map<String, Object>> oldparam = (List<Map<String, Object>>) orderlist
                    .get(SetFormulaMethod.SETFORMULA.k());
            if (oldparam == null) {
                oldparam = new ArrayList<Map<String, Object>>();
            }
            // Formulas queue like values: one list under SETFORMULA whose order follows the calls.
            oldparam.add(valMap);
            orderlist.put(SetFormulaMethod.SETFORMULA.k(), oldparam);
        } else {
            List<Map<String, Object>> cellValues = new ArrayList<Map<String, Object>>();
            cellValues.add(valMap);
            SpreadClientInvoker.invokeSetFormulaMethod(view, spreadKey, cellValues);
        }
    }

    /**
     * 将单元格设置为F7类型单元格。
     *
     * @param r
     * @param c
     * @param rc
     * @param cc
     * @param selectType
     * @param dst
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void setF7TypeCell(int r, int c, int rc, int cc, int selectType, int dst) {
        Map<String, Object> feature = new HashMap<>();
        feature.put(SetF7TypeCellMethod.R.k(), r);
        feature.put(SetF7TypeCellMethod.C.k(), c);
        feature.put(SetF7TypeCellMethod.RC.k(), rc);
        feature.put(SetF7TypeCellMethod.CC.k(), cc);
        // Cells are grouped by selectType and dst because each client call carries just one pair;
        // for example selectType 1 with dst 2 gives key SETF7TYPECELL + "1_2".
        if (isBatch) {
            // The separator keeps different pairs apart, for example (1,23) and (12,3) give
            // "1_23" and "12_3".
            String key = SetF7TypeCellMethod.SETF7TYPECELL.k() + selectType + "_" + dst;
            // features is null on the first call for this pair. After that the stored map's RANGE
            // list is reused, so cells accumulate in place.
            Map<String, Object> features = (Map<String, Object>) orderlist.get(key);
            // This fresh list is kept only when no group exists yet; otherwise the stored list
            // replaces it.
            List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
            if (features != null) {
                items = (List<Map<String, Object>>) features.get(SetF7TypeCellMethod.RANGE.k());
            } else {
                features = new HashMap<String, Object>();
            }
            items.add(feature);
            features.put(SetF7TypeCellMethod.RANGE.k(), items);
            // Writing SELECTTYPE and DISPLAYSTYLE on every call leaves them unchanged, because
            // every cell in a group shares the same pair.
            features.put(SetF7TypeCellMethod.SELECTTYPE.k(), selectType);
            features.put(SetF7TypeCellMethod.DISPLAYSTYLE.k(), dst);
            orderlist.put(key, features);
        } else {
            // The immediate path sends a one-cell RANGE with the same select type and display
            // style fields a batched group carries.
            Map<String, Object> features = new HashMap<String, Object>();
            List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
            items.add(feature);
            features.put(SetF7TypeCellMethod.RANGE.k(), items);
            features.put(SetF7TypeCellMethod.SELECTTYPE.k(), selectType);
            features.put(SetF7TypeCellMethod.DISPLAYSTYLE.k(), dst);
            SpreadClientInvoker.invokeSetF7TypeCellMethod(view, spreadKey, features);
        }
    }

    /**
     * 锁定单元格信息
     *
     * @param r
     * @param c
     * @param rc
     * @param cc
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void lockCell(int r, int c, int rc, int cc) {
        // Each call locks one range, and queued ranges collect in a single LOACKCELL list in call
        // order.
        Map<String, Object> cell = new HashMap<String, Object>();
        cell.put(LockCellMethod.R.k(), r);
        cell.put(LockCellMethod.C.k(), c);
        cell.put(LockCellMethod.RC.k(), rc);
        cell.put(LockCellMethod.CC.k(), cc);
        if (isBatch) {
            List<Map<String, Object>> cells = (List<Map<String, Object>>) orderlist.get(LockCellMethod.LOACKCELL.k());
            if (cells == null) {
                cells = new ArrayList<Map<String, Object>>();
            }
            cells.add(cell);
            orderlist.put(LockCellMethod.LOACKCELL.k(), cells);
        } else {
            // A fresh one-element list, so the immediate call never shares the queue's list.
            List<Map<String, Object>> cells = new ArrayList<Map<String, Object>>();
            cells.add(cell);
            SpreadClientInvoker.invokeLockCellMethod(view, spreadKey, cells);
        }
    }

    /**
     * 锁定单元格信息
     *
     * @param cells
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void lockCell(List<Map<String, Object>> cells) {
        // An empty list sends nothing and queues nothing, in either mode.
        if (!cells.isEmpty()) {
            if (isBatch) {
                List<Map<String, Object>> list = (List<Map<String, Object>>) orderlist
                        .get(LockCellMethod.LOACKCELL.k());
                if (list == null) {
                    // In batch mode the caller's entries are copied into the queue's own list, so
                    // later additions to or removals from cells do not change the queue. In
                    // immediate mode the caller's list is passed on as is.
                    list = new ArrayList<Map<String, Object>>(16);
                }
                if (cells.isEmpty()) {
                    return;
                }
                list.addAll(cells);
                orderlist.put(LockCellMethod.LOACKCELL.k(), list);
            } else {
                SpreadClientInvoker.invokeLockCellMethod(view, spreadKey, cells);
            }
        }
    }

    /**
     * 解锁单元格信息
     *
     * @param r
     * @param c
     * @param rc
     * @param cc
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void unlockCell(int r, int c, int rc, int cc) {
        // Mirrors lockCell with the unlock method and its own UNLOACKCELL queue. A range queued in
        // both lists is sent in whichever order the two keys were first created.
        Map<String, Object> cell = new HashMap<String, Object>();
        cell.put(UnlockCellMethod.R.k(), r);
        cell.put(UnlockCellMethod.C.k(), c);
        cell.put(UnlockCellMethod.RC.k(), rc);
        cell.put(UnlockCellMethod.CC.k(), cc);
        if (isBatch) {
            List<Map<String, Object>> cells = (List<Map<String, Object>>) orderlist
                    .get(UnlockCellMethod.UNLOACKCELL.k());
            if (cells == null) {
                cells = new ArrayList<Map<String, Object>>();
            }
            cells.add(cell);
            orderlist.put(UnlockCellMethod.UNLOACKCELL.k(), cells);
        } else {
            List<Map<String, Object>> cells = new ArrayList<Map<String, Object>>();
            cells.add(cell);
            SpreadClientInvoker.invokeUnLockCellMethod(view, spreadKey, cells);
        }
    }


    /**
     * 设置列宽信息
     *
     * @param col
     * @param num
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void setColumnsWidth(int col, int num) {
        // Widths are grouped by value under key SETCOLUMNSWIDTH plus num. setColumnsWidth(1, 80)
        // then (3, 80) give one entry with INDEX [1, 3] and NUM 80, while (2, 60) gets its own
        // entry.
        if (isBatch) {
            String key = SetColumnsWidthMethod.SETCOLUMNSWIDTH.k() + num;
            Map<String, Object> map = (Map<String, Object>) orderlist.get(key);
            List<Integer> colindex = new ArrayList<Integer>();
            if (map != null) {
                colindex = (List<Integer>) map.get(SetColumnsWidthMethod.INDEX.k());
            } else {
                map = new HashMap<String, Object>();
            }
            // A column queued twice is listed twice, since no duplicates are removed.
            colindex.add(col);
            map.put(SetColumnsWidthMethod.INDEX.k(), colindex);
            map.put(SetColumnsWidthMethod.NUM.k(), num);
            orderlist.put(key, map);
        } else {
            Map<String, Object> map = new HashMap<String, Object>();
            // The immediate path sends the index as a one-element int array, whereas the batched
            // path sends a List of Integer.
            int[] colindex = {col};// 初始化列
            map.put(SetColumnsWidthMethod.INDEX.k(), colindex);
            map.put(SetColumnsWidthMethod.NUM.k(), num);
            SpreadClientInvoker.invokeSetColumsWidthMethod(view, spreadKey, map);
        }
    }

    /**
     * 设置列宽信息
     *
     * @param colIndexs
     * @param num
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void setColumnsWidth(List<Integer> colIndexs, int num) {
        // Shares keys with the single-column overload, so columns given either way with the same
        // width end up in one request.
        if (isBatch) {
            String key = SetColumnsWidthMethod.SETCOLUMNSWIDTH.k() + num;
            Map<String, Object> map = (Map<String, Object>) orderlist.get(key);
            List<Integer> oldcColindex = new ArrayList<Integer>();
            if (map != null) {
                oldcColindex = (List<Integer>) map.get(SetColumnsWidthMethod.INDEX.k());
            } else {
                map = new HashMap<String, Object>();
            }
            // addAll copies the indexes into the queue's list, so in batch mode the caller's list
            // is not kept; in immediate mode it is sent as is.
            oldcColindex.addAll(colIndexs);
            map.put(SetColumnsWidthMethod.INDEX.k(), oldcColindex);
            map.put(SetColumnsWidthMethod.NUM.k(), num);
            orderlist.put(key, map);
        } else {
            Map<String, Object> map = new HashMap<String, Object>();
            map.put(SetColumnsWidthMethod.INDEX.k(), colIndexs);
            map.put(SetColumnsWidthMethod.NUM.k(), num);
            SpreadClientInvoker.invokeSetColumsWidthMethod(view, spreadKey, map);
        }
    }


    /**
     * 设置行高
     *
     * @param rowIndexs
     * @param height
     */
    @SuppressWarnings("unchecked")
    public void setRowsHeight(List<Integer> rowIndexs, int height) {
        // Rows are grouped by height just as columns are grouped by width. Rows [0, 1] and [5] at
        // height 30 give one request with INDEX [0, 1, 5] and NUM 30.
        if (isBatch) {
            String key = SetRowsHeightMethod.SETROWSHEIGHT.k() + height;
            Map<String, Object> map = (Map<String, Object>) orderlist.get(key);
            List<Integer> oldIndexs = new ArrayList<Integer>(16);
            if (map != null) {
                // On later calls for the same height, the stored list replaces the fresh one and
                // grows in place.
                oldIndexs = (List<Integer>) map.get(SetRowsHeightMethod.INDEX.k());
            } else {
                map = new HashMap<String, Object>(16);
            }
            oldIndexs.addAll(rowIndexs);
            map.put(SetRowsHeightMethod.INDEX.k(), oldIndexs);
            map.put(SetRowsHeightMethod.NUM.k(), height);
            orderlist.put(key, map);
        } else {
            Map<String, Object> map = new HashMap<String, Object>(16);
            map.put(SetRowsHeightMethod.INDEX.k(), rowIndexs);
            map.put(SetRowsHeightMethod.NUM.k(), height);
            SpreadClientInvoker.invokeSetRowsHeightMethod(view, spreadKey, map);
        }
    }


    /**
     * 设置所选单元格固定冻结视区
     *
     * @param r
     * @param c
     * @param tr
     * @param tc
     */
    public void setFrozenSheet(int r, int c, int tr, int tc, String flc, int si) {
        // Always sent at once, ignoring batch mode; r, c, tr, tc, flc and si are forwarded
        // unchanged.
        Map<String, Object> features = new HashMap<>();
        features.put(SetFrozenSheetMethod.R.k(), r);
        features.put(SetFrozenSheetMethod.C.k(), c);
        features.put(SetFrozenSheetMethod.TR.k(), tr);
        features.put(SetFrozenSheetMethod.TC.k(), tc);
        features.put(SetFrozenSheetMethod.FLC.k(), flc);
        features.put(SetFrozenSheetMethod.SI.k(), si);
        SpreadClientInvoker.invokeSetFrozenSheetMethod(view, spreadKey, features);
    }

    /**
     * setCellStyle对象，可设置颜色、格式、对齐方式、背景、锁定
     *
     * @param r
     * @param c
     * @param rc
     * @param cc
     * @param styleMap
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void setStyle(int r, int c, int rc, int cc, Map<String, Object> styleMap) {
        // Unlike setSpan, each style call keeps its own features entry, since each call may bring
        // a different style map.
        Map<String, Object> features = new HashMap<String, Object>();
        List<Map<String, Object>> rangeList = new ArrayList<Map<String, Object>>();
        Map<String, Object> rangeMap = new HashMap<>();
        rangeMap.put(SetCellStyleMethod.R.k(), r);
        rangeMap.put(SetCellStyleMethod.C.k(), c);
        rangeMap.put(SetCellStyleMethod.RC.k(), rc);
        rangeMap.put(SetCellStyleMethod.CC.k(), cc);
        rangeList.add(rangeMap);
        features.put(SetCellStyleMethod.RANGE.k(), rangeList);
        features.put(SetCellStyleMethod.STYLE.k(), styleMap);
        if (isBatch) {
            List<Map<String, Object>> list = (List<Map<String, Object>>) orderlist
                    .get(SetCellStyleMethod.SETCELLSTYLE.k());
            if (list == null) {
                list = new ArrayList<Map<String, Object>>(16);
                // The list is put only when first created. Later calls append to the same object,
                // which already sits in the queue.
                orderlist.put(SetCellStyleMethod.SETCELLSTYLE.k(), list);
            }
            list.add(features);
        } else {
            // Lists.newArrayList wraps the single features map, giving the immediate call the same
            // list-of-features shape a batched SETCELLSTYLE entry has.
            SpreadClientInvoker.invokeSetCellStyleMethod(view, spreadKey, Lists.newArrayList(features));
        }
    }

    /**
     * setCellStyle对象，可设置颜色、格式、对齐方式、背景、锁定
     *
     * @param r
     * @param c
     * @param rc
     * @param cc
     * @param styleMap
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void setDataStyle(int r, int c, int rc, int cc, Map<String, Object> styleMap) {
        // Always sent at once. Unlike setStyle, the one-element features list is wrapped in a map
        // under "data" before being passed on.
        Map<String, Object> features = new HashMap<String, Object>();
        List<Map<String, Object>> rangeList = new ArrayList<Map<String, Object>>();
        Map<String, Object> rangeMap = new HashMap<>();
        rangeMap.put(SetCellStyleMethod.R.k(), r);
        rangeMap.put(SetCellStyleMethod.C.k(), c);
        rangeMap.put(SetCellStyleMethod.RC.k(), rc);
        rangeMap.put(SetCellStyleMethod.CC.k(), cc);
        rangeList.add(rangeMap);
        features.put(SetCellStyleMethod.RANGE.k(), rangeList);
        features.put(SetCellStyleMethod.STYLE.k(), styleMap);
        List<Map<String, Object>> featrueList = new ArrayList<>();
        featrueList.add(features);
        Map<String, Object> newFeatures = new HashMap<>();
        newFeatures.put("data", featrueList);
        SpreadClientInvoker.invokeSetCellStyleMethod(view, spreadKey, newFeatures);
    }

    /**
     * setCellStyle对象，可设置颜色、格式、对齐方式、背景、锁定
     *
     * @param rangeList
     * @param styleMap
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void setStyle(List<Map<String, Object>> rangeList, Map<String, Object> styleMap) {
        // The caller's range list and style map are stored by reference, so changing them before
        // startToInvoke changes what is sent.
        Map<String, Object> features = new HashMap<String, Object>();
        features.put(SetCellStyleMethod.RANGE.k(), rangeList);
        features.put(SetCellStyleMethod.STYLE.k(), styleMap);
        if (isBatch) {
            List<Map<String, Object>> list = (List<Map<String, Object>>) orderlist
                    .get(SetCellStyleMethod.SETCELLSTYLE.k());
            if (list == null) {
                list = new ArrayList<Map<String, Object>>(16);
                orderlist.put(SetCellStyleMethod.SETCELLSTYLE.k(), list);
            }
            list.add(features);
        } else {
            SpreadClientInvoker.invokeSetCellStyleMethod(view, spreadKey, Lists.newArrayList(features));
        }
    }


    /**
     * 单元格表单打包
     *
     * @param r
     * @param c
     * @param v
     * @return
     */
    public static Map<String, Object> packedUpdateCellMap(int r, int c, Object v) {
        // Static, so callers can build value lists themselves. It uses the same keys updataValue
        // queues.
        Map<String, Object> valMap = new HashMap<String, Object>();
        valMap.put(UpdataValueMethod.R.k(), r);
        valMap.put(UpdataValueMethod.C.k(), c);
        valMap.put(UpdataValueMethod.V.k(), v);
        return valMap;
    }

    /**
     * 打包样式表单
     *
     * @param r
     * @param c
     * @param rc
     * @param cc
     * @param styleMap
     * @return
     */
    public Map<String, Object> packedStyleCellMap(int r, int c, int rc, int cc, Map<String, Object> styleMap) {
        // Builds the same features shape setStyle sends, without sending or queueing it.
        Map<String, Object> features = new HashMap<String, Object>(16);
        List<Map<String, Object>> rangeList = new ArrayList<Map<String, Object>>(10);
        Map<String, Object> rangeMap = new HashMap<String, Object>(16);
        rangeMap.put(SetCellStyleMethod.R.k(), r);
        rangeMap.put(SetCellStyleMethod.C.k(), c);
        rangeMap.put(SetCellStyleMethod.RC.k(), rc);
        rangeMap.put(SetCellStyleMethod.CC.k(), cc);
        rangeList.add(rangeMap);
        features.put(SetCellStyleMethod.RANGE.k(), rangeList);
        features.put(SetCellStyleMethod.STYLE.k(), styleMap);
        return features;
    }

    /**
     * 公式表单打包
     *
     * @param r
     * @param c
     * @param v
     * @return
     */
    public static Map<String, Object> packedFormulaCellMap(int r, int c, Object v) {
        // v is stored under the formula key F, matching setFormula.
        Map<String, Object> valMap = new HashMap<String, Object>();
        valMap.put(SetFormulaMethod.R.k(), r);
        valMap.put(SetFormulaMethod.C.k(), c);
        valMap.put(SetFormulaMethod.F.k(), v);
        return valMap;
    }

    /**
     * 设置列隐藏
     *
     * @param colArray
     * @param isVisible
     */
    public static void setColumnVisble(IClientViewProxy view, String key, int[] colArray, boolean isVisible) {
        // Static and always immediate: the whole column array and one visibility flag go in a
        // single request to the given control key.
        Map<String, Object> features = new HashMap<>();
        features.put(SetColumnsVisible.COLS.k(), colArray);
        features.put(SetColumnsVisible.VALUE.k(), isVisible);
        SpreadClientInvoker.invokeSetColumnsVisibleMethod(view, key, features);
    }

    /**
     * 设置行隐藏
     *
     * @param rowArray
     * @param isVisible
     */
    public static void setRowsVisble(IClientViewProxy view, String key, int[] rowArray, boolean isVisible) {
        // Works like setColumnVisble, for rows.
        Map<String, Object> features = new HashMap<>();
        features.put(SetRowsVisible.ROWS.k(), rowArray);
        features.put(SetRowsVisible.VALUE.k(), isVisible);
        SpreadClientInvoker.invokeSetRowsVisibleMethod(view, key, features);
    }

    /**
     * 通知报表js端，数据已经发生变化，后端已经更新了
     */
    public void updateRowAndCol(AskExcuteInfo excuteinfo) {
        // Delegates to SpreadBasePlugin with this instance's view and key; batch mode does not
        // apply.
        SpreadBasePlugin.updateRowAndCol2View(view, spreadKey, excuteinfo);
    }

    /***
     * setWorksheetOptions
     *
     * @param optionkey
     * @param optionValue
     */
    public void setWorksheetOptions(String optionkey, Object optionValue) {
        // Wraps one option in an OPTIONS map, and that map in a one-element list, so each call
        // sets exactly one worksheet option.
        Map<String, Object> workSheetOptions = new HashMap<>();
        Map<String, Object> options = new HashMap<>();
        options.put(optionkey, optionValue);
        workSheetOptions.put(SpreadProperties.SetWorkSheetOptions.OPTIONS.k(), options);
        SpreadClientInvoker.invokeSetWorksheetOptions(view, spreadKey, Lists.newArrayList(workSheetOptions));
    }


    /**
     * 封装一个同步方法,其实与主动调用进行js回传数据差不多.
     *
     * @param sm
     */
    public void syncSpreadJsData2SpreadModel(SpreadManager sm) {
        Map<String, Object> features = new HashMap<>();
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        // Only sheet 0 is measured. Its maximum row and column counts define a range covering the
        // whole sheet from the top-left cell.
        Sheet sheet = sm.getBook().getSheet(0);
        int maxRowCount = sheet.getMaxRowCount();
        int maxColumnCount = sheet.getMaxColumnCount();
        // For example, a sheet with 100 rows and 20 columns asks for r 0, c 0, rc 100, cc 20.
        list.add(packRangeFeatureCompress(0, 0, maxRowCount, maxColumnCount));
        if (list.isEmpty()) {
            return;
        }
        features.put(SpreadProperties.GetRangeValues.RANGE.k(), list);
        // COMPRESSION is set to true, and the request goes out at once through invokeMethod with
        // GETRANGEVALUES, regardless of batch mode.
        features.put(SpreadProperties.GetRangeValues.COMPRESSION.k(), true);
        SpreadClientInvoker.invokeMethod(view, SpreadProperties.GetRangeValues.GETRANGEVALUES.k(), spreadKey, features);
    }


    /**
     * rc and cc are passed through as given. Callers in this class pass 1, 1 for a single cell and
     * full counts for the whole sheet.
     */
    public static Map<String, Object> packRangeFeature(int r, int c, int rc, int cc) {
        Map<String, Object> feature = new HashMap<>();
        feature.put(GetRangeValues.R.k(), r);
        feature.put(GetRangeValues.C.k(), c);
        feature.put(GetRangeValues.RC.k(), rc);
        feature.put(GetRangeValues.CC.k(), cc);
        return feature;
    }

    /**
     * Builds the same four keys as packRangeFeature; syncSpreadJsData2SpreadModel uses it for the
     * compressed whole-sheet request.
     */
    public static Map<String, Object> packRangeFeatureCompress(int r, int c, int rc, int cc) {
        Map<String, Object> feature = new HashMap<>();
        feature.put(GetRangeValues.R.k(), r);
        feature.put(GetRangeValues.C.k(), c);
        feature.put(GetRangeValues.RC.k(), rc);
        feature.put(GetRangeValues.CC.k(), cc);
        return feature;
    }


    /**
     * 向报表添加一个右击菜单项。
     */
    public void addContextMenuItem(String itemName, String itemText, String[] workArea) {
        // Delegates with isLine false, so the item gets no separator type.
        addContextMenuItem(itemName, itemText, workArea, false);
    }

    /**
     * When isLine is true, "type" is set to "separator". Batched items join one
     * ADDCONTENTMENUITEMS list that startToInvoke wraps with the callback, so all queued items,
     * including submenus and separators, go out in one request in call order.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void addContextMenuItem(String itemName, String itemText, String[] workArea, boolean isLine) {
        Map<String, Object> item = new HashMap<String, Object>(10);
        item.put(AddContextMenuItemsMethod.NAME.k(), itemName);
        item.put(AddContextMenuItemsMethod.TEXT.k(), itemText);
        item.put(AddContextMenuItemsMethod.WORKAREA.k(), workArea);
        if (isLine) {
            item.put("type", "separator");
        }
        if (isBatch) {
            List<Map<String, Object>> list = (List<Map<String, Object>>) orderlist
                    .get(AddContextMenuItemsMethod.ADDCONTENTMENUITEMS.k());
            if (list == null) {
                list = new ArrayList<Map<String, Object>>(16);
            }
            list.add(item);
            orderlist.put(AddContextMenuItemsMethod.ADDCONTENTMENUITEMS.k(), list);
        } else {
            List<Map<String, Object>> items = new ArrayList<Map<String, Object>>(16);
            items.add(item);
            Map<String, Object> features = new HashMap<String, Object>();
            // The fixed "invokeAction" value matches the one startToInvoke adds, so immediate and
            // batched menus carry the same callback.
            features.put(AddContextMenuItemsMethod.CALLBACK.k(), "invokeAction");
            features.put(AddContextMenuItemsMethod.ITEMS.k(), items);
            SpreadClientInvoker.addContextMenuItemsMethod(view, spreadKey, features);
        }
    }

    /**
     * 添加右键菜单分隔符
     */
    public void addContextMenuSeparator() {
        // A separator has an empty name and text and is limited to the "viewport" work area.
        addContextMenuItem("", "", new String[]{"viewport"}, true);
    }


    /**
     * 向报表添加一个带子菜单的右击菜单项。
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void addContextMenuItemAndSubMenu(String itemName, String itemText, String[] workArea,
                                             List<Map<String, Object>> subMenuItems) {
        // Same as addContextMenuItem, plus the caller's submenu list under SUBMENU. It shares the
        // ADDCONTENTMENUITEMS queue, so plain items and submenu items keep their relative order.
        Map<String, Object> item = new HashMap<String, Object>(10);
        item.put(AddContextMenuItemsMethod.NAME.k(), itemName);
        item.put(AddContextMenuItemsMethod.TEXT.k(), itemText);
        item.put(AddContextMenuItemsMethod.WORKAREA.k(), workArea);
        item.put(AddContextMenuItemsMethod.SUBMENU.k(), subMenuItems);
        if (isBatch) {
            List<Map<String, Object>> list = (List<Map<String, Object>>) orderlist
                    .get(AddContextMenuItemsMethod.ADDCONTENTMENUITEMS.k());
            if (list == null) {
                list = new ArrayList<Map<String, Object>>(16);
            }
            list.add(item);
            orderlist.put(AddContextMenuItemsMethod.ADDCONTENTMENUITEMS.k(), list);
        } else {
            List<Map<String, Object>> items = new ArrayList<Map<String, Object>>(16);
            items.add(item);
            Map<String, Object> features = new HashMap<String, Object>();
            features.put(AddContextMenuItemsMethod.CALLBACK.k(), "invokeAction");
            features.put(AddContextMenuItemsMethod.ITEMS.k(), items);
            SpreadClientInvoker.addContextMenuItemsMethod(view, spreadKey, features);
        }
    }

    /**
     * 添加右键菜单的二级目录
     */
    public static void addContextSubMenuItem(String itemName, String itemText, String[] workArea,
                                             List<Map<String, Object>> subMenuItems) {
        // Appends to the caller's list instead of returning a value: a caller fills subMenuItems
        // with repeated calls, then passes it to addContextMenuItemAndSubMenu.
        Map<String, Object> subMenuItem = new HashMap<>(16);
        subMenuItem.put(SpreadProperties.AddContextMenuItemsMethod.NAME.k(), itemName);
        subMenuItem.put(SpreadProperties.AddContextMenuItemsMethod.TEXT.k(), itemText);
        subMenuItem.put(SpreadProperties.AddContextMenuItemsMethod.WORKAREA.k(), workArea);
        subMenuItems.add(subMenuItem);
    }


    /**
     * Always immediate. It marks one range as a hyperlink with the fixed "invokeAction" callback
     * and callBackName under INVOKEMETHOD.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void setHyperLinkCellSimple(int r, int c, int rc, int cc, String callBackName) {
        // Range
        Map<String, Object> features = new HashMap<String, Object>();
        List<Map<String, Object>> rangeList = new ArrayList<Map<String, Object>>();
        Map<String, Object> rangeMap = new HashMap<>();
        rangeMap.put(setHyperLinkCellMethod.R.k(), r);
        rangeMap.put(setHyperLinkCellMethod.C.k(), c);
        rangeMap.put(setHyperLinkCellMethod.RC.k(), rc);
        rangeMap.put(setHyperLinkCellMethod.CC.k(), cc);
        rangeList.add(rangeMap);
        // 加入到请求
        features.put(setHyperLinkCellMethod.RANGE.k(), rangeList);
        features.put(setHyperLinkCellMethod.CALLBACK.k(), "invokeAction");
        features.put(setHyperLinkCellMethod.INVOKEMETHOD.k(), callBackName);
        SpreadClientInvoker.setHyperLinkCellMethod(view, spreadKey, features);
    }

    /**
     * 标记单元格为超链接
     *
     * @param rangeList
     * @param callBackName
     */
    public void setHyperLinkCellSimple(List<Map<String, Object>> rangeList, String callBackName) {
        // Range
        Map<String, Object> features = new HashMap<String, Object>();
        // In this overload all the caller's ranges go in one request, so many cells share one
        // callback name.
        features.put(setHyperLinkCellMethod.RANGE.k(), rangeList);
        features.put(setHyperLinkCellMethod.CALLBACK.k(), "invokeAction");
        features.put(setHyperLinkCellMethod.INVOKEMETHOD.k(), callBackName);
        SpreadClientInvoker.setHyperLinkCellMethod(view, spreadKey, features);
    }

    /**
     * 锁定工具条信息
     *
     * @param islock
     * @param items
     */
    public void lockAllToolbarItems(boolean islock, SpreadProperties.ToolbarItemNamesEnum... items) {
        // The boolean is sent as 1 or 0.
        int lockinfo = islock ? 1 : 0;
        List<Map<String, Object>> toolbarItems = new ArrayList<Map<String, Object>>(items.length);
        for (SpreadProperties.ToolbarItemNamesEnum itemNamesEnum : items) {
            // Each enum constant itself is stored as the NAME value, and every listed item gets
            // the same lock flag. An empty varargs sends an empty list.
            toolbarItems.add(MapInitHelper.ofMap(SpreadProperties.LockToolbarItemsMethod.NAME.k(), itemNamesEnum,
                    SpreadProperties.LockToolbarItemsMethod.ISLOCK.k(), lockinfo));
        }
        SpreadClientInvoker.invokeLockToolbarItems(view, spreadKey, toolbarItems);
    }

    /**
     * 批量删除行
     *
     * @param startrow
     * @param count
     */
    public void batchDelRow(int startrow, int count) {
        // Deletion reuses packInsertMap: batchDelRow(5, 3) sends status true and data [{index 5,
        // count 3}]. It always sends at once.
        LinkedHashMap<String, Object> map = SpreadEasyInvoker.packInsertMap(startrow, count);
        SpreadClientInvoker.invokeDelRow(view, spreadKey, map);
    }

    /**
     * 批量删除列
     *
     * @param startrow
     * @param count
     */
    public void batchDelCol(int startrow, int count) {
        LinkedHashMap<String, Object> map = SpreadEasyInvoker.packInsertMap(startrow, count);
        // Same payload as batchDelRow, sent to the column delete method.
        SpreadClientInvoker.invokeDelCol(view, spreadKey, map);
    }

    private static LinkedHashMap<String, Object> packInsertMap(int startindex, int count) {
        // A LinkedHashMap keeps status before data when iterated.
        LinkedHashMap<String, Object> map = new LinkedHashMap<>(16);
        map.put("status", true);
        List<Map<String, Object>> rangeList = new ArrayList<Map<String, Object>>();
        Map<String, Object> data = new HashMap<>();
        data.put("index", startindex);
        data.put("count", count);
        rangeList.add(data);
        map.put("data", rangeList);
        return map;
    }

    /**
     * 打包隐藏行的表单
     *
     * @param startindex
     * @param count
     * @return
     */
    public static Map<String, Object> packHideMap(int startindex, int count) {
        // Only builds the map, for one block of rows, with ISUNDO true and SI fixed at 0. For
        // example, (4, 2) gives DATA [{INDEX 4, COUNT 2}].
        Map<String, Object> map = new HashMap<>(16);
        map.put(SpreadProperties.HideRow.ISUNDO.k(), true);
        map.put(SpreadProperties.HideRow.SI.k(), 0);
        List<Map<String, Object>> data = new ArrayList<>(16);
        data.add(MapInitHelper.ofMap(SpreadProperties.HideRow.INDEX.k(), startindex,
                SpreadProperties.HideRow.COUNT.k(), count));
        map.put(SpreadProperties.HideRow.DATA.k(), data);
        return map;
    }


    /**
     * 为满足条件的单元格设置样式，可只限于数据区域
     *
     * @param spreadModel
     * @param clientViewProxy
     * @param spreadKey
     * @param styleMap
     * @param isOnlyDataArea
     * @param predicate
     */
    public static void setCellStyleMethod(SpreadManager spreadModel, IClientViewProxy clientViewProxy, String spreadKey,
                                          Map<String, Object> styleMap, boolean isOnlyDataArea, Predicate<Cell> predicate) {
        // Each matching cell becomes its own one-by-one range; neighbouring cells are not merged.
        List<Map<String, Object>> rangeList = new ArrayList<>(16);
        if (!isOnlyDataArea) {
            // Full-sheet mode tests every cell that sheet 0's iterator yields.
            spreadModel.getBook().getSheet(0).iteratorCells(cell -> {
                if (predicate.test(cell)) {
                    rangeList.add(packRangeFeature(cell.getRow(), cell.getCol(), 1, 1));
                }
            });
        } else {
            // Data-area mode visits each position's area range in turn, so a cell lying in two
            // areas is tested twice and may be added twice.
            spreadModel.getAreaManager()
                    .getPostionInfoSet()
                    .forEach(e -> spreadModel.getBook()
                            .getSheet(0)
                            .iteratorRangeCells(new RangeModel(e.getAreaRange()), (cell) -> {
                                if (predicate.test(cell)) {
                                    rangeList.add(packRangeFeature(cell.getRow(), cell.getCol(), 1, 1));
                                }
                            }));
        }
        // Nothing is sent when no cell matched; otherwise one request carries all ranges with the
        // same style.
        if (CollectionUtils.isNotEmpty(rangeList)) {
            Map<String, Object> features = new HashMap<String, Object>(16);
            features.put(SpreadProperties.SetCellStyleMethod.RANGE.k(), rangeList);
            features.put(SpreadProperties.SetCellStyleMethod.STYLE.k(), styleMap);
            SpreadClientInvoker.invokeSetCellStyleMethod(clientViewProxy, spreadKey, Lists.newArrayList(features));
        }
    }

    public static void clearAllCornerMark(SpreadManager sm, IClientViewProxy clientViewProxy, String spreadKey) {


        // A single parameter map covering every area is sent as the only argument.
        List<Map<String, Object>> parameters = new ArrayList<>(1);
        List<Map<String, Integer>> rangedetails = new ArrayList<>(sm.getAreaManager().getPostionInfoSet().size());

        Map<String, Object> parameter = new HashMap<>(6);


        for (PositionInfo ps : sm.getAreaManager().getPostionInfoSet()) {
            RangeModel rm = new RangeModel(ps.getAreaRange());
            Map<String, Integer> rangedetail = new HashMap<>(4);
            // RangeModel's Y values are used as rows and its X values as columns. Each count is
            // end minus start plus one, so rows 2 to 5 give r 2 and rc 4.
            rangedetail.put("r", rm.getY_start());
            rangedetail.put("c", rm.getX_start());
            rangedetail.put("rc", rm.getY_end() - rm.getY_start() + 1);
            rangedetail.put("cc", rm.getX_end() - rm.getX_start() + 1);
            rangedetails.add(rangedetail);
        }
        // The range list is converted to an array before sending.
        parameter.put("range", rangedetails.toArray());

        // vi false and the four pos values 0 to 3 apply to every area in the request.
        parameter.put("vi", false);

        parameter.put("pos", new int[]{0, 1, 2, 3});


        parameters.add(parameter);
        // Sent at once through invokeMethod; being static, this method has no queue to use.
        SpreadClientInvoker.invokeMethod(clientViewProxy, "setCornerMark", spreadKey, parameters.toArray());
    }

}
