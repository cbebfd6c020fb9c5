/*
 * Drives a spreadsheet editor for member mapping rows, where each row pairs target dimension
 * members with source members or ranges, plus optional level, order, compute operator and weight.
 * Subclasses lay out the sheet and validate, and this base class loads stored records into the
 * sheet, normalises edits and writes changes back. buildSpread clears the client grid, replaces
 * the server-side model, then rebuildData calls buildSheet and fills rows from row 2 in dseq
 * order, sending client updates in one batch. Header cells carry an "entitysign" user object, and
 * every column lookup depends on it. actionSave validates, collects inserts and updates, deletes
 * rows that are gone, saves and shifts sequence numbers in one transaction.
 */
package kd.fi.bcm.formplugin.intergration.di;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.control.TreeView;
import kd.bos.form.spread.F7ItemFillBackArgs;
import kd.bos.form.spread.LookUpDataArgs;
import kd.bos.form.spread.SpreadPostDataInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.integration.mapping.MemAndComVO;
import kd.fi.bcm.business.integrationnew.util.IntegrationUtil;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.RowColExcuteEnum;
import kd.fi.bcm.common.enums.integration.ComputeOprtEnum;
import kd.fi.bcm.common.enums.integration.MapScopeEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.MapInitHelper;
import kd.fi.bcm.formplugin.intergration.membermap.handel.AbstractMemMapSheetHandel;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.spread.SpreadEasyInvoker;
import kd.fi.bcm.formplugin.template.model.AskExcuteInfo;
import kd.fi.bcm.formplugin.template.model.SpreadDataModel;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.event.NotifyEvent;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;

/**
 * desc: 集成模板抽象类
 */
public abstract class DiAbstractMemMapSheetHandel {
    /**
     * Times buildSpread and actionSave; entries are logged under the AbstractMemMapSheetHandel
     * class.
     */
    private static final WatchLogger log = BcmLogFactory.getWatchLogInstance(AbstractMemMapSheetHandel.class);

    /**
     * 常量
     */
    protected static final String TREEVIEW = "treeviewap";
    /**
     * Priority levels step by 1000 per scope form; analysisScope returns one of them per form, and
     * EQUAL_LEVEL is also the default level when no priority column exists.
     */
    protected static final int EQUAL_LEVEL = 1000;
    protected static final int IN_LEVEL = 2000;
    protected static final int BETWEEN_LEVEL = 3000;
    protected static final int LIKE_LEVEL = 4000;
    protected static final int NOTEQUAL_LEVEL = 5000;
    protected static final int NOTIN_LEVEL = 6000;
    protected static final int NOTBETWEEN_LEVEL = 7000;
    protected static final int NOTLIKE_LEVEL = 8000;
    protected static final int STAR_LEVEL = 9000;
    /**
     * Rounding unit for getMaxOrder, which rounds an order up to the next multiple of 100.
     */
    private static final int STEP = 100;
    protected static final int CHANGESIGN_INDEX = 0;

    /**
     * Wildcard member: targetValueChange accepts it as-is and analysisScope gives it STAR_LEVEL.
     */
    protected static final String ALL = "*";

    /**
     * Host form plugin; it supplies the view, page cache, client proxy and spread cache used
     * throughout.
     */
    protected DIMemberMappingPlugin plugin;
    protected String spreadKey;
    /**
     * Server-side spreadsheet model; buildSpread replaces it, so getSheet always reads the latest
     * instance.
     */
    protected SpreadManager sm;
    /**
     * Holds the dimension map id, the VO type and the ordered lists of source and target
     * dimensions that fix the column layout.
     */
    protected MemAndComVO vo;

    // 源维度列索引  key是DimNumber
    protected Map<String, Integer> srcSignColIndex;
    // 目标维度列索引  key是DimNumber
    protected Map<String, Integer> targetSignColIndex;
    // 其他列索引  key是标记
    protected Map<String, Integer> otherSignColIndex;
    /**
     * Column to sign cache filled lazily by getSignByCol; columns without a header are cached as
     * null, and initSignColMap does not clear it.
     */
    protected Map<Integer, String> colSignIndex;

    // 与表格相关
    protected int maxrow;
    /**
     * Fixed column count derived in the constructor from the number of source and target
     * dimensions.
     */
    protected int maxcol;

    /**
     * Called first by rebuildData; it must write "entitysign" user objects on header cells in row
     * 1, since initSignColMap reads only that row.
     */
    protected abstract void buildSheet();

    /**
     * Field list passed to the load in rebuildData, so it must cover every property rebuildData
     * reads.
     */
    protected String getSelectFiled() {
        return IntegrationUtil.getSelectField(false);
    }

    /**
     * Entity type used for loading, creating and deleting mapping records.
     */
    protected String getDynamicObjectType() {
        return "bcm_isgroupmap";
    }

    /**
     * desc：rebuildData增加条件（拆分目标数据）
     *
     */
    protected QFilter getRebuildDataFilter() {
        // Limits reloading to srctype "1", the same value getDynamicObject writes on every record
        // it builds.
        return new QFilter("srctype", "=", "1");
    }

    /**
     * Called by actionSave after initSignColMap, with an empty map that fillData then receives; a
     * KDBizException thrown here aborts the save and is shown as a tip.
     */
    protected abstract void checkBeforeSave(Map<String, Integer> maxOrderMap);

    protected abstract void fillData(Map<String, Integer> maxOrderMap);

    /**
     * When true, rebuildData writes the level into column 0 and shifts later leading columns right
     * by one.
     */
    protected abstract boolean showLevel();

    /**
     * When true, rebuildData writes the order after the optional level column, and updateOtherCol
     * clears the order once a row loses all members.
     */
    protected abstract boolean showOrder();

    public DiAbstractMemMapSheetHandel(DIMemberMappingPlugin plugin) {
        this.plugin = plugin;
        spreadKey = plugin.getSpreadKey();
        sm = plugin.getSpreadManager();
        vo = plugin.getMemAndComVO();
        // Each source or target dimension takes two columns, member number and name. Example: 2
        // source and 3 target dimensions give num 5 and maxcol 20.
        int num = vo.getSourcePro().size() + vo.getTargetPro().size();
        // 列数目固定，跟体系有关   num*2 是 源目标体系的 isgroup编码 + 名称 总和。
        // 其它的 按 备注 生效级别  执行顺序 计算方式 执行权重计算
        maxcol = num * 2 + 10;

        // Needs the target list to be non-empty, because initMaxRow reads its first node.
        initMaxRow();
    }

    /**
     * Default capacity is 2000 rows; if the first target dimension's entity is intercompany,
     * my-company or entity, the capacity becomes 10000.
     */
    private void initMaxRow() {
        maxrow = 2000;
        String entity = vo.getTargetPro().get(0).getEntityName();
        if (DimEntityNumEnum.INTERCOMPANY.getEntityNum().equals(entity) ||
                DimEntityNumEnum.MYCOMPANY.getEntityNum().equals(entity) ||
                DimEntityNumEnum.ENTITY.getEntityNum().equals(entity)) {
            maxrow = 10000;
        }
    }

    /**
     * 构建sheet
     *     1、初始化表格
     *     2、填充表格数据
     */
    public void buildSpread() {
        log.startWatch();
        log.warn("DiAbstractMemMapSheetHandel: queryDimmapping");
        // 清空json数据
        SpreadClientInvoker.invokeSetSpreadJsonMethod(plugin.getClientViewProxy(), plugin.getSpreadKey(), getEmptyJson(maxrow, maxcol));
        log.warn("DiAbstractMemMapSheetHandel: else");
        // A fresh model replaces the plugin's instance; every later getSheet call reads this new
        // one, so it must exist before rebuildData runs.
        sm = new SpreadManager(ResManager.loadKDString("集成成员及组合映射", "AbstractMemMapSheetHandel_0", "fi-bcm-formplugin"), null);
        rebuildData();
        // Lets a paste extend past the current grid range.
        SpreadClientInvoker.invokeSetWorkbookOptions(plugin.getClientViewProxy(), plugin.getSpreadKey(), MapInitHelper.ofMap(
                SpreadProperties.SetWorkbookOptions.allowExtendPasteRange.k(), true));
        // 复制粘贴时，是否包含excel外部的复制内容
        SpreadClientInvoker.invokeSetWorkbookOptions(plugin.getClientViewProxy(), plugin.getSpreadKey(), MapInitHelper.ofMap(
                SpreadProperties.SetWorkbookOptions.AllowCopyPasteExcelStyle.k(), false));

        // Sets the workbook's default drag-fill type to 0.
        SpreadClientInvoker.invokeSetWorkbookOptions(plugin.getClientViewProxy(), plugin.getSpreadKey(), MapInitHelper.ofMap(
                SpreadProperties.SetWorkbookOptions.defaultDragFillType.k(), 0));

        // The rebuilt model is cached so later requests work on the same sheet state.
        plugin.cacheSpreadModel(sm);
        log.infoEnd("DiAbstractMemMapSheetHandel: end");
    }

