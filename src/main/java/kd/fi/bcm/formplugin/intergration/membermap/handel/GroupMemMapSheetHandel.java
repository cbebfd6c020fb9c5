/*
 * Drives a two-row-header spreadsheet that edits group member-mapping rows: each row pairs
 * target-system dimension members with source-system members, plus a compute relation and, outside
 * fuzzy mode, a group number, a template and an account scope. buildSheet lays out the columns and
 * tags row 1 of each column with an entity sign; every later lookup (getOtherColByEntity,
 * getSignByCol, isAccount) finds columns by those signs, so the layout and the signs must stay in
 * step. Edits go through beforeUpdateCheck, pasteEnum, specialPaste and beforeUpdateMulValue.
 * Saving goes through getDynamicObject into a "bcm_isgroupmap" object with target and source entry
 * collections. Loading goes the other way through rebuildData and rebulidSor. supportFuzzyMatch
 * switches nearly every step between member pickers and free-text scope expressions.
 */
package kd.fi.bcm.formplugin.intergration.membermap.handel;

import com.google.common.base.Joiner;
import com.google.common.collect.Multimap;
import com.google.common.collect.Table;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.spread.LookUpDataArgs;
import kd.bos.form.spread.SpreadPostDataInfo;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.integration.mapping.MappingContext;
import kd.fi.bcm.business.integration.mapping.MemAndComVO;
import kd.fi.bcm.business.integration.mapping.MemAndComVO.Node;
import kd.fi.bcm.business.integrationnew.bcmdimmap.TransformUtils;
import kd.fi.bcm.business.integrationnew.util.IntegrationUtil;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.enums.integration.ComputeOprtEnum;
import kd.fi.bcm.common.enums.integration.MapScopeEnum;
import kd.fi.bcm.formplugin.intergration.scheme.ISDimMemberAndComSettingPlugin;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.spread.SpreadEasyInvoker;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.event.NotifyEvent;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;
import kd.fi.bcm.spread.model.DimMember;
import kd.fi.bcm.spread.model.IDimMember;
import kd.fi.bcm.spread.model.ScopeMember;
import kd.fi.bcm.spread.model.UserObject;

/**
 * Description 集成模块-分组映射
 */
public class GroupMemMapSheetHandel extends AbstractMemMapSheetHandel {
    /**
     * Row count covered by the first-column lock in fuzzy mode.
     */
    public static final int MAXROW = 2000;

    /**
     * Fetch-type codes that allow a ReClassParam value; checkNGACC_CData compares the code before
     * "|" in the ChangeType cell against these twelve entries.
     */
    private static final List<String> reClassFetchType = Arrays.asList("JFCY","DFCY","JC","DC","JY","DY",
            "LJFCY","LDFCY","LJC","LDC","LJY","LDY");

    /**
     * Passes the owning plugin and the spread control key to the base handler, which keeps them as
     * plugin and spKey.
     */
    public GroupMemMapSheetHandel(ISDimMemberAndComSettingPlugin plugin, String spKey) {
        super(plugin, spKey);
    }

    @Override
    public void buildSheet() {
        // All spread calls below are batched on this invoker and sent together by startToInvoke at
        // the end.
        MemAndComVO vo = plugin.getMemAndComVO();
        SpreadEasyInvoker invoker = new SpreadEasyInvoker(plugin.getClientViewProxy(), spKey);
        invoker.setBatch(true);
        // hasseq is a column offset: 0 keeps the leading sequence and template columns; fuzzy mode
        // drops the template column (-1) and later the scope column (-2).
        hasseq = 0;
        // Width of the "source system" header span: compute relation and scope plus one column per
        // source dimension; fuzzy mode has no scope column, so it is one less.
        int sourceCol = vo.getSourcePro().size() + 2;

        //模糊匹配
        if (this.supportFuzzyMatch()) {
            // Fuzzy layout shifts every later column one to the left, so the first target column
            // becomes column 1 instead of 2.
            hasseq--;
            sourceCol = vo.getSourcePro().size() + 1;
            //精细化定制spread
            invoker.setSpan(0, 0, 2, 1);
            List<Map<String, Object>> cells = new ArrayList<Map<String, Object>>();
            Map<String, Object> cel = new HashMap<String, Object>();
            cel.put(SpreadProperties.LockCellMethod.R.k(), 0);
            cel.put(SpreadProperties.LockCellMethod.C.k(), 0);
            //锁住第一列
            cel.put(SpreadProperties.LockCellMethod.RC.k(), MAXROW);
            cel.put(SpreadProperties.LockCellMethod.CC.k(), 1);
            cells.add(cel);
            SpreadClientInvoker.invokeLockCellMethod(plugin.getClientViewProxy(), spKey, cells);
        } else {
            invoker.setSpan(0, 0, 2, 1);
            // Merges the template header over both header rows as well.
            invoker.setSpan(0, 1 + hasseq, 2, 1);
        }

        // Row-0 caption spans one column per target dimension.
        invoker.setSpan(0, 2 + hasseq, 1, vo.getTargetPro().size());
        // Row-0 caption for the source side starts right after the last target column and spans
        // sourceCol columns.
        invoker.setSpan(0, 2 + vo.getTargetPro().size() + hasseq, 1, sourceCol);

        int index = 1;
        if (!this.supportFuzzyMatch()) {
            //0,0
            invoker.updataValue(0, 0, ResManager.loadKDString("序号", "GroupMemMapSheetHandel_0", "fi-bcm-formplugin", new Object[0]));
            // Signs are stored on row 1 of each column; this "group" sign is the key later passed
            // to getOtherColByEntity("group") for the group-number column.
            this.getSheet().getCell(index, 0).setUserObject("entitysign", "group");

            //0,1
            invoker.updataValue(0, 1 + hasseq, ResManager.loadKDString("所属模板", "GroupMemMapSheetHandel_1", "fi-bcm-formplugin", new Object[0]));
            //设置可填状态f7
            invoker.setF7TypeCell(2, 1, maxrow, 1, 0, 0);
            //放入实体
            this.getSheet().getCell(index, 1).setUserObject("entitysign", "tmp");
        } else {
            //0,0
            invoker.updataValue(0, 0, ResManager.loadKDString("优先级", "GroupMemMapSheetHandel_2", "fi-bcm-formplugin", new Object[0]));
            // In fuzzy mode column 0 carries the "priority" sign that rebulidMidLibSor and
            // beforeUpdateMulValue write into.
            this.getSheet().getCell(index, 0).setUserObject("entitysign", "priority");
            //设置长度
            invoker.setColumnsWidth(index, 100);
        }


        //0,2
        invoker.updataValue(0, 2 + hasseq, ResManager.loadKDString("目标系统", "GroupMemMapSheetHandel_3", "fi-bcm-formplugin", new Object[0]));
        //0,2+v_size
        invoker.updataValue(0, 2 + vo.getTargetPro().size() + hasseq, ResManager.loadKDString("源系统", "GroupMemMapSheetHandel_4", "fi-bcm-formplugin", new Object[0]));

        // Keeps index valid for the frozen-column count even when there are no target dimensions.
        index = hasseq;
        for (int i = 0; i < vo.getTargetPro().size(); i++) {
            MemAndComVO.Node n = vo.getTargetPro().get(i);
            // Target dimension i goes to column 2+i+hasseq; example with no fuzzy match and two
            // targets: columns 2 and 3.
            index = 2 + i + hasseq;
            invoker.updataValue(1, index, n.getName());
            invoker.setColumnsWidth(index, 100);
            if (!this.supportFuzzyMatch()) {
                invoker.setF7TypeCell(2, index, maxrow, 1, 0, 0);
            }
            // The target sign built from the node is what getTargetColByEntity later resolves back
            // to this column.
            this.getSheet().getCell(1, index).setUserObject("entitysign", buildEntityNameByNode(vo.getTargetPro().get(i)));
        }

        // Freezes the two header rows and every column up to the last target column.
        invoker.setFrozenSheet(2, index + 1, 0, 0, "#A2CD5A", 0);

        // Compute relation sits right after the targets; example: two targets, non-fuzzy gives
        // column 4, fuzzy gives column 3.
        index = 2 + vo.getTargetPro().size() + hasseq;
        invoker.updataValue(1, index, ResManager.loadKDString("计算关系", "GroupMemMapSheetHandel_5", "fi-bcm-formplugin", new Object[0]));
        this.getSheet().getCell(1, index).setUserObject("entitysign", "_enum_computeoprt");
        // The final argument differs from the member columns; these enum cells get their dropdown
        // data from setEnumValues.
        invoker.setF7TypeCell(2, index, maxrow, 1, 0, 1);
        index++;
        if (this.supportFuzzyMatch()) {
            // Second shift for fuzzy mode, because no scope column is created, so source columns
            // start directly after the compute relation.
            hasseq--;
        } else {
            invoker.updataValue(1, index, ResManager.loadKDString("科目范围", "GroupMemMapSheetHandel_6", "fi-bcm-formplugin", new Object[0]));
            // Because this scope column sits immediately before the first source column, isAccount
            // treats that source column as the account column.
            this.getSheet().getCell(1, index).setUserObject("entitysign", "_enum_scope");
            invoker.setF7TypeCell(2, index, maxrow, 1, 0, 1);
        }
        // 源系统的相对列标
        this.cacheFirstSrcCol(2 + vo.getTargetPro().size() + 2 + hasseq);

        for (int i = 0; i < vo.getSourcePro().size(); i++) {
            MemAndComVO.Node n = vo.getSourcePro().get(i);
            // Source dimension i goes to the cached first source column plus i.
            index = 2 + vo.getTargetPro().size() + 2 + i + hasseq;
            invoker.updataValue(1, index, n.getName());
            invoker.setColumnsWidth(index, 100);
            if (!this.supportFuzzyMatch()) {
                invoker.setF7TypeCell(2, index, maxrow, 1, 0, 0);
            }
            // Fetch-type columns get a picker for these source kinds even when the general
            // non-fuzzy branch above did not apply.
            if ((isFromNGACC() || isFormNGACC_C())&& "bcm_fetchtype".equals(n.getEntityName())) {
                invoker.setF7TypeCell(2, index, maxrow, 1, 0, 0);
            }

            //星空财务【重分类集成参数】
            if (isFormNGACC_C() && "bcm_reclassparam".equals(n.getEntityName())) {
                invoker.setF7TypeCell(2, index, maxrow, 1, 0, 0);
            }

            if (isFromEASACC() && "ds_changetype".equals(n.getEntityName())) {
                invoker.setF7TypeCell(2, index, maxrow, 1, 0, 0);
            }
            // Source signs resolve back through getSrcColByEntity on save and reload.
            this.getSheet().getCell(1, index).setUserObject("entitysign", buildEntityNameByNode(vo.getSourcePro().get(i)));
        }
        //先对表头两行设置样式
        invoker.setStyle(0, 0, 2, 2 + vo.getSourcePro().size() + 2 + vo.getTargetPro().size() + hasseq, getStyleMap());
        //设置行锁定
        //锁住前两行
        invoker.lockCell(0, 0, 2, index + 1);
        if (this.supportFuzzyMatch()) {
            //模糊匹配,表格存储格式为文本格式
            Map<String, Object> styleMap = new HashMap<>();
            styleMap.put(SpreadProperties.SetCellStyleMethod.FORMAT.k(), "@");
            // Text format "@" keeps typed scope expressions and member codes as strings instead of
            // letting the spread reinterpret them as numbers.
            invoker.setStyle(0, 0, maxrow, index + 1, styleMap);
        }
        // Sends all batched layout calls in one round trip.
        invoker.startToInvoke();
    }

