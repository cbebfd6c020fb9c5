/*
 * Sets up the client spreadsheet for report areas that have extend info, all read from sheet 0.
 * For each such area it reads the header row above the area and sends F7 drop-down and text-format
 * commands for dimension and enum columns. It also locks the entity column and marks the header
 * cells. Commands go through viewProxy and spreadKey, so the three-argument constructor or the
 * setters must supply them before any invoke method runs; the page cache falls back to the view's
 * cache.
 */
package kd.fi.bcm.formplugin.report.extreport;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.fi.bcm.business.dimension.helper.ExtDimensionHelper;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.report.AbstractMultiReportPlugin;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.spread.SpreadEasyInvoker;
import kd.fi.bcm.formplugin.util.MarkSpecialCell;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;

public class ExtReportViewHandle {

    IClientViewProxy viewProxy;
    String spreadKey;
    IFormView view;
    IPageCache pageCache;
    AbstractMultiReportPlugin plugin;

    public ExtReportViewHandle() {
    }
    /**
     * Sets only the page cache; viewProxy, spreadKey and view stay null until their setters run.
     */
    public ExtReportViewHandle(IPageCache pageCache) {
        this.pageCache = pageCache;
    }

    public ExtReportViewHandle(IClientViewProxy viewProxy, String spreadKey, IFormView view) {
        this.viewProxy = viewProxy;
        this.spreadKey = spreadKey;
        this.view = view;
    }

    /**
     * 实现纬度在spread列头上f7点开,弹出下拉列表框;
     */
    public void setExtPosF7Style(Long modelId, SpreadManager sm) {
        // Areas without extend info are skipped; the rest are handled one at a time.
        for (PositionInfo posInfo : sm.getAreaManager().getPostionInfoSet()) {
            if (posInfo.getExtendInfo() == null) {
                continue;
            }
            // 扩展纬度位置区域
            int startRowIndex = ExcelUtils.pos2Y(posInfo.getAreaRange().split(":")[0]);
            int endRowIndex = ExcelUtils.pos2Y(posInfo.getAreaRange().split(":")[1]);
            // 排除groupHeader offset,找到真正的header行列坐标
            int headerCol = startRowIndex >= 1 ? startRowIndex - 1 : startRowIndex;

            // 扩展纬度列号集合
            List<String> headCols = new ArrayList<>(16);
            // 扩展纬度列序号集合
            List<Integer> headColIndexs = new ArrayList<>(16);
            // headerCol is a row index: the row just above the area, or the area's own first row
            // when it starts at 0, e.g. start 4 gives header row 3.
            List<Cell> rowCells = sm.getBook().getSheet(0).getRow(headerCol);
            // getEXTColNumber must be non-null here; only cells with a non-empty number are
            // collected, and headCols and headColIndexs stay index-aligned.
            for (Cell cell : rowCells) {
                if (!cell.getEXTColNumber().isEmpty()) {
                    headCols.add(cell.getEXTColNumber());
                    headColIndexs.add(cell.getCol());
                }
            }

            // 所有MDD纬度列号
            List<String> mddColDims = posInfo.getExtendInfo().getFloatdims().stream()
                    .map(f -> f.getDimension().getNumber()).collect(Collectors.toList());
            // 所有EXT枚举类型列号,字段映射表 number: String(mapped) => FieldName
            Map<String, DynamicObject> extMemberForEnumType = ExtDimensionHelper.getExtMemberForEnumType(modelId,
                    posInfo.getExtendInfo().getExtGroup(), headCols);
            for (int i = 0; i < headCols.size(); i++) {
                // rc is the area's row count, e.g. rows 4 to 9 give 6, so the F7 style covers
                // every data row of the column.
                int rc = endRowIndex - startRowIndex + 1;
                // 扩展纬度不可多选,且显示类型为'描述' vs f7点开显示对应的描述的下拉框
                if (mddColDims.contains(headCols.get(i))) {
                    // Select type 0 and display style 0 with isDate false, so the column also gets
                    // the text format.
                    invokeJsSetF7TypeCellMethod(startRowIndex, headColIndexs.get(i), rc, 1, 0, 0, false);
                }

                // 扩展维度为枚举类型 vs f7点开显示枚举项文本的下拉框
                if (extMemberForEnumType.containsKey(headCols.get(i))) {
                	// A column can pass both checks and then gets two F7 calls, this one last. The
                	// header cell in sm's book stores the number, field mapping and ext group,
                	// serialized under "extdim_cell_enumtype".
                	String mapped = extMemberForEnumType.get(headCols.get(i)).getString("fieldmapped");
                	Map<String, Object> userObject = Maps.newHashMap();
                	userObject.put("number", headCols.get(i));
                	userObject.put("mapped", mapped);
                	userObject.put("extGroup", posInfo.getExtendInfo().getExtGroup());
                	String userObjectStr = ObjectSerialUtil.toByteSerialized(userObject);
                    sm.getBook().getSheet(0).getCell(headerCol, headColIndexs.get(i))
                            .setUserObject("extdim_cell_enumtype", userObjectStr);
                    // A mapping containing "dateext" counts as a date, which skips the text format
                    // so the cells are not forced to text.
                    boolean isDate = mapped.contains("dateext")?Boolean.TRUE:Boolean.FALSE;
                    invokeJsSetF7TypeCellMethod(startRowIndex, headColIndexs.get(i), rc, 1, 0, 1, isDate);
                }
            }
        }
        // 标识纬度列头
        for (PositionInfo posInfo : sm.getAreaManager().getPostionInfoSet()) {
            if (posInfo.getExtendInfo() != null) {
                MarkSpecialCell.markSpecialCells(posInfo, false, getView(), spreadKey);
            }
        }
        // This second marking pass, with true, starts only after every area has had the first pass
        // with false.
        for (PositionInfo posInfo : sm.getAreaManager().getPostionInfoSet()) {
            if (posInfo.getExtendInfo() != null) {
                MarkSpecialCell.markSpecialCells(posInfo, true, getView(), spreadKey);
            }
        }
    }

