/*
 * Keeps an in-memory spreadsheet model (sheet 0 of the SpreadManager) in step with the browser
 * spreadsheet control. Edits change the model at once and queue matching client instructions. Cell
 * values and formulas go into position-keyed maps. Style, lock, width, visibility and freeze
 * commands go into an insertion-ordered queue, where a repeat call with the same key merges into
 * the entry already there. Column inserts are kept in their own list. invokeCommands flushes all
 * of these in a fixed order and refreshes the lazily created AreaPositionManger, which supplies
 * the sign-to-column map and the current last column that the column-adding helpers rely on.
 */
package kd.fi.bcm.formplugin.adjust.model;

import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.fi.bcm.business.adjust.model.AdjustModel;
import kd.fi.bcm.business.template.model.Dimension;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.common.util.InvestUtils;
import kd.fi.bcm.common.util.MapInitHelper;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.Point;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.spread.SpreadEasyInvoker;
import kd.fi.bcm.formplugin.util.AdjustModelUtil;
import kd.fi.bcm.formplugin.util.ObjectConvertUtils;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;
import kd.fi.bcm.spread.model.DimMember;
import kd.fi.bcm.spread.model.UserObject;

public class AdjustSpreadActionHandlerProxy {
    private String spreadkey;
    private IFormView view;
    private SpreadManager spreadManager;
    private AdjustModel adjust;
    //是否进行到Invoke，证明 spreadmodel已经有改变
    private boolean needInvoke = false;
    /**
     * Built on first use by getAreaPositionManger when no instance was passed in.
     */
    private AreaPositionManger pos;

    /**
     * Column indexes sent to the client in one insert-column call; filled only when addColumn runs
     * with isCreateColumn true.
     */
    private final List<Integer> insertColList = new ArrayList<>(10);
    /**
     * Keyed by action sign. Insertion order decides the order in which commands reach the client,
     * and a later join under an existing key merges into that model instead of adding a new one.
     */
    private final Map<String, ActionModel> commonActionQuene = new LinkedHashMap<>(50);
    /**
     * Keyed by ExcelUtils.xy2Pos(col, row), so a second write to the same cell replaces the first
     * and only the last value is sent; HashMap order means updates are not sent in write order.
     */
    private final Map<String, Object> toUpValueMap = new HashMap<>(60);
    private final Map<String, Object> toUpFormulaMap = new HashMap<>(60);

    /**
     * Last row used by the whole-column helpers; stays 0 until setMaxRow is called.
     */
    private int maxRow = 0;

    public AdjustSpreadActionHandlerProxy(IFormView view, String spreadkey) {
        // Leaves adjust, spread manager and position manager null; the cell methods read
        // getSpreadManager().getBook(), so setSpreadManager must be called before any of them.
        this(view, null, null, null, spreadkey);
    }

    public AdjustSpreadActionHandlerProxy(IFormView view, AdjustModel adjust, SpreadManager spreadManager, AreaPositionManger pos, String spreadkey) {
        this.spreadkey = spreadkey;
        this.adjust = adjust;
        this.view = view;
        this.pos = pos;
        // setSpreadManager is final, so a subclass cannot change what this constructor call does.
        setSpreadManager(spreadManager);
    }

    /**
     * 执行命令
     */
    public boolean invokeCommands() {
        return invokeCommands(true);
    }

    /**
     * 执行命令
     */
    public boolean invokeCommands(Boolean needCache) {
        // Inserts go first so the client has the new columns before queued styles and values
        // address them by index.
        invokeAskExcuteCommand();
        invokeCommonCommand();
        invokeUpdateCellCommand();
        if (isNeedInvoke()) {
            // The position cache is refreshed and, with needCache, the serialised spread manager
            // is stored in the page cache under KEY_SPREAD_MODEL.
            this.getAreaPositionManger().updateCache();
            if(needCache){
                this.getView().getPageCache().put("KEY_SPREAD_MODEL", ObjectSerialUtil.toByteSerialized(this.getSpreadManager()));
            }
            setNeedInvoke(false);
            return true;
        }
        // Returns false when no insert, formula or value was sent, even if queued style or lock
        // commands were flushed.
        return false;
    }