    /**
     * 清空table 插件初始化时使用
     */
    public void clearSpread() {
        SpreadClientInvoker.invokeSetSpreadJsonMethod(plugin.getClientViewProxy(), plugin.getSpreadKey(), getEmptyJson(maxrow, maxcol));
    }

    /**
     * 更新后，遍历修改内容
     *     1、使用批处理一次提交所有数值
     *     2、源目标维度、枚举列、其他列单独处理
     *
     * @param event 参数
     */
    public void beforeUpdateMulValue(NotifyEvent event) {

        // Cancels the default update so only this method writes the values. Each entry carries
        // "r", "c" and "v".
        event.setCancel(true);
        // 修改表格
        SpreadPostDataInfo data = (SpreadPostDataInfo) event.getParam();
        List<LinkedHashMap<String, Object>> value = data.getValues();
        // 为了避免循环发送请求 统一用批量接口
        SpreadEasyInvoker invoker = new SpreadEasyInvoker(plugin.getClientViewProxy(), spreadKey);
        invoker.setBatch(true);

        for (LinkedHashMap<String, Object> map : value) {

            Cell cell = getSheet().getCell((Integer) map.get("r"), (Integer) map.get("c"));
            //获取列标记
            String sign = getSignByCol((Integer) map.get("c"));
            // A null value becomes "", so later branches treat a cleared cell as empty.
            String valueString = map.get("v") == null ? "" : map.get("v").toString().trim();

            // The row is flagged before the value is checked, so even a rejected value marks the
            // row for collectDynamicObjects to revisit.
            setCellChange(cell);

            if (StringUtils.isNotEmpty(sign)) {
                //源维度、目标维度、其他列单独处理
                if (isSrcSign(sign)) {
                    cell.setValue(valueString);
                } else if (isTargetSign(sign)) {
                    targetValueChange(invoker, cell, sign, valueString);
                } else if (isEnum(sign)) {
                    enumValueChange(invoker, cell, sign, valueString);
                } else {
                    commonValueChange(invoker, cell, sign, valueString);
                }

                //当发生变化的 在分割区域时，要根据行变化其他分割区域的内容
                updateOtherCol((Integer) map.get("r"), sign, valueString, invoker);
            } else {
                //如果是序号or链接行
                cell.setValue(valueString);
            }
        }

        // Sends all queued client updates at once, then caches the model so the next request sees
        // the edits.
        invoker.startToInvoke();
        // cache sheet
        plugin.cacheSpreadModel(sm);
    }

    /**
     * 设置发生变化的内容
     *
     * @param e
     */
    public void afterUpdataValue(EventObject e) {
        // Only cells in columns that have a header sign are flagged; sequence and link columns are
        // ignored.
        Cell cell = (Cell) e.getSource();
        //更新是否变化标记 判断是不是序列列或者链接列
        Cell head = getHeader(cell.getCol());
        if (head != null) {
            setCellChange(cell);
        }
    }

    /**
     * 重新构建data
     *     1、构建表格
     *     2、查询所有数据
     *     3、如果查询数据大于现有行 补充行数
     *     4、按顺序赋值 行时先记录id和dseq，再填充行数据
     */
    private void rebuildData() {
        // 先构建sheet
        buildSheet();

        // 重构数据
        SpreadEasyInvoker invoker = new SpreadEasyInvoker(plugin.getClientViewProxy(), spreadKey);
        invoker.setBatch(true);
        String selectFiled = getSelectFiled();

        // Records are loaded for the current dimension map, narrowed by the subclass filter and
        // sorted by dseq, so rows keep their stored manual order.
        QFilter filter = new QFilter("dimmapid", "=", vo.getDimMapId()).and(getRebuildDataFilter());
        //考虑到有手动调整顺序的。还是根据dseq排序
        DynamicObject[] doc = BusinessDataServiceHelper.load(getDynamicObjectType(), selectFiled,
                new QFilter[] { filter }, "dseq");

        // 补充数据行
        if(doc!=null&&doc.length>maxrow-2){
            insertRowFromInxdex(maxrow-1, doc.length-maxrow+10);
        }
        // Data starts at row 2, below the two header rows.
        int row = 2;

        log.warn("AbstractMemMapSheetHandel: rebuilddata start");

        // 维度索引 < ID ,序号 >
        Map<Long, Integer> tarDimIndex = new HashMap<>(16);
        Map<Long, Integer> srcDimIndex = new HashMap<>(16);
        // Also rebuilds the sign maps, so the dimension-to-column lookup matches the layout
        // buildSheet just wrote.
        buildIndexMapById(tarDimIndex, srcDimIndex);

        if (doc != null && doc.length > 0) {
            for (DynamicObject obj : doc) {
                Cell cell = getSheet().getCell(row, 0);
                // The column-0 cell holds the record id and dseq; collectDynamicObjects,
                // collectNotDeleteids and dealSeq read them back at save.
                cell.setUserObject("id", obj.get("id"));
                cell.setUserObject("seq", obj.get("dseq"));
                // 给表格添加数据（可重写）
                rebuildData(row, obj, invoker, tarDimIndex, srcDimIndex);
                row++;
            }
        }

        log.warn("AbstractMemMapSheetHandel: rebuilddata end");
        // 一次执行所有命令
        invoker.startToInvoke();
    }

    /**
     *  给表格添加数据（可重写）
     *
     *     1、判断是否需要显示 生效级别、执行顺序
     *     2、分别获取目标维度序号位置，赋值给相应单元格。
     *     3、设置计算方式和权重
     *     4、分别获取源维度序号位置，结合scope转字符串赋值给相应单元格。
     *
     * @param row
     * @param rowData
     * @param invoker
     * @param tarDimIndex
     * @param srcDimIndex
     */
    protected void rebuildData(int row, DynamicObject rowData, SpreadEasyInvoker invoker, Map<Long, Integer> tarDimIndex, Map<Long, Integer> srcDimIndex) {
        // col tracks only the leading level and order columns; target pairs are placed through
        // tarDimIndex, and col is then advanced past them.
        int col = 0;
        if (showLevel()) {
            String value = rowData.getString("level");
            setValueUnChange(row, col, value);
            invoker.updataValue(row, col, value);
            col++;
        }

        if (showOrder()) {
            String value = rowData.getString("order");
            setValueUnChange(row, col, value);
            invoker.updataValue(row, col, value);
            col++;
        }

        DynamicObjectCollection tars = rowData.getDynamicObjectCollection("isgrouptargmapentry");
        for (DynamicObject tar : tars) {
            long dimensionId = tar.getLong("tardimension");
            // Each target entry's dimension must have a column in tarDimIndex; a missing key would
            // fail here on unboxing.
            int index = tarDimIndex.get(dimensionId);
            String number = tar.getString("tarmembnumber");
            String name = tar.getString("tarmembname");
            setValueUnChange(row, index, number);
            invoker.updataValue(row, index, number);
            setValueUnChange(row, index + 1, name);
            invoker.updataValue(row, index + 1, name);
        }
        // Skips the target number/name pairs. Example: level and order shown with 2 targets gives
        // col 6 for the operator and 7 for the weight.
        col += vo.getTargetPro().size() * 2;

        if (showComputeOprt()) {
            String value = rowData.getString("computeoprt");
            ComputeOprtEnum c = ComputeOprtEnum.getEnumByid(value);
            if (c != null) {
                // The model keeps the enum index while the client shows the symbol, the same split
                // enumValueChange uses.
                setValueUnChange(row, col, c.getIndex());
                invoker.updataValue(row, col, c.getSymbol());
            }
            col++;

            value = rowData.getString("weight");

            setValueUnChange(row, col, value);
            invoker.updataValue(row, col, value);
        }

        DynamicObjectCollection srcs = rowData.getDynamicObjectCollection("isgroupsrcmapentry");
        // Source entries are grouped by dimension, so a range split into several entries at save
        // time is rejoined into one cell.
        Map<Long, List<DynamicObject>> srcMap = new HashMap<>(16);
        for (DynamicObject src : srcs) {
            long dimensionId = src.getLong("srcdimension");
            srcMap.computeIfAbsent(dimensionId, l -> new ArrayList<>());
            List<DynamicObject> members = srcMap.get(dimensionId);
            members.add(src);
        }

        srcMap.forEach((dimId, v) -> {
            if (v.isEmpty()) {
                return;
            }
            // Only the first entry's name is shown; entries of one dimension share the name column
            // when saved.
            int index = srcDimIndex.get(dimId);
            String number = getSrcNumber(v);

            setValueUnChange(row, index, number);
            invoker.updataValue(row, index, number);
            String name = v.get(0).getString("srcmembname");
            setValueUnChange(row, index + 1, name);
            invoker.updataValue(row, index + 1, name);
        });
    }

