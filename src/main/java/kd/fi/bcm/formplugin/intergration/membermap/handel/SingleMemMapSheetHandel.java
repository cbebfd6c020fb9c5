/*
 * Lays out and runs a spreadsheet where each row maps one source member to one target member, and
 * saves each row as a bcm_issinglemap object. buildSheet draws the normal layout, and buildJQSheet
 * draws a wider layout with report type and report data dropdown columns. Edits come in through
 * beforeUpdateMulValue and the F7 callbacks, which write into the sheet model's cells and mark
 * them changed. packDynamicObject and updateDynamicObject turn a row into a saved object, and
 * rebuildData and rebuildJQData write saved rows back. buildJQSheet caches report data maps in the
 * page cache, and the later JQ lookups read those maps, so the sheet must be built first.
 */
package kd.fi.bcm.formplugin.intergration.membermap.handel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.field.ComboItem;
import kd.bos.form.spread.F7ItemFillBackArgs;
import kd.bos.form.spread.LookUpDataArgs;
import kd.bos.form.spread.SpreadPostDataInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.integration.mapping.MappingContext;
import kd.fi.bcm.business.integration.mapping.MemAndComVO;
import kd.fi.bcm.business.integration.mapping.MemAndComVO.Node;
import kd.fi.bcm.business.scheme.SchemeContext;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.enums.integration.JqReportTypeEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.MapInitHelper;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.intergration.scheme.ISDimMemberAndComSettingPlugin;
import kd.fi.bcm.formplugin.report.ReportDataSelectScheme;
import kd.fi.bcm.formplugin.report.util.ReportDataSchemeUtil;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.spread.SpreadEasyInvoker;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.event.NotifyEvent;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;
import kd.fi.bcm.spread.model.DimMember;

/**
 * 维度单一映射电子表格Handel
 */
public class SingleMemMapSheetHandel extends AbstractMemMapSheetHandel {

    /**
     * Logs failures in isMatches and autoMatch before they are rethrown as business exceptions.
     */
    private static final WatchLogger log = BcmLogFactory.getWatchLogInstance(SingleMemMapSheetHandel.class);
    /**
     * Maps a report data value to its localized caption. It stays null until
     * getReportDataTypeNameByNumber first loads it from the page cache key
     * "reportDataTypeNumberMap".
     */
    private Map<String, String> reportDataTypeMap;

    public SingleMemMapSheetHandel(ISDimMemberAndComSettingPlugin plugin, String spKey) {
        super(plugin, spKey);

    }

    @Override
    protected void initMaxRow() {
        // The superclass sets the default row limit first, and this method may then raise it.
        super.initMaxRow();
        String entity;
        // The entity is read from the first source node when isSrcNg is set, otherwise from the
        // first target node.
        if (isSrcNg) {
            entity = vo.getSourcePro().get(0).getEntityName();
        } else {
            entity = vo.getTargetPro().get(0).getEntityName();
        }

        // The JQ case is tested first, so it gets 2000 rows even when the entity is an
        // organisation-type dimension. Intercompany, my-company and entity dimensions get 10000
        // rows, and every other dimension keeps the superclass value.
        if (isFromJQ()) {
            this.maxrow = 2000;
        } else if (DimEntityNumEnum.INTERCOMPANY.getEntityNum().equals(entity) ||
                DimEntityNumEnum.MYCOMPANY.getEntityNum().equals(entity) || DimEntityNumEnum.ENTITY.getEntityNum().equals(entity)) {
            this.maxrow = 10000;
        }
    }

    @Override
    public void buildSheet() {
        // Batch mode queues every call below, and none of them reach the client until
        // startToInvoke at the end.
        SpreadEasyInvoker invoker = new SpreadEasyInvoker(this.plugin.getClientViewProxy(), this.spKey);
        invoker.setBatch(true);
        // Rows 0 and 1 hold the headers and data starts at row 2. Every column is shifted right by
        // hasseq. With hasseq 0, the target code is in column 1, the target name in 2, the source
        // code in 3 and the source name in 4. The row-0 target header spans one row and two
        // columns.
        invoker.setSpan(0, 1 + this.hasseq, 1, 2);
        // col is the exclusive right edge used for the header style, the frozen area, the lock and
        // the text format. It is 5+hasseq normally, and 4+hasseq in fuzzy mode because the source
        // name column is left out.
        int col = 5 + this.hasseq;
        if (this.supportFuzzyMatch()) {
            col = 4 + this.hasseq;
        } else {
            // The source header spans two columns only when the source name column exists.
            invoker.setSpan(0, 3 + this.hasseq, 1, 2);
        }
        invoker.setStyle(0, 0, 2, col, getStyleMap());
        // 目标系统
        invoker.updataValue(0, 1 + this.hasseq, ResManager.loadKDString("目标系统", "SingleMemMapSheetHandel_0", "fi-bcm-formplugin"));
        // 源系统
        invoker.updataValue(0, 3 + this.hasseq, ResManager.loadKDString("源系统", "SingleMemMapSheetHandel_1", "fi-bcm-formplugin"));

        // 成员编码
        invoker.updataValue(1, 1 + this.hasseq, ResManager.loadKDString("成员编码", "SingleMemMapSheetHandel_2", "fi-bcm-formplugin"));
        // Tags the target code header cell with the entity built from the first target node. The
        // source header cell gets the same tag below.
        getSheet().getCell(1, 1 + this.hasseq).setUserObject("entitysign", this.buildEntityNameByNode(vo.getTargetPro().get(0)));
        invoker.setColumnsWidth(1 + this.hasseq, 100);


        // 成员名称
        invoker.updataValue(1, 2 + this.hasseq, ResManager.loadKDString("成员名称", "SingleMemMapSheetHandel_3", "fi-bcm-formplugin"));
        invoker.setColumnsWidth(2 + this.hasseq, 150);


        // 成员编码
        invoker.updataValue(1, 3 + this.hasseq, ResManager.loadKDString("成员编码", "SingleMemMapSheetHandel_2", "fi-bcm-formplugin"));
        getSheet().getCell(1, 3 + this.hasseq).setUserObject("entitysign", this.buildEntityNameByNode(vo.getSourcePro().get(0)));
        // Records the first source column, which is 3+hasseq in this layout.
        cacheFirstSrcCol(3 + this.hasseq);
        invoker.setColumnsWidth(3 + this.hasseq, 100);

        // Fuzzy mode adds no F7 picker, so codes are typed as free text and checked in
        // beforeUpdateMulValue.
        if (!this.supportFuzzyMatch()) {
            // 设置F7样式
            invoker.setF7TypeCell(2, 1 + this.hasseq, this.maxrow, 1, 0, 0);
            invoker.setF7TypeCell(2, 3 + this.hasseq, this.maxrow, 1, 0, 0);

            // 成员名称 源
            invoker.updataValue(1, 4 + this.hasseq, ResManager.loadKDString("成员名称", "SingleMemMapSheetHandel_3", "fi-bcm-formplugin"));
            invoker.setColumnsWidth(4 + this.hasseq, 150);
        }
        // 冻结
        invoker.setFrozenSheet(2, col, 0, 0, "#A2CD5A", 0);
        // 锁定改变
        invoker.lockCell(0, 0, 2, col);
        // Format "@" makes every cell from row 0 to maxrow a text cell, so codes that look like
        // numbers are kept exactly as typed.
        Map<String, Object> styleMap = new HashMap<>();
        styleMap.put(SpreadProperties.SetCellStyleMethod.FORMAT.k(), "@");
        // 设置文本格式
        invoker.setStyle(0, 0, maxrow, col, styleMap);
        invoker.startToInvoke();
    }