    /*
     * 点击单元格时下发枚举的下拉数据（序号、编码、名称）
     */
    @Override
    protected void setEnumValues(LookUpDataArgs args, String sign) {
        // Each dropdown row is a list [index, number, name]; the client answers for the cell given
        // by args' row and column.
        Map<String, Object> data = new HashMap<String, Object>();
        List<Object> arrs = new ArrayList<Object>();
        if ("_enum_computeoprt".equals(sign)) {
            for (ComputeOprtEnum co : ComputeOprtEnum.values()) {
                List<Object> arr = new ArrayList<Object>();
                arr.add(co.getIndex());
                arr.add(co.getNumber());
                arr.add(co.getName());
                arrs.add(arr);
            }
        } else if ("_enum_scope".equals(sign)) {
            for (MapScopeEnum co : MapScopeEnum.values()) {
                List<Object> arr = new ArrayList<Object>();
                arr.add(co.getIndex());
                arr.add(co.getNumber());
                arr.add(co.getName());
                arrs.add(arr);
            }
        } else if ("_enum_iffloat".equals(sign)) {
            // The float yes/no list is built by hand: index 0 and number 0 for "no", 1 and 1 for
            // "yes".
            List<Object> arr = new ArrayList<Object>();
            arr.add(0);
            arr.add(0);
            arr.add(ResManager.loadKDString("否", "GroupMemMapSheetHandel_7", "fi-bcm-formplugin", new Object[0]));
            arrs.add(arr);
            arr = new ArrayList<Object>();
            arr.add(1);
            arr.add(1);
            arr.add(ResManager.loadKDString("是", "GroupMemMapSheetHandel_8", "fi-bcm-formplugin", new Object[0]));
            arrs.add(arr);
        }
        data.put("data", arrs);
        data.put("r", args.getR());
        data.put("c", args.getC());
        plugin.getClientViewProxy().invokeControlMethod(spKey, "setLookupData", new Object[]{data});
    }

    /*
     *
     * 粘贴时,将一个枚举值input的是文字，立马出转换成对应的序号，并存储到后台表对应的cell值
     */
    @Override
    protected void pasteEnum(SpreadEasyInvoker invoker, Cell cell, String entity, String value) {
        // If the pasted text matches no enum name, index and name stay null, so the cell display
        // and stored value are both cleared at the end.
        String index = null;
        String name = null;

        if ("_enum_computeoprt".equals(entity)) {
            // Lookup is by display name, because the pasted text is what the user sees, not the
            // stored index.
            ComputeOprtEnum c = ComputeOprtEnum.getEnumByName(value);
            if (c != null) {
                index = c.getIndex();
                name = c.getName();
            }
        } else if ("_enum_scope".equals(entity)) {
            MapScopeEnum m = MapScopeEnum.getEnumByName(value);
            if (m != null) {
                index = m.getIndex();
                name = m.getName();
            }
            // Called before cell.setValue(index) below, so changeEnumValue still sees the old
            // scope in the cell and compares it with the new index.
            changeEnumValue(cell, index, invoker);

        } else if ("_enum_iffloat".equals(entity)) {
            if (ResManager.loadKDString("是", "GroupMemMapSheetHandel_8", "fi-bcm-formplugin", new Object[0]).equals(value)) {
                index = "1";
                name = ResManager.loadKDString("是", "GroupMemMapSheetHandel_8", "fi-bcm-formplugin", new Object[0]);
            } else if (ResManager.loadKDString("否", "GroupMemMapSheetHandel_7", "fi-bcm-formplugin", new Object[0]).equals(value)) {
                index = "0";
                name = ResManager.loadKDString("否", "GroupMemMapSheetHandel_7", "fi-bcm-formplugin", new Object[0]);
            }
            // Any value other than "0", including null from unmatched text, unlocks the
            // float-dimension and text cells.
            changeIsFloat(invoker, cell.getRow(), index);
        }
        // The cell shows the name while the model cell keeps the index; setCellChange marks the
        // row for saving.
        invoker.updataValue(cell.getRow(), cell.getCol(), name);
        cell.setValue(index);
        setCellChange(cell);
    }

    protected void changeIsFloat(SpreadEasyInvoker invoker, int row, String value) {
        if ("0".equals(value)) {
            // Float off: the floatdim and textspread cells of this row become read-only.
            invoker.lockCell(row, getOtherColByEntity("floatdim", null), 1, 1);
            invoker.lockCell(row, getOtherColByEntity("textspread", null), 1, 1);
        } else {
            invoker.unlockCell(row, getOtherColByEntity("floatdim", null), 1, 1);
            invoker.unlockCell(row, getOtherColByEntity("textspread", null), 1, 1);
        }
    }

    @Override
    protected void changeEnumValue(Cell cell, String newVal, SpreadEasyInvoker invoker) {
        // Only a scope change matters here; other enum columns need no follow-up.
        String sign = getSignByCol(cell.getCol());
        if ("_enum_scope".equals(sign)) {
            Cell account = getSheet().getCell(cell.getRow(), getAccountCol());
            // When the scope moves between incompatible kinds, the account members picked under
            // the old scope are dropped from both the model cell and the display.
            if (isDifferentScope(cell.getValue(), newVal)) {
                account.setValue(null);
                account.clearMembersOfUserObject();
                invoker.updataValue(account.getRow(), account.getCol(), null);
                setCellChange(account);
            }
        }

    }

    private boolean isDifferentScope(Object oldval, Object newVal) {
        // A missing old or new value always counts as a change, so the account cell is cleared.
        if (oldval == null || newVal == null) {
            return true;
        }
        String v1 = oldval.toString();
        String v2 = newVal.toString();
        if (v1.equals(v2)) {
            return false;
        }

        // LIKE and EQUALS are treated as one group: switching between them keeps the account;
        // EQUALS to RANGE returns true and clears it.
        if ((MapScopeEnum.LIKE.getIndex().equals(v1) || MapScopeEnum.EQUALS.getIndex().equals(v1))
                && (MapScopeEnum.LIKE.getIndex().equals(v2) || MapScopeEnum.EQUALS.getIndex().equals(v2))) {
            return false;
        }

        return true;
    }

