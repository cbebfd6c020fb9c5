/*
 * Shows a template spreadsheet read-only, with currency-conversion formula text written into its
 * cells. afterCreateNewData reads the conversion scheme id and number from the form parameters and
 * then calls display. display loads the spread JSON, locks the toolbar and the cells, and may go
 * on to colour and fill cells. Cell state is read from user-object keys prefixed with the scheme
 * number plus '_', such as defined_formula, no_formula and formula_name. displayFormulaInfo also
 * updates the no_formula keys while it scans. Both fields must be set before display runs, because
 * every later helper reads them.
 */
package kd.fi.bcm.formplugin.template.multiview;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IPageCache;
import kd.bos.form.spread.LookUpDataArgs;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.convert.query.BaseConvertFormula;
import kd.fi.bcm.business.template.model.PageDimensionEntry;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.Recorder;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.template.AbstractTemplateBasePlugin;
import kd.fi.bcm.formplugin.template.model.ISpreadModelSupplier;
import kd.fi.bcm.formplugin.util.CvtFormulaUtil;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInnerLineInfo;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;
import kd.fi.bcm.spread.model.IDimMember;
import kd.fi.bcm.spread.util.DynamicUtils;

/**
 * 折算公式模板查看插件
 */
public class TemplateCvtFormulaViewPlugin extends AbstractTemplateBasePlugin implements ISpreadModelSupplier {
    /**
     * Scheme id passed by the caller. While it is null, checkCanDisplay returns false, so no cells
     * are coloured or filled. displayFormulaInfo also puts it into the page cache for
     * CvtFormulaUtil.
     */
    private String convert2scenarioid = null;
    /**
     * Scheme number that, followed by '_', prefixes every user-object key this view reads or
     * writes on a cell.
     */
    private String convert2scenarionumber = null;

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        //传递的报表折算方案Id
        convert2scenarioid = (String) this.getFormCustomParam("convert2scenarioid");
        convert2scenarionumber = (String) this.getFormCustomParam("convert2scenarionumber");