    @Override
    public void buildJQSheet() {
        // The lock request below is sent at once, outside the batch. It covers 1000 rows of column
        // 1 starting at row 0.
        SpreadEasyInvoker invoker = new SpreadEasyInvoker(this.plugin.getClientViewProxy(), this.spKey);
        List<Map<String, Object>> cells = new ArrayList<>();
        Map<String, Object> cel = new HashMap<>();
        cel.put(SpreadProperties.LockCellMethod.R.k(), 0);
        cel.put(SpreadProperties.LockCellMethod.C.k(), 1);
        cel.put(SpreadProperties.LockCellMethod.RC.k(), 1000);
        cel.put(SpreadProperties.LockCellMethod.CC.k(), 1);
        cells.add(cel);
        SpreadClientInvoker.invokeLockCellMethod(this.plugin.getClientViewProxy(), this.spKey, cells);
        invoker.setBatch(true);
        invoker.setSpan(0, 1 + this.hasseq, 1, 2);


        // Seven columns wide. With hasseq 0 they are: target code 1, target name 2, enterprise
        // code 3, enterprise name 4, report type code 5 and report data 6. The source header spans
        // the four source columns, 3 to 6.
        int col = 7 + this.hasseq;
        invoker.setSpan(0, 3 + this.hasseq, 1, 4);
        invoker.setStyle(0, 0, 2, col, getStyleMap());
        // 目标系统
        invoker.updataValue(0, 1 + this.hasseq, ResManager.loadKDString("星瀚", "SingleMemMapSheetHandel_12", "fi-bcm-formplugin"));
        // 源系统
        invoker.updataValue(0, 3 + this.hasseq, ResManager.loadKDString("久其", "SingleMemMapSheetHandel_13", "fi-bcm-formplugin"));

        // 成员编码
        invoker.updataValue(1, 1 + this.hasseq, ResManager.loadKDString("组织编码", "ReportMultiExportPlugin_9", "fi-bcm-formplugin"));
        // Only the target code column gets a member F7 picker. The two source code columns are
        // typed, and the two trailing columns get dropdowns.
        invoker.setF7TypeCell(2, 1 + this.hasseq, this.maxrow, 1, 0, 0);
        getSheet().getCell(1, 1 + this.hasseq).setUserObject("entitysign", this.buildEntityNameByNode(vo.getTargetPro().get(0)));
        invoker.setColumnsWidth(1 + this.hasseq, 100);


        // 成员名称
        invoker.updataValue(1, 2 + this.hasseq, ResManager.loadKDString("组织名称", "MultiExportFileRulePlugin_3", "fi-bcm-formplugin"));
        invoker.setColumnsWidth(2 + this.hasseq, 250);

        // 本企业代码
        invoker.updataValue(1, 3 + this.hasseq, ResManager.loadKDString("本企业代码", "SingleMemMapSheetHandel_14", "fi-bcm-formplugin"));
        invoker.setColumnsWidth(3 + this.hasseq, 150);

        // 成员名称 源
        invoker.updataValue(1, 4 + this.hasseq, ResManager.loadKDString("企业名称", "SingleMemMapSheetHandel_15", "fi-bcm-formplugin"));
        invoker.setColumnsWidth(4 + this.hasseq, 250);

        // 报表类型码
        invoker.updataValue(1, 5 + this.hasseq, ResManager.loadKDString("报表类型码", "SingleMemMapSheetHandel_19", "fi-bcm-formplugin"));
        invoker.setColumnsWidth(5 + this.hasseq, 150);


        // 报表数据
        invoker.updataValue(1, 6 + this.hasseq, ResManager.loadKDString("报表数据", "SingleMemMapSheetHandel_22", "fi-bcm-formplugin"));
        invoker.setColumnsWidth(6 + this.hasseq, 150);

        // 下拉类型：
        List<Map<String, Integer>> dropdownList = new ArrayList<>();
        Map<String, Integer> dropdown = new HashMap<>();
        dropdown.put("c", 5 + this.hasseq);
        dropdown.put("rc", this.maxrow);
        dropdownList.add(dropdown);
        dropdown = new HashMap<>();
        dropdown.put("c", 6 + this.hasseq);
        dropdown.put("rc", this.maxrow);
        dropdownList.add(dropdown);


        // 冻结
        invoker.setFrozenSheet(2, col, 0, 0, "#A2CD5A", 0);
        // 锁定改变
        invoker.lockCell(0, 0, 2, col);
        Map<String, Object> styleMap = new HashMap<>();
        styleMap.put(SpreadProperties.SetCellStyleMethod.FORMAT.k(), "@");
        // 设置文本格式
        invoker.setStyle(0, 0, maxrow, col, styleMap);

        setF7DropdownStyle(dropdownList);

        // Locking the insert, delete and merge toolbar items keeps the fixed column positions from
        // shifting, because the save and rebuild code reads columns at fixed offsets.
        List<Map<String, Object>> toolbarItems = new ArrayList<>();
        toolbarItems.add(MapInitHelper.ofMap(SpreadProperties.LockToolbarItemsMethod.NAME.k(),
                SpreadProperties.ToolbarItemNamesEnum.DeleteRowAndCol, SpreadProperties.LockToolbarItemsMethod.ISLOCK.k(), Boolean.TRUE));
        toolbarItems.add(MapInitHelper.ofMap(SpreadProperties.LockToolbarItemsMethod.NAME.k(),
                SpreadProperties.ToolbarItemNamesEnum.InsertRowAndCol, SpreadProperties.LockToolbarItemsMethod.ISLOCK.k(), Boolean.TRUE));
        toolbarItems.add(MapInitHelper.ofMap(SpreadProperties.LockToolbarItemsMethod.NAME.k(),
                SpreadProperties.ToolbarItemNamesEnum.MergeCells, SpreadProperties.LockToolbarItemsMethod.ISLOCK.k(), Boolean.TRUE));
        SpreadClientInvoker.invokeLockToolbarItems(this.plugin.getClientViewProxy(), this.spKey, toolbarItems);
        invoker.startToInvoke();
        // Runs after the batch is sent. It fills the page cache entries that spreadF7LookUpData,
        // getJQComboValue and getReportDataTypeNameByNumber read later.
        cacheReportDataTypeMap();
    }

    /**
     * Turns each column and row-bound pair into one cell entry per row, from row 2 to rc-1, so the
     * header rows are skipped. It then sends all entries in one client call with display style 1
     * and select type 0. For example, two columns with rc 2000 give 2 × 1998 = 3996 cell entries.
     */
    private void setF7DropdownStyle(List<Map<String, Integer>> dropdownList) {
        List<Map<String, Object>> items = new ArrayList<>(10);
        for (Map<String, Integer> map : dropdownList) {
            Integer rc = map.get("rc");
            for (int i = 2; i < rc; i++) {
                Map<String, Object> cell = new HashMap<>(16);
                cell.put(SpreadProperties.LockCellMethod.R.k(), i);
                cell.put(SpreadProperties.LockCellMethod.C.k(), map.get("c"));
                items.add(cell);
            }
        }
        Map<String, Object> features = new HashMap<>(16);
        features.put(SpreadProperties.SetF7TypeCellMethod.CELL.k(), items);
        features.put(SpreadProperties.SetF7TypeCellMethod.DISPLAYSTYLE.k(), 1);
        features.put(SpreadProperties.SetF7TypeCellMethod.SELECTTYPE.k(), 0);
        SpreadClientInvoker.invokeSetF7TypeCellMethod(this.plugin.getClientViewProxy(), this.spKey, features);
    }