    /**
     * 根据 scope 规则 返回 对应字符串
     *     1、equal 直接返回编码  否则 按 scope 拼接成 xxx(a,b) 格式
     *
     * @param members
     * @return
     */
    private String getSrcNumber(List<DynamicObject> members) {
        // Reads the scope from the first entry; handleSrcMem writes the same scope on every entry
        // of a dimension. Example: INCLUDE with A01 and A02 gives "in(A01,A02)".
        int scope = members.get(0).getInt("scope");
        StringBuilder sb = new StringBuilder();
        switch (MapScopeEnum.getEnumByindex(scope)) {
            case EQUALS:
                return members.get(0).getString("srcmembnumber");
            case RANGE:
                sb.append("between(");
                break;
            case LIKE:
                sb.append("like(");
                break;
            case INCLUDE:
                sb.append("in(");
                break;
            case NOT_EQUALS:
                sb.append("notequal(");
                break;
            case NOT_RANGE:
                sb.append("notbetween(");
                break;
            case NOT_LIKE:
                sb.append("notlike(");
                break;
            case NOT_INCLUDE:
                sb.append("notin(");
                break;
        }
        members.forEach(m -> {
            sb.append(m.getString("srcmembnumber")).append(",");
        });
        // Drops the trailing comma left by the loop before closing the parenthesis.
        sb.deleteCharAt(sb.length() - 1);
        sb.append(")");

        return sb.toString();
    }

    /**
     * 构建维度ID到列索引的映射
     *     1、初始化列标记
     *     2、目标维度、源维度分别按维度编码匹配列
     *
     */
    private void buildIndexMapById(Map<Long, Integer> tarDimIndex, Map<Long, Integer> srcDimIndex) {
        //初始化列标记
        initSignColMap();
        vo.getTargetPro().forEach(node -> {
            long dimId = node.getId();
            // Target dimension numbers come from the member cache, while source numbers are loaded
            // from the "bcm_isbaseentlist" entity.
            String dimNum = MemberReader.getDimensionNumById(dimId);

            targetSignColIndex.forEach((k, v) -> {
                String num = getDimNumberByKey(k);
                if (dimNum.equals(num)) {
                    tarDimIndex.put(dimId, v);
                }
            });
        });
        vo.getSourcePro().forEach(node -> {
            long dimId = node.getId();
            String dimNum = BusinessDataServiceHelper.loadSingleFromCache(dimId, "bcm_isbaseentlist").getString("number");

            srcSignColIndex.forEach((k, v) -> {
                String num = getDimNumberByKey(k);
                if (dimNum.equals(num)) {
                    srcDimIndex.put(dimId, v);
                }
            });
        });
    }

    /**
     * 补充行数
     *
     */
    public void insertRowFromInxdex(int row,int num){
        List<Integer> insertdata = new ArrayList<>(num);
        for(int i=0;i<num;i++){
            insertdata.add(row);
        }
        AskExcuteInfo excuteinfo = new AskExcuteInfo(0, RowColExcuteEnum.INSERTROW, insertdata);
        excuteinfo.setCon(true);
        SpreadDataModel.adjustSheet(excuteinfo, sm);
        plugin.updateRowAndCol(excuteinfo);
    }

    /**
     * 获取表结构
     *
     * @param isnew
     * @return
     */
    private DynamicObject getJsonObject(boolean isnew) {
        QFilter qf = new QFilter("dimmapid", "=", vo.getDimMapId());
        if (vo.getType() == MemAndComVO.VOEnum.C3) {
            qf.and(new QFilter("type", "=", "2"));
        } else {
            qf.and(new QFilter("type", "<>", "2"));
        }
        DynamicObject obj = BusinessDataServiceHelper.loadSingle("bcm_ismapjson", "spreadjson,data", new QFilter[] { qf });
        if (obj == null && isnew) {
            obj = BusinessDataServiceHelper.newDynamicObject("bcm_ismapjson");
            obj.set("dimmapid", vo.getDimMapId());
            if (vo.getType() == MemAndComVO.VOEnum.C3) {
                obj.set("type", "2");
            } else {
                obj.set("type", "1");
            }

        }
        return obj;
    }

    /**
     * 获取 Sheet类
     *     1、获取第一个Sheet
     *
     * @return
     */
    protected Sheet getSheet() {
        // Always the first sheet of the current model.
        return sm.getBook().getSheet(0);
    }

    /**
     * isAllNone
     *     1、判断是否所有带标记的列值都为空
     *
     * @param row
     * @return
     */
    protected boolean isAllNone(int row) {
        // A row counts as empty when every column with a header sign is empty; unmarked columns
        // such as the sequence column are ignored.
        for (int col = 0; col < getSheet().getMaxColumnCount(); col++) {
            String sign = getSignByCol(col);
            if (sign == null) {
                continue;
            }
            Cell cell = getSheet().getCell(row, col);
            if (!cellIsNull(cell)) {
                return false;
            }
        }
        return true;
    }

    /**
     * 判断源目标维行是否为空
     *     1、依次遍历该行，
     *     2、该列为空  跳过
     *     3、该列非源或目标 跳过
     *     4、判断列值是否为空
     *
     * @param row
     * @return
     */
    protected boolean srcTargetAllNone(int row) {
        // Same check as isAllNone, limited to source and target columns; updateOtherCol uses it to
        // clear or default the dependent columns.
        for (int col = 0; col < getSheet().getMaxColumnCount(); col++) {
            String sign = getSignByCol(col);
            if (sign == null || (!isSrcSign(sign) && !isTargetSign(sign))) {
                continue;
            }
            Cell cell = getSheet().getCell(row, col);
            if (!cellIsNull(cell)) {
                return false;
            }
        }
        return true;
    }

    /**
     * 收集待保存的数据
     * @param cells 收集有效行的序号单元格
     * @return 新增行与修改行
     */
    public Pair<Map<Long, DynamicObject>, List<DynamicObject>> collectDynamicObjects(List<Cell> cells) {
        // Sorts rows by their column-0 flags. Every non-empty row's column-0 cell goes into cells
        // in sheet order, which dealSeq relies on. Changed rows without an id become inserts;
        // changed rows with an id become updates.
        List<DynamicObject> updateRow = new ArrayList<>();
        Map<Integer, Object> editids = new HashMap<>();
        Map<Long, DynamicObject> insertRow = new HashMap<>(16);
        // 所属方案
        DynamicObject sc = BusinessDataServiceHelper.loadSingleFromCache("bcm_isdimmap", "scheme.id", new QFilter[] {
                new QFilter("id", "=", vo.getDimMapId()) });
        // The scheme id is read from the dimension map and written on every new record.
        long scheme = sc.getLong("scheme.id");

        for (int row = 2; row < getSheet().getMaxRowCount(); row++) {

            Cell cell = getSheet().getCell(row, 0);

            boolean isAllNone = isAllNone(row);

            // Unchanged rows are not rewritten but are still added to cells, so dealSeq can shift
            // their sequence when rows are inserted above.
            if (cell.getUserObject("ischange") == null) {
                // 未修改，数据不为空
                if (!isAllNone) {
                    cells.add(cell);
                }
                continue;
            }

            Object id = cell.getUserObject("id");
            // A changed row with no id is new; if it has been emptied it is dropped and its flag
            // removed.
            if (id == null) {
                if (isAllNone) {
                    cell.removeUserObject("ischange");
                    continue;
                }
                DynamicObject object = packDynamicObject(row);
                // New records get a generated global id here, so the insert map can be keyed by id
                // before saving.
                id = GlobalIdUtil.genGlobalLongId();

                object.set("schemeid", scheme);
                object.set("dimmapid", vo.getDimMapId());
                object.set("id", id);
                // 设置创建时间、人员
                setCreateTimeAndUser(object);
                setModifyTimeAndUser(object);
                insertRow.put((Long) id, object);
                // The id is written back and marked "isnew", so a later save updates the row
                // instead of inserting it again, and dealSeq can spot inserted rows.
                cell.setUserObject("id", id);
                cell.setUserObject("isnew", true);
            } else {
                // Removing the id from an emptied existing row leaves it out of
                // collectNotDeleteids, so saveData deletes its record.
                if (isAllNone) {
                    cell.removeUserObject("id");
                    cell.removeUserObject("ischange");
                    continue;
                }
                editids.put(row, id);
            }
            cell.removeUserObject("ischange");

            cells.add(cell);
        }
        if (editids.size() > 0) {
            // All edited records are loaded in one batch and matched back to their rows by id.
            DynamicObject[] docs = BusinessDataServiceHelper.load(editids.values().toArray(),
                    BusinessDataServiceHelper.newDynamicObject(getDynamicObjectType()).getDynamicObjectType());
            Map<Object, DynamicObject> col = resultToMap(docs);

            for (Map.Entry<Integer, Object> v : editids.entrySet()) {
                DynamicObject object = updateDynamicObject(v.getKey(), col.get(v.getValue()));
                // 设置修改人，时间
                setModifyTimeAndUser(object);
                updateRow.add(object);
            }
        }
        // p1 holds inserts keyed by the new id; p2 holds updated records.
        return Pair.onePair(insertRow, updateRow);
    }