    /**
     * 是否需要刷新页面
     */
    public boolean isNeedInvoke() {
        return needInvoke;
    }

    /**
     * 执行页面命令
     */
    private void invokeAskExcuteCommand() {
        IClientViewProxy clientViewProxy = view.getService(IClientViewProxy.class);
        if (insertColList.size() > 0) {
            LinkedHashMap<String, Object> map = new LinkedHashMap<>();
            // The payload gets its own copy of the list because insertColList is cleared right
            // after the call.
            map.put("data", new ArrayList<>(this.insertColList));
            SpreadClientInvoker.invokeInsertCol(clientViewProxy, spreadkey, map);
            insertColList.clear();
            setNeedInvoke(true);
        }
    }

    private void invokeCommonCommand() {
        IClientViewProxy clientViewProxy = view.getService(IClientViewProxy.class);
        if (!commonActionQuene.isEmpty()) {
            // Runs in queue order; the map key is not used, and each model builds its own
            // instruction.
            commonActionQuene.forEach((actionSign, actionModel) -> {
                SpreadClientInvoker.invokeMethod(clientViewProxy, actionModel.getActionSign(), spreadkey, actionModel.createInstruction());
            });
            commonActionQuene.clear();
            // The position cache is refreshed here after common commands, apart from the refresh
            // that invokeCommands does.
            this.getAreaPositionManger().updateCache();
        }
    }

    private void invokeUpdateCellCommand() {
        IClientViewProxy clientViewProxy = view.getService(IClientViewProxy.class);
        //公式更新
        if (!toUpFormulaMap.isEmpty()) {
            List<Map<String, Object>> toUpFormulas = toUpFormulaMap.entrySet().parallelStream().map(p -> {
                // pos2Point gives x as the column and y as the row, so the packed map receives
                // (row, column).
                Point point = ExcelUtils.pos2Point(p.getKey());
                return SpreadEasyInvoker.packedFormulaCellMap(point.y, point.x, p.getValue());
            }).collect(Collectors.toList());
            SpreadClientInvoker.invokeSetFormulaMethod(clientViewProxy, spreadkey, toUpFormulas);
            toUpFormulaMap.clear();
            setNeedInvoke(true);
        }
        //值更新
        if (!toUpValueMap.isEmpty()) {
            // Same conversion as for formulas; values queued as null are sent as null, which is
            // how zero amounts blank a cell.
            List<Map<String, Object>> toUpValues = toUpValueMap.entrySet().parallelStream().map(p -> {
                Point point = ExcelUtils.pos2Point(p.getKey());
                return AdjustModelUtil.packedUpdateCellMap(point.y, point.x, p.getValue());
            }).collect(Collectors.toList());
            SpreadClientInvoker.invokeUpdataValueMethod(clientViewProxy, spreadkey, toUpValues);
            toUpValueMap.clear();
            setNeedInvoke(true);
        }
    }

    //从当前sheet取值
    public <T> T getCellValue(int r, int c, Class<T> clazz) {
        Object value = getEffectSheet().getCell(r, c).getValue();
        if (value == null) {
            return null;
        }
        if (clazz == String.class) {
            value = value.toString();
        } else if (clazz == Integer.class) {
            try {
                value = Integer.parseInt(value.toString());
            } catch (Throwable t) {
                value = null;
            }
        } else if (clazz == Double.class) {
            if (!(value instanceof BigDecimal)) {
                value = InvestUtils.convertToDouble(value);
            } else {
                value = ((BigDecimal) value).doubleValue();
            }
        } else if (clazz == BigDecimal.class) {
            if (!(value instanceof BigDecimal)) {
                value = InvestUtils.convertToBigDecimal(value);
            }
        }
        return value == null ? null : clazz.cast(value);
    }