    private void cacheReportDataTypeMap() {
        // Loads the report data select scheme for the plugin's model, using scheme type "2".
        ReportDataSelectScheme rdss =
                ReportDataSchemeUtil.getReportDataSelectScheme(new SchemeContext(plugin.getModelId()), "2");
        // Builds two inverse maps from the export combo items: caption to value and value to
        // caption. If two items share a caption, the later one wins in the first map.
        Map<String, String> map = new HashMap<>(16);
        Map<String, String> numberNameMap = new HashMap<>(16);
        for (ComboItem item : rdss.getExportComboItems()) {
            map.put(item.getCaption().getLocaleValue(), item.getValue());
            numberNameMap.put(item.getValue(), item.getCaption().getLocaleValue());
        }
        // The scheme itself is also cached. spreadF7LookUpData reads it back from the page cache,
        // so it does not query again.
        rdss.cacheReportDataSelectScheme(this.plugin.getPageCache());
        this.plugin.getPageCache().put("reportDataMap", ObjectSerialUtil.toByteSerialized(map));
        this.plugin.getPageCache().put("reportDataTypeNumberMap", ObjectSerialUtil.toByteSerialized(numberNameMap));
    }


    /**
     * Columns 4 and 5 are compared as absolute indexes. All other columns go to the superclass
     * lookup.
     */
    @Override
    public void spreadF7LookUpData(LookUpDataArgs args) {
        int col = args.getC();
        if (col == 4 || col == 5) {
            Map<String, Object> data = new HashMap<>(16);
            List<Object> arrs = new ArrayList<>(10);
            if (col == 4) {
                // Each report type becomes a three-element row: code, name, name.
                for (JqReportTypeEnum reportType : JqReportTypeEnum.values()) {
                    List<Object> arr = new ArrayList<>();
                    arr.add(reportType.getCode());
                    arr.add(reportType.getName());
                    arr.add(reportType.getName());
                    arrs.add(arr);
                }
            } else {
                // Returns null when the page cache holds no scheme, for example before
                // buildJQSheet has run. That case becomes a business error.
                ReportDataSelectScheme rdss = ReportDataSelectScheme.getReportDataSelectScheme(this.plugin.getPageCache());
                if (rdss == null) {
                    throw new KDBizException(ResManager.loadKDString("当前体系不存在报表数据。", "SingleMemMapSheetHandel_23", "fi-bcm-formplugin"));
                }
                // Each report data item becomes a three-element row: value, value, caption.
                for (ComboItem item : rdss.getExportComboItems()) {
                    List<Object> arr = new ArrayList<>();
                    arr.add(item.getValue());
                    arr.add(item.getValue());
                    arr.add(item.getCaption().getLocaleValue());
                    arrs.add(arr);
                }
            }
            data.put("data", arrs);
            // Row and column are sent back with the list so the client can attach it to the cell
            // that asked for it.
            data.put("r", args.getR());
            data.put("c", args.getC());

            this.plugin.getClientViewProxy().invokeControlMethod(this.spKey, "setLookupData", new Object[]{data});
        } else {
            super.spreadF7LookUpData(args);
        }
    }


    @Override
    public void setSpreadF7Item(F7ItemFillBackArgs arg) {
        // For columns 4 and 5, the client shows the picked name, but the model cell keeps the id
        // for column 4 and the number for column 5. The saved value can therefore differ from the
        // displayed text.
        int col = arg.getC();
        if (col == 4 || col == 5) {
            SpreadEasyInvoker invoker = new SpreadEasyInvoker(this.plugin.getClientViewProxy(), this.spKey);
            invoker.updataValue(arg.getR(), arg.getC(), arg.getName());
            Cell cell = getSheet().getCell(arg.getR(), arg.getC());
            if (col == 4) {
                cell.setValue(arg.getId());
            } else {
                cell.setValue(arg.getNumber());
            }
            setCellChange(cell);
            invoker.startToInvoke();
            // The changed model is written back to the plugin's spread model cache.
            this.plugin.cacheSpreadModel(this.sm);
        } else {
            super.setSpreadF7Item(arg);
        }
    }


    /**
     * Picking a member writes its number into column c and its name into column c+1. This relies
     * on each name column sitting directly right of its code column.
     */
    @Override
    protected void showF7Value(int r, int c, DimMember mem, SpreadEasyInvoker invoker) {
        invoker.updataValue(r, c, mem.getNumber());
        invoker.updataValue(r, c + 1, mem.getName());
    }

    @Override
    protected DynamicObject packDynamicObject(int row) {
        // The source column is found from the first source node's entity, except in the JQ layout,
        // where it is fixed at 3+hasseq.
        int sorCol = getSrcColByEntity(buildEntityNameByNode(vo.getSourcePro().get(0)), null);
        if (isFromJQ()) {
            sorCol = 3 + this.hasseq;
        }
        int tarCol = getTargetColByEntity(buildEntityNameByNode(vo.getTargetPro().get(0)), null);
        Cell sor = getSheet().getCell(row, sorCol);
        Cell tar = getSheet().getCell(row, tarCol);
        // Both the source and target cells must hold a value. The error message uses a 1-based
        // row, so row index 5 is reported as row 6.
        if (ifCellisNull(sor) || ifCellisNull(tar)) {
            throw new KDBizException(String.format(ResManager.loadKDString("请完整填写第%s行数据。", "SingleMemMapSheetHandel_4", "fi-bcm-formplugin"), ++row));
        }
        DynamicObject object = BusinessDataServiceHelper.newDynamicObject("bcm_issinglemap");
        // 1-单笔映射；默认为1
        object.set("scope", 1);
        // In fuzzy mode the target number and name are both set to the raw text. When
        // beforeUpdateMulValue stored a targetInfo map on the cell, its id, name and number
        // replace them.
        if (this.supportFuzzyMatch()) {

            object.set("targmembnumber", tar.getValue());
            object.set("targmembname", tar.getValue());
            Object tarUserObject = tar.getUserObject("targetInfo");
            if (tarUserObject != null) {
                object.set("targmembid", ((Map<String, Object>) tarUserObject).get("id"));
                object.set("targmembname", ((Map<String, Object>) tarUserObject).get("name"));
                object.set("targmembnumber", ((Map<String, Object>) tarUserObject).get("number"));
            }
            // 源成员编码解析出的明细记录到分录 issinglemapentry
            DynamicObjectCollection issinglemapentry = object.getDynamicObjectCollection("issinglemapentry");

            object.set("srcmembnumber", sor.getValue());
            // 解析源来源
            Map<String, Object> analysisResult = analysisScope(sor.getValue());
            if (analysisResult.get("items") != null) {
                object.set("scope", analysisResult.get("scope"));
                List<String> items = (List<String>) analysisResult.get("items");
                int seq = 0;
                for (String num : items) {
                    DynamicObject singleEntry = issinglemapentry.addNew();
                    singleEntry.set("srcdim", vo.getSourcePro().get(0).getId());
                    singleEntry.set("srcmemnumber", num);
                    singleEntry.set("seq", seq);
                    seq++;
                }
            }

        } else {
            // The JQ row is read at fixed offsets from the source column: +1 for the name, +2 for
            // the report type and +3 for the report data. The target comes from the first member
            // stored on the target cell.
            if (this.isFromJQ()) {
                DimMember tarmem = tar.getMemberFromUserObject().get(0);
                object.set("srcmembname", getSheet().getCell(row, sorCol + 1).getValue());
                object.set("srcmembnumber", getSheet().getCell(row, sorCol).getValue());
                Object value = getSheet().getCell(row, sorCol + 2).getValue();
                // The report type is resolved this way: text of digits with no leading zero is
                // used as the code, any other String is looked up by report type name, and any
                // other value stays 0. For example, "12" gives 12, and a report type name gives
                // that type's code.
                Integer realValue = 0;
                if (isMatches(String.valueOf(value))) {
                    realValue = Integer.valueOf(String.valueOf(value));
                } else if (value instanceof String) {
                    realValue = getJqReportTypeCodeByValue((String) value);
                }
                object.set("srcreporttype", realValue);
                value = getSheet().getCell(row, sorCol + 3).getValue();
                object.set("reportdatatype", value.toString());
                object.set("targmembname", tarmem.getName());
                object.set("targmembnumber", tarmem.getNumber());
                object.set("targmembid", tarmem.getId());
            } else {
                // The normal layout needs member objects on both cells, set by the F7 picker or by
                // autoMatch. The source member becomes the single entry, with its id and number.
                DimMember sormem = sor.getMemberFromUserObject().get(0);
                DimMember tarmem = tar.getMemberFromUserObject().get(0);
                object.set("srcmembname", sormem.getName());
                object.set("srcmembnumber", sormem.getNumber());
                object.set("targmembname", tarmem.getName());
                object.set("targmembnumber", tarmem.getNumber());
                object.set("targmembid", tarmem.getId());
                DynamicObjectCollection issinglemapentry = object.getDynamicObjectCollection("issinglemapentry");

                DynamicObject singleEntry = issinglemapentry.addNew();
                singleEntry.set("srcdim", vo.getSourcePro().get(0).getId());
                singleEntry.set("srcmembid", sormem.getId());
                singleEntry.set("srcmemnumber", sormem.getNumber());
            }
        }
        return object;
    }

