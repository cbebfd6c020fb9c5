/*
 * Builds and maintains a spreadsheet in which each data row maps a combination of target-system
 * members to a fetch formula, and converts rows to and from bcm_isgroupmap records. buildSheet
 * lays out two header rows and tags row-1 cells with entitysign markers ("group", "tmp", target
 * entity names, "agg"), which the column lookups in the other methods resolve. getDynamicObject
 * reads a row into target entries plus one formula entry and marks it srctype 2.
 * getRebuildDataFilter selects that same value when saved rows are reloaded, and rebulidSor writes
 * their formulas back. Posted formulas are parsed on arrival, and NGACC schemes get a save-time
 * check on floating accounting dimensions.
 */
package kd.fi.bcm.formplugin.intergration.membermap.handel;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.spread.SpreadPostDataInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.formula.express.FormulaAnalyze;
import kd.fi.bcm.business.integration.mapping.MemAndComVO;
import kd.fi.bcm.business.integrationnew.util.IntegrationUtil;
import kd.fi.bcm.formplugin.intergration.scheme.ISDimMemberAndComSettingPlugin;
import kd.fi.bcm.formplugin.spread.SpreadEasyInvoker;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.event.NotifyEvent;
import kd.fi.bcm.spread.formula.ExcelFormulaPaserHelper;
import kd.fi.bcm.spread.formula.expr.FunctionExpr;
import kd.fi.bcm.spread.model.DimMember;

/**
 * 
 * 集成方案-成员映射-取数公式表格处理
 * 
 */

public class AggGroupMemMapSheetHandel extends GroupMemMapSheetHandel {

    public AggGroupMemMapSheetHandel(ISDimMemberAndComSettingPlugin plugin, String spKey) {
        super(plugin, spKey);
    }

    @Override
    public void buildSheet() {
        MemAndComVO vo = plugin.getMemAndComVO();
        SpreadEasyInvoker invoker = new SpreadEasyInvoker(plugin.getClientViewProxy(), spKey);
        invoker.setBatch(true);
        // hasseq shifts every target and formula column. It is 0 when the sequence and template
        // columns occupy columns 0 and 1, and -2 in fuzzy mode, where both are dropped.
        this.hasseq = 0;
        if (supportFuzzyMatch()) {
            this.hasseq = -2;
            // In fuzzy mode the "target system" caption spans one row over all target columns
            // starting at column 0, and no group or template column is tagged.
            invoker.setSpan(0, 0, 1, vo.getTargetPro().size());
        } else {
            // The sequence and template captions each span both header rows. The target caption
            // spans only row 0 because row 1 holds one dimension name per target column.
            invoker.setSpan(0, 0, 2, 1);
            invoker.setSpan(0, 1 + hasseq, 2, 1);
            invoker.setSpan(0, 2 + hasseq, 1, vo.getTargetPro().size());
            invoker.updataValue(0, 0,
                    ResManager.loadKDString("序号", "AggGroupMemMapSheetHandel_0", "fi-bcm-formplugin"));
            this.getSheet().getCell(1, 0).setUserObject("entitysign", "group");
            invoker.updataValue(0, 1 + hasseq,
                    ResManager.loadKDString("所属模板", "AggGroupMemMapSheetHandel_1", "fi-bcm-formplugin"));
            invoker.setF7TypeCell(2, 1, maxrow, 1, 0, 0);
            this.getSheet().getCell(1, 1).setUserObject("entitysign", "tmp");
        }
        // Styled width is 2 + targets + 1 + hasseq columns, covering the targets and the formula
        // column. With 3 targets that is 6 columns normally (0 sequence, 1 template, 2-4 targets,
        // 5 formula) and 4 in fuzzy mode (0-2 targets, 3 formula).
        invoker.setStyle(0, 0, 2, 2 + vo.getTargetPro().size() + 1 + this.hasseq, getStyleMap());

        invoker.updataValue(0, 2 + this.hasseq, ResManager.loadKDString("目标系统", "AggGroupMemMapSheetHandel_2", "fi-bcm-formplugin"));
        // This position equals the formula column index, so the "source system" caption sits above
        // the formula column.
        invoker.updataValue(0, 2 + this.hasseq + vo.getTargetPro().size(), ResManager.loadKDString("源系统", "AggGroupMemMapSheetHandel_3", "fi-bcm-formplugin"));

        int index = 0;
        for (int i = 0; i < vo.getTargetPro().size(); i++) {
            MemAndComVO.Node n = vo.getTargetPro().get(i);
            // After the loop, index holds the last target column, so the frozen area below ends
            // just before the formula column.
            index = 2 + i + this.hasseq;
            invoker.updataValue(1, index, n.getName());
            invoker.setColumnsWidth(index, 100);
            if (!supportFuzzyMatch()) {
                // In non-fuzzy mode, target cells from row 2 down to maxrow become F7 pickers. In
                // fuzzy mode they stay free text, which getDynamicObject later reads as text.
                invoker.setF7TypeCell(2, index, maxrow, 1, 0, 0);
            }
            this.getSheet().getCell(1, index).setUserObject("entitysign", this.buildEntityNameByNode(vo.getTargetPro().get(i)));
        }
        invoker.setFrozenSheet(2, index + 1, 0, 0, "#A2CD5A", 0);
        //取数公式
        index = 2 + vo.getTargetPro().size() + this.hasseq;
        invoker.updataValue(1, index, ResManager.loadKDString("取数公式", "AggGroupMemMapSheetHandel_4", "fi-bcm-formplugin"));
        this.getSheet().getCell(1, index).setUserObject("entitysign", "agg");
        invoker.setColumnsWidth(index, 300);
        // Locks both header rows across all columns up to and including the formula column, so
        // captions and entitysign tags cannot be edited.
        invoker.lockCell(0, 0, 2, index + 1);
        invoker.startToInvoke();

        this.cacheFirstSrcCol(-1);
    }