    public UserObject getUserObject(int r, int c) {
        return getEffectSheet().getCell(r, c).getUserObject();
    }

    public void setFormula(int r, int c, String formulaStr) {
        // The model changes at once and the client copy is queued; note the key is built column
        // first, xy2Pos(c, r).
        getEffectSheet().getCell(r, c).setFormula(formulaStr);
        toUpFormulaMap.put(ExcelUtils.xy2Pos(c, r), formulaStr);
    }

    public Cell setCellValue(Integer row, Integer col, Object value) {
        return setCellValue(row, col, value, false);
    }

    public Cell setCellValue(Integer row, Integer col, Object value, Boolean isOnlyChangeFront) {
        return setCellValue(row, col, value, isOnlyChangeFront, false);
    }

    public Cell setCellValueCheckSame(Integer row, Integer col, Object value) {
        return setCellValue(row, col, value, false, true);
    }

    /**
     * A null row or col returns null and touches nothing. With isOnlyChangeFront the model is left
     * as it is and the value is always queued for the client. Otherwise a BigDecimal zero of any
     * scale (0 or 0.00) is stored as null. isCheckSame skips queuing only when old and new values
     * are equal after that step, so an old null and a new 0.00 count as the same, while BigDecimal
     * 1.0 and 1.00 differ by scale and are queued.
     */
    public Cell setCellValue(Integer row, Integer col, Object newValue, Boolean isOnlyChangeFront, Boolean isCheckSame) {
        if (row == null || col == null) {
            return null;
        }
        Cell selectCell = getEffectSheet().getCell(row, col);
        Object oldValue = selectCell.getValue();
        if (!isOnlyChangeFront) {
            if (newValue instanceof BigDecimal && BigDecimal.ZERO.compareTo((BigDecimal) newValue) == 0) {
                newValue = null;
            }
            selectCell.setValue(newValue);
        }
        boolean isSameValue = isCheckSame && Objects.equals(oldValue, newValue);
        if (isOnlyChangeFront || !isSameValue) {
            toUpValueMap.put(ExcelUtils.xy2Pos(col, row), newValue);
        }
        return selectCell;
    }

    public void setAlign(int r, int rc, int c, int cc, int horizontalAlign) {
        // Builds {style:{horizontalAlign}}. This method takes (r, rc, c, cc) while the batch join
        // takes (r, c, rc, cc), so the arguments are reordered here.
        Map<String, Object> properties = MapInitHelper.ofMap(SpreadProperties.SetCellStyleMethod.STYLE.k(), MapInitHelper.ofMap(SpreadProperties.SetCellStyleMethod.HORIZONTALALIGN.k(), horizontalAlign));
        joinBatchRangeActionQuene(SpreadProperties.SetCellStyleMethod.SETCELLSTYLE.k(), r, c, rc, cc, properties);
    }

    public void setColumnFormat(int c, int cc, String style) {
        // Covers rows 1 to maxRow, leaving header row 0 untouched; the column helpers pass cc as a
        // column count, as in setColumnFormat(startcol, 3, ...).
        setRangeFormat(1, c, getMaxRow(), cc, style);
    }

    public void setRangeFormat(int r, int c, int rc, int cc, String style) {
        Map<String, Object> properties = MapInitHelper.ofMap(SpreadProperties.SetCellStyleMethod.STYLE.k(), MapInitHelper.ofMap(SpreadProperties.SetCellStyleMethod.FORMAT.k(), style));
        joinBatchRangeActionQuene(SpreadProperties.SetCellStyleMethod.SETCELLSTYLE.k(), r, c, rc, cc, properties);
    }

    public void setCellColorStyle(int r, int rc, int c, int cc, String bgColor, int horizontalAlign) {
        // Queues two separate batched style commands, one for colour and one for alignment.
        setCellColorStyle(r, rc, c, cc, bgColor);
        setAlign(r, rc, c, cc, horizontalAlign);
    }