    private Map<Object, DynamicObject> resultToMap(DynamicObject[] objects) {
        Map<Object, DynamicObject> map = new HashMap<>(16);
        for (DynamicObject ob : objects) {
            map.put(ob.get("id"), ob);
        }
        return map;
    }

    /**
     * 设置创建人、创建时间
     *
     * @param object
     */
    protected void setCreateTimeAndUser(DynamicObject object) {
        object.set("creator", RequestContext.get().getUserId());
        object.set("createtime", TimeServiceHelper.now());
    }

    /**
     * 设置修改人、修改时间
     *
     * @param object
     */
    protected void setModifyTimeAndUser(DynamicObject object) {
        object.set("modifier", RequestContext.get().getUserId());
        object.set("modifytime", TimeServiceHelper.now());
    }

    /**
     * 创建空表格模板json
     *
     * @return
     */
    protected String getEmptyJson(int maxrow, int maxcol) {
        // Minimal sheet JSON with only row and column counts. Example: 2000 and 20 give rowCount
        // "2000" and columnCount "20".
        return "{\"version\":\"10.0.1\",\"sheets\":{\"sheet1\":{\"name\":\"sheet1\",\"rowCount\":\"" + maxrow + "\",\"columnCount\":\"" + maxcol + "\"}}}";
    }

    /**
     * getStyleMap
     *     1、构建单元格样式
     *
     * @param setFrame
     * @return
     */
    protected Map<String, Object> getStyleMap(boolean setFrame) {
        // Grey background with horizontal and vertical alignment set to 1; setFrame adds a thin
        // black border entry under the "bl" key.
        Map<String, Object> styleMap = new HashMap<>();
        styleMap.put(SpreadProperties.SetCellStyleMethod.BACKCOLOR.k(), "#b2b2b2");

        if (setFrame) {
            Map<String, Object> styleMap0 = new HashMap<>();
            styleMap0.put("bls", new String[] { "thin" });
            styleMap0.put("blc", new String[] { "#000000" });
            styleMap.put("bl", styleMap0);
        }

        styleMap.put(SpreadProperties.SetCellStyleMethod.HORIZONTALALIGN.k(), 1);
        styleMap.put(SpreadProperties.SetCellStyleMethod.DIRECTIONALIGN.k(), 1);
        return styleMap;
    }

    protected Object getSSid() {
        // Needs a scheme on the form model; returns null when the scheme has no "isscheme"
        // reference.
        DynamicObject scheme = (DynamicObject) plugin.getView().getModel().getValue("scheme");
        DynamicObject oriSys = scheme.getDynamicObject("isscheme");
        return oriSys == null ? null : oriSys.get("id");
    }

    /**
     * 设置单元格值，不标记变化
     * @param row
     * @param col
     * @param value
     */
    protected void setValueUnChange(int row, int col, Object value) {
        // Clears the change flag after setting the value, so values loaded from storage are not
        // treated as user edits at save.
        Cell cell = getSheet().getCell(row, col);
        cell.setValue(value);
        cell.setChangeVal(false);
    }

    public final IFormView getView() {
        return plugin.getView();
    }

    protected boolean isEnum(String sign) {
        return sign.startsWith("_enum_");
    }

    /**
     * Maps a typed symbol to its enum; the model stores the index and the client shows the symbol.
     * An unknown symbol, or any enum sign other than computeoprt, clears both.
     */
    protected void enumValueChange(SpreadEasyInvoker invoker, Cell cell, String sign, String value) {
        String index = null;
        String name = null;
        if ("_enum_computeoprt".equals(sign)) {
            ComputeOprtEnum c = ComputeOprtEnum.getEnumBySymbol(value);
            if (c != null) {
                index = c.getIndex();
                name = c.getSymbol();
            }
        }
        invoker.updataValue(cell.getRow(), cell.getCol(), name);
        cell.setValue(index);
    }

    /**
     * 设置目标维度列值变更
     *      1、校验是否为特殊符号（*、IGNORE、MyCompany维度的$ECur），是则转大写
     *      2、判断是否输入了有效的目标维度 成员编码
     *      3、输入无效成员编码提示  清空内容
     *      4、有效编码赋值给目标列，并将名称赋值给下一列
     *
     * @param invoker
     * @param cell
     * @param sign
     * @param value
     */
    protected void targetValueChange(SpreadEasyInvoker invoker, Cell cell, String sign, String value){
        // Special values are upper-cased into both the member and name cells, so "ignore" becomes
        // "IGNORE" and "$ECur" is stored as "$ECUR".
        String dimNumber = getDimNumberByKey(sign);
        if (isSpecialNumber(value, dimNumber)) {
            cell.setValue(value.toUpperCase(Locale.ENGLISH));
            getSheet().getCell(cell.getRow(), cell.getCol() + 1).setValue(value.toUpperCase(Locale.ENGLISH).trim());
            invoker.updataValue(cell.getRow(), cell.getCol() + 1, value.toUpperCase(Locale.ENGLISH).trim());
            invoker.updataValue(cell.getRow(), cell.getCol(), value.toUpperCase(Locale.ENGLISH).trim());
        } else {
            // Other values are looked up by number in the current model's dimension; a match fills
            // the name column from the member.
            IDNumberTreeNode node = MemberReader.findMemberByNumber(plugin.getModelNumber(), dimNumber, value);
            if (!IDNumberTreeNode.NotFoundTreeNode.equals(node)) {
                cell.setValue(value);
                invoker.updataValue(cell.getRow(), cell.getCol(), value);
                getSheet().getCell(cell.getRow(), cell.getCol() + 1).setValue(node.getName());
                invoker.updataValue(cell.getRow(), cell.getCol() + 1, node.getName());
            } else {
                cell.setValue(null);
                invoker.updataValue(cell.getRow(), cell.getCol(), null);
                invoker.updataValue(cell.getRow(), cell.getCol() + 1, null);
                // Clearing a cell with empty input shows no message; only a non-empty unknown
                // number does.
                if (StringUtils.isNotEmpty(value)) {
                    plugin.getView().showTipNotification(
                            ResManager.loadKDString("录入的目标系统成员在当前体系维度中不存在，已清除。",
                                    "SingleMemMapSheetHandel_21", "fi-bcm-formplugin"));
                }
            }
        }
    }

    /**
     * 判断特殊符号
     * @param value
     * @param dimNumber
     * @return
     */
    protected boolean isSpecialNumber(String value, String dimNumber) {
        // "*" must match exactly and IGNORE matches in any case; "$ECur" counts only with this
        // exact casing and only for the MyCompany dimension.
        return ALL.equals(value) || "IGNORE".equalsIgnoreCase(value) || ("$ECur".equals(value) && "MyCompany".equals(dimNumber));
    }