        // Runs last, because checkCanDisplay, drawEditFormulaColor and displayFormulaInfo all read
        // the two fields assigned just above.
        display();
    }

    /**
     * 显示状态
     */
    private void display() {
        SpreadManager spreadModel = getSpreadModel();
        String json = (String) this.getView().getFormShowParameter().getCustomParam("json");

        //设置报表样式
        SpreadClientInvoker.invokeSetSpreadJsonMethod(getClientViewProxy(),"template_spread",json);

        //锁定
        SpreadClientInvoker.invokeLockOrUnlockWholeToolbar(getClientViewProxy(),"template_spread",true);
        //关闭工具栏
        SpreadClientInvoker.invokeCloseToolBar(getClientViewProxy(),"template_spread");
        boolean isDynaTemplate = DynamicUtils.isDynamicReport(spreadModel);

        Sheet sheet = getEffectiveSheet();
        // Dynamic reports lock at most 100 rows, while static ones lock every row; a 250-row sheet
        // locks 100 rows if dynamic and 250 if static.
        int maxRow = isDynaTemplate ? Math.min(100, sheet.getMaxRowCount()) : sheet.getMaxRowCount();

        List<Map<String, Object>> cells = new ArrayList<>();
        Map<String, Object> cell = new HashMap<>();
        // One lock entry starting at row 0, column 0 and spanning maxRow rows by the full column
        // count covers the whole visible grid.
        cell.put(SpreadProperties.LockCellMethod.R.k(),0);
        cell.put(SpreadProperties.LockCellMethod.C.k(),0);
        cell.put(SpreadProperties.LockCellMethod.RC.k(),maxRow);
        cell.put(SpreadProperties.LockCellMethod.CC.k(),sheet.getMaxColumnCount());

        cells.add(cell);
        SpreadClientInvoker.invokeLockCellMethod(getClientViewProxy(),"template_spread",cells);

        // Colouring and formula text appear only when a scheme id was passed and the page
        // dimensions pass the single-member check.
        boolean canDisplay = this.checkCanDisplay();
        if (canDisplay) {
            drawEditFormulaColor();
            displayFormulaInfo();
        }
    }

    /**
     * Left empty, so clicking a cell opens no formula panel in this view.
     */
    @Override
    public void showFormulaPanel(int row, int col) {
    }

    /**
     * Empty, so F7 lookups return nothing here.
     */
    @Override
    public void spreadF7LookUpData(LookUpDataArgs args) {

    }

    /**
     * Empty, so F7 clicks do nothing in this read-only view.
     */
    @Override
    public void spreadF7Click(int r, int c) {

    }

    /**
     * Returns false when there is no scheme id. It also returns false when a page dimension
     * numbered Account or ChangeType has more than one member, or a member whose scope differs
     * from RangeEnum.VALUE_10. Every other page dimension is ignored.
     */
    private boolean checkCanDisplay() {
        if (convert2scenarioid == null) {
            return false;
        }
        TemplateModel template = getTemplateModel();
        for (PageDimensionEntry dim : template.getPageDimensionEntries()) {
            if (dim.getDimension().getNumber().equals("Account")
                    || dim.getDimension().getNumber().equals("ChangeType")) {
                //科目和变动类型只能是单个成员且范围为本身
                if (dim.getMembers().size() > 1) {
                    return false;
                }
                if (dim.getMembers().get(0).getScope() != RangeEnum.VALUE_10.getValue()) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Collects every cell inside any area whose defined_formula flag is set for this scheme. It
     * then sends a single style call that paints those cells with a light blue background.
     */
    private void drawEditFormulaColor() {
        String suffix = convert2scenarionumber + '_';
        SpreadManager sm = getSpreadModel();
        Sheet sheet = sm.getBook().getSheet(0);

        //痕迹化的区域
        List<Map<String, Object>> rangeList = new ArrayList<>();
        sm.getAreaManager().forEach((area) -> {
            // The area range is split at ':' into its start and end positions. pos2XY returns
            // index 0 as the column and index 1 as the row, which matches the {col, row} arrays
            // built below.
            String[] areaRange = area.getKey().getAreaRange().split(":");
            int[] startXY = ExcelUtils.pos2XY(areaRange[0]);
            int[] endXY = ExcelUtils.pos2XY(areaRange[1]);

            sheet.iteratorRangeCells(startXY[1], endXY[1], startXY[0], endXY[0], cell -> {
                if ((boolean) cell.getUserObject(suffix + "defined_formula", false)) {
                    //存在自定义
                    int[] xy = new int[]{cell.getCol(), cell.getRow()};
                    // Two entries are added for each flagged cell. Since start equals end, both
                    // the row-mode and column-mode ranges come out as one row by one column.
                    rangeList.add(constructRangeFeature(xy, xy, true));
                    rangeList.add(constructRangeFeature(xy, xy, false));
                }
            });
        });

        //样式区域
        if (!rangeList.isEmpty()) {
            // A single request carries every collected range with the same style, and it is
            // skipped entirely when no cell is flagged.
            Map<String,Object> features = new HashMap<>();
            Map<String, Object> styleMap = new HashMap<>();
            styleMap.put(SpreadProperties.SetCellStyleMethod.BACKCOLOR.k(),"#AAD4FF");
            features.put(SpreadProperties.SetCellStyleMethod.RANGE.k(),rangeList);
            features.put(SpreadProperties.SetCellStyleMethod.STYLE.k(),styleMap);

            SpreadClientInvoker.invokeSetCellStyleMethod(getClientViewProxy(),"template_spread", Lists.newArrayList(features));
        }
    }

    /**
     * 构建单元范围内容
     */
    private Map<String, Object> constructRangeFeature(int[] startXY, int[] endXY, boolean isDrawRow) {
        // Expects {col, row} arrays. Row mode gives one row spanning the columns from start to
        // end; column mode gives one column spanning the rows. For example, start {2,5} and end
        // {4,5} in row mode yield R=5, C=2, RC=1, CC=3.
        Map<String, Object> rangeMap = new HashMap<>();
        rangeMap.put(SpreadProperties.SetCellStyleMethod.R.k(), startXY[1]);
        rangeMap.put(SpreadProperties.SetCellStyleMethod.C.k(), startXY[0]);
        rangeMap.put(SpreadProperties.SetCellStyleMethod.RC.k(), isDrawRow ? 1 : endXY[1] - startXY[1] + 1);
        rangeMap.put(SpreadProperties.SetCellStyleMethod.CC.k(), isDrawRow ? endXY[0] - startXY[0] + 1 : 1);

        return rangeMap;
    }

    private void displayFormulaInfo() {
        String suffix = convert2scenarionumber + '_';
        final TemplateModel template = getTemplateModel();

        IPageCache pageCache = this.getPageCache();
        // Must be stored before getDimInfo and getBaseCvtFormula, which both receive this page
        // cache.
        pageCache.put("convert2scenarioid", convert2scenarioid);

        Map<String, Map<String, Map<String, Object>>> dimInfo = CvtFormulaUtil.getDimInfo(template, pageCache);
        Pair<String, String> dimValue = CvtFormulaUtil.getAccountAndCTNumber(template);
        BaseConvertFormula baseFormula = CvtFormulaUtil.getBaseCvtFormula(template, pageCache);
        SpreadManager sm = getSpreadModel();
        Sheet sheet = sm.getBook().getSheet(0);

        //区域公式表达
        List<Map<String, Object>> cellValues = new ArrayList<Map<String, Object>>();
        //单元格公式
        List<Map<String, Object>> formulas = new ArrayList<Map<String, Object>>();
        //记录是否需要缓存模型
        Recorder<Boolean> hasFormula = new Recorder<Boolean>(false);
        // Each cell in each area gets one outcome. A cell flagged no_formula is cleared. A cell
        // flagged defined_formula shows its formula_name, or a localized fallback. Any other cell
        // may get a computed formula.
        sm.getAreaManager().forEach((area) ->{
            String[] areaRange = area.getKey().getAreaRange().split(":");
            int[] startXY = ExcelUtils.pos2XY(areaRange[0]);
            int[] endXY = ExcelUtils.pos2XY(areaRange[1]);

            sheet.iteratorRangeCells(startXY[1], endXY[1], startXY[0], endXY[0], cell -> {
                // Multidimensional data cells always try displayFormula. Other cells try
                // displayFormula4Float only when checkCellAtCanDisplayFloatArea accepts them, and
                // are cleared otherwise.
                if (cell.isMdDataDomain()) {
                    //普通多维区域
                    if (!(boolean) cell.getUserObject(suffix + "no_formula", false)) {
                        if ((boolean) cell.getUserObject(suffix + "defined_formula", false)) {
                            //存在自定义公式
                            cellValues.add(packedUpdateCellMap(cell.getRow(), cell.getCol(),
                                    cell.getUserObject(suffix + "formula_name",
                                            ResManager.loadKDString("找不到折算公式", "TemplateCvtFormulaViewPlugin_0", "fi-bcm-formplugin", new Object[0]))));

                            //重置暂存的状态值
                            cell.setUserObject(suffix + "no_formula", false);

                        } else {
                            // A null result means there is nothing to show. In that case the
                            // no_formula key is removed rather than set to false, and the cell's
                            // current value is left as it is.
                            String formula = CvtFormulaUtil.displayFormula(cell, dimInfo, dimValue, baseFormula, template);
                            if (formula != null) {
                                cellValues.add(packedUpdateCellMap(cell.getRow(), cell.getCol(), formula));
                                cell.setUserObject(suffix + "no_formula", false);
                            } else {
                                //移除暂存的状态值
                                cell.getUserObject().remove(suffix + "no_formula");
                            }
                        }

                    } else {
                        // Cells flagged no_formula are blanked, but only when they hold a value.
                        clearCellValue(cell, cellValues);
                    }

                } else {
                    if (!(boolean) cell.getUserObject(suffix + "no_formula", false)) {
                        if ((boolean) cell.getUserObject(suffix + "defined_formula", false)) {
                            //存在自定义公式
                            cellValues.add(packedUpdateCellMap(cell.getRow(), cell.getCol(),
                                    cell.getUserObject(suffix + "formula_name",
                                            ResManager.loadKDString("找不到折算公式", "TemplateCvtFormulaViewPlugin_0", "fi-bcm-formplugin", new Object[0]))));

                            //重置暂存的状态值
                            cell.setUserObject(suffix + "no_formula", false);

                        } else if (checkCellAtCanDisplayFloatArea(cell, area.getKey(), dimInfo)) {
                            //处于可显示公式的浮动区域单元格
                            String formula = CvtFormulaUtil.displayFormula4Float(cell, dimInfo, dimValue, baseFormula, area.getKey(), template, getEffectiveSheet());
                            // Same null handling as the multidimensional branch above.
                            if (formula != null) {
                                cellValues.add(packedUpdateCellMap(cell.getRow(), cell.getCol(), formula));
                                cell.setUserObject(suffix + "no_formula", false);
                            } else {
                                //移除暂存的状态值
                                cell.getUserObject().remove(suffix + "no_formula");
                            }

                        } else {
                            clearCellValue(cell, cellValues);
                        }

                    } else {
                        clearCellValue(cell, cellValues);
                    }
                }

                // Runs for every scanned cell, whatever branch it took. Each cell carrying a
                // spreadsheet formula is queued with a null F value and marks the model for
                // caching.
                if (StringUtils.isNotEmpty(cell.getFormula())) {
                    Map<String, Object> formula = new HashMap<>(3);
                    formula.put(SpreadProperties.SetFormulaMethod.R.k(),cell.getRow());
                    formula.put(SpreadProperties.SetFormulaMethod.C.k(),cell.getCol());
                    formula.put(SpreadProperties.SetFormulaMethod.F.k(),null);
                    formulas.add(formula);
                    //存在公式
                    hasFormula.setRecord(true);
                }
            });
        });

        // The formula requests are sent before the value updates.
        if (!formulas.isEmpty()) {
            SpreadClientInvoker.invokeSetFormulaMethod(getClientViewProxy(),"template_spread",formulas);
        }

        //单元格信息
        if (!cellValues.isEmpty()) {
            SpreadClientInvoker.invokeUpdataValueMethod(getClientViewProxy(),"template_spread", cellValues);
        }

        //缓存处理后
        if (hasFormula.getRecord()) {
            this.cacheSpreadModel();
        }
    }

    /**
     * Cells whose variant is null or empty are skipped, so only cells that currently show
     * something receive a null value update.
     */
    private void clearCellValue(Cell cell, List<Map<String, Object>> cellValues) {
        if (cell.getVariant() == null || cell.getVariant().isEmpty()) {
            //数值为空的不处理
            return;
        }

        cellValues.add(packedUpdateCellMap(cell.getRow(), cell.getCol(), null));
    }

    /**
     * 判断是否处于可以显示的浮动区域范围内
     * @param cell 单元格
     * @param psInfo 区域范围
     * @param dimInfo 维度信息
     */
    private boolean checkCellAtCanDisplayFloatArea(Cell cell, PositionInfo psInfo, Map<String, Map<String, Map<String, Object>>> dimInfo) {
        // A cell qualifies only if it lies on the first column of a horizontal base point's
        // dynamic range, or the first row of a vertical one. Every fixed line of that base point
        // must be a leaf member, and no floating line may be Account or ChangeType. The members
        // read from the area's first column or first row must all be leaves. If no base point's
        // first row or column contains the cell, the result is false.
        String start = psInfo.getAreaRange().split(":")[0];
        int[] startXY = ExcelUtils.pos2XY(start);

        for (BasePointInfo bp : psInfo.getBasePoints()) {
            String[] dynaRange = bp.getDynaRange().split(":");
            // Only the start of the dynamic range is used, as {col, row}.
            int[] fromXY = ExcelUtils.pos2XY(dynaRange[0]);

            boolean isFirst = false;
            if (bp.isDirectHoriz()) {
                //横向展开首列单元
                if (cell.getCol() == fromXY[0]) {
                    isFirst = true;
                }
            } else {
                //纵向展开首行单元
                if (cell.getRow() == fromXY[1]) {
                    isFirst = true;
                }
            }

            if (!isFirst) {
                continue;
            }

            //判断是否有浮动维度
            List<BasePointInnerLineInfo> lines = bp.getBasePointInnerLineInfo();
            for (BasePointInnerLineInfo info : lines) {
                if (!info.isFloated()) {
                    // A fixed line is judged by the member of its first scope only.
                    IDimMember member = info.getDynaMembScopes().get(0).getMember();
                    if (!CvtFormulaUtil.checkIsLeaf(member, dimInfo)) {
                        //存在非末级成员
                        return false;
                    }
                } else {
                    String dimNum = info.getDimension().getNumber();
                    // A floating Account or ChangeType line rejects the cell outright, without
                    // trying later base points.
                    if (dimNum.equals(DimTypesEnum.ACCOUNT.getNumber())
                            || dimNum.equals(DimTypesEnum.CHANGETYPE.getNumber())) {
                        //动态的科目维度或者变动类型维度直接不处理
                        return false;
                    }
                }
            }

            List<IDimMember> members = null;

            // For a horizontal area starting at B3, a cell on row 7 takes its members from row 7,
            // column B. For a vertical area, the cell's column in row 3 is used instead.
            if (bp.isDirectHoriz()) {
                //横向展开取区域首列单元的成员
                members = this.getEffectiveSheet().getCell(cell.getRow(), startXY[0]).getMemberFromUserObject();
            } else {
                //纵向展开取区域首行单元的成员
                members = this.getEffectiveSheet().getCell(startXY[1], cell.getCol()).getMemberFromUserObject();
            }

            // Missing members end the check with false, without trying later base points.
            if (members == null || members.isEmpty()) {
                return false;
            }
            //检查是否全是末级
            if (CvtFormulaUtil.checkAllIsLeaf(members, dimInfo)) {
                return true;
            }
        }
        return false;
    }



}