    public void setCellColorStyle(int r, int rc, int c, int cc, String bgColor) {
        Map<String, Object> properties = MapInitHelper.ofMap(SpreadProperties.SetCellStyleMethod.STYLE.k(), MapInitHelper.ofMap(SpreadProperties.SetCellStyleMethod.BACKCOLOR.k(), bgColor));
        joinBatchRangeActionQuene(SpreadProperties.SetCellStyleMethod.SETCELLSTYLE.k(), r, c, rc, cc, properties);
    }

    public void setColumnF7Style(int c, int cc, int dst, int selectType) {
        setCellF7Style(1, c, getMaxRow(), cc, dst, selectType);
    }

    public void setCellF7Style(int r, int c, int rc, int cc, int dst, int selectType) {
        //当前不用批量
        joinRangeActionQuene(SpreadProperties.SetF7TypeCellMethod.SETF7TYPECELL.k(), r, c, rc, cc, MapInitHelper.ofMap(SpreadProperties.SetF7TypeCellMethod.DISPLAYSTYLE.k(), dst, SpreadProperties.SetF7TypeCellMethod.SELECTTYPE.k(), selectType));
    }

    public void resetColumnStyle(int c, int cc) {
        // Starts at row 0, unlike format and F7 styling, so the header row is reset too.
        resetCellStyle(0, c, getMaxRow(), cc);
    }

    public void resetCellStyle(int r, int c, int rc, int cc) {
        // Empty properties, so every reset shares one queue entry and only its ranges accumulate.
        joinRangeActionQuene(SpreadProperties.ResetCellMethod.RESETCELL.k(), r, c, rc, cc, Maps.newHashMap());
    }

    public void setCornerMark(int r, int c, int rc, int cc, boolean visible, String text, String bc, String fc, int[] pos) {
        // The pos array goes into the properties, and its toString is identity-based, so calls
        // with different array instances get different child keys and are not merged.
        joinBatchRangeActionQuene("setCornerMark", r, c, rc, cc, MapInitHelper.ofMap("vi", visible, "text", text, "bc", bc, "fc", fc, "pos", pos));

    }

    public void setColumnLock(int col, int cc) {
        setCellLock(0, getMaxRow(), col, cc);
    }

    public void setCellLock(int r, int rc, int c, int cc) {
        // The range itself is part of the properties, so the child key changes per range; only
        // identical lock ranges collapse into one child.
        Map<String, Object> properties = MapInitHelper.ofMap(SpreadProperties.LockCellMethod.R.k(), r,
                SpreadProperties.LockCellMethod.C.k(), c,
                SpreadProperties.LockCellMethod.RC.k(), rc,
                SpreadProperties.LockCellMethod.CC.k(), cc
        );
        joinBatchCommonActionQuene(SpreadProperties.LockCellMethod.LOACKCELL.k(), properties, null);
    }

    public void setFrozenSheet(int r, int c, int tr, int tc, String flc, int si) {
        // The key is features.toString(), so only an identical freeze request is deduplicated; any
        // difference queues another freeze command.
        Map<String, Object> features = new HashMap<>();
        features.put(SpreadProperties.SetFrozenSheetMethod.R.k(), r);
        features.put(SpreadProperties.SetFrozenSheetMethod.C.k(), c);
        features.put(SpreadProperties.SetFrozenSheetMethod.TR.k(), tr);
        features.put(SpreadProperties.SetFrozenSheetMethod.TC.k(), tc);
        features.put(SpreadProperties.SetFrozenSheetMethod.FLC.k(), flc);
        features.put(SpreadProperties.SetFrozenSheetMethod.SI.k(), si);
        joinActionQuene(features.toString(), actionModel -> {
            if (actionModel == null) {
                actionModel = new CommonActionModel(SpreadProperties.SetFrozenSheetMethod.FROZENSHEET.k());
                for (Map.Entry<String, Object> entry : features.entrySet()) {
                    actionModel.addProperty(entry.getKey(), entry.getValue());
                }
            }
            return actionModel;
        });
    }