    /**
     * 通用的值变化，包括其他列
     *     1、为空 置空直接返回
     *     2、执行顺序 > 0
     *     3、权重转为double
     *
     * @param invoker
     * @param cell
     * @param sign
     * @param value
     */
    private void commonValueChange(SpreadEasyInvoker invoker, Cell cell, String sign, String value)  {
        // Empty input clears the cell for any sign before the order and weight rules run.
        if (StringUtils.isEmpty(value)) {
            cell.setValue(null);
            invoker.updataValue(cell.getRow(), cell.getCol(), null);
            return;
        }
        if ("order".equals(sign)) {
            try {
                // Example: "3" is kept, while "0" and "-2" fail the positive check and "1.5" fails
                // parsing; both failures clear the cell and show the same tip.
                int order = Integer.parseInt(value);
                if (order > 0) {
                    cell.setValue(order);
                } else {
                    cell.setValue(null);
                    invoker.updataValue(cell.getRow(), cell.getCol(), null);
                    plugin.getView().showTipNotification(
                            ResManager.loadKDString("执行顺序只能录入正整数。",
                                    "DiAbstractMemMapSheetHandel_5",
                                    "fi-bcm-formplugin"));
                }
            } catch (Exception e) {
                cell.setValue(null);
                invoker.updataValue(cell.getRow(), cell.getCol(), null);
                plugin.getView().showTipNotification(
                        ResManager.loadKDString("执行顺序只能录入正整数。",
                                "DiAbstractMemMapSheetHandel_5",
                                "fi-bcm-formplugin"));
            }
        } else if ("weight".equals(sign)) {
            // Example: "12345678901234567890.123456" has precision 26, so its plain string is cut
            // to its first 23 characters, "12345678901234567890.12"; scale 2 then needs no
            // rounding. "0.123456789012345" keeps precision but is cut down to 0.1234567890.
            try {
                BigDecimal weight = new BigDecimal(value);
                weight = weight.stripTrailingZeros();
                // 保留23位有效数字
                if (weight.precision() > 23) {
                    weight = new BigDecimal(weight.toPlainString().substring(0, 23));
                }
                // 保留10位小数
                if (weight.scale() > 10) {
                    weight = weight.setScale(10, RoundingMode.DOWN);
                }
                // The model stores a double, while the client shows the exact plain-string form.
                cell.setValue(weight.doubleValue());
                invoker.updataValue(cell.getRow(), cell.getCol(), weight.toPlainString());
            } catch (Exception e) {
                cell.setValue(null);
                invoker.updataValue(cell.getRow(), cell.getCol(), null);
                plugin.getView().showTipNotification(
                        ResManager.loadKDString("权重只能录入数值。",
                                "DiAbstractMemMapSheetHandel_4", "fi-bcm-formplugin"));
            }
        }
    }

    /**
     * 更新其他列
     *     1、行保持一致性
     *     2、行为空 并且其他列行值不为空 置空其他列
     *     2、目标源列不为空 并且 某列值为空 填充默认值
     *
     * @param row
     * @param sign
     * @param value
     * @param invoker
     */
    protected void updateOtherCol(int row, String sign, String value, SpreadEasyInvoker invoker) {
        // Only member edits affect dependent columns. Example: clearing the last member of a row
        // clears order, operator and weight; entering the first member defaults the operator to
        // PLUS and the weight to 1.
        if (isSrcSign(sign) || isTargetSign(sign)) {
            if (showOrder() && srcTargetAllNone(row)) {
                Cell order = getSheet().getCell(row, getOtherColByEntity("order"));
                order.setValue(null);
                invoker.updataValue(order.getRow(), order.getCol(), null);
            }
            if (showComputeOprt()) {
                Cell opp = getSheet().getCell(row, getOtherColByEntity("_enum_computeoprt"));
                Cell weight = getSheet().getCell(row, getOtherColByEntity("weight"));
                if (srcTargetAllNone(row)) {
                    opp.setValue(null);
                    invoker.updataValue(opp.getRow(), opp.getCol(), null);
                    weight.setValue(null);
                    invoker.updataValue(weight.getRow(), weight.getCol(), null);
                } else {
                    if (opp.getValue() == null || StringUtils.isEmpty(opp.getValue().toString().trim())) {
                        opp.setValue(ComputeOprtEnum.PLUS.getIndex());
                        invoker.updataValue(opp.getRow(), opp.getCol(), ComputeOprtEnum.PLUS.getSymbol());
                    }

                    if (weight.getValue() == null || StringUtils.isEmpty(weight.getValue().toString().trim())) {
                        weight.setValue(1);
                        invoker.updataValue(weight.getRow(), weight.getCol(), 1);
                    }
                }
            }
        }
    }

    /**
     * 获取维度编码
     *
     * @param key
     * @return
     */
    protected String getDimNumberByKey(String key) {
        // Example: "entity!Account" gives "Account"; a key without "!" is returned unchanged.
        if (key.contains("!")) {
            return key.split("!")[1];
        } else {
            return key;
        }
    }

    /**
     * 获取列的表头单元格（带实体标记）
     *
     * @param col
     * @return
     */
    protected Cell getHeader(int col) {
        // Scans downward from row 1 and returns the first cell carrying a sign, or null for
        // sequence and link columns; the local maxrow shadows the field.
        int maxrow = getSheet().getMaxRowCount();
        for (int i = 1; i < maxrow; i++) {
            Cell cell = getSheet().getCell(i, col);
            if (cell.getUserObject("entitysign") != null) {
                return cell;
            }
        }
        return null;
    }

    /**
     * 标记单元格及所在行发生变化
     *
     * @param cell
     */
    protected void setCellChange(Cell cell) {
        // The column-0 flag is what collectDynamicObjects checks; the sheet-level "change" flag is
        // removed by actionSave after collection.
        cell.setChangeVal(true);
        Cell seqCell = getSheet().getCell(cell.getRow(), 0);
        seqCell.setUserObject("ischange", true);
        getSheet().putUserObject("change", true);
    }

    /**
     * actionSave
     *     1、校验数据
     *     2、收集数据
     *     3、简化模型
     *     4、处理值
     *     5、保存数据
     *     6、日志记录
     *     7、异常处理
     *     8、性能测试，时间打印
     *
     */
    public void actionSave() {
        try {
            log.startWatch();
            Map<String, Integer> maxOrderMap = new HashMap<>(16);
            //初始化列标记
            initSignColMap();
            //检查
            checkBeforeSave(maxOrderMap);
            //填充内容
            fillData(maxOrderMap);
            log.info("DiAbstractMemMapSheetHandel checkData " + plugin.getMemAndComVO().getDimMapId());

            List<Cell> cells = new ArrayList<>();
            final Pair<Map<Long, DynamicObject>, List<DynamicObject>> datas = collectDynamicObjects(cells);
            List<Object> notDeleteId = collectNotDeleteids();

            simpleModel();
            if (getSheet().getUserObject() != null) {
                getSheet().getUserObject().remove("change");
            }

            Map<Integer, List<Object>> updateRowSeq = dealSeq(cells, datas.p1);
            log.info("DiAbstractMemMapSheetHandel collectData " + plugin.getMemAndComVO().getDimMapId());

            List<DynamicObject> need2Save = datas.p2;
            // Inserts are appended to the update list, so both are saved in one call.
            need2Save.addAll(datas.p1.values());
            saveData(need2Save, notDeleteId, updateRowSeq);

            //添加日志
            writeSaveSuccessLog();
            plugin.getView().showSuccessNotification(
                    ResManager.loadKDString("保存成功。", "AbstractMemMapSheetHandel_2", "fi-bcm-formplugin"));
            // cache sheet
            plugin.cacheSpreadModel(sm);
            log.infoEnd("DiAbstractMemMapSheetHandel saveData " + plugin.getMemAndComVO().getDimMapId());
        } catch (KDBizException e) {
            getView().showTipNotification(e.getMessage());
        }
    }

    /**
     * 收集非删除id
     *
     * @return
     */
    private List<Object> collectNotDeleteids() {
        // Includes ids just assigned to new rows, so saveData's delete never removes the records
        // it is about to save.
        List<Object> nodeleteid = new ArrayList<>();
        for (int row = 2; row < getSheet().getMaxRowCount(); row++) {
            Cell cell = getSheet().getCell(row, 0);

            Object id = cell.getUserObject("id");
            if (id != null) {
                nodeleteid.add(id);
            }
        }
        return nodeleteid;
    }