    @Override
    protected DynamicObject packDynamicObject(int row) {
        // A null object makes getDynamicObject create a new entity and add fresh entries instead
        // of reusing old ones.
        return getDynamicObject(row, null);
    }

    @Override
    protected DynamicObject updateDynamicObject(int row, DynamicObject oldValue) {
        return getDynamicObject(row, oldValue);
    }

    @Override
    protected String getDynamicObjectType() {
        // Also the entity that getRebuildDataFilter and getSelectFiled read back.
        return "bcm_isgroupmap";
    }

    /**
     * 将Cell数据写入到实体中去
     */
    protected DynamicObject getDynamicObject(int row, DynamicObject object) {
        // isNew decides whether target/source entries are added fresh or looked up among the
        // existing ones.
        boolean isNew = false;
        if (object == null) {
            isNew = true;
            object = BusinessDataServiceHelper.newDynamicObject(getDynamicObjectType());
        }
        // 先写非分录
        object.set("isdyna", 0);
        // The compute relation is required; an empty cell goes through isContinute with the
        // mandatory flag set.
        int oprtcol = getOtherColByEntity("_enum_computeoprt", null);
        Cell cell = this.getSheet().getCell(row, oprtcol);

        if (cell.getValue() == null) {
            this.isContinute(ifCellisNull(cell), row, ResManager.loadKDString("计算关系", "GroupMemMapSheetHandel_5", "fi-bcm-formplugin", new Object[0]), true);
        } else {
            object.set("computeoprt", cell.getValue());
        }

        //NGACC专属必录字段
        if(isFromNGACC()){
            // Source-kind checks run before any entry is written, so a failing row stops before
            // its entries change.
            this.checkNGACCData(row);
        }

        //星空财务-重分类账专属必录字段
        if (isFormNGACC_C()){
            this.checkNGACC_CData(row);
        }

        // Group number and template exist only in the non-fuzzy layout.
        if (!this.supportFuzzyMatch()) {
            //非模糊匹配
            int gruopcol = getOtherColByEntity("group", null);
            cell = this.getSheet().getCell(row, gruopcol);
            if (cell.getValue() == null) {
                this.isContinute(ifCellisNull(cell), row, ResManager.loadKDString("组号", "GroupMemMapSheetHandel_9", "fi-bcm-formplugin", new Object[0]), true);
            } else {
                object.set("group", cell.getValue());
            }

            fixTmp(row, object);
        }

        // Targets first, then sources; srctype "1" matches the filter in getRebuildDataFilter, so
        // rows saved here are the ones reloaded.
        handelTarMem(row, object, isNew);
        handleSrcMem(row, object, isNew);
        object.set("srctype", "1");
        // Hook for subclasses; empty here.
        dealOther(row, object, isNew);
        return object;
    }

    protected void fixTmp(int row, DynamicObject object) {
        int tempcol = getOtherColByEntity("tmp", null);
        // A negative column means the layout has no template column, so templateid is left
        // untouched.
        if (tempcol >= 0) {
            Cell cell = this.getSheet().getCell(row, tempcol);
            if (cell.getValue() != null) {
                // Text without a picked member also leaves templateid unchanged; only an empty
                // cell writes 0.
                if (cell.getMemberFromUserObject() != null && cell.getMemberFromUserObject().size() > 0) {
                    DimMember mem = cell.getMemberFromUserObject().get(0);
                    object.set("templateid", mem.getId());
                }
            } else {
                //未选模板时存0
                object.set("templateid", 0);
            }
        }
    }

    private void handleSrcMem(int row, DynamicObject object, boolean isNew) {
        DynamicObjectCollection isgroupsrcmapentry = object.getDynamicObjectCollection("isgroupsrcmapentry");
        // Each source node is handled on its own; in non-fuzzy mode the account column, the one
        // right after the scope column, is split into several entries.
        for (Node node : vo.getSourcePro()) {
            if (this.supportFuzzyMatch()) {
                //模糊匹配
                this.handleNormalDim(row, isNew, isgroupsrcmapentry, node);
            } else {
                int col = getSrcColByEntity(node.getEntityName(), node.getNumber());
                if (isAccount(col)) {
                    this.handleAccountDim(row, isNew, isgroupsrcmapentry, node);
                } else {
                    this.handleNormalDim(row, isNew, isgroupsrcmapentry, node);
                }
            }
        }
    }

    private void handleNormalDim(int row, boolean isNew, DynamicObjectCollection isgroupsrcmapentry, Node node) {
        // The column is resolved from the sign built from the node, the same one buildSheet placed
        // on row 1.
        int col = getSrcColByEntity(buildEntityNameByNode(node), null);
        Cell cell = this.getSheet().getCell(row, col);
        if (!this.supportFuzzyMatch()) {
            if (cell.getMemberFromUserObject() == null || cell.getMemberFromUserObject().size() == 0) {
                //ngacc, easacc必输
                boolean mustInput = isFromEASACC() ? "AccessType".equals(node.getNumber()) : isSrcNg;
                if (this.isContinute(ifCellisNull(cell), row, node.getName(), mustInput)) {
                    // If isContinute lets an empty cell pass and the user cleared it, the stored
                    // entry for this dimension is removed so the clearing is saved.
                    if (cell.isChangeVal()) {
                        DynamicObject entry = this.getOldEntry(isgroupsrcmapentry, "srcdimension", node.getId());
                        isgroupsrcmapentry.remove(entry);
                    }
                    return;
                }

            }
        }
        if (this.supportFuzzyMatch()) {
            //模糊匹配
            if (!isNew) {
                // In fuzzy mode one cell can hold several members, so all old entries of this
                // dimension are deleted and rebuilt from the text.
                deleteAllOldEntry(isgroupsrcmapentry, "srcdimension", node.getId());
            }
            // The helper returns a map with "items" (member codes) and "scope"; no items means no
            // entries for this dimension.
            Map<String, Object> analysisResult = analysisScope(cell.getValue());
            if (analysisResult.get("items") != null) {
                List<String> items = (List<String>) analysisResult.get("items");
                int seq = 0;
                for (String num : items) {
                    DynamicObject entry = isgroupsrcmapentry.addNew();
                    entry.set("srcdimension", node.getId());
                    // Only the code before "|" is stored; example " 1001|Cash " gives "1001".
                    entry.set("srcmembnumber", num.trim().split("\\|")[0]);
                    entry.set("isdynadim", 0);
                    // seq starts at 0 here and fixes the order rebulidMidLibSor uses when it
                    // rebuilds the display text.
                    entry.set("seq", seq);

                    //匹配范围
                    String scope = String.valueOf(analysisResult.get("scope"));
                    entry.set("scope", scope);

                    //处理科目优先级
                    Object priorityValue = -2;
                    if (TransformUtils.isSrcAccount(node.getNumber(), srcAccountNum)) {
                        // For RANGE and INCLUDE the priority is computed per item; for other
                        // scopes from the whole cell text.
                        if (MapScopeEnum.RANGE.getIndex().equals(scope) || MapScopeEnum.INCLUDE.getIndex().equals(scope)) {
                            priorityValue= TransformUtils.analysisScope(node.getNumber(), srcAccountNum, num).get("priority");
                        } else {
                            priorityValue = TransformUtils.analysisScope(node.getNumber(), srcAccountNum, cell.getValue()).get("priority");
                        }
                    }
                    entry.set("priority",priorityValue);

                    seq++;
                }
            }
        } else {
            //非模糊匹配
            DynamicObject entry;
            // Non-fuzzy keeps one entry per dimension, reused on update through getOldEntry.
            if (isNew) {
                entry = isgroupsrcmapentry.addNew();
            } else {
                entry = getOldEntry(isgroupsrcmapentry, "srcdimension", node.getId());
            }
            entry.set("srcdimension", node.getId());
            DimMember mem = cell.getMemberFromUserObject().get(0);
            entry.set("srcmember", mem.getId());
            entry.set("srcmembnumber", mem.getNumber());
            entry.set("isdynadim", 0);
            // Plain source dimensions always save with the EQUALS scope.
            entry.set("scope", MapScopeEnum.EQUALS.getIndex());
        }
    }

    /**
     * NGACC必录字段校验
     */
    private void checkNGACCData(int row) {
        // 所需必录值的维度
        List<String> numList = Arrays.asList("AccountView", "AccountBookType", "ChangeType");
        for (Node node : vo.getSourcePro()) {
            if (numList.contains(node.getNumber())) {
                int col = getSrcColByEntity(buildEntityNameByNode(node), null);
                Cell cell = this.getSheet().getCell(row, col);
                // Only an empty cell reaches isContinute, with the mandatory flag set.
                if (ifCellisNull(cell)) {
                    this.isContinute(ifCellisNull(cell), row, node.getName(), true);
                }
            }
        }
    }