    @Override
    protected DynamicObject updateDynamicObject(int row, DynamicObject oldValue) {
        // Uses the same column choice as packDynamicObject, but changes the given object in place
        // and returns it.
        int sorCol = getSrcColByEntity(buildEntityNameByNode(vo.getSourcePro().get(0)), null);
        if (isFromJQ()) {
            sorCol = 3 + this.hasseq;
        }
        int tarCol = getTargetColByEntity(buildEntityNameByNode(vo.getTargetPro().get(0)), null);
        Cell sor = getSheet().getCell(row, sorCol);
        Cell tar = getSheet().getCell(row, tarCol);
        if (ifCellisNull(sor) || ifCellisNull(tar)) {
            throw new KDBizException(String.format(ResManager.loadKDString("请完整填写第%s行数据。", "SingleMemMapSheetHandel_4", "fi-bcm-formplugin"), ++row));
        }
        if (this.supportFuzzyMatch()) {
            // 模糊匹配
            oldValue.set("srcmembnumber", sor.getValue());
            // Existing entries are cleared so the re-parsed items replace them instead of being
            // added to them. If parsing yields no items, the entries stay empty and scope keeps
            // its old value.
            DynamicObjectCollection issinglemapentry = oldValue.getDynamicObjectCollection("issinglemapentry");
            // 先清空
            issinglemapentry.clear();

            // 解析源来源
            Map<String, Object> analysisResult = analysisScope(sor.getValue());
            if (analysisResult.get("items") != null) {
                oldValue.set("scope", analysisResult.get("scope"));
                List<String> items = (List<String>) analysisResult.get("items");
                int seq = 0;
                for (String num : items) {
                    DynamicObject singleEntry = issinglemapentry.addNew();
                    singleEntry.set("srcdim", vo.getSourcePro().get(0).getId());
                    singleEntry.set("srcmemnumber", num);
                    singleEntry.set("seq", seq);
                    seq++;
                }
            }

            oldValue.set("targmembnumber", tar.getValue());
            oldValue.set("targmembname", tar.getValue());
            // The target info can be a DynamicObject or a Map, and id, name and number are copied
            // from either.
            Object tarUserObject = tar.getUserObject("targetInfo");
            if (tarUserObject != null) {
                if (tarUserObject instanceof DynamicObject) {
                    oldValue.set("targmembid", ((DynamicObject) tarUserObject).get("id"));
                    oldValue.set("targmembname", ((DynamicObject) tarUserObject).get("name"));
                    oldValue.set("targmembnumber", ((DynamicObject) tarUserObject).get("number"));
                } else if (tarUserObject instanceof Map) {
                    oldValue.set("targmembid", ((Map<String, Object>) tarUserObject).get("id"));
                    oldValue.set("targmembname", ((Map<String, Object>) tarUserObject).get("name"));
                    oldValue.set("targmembnumber", ((Map<String, Object>) tarUserObject).get("number"));
                }
            } else {
                // 目标成员与原记录的成员不一致时清除目标成员id
                if (tar.getValue() != null && vo.getTargetPro().size() > 0) {
                    // Without target info, the typed number is looked up in the model. The stored
                    // target id is kept only when that member exists and its id equals the stored
                    // one. Otherwise the id is cleared, and the target name is cleared in every
                    // case.
                    Long modelId = (Long) plugin.getFormCustomParam("KEY_MODEL_ID");
                    IDNumberTreeNode node = MemberReader.findMemberByNumber(MemberReader.findModelNumberById(modelId), vo.getTargetPro().get(0).getNumber(),
                            String.valueOf(tar.getValue()));
                    if (node == null || oldValue.getLong("targmembid") == 0 || !node.getId().equals(oldValue.getLong("targmembid"))) {
                        oldValue.set("targmembid", null);
                    }
                } else {
                    oldValue.set("targmembid", null);
                }
                oldValue.set("targmembname", null);
            }
        } else {
            // In the JQ layout, target fields change only when the target cell carries a member.
            // The source text and both report fields are always rewritten, parsed the same way as
            // in packDynamicObject.
            if (this.isFromJQ()) {
                if (tar.getMemberFromUserObject() != null) {
                    DimMember tarmem = tar.getMemberFromUserObject().get(0);
                    oldValue.set("targmembname", tarmem.getName());
                    oldValue.set("targmembnumber", tarmem.getNumber());
                    oldValue.set("targmembid", tarmem.getId());
                }
                oldValue.set("srcmembname", getSheet().getCell(row, sorCol + 1).getValue());
                oldValue.set("srcmembnumber", getSheet().getCell(row, sorCol).getValue());
                Object value = getSheet().getCell(row, sorCol + 2).getValue();
                Integer realValue = 0;
                if (isMatches(String.valueOf(value))) {
                    realValue = Integer.valueOf(String.valueOf(value));
                } else if (value instanceof String) {
                    realValue = getJqReportTypeCodeByValue((String) value);
                }
                oldValue.set("srcreporttype", realValue);

                value = getSheet().getCell(row, sorCol + 3).getValue();
                oldValue.set("reportdatatype", value.toString());
            } else {
                // Each side is updated only when its cell carries a member. The source entries are
                // cleared and replaced by exactly one entry for that member.
                if (sor.getMemberFromUserObject() != null) {
                    DimMember sormem = sor.getMemberFromUserObject().get(0);
                    oldValue.set("srcmembname", sormem.getName());
                    oldValue.set("srcmembnumber", sormem.getNumber());
                    DynamicObjectCollection issinglemapentry = oldValue.getDynamicObjectCollection("issinglemapentry");
                    issinglemapentry.clear();
                    DynamicObject singleEntry = issinglemapentry.addNew();
                    singleEntry.set("srcdim", vo.getSourcePro().get(0).getId());
                    singleEntry.set("srcmembid", sormem.getId());
                    singleEntry.set("srcmemnumber", sormem.getNumber());
                }
                if (tar.getMemberFromUserObject() != null) {
                    DimMember tarmem = tar.getMemberFromUserObject().get(0);
                    oldValue.set("targmembname", tarmem.getName());
                    oldValue.set("targmembnumber", tarmem.getNumber());
                    oldValue.set("targmembid", tarmem.getId());
                }
            }
        }
        return oldValue;
    }