    private void saveData(List<DynamicObject> need2Save, List<Object> notDeleteId, Map<Integer, List<Object>> updateRowSeq) {
        // Runs delete, save and sequence shifting in one transaction; any failure marks it for
        // rollback and is rethrown as KDBizException with the original message.
        try (TXHandle tx = TX.required(this.getClass().getName())) {
            try {
                QFilter notid = new QFilter("id", "not in", notDeleteId);
                QFilter dimmap = new QFilter("dimmapid", "=", vo.getDimMapId());
                // Deletion is limited by srctype to match the VO type: C1 and C2 use "1" and C3
                // uses "2", so other map kinds of the same dimension map survive.
                if(vo.getType() == MemAndComVO.VOEnum.C1 || vo.getType() == MemAndComVO.VOEnum.C2){
                    dimmap.and(new QFilter("srctype", "=", "1"));
                }else if(vo.getType() == MemAndComVO.VOEnum.C3){
                    dimmap.and(new QFilter("srctype", "=", "2"));
                }
                DeleteServiceHelper.delete(getDynamicObjectType(), new QFilter[] { notid, dimmap });

                SaveServiceHelper.save(need2Save.toArray(new DynamicObject[0]));
                updateSeq(updateRowSeq);
            } catch (Throwable e) {
                tx.markRollback();
                throw new KDBizException(e.getMessage());
            }
        }
    }

    /**
     * 简化模型
     *     1、未修改的数据行清除维度标记及变化状态
     *
     */
    protected void simpleModel() {
        // Rows whose column-0 cell still has a change flag or a header sign are left alone; all
        // other rows lose their dimension flags and change state.
        for (int row = 0; row < getSheet().getMaxRowCount(); row++) {
            Cell seqCell = getSheet().getCell(row, 0);
            if (seqCell.getUserObject("ischange") != null || seqCell.getUserObject("entitysign") != null) {
                continue;
            }
            for (int col = 0; col < getSheet().getMaxColumnCount(); col++) {
                Cell cell = getSheet().getCell(row, col);
                cell.removeUserObject("KEY_DIM_FLAG");
                cell.setChangeVal(false);
            }
        }
    }

    /**
     * 处理序号
     *     1、新增行顺延前一行序号，其后已有行的序号按新增行数后移
     *
     * @param cells
     * @param insertRow
     * @return
     */
    protected Map<Integer, List<Object>> dealSeq(List<Cell> cells, Map<Long, DynamicObject> insertRow) {
        // Example with old seqs 1,2,3 and new rows after 1 and after 2: 1 stays 1, new gets 2, old
        // 2 becomes 3 with shift 1, new gets 4, old 3 becomes 5 with shift 2. The result is
        // {1:[id],2:[id]}.
        int insertRowNum = 0;
        int preSeq = 0;
        Map<Integer, List<Object>> updateRowSeq = new HashMap<>(16);
        for (Cell cell : cells) {
            Long id = (Long) cell.getUserObject("id");
            int seq;
            // Rows that lack the flag default to false, so only rows collected as new get new
            // sequences.
            if ((boolean) cell.getUserObject("isnew", false)) {
                seq = preSeq + 1;
                DynamicObject row = insertRow.get(id);
                if (row != null) {
                    row.set("dseq", seq);
                }
                insertRowNum++;
                preSeq = seq;
            } else {
                if (insertRowNum != 0) {
                    updateRowSeq.computeIfAbsent(insertRowNum, l -> new ArrayList<>());
                    List<Object> ids = updateRowSeq.get(insertRowNum);
                    ids.add(id);
                }
                // Existing rows must carry "seq", which rebuildData and earlier dealSeq runs set;
                // they shift by the number of rows inserted above them.
                seq = (int) cell.getUserObject("seq") + insertRowNum;
                preSeq = seq;
            }
            cell.removeUserObject("isnew");
            cell.setUserObject("seq", seq);
        }
        return updateRowSeq;
    }

    /**
     * Issues one SQL update per shift amount on the fseq column. Example: {1:[a],2:[b]} adds 1 to
     * record a and 2 to record b.
     */
    private void updateSeq(Map<Integer, List<Object>> updateRowSeq) {
        updateRowSeq.forEach((k, v) -> {
            SqlBuilder sql = new SqlBuilder();
            sql.append("update t_bcm_isgroupmap set fseq = fseq + ? where", k);
            sql.appendIn("fid", v);
            DB.execute(BCMConstant.DBROUTE, sql);
        });
    }

    /**
     * Recomputes fseq for all rows of this dimension map as level*10000+order. Example: level 1000
     * and order 3 give 10000003.
     */
    public void resetSeq() {
        SqlBuilder sql = new SqlBuilder();
        sql.append("update t_bcm_isgroupmap set fseq = flevel * 10000 + forder where fdimmapid = ?", vo.getDimMapId());
        DB.execute(BCMConstant.DBROUTE, sql);
    }

    /**
     * 添加日志
     *
     */
    protected void writeSaveSuccessLog() {
        // The log text names the scheme and the focused tree node; if the tree or its focus is
        // missing, the null pointer is caught and a fixed node name is used.
        DynamicObject scheme = (DynamicObject) plugin.getView().getModel().getValue("scheme");
        String schemeName = String.format(ResManager.loadKDString("集成方案%s", "AbstractMemMapSheetHandel_8", "fi-bcm-formplugin"),
                scheme.getString("number"));

        TreeView tree = (TreeView) plugin.getView().getControl(TREEVIEW);
        String nodeName;
        try {
            nodeName = tree.getTreeState().getFocusNode().get("text").toString();
        } catch (NullPointerException e) {
            nodeName = ResManager.loadKDString("成员映射", "AbstractMemMapSheetHandel_3", "fi-bcm-formplugin");
        }

        String description = String.format(ResManager.loadKDString("%1$s，%2$s保存成功。",
                "AbstractMemMapSheetHandel_12", "fi-bcm-formplugin"), schemeName, nodeName);

        plugin.writeLog(getOperationSave(), description);
    }

    /**
     * 保存成员映射
     *
     * @return
     */
    private String getOperationSave() {
        return ResManager.loadKDString("保存成员映射", "AbstractMemMapSheetHandel_9", "fi-bcm-formplugin");
    }

    /**
     * 构建列实体关键字
     * @param entity
     * @param dimNum
     * @return
     */
    protected String buildColEntityKey(String entity, String dimNum) {
        // Header signs for dimension columns use this "entity!dimNumber" form, which
        // getDimNumberByKey splits again.
        return entity + "!" + dimNum;
    }

    protected String buildEntityNameByNode(MemAndComVO.Node node) {
        return buildColEntityKey(node.getEntityName(), node.getNumber());
    }

    /**
     * 获取实体所在列标记
     *     1、如果不存在  根据col获取实体标记，
     *
     * @param col
     * @return
     */
    protected String getSignByCol(int col) {
        // Each column is resolved once; later calls, including null results for unmarked columns,
        // come from the cache without scanning rows.
        if (colSignIndex == null) {
            colSignIndex = new HashMap<>();
        }
        if (!colSignIndex.containsKey(col)) {
            Cell head = getHeader(col);
            if (head != null) {
                colSignIndex.put(col, head.getUserObject("entitysign").toString());
            } else {
                colSignIndex.put(col, null);
            }
        }
        return colSignIndex.get(col);
    }

    protected int getFirstSrcCol() {
        // Returns -1 when nothing is cached, in which case initSignColMap treats every "!" column
        // as a target column.
        String firstSrc = plugin.getPageCache().get("firstsrc");
        if (firstSrc == null) {
            return -1;
        }
        return Integer.parseInt(firstSrc);
    }

    protected void cacheFirstSrcCol(int col) {
        plugin.getPageCache().put("firstsrc", "" + col);
    }