    /**
     * 扩展取数锁定"来源主体"单元格(只能整列锁定)
     */
    public void lockExtSourceCols(SpreadManager sm) {
        for (PositionInfo posInfo : sm.getAreaManager().getPostionInfoSet()) {
            if (posInfo.getExtendInfo() == null) {
                continue;
            }
            // 扩展纬度位置区域
            int startRowIndex = ExcelUtils.pos2Y(posInfo.getAreaRange().split(":")[0]);
            int endRowIndex = ExcelUtils.pos2Y(posInfo.getAreaRange().split(":")[1]);
            // Same header-row rule as in setExtPosF7Style.
            int headerCol = startRowIndex >= 1 ? startRowIndex - 1 : startRowIndex;

            // Stays -1 when no entity column exists; otherwise only the first header cell whose
            // number equals the entity dimension number is used.
            Integer sourceOrgIndex = -1;
            List<Cell> rowCells = sm.getBook().getSheet(0).getRow(headerCol);
            for (Cell cell : rowCells) {
                if (!cell.getEXTColNumber().isEmpty() && cell.getEXTColNumber().equals(DimTypesEnum.ENTITY.getNumber())) {
                    sourceOrgIndex = cell.getCol();
                    break;
                }
            }
            // Locks one column from the area's first row for end - start + 1 rows, e.g. rows 4 to
            // 9 lock 6 cells; each area sends its own lock call.
            if (sourceOrgIndex != -1) {
                List<Map<String, Object>> cells = new ArrayList<>();
                Map<String, Object> cell = new HashMap<>();
                cell.put(SpreadProperties.LockCellMethod.R.k(), startRowIndex);
                cell.put(SpreadProperties.LockCellMethod.C.k(), sourceOrgIndex);
                cell.put(SpreadProperties.LockCellMethod.RC.k(), endRowIndex - startRowIndex + 1);
                cell.put(SpreadProperties.LockCellMethod.CC.k(), 1);
                cells.add(cell);
                SpreadClientInvoker.invokeLockCellMethod(viewProxy, spreadKey, cells);
            }
        }
    }

    public void invokeUpdataValueMethod(Object parameters) {
        SpreadClientInvoker.invokeUpdataValueMethod(viewProxy, spreadKey, parameters);
    }

    /**
     * Sends one range of rc rows by cc columns starting at (r, c), together with the select type
     * and display style, as the F7 command, then applies the text format unless isDate is true.
     */
    public void invokeJsSetF7TypeCellMethod(int r, int c, int rc, int cc, int selectType, int displayStyle, boolean isDate) {
        Map<String, Object> features = new HashMap<>();
        List<Map<String, Object>> items = new ArrayList<>();
        Map<String, Object> feature = new HashMap<>();
        feature.put(SpreadProperties.SetF7TypeCellMethod.R.k(), r);
        feature.put(SpreadProperties.SetF7TypeCellMethod.C.k(), c);
        feature.put(SpreadProperties.SetF7TypeCellMethod.RC.k(), rc);
        feature.put(SpreadProperties.SetF7TypeCellMethod.CC.k(), cc);
        items.add(feature);
        features.put(SpreadProperties.SetF7TypeCellMethod.RANGE.k(), items);
        features.put(SpreadProperties.SetF7TypeCellMethod.SELECTTYPE.k(), selectType);
        features.put(SpreadProperties.SetF7TypeCellMethod.DISPLAYSTYLE.k(), displayStyle);
        SpreadClientInvoker.invokeSetF7TypeCellMethod(getViewProxy(), spreadKey, features);
        if(!isDate){
            setStringStyle(r, c, rc, cc);
        }
    }

    /**
     * "@" is the text number format, so values in the range stay as typed instead of being read as
     * numbers or dates.
     */
    public void setStringStyle(int r, int c, int rc, int cc) {
        SpreadEasyInvoker in = new SpreadEasyInvoker(getViewProxy(), spreadKey);
        Map<String, Object> styleMap = new HashMap<>();
        styleMap.put(SpreadProperties.SetCellStyleMethod.FORMAT.k(), "@");
        in.setStyle(r, c, rc, cc, styleMap);
    }

    public IClientViewProxy getViewProxy() {
        return viewProxy;
    }

    public void setViewProxy(IClientViewProxy viewProxy) {
        this.viewProxy = viewProxy;
    }

    public String getSpreadKey() {
        return spreadKey;
    }

    public void setSpreadKey(String spreadKey) {
        this.spreadKey = spreadKey;
    }

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    public AbstractMultiReportPlugin getPlugin() {
        return plugin;
    }

    public void setPlugin(AbstractMultiReportPlugin plugin) {
        this.plugin = plugin;
    }

    public IPageCache getPageCache() {
        // Without an injected cache the view's cache is used, so view must then be set or this
        // throws NullPointerException.
        if (pageCache == null) {
            return getView().getPageCache();
        }
        return pageCache;
    }

    public void setPageCache(IPageCache pageCache) {
        this.pageCache = pageCache;
    }

}