    /**
     * 星空财务-重分类账
     */
    private void checkNGACC_CData(int row){
        // Only ChangeType supplies the fetch type; the other three numbers checked below are just
        // mandatory.
        List<String> colNums = Arrays.asList("ChangeType");
        // 重分类参数是否为空
        boolean reClassIsNull = true;
        // Stays null if the source has no ChangeType dimension; null is not in reClassFetchType,
        // so any ReClassParam value then fails the check below.
        String fetchType = null;
        for (Node node : vo.getSourcePro()) {
            if ("ChangeType".equals(node.getNumber()) || "AccountView".equals(node.getNumber())
                    || "AccountBookType".equals(node.getNumber())  || "AccountTable".equals(node.getNumber())) {
                int col = getSrcColByEntity(buildEntityNameByNode(node), null);
                Cell cell = this.getSheet().getCell(row, col);
                if (ifCellisNull(cell)) {
                    this.isContinute(ifCellisNull(cell), row, node.getName(), true);
                }
                if (colNums.contains(node.getNumber())){
                    //如果是取数类型
                    fetchType = cell.getValue().toString().split("\\|")[0];
                }
            }
            if ("ReClassParam".equals(node.getNumber())){
                int col = getSrcColByEntity(buildEntityNameByNode(node), null);
                Cell cell = this.getSheet().getCell(row, col);
                // Records only whether a reclass parameter was entered; its value is not checked.
                reClassIsNull = ifCellisNull(cell);
            }
        }
        //如果取数类型非重分类取数类型，重分类参数不允许维护数据校验
        if (!reClassFetchType.contains(fetchType) && !reClassIsNull){
            // Example: a ChangeType whose code is outside the twelve listed types, together with a
            // non-empty ReClassParam cell, raises this error; the message shows row+1.
            throw new KDBizException(String.format(
                    ResManager.loadKDString("第%s行取数类型非重分类取数类型，不能设置重分类参数。", "AbstractMemMapSheetHandel_14", "fi-bcm-formplugin",
                            new Object[0]), row+1));
        }
    }

    /*
     * 科目的分开判断，是因为范围可能有多个成员，需要拆开写
     */
    private void handleAccountDim(int row, boolean isNew, DynamicObjectCollection isgroupsrcmapentry, Node node) {
        int col = getSrcColByEntity(buildEntityNameByNode(node), null);
        Cell cell = this.getSheet().getCell(row, col);

        // Without a scope column (getOtherColByEntity returning 0 or less) every member is saved
        // as EQUALS.
        int scopecol = getOtherColByEntity("_enum_scope", null);
        // 当单元格为空的时候,equals和rang可以为空
        if (!(cell.getMemberFromUserObject() == null || cell.getMemberFromUserObject().size() == 0)
                || !this.isContinute(ifCellisNull(cell), row, node.getName(), isSrcNg || isFromEASACC())) {
            // 添加需要先删除原有的
            if (!isNew) {
                // The account may hold several entries, so every old entry of this dimension is
                // removed before rewriting.
                deleteOldEntry(isgroupsrcmapentry, "srcdimension", node.getId());
            }
            // Default scope, overridden by the scope column if it has a value.
            String scopeVal = MapScopeEnum.EQUALS.getIndex();
            if (scopecol > 0) {
                cell = this.getSheet().getCell(row, scopecol);
                if (cell.getValue() == null) {
                    this.isContinute(ifCellisNull(cell), row, ResManager.loadKDString("范围", "GroupMemMapSheetHandel_10", "fi-bcm-formplugin", new Object[0]), true);
                } else {
                    scopeVal = cell.getValue().toString();
                }
            }
            // cell was pointed at the scope column above; this resets it to the account cell.
            cell = this.getSheet().getCell(row, col);
            int index = 1;
            for (IDimMember member : cell.getMemberFromUserObject()) {
                DynamicObject entry = isgroupsrcmapentry.addNew();
                DimMember mem = (DimMember) member;
                entry.set("srcdimension", node.getId());
                entry.set("srcmember", mem.getId());
                entry.set("srcmembnumber", mem.getNumber());
                entry.set("isdynadim", 0);
                // A ScopeMember carries its own scope and property id, which take precedence over
                // the row's scope column.
                if (member instanceof ScopeMember) {
                    entry.set("scope", ((ScopeMember) member).getScope());
                    entry.set("srcpropertyid", ((ScopeMember) member).getPropId());
                } else {
                    entry.set("scope", scopeVal);
                }
                // seq starts at 1 for account entries, unlike the fuzzy path which starts at 0.
                entry.set("seq", index++);
            }

        } else {
            // Nothing typed and nothing picked: the dimension is skipped and its old entries stay
            // as they are.
            if (ifCellisNull(cell)) {
                return;
            }
            if (scopecol > 0) {
                cell = this.getSheet().getCell(row, scopecol);
                if (cell.getValue() == null) {
                    this.isContinute(ifCellisNull(cell), row, ResManager.loadKDString("范围", "GroupMemMapSheetHandel_10", "fi-bcm-formplugin", new Object[0]), true);
                } else {
                    // 精准匹配范围才可以为空
                    if (!MapScopeEnum.RANGE.getIndex().equals(cell.getValue())) {
                        DynamicObject entry = getOldEntry(isgroupsrcmapentry, "srcdimension", node.getId());
                        entry.set("scope", cell.getValue());
                    }
                }

            } else {
                DynamicObject entry = getOldEntry(isgroupsrcmapentry, "srcdimension", node.getId());
                entry.set("scope", MapScopeEnum.EQUALS.getIndex());
            }
        }
    }

    private void deleteOldEntry(DynamicObjectCollection col, String key, long id) {
        for (int i = 0; i < col.size(); i++) {
            DynamicObject object = col.get(i);
            // Matches by the long id stored under key, such as srcdimension.
            if (object.getLong(key) == id) {
                // Decrementing i after removal keeps the loop from skipping the element that moves
                // into slot i.
                col.remove(i--);
            }
        }
    }

    private void handelTarMem(int row, DynamicObject object, boolean isNew) {
        DynamicObjectCollection isgrouptargmapentry = object.getDynamicObjectCollection("isgrouptargmapentry");
        for (Node node : vo.getTargetPro()) {
            int col = getTargetColByEntity(buildEntityNameByNode(node), null);
            Cell cell = this.getSheet().getCell(row, col);
            // Fuzzy mode always writes an entry; otherwise only when a member was picked or
            // isContinute rejects skipping; a target is mandatory when isSrcNg is false.
            if ((cell.getMemberFromUserObject() != null && cell.getMemberFromUserObject().size() != 0) || this.supportFuzzyMatch()
                    || !this.isContinute(ifCellisNull(cell), row, node.getName(), !isSrcNg)) {

                // In fuzzy mode empty target text is reported through isContinute under the "data"
                // label.
                if (this.supportFuzzyMatch() && (cell.getValue() == null || StringUtils.isEmpty((String) cell.getValue()))) {
                    this.isContinute(true, row, ResManager.loadKDString("数据", "GroupMemMapSheetHandel_11", "fi-bcm-formplugin", new Object[0]), true);
                }

                DynamicObject entry;
                if (isNew) {
                    entry = isgrouptargmapentry.addNew();
                } else {
                    entry = getOldEntry(isgrouptargmapentry, "tardimension", node.getId());
                }

                if (this.supportFuzzyMatch()) {
                    //模糊匹配的情况获取单元数据的文本内容
                    entry.set("tardimension", node.getId());
                    // Starts with the typed text as the number; targetInfo, if present, replaces
                    // it with the member's own id and number.
                    entry.set("tarmembnumber", cell.getValue());
                    Object userObject = cell.getUserObject("targetInfo");
                    if (userObject != null) {
                        // targetInfo is a Map when set by paste or reload in this handler; a
                        // DynamicObject form is accepted too.
                        if (userObject instanceof DynamicObject) {
                            entry.set("tarmember", ((DynamicObject) userObject).get("id"));
                            entry.set("tarmembnumber", ((DynamicObject) userObject).get("number"));
                        } else if (userObject instanceof Map) {
                            entry.set("tarmember", ((Map) userObject).get("id"));
                            entry.set("tarmembnumber", ((Map) userObject).get("number"));
                        }
                    } else {
                        // No targetInfo ("*" or IGNORE, for example) saves only the text with no
                        // member id.
                        entry.set("tarmember", null);
                    }
                } else {
                    //非模糊匹配下获取维度成员
                    entry.set("tardimension", node.getId());
                    DimMember mem = cell.getMemberFromUserObject().get(0);
                    entry.set("tarmember", mem.getId());
                    entry.set("tarmembnumber", mem.getNumber());
                }
            } else {
                // 目标维度可以为空
                if (cell.isChangeVal()) {
                    DynamicObject entry = getOldEntry(isgrouptargmapentry, "tardimension", node.getId());
                    isgrouptargmapentry.remove(entry);
                }
            }
        }
    }