    /**
     * 初始化列索引
     *     1、初始化三个map：源维度列索引、目标维度列索引、其他列索引
     *     2、获取每一列，如果不包含！ 是其他列  否则就是源、目标维度列索引
     *     3、取第一个 源维度列  用于区分 目标还是源维度列。
     *
     */
    public void initSignColMap() {
        // Reads signs from row 1 only. Signs with "!" are dimension columns: those left of the
        // cached first source column are targets and the rest are sources. Other signs go to the
        // "other" map.
        srcSignColIndex = new HashMap<>();
        targetSignColIndex = new HashMap<>();
        otherSignColIndex = new HashMap<>();
        int maxcol = getSheet().getMaxColumnCount();
        for (int col = 0; col < maxcol; col++) {
            Cell cell = getSheet().getCell(1, col);
            if (cell.getUserObject("entitysign") != null) {
                String sign = cell.getUserObject("entitysign").toString();

                if (sign.contains("!")) {
                    int firstSrcCol = getFirstSrcCol();
                    if (firstSrcCol == -1 || col < firstSrcCol) {
                        targetSignColIndex.put(sign, col);
                    } else {
                        srcSignColIndex.put(sign, col);
                    }
                } else {
                    otherSignColIndex.put(sign, col);
                }
            }
        }
    }

    /**
     * Returns -1 when the sign has no column, and builds the maps on first use.
     */
    protected int getSrcColByEntity(String entity, String dimNum) {
        String entitySign = getEntitySign(entity, dimNum);
        if (srcSignColIndex == null) {
            initSignColMap();
        }
        Integer col = srcSignColIndex.get(entitySign);

        return col == null ? -1 : col;
    }

    protected int getTargetColByEntity(String entity, String dimNum) {
        String entitySign = getEntitySign(entity, dimNum);
        if (targetSignColIndex == null) {
            initSignColMap();
        }
        Integer col = targetSignColIndex.get(entitySign);

        return col == null ? -1 : col;
    }

    private boolean isTargetSign(String sign) {
        if (targetSignColIndex == null) {
            initSignColMap();
        }
        return targetSignColIndex.containsKey(sign);
    }

    private boolean isSrcSign(String sign) {
        if (srcSignColIndex == null) {
            initSignColMap();
        }
        return srcSignColIndex.containsKey(sign);
    }

    /**
     * get other 列索引
     *
     * @param entity
     * @return
     */
    protected int getOtherColByEntity(String entity) {
        String entitySign = getEntitySign(entity, null);
        if (otherSignColIndex == null) {
            initSignColMap();
        }
        Integer col = otherSignColIndex.get(entitySign);

        return col == null ? -1 : col;
    }

    /**
     * With dimNum the key becomes "entity!dimNum"; without it, the entity's dimension number is
     * looked up and joined only when non-empty, otherwise the entity is returned unchanged.
     */
    private String getEntitySign(String entity, String dimNum) {
        if (dimNum != null) {
            entity = buildColEntityKey(entity, dimNum);
        } else {
            String number = DimEntityNumEnum.getNumberByEntieyNum(entity);
            if (StringUtils.isNotEmpty(number)) {
                entity = buildColEntityKey(entity, number);
            }
        }

        return entity;
    }

    /**
     * 判断是否需要计算方式和权重
     * 思路：只要目标维度中有会计科目维度就显示。
     *
     * @return 否 是
     */
    protected boolean showComputeOprt() {
        // True as soon as any target dimension number is "Account"; this decides whether operator
        // and weight are shown, loaded and defaulted.
        for (MemAndComVO.Node node : vo.getTargetPro()) {
            if ("Account".equals(node.getNumber())) {
                return true;
            }
        }
        return false;
    }

    /**
     * 判断单元格是否为空
     *     1、null or 值为空
     *
     * @param cell
     * @return
     */
    protected boolean cellIsNull(Cell cell) {
        // Whitespace-only values count as non-empty, since the value is not trimmed here.
        return cell.getValue() == null || StringUtils.isEmpty(cell.getValue().toString());
    }

    /**
     * 枚举列的下拉数据
     *
     * @param args 选中事件
     */
    public void spreadF7LookUpData(LookUpDataArgs args) {
        // Only columns whose sign starts with "_enum_" get dropdown data.
        String sign = getSignByCol(args.getC());
        if (StringUtils.isNotEmpty(sign) && sign.startsWith("_enum_")) {
            setEnumValues(args, sign);
        }
    }

    /**
     * Each option is [index, number, symbol]; enum signs other than computeoprt send an empty
     * list.
     */
    protected void setEnumValues(LookUpDataArgs args, String sign) {
        Map<String, Object> data = new HashMap<>();
        List<Object> arrs = new ArrayList<>();
        if ("_enum_computeoprt".equals(sign)) {
            for (ComputeOprtEnum co : ComputeOprtEnum.values()) {
                List<Object> arr = new ArrayList<>();
                arr.add(co.getIndex());
                arr.add(co.getNumber());
                arr.add(co.getSymbol());
                arrs.add(arr);
            }
        }
        data.put("data", arrs);
        data.put("r", args.getR());
        data.put("c", args.getC());
        plugin.getClientViewProxy().invokeControlMethod(spreadKey, "setLookupData", new Object[]{data});
    }

    /**
     * The client shows the chosen name while the model stores its id; the row is flagged so the
     * next save picks it up.
     */
    public void setSpreadF7Item(F7ItemFillBackArgs arg) {
        //修改表格
        SpreadEasyInvoker invoker = new SpreadEasyInvoker(plugin.getClientViewProxy(), spreadKey);
        Cell cell = getSheet().getCell(arg.getR(), arg.getC());
        invoker.updataValue(arg.getR(), arg.getC(), arg.getName());
        cell.setValue(arg.getId());
        setCellChange(cell);
        invoker.startToInvoke();
        // cache sheet
        plugin.cacheSpreadModel(sm);
    }

    /**
     * DynamicObject 封装
     *
     * @param row
     * @return
     */
    protected DynamicObject packDynamicObject(int row) {
        return getDynamicObject(row, null);
    }

    protected DynamicObject updateDynamicObject(int row, DynamicObject oldValue) {
        return getDynamicObject(row, oldValue);
    }

    /**
     * getDynamicObject
     *     1、isgroup表 依次设置公共参数、目标、源
     *
     * @param row
     * @param object 已有数据，为空时新建
     * @return
     */
    protected DynamicObject getDynamicObject(int row, DynamicObject object) {
        // Every record built here gets isdyna 0 and srctype "1", then common fields, targets and
        // sources are applied in that order.
        boolean isNew = false;
        if (object == null) {
            isNew = true;
            object = BusinessDataServiceHelper.newDynamicObject(getDynamicObjectType());
        }
        object.set("isdyna", 0);
        //单体映射
        object.set("srctype", "1");

        // 设置level\order\计算方式\权重
        handleCommon(row, object);

        // 设置目标
        handleTarMem(row, object, isNew);

        // 设置源
        handleSrcMem(row, object, isNew);

        return object;
    }

    /**
     * 处理 公共设置
     *     1、优先级
     *     2、执行顺序
     *     3、计算方式和权重
     *
     * @param row
     * @param object
     */
    private void handleCommon(int row, DynamicObject object) {
        // Defaults when columns are absent: level 1000, order 1, and computeoprt 1 with the weight
        // left unset; the weight column is read only when an operator column exists.
        int priorityCol = getOtherColByEntity("priority");
        if (priorityCol == -1) {
            // 默认值 1000
            object.set("level", EQUAL_LEVEL);
        } else {
            Cell priorityCell = getSheet().getCell(row, priorityCol);
            object.set("level", priorityCell.getValue());
        }

        int orderCol = getOtherColByEntity("order");
        if (orderCol == -1) {
            object.set("order", 1);
        } else {
            Cell orderCell = getSheet().getCell(row, orderCol);
            object.set("order", orderCell.getValue());
        }

        int oprtCol = getOtherColByEntity("_enum_computeoprt");
        if (oprtCol == -1) {
            object.set("computeoprt", 1);
        } else {
            Cell oprtCell = getSheet().getCell(row, oprtCol);
            object.set("computeoprt", oprtCell.getValue());

            int weightCol = getOtherColByEntity("weight");
            Cell weightCell = getSheet().getCell(row, weightCol);
            object.set("weight", weightCell.getValue());
        }
    }