    /**
     * Returns true only for text made of digits that does not start with 0. "12" gives true;
     * "012", "0", "" and "null" (what String.valueOf gives for a null cell) give false. The
     * pattern is compiled on every call.
     */
    private boolean isMatches(String bot) {
        try {
            String regex = "^[1-9]+[0-9]*$";
            Pattern p = Pattern.compile(regex);
            Matcher m = p.matcher(bot);
            return m.find();
        } catch (Exception e) {
            log.error("singleMem check Number error:", e);
            throw new KDBizException(ResManager.loadKDString("报表类型码转换出错", "SingleMemMapSheetHandel_16", "fi-bcm-formplugin"));
        }
    }

    @Override
    protected String getDynamicObjectType() {
        return "bcm_issinglemap";
    }


    /**
     * Runs autoMatch with a left join, so every unmapped member on the first side gets a row, and
     * its partner is filled only when a member with the same number exists.
     */
    @Override
    public void autoMatchNG(MemAndComVO memAndComVO, MappingContext mappingContext) {
        this.autoMatch(memAndComVO, mappingContext, true);
        getView().showSuccessNotification(ResManager.loadKDString("星瀚成员自动匹配成功。",
                "SingleMemMapSheetHandel_6", "fi-bcm-formplugin"));
    }


    /**
     * The "ng" side is the source when the mapping context says isSrcNg, otherwise it is the
     * target. The "trd" side is the other one. When type is true the join is a left join,
     * otherwise an inner join, and both join on member number.
     */
    public void autoMatch(MemAndComVO memAndComVO, MappingContext mappingContext, boolean type) {

        SpreadManager spreadManager = this.plugin.getSpreadManager();
        Sheet sheet = spreadManager.getBook().getSheet(0);
        // New rows are written starting at the first empty row after the last filled row.
        int maxRowCount = getRealMaxRowCount(sheet, memAndComVO);
        boolean isSrcNg = mappingContext.isSrcNg();
        List<Node> targetPro = memAndComVO.getTargetPro();
        List<Node> sourcePro = memAndComVO.getSourcePro();

        int ngColumnIndex;
        int trdColumnIndex;
        if (isSrcNg) {
            ngColumnIndex = getSrcColByEntity(buildEntityNameByNode(sourcePro.get(0)), null);
            trdColumnIndex = getTargetColByEntity(buildEntityNameByNode(targetPro.get(0)), null);
        } else {
            ngColumnIndex = getTargetColByEntity(buildEntityNameByNode(targetPro.get(0)), null);
            trdColumnIndex = getSrcColByEntity(buildEntityNameByNode(sourcePro.get(0)), null);
        }

        // Numbers already present in either column are gathered so the queries below can exclude
        // them, which keeps members that are already mapped from being added again.
        Set<String> ngNums = new HashSet<>(16);
        Set<String> trdNums = new HashSet<>(16);
        for (int i = 2; i < maxRowCount; i++) {

            Cell ngCell = sheet.getCell(i, ngColumnIndex);
            Cell trdCell = sheet.getCell(i, trdColumnIndex);
            Object ngValue = ngCell.getValue();
            Object trdValue = trdCell.getValue();
            if (ngValue != null) {
                ngNums.add(String.valueOf(ngValue));
            }
            if (trdValue != null) {
                trdNums.add(String.valueOf(trdValue));
            }
        }


        DynamicObject model = (DynamicObject) this.plugin.getView().getModel().getValue("model");
        // Without a selected model, nothing is queried, but the spread model is still cached.
        if (model == null) {
            this.plugin.cacheSpreadModel(spreadManager);
            return;
        }
        String ngEntityName;
        QFilter ngFilter;
        String trdEntityName;
        QFilter trdFilter;
        if (isSrcNg) {
            Node node = sourcePro.get(0);
            ngEntityName = node.getEntityName();
            // The first-side filter keeps members of the model and the node's dimension, drops
            // shared storage and drops numbers already in the sheet. For the entity tree, it also
            // keeps only members whose isexchangerate is 0.
            QFilter filters = QFilter.of("model = ? and dimension = ? and storagetype != ?",
                    new Object[]{model.getLong("id"), node.getId(), StorageTypeEnum.SHARE.index});
            filters.and(new QFilter("number", "not in", ngNums));
            // 组织维度只取 isexchangerate 为 0 的成员
            if (SysDimensionEnum.Entity.getMemberTreemodel().equals(ngEntityName)) {
                filters.and(new QFilter("isexchangerate", "=", "0"));
            }
            ngFilter = filters;
            // trd
            Node trdNode = targetPro.get(0);
            trdEntityName = trdNode.getEntityName();
            // The second-side filter starts from the mapping context's dimension detail filter,
            // and numbers already in the sheet are then excluded.
            trdFilter = mappingContext.getTarget().getDimDetailQFilter(getView().getModel(), getView());
        } else {
            Node node = targetPro.get(0);
            ngEntityName = node.getEntityName();
            QFilter filters = QFilter.of("model = ? and dimension = ? and storagetype != ?",
                    new Object[]{model.getLong("id"), node.getId(), StorageTypeEnum.SHARE.index});
            filters.and(new QFilter("number", "not in", ngNums));
            // 组织维度只取 isexchangerate 为 0 的成员
            if (SysDimensionEnum.Entity.getMemberTreemodel().equals(ngEntityName)) {
                filters.and(new QFilter("isexchangerate", "=", "0"));
            }
            ngFilter = filters;
            // trd
            Node trdNode = sourcePro.get(0);
            trdEntityName = trdNode.getEntityName();
            trdFilter = mappingContext.getSource().getDimDetailQFilter(getView().getModel(), getView());
        }

        trdFilter = trdFilter.and(new QFilter("number", "not in", trdNums));
        trdFilter = trdFilter.and(new QFilter("number", "not in", trdNums));
        // 按成员编码匹配
        SpreadEasyInvoker invoker = new SpreadEasyInvoker(this.plugin.getClientViewProxy(), this.spKey);
        invoker.setBatch(true);
        DataSet ngDimAutoArray = QueryServiceHelper.queryDataSet("kd.fi.bcm.formplugin.intergration.membermap.handel.SingleMemMapSheetHandel.autoMatch.ng",
                ngEntityName, "id ngid, name ngname, number ngnumber", ngFilter.toArray(), null);
        DataSet trdDimAutoArray = QueryServiceHelper.queryDataSet("kd.fi.bcm.formplugin.intergration.membermap.handel.SingleMemMapSheetHandel.autoMatch.trd",
                trdEntityName, "id trdid, name trdname, number trdnumber", trdFilter.toArray(), null);

        JoinDataSet join;
        if (type) {
            join = ngDimAutoArray.leftJoin(trdDimAutoArray);
        } else {
            join = ngDimAutoArray.join(trdDimAutoArray);
        }

        // A one-element array holds the next row index, so the lambda can advance it while the
        // variable itself stays effectively final.
        int[] maxRowCountarray = new int[]{maxRowCount};
        try (DataSet resultDataSet = join.on("ngnumber", "trdnumber").
                select("ngid, ngnumber, ngname".split(","),
                        "trdid, trdname, trdnumber".split(",")).finish()) {
            // 已写入的成员不再重复写入
            Map<String, String> exisSrcRule = new HashMap<>();
            Map<String, String> exisTagRule = new HashMap<>();
            // The row count is taken on a copy of the result set, so the result set is still
            // unread for the forEach below. That many rows are inserted at the start row before
            // any values are written.
            int count = resultDataSet.copy().count("ngnumber", false);

            if (count > 0) {
                insertRowFromInxdex(maxRowCount, count + 0);
            }

            resultDataSet.forEach(dataRow -> {
                String ruleValue = dataRow.getString("ngid");
                String srcValue = dataRow.getString("trdid");
                // Each first-side id and each matched second-side id is written at most once. A
                // row whose second-side id was already used is skipped in full. A null second-side
                // id from the left join is not tracked.
                if (exisTagRule.get(ruleValue) != null || (srcValue != null && exisSrcRule.get(srcValue) != null)) {
                    return;
                }
                exisTagRule.put(ruleValue, ruleValue);
                if (srcValue != null) {
                    exisSrcRule.put(srcValue, srcValue);
                }
                int rowIndex = maxRowCountarray[0];
                maxRowCountarray[0]++;
                // 获取明细表格
                Cell ngCellTemp = sheet.getCell(rowIndex, ngColumnIndex);
                Cell ngNameCell = sheet.getCell(rowIndex, ngColumnIndex + 1);
                Cell trdCellTemp = sheet.getCell(rowIndex, trdColumnIndex);
                Cell trdNameCell = sheet.getCell(rowIndex, trdColumnIndex + 1);
                ngCellTemp.setValue(dataRow.getString("ngnumber"));
                DimMember mem = packMem(dataRow.getString("ngname"), dataRow.getString("ngnumber"), "", "");
                // 设置成员id
                mem.setId(dataRow.getLong("ngid"));
                ngCellTemp.addDim2UserObject(mem);
                ngNameCell.setValue(dataRow.getString("ngname"));
                // 设置改变
                setCellChange(ngCellTemp);
                setCellChange(ngNameCell);
                // 更新界面
                invoker.updataValue(rowIndex, ngColumnIndex, ngCellTemp.getValue());
                invoker.updataValue(rowIndex, ngColumnIndex + 1, ngNameCell.getValue());
                // The second-side cells are filled only when the join found a member with the same
                // number.
                if (dataRow.getLong("trdid") != null) {
                    trdCellTemp.setValue(dataRow.getString("trdnumber"));
                    DimMember trdmem = packMem(dataRow.getString("trdname"), dataRow.getString("trdnumber"), "", "");
                    trdmem.setId(dataRow.getLong("trdid"));
                    trdCellTemp.addDim2UserObject(trdmem);
                    trdNameCell.setValue(dataRow.getString("trdname"));
                    setCellChange(trdCellTemp);
                    setCellChange(trdNameCell);
                    invoker.updataValue(rowIndex, trdColumnIndex, trdCellTemp.getValue());
                    invoker.updataValue(rowIndex, trdColumnIndex + 1, trdNameCell.getValue());
                }

            });
        } catch (Exception e) {
            // Any failure during the join or the writes is logged and rethrown as a business
            // exception, and the queued client updates are not sent.
            log.error("error", e);
            throw new KDBizException(ResManager.loadKDString("成员自动匹配失败。", "SingleMemMapSheetHandel_25", "fi-bcm-formplugin"));
        }
        // The batch is sent after the result set is closed, and the updated model is then cached.
        invoker.startToInvoke();

        this.plugin.cacheSpreadModel(spreadManager);
    }