    protected void dealOther(int row, DynamicObject object, boolean isnew) {
    }

    @Override
    public void fillTargetMember(MemAndComVO memAndComVO, MappingContext mappingContext) {
        // Opens the template list filtered to the current model; the selection returns to the
        // plugin under the "automatchtmp" callback key.
        ListShowParameter lsp = ShowFormHelper.createShowListForm("bcm_templatef7", false);
        lsp.getListFilterParameter().setFilter(new QFilter("model", "=", plugin.getModelId()));
        // 设置返回关闭回调及回调标示
        CloseCallBack closeCallBack = new CloseCallBack(plugin, "automatchtmp");
        lsp.setCloseCallBack(closeCallBack);
        this.getView().showForm(lsp);

    }

    @Override
    protected boolean isNormalCloBak(int row, int col, SpreadEasyInvoker invoker, List<DynamicObject> clos) {
        // Only the account column, the one after the scope column, needs special handling; other
        // columns return true for the default handling.
        if (this.isAccount(col)) {
            Cell scope = this.getSheet().getCell(row, this.getOtherColByEntity("_enum_scope", null));
            Object v = scope.getValue();
            if (v != null) {
                if (MapScopeEnum.RANGE.getIndex().equals(v.toString())) {
                    // A RANGE needs two picks; fewer shows a tip and the cell is left unchanged.
                    if (clos.size() < 2) {
                        this.getView().showTipNotification(ResManager.loadKDString("区间请选择两个成员。", "GroupMemMapSheetHandel_14", "fi-bcm-formplugin", new Object[0]));
                    } else {
                        Cell cell = this.getSheet().getCell(row, col);
                        // Uses the last and first picks, so the cell reads last<-->first and any
                        // picks in between are ignored.
                        DynamicObject obj1 = clos.get(clos.size() - 1);
                        DynamicObject obj2 = clos.get(0);
                        cell.clearMembersOfUserObject();
                        DimMember mem1 = packMem(obj1.getString("name"), obj1.getString("number"), "", "");
                        mem1.setId(obj1.getLong("id"));
                        DimMember mem2 = packMem(obj2.getString("name"), obj2.getString("number"), "", "");
                        mem2.setId(obj2.getLong("id"));
                        cell.addDim2UserObject(mem1);
                        cell.addDim2UserObject(mem2);
                        // The "<-->" text is what analysisMembers and specialPaste split on later.
                        cell.setValue(getRangeString(mem1, mem2));
                        invoker.updataValue(row, col, cell.getValue());
                        setCellChange(cell);
                    }
                    // false tells the caller the selection was fully handled here.
                    return false;
                }
                if (MapScopeEnum.INCLUDE.getIndex().equals(v.toString())) {
                    Cell cell = this.getSheet().getCell(row, col);
                    cell.clearMembersOfUserObject();
                    // INCLUDE keeps every picked member and shows them comma-joined, the same
                    // separator used when pasting.
                    List<String> names = new ArrayList<String>(clos.size());
                    for (DynamicObject obj : clos) {
                        DimMember mem = packMem(obj.getString("name"), obj.getString("number"), "", "");
                        mem.setId(obj.getLong("id"));
                        cell.addDim2UserObject(mem);
                        names.add(this.getShowName(mem));
                    }
                    String value = Joiner.on(",").join(names);
                    cell.setValue(value);
                    invoker.updataValue(row, col, cell.getValue());
                    setCellChange(cell);
                    return false;
                }
            }
        }
        return true;
    }


    @Override
    protected boolean beforeUpdateCheck(int row, int col, SpreadEasyInvoker invoker) {
        // 计算关系的默认值
        if (this.getOtherColByEntity("_enum_computeoprt", null) >= 0) {
            Cell opp = getSheet().getCell(row, getOtherColByEntity("_enum_computeoprt", null));
            if (opp.getValue() == null || StringUtils.isEmpty(opp.getValue().toString().trim())) {
                setDefautOpp(invoker, opp);
            }
        }
        if (!this.supportFuzzyMatch()) {
            //非模糊匹配
            // 组号的默认值
            if (this.getOtherColByEntity("group", null) >= 0) {
                Sheet sheet = this.getSheet();
                Cell seqCell = sheet.getCell(row, this.getOtherColByEntity("group", null));
                if (seqCell.getValue() == null || StringUtils.isEmpty(seqCell.getValue().toString().trim())) {
                    // Group number defaults to row-1 because data starts at row 2; example: row 5
                    // gets 4.
                    seqCell.setValue(seqCell.getRow() - 1);
                    invoker.updataValue(seqCell.getRow(), seqCell.getCol(), seqCell.getRow() - 1);

                    int rowCount = sheet.getMaxRowCount();
                    if (rowCount > seqCell.getRow()) {
                        // Later rows that already have a group number are renumbered to their own
                        // row-1 as well.
                        for (int i = seqCell.getRow() + 1; i <= rowCount; i++) {
                            Cell tempSeqCell = sheet.getCell(i, seqCell.getCol());
                            if (tempSeqCell.getValue() != null && !StringUtils.isEmpty(tempSeqCell.getValue().toString().trim())) {
                                tempSeqCell.setValue(i - 1);
                                setCellChange(tempSeqCell);
                                invoker.updataValue(tempSeqCell.getRow(), tempSeqCell.getCol(), tempSeqCell.getRow() - 1);
                            }
                        }
                    }
                }
            }
            // 科目范围的默认值
            if (this.isAccount(col)) {
                Cell scope = this.getSheet().getCell(row, this.getOtherColByEntity("_enum_scope", null));
                Object v = scope.getValue();
                if (v == null || StringUtils.isEmpty(v.toString())) {
                    // An empty scope copies the scope of the selection's first row, or EQUALS when
                    // that one is empty too.
                    Cell firstScope = this.getSheet().getCell(plugin.getSpreadSelector().getStartRow(), this.getOtherColByEntity("_enum_scope", null));
                    v = firstScope.getValue();
                    MapScopeEnum scopetype = MapScopeEnum.EQUALS;
                    if (v != null) {
                        String vStr = v.toString();
                        if (StringUtils.isNotEmpty(vStr)) {
                            // The stored scope is the enum index as text, so it is parsed back to
                            // an int for lookup.
                            scopetype = MapScopeEnum.getEnumByindex(Integer.parseInt(vStr));
                        }
                    }
                    if (scopetype != null) {
                        scope.setValue(scopetype.getIndex());
                        invoker.updataValue(scope.getRow(), scope.getCol(), scopetype.getName());
                        setCellChange(scope);
                        v = scopetype.getIndex();
                    }
                }
                // Returns false for any scope other than EQUALS or LIKE, including unknown
                // indexes.
                if (v == null || !MapScopeEnum.EQUALS.getIndex().equals(v.toString())
                        && !MapScopeEnum.LIKE.getIndex().equals(v.toString())) {
                    return false;
                }
                MapScopeEnum scopeEnum = MapScopeEnum.getEnumByindex(Integer.parseInt(v.toString()));
                if (scopeEnum != null) {
                    // Refreshes the scope cell to show the name rather than the stored index.
                    invoker.updataValue(scope.getRow(), scope.getCol(), scopeEnum.getName());
                    return true;
                }
            }
        }
        return true;
    }

    private void setDefautOpp(SpreadEasyInvoker invoker, Cell opp) {
        // The model keeps the index and the display gets the name, as with the other enum cells.
        opp.setValue(ComputeOprtEnum.PLUS.getIndex());
        invoker.updataValue(opp.getRow(), opp.getCol(), ComputeOprtEnum.PLUS.getName());
        setCellChange(opp);
    }


    protected String getRangeString(DimMember mem1, DimMember mem2) {
        // Separator shared with analysisMembers, specialPaste and reBuildAccountValue.
        return getShowName(mem1) + "<-->" + getShowName(mem2);
    }


    /**
     * 判断此列是否是科目列（前一列为科目范围列）
     */
    protected boolean isAccount(int col) {
        // Relies on buildSheet placing the scope column right before the account source column;
        // fuzzy mode has no scope column, so this is never true there.
        String presign = getSignByCol(col - 1);
        return "_enum_scope".equals(presign);
    }

    protected int getAccountCol() {
        // Account column = scope column + 1, the same neighbour rule as isAccount.
        return this.getOtherColByEntity("_enum_scope", null) + 1;
    }