    @Override
    protected DynamicObject packDynamicObject(int row) {
        return getDynamicObject(row, null);
    }

    @Override
    protected DynamicObject updateDynamicObject(int row, DynamicObject oldValue) {
        return getDynamicObject(row, oldValue);
    }

    @Override
    protected String getDynamicObjectType() {
        return "bcm_isgroupmap";
    }

    @SuppressWarnings("unlikely-arg-type")
    @Override
    protected DynamicObject getDynamicObject(int row, DynamicObject object) {
        boolean isNew = false;
        if (object == null) {
            isNew = true;
            object = BusinessDataServiceHelper.newDynamicObject(getDynamicObjectType());
        }
        object.set("isdyna", 0);
        object.set("computeoprt", "0");
        // The group number column exists only in the non-fuzzy layout, so it is read only there.
        if (!supportFuzzyMatch()) {
            int gruopcol = getOtherColByEntity("group", null);
            Cell cell = this.getSheet().getCell(row, gruopcol);
            if (cell.getValue() == null) {
                isContinute(ifCellisNull(cell), row, ResManager.loadKDString("组号", "AggGroupMemMapSheetHandel_5",
                        "fi-bcm-formplugin"), true);
            } else {
                object.set("group", cell.getValue());
            }
        }

        DynamicObjectCollection isgrouptargmapentry = object.getDynamicObjectCollection("isgrouptargmapentry");
       
        for (MemAndComVO.Node node : vo.getTargetPro()) {
            int col = getTargetColByEntity(buildEntityNameByNode(node), null);
            Cell cell = this.getSheet().getCell(row, col);
            // A non-fuzzy target cell without a picked member is handed to isContinute. When that
            // returns true the dimension is skipped, and no entry is written for it.
            if ((cell.getMemberFromUserObject() == null || cell.getMemberFromUserObject().size() == 0) && !supportFuzzyMatch()) {
                if (isContinute(ifCellisNull(cell), row, node.getName(), !isSrcNg)) {
                    continue;
                }
            }
            if (this.supportFuzzyMatch() && (cell.getValue() == null || StringUtils.isEmpty((String) cell.getValue()))) {
                isContinute(true, row, ResManager.loadKDString("数据", "GroupMemMapSheetHandel_11", "fi-bcm-formplugin"),
                        true);
            }
            DynamicObject entry;
            if (isNew) {
                entry = isgrouptargmapentry.addNew();
            } else {
                entry = getOldEntry(isgrouptargmapentry, "tardimension", node.getId());
            }
            if (this.supportFuzzyMatch()) {
                entry.set("tardimension", node.getId());
                // A fuzzy cell carries either a looked-up member ("targetInfo", as DynamicObject
                // or Map) or only typed text.
                Object userObject = cell.getUserObject("targetInfo");
                if (userObject != null) {
                    if (userObject instanceof DynamicObject) {
                        entry.set("tarmember", ((DynamicObject) userObject).get("id"));
                        entry.set("tarmembnumber", ((DynamicObject) userObject).get("number"));
                    } else if (userObject instanceof Map) {
                        entry.set("tarmember", ((Map) userObject).get("id"));
                        entry.set("tarmembnumber", ((Map) userObject).get("number"));
                    }
                } else {
                    entry.set("tarmember", null);
                    // Without lookup data, no member id is stored and the number is the text
                    // before the first '|'. For example "1001|Cash" gives "1001". A value made
                    // only of '|' splits to an empty array, so an empty number is stored.
                    String[] tarmembnumber = cell.getValue().toString().split("\\|");
                    entry.set("tarmembnumber", tarmembnumber.length == 0 ? "" : tarmembnumber[0]);
                }
            } else {
                entry.set("tardimension", node.getId());
                // Only the first picked member of the cell is stored.
                DimMember mem = cell.getMemberFromUserObject().get(0);
                entry.set("tarmember", mem.getId());
                entry.set("tarmembnumber", mem.getNumber());
            }
            // 校验查询不到ID的目标成员
            this.setDimNullNotice(entry, row);
        }

        // Called after all target entries are written and before the formula is read.
        this.fixTmp(row, object);

        // 源公式
        DynamicObjectCollection isgroupsrcexprentry = object.getDynamicObjectCollection("isgroupsrcexprentry");
        int aggcol = getOtherColByEntity("agg", null);
        Cell cell = this.getSheet().getCell(row, aggcol);
        if (ifCellisNull(cell)) {
            isContinute(true, row, ResManager.loadKDString("公式", "AggGroupMemMapSheetHandel_6", "fi-bcm-formplugin"),
                    true);
        } else {
            DynamicObject entry;
            if (isNew) {
                entry = isgroupsrcexprentry.addNew();
            } else {
                // Existing records are assumed to already hold a formula entry at position 0.
                entry = isgroupsrcexprentry.get(0);
            }
            entry.set("expressions", cell.getValue());
        }
        // srctype 2 marks the record as formula-sourced, the same value getRebuildDataFilter uses
        // to select records for this sheet.
        object.set("srctype", "2");
        return object;
    }

    
    /**
     * Rejects a target entry whose member id is 0, unless its number is the wildcard "*" or
     * "ignore" (any case). The message reports row + 1, the sheet's 1-based row.
     */
    private void setDimNullNotice(DynamicObject entry, int row) {
        Long tarmember = entry.getLong("tarmember");// 目标成员
        String tarmembnumber = entry.getString("tarmembnumber");
        if (tarmember == 0L) {
            if (!"*".equals(tarmembnumber) && !"ignore".equalsIgnoreCase(tarmembnumber)){
                throw new KDBizException(String.format(ResManager.loadKDString("第%1$s行成员%2$s查询ID有误，请重新填写再保存。",
                        "AggGroupMemMapSheetHandel_9", "fi-bcm-formplugin"), row + 1, entry.getString("tarmembnumber")));
            }
        }

    }