    /**
     * Scans upward from the sheet's max row count while both the source and target cells are
     * empty. It returns the row just after the last filled row. For example, with max 10 and rows
     * 2 to 4 filled, the result is 5. It never returns less than 2, so new rows never land on the
     * headers.
     */
    private int getRealMaxRowCount(Sheet sheet, MemAndComVO memAndComVO) {
        int maxRowCount = sheet.getMaxRowCount();
        // 获取第一个列
        int sourceIndex = getSrcColByEntity(buildEntityNameByNode(memAndComVO.getSourcePro().get(0)),
                null);
        int targetIndex = getTargetColByEntity(buildEntityNameByNode(memAndComVO.getTargetPro().get(0)),
                null);

        for (int i = maxRowCount; i > 0; i--) {
            Cell cell1 = sheet.getCell(i, sourceIndex);
            Cell cell2 = sheet.getCell(i, targetIndex);
            if (cell1.getValue() == null && cell2.getValue() == null) {
                maxRowCount = i;
            } else {
                break;
            }
        }
        if (maxRowCount < 2) {
            maxRowCount = 2;
        }
        return maxRowCount;
    }

    @Override
    public void autoMatchNumber(MemAndComVO memAndComVO, MappingContext mappingContext) {
        // Runs autoMatch with an inner join, so only members whose numbers exist on both sides are
        // added.
        this.autoMatch(memAndComVO, mappingContext, false);
        getView().showSuccessNotification(ResManager.loadKDString("按成员编码自动匹配成功。",
                "SingleMemMapSheetHandel_7", "fi-bcm-formplugin"));
    }


    /**
     * 重新构造表格数据
     *
     * @param row
     * @param rowData
     * @param invoker
     */
    @Override
    protected void rebuildData(int row, DynamicObject rowData, SpreadEasyInvoker invoker) {
        // Columns are found by entity name and dimension number. setValueUnChange fills the model
        // without marking the cell changed, so a loaded row does not count as an edit.
        int col = getTargetColByEntity(vo.getTargetPro().get(0).getEntityName(), vo.getTargetPro().get(0).getNumber());

        String value = rowData.getString("targmembnumber");
        setValueUnChange(row, col, value);
        // 更新界面
        invoker.updataValue(row, col, value);
        col++;
        // 目标成员名称
        value = rowData.getString("targmembname");
        setValueUnChange(row, col, value);
        // 更新界面
        invoker.updataValue(row, col, value);
        col = getSrcColByEntity(vo.getSourcePro().get(0).getEntityName(), vo.getSourcePro().get(0).getNumber());

        value = rowData.getString("srcmembnumber");
        setValueUnChange(row, col, value);
        // 更新界面
        invoker.updataValue(row, col, value);
        // The source name is written only when not in fuzzy mode, matching the columns buildSheet
        // created.
        if (!supportFuzzyMatch()) {
            col++;
            value = rowData.getString("srcmembname");
            setValueUnChange(row, col, value);
            // 更新界面
            invoker.updataValue(row, col, value);
        }
    }

    @Override
    protected String getSelectFiled() {
        // Must include every field that rebuildData reads.
        return "id,targmembnumber,targmembname,srcmembnumber,srcmembname";
    }