    @Override
    protected void rebuildData(int row, DynamicObject rowData, SpreadEasyInvoker invoker) {
        int col;
        if (!this.supportFuzzyMatch()) {
            //非模糊匹配
            //组号
            col = getOtherColByEntity("group", null);
            // setValueUnChange fills the model without marking the row changed, so loading does
            // not trigger a save.
            this.setValueUnChange(row, col, rowData.getString("group"));
            invoker.updataValue(row, col, rowData.get("group"));

            //模板
            col = getOtherColByEntity("tmp", null);
            if (col >= 0) {
                this.getSheet().getCell(row, col);
                // templateid is read as a referenced object; the cell stores its number and shows
                // number and name.
                DynamicObject templateId = rowData.getDynamicObject("templateid");
                if (templateId != null) {
                    invoker.updataValue(row, col, this.getShowName(templateId.getString("number"), templateId.getString("name")));
                    this.getSheet().getCell(row, col).setValue(templateId.getString("number"));
                }
            }
        }

        //目标
        DynamicObjectCollection tars = rowData.getDynamicObjectCollection("isgrouptargmapentry");
        for (DynamicObject tar : tars) {
            //目标维度
            long id = tar.getLong("tardimension");
            Node node = getEntityByTar(id);
            // Finds the column from the saved dimension id through the matching target node.
            col = getTargetColByEntity(node.getEntityName(), node.getNumber());
            //目标成员
            id = tar.getLong("tarmember");
            String tarNumber = tar.getString("tarmembnumber");
            if (this.supportFuzzyMatch()) {
                //模糊匹配
                String showStr = tarNumber;
                // Empty, "*" and IGNORE are shown as typed; any other number is resolved by member
                // id to show number and name.
                if (StringUtils.isNotEmpty(tarNumber) && !"*".equals(tarNumber)
                        && !"IGNORE".equalsIgnoreCase(tarNumber.trim())) {
                    IDNumberTreeNode member = MemberReader.findMemberById(plugin.getModelId(), node.getEntityName(), id);
                    showStr = this.getShowName(member.getNumber(), member.getName());

                    Cell cell = this.getSheet().getCell(row, col);
                    UserObject object = cell.getUserObject();
                    // targetInfo is only filled when the cell has no user object yet, so a value
                    // set earlier in the session is kept.
                    if (object == null || object.isEmpty()) {
                        Map<String, Object> targetInfo = new HashMap<>(3);
                        targetInfo.put("id", id);
                        targetInfo.put("number", tarNumber);
                        targetInfo.put("name", member.getName());
                        cell.setUserObject("targetInfo", targetInfo);
                    }
                }
                this.setValueUnChange(row, col, showStr);
                invoker.updataValue(row, col, showStr);
            } else {
                // Members outside this handler's own F7 lists are not resolved here: the id is
                // added to the members filter and the cell is queued in waitForUpdate by row and
                // column.
                if (!this.isMyF7(node.getEntityName())) {
                    members.setIdAsKey(true);
                    String sign = node.getEntityName();
                    members.setFilter(sign, "id", String.valueOf(id));
                    waitForUpdate.putId(row, col, id, sign);
                } else {
                    String sign = node.getNumber();
                    // Own-F7 members are resolved at once from the cached members data by sign and
                    // id.
                    this.setValueUnChange(row, col, members.getMsg(sign, id, "number"));
                    String showname = this.getShowName(members.getMsg(sign, id, "number").toString(), members.getMsg(sign, id, "name").toString());
                    invoker.updataValue(row, col, showname);
                }
            }
        }

        rebulidSor(row, rowData, invoker);
    }

    protected void rebulidSor(int row, DynamicObject rowData, SpreadEasyInvoker invoker) {
        int col = 0;

        //计算关系
        String opp = rowData.getString("computeoprt");
        col = getOtherColByEntity("_enum_computeoprt", null);
        // Columns 0 and 1 are leading columns, so only a position above 1 is taken as an existing
        // column.
        if (col > 1) {
            ComputeOprtEnum c = ComputeOprtEnum.getEnumByid(opp);
            this.setValueUnChange(row, col, c.getIndex());
            invoker.updataValue(row, col, c.getName());
        }

        //是否浮动,默认否
        col = getOtherColByEntity("_enum_iffloat", null);
        if (col > 1) {
            // Float defaults to "no" here; reBuildFloat flips it to "yes" if a floating entry is
            // found.
            this.setValueUnChange(row, col, 0);
            String showvalue = ResManager.loadKDString("否", "GroupMemMapSheetHandel_7", "fi-bcm-formplugin", new Object[0]);
            invoker.updataValue(row, col, showvalue);
        }

        DynamicObjectCollection sors = rowData.getDynamicObjectCollection("isgroupsrcmapentry");
        // Account entries are gathered so that all members of a range or list are rebuilt
        // together.
        List<DynamicObject> account = new ArrayList<>();
        if (this.supportFuzzyMatch()) {
            //模糊匹配
            rebulidMidLibSor(row, sors, invoker);
        } else {

            for (DynamicObject sor : sors) {

                // Floating and text entries fill their own columns instead of a source member
                // column.
                boolean isfloat = sor.getBoolean("isdynadim");
                if (isfloat) {
                    reBuildFloat(row, sor, invoker);
                    continue;
                }
                boolean isText = sor.getBoolean("istext");
                if (isText) {
                    reBuildText(row, sor, invoker);
                    continue;
                }

                long id = sor.getLong("srcdimension");
                Node node = getEntityBySor(id);

                // Entries for dimensions no longer in the source list are skipped.
                if (node == null) {
                    continue;
                }
                col = getSrcColByEntity(node.getEntityName(), node.getNumber());

                boolean isAccount = isAccount(col);
                if (!isAccount) {
                    id = sor.getLong("srcmember");
                    if (!isMyF7(node.getEntityName())) {
                        members.setIdAsKey(true);
                        String sign = node.getEntityName();
                        members.setFilter(sign, "id", String.valueOf(id));
                        waitForUpdate.putId(row, col, id, sign);
                    } else {
                        String sign = node.getNumber();
                        this.setValueUnChange(row, col, members.getMsg(sign, id, "number"));
                        String showname = this.getShowName(members.getMsg(sign, id, "number").toString(), members.getMsg(sign, id, "name").toString());
                        invoker.updataValue(row, col, showname);
                        // Fetch-type members are shown now and still queued for the later update
                        // pass.
                        if ("bcm_fetchtype".equalsIgnoreCase(node.getEntityName())) {
                            waitForUpdate.putId(row, col, id, node.getEntityName());
                        }
                    }
                } else {
                    account.add(sor);
                }
            }
        }
        if (account.size() > 0) {
            this.reBuildAccountValue(row, account, invoker);
        }

    }

    private void rebulidMidLibSor(int row, DynamicObjectCollection sors, SpreadEasyInvoker invoker) {
        // 按维度分组
        Map<Long, List<DynamicObject>> listMap = sors.stream().collect(Collectors.groupingBy(e -> e.getLong("srcdimension")));
        int col;
        // 模糊匹配的只要一个结果
        int colp = getOtherColByEntity("priority", null);
        Integer priority = null;

        for (Map.Entry<Long, List<DynamicObject>> dimId : listMap.entrySet()) {
            Node node = getEntityBySor(dimId.getKey());
            if (node == null) {
                continue;
            }
            col = getSrcColByEntity(node.getEntityName(), node.getNumber());

            // 按范围类型拼接显示文本
            String showStr = "";
            List<DynamicObject> sorList = dimId.getValue();
            // Sorting by seq restores the order written in handleNormalDim, such as the two bounds
            // of a BETWEEN.
            sorList.sort(Comparator.comparing(e -> (Integer) e.get("seq")));

            // The first entry's scope decides the format; example "2" with seq 0 "1001" and seq 1
            // "1099" gives "BETWEEN(1001,1099)".
            String scope = sorList.get(0).getString("scope");
            switch (scope) {
                case "1":
                    showStr = sorList.get(0).getString("srcmembnumber");
                    break;
                case "2":
                    showStr = "BETWEEN(" + sorList.get(0).getString("srcmembnumber") + ","
                            + sorList.get(1).getString("srcmembnumber") + ")";
                    break;
                case "3":
                    showStr = "LIKE(" + sorList.get(0).getString("srcmembnumber") + "%)";
                    break;
                case "4":
                    // Code "4" joins every entry's number; example "1001" and "1002" give
                    // "IN(1001,1002)".
                    String s = sorList.stream().map(e -> e.getString("srcmembnumber")).collect(Collectors.joining(","));
                    showStr = "IN(" + s + ")";
                    break;
                // Any other code shows an empty cell.
                default:
                    break;
            }
            this.setValueUnChange(row, col, showStr);
            invoker.updataValue(row, col, showStr);


            // 优先级取自源科目维度
            if (priority != null && priority != 0
                    || !TransformUtils.isSrcAccount(node.getNumber(), srcAccountNum)) continue;
            priority = sorList.get(0).getInt("priority");
        }
        // A priority of 0 or none leaves the priority cell untouched.
        if (priority != null && priority != 0) {
            this.setValueUnChange(row, colp, priority);
            invoker.updataValue(row, colp, priority);
        }
    }