    /**
     * 目标数据录入
     *     1、目标维度的顺序即索引，
     *     2、新数据 new 分录  否则取已有分录赋值
     *     3、设置目标维度信息（目标维度、目标成员编码、目标成员名称、目标成员）
     *     4、删除值为空的维度设置
     *
     */
    private void handleTarMem(int row, DynamicObject object, boolean isNew) {
        // Entries are matched by target dimension id; seq counts only the non-empty dimensions, in
        // target list order.
        DynamicObjectCollection isgrouptargmapentry = object.getDynamicObjectCollection("isgrouptargmapentry");
        int i = 0;
        for (MemAndComVO.Node node : vo.getTargetPro()) {
            // 每一个维度的标题位置
            int col = getTargetColByEntity(buildEntityNameByNode(node), null);
            Cell cell = getSheet().getCell(row, col);
            // Target cells must hold String values; an empty cell removes that dimension's entry,
            // and when none exists, getOldEntry adds one only for it to be removed again.
            if (cell.getValue() == null || StringUtils.isEmpty((String) cell.getValue())) {
                // 取掉此维度
                DynamicObject entry = getOldEntry(isgrouptargmapentry, "tardimension", node.getId());
                isgrouptargmapentry.remove(entry);
                continue;
            }
            DynamicObject entry;
            if (isNew) {
                entry = isgrouptargmapentry.addNew();
            } else {
                entry = getOldEntry(isgrouptargmapentry, "tardimension", node.getId());
            }
            entry.set("tardimension", node.getId());
            entry.set("tarmembnumber", cell.getValue());

            cell = getSheet().getCell(row, col + 1);
            entry.set("tarmembname", cell.getValue());
            // Only the number and name are stored; the member reference is always cleared.
            entry.set("tarmember", null);
            entry.set("seq", i);
            i++;
        }
    }

    /**
     * Returns the first entry whose key equals id, or appends and returns a new one.
     */
    protected DynamicObject getOldEntry(DynamicObjectCollection col, String key, long id) {
        for (DynamicObject object : col) {
            if (object.getLong(key) == id) {
                return object;
            }
        }

        // 未找到则新增一条
        return col.addNew();
    }

    /**
     * 源数据录入
     *     1、名称 编码 源维度
     *     2、已有数据先删除此维度的源分录再重新赋值
     *     3、按 scope 拆分成多条分录
     *
     * @param row
     * @param object
     * @param isNew
     */
    private void handleSrcMem(int row, DynamicObject object, boolean isNew) {
        // Existing records drop every entry of a dimension before rebuilding it, while new records
        // start empty. seq runs on across all source dimensions.
        DynamicObjectCollection isgroupsrcmapentry = object.getDynamicObjectCollection("isgroupsrcmapentry");
        int seq = 0;
        for (MemAndComVO.Node node : vo.getSourcePro()) {
            // 这个可以确定源维度的位置
            int col = getSrcColByEntity(buildEntityNameByNode(node), null);
            Cell cell = getSheet().getCell(row, col);

            if (!isNew) {
                // 删除此维度下的内容
                deleteAllOldEntry(isgroupsrcmapentry, "srcdimension", node.getId());
            }
            // 设置源维度
            Map<String, Object> analysisResult = analysisScope(cell.getValue());
            if (analysisResult.get("items") != null) {
                @SuppressWarnings("unchecked")
                List<String> items = (List<String>) analysisResult.get("items");
                String scope = String.valueOf(analysisResult.get("scope"));

                for (String num : items) {
                    String value = num.trim();
                    checkScopeValue(row, value, scope);

                    DynamicObject entry = isgroupsrcmapentry.addNew();
                    entry.set("srcdimension", node.getId());
                    entry.set("srcmembnumber", value);
                    entry.set("isdynadim", 0);
                    entry.set("seq", seq++);
                    entry.set("scope", scope);
                    entry.set("priority", 0);
                    entry.set("srcmembname", getSheet().getCell(row, col + 1).getValue());
                }
            }
        }
    }

    /**
     * Matches are gathered first and removed together, so the collection is not changed while it
     * is being iterated.
     */
    protected void deleteAllOldEntry(DynamicObjectCollection col, String key, long id) {
        List<DynamicObject> objects = new ArrayList<>();
        for (DynamicObject object : col) {
            if (object.getLong(key) == id) {
                objects.add(object);
            }
        }
        col.removeAll(objects);
    }

    /**
     * 解析 between/like/in/notequal 等范围语法
     *     1、判空，转大写
     *     2、"(?<=\\()[^\\)]+" 提取()中的内容
     *     3、between/in 按逗号拆分，like/notequal 取单值
     *     4、其他按 equal 处理，* 对应最低优先级
     *
     * @param value
     * @return
     */
    protected Map<String, Object> analysisScope(Object value) {
        // Returns an empty map for null or empty input; handleSrcMem then adds no entries.
        Map<String, Object> result = new HashMap<>();
        if (value == null || StringUtils.isEmpty((String) value)) {
            return result;
        }
        String str = ((String) value).toUpperCase(Locale.ENGLISH).trim();

        Pattern pattern = Pattern.compile("(?<=\\()[^\\)]+");
        // The pattern runs on the original text, so items keep their case; with several
        // parenthesised groups, the last one wins.
        Matcher matcher = pattern.matcher((String) value);
        String content = "";
        while (matcher.find()) {
            content = matcher.group();
        }

        // Each not-form contains its positive keyword, so the not-variant is checked inside each
        // branch. Example: "notin(a,b)" gives scope NOT_INCLUDE, level 6000 and items ["a","b"].
        if (str.contains("BETWEEN(")) {
            result.put("scope", str.contains("NOTBETWEEN(") ? MapScopeEnum.NOT_RANGE.getIndex() : MapScopeEnum.RANGE.getIndex());
            result.put("level", str.contains("NOTBETWEEN(") ? NOTBETWEEN_LEVEL : BETWEEN_LEVEL);
            result.put("items", Arrays.asList(content.split(",")));
            return result;
        }

        if (str.contains("LIKE(")) {
            result.put("scope", str.contains("NOTLIKE(") ? MapScopeEnum.NOT_LIKE.getIndex() : MapScopeEnum.LIKE.getIndex());
            result.put("level", str.contains("NOTLIKE(") ? NOTLIKE_LEVEL : LIKE_LEVEL);
            result.put("items", Collections.singletonList(content));
            return result;
        }

        if (str.contains("IN(")) {
            result.put("scope", str.contains("NOTIN(") ? MapScopeEnum.NOT_INCLUDE.getIndex() : MapScopeEnum.INCLUDE.getIndex());
            result.put("level", str.contains("NOTIN(") ? NOTIN_LEVEL : IN_LEVEL);
            result.put("items", Arrays.asList(content.split(",")));
            return result;
        }

        if (str.contains("NOTEQUAL(")) {
            result.put("scope", MapScopeEnum.NOT_EQUALS.getIndex());
            result.put("level", NOTEQUAL_LEVEL);
            result.put("items", Collections.singletonList(content));
            return result;
        }

        result.put("scope", MapScopeEnum.EQUALS.getIndex());
        result.put("level", value.equals(ALL) ? STAR_LEVEL : EQUAL_LEVEL);
        // Plain values map to one EQUALS item holding the untrimmed original; only an exact "*"
        // gets STAR_LEVEL.
        result.put("items", Collections.singletonList(value));
        return result;
    }

    /**
     * 校验输入范围合理
     *     1、like\notlike只能有一个%，且必须在首位或末位，否则抛异常
     *
     * @param row
     * @param number
     * @param scope
     */
    private void checkScopeValue(int row, String number, String scope) {
        // Only like and notlike values are checked. Example: "%AB" and "AB%" pass, "%A%" fails the
        // single-wildcard rule, and "A%B" fails the position rule; a value with no "%" gives -1
        // and also fails the position rule.
        if (!scope.equals(MapScopeEnum.LIKE.getIndex()) && !scope.equals(MapScopeEnum.NOT_LIKE.getIndex())) {
            return;
        }
        int first = number.indexOf("%");
        int last = number.lastIndexOf("%");
        if (first != last) {
            throw new KDBizException(String.format(
                    ResManager.loadKDString("第%s行Like/notLike只能有一个通配符。",
                            "DiAbstractMemMapSheetHandel_0", "fi-bcm-formplugin"), row));
        }
        if (first != 0 && first != number.length() - 1) {
            throw new KDBizException(String.format(
                    ResManager.loadKDString("第%1$s行Like/notLike中%2$s通配符必须在首位或末位。",
                            "DiAbstractMemMapSheetHandel_1", "fi-bcm-formplugin"), row, "\\"));
        }
    }

    /**
     * Example: null gives 100, 250 gives 300, and 300 gives 400, so the result is always above the
     * current maximum.
     */
    protected int getMaxOrder(Integer max) {
        if (max == null) {
            return STEP;
        } else {
            return ((max / STEP) + 1) * STEP;
        }
    }

}