    public void setColumnWidth(int col, int width) {
        // The key includes the width, so columns with equal width share one command:
        // setColumnWidth(3,100) then setColumnWidth(5,100) gives index [3,5] with num 100, while
        // width 150 gets its own entry.
        joinActionQuene(SpreadProperties.SetColumnsWidthMethod.SETCOLUMNSWIDTH.k() + "_" + width, actionModel -> {
            if (actionModel == null) {
                actionModel = new CommonActionModel(SpreadProperties.SetColumnsWidthMethod.SETCOLUMNSWIDTH.k());
                actionModel.addProperty("index", new int[]{col});
                actionModel.addProperty("num", width);
            } else {
                int[] nums = (int[]) actionModel.getProperty("index");
                nums = Arrays.copyOf(nums, nums.length + 1);
                nums[nums.length - 1] = col;
                actionModel.addProperty("index", nums);
            }
            return actionModel;
        });
    }

    public void setColumnVisible(int[] colArray, boolean visible) {
        // Keyed by visibility; later arrays are appended without dedupe, so hiding [1,2] then [4]
        // sends cols [1,2,4] in one command.
        joinActionQuene(SpreadProperties.SetColumnsVisible.SETCOLUMNSVISIBLE.k() + "_" + visible, actionModel -> {
            if (actionModel == null) {
                actionModel = new CommonActionModel(SpreadProperties.SetColumnsVisible.SETCOLUMNSVISIBLE.k());
                actionModel.addProperty(SpreadProperties.SetColumnsVisible.COLS.k(), colArray);
                actionModel.addProperty(SpreadProperties.SetColumnsVisible.VALUE.k(), visible);
            } else {
                int[] nums = (int[]) actionModel.getProperty(SpreadProperties.SetColumnsVisible.COLS.k());
                int[] newNums = Arrays.copyOf(nums, nums.length + colArray.length);
                System.arraycopy(colArray, 0, newNums, nums.length, colArray.length);
                actionModel.addProperty(SpreadProperties.SetColumnsVisible.COLS.k(), newNums);
            }
            return actionModel;
        });
    }

    /**
     * 向单元格纵向填充数据
     */
    public Cell setCellValue(int row, String entitysign, Dimension dimension, Object value, Map<String, Object> userObject) {
        Integer col = getIndexMap().get(entitysign);
        if (col != null) {
            if (dimension == null) {
                return setCellValue(row, col, value);
            }
            return setDimensionCellValue(row, col, dimension, (Long) value, userObject);
        }
        return null;
    }

    /**
     * 纬度单元格设值的方法
     */
    public Cell setDimensionCellValue(int row, int col, Dimension dimension, long memberid, Map<String, Object> userObject) {
        IDNumberTreeNode treeNode = MemberReader.findMemberById(this.getAdjust().getModelId(), dimension.getMemberEntityNumber(), memberid);
        // The cell shows "name|number" and goes through setCellValue, so the text is also queued
        // for the client.
        Cell dimCell = setCellValue(row, col, treeNode.getName() + "|" + treeNode.getNumber());
        // Cleared first so the cell carries only this dimension.
        dimCell.getDimensions().clear();
        dimCell.addDimension(ObjectConvertUtils.toIDimension(dimension));
        if (userObject != null) {
            // Caller entries go in first, so the fixed keys set below overwrite any entries with
            // the same name.
            userObject.forEach(dimCell::setUserObject);
        }
        //维度信息补充入spreaduserobject
        dimCell.setUserObject("entitysign", dimension.getMemberEntityNumber());
        // Entity members store their own node id; members of other trees store the id of their
        // base tree node.
        if ("bcm_entitymembertree".equals(dimension.getMemberEntityNumber())) {
            dimCell.setUserObject("membid", treeNode.getId());
        } else {
            dimCell.setUserObject("membid", treeNode.getBaseTreeNode().getId());
        }
        dimCell.setUserObject("membname", treeNode.getName());
        dimCell.setUserObject("membnumber", treeNode.getNumber());
        dimCell.setUserObject("isleaf", treeNode.isLeaf());
        dimCell.addDim2UserObject(new DimMember(treeNode.getName(), treeNode.getNumber(), null, ObjectConvertUtils.toIDimension(dimension)));
        //针对会模型的单独属性设值
        switch (dimension.getMemberEntityNumber()) {
            case "bcm_accountmembertree":
                //科目
                dimCell.setUserObject("drcrdirect", treeNode.getProperty("drcrdirect"));
                break;
            case "bcm_entitymembertree":
                //主体
                dimCell.setUserObject("longnumber", treeNode.getLongNumber());
                break;
            default:
                break;
        }
        return dimCell;
    }