    private void reBuildAccountValue(int row, List<DynamicObject> account, SpreadEasyInvoker invoker) {
        int col = 0;
        DynamicObject sor = account.get(0);

        // The first entry's scope stands for the whole account cell.
        int scope = sor.getInt("scope");
        col = getOtherColByEntity("_enum_scope", null);
        MapScopeEnum c = MapScopeEnum.getEnumByindex(scope);
        // 无法识别的范围按包含处理
        c = c == null ? MapScopeEnum.INCLUDE : c;
        if (col > 1) {
            this.setValueUnChange(row, col, c.getIndex());
            invoker.updataValue(row, col, c.getName());
        }

        // One entry is rebuilt like a plain member: deferred through waitForUpdate or resolved at
        // once for own-F7 dimensions.
        if (account.size() == 1) {
            long id = sor.getLong("srcdimension");
            Node node = getEntityBySor(id);
            col = getSrcColByEntity(node.getEntityName(), node.getNumber());
            id = sor.getLong("srcmember");
            if (!isMyF7(node.getEntityName())) {
                members.setIdAsKey(true);
                String sign = node.getEntityName();
                members.setFilter(sign, "id", String.valueOf(id));
                waitForUpdate.putId(row, col, id, sign);
            } else {
                String sign = node.getNumber();
                this.setValueUnChange(row, col, members.getMsg(sign, id, "number"));
                String showname = this.getShowName(members.getMsg(sign, id, "number").toString(), members.getMsg(sign, id, "name").toString());
                invoker.updataValue(row, col, showname);
            }

        } else {
            String connectsign = ",";
            // RANGE members are joined with "<-->", every other scope with ",".
            if (MapScopeEnum.RANGE == c) {
                connectsign = "<-->";
            }


            List<String> names = new ArrayList<String>();

            long id = sor.getLong("srcdimension");
            Node node = getEntityBySor(id);
            col = getSrcColByEntity(node.getEntityName(), node.getNumber());

            String sign;
            if (!isMyF7(node.getEntityName())) {
                members.setIdAsKey(true);
                sign = node.getEntityName();
            } else {
                sign = node.getNumber();
            }
            List<Long> ids = new ArrayList<>();
            for (DynamicObject obj : account) {
                scope = obj.getInt("scope");
                id = obj.getLong("srcmember");
                // Entries with scope 10 or above are shown at once by name through
                // buildFloatMemShowname; each adds to names and rewrites the cell with all such
                // names so far.
                if (scope >= 10) {
                    names.add(buildFloatMemShowname(members.getMsg(sign, id, "name").toString(), scope));
                    String value = Joiner.on(connectsign).join(names);
                    this.setValueUnChange(row, col, value);
                    invoker.updataValue(row, col, value);
                } else {
                    // Smaller scopes are plain members: their ids are gathered and resolved later
                    // as one joined value by waitForUpdate.putids.
                    members.setFilter(sign, "id", String.valueOf(id));
                    ids.add(id);
                }
            }
            if (ids.size() != 0) {
                waitForUpdate.putids(row, col, ids, connectsign, sign);
            }

        }
    }

    private void reBuildFloat(int row, DynamicObject floatData, SpreadEasyInvoker invoker) {
        int col = getOtherColByEntity("_enum_iffloat", null);
        if (col > 1) {
            // A floating entry means the row's float flag is "yes".
            this.setValueUnChange(row, col, 1);
            String showvalue = ResManager.loadKDString("是", "GroupMemMapSheetHandel_8", "fi-bcm-formplugin", new Object[0]);
            invoker.updataValue(row, col, showvalue);
        }
        long dimensionid = floatData.getLong("srcdimension");
        String number = MemberReader.getDimensionNumById(dimensionid);
        col = getOtherColByEntity("floatdim", null);
        // The model cell keeps the dimension number and the display shows its name.
        this.setValueUnChange(row, col, number);
        invoker.updataValue(row, col, MemberReader.getDimensionNameById(dimensionid));

    }

    private void reBuildText(int row, DynamicObject text, SpreadEasyInvoker invoker) {
        long dimensionid = text.getLong("srcdimension");
        String number = MemberReader.getDimensionNumById(dimensionid);
        int col = getOtherColByEntity("textspread", null);
        // Same number/name split as reBuildFloat, in the textspread column.
        this.setValueUnChange(row, col, number);
        invoker.updataValue(row, col, MemberReader.getDimensionNameById(dimensionid));

    }

    protected Node getEntityByTar(long id) {
        for (Node n : vo.getTargetPro()) {
            // Linear search by dimension id; returns null when the id is not a current target.
            if (n.getId() == id) {
                return n;
            }
        }
        return null;
    }

    protected Node getEntityBySor(long id) {
        for (Node n : vo.getSourcePro()) {
            // Returns null for ids not in the current source list, which callers skip.
            if (n.getId() == id) {
                return n;
            }
        }
        return null;
    }

    @Override
    protected String getSelectFiled() {
        // The false argument selects the field list passed to IntegrationUtil.getSelectField.
        return IntegrationUtil.getSelectField(false);
    }

    @Override
    protected QFilter getRebuildDataFilter() {
        // Loads only rows with srctype "1", the value getDynamicObject writes.
        return new QFilter("srctype", "=", "1");
    }

    protected String buildFloatMemShowname(String name, int scope) {
        String showtext;
        // VALUE_10 shows the bare name; other ranges show the name quoted, plus the range name.
        if (RangeEnum.getRangeByVal(scope) == RangeEnum.VALUE_10) {
            showtext = name;
        } else {
            showtext = String.format(ResManager.loadKDString("\"%1$s\"的%2$s", "GroupMemMapSheetHandel_15", "fi-bcm-formplugin", new Object[0]), name, RangeEnum.getRangeByVal(scope).getName());
        }
        return showtext;
    }


    @Override
    protected void analysisMembers(Multimap<String, String> dim2mem, String valueString, String entity) {
        // Collects the codes in pasted text per entity; example "A|x<-->B|y" adds A and B, and
        // "A|x,B|y,C|z" adds all three.
        if (valueString.contains("<-->")) {
            String[] mems = valueString.split("<-->");
            dim2mem.put(entity, mems[0].split("\\|")[0]);
            dim2mem.put(entity, mems[1].split("\\|")[0]);
        } else if (valueString.contains(",")) {
            String[] mems = valueString.split(",");
            for (String mem : mems) {
                //格式：编码|名称
                dim2mem.put(entity, mem.split("\\|")[0]);
            }
        } else {
            dim2mem.put(entity, valueString.split("\\|")[0]);
        }
    }

    @Override
    protected boolean specialPaste(String valueString, Cell cell, Table<String, String, Integer> indexTable,
                                   Table<Integer, String, Object> msgTable, SpreadEasyInvoker invoker) {
        // Range and list pastes rebuild the cell and set the scope; true means this method fully
        // handled the paste.
        if (valueString.contains("<-->")) {
            return this.analySpecialPaste(valueString, cell, indexTable, msgTable, invoker, "<-->", MapScopeEnum.RANGE);

        } else if (valueString.contains(",")) {
            return this.analySpecialPaste(valueString, cell, indexTable, msgTable, invoker, ",", MapScopeEnum.INCLUDE);

        } else {
            //单个成员粘贴到科目时，默认设置科目的范围为=
            if (this.isAccount(cell.getCol())) {
                Cell scope = this.getSheet().getCell(cell.getRow(), this.getOtherColByEntity("_enum_scope", null));
                if ((scope.getValue() == null || StringUtils.isEmpty(scope.getValue().toString().trim()))
                        && StringUtils.isNotEmpty(valueString.trim())) {
                    scope.setValue(MapScopeEnum.EQUALS.getIndex());
                    invoker.updataValue(scope.getRow(), scope.getCol(), MapScopeEnum.EQUALS.getName());
                }
            }
        }

        return false;
    }

    private boolean analySpecialPaste(String valueString, Cell cell, Table<String, String, Integer> indexTable,
                                      Table<Integer, String, Object> msgTable, SpreadEasyInvoker invoker, String sign, MapScopeEnum scopeenum) {
        String[] mems = valueString.split(sign);
        cell.clearMembersOfUserObject();
        List<String> names = new ArrayList<String>(mems.length);
        // Resolves the dimension number from the column's sign, the second key of indexTable.
        String dinmun = getDimNumberByKey(getSignByCol(cell.getCol()));
        for (String mem : mems) {
            // Each part is looked up by its trimmed code before "|"; the first unknown code ends
            // the method with false.
            Object msgindexObject = indexTable.get(mem.split("\\|")[0].trim(), dinmun);
            if (msgindexObject == null) {
                return false;
            }
            int msgindex = (int) msgindexObject;
            // msgTable rows hold the member's name, number and id at the index found in
            // indexTable.
            DimMember mem1 = packMem(msgTable.get(msgindex, "name").toString(), msgTable.get(msgindex, "number").toString(), "", "");
            mem1.setId((Long) msgTable.get(msgindex, "id"));

            cell.addDim2UserObject(mem1);
            names.add(this.getShowName(mem1));
        }
        // Rejoined with the same separator, so a later paste or analysisMembers splits it the same
        // way.
        String value = Joiner.on(sign).join(names);
        cell.setValue(value);
        invoker.updataValue(cell.getRow(), cell.getCol(), cell.getValue());
        setCellChange(cell);
        Cell scope = this.getSheet().getCell(cell.getRow(), this.getOtherColByEntity("_enum_scope", null));
        // The scope follows the separator: "<-->" gives RANGE and "," gives INCLUDE.
        scope.setValue(scopeenum.getIndex());
        invoker.updataValue(scope.getRow(), scope.getCol(), scopeenum.getName());
        return true;
    }