    @Override
    protected QFilter getRebuildDataFilter() {
        return new QFilter("srctype", "=", "2");
    }

    @Override
    protected String getSelectFiled() {
        return IntegrationUtil.getSelectField(true);
    }

    @Override
    protected void rebulidSor(int row, DynamicObject rowData, SpreadEasyInvoker invoker) {
        int col = getOtherColByEntity("agg", null);
        DynamicObjectCollection entrys = rowData.getDynamicObjectCollection("isgroupsrcexprentry");
        String formula = entrys.get(0).getString("expressions");
        invoker.updataValue(row, col, formula);
        this.setValueUnChange(row, col, formula);

    }

    @Override
    public void beforeUpdateMulValue(NotifyEvent event) {
        super.beforeUpdateMulValue(event);
        // 校验公式
        SpreadPostDataInfo data = (SpreadPostDataInfo) event.getParam();
        // Each posted change is a map with "r" (row), "c" (column) and "v" (value). Only non-null
        // values in the formula column are checked.
        List<LinkedHashMap<String, Object>> value = data.getValues();
        SpreadEasyInvoker invoker = new SpreadEasyInvoker(plugin.getClientViewProxy(), spKey);
        invoker.setBatch(true);
        Sheet sheet = getSheet();
        int aggcol = getOtherColByEntity("agg", null);
        boolean allpass = true;
        for (LinkedHashMap<String, Object> map : value) {
            int col = (int) map.get("c");
            if (aggcol == col && map.get("v") != null) {
                String valueString = map.get("v").toString().trim();
                try {
                    ExcelFormulaPaserHelper.parse(valueString);
                } catch (Exception e) {
                    int row = (int) map.get("r");
                    allpass = false;
                    // A formula that fails to parse is cleared both in the client spreadsheet and
                    // in the server-side sheet model. A single tip is shown for the whole batch.
                    invoker.setFormula(row, col, null);
                    sheet.getCell(row, col).setValue(null);
                }
            }
        }
        if (!allpass) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("已删除错误参数公式。", "AggGroupMemMapSheetHandel_7", "fi-bcm-formplugin"));
        }

        invoker.startToInvoke();
    }
    
    @Override
    protected void checkBeforeSave4Group() {
        super.checkBeforeSave4Group();
        // 不是NGACC集成方案不需要校验
        if (!isFromNGACC()) {
            return;
        }
        // 校验是否存在非法浮动核算维度不一致公式
        Sheet sheet = this.getSheet();
        int aggcol = getOtherColByEntity("agg", null);
        // Data starts at row 2, below the two header rows. Any non-empty formula with mismatched
        // floating dimensions aborts the save, reported with a 1-based row number.
        for (int row = 2; row < sheet.getMaxRowCount(); row++) {
            Cell cell = sheet.getCell(row, aggcol);
            if (cell.getValue() != null) {
                String formula = cell.getValue().toString();
                if (!StringUtils.isEmpty(formula) && isIllegalFloatFormula(formula)) {
                    throw new KDBizException(String.format(
                            ResManager.loadKDString("第%s行公式浮动核算维度不一致，无法保存。",
                                    "AggGroupMemMapSheetHandel_8", "fi-bcm-formplugin"),
                            row + 1));
                }
            }
        }
    }

    /**
     * 判断公式是否存在浮动核算维度不一致
     */
    private boolean isIllegalFloatFormula(String formula) {
        // Returns true when the acct, acctcf and acctage calls in the formula that float some
        // dimension do not all float the same set. Formulas with at most one function call always
        // pass.
        List<FunctionExpr> exprs = FormulaAnalyze.analyticFun(formula);
        // 如果公式只存在一个取数函数，无需判断浮动核算维度是否一致
        if (exprs.size() <= 1) {
            return false;
        }
        Set<Set<String>> allFloatAsst = new HashSet<>(16);
        for (FunctionExpr expr : exprs) {
            if (!expr.getFuncionName().equalsIgnoreCase("acct")
                            && !expr.getFuncionName().equalsIgnoreCase("acctcf")
                            && !expr.getFuncionName().equalsIgnoreCase("acctage")) {
                continue;
            }
            // The third argument has the form X|D1|M1|D2|M2…; after quotes are removed, arguments
            // without '@' do not contribute a set.
            String asstParam = expr.getParameters().get(2).toString().replaceAll("\"", "");
            if (!asstParam.contains("@")) {
                continue;
            }
            String[] subjectValues = asstParam.split("\\|");
            Set<String> floatAsst = new HashSet<>(16);
            // 公式结构X|M1|@|M2|@|M3|@ 形如 subjectValues 数组
            for (int i = 1; i + 1 < subjectValues.length; i += 2) {
                String member = subjectValues[i + 1];
                // 获取浮动 @ 的浮动核算维度成员
                if ("@".equals(member)) {
                    floatAsst.add(subjectValues[i]);
                }
            }
            allFloatAsst.add(floatAsst);
        }
        return allFloatAsst.size() > 1;
    }
    @Override
    protected String getRowInfo(List<Cell> cells) {
        StringBuilder sb = new StringBuilder();
        int tempcol = getOtherColByEntity("tmp", null);
        if (tempcol >= 0) {
            Cell cell = cells.get(tempcol);
            addMsgToStringBuilder(cell, sb);
        }
        for (MemAndComVO.Node node : vo.getTargetPro()) {
            int col = getTargetColByEntity(buildEntityNameByNode(node), null);
            Cell cell = cells.get(col);
            addMsgToStringBuilder(cell, sb);
        }
        int aggCol = getOtherColByEntity("agg", null);
        Cell cell = cells.get(aggCol);
        addMsgToStringBuilder(cell, sb);
        return sb.toString();
    }
}