    public int addColumnAutoCalColNum(String entitysign, String name, boolean isLock, Dimension dimension) {
        // Appends after the last column that the position manager knows.
        return addColumn(getCurrentMaxCol() + 1, entitysign, name, isLock, dimension);
    }

    public int addColumn(int col, String entitysign, String name, boolean isLock, Dimension dimension) {
        return addColumn(col, entitysign, name, isLock, dimension, Boolean.FALSE);
    }

    public int addColumn(int col, String entitysign, String name, boolean isLock, Dimension dimension, boolean isCreateColumn) {
        // The model sheet always gets the column; the client is told to insert it only when
        // isCreateColumn is true.
        getSpreadManager().getBook().getSheet(0).insertColumn(col);
        //调用前端，先做插入，再拿到spreaduserobject
        if (isCreateColumn) {
            insertColList.add(col);
            // Clears the style of the new column over rows 0 to maxRow.
            resetColumnStyle(col, 1);
        }
        // The header text goes into row 0 through setCellValue, so it is queued for the client as
        // well.
        setCellValue(0, col, name);
        Cell selectcell = getSpreadManager().getBook().getSheet(0).getCell(0, col);
        selectcell.setUserObject("entitysign", entitysign);
        if (dimension != null) {
            selectcell.getDimensions().clear();
            selectcell.addDimension(ObjectConvertUtils.toIDimension(dimension));
            // Dimension columns get F7 display style 0 with select type 0, and width 150.
            setColumnF7Style(col, 1, 0, 0);
            setColumnWidth(col, 150);
            // The index map key becomes the dimension number except for bcm_mergenode, while the
            // header user object keeps the sign passed in.
            if (!"bcm_mergenode".equals(entitysign)) {
                entitysign = dimension.getNumber();
            }
        }
        if (isLock) {
            setColumnLock(col, 1);
        }
        // Registers the sign at this column so getIndexMap and getCurrentMaxCol reflect the new
        // column.
        getAreaPositionManger().resetSignIndex(entitysign, col);
        return col;
    }

    public void addBeforeCvtMoneyColumn(int col, String currname) {
        // The three columns go right after col: with col 5 they land at 6, 7 and 8.
        int startcol = col + 1;
        int addColmns = 0;
        String cvtBeforeDebitName = ResManager.loadKDString("折算前借方", "AdjustCheckFrontModel_0", "fi-bcm-formplugin", new Object[0]);
        addColumn(startcol + addColmns, "cvtbeforedebit", currname == null ? cvtBeforeDebitName : cvtBeforeDebitName + "(" + currname + ")", false, null);
        setColumnWidth(startcol + addColmns, 100);
        addColmns++;
        String cvtBeforeCreditName = ResManager.loadKDString("折算前贷方", "AdjustCheckFrontModel_1", "fi-bcm-formplugin", new Object[0]);
        addColumn(startcol + addColmns, "cvtbeforecredit", currname == null ? cvtBeforeCreditName : cvtBeforeCreditName + "(" + currname + ")", false, null);
        setColumnWidth(startcol + addColmns, 100);
        addColmns++;
        String cvtBeforeSumMoney = ResManager.loadKDString("折算前金额", "AdjustCheckFrontModel_2", "fi-bcm-formplugin", new Object[0]);
        addColumn(startcol + addColmns, "cvtbeforesummoney", currname == null ? cvtBeforeSumMoney : cvtBeforeSumMoney + "(" + currname + ")", false, null);
        setColumnWidth(startcol + addColmns, 100);
        addColmns++;
        setColumnFormat(startcol, addColmns, "#,##0.00");
        setAlign(1, 2000, startcol, addColmns, 0);
    }