    @Override
    protected void checkBeforeSave() {
        super.checkBeforeSave();
        // JQ rows are checked only by jQcheckBeforeSave. The duplicate rules below do not apply to
        // them.
        if (this.isFromJQ()) {
            this.jQcheckBeforeSave();
            return;
        }
        // 多币种
        if (isMultiCurrency()) {
            throw new KDBizException(ResManager.loadKDString("此集成方案为原币数据集成方案，" +
                    "已包含币种对应逻辑(原币数据映射到OC，本位币数据映射到EC)，无需维护。", "SingleMemMapSheetHandel_24", "fi-bcm-formplugin"));
        }

        // uncheck becomes true when any target node is the entity, year, period or currency
        // dimension. It decides which side may repeat.
        boolean uncheck = false;
        List<String> ignore = new ArrayList<>();
        ignore.add(DimEntityNumEnum.ENTITY.getEntityNum());
        ignore.add(DimEntityNumEnum.YEAR.getEntityNum());
        ignore.add(DimEntityNumEnum.PERIOD.getEntityNum());
        ignore.add(DimEntityNumEnum.CURRENCY.getEntityNum());
        for (Node no : vo.getTargetPro()) {
            if (ignore.contains(no.getEntityName())) {
                uncheck = true;
                break;
            }
        }

        int sorCol = getSrcColByEntity(buildEntityNameByNode(vo.getSourcePro().get(0)), null);
        int tarCol = getTargetColByEntity(buildEntityNameByNode(vo.getTargetPro().get(0)), null);
        Map<String, String> map = new HashMap<>();
        Map<String, String> map2 = new HashMap<>();
        Set<String> set = new HashSet<>(16);
        StringBuilder sb = new StringBuilder();

        // Rows with an empty source or target are skipped. With uncheck false, a repeated source
        // is rejected. With uncheck true, a repeated target is rejected, except "IGNORE". For
        // example, the rows A→X and A→Y fail when uncheck is false, and the rows A→X and B→X fail
        // when uncheck is true.
        for (int row = 2; row < getSheet().getMaxRowCount(); row++) {
            Object sor = getSheet().getCell(row, sorCol).getValue();
            Object tar = getSheet().getCell(row, tarCol).getValue();
            // 源或目标为空则忽略
            if (sor == null || tar == null) {
                continue;
            }
            // 忽略空值录入
            String sorValue = sor.toString();
            String tarValue = tar.toString();
            if (StringUtils.isEmpty(sorValue) || StringUtils.isEmpty(tarValue)) {
                continue;
            }
            // putIfAbsent keeps the first target seen for a source and returns it when the same
            // source comes again.
            String oldvalue = map.putIfAbsent(sorValue, tarValue);
            if (oldvalue != null && !uncheck) {
                throw new KDBizException(String.format(ResManager.loadKDString("第%s行数据有重复的源成员设置，请确认后修改。", "SingleMemMapSheetHandel_10", "fi-bcm-formplugin"), ++row));
            }
            if (!"IGNORE".equals(tarValue)) {
                oldvalue = map2.putIfAbsent(tarValue, sorValue);
                if (oldvalue != null && uncheck) {
                    throw new KDBizException(String.format(ResManager.loadKDString("第%s行数据有重复的目标成员设置，请确认后修改。", "SingleMemMapSheetHandel_9", "fi-bcm-formplugin"), ++row));
                }
            }

            // The key joins target and source with "-". The builder is reused and emptied after
            // each row.
            String key = sb.append(tarValue).append("-").append(sorValue).toString();
            sb.delete(0, sb.length());
            if (set.contains(key)) {
                throw new KDBizException(String.format(ResManager.loadKDString("第%s行数据有重复的目标成员和源成员设置，请确认后修改。", "SingleMemMapSheetHandel_11", "fi-bcm-formplugin"), ++row));
            } else {
                set.add(key);
            }

            // 模糊匹配
            if (this.supportFuzzyMatch()) {
                if (uncheck) {
                    // The XOR fails a row when exactly one side is "*". Rows where both sides or
                    // neither side is "*" pass.
                    if ("*".equals(sorValue) ^ "*".equals(tarValue)) {
                        throw new KDBizException(String.format(ResManager.loadKDString("第%s行单一映射仅支持来源和目标均为具体成员编码的映射或者均为*的映射，" +
                                        "如：100101<->1001、*<->*，请确认后修改。", "SingleMemMapSheetHandel_17",
                                "fi-bcm-formplugin"), row + 1));
                    }
                }
            }
        }
    }

    private boolean isMultiCurrency() {
        // True only when the scheme is from the NGACC source, both first nodes are numbered
        // "Currency" and the scheme's multicurrency flag is set.
        String src = vo.getSourcePro().get(0).getNumber();
        String target = vo.getTargetPro().get(0).getNumber();

        return isFromNGACC() && "Currency".equals(src) && "Currency".equals(target)
                && this.plugin.getScheme().getBoolean("multicurrency");
    }

    private void jQcheckBeforeSave() {
        // Checks columns 0 to 5 of each data row. An all-empty row is skipped, and an empty column
        // 1 alone is allowed. Any other empty cell in a partly filled row fails. For example, a
        // row filled except column 3 is rejected and reported with its 1-based number.
        for (int row = 2; row < getSheet().getMaxRowCount(); row++) {
            int countTime = 0;
            boolean needNotice = false;
            for (int col = 0; col < 6; col++) {
                String value = getSheet().getCell(row, col).valueToString();
                if (value == null || StringUtils.isEmpty(value)) {
                    countTime++;
                    if (col != 1) {
                        needNotice = true;
                    }
                }
            }
            if (countTime != 6 && needNotice) {
                throw new KDBizException(String.format(ResManager.loadKDString("第%s行数据有空值，请确认后修改。", "SingleMemMapSheetHandel_18", "fi-bcm-formplugin"), ++row));
            }
        }
        // After the empty-cell check passes, checkRepeatData runs once for the whole sheet.
        checkRepeatData();
    }