    @Override
    protected String getOrders() {

        // Rows load sorted by group number, then dseq.
        return "group,dseq";
    }

    /**
     * 组号，序号检测刷新
     */
    @Override
    public void checkAndUpdate() {
        // In non-fuzzy mode the sequence column is renumbered after the base check, so each filled
        // row shows row-1.
        super.checkAndUpdate();
        if (!this.supportFuzzyMatch()) {
            //非模糊匹配
            // 序列号的值刷新
            int valCol = getTargetColByEntity(buildEntityNameByNode(vo.getTargetPro().get(0)), null);
            SpreadEasyInvoker invoker = new SpreadEasyInvoker(plugin.getClientViewProxy(), spKey);
            invoker.setBatch(true);
            int seqCol = this.getSeqIndex();
            // AtomicBoolean lets the lambda below report that some cell changed.
            AtomicBoolean update = new AtomicBoolean(false);
            this.getSheet().iteratorCells(c -> {
                if (seqCol == c.getCol() && c.getValue() != null) {
                    String cv = c.getValue().toString();
                    String trueseq = c.getRow() - 1 + "";
                    // Renumbers when the cell has text or its row has a first-target value, and
                    // the text differs from row-1; example: row 4 showing "7" becomes "3".
                    if ((StringUtils.isNotEmpty(cv) || hasValue(c, valCol)) && !cv.equals(trueseq)) {
                        invoker.updataValue(c.getRow(), c.getCol(), c.getRow() - 1);
                        c.setValue(trueseq);
                        c.setUserObject("ischange", true);
                        // Marks the sheet as changed, so the renumbered values get saved.
                        this.getSheet().putUserObject("change", true);
                        update.set(true);
                    }
                }
            });
            if (update.get()) {
                // The spread model is cached again only when a value changed.
                this.plugin.cacheSpreadModel(this.sm);
            }
            invoker.startToInvoke();
        }
    }

    private boolean hasValue(Cell c, int valCol) {
        Cell val = this.getSheet().getCell(c.getRow(), valCol);
        return val.getValue() != null && StringUtils.isNotEmpty(val.getValue().toString());
    }

    /**
     * 批量粘贴值
     */
    @Override
    public void beforeUpdateMulValue(NotifyEvent event) {
        // After the base paste handling, fuzzy mode re-handles non-enum cells from the pasted
        // values.
        super.beforeUpdateMulValue(event);
        if (this.supportFuzzyMatch()) {
            //模糊匹配
            SpreadPostDataInfo data = (SpreadPostDataInfo) event.getParam();
            List<LinkedHashMap<String, Object>> value = data.getValues();

            SpreadEasyInvoker invoker = new SpreadEasyInvoker(plugin.getClientViewProxy(), spKey);
            invoker.setBatch(true);

            for (LinkedHashMap<String, Object> map : value) {
                int col = (int) map.get("c");
                Cell cell = this.getSheet().getCell((int) map.get("r"), col);

                String sign = getSignByCol(cell.getCol());
                // Pasted values are trimmed; null becomes "".
                String valueString = map.get("v") == null ? "" : map.get("v").toString().trim();
                if (StringUtils.isNotEmpty(sign)) {
                    String entity = getRealEntitySign(sign);
                    //非枚举列
                    if (!isEnum(entity)) {
                        //源维度
                        if (!this.isTargetCol(col)) {
                            cell.setValue(valueString);
                            setCellChange(cell);
                            // A sign such as "entity!number" carries the dimension number after
                            // "!"; without it no priority is computed.
                            String[] temp = sign.split("!");
                            if (temp.length > 1) {//sign中带有维度编码时才计算优先级
                                String account = temp[1];
                                // Column 0 is the priority column in the fuzzy layout.
                                Cell cellAccount = this.getSheet().getCell((int) map.get("r"), 0);
                                if (TransformUtils.isSrcAccount(account, srcAccountNum)) {
                                    Object priority = TransformUtils.analysisScope(account, srcAccountNum, valueString).get("priority");
                                    // A missing priority is written as an empty string.
                                    String cellValue = priority == null ? "" : String.valueOf(priority);
                                    cellAccount.setValue(cellValue);
                                    setCellChange(cellAccount);
                                    invoker.updataValue((int) map.get("r"), 0, cellValue);
                                }
                            }
                        } else {
                            // "*" and IGNORE are stored in upper case without a member, so
                            // handelTarMem saves them with no member id.
                            if ("*".equals(valueString) || "IGNORE".equalsIgnoreCase(valueString.trim())) {
                                cell.setValue(valueString.toUpperCase(Locale.ENGLISH).trim());
                                setCellChange(cell);
                                cell.setUserObject("targetInfo", null);
                            } else {
                                String dimNumber = getDimNumberByKey(sign);

                                // Only the code before "|" is used to find the member; example
                                // "1001|Cash" looks up "1001".
                                String memberNum = valueString.split("\\|").length == 0 ? "" : valueString.split("\\|")[0].trim();
                                IDNumberTreeNode node = MemberReader.findMemberByNumber(plugin.getModelNumber(),
                                        dimNumber, memberNum);

                                // Found members store the code, a targetInfo map and the
                                // "code|name" display; unknown codes clear the cell and show a
                                // tip.
                                if (!IDNumberTreeNode.NotFoundTreeNode.equals(node)) {
                                    //数据校验通过的时候才赋值
                                    cell.setValue(memberNum);
                                    setCellChange(cell);
                                    Map<String, Object> targetInfo = new HashMap<>(3);
                                    targetInfo.put("id", node.getId());
                                    targetInfo.put("number", node.getNumber());
                                    targetInfo.put("name", node.getName());
                                    cell.setUserObject("targetInfo", targetInfo);
                                    invoker.updataValue((int) map.get("r"), (int) map.get("c"), memberNum + "|" + node.getName());
                                } else {
                                    cell.setValue("");
                                    setCellChange(cell);
                                    invoker.updataValue(cell.getRow(), cell.getCol(), null);
                                    cell.setUserObject("targetInfo", null);
                                    plugin.getView().showTipNotification(ResManager.loadKDString(
                                            "录入的目标系统成员在当前体系维度中不存在，已清除。", "SingleMemMapSheetHandel_21",
                                            "fi-bcm-formplugin", new Object[0]));
                                }
                            }
                        }
                    }
                }
            }

            invoker.startToInvoke();
        }
    }

    @Override
    protected void checkBeforeSave4Group() {
        super.checkBeforeSave4Group();
        // Adds the duplicate-row check after the base pre-save checks.
        this.checkRepeatData();
    }

    @Override
    protected String getRowInfo(List<Cell> cells) {
        // Builds the row's text from cells indexed by column: template, then targets, compute
        // relation, scope and sources, in that order.
        StringBuilder sb = new StringBuilder();
        int tempcol = getOtherColByEntity("tmp", null);
        if (tempcol >= 0) {
            // Columns that do not exist in this layout (index < 0) are skipped.
            Cell cell = cells.get(tempcol);
            this.addMsgToStringBuilder(cell, sb);
        }
        //目标维度
        for (Node node : vo.getTargetPro()) {
            int col = getTargetColByEntity(buildEntityNameByNode(node), null);
            Cell cell = cells.get(col);
            addMsgToStringBuilder(cell, sb);
        }

        int oprtcol = getOtherColByEntity("_enum_computeoprt", null);
        if (oprtcol >= 0) {
            Cell cell = cells.get(oprtcol);
            this.addMsgToStringBuilder(cell, sb);
        }
        int scopeCol = getOtherColByEntity("_enum_scope", null);
        if (scopeCol >= 0) {
            Cell cell = cells.get(scopeCol);
            this.addMsgToStringBuilder(cell, sb);
        }
        for (Node node : vo.getSourcePro()) {
            int col = getSrcColByEntity(buildEntityNameByNode(node), null);
            Cell cell = cells.get(col);
            addMsgToStringBuilder(cell, sb);
        }

        return sb.toString();
    }

    @Override
    protected void buildJQSheet() {
    }


    @Override
    protected void rebuildJQData(int row, DynamicObject rowData, SpreadEasyInvoker invoker) {

    }

    @Override
    protected String getSelectJqFiled() {
        return null;
    }
}