    public void addCvtMoneyColumn(String srcCurrencyName, String currencyNumber, String currencyName) {
        // The "(src->target)" name suffix needs both currency names, but the sign suffix needs
        // only currencyNumber; with USD the signs become rate_USD, debit_USD, credit_USD and
        // summoney_USD.
        boolean isMutiCurrName = currencyName != null && srcCurrencyName != null;
        boolean isMutiCurrNumber = currencyNumber != null;
        int startcol = getCurrentMaxCol() + 1;
        int addColmns = 0;
        String rateName = ResManager.loadKDString("汇率", "AdjustCheckFrontModel_3", "fi-bcm-formplugin", new Object[0]);
        addColumn(startcol + addColmns, "rate" + (isMutiCurrNumber ? "_" + currencyNumber : ""), rateName + (isMutiCurrName ? "(" + srcCurrencyName + "->" + currencyName + ")" : ""), false, null);
        setColumnFormat(startcol + addColmns, 1, "#,##0.0000");
        setColumnWidth(startcol + addColmns, 100);
        addColmns++;
        String debitName = ResManager.loadKDString("借方", "AdjustCheckFrontModel_4", "fi-bcm-formplugin", new Object[0]);
        addColumn(startcol + addColmns, "debit" + (isMutiCurrNumber ? "_" + currencyNumber : ""), debitName + (isMutiCurrName ? "(" + srcCurrencyName + "->" + currencyName + ")" : ""), false, null);
        setColumnWidth(startcol + addColmns, 100);
        addColmns++;
        String creditName = ResManager.loadKDString("贷方", "AdjustCheckFrontModel_5", "fi-bcm-formplugin", new Object[0]);
        addColumn(startcol + addColmns, "credit" + (isMutiCurrNumber ? "_" + currencyNumber : ""), creditName + (isMutiCurrName ? "(" + srcCurrencyName + "->" + currencyName + ")" : ""), false, null);
        setColumnWidth(startcol + addColmns, 100);
        addColmns++;
        String sumMoneyName = ResManager.loadKDString("金额", "AdjustCheckFrontModel_6", "fi-bcm-formplugin", new Object[0]);
        addColumn(startcol + addColmns, "summoney" + (isMutiCurrNumber ? "_" + currencyNumber : ""), sumMoneyName + (isMutiCurrName ? "(" + srcCurrencyName + "->" + currencyName + ")" : ""), false, null);
        setColumnWidth(startcol + addColmns, 100);
        addColmns++;
        // The two-decimal format starts one column after the rate, so the rate keeps its
        // four-decimal format.
        setColumnFormat(startcol + 1, addColmns - 1, "#,##0.00");
        setAlign(1, 2000, startcol, addColmns, 0);
    }

    public int getCurrentMaxCol() {
        return getAreaPositionManger().getCurrentMaxCol();
    }


    /*****Getter Setter*********/
    public String getSpreadkey() {
        return spreadkey;
    }

    public SpreadManager getSpreadManager() {
        return spreadManager;
    }

    public AdjustModel getAdjust() {
        return adjust;
    }

    public Map<String, Integer> getIndexMap() {
        // Sign-to-column map owned by the position manager and used by the sign-based
        // setCellValue.
        return this.getAreaPositionManger().createOrGetIndexMap();
    }

    public IFormView getView() {
        return view;
    }