    /**
     * 修改多个单元格内容
     *
     * @param mulevt
     */
    @Override
    public void beforeUpdateMulValue(NotifyEvent mulevt) {

        // The superclass processing runs first. This method then adjusts the same changed values
        // for the fuzzy or JQ layout.
        super.beforeUpdateMulValue(mulevt);
        // 存在模糊模式，则处理
        if (this.supportFuzzyMatch()) {

            SpreadPostDataInfo data = (SpreadPostDataInfo) mulevt.getParam();
            List<LinkedHashMap<String, Object>> value = data.getValues();

            SpreadEasyInvoker invoker = new SpreadEasyInvoker(this.plugin.getClientViewProxy(), this.spKey);
            invoker.setBatch(true);
            for (LinkedHashMap<String, Object> map : value) {
                int col = (int) map.get("c");
                Cell cell = getSheet().getCell((int) map.get("r"), col);
                // Cells whose column has no type mark are ignored. Marked non-target columns store
                // the trimmed text as is.
                String sign = getSignByCol(cell.getCol());
                String valueString = map.get("v") == null ? "" : map.get("v").toString().trim();
                // 如果存在类型标记
                if (StringUtils.isNotEmpty(sign)) {
                    if (!this.isTargetCol(col)) {
                        cell.setValue(valueString);
                        setCellChange(cell);
                        continue;
                    }
                    int tarCol = getTargetColByEntity(buildEntityNameByNode(vo.getTargetPro().get(0)), null);
                    Cell tar = getSheet().getCell((int) map.get("r"), tarCol);
                    // "*" or "IGNORE" in any case is stored in upper case in both the code and the
                    // name cell. The cached target info is dropped, so saving uses the text
                    // itself.
                    if ("*".equals(valueString) || "IGNORE".equalsIgnoreCase(valueString.trim())) {
                        cell.setValue(valueString.toUpperCase(Locale.ENGLISH).trim());
                        setCellChange(cell);
                        invoker.updataValue((int) map.get("r"), (int) map.get("c") + 1,
                                valueString.toUpperCase(Locale.ENGLISH).trim());
                        invoker.updataValue((int) map.get("r"), (int) map.get("c"),
                                valueString.toUpperCase(Locale.ENGLISH).trim());
                        tar.setUserObject("targetInfo", null);
                        continue;
                    }

                    // 获取维度信息
                    String dimNumber = this.getDimNumberByKey(sign);
                    // Only the text before the first "|" is taken as the member number, so
                    // "1001|Cash" looks up "1001" in the dimension bound to the column's mark.
                    String memberNum = valueString.split("\\|")[0].trim();
                    IDNumberTreeNode node = MemberReader.findMemberByNumber(this.plugin.getModelNumber(), dimNumber,
                            memberNum);
                    //判断成员是否存在
                    if (!IDNumberTreeNode.NotFoundTreeNode.equals(node)) {
                        cell.setValue(memberNum);
                        setCellChange(cell);
                        invoker.updataValue((int) map.get("r"), (int) map.get("c"), memberNum);
                        invoker.updataValue((int) map.get("r"), (int) map.get("c") + 1, node.getName());
                        // 缓存目标成员信息
                        Map<String, Object> targetInfo = new HashMap<>(3);
                        targetInfo.put("id", node.getId());
                        targetInfo.put("number", node.getNumber());
                        targetInfo.put("name", node.getName());
                        tar.setUserObject("targetInfo", targetInfo);
                    } else {
                        // An unknown member clears the cell and its name, drops the target info
                        // and shows a tip.
                        cell.setValue("");
                        setCellChange(cell);
                        invoker.updataValue(cell.getRow(), cell.getCol(), null);
                        invoker.updataValue(cell.getRow(), cell.getCol() + 1, null);
                        tar.setUserObject("targetInfo", null);
                        this.plugin.getView().showTipNotification(
                                ResManager.loadKDString("录入的目标系统成员在当前体系维度中不存在，已清除。",
                                        "SingleMemMapSheetHandel_21", "fi-bcm-formplugin"));
                    }
                }
            }
            invoker.startToInvoke();

        } else if (this.isFromJQ()) {
            SpreadPostDataInfo data = (SpreadPostDataInfo) mulevt.getParam();
            List<LinkedHashMap<String, Object>> value = data.getValues();
            SpreadEasyInvoker invoker = new SpreadEasyInvoker(this.plugin.getClientViewProxy(), this.spKey);
            invoker.setBatch(true);
            // 只对独有的列做逻辑判定
            for (LinkedHashMap<String, Object> map : value) {
                int col = (int) map.get("c");
                // Only columns strictly between 2+hasseq and 8+hasseq are handled, which is 3 to 7
                // when hasseq is 0. Other columns keep the superclass result.
                if (col <= 2 + this.hasseq || col >= 8 + this.hasseq) {
                    continue;
                }

                Cell cell = getSheet().getCell((int) map.get("r"), (int) map.get("c"));
                String valueString = map.get("v") == null ? "" : map.get("v").toString().trim();
                // Dropdown captions are turned into stored codes. An empty result also clears the
                // client cell.
                valueString = getJQComboValue(col, valueString);
                cell.setValue(valueString);

                if (StringUtils.isEmpty(valueString)) {
                    invoker.updataValue(cell.getRow(), col, null);
                }
                setCellChange(cell);
            }
            invoker.startToInvoke();
        }

    }

    /**
     * Column 4 turns a report type name into its code as text, and an unknown name gives null.
     * Column 5 maps a caption to its value through the cached "reportDataMap", so it needs
     * cacheReportDataTypeMap to have run. Other columns pass through unchanged.
     */
    private String getJQComboValue(int col, String value) {
        if (col == 4) {
            Integer code = JqReportTypeEnum.getCodeByName(value);
            // 如果code不存在，那么将其置为null
            return code == null ? null : String.valueOf(code);
        } else if (col == 5) {
            String cacheInfo = this.plugin.getPageCache().get("reportDataMap");
            Map<String, String> reportDataMap = (Map<String, String>) ObjectSerialUtil.deSerializedBytes(cacheInfo);
            return reportDataMap.get(value);
        } else {
            return value;
        }
    }


    /**
     * 重新构造表格数据
     *
     * @param row
     * @param rowData
     * @param invoker
     */
    @Override
    protected void rebuildJQData(int row, DynamicObject rowData, SpreadEasyInvoker invoker) {
        // Fills six consecutive columns starting at the target column. The stored report type code
        // and report data value are written back as their display names, the reverse of
        // getJQComboValue.
        int col = getTargetColByEntity(vo.getTargetPro().get(0).getEntityName(), vo.getTargetPro().get(0).getNumber());
        String value = rowData.getString("targmembnumber");
        setValueUnChange(row, col, value);
        // 更新界面
        invoker.updataValue(row, col, value);
        col++;
        // 目标系统名称
        value = rowData.getString("targmembname");
        setValueUnChange(row, col, value);
        // 更新界面
        invoker.updataValue(row, col, value);
        col++;
        // 源成员编号
        value = rowData.getString("srcmembnumber");
        setValueUnChange(row, col, value);
        // 更新界面
        invoker.updataValue(row, col, value);
        col++;
        // 源系统成员名称
        value = rowData.getString("srcmembname");
        setValueUnChange(row, col, value);
        // 更新界面
        invoker.updataValue(row, col, value);
        col++;
        // 报表类型码
        value = rowData.getString("srcreporttype");
        // srcreporttype must parse as an integer. A code that matches no report type shows null.
        String nameByCode = getNameByCode(Integer.valueOf(value));
        setValueUnChange(row, col, nameByCode);
        // 更新界面
        invoker.updataValue(row, col, nameByCode);
        col++;
        // 报表数据
        value = rowData.getString("reportdatatype");
        nameByCode = getReportDataTypeNameByNumber(value);
        setValueUnChange(row, col, nameByCode);
        // 更新界面
        invoker.updataValue(row, col, nameByCode);
    }

    /**
     * Scans the report type enum and returns null when no code is equal.
     */
    private String getNameByCode(Integer code) {
        for (JqReportTypeEnum type : JqReportTypeEnum.values()) {
            if (type.getCode().equals(code)) {
                return type.getName();
            }
        }
        return null;
    }


    /**
     * Inverse of getNameByCode: returns the code of the first type whose name equals the value, or
     * null.
     */
    private Integer getJqReportTypeCodeByValue(String value) {
        for (JqReportTypeEnum type : JqReportTypeEnum.values()) {
            if (type.getName().equals(value)) {
                return type.getCode();
            }
        }
        return null;
    }

    private String getReportDataTypeNameByNumber(String number) {
        // Loads the map once per handler instance. It depends on cacheReportDataTypeMap having
        // stored it in this page's cache.
        if (reportDataTypeMap == null) {
            String cacheInfo = this.plugin.getPageCache().get("reportDataTypeNumberMap");
            reportDataTypeMap = (Map<String, String>) ObjectSerialUtil.deSerializedBytes(cacheInfo);
        }
        return reportDataTypeMap.get(number);
    }

    @Override
    protected String getSelectJqFiled() {
        // Must include srcreporttype and reportdatatype, which rebuildJQData reads.
        return "id,targmembnumber,targmembname,srcmembnumber,srcmembname,srcreporttype,reportdatatype";
    }

    @Override
    protected String getRowInfo(List<Cell> cells) {
        StringBuilder sb = new StringBuilder();
        // For JQ rows the message is built from the first six cells, so the list needs at least
        // six. Every other case returns an empty string.
        if (isFromJQ()) {
            for (int i = 0; i < 6; i++) {
                Cell cell = cells.get(i);
                addMsgToStringBuilder(cell, sb);
            }
            return sb.toString();
        }
        return sb.toString();
    }
}