    public void setNeedInvoke(boolean needInvoke) {
        this.needInvoke = needInvoke;
    }

    private Sheet getEffectSheet() {
        // All reads and writes go to sheet 0 only.
        return getSpreadManager().getBook().getSheet(0);
    }

    public void setMaxRow(int maxRow) {
        this.maxRow = maxRow;
    }

    public Integer getMaxRow() {
        return maxRow;
    }

    public final void setSpreadManager(SpreadManager spreadManager) {
        this.spreadManager = spreadManager;
    }

    public AreaPositionManger getAreaPositionManger() {
        if (pos == null) {
            // Built from whatever view, adjust model and spread manager are set at first use.
            this.pos = new AreaPositionManger(getView(), getAdjust(), getSpreadManager());
        }
        return pos;
    }

    /**
     * 如果收集单个的命令
     */
    private void joinActionQuene(String actionSign, Function<ActionModel, ActionModel> function) {
        // The function receives the existing model or null; returning null leaves the queue
        // unchanged.
        ActionModel actionModel = function.apply(commonActionQuene.get(actionSign));
        if (actionModel != null) {
            commonActionQuene.put(actionSign, actionModel);
        }
    }

    /**
     * 如果收集批量命令
     */
    @SuppressWarnings("unchecked")
    private void joinBatchCommonActionQuene(String actionSign, Map<String, Object> properties, Consumer<ActionModel> func) {
        // Precondition: a sign used here must never also hold a non-batch model, or this cast
        // throws ClassCastException.
        BatchActionModel batchActionModel = (BatchActionModel) commonActionQuene.computeIfAbsent(actionSign, a -> new BatchActionModel(actionSign));
        String specialKey = actionSign + "_" + properties;
        CommonActionModel childActionModel = (CommonActionModel) batchActionModel.searchActionBySign(specialKey);
        if (childActionModel == null) {
            childActionModel = new CommonActionModel(specialKey);
            childActionModel.setProperties(properties);
            batchActionModel.addSingleAction(childActionModel);
        }
        // func, when given, applies to the child whether it was just created or already present.
        if (func != null) {
            func.accept(childActionModel);
        }
    }

    /**
     * 批量加入范围类命令
     */
    @SuppressWarnings("unchecked")
    private void joinBatchRangeActionQuene(String actionSign, int r, int c, int rc, int cc, Map<String, Object> properties) {
        BatchActionModel batchActionModel = (BatchActionModel) commonActionQuene.computeIfAbsent(actionSign, a -> new BatchActionModel(actionSign));
        // Children are keyed by properties alone, so two setCellColorStyle calls with the same
        // colour on different ranges produce one child holding both ranges.
        String specialKey = properties.toString();
        RangeActionModel childActionModel = batchActionModel.searchRangeActionBySign(specialKey);
        if (childActionModel == null) {
            childActionModel = new RangeActionModel(specialKey);
            childActionModel.setProperties(properties);
            batchActionModel.addSingleAction(childActionModel);
        }
        childActionModel.addRange(r, c, rc, cc);
    }


    /**
     * 范围类命令
     */
    private void joinRangeActionQuene(String actionSign, int r, int c, int rc, int cc, Map<String, Object> properties) {
        joinRangeActionQuene(actionSign, SpreadProperties.SetCellStyleMethod.RANGE.k(), r, c, rc, cc, properties);
    }


    /**
     * 范围类命令
     */
    private void joinRangeActionQuene(String actionSign, String rangeKey, int r, int c, int rc, int cc, Map<String, Object> properties) {
        String specialKey = actionSign + "_" + rangeKey + "_" + properties;
        // setProperties returns the model, so the newly created model is what gets stored under
        // the key.
        RangeActionModel rangeActionModel = (RangeActionModel) commonActionQuene.computeIfAbsent(specialKey, a -> new RangeActionModel(actionSign, rangeKey).setProperties(properties));
        rangeActionModel.addRange(r, c, rc, cc);
    }


}
