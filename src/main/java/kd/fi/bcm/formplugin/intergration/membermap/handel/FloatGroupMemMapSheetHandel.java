/*
 * Builds and drives a member-mapping spreadsheet for grouped mappings whose rows may float.
 * buildSheet lays out two header rows and tags each row-1 header cell with a role sign, and later
 * steps find columns by those signs. On save, dealOther turns the float flag, float-dimension and
 * text columns into child entries of the row's isgroupsrcmapentry collection, using a per-instance
 * cache to turn dimension numbers into ids. An account cell whose scope is set to include opens a
 * modal multi-member selector, and closedCallBack writes the chosen members back into the selected
 * cell. Other F7 clicks and callbacks go to GroupMemMapSheetHandel.
 */
package kd.fi.bcm.formplugin.intergration.membermap.handel;

import com.google.common.base.Joiner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.spread.F7ItemFillBackArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.dimension.helper.QueryDimensionServiceHelper;
import kd.fi.bcm.business.integration.mapping.MemAndComVO;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.enums.integration.MapScopeEnum;
import kd.fi.bcm.formplugin.intergration.scheme.ISDimMemberAndComSettingPlugin;
import kd.fi.bcm.formplugin.spread.SpreadEasyInvoker;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.model.Dimension;
import kd.fi.bcm.spread.model.IDimension;
import kd.fi.bcm.spread.model.ScopeMember;

public class FloatGroupMemMapSheetHandel extends GroupMemMapSheetHandel {

    /**
     * Maps a dimension number to its id for the plugin's model; it is filled on the first
     * getDimidByNumber call and then kept for the life of this handler.
     */
    private Map<String, Long> dimidmap = new HashMap<>();

    public FloatGroupMemMapSheetHandel(ISDimMemberAndComSettingPlugin plugin, String spKey) {
        super(plugin, spKey);
    }

    /**
     * Column layout, with T target and S source properties: 0 sequence, 1 template, 2..T+1
     * targets, T+2 float flag, T+3 compute relation, T+4 account scope, then S sources from T+5,
     * then float dimension and text list. With T=2 and S=1 that is columns 0–9: the target header
     * spans 2–4 and the source header spans 5–9, which is why the spans use size()+1 and size()+4.
     */
    @Override
    public void buildSheet() {
        MemAndComVO vo = plugin.getMemAndComVO();
        SpreadEasyInvoker invoker = new SpreadEasyInvoker(plugin.getClientViewProxy(), spKey);
        invoker.setBatch(true);
        // hasseq is forced to 0, so every +hasseq offset below adds nothing and the template
        // column sits at 1.
        hasseq = 0;
        invoker.setSpan(0, 0, 2, 1);// 自动序号
        invoker.setSpan(0, 1 + hasseq, 2, 1);// 所属模板
        invoker.setSpan(0, 2 + hasseq, 1, vo.getTargetPro().size() + 1);// 目标系统,多一个是是否浮动
        invoker.setSpan(0, 3 + vo.getTargetPro().size() + hasseq, 1, vo.getSourcePro().size() + 4); // 源系统
        invoker.updataValue(0, 0, ResManager.loadKDString("序号", "FloatGroupMemMapSheetHandel_0", "fi-bcm-formplugin", new Object[0]));
        // Row-1 header cells carry an ENTITYSIGN user object that names each column's role;
        // setSpreadF7Item reads it back through getHeader.
        getSheet().getCell(1, 0).setUserObject(MemMapConstant.ENTITYSIGN, MemMapConstant.GROUP);
        invoker.updataValue(0, 1 + hasseq, ResManager.loadKDString("所属模板", "FloatGroupMemMapSheetHandel_1", "fi-bcm-formplugin", new Object[0]));
        invoker.setF7TypeCell(2, 1, maxrow, 1, 0, 0);
        getSheet().getCell(1, 1).setUserObject(MemMapConstant.ENTITYSIGN, MemMapConstant.TMP);
        invoker.updataValue(0, 2 + hasseq, ResManager.loadKDString("目标系统", "FloatGroupMemMapSheetHandel_2", "fi-bcm-formplugin", new Object[0]));
        invoker.updataValue(0, 3 + vo.getTargetPro().size() + hasseq, ResManager.loadKDString("源系统", "FloatGroupMemMapSheetHandel_3", "fi-bcm-formplugin", new Object[0]));
        int index = 1 + hasseq;
        for (int i = 0; i < vo.getTargetPro().size(); i++) {
            MemAndComVO.Node n = vo.getTargetPro().get(i);
            index++;
            invoker.updataValue(1, index, n.getName());
            invoker.setColumnsWidth(index, 100);
            invoker.setF7TypeCell(2, index, maxrow, 1, 0, 0);
            getSheet().getCell(1, index).setUserObject(MemMapConstant.ENTITYSIGN, buildEntityNameByNode(vo.getTargetPro().get(i)));
        }
        index++;
        invoker.updataValue(1, index, ResManager.loadKDString("是否浮动", "FloatGroupMemMapSheetHandel_4", "fi-bcm-formplugin", new Object[0]));
        getSheet().getCell(1, index).setUserObject(MemMapConstant.ENTITYSIGN,
                MemMapConstant._ENUM_IFFLOAT);
        invoker.setF7TypeCell(2, index, maxrow, 1, 0, 1);
        // Called while index is the float-flag column, so index+1 counts the columns up to and
        // including it (5 when T=2).
        invoker.setFrozenSheet(2, index + 1, 0, 0, "#A2CD5A", 0);
        index++;
        invoker.updataValue(1, index, ResManager.loadKDString("计算关系", "FloatGroupMemMapSheetHandel_5", "fi-bcm-formplugin", new Object[0]));
        getSheet().getCell(1, index).setUserObject(MemMapConstant.ENTITYSIGN,
                MemMapConstant._ENUM_COMPUTEOPRT);
        invoker.setF7TypeCell(2, index, maxrow, 1, 0, 1);
        index++;
        invoker.updataValue(1, index, ResManager.loadKDString("科目范围", "FloatGroupMemMapSheetHandel_6", "fi-bcm-formplugin", new Object[0]));
        getSheet().getCell(1, index).setUserObject(MemMapConstant.ENTITYSIGN,
                MemMapConstant._ENUM_SCOPE);
        invoker.setF7TypeCell(2, index, maxrow, 1, 0, 1);
        // The first source column is recorded right after the scope column, before the source loop
        // moves index on.
        cacheFirstSrcCol(index + 1);
        for (int i = 0; i < vo.getSourcePro().size(); i++) {
            MemAndComVO.Node n = vo.getSourcePro().get(i);
            index++;
            invoker.updataValue(1, index, n.getName());
            invoker.setColumnsWidth(index, 100);
            invoker.setF7TypeCell(2, index, maxrow, 1, 0, 0);
            getSheet().getCell(1, index).setUserObject(MemMapConstant.ENTITYSIGN, buildEntityNameByNode(vo.getSourcePro().get(i)));
        }
        index++;
        invoker.updataValue(1, index, ResManager.loadKDString("浮动维度", "FloatGroupMemMapSheetHandel_7", "fi-bcm-formplugin", new Object[0]));
        invoker.setF7TypeCell(2, index, maxrow, 1, 0, 0);
        // The float-dimension and text-list columns are locked from row 2 down, so their values
        // are not typed in directly.
        invoker.lockCell(2, index, maxrow, 1);
        getSheet().getCell(1, index).setUserObject(MemMapConstant.ENTITYSIGN,
                MemMapConstant.FLOATDIM);
        invoker.setColumnsWidth(index, 100);
        index++;
        invoker.updataValue(1, index, ResManager.loadKDString("文本罗列", "FloatGroupMemMapSheetHandel_8", "fi-bcm-formplugin", new Object[0]));
        invoker.setF7TypeCell(2, index, maxrow, 1, 0, 0);
        invoker.lockCell(2, index, maxrow, 1);
        getSheet().getCell(1, index).setUserObject(MemMapConstant.ENTITYSIGN,
                MemMapConstant.TEXTSPREAD);
        invoker.setColumnsWidth(index, 100);
        // Style and lock cover both header rows across all index+1 columns; the calls are made in
        // batch mode and sent together by startToInvoke.
        invoker.setStyle(0, 0, 2, index + 1, this.getStyleMap());
        invoker.lockCell(0, 0, 2, index + 1);
        invoker.startToInvoke();
    }

    @Override
    protected DynamicObject packDynamicObject(int row) {
        return super.packDynamicObject(row);
    }

    @Override
    protected DynamicObject updateDynamicObject(int row, DynamicObject oldValue) {
        return super.updateDynamicObject(row, oldValue);
    }

    /**
     * After the base fill-back, a pick in the float-flag column also calls changeIsFloat for that
     * row, with the picked id as text.
     */
    @Override
    public void setSpreadF7Item(F7ItemFillBackArgs arg) {
        super.setSpreadF7Item(arg);
        Cell head = getHeader(arg.getC());
        if (head != null) {
            SpreadEasyInvoker invoker = new SpreadEasyInvoker(plugin.getClientViewProxy(), spKey);
            if (MemMapConstant._ENUM_IFFLOAT.equals(head.getUserObject(MemMapConstant.ENTITYSIGN))) {
                changeIsFloat(invoker, arg.getR(), String.valueOf(arg.getId()));
            }
        }
    }

    /**
     * Keeps the row's float-dimension entry (flag isdynadim) and text entry (flag istext) in step
     * with the float flag. A new row gets both only when it floats; an existing row gains a
     * missing one when it floats and loses it when it does not.
     */
    @Override
    protected void dealOther(int row, DynamicObject object, boolean isNew) {
        // 处理浮动和文本
        int isdynacol = this.getOtherColByEntity(MemMapConstant._ENUM_IFFLOAT, null);
        Cell cell = getSheet().getCell(row, isdynacol);
        // An empty cell counts as not floating; only the string "1"
        // counts as floating.
        boolean isfloat = cell.getValue() != null && "1".equals(cell.getValue().toString());
        // The raw cell value, possibly null, is stored as is; only the boolean isfloat drives the
        // entry handling below.
        object.set("isdyna", cell.getValue());
        // 如果是否浮动，则设置isdyna的数据项
        DynamicObjectCollection isgroupsrcmapentry = object.getDynamicObjectCollection("isgroupsrcmapentry");
        DynamicObject floatEntry = getOldFloatEntry(isgroupsrcmapentry, "isdynadim");
        DynamicObject textEntry = getOldFloatEntry(isgroupsrcmapentry, "istext");
        if (isNew) {
            if (isfloat) { // 新建不是浮动时，不处理
                floatEntry = isgroupsrcmapentry.addNew();
                textEntry = isgroupsrcmapentry.addNew();
            }
        } else {
            if (floatEntry == null && isfloat) {// 之前没有原来是浮动新增，现在就新增
                floatEntry = isgroupsrcmapentry.addNew();
            }
            if (floatEntry != null && !isfloat) {// 之前有，现在不是就删除
                isgroupsrcmapentry.remove(floatEntry);
            }

            if (textEntry == null && isfloat) {// 之前没有原来是浮动新增，现在就新增
                textEntry = isgroupsrcmapentry.addNew();
            }
            if (textEntry != null && !isfloat) {// 之前有，现在不是就删除
                isgroupsrcmapentry.remove(textEntry);
            }
        }
        // For a floating row the float dimension is required: if it is empty, a KDBizException
        // names row+1, so an empty cell at sheet row 4 reports row 5. The text list is optional,
        // and its entry is removed when the cell is empty.
        if (isfloat) {
            int floatcol = getOtherColByEntity(MemMapConstant.FLOATDIM, null);
            cell = getSheet().getCell(row, floatcol);
            Object value = cell.getValue();
            if (value == null || !StringUtils.isNotEmpty(value.toString()) || floatEntry == null) {
                throw new KDBizException(String.format(ResManager.loadKDString("请完整填写第%s行浮动维度。", "FloatGroupMemMapSheetHandel_10", "fi-bcm-formplugin", new Object[0]), row + 1));
            } else {
                // The cell holds a dimension number, which is stored as its id; member and scope
                // are zeroed on these marker entries.
                floatEntry.set("srcdimension", getDimidByNumber(cell.getValue().toString()));
                floatEntry.set("isdynadim", Integer.valueOf(1));
                floatEntry.set("srcmember", Integer.valueOf(0));
                floatEntry.set("scope", Integer.valueOf(0));
            }
            // 设置文本
            int textcol = getOtherColByEntity(MemMapConstant.TEXTSPREAD, null);
            cell = getSheet().getCell(row, textcol);
            value = cell.getValue();
            if (value != null && StringUtils.isNotEmpty(value.toString()) && textEntry != null) {
                textEntry.set("srcdimension", getDimidByNumber(cell.getValue().toString()));
                textEntry.set("istext", 1);
                textEntry.set("srcmember", Integer.valueOf(0));
                textEntry.set("scope", Integer.valueOf(0));
            } else {
                if (textEntry != null) {
                    isgroupsrcmapentry.remove(textEntry);
                }
            }
        }

    }

    /**
     * On the first call, or while no dimensions have been found, loads every bcm_dimension row of
     * the plugin's model into dimidmap; later calls read only the cache. A number not found in the
     * model makes the return unbox null and throw NullPointerException.
     */
    private long getDimidByNumber(String number) {
        if (dimidmap.size() == 0) {
            DynamicObjectCollection doc = QueryServiceHelper.query("bcm_dimension", "id,number", new QFilter[]{new QFilter("model", "=", plugin.getModelId())});
            if (doc != null && doc.size() > 0) {
                for (DynamicObject obj : doc) {
                    dimidmap.put(obj.getString("number"), obj.getLong("id"));
                }
            }
        }
        return dimidmap.get(number);
    }

    /**
     * Returns the first entry whose boolean field named by type is true, or null when none is,
     * including for an empty collection.
     */
    protected DynamicObject getOldFloatEntry(DynamicObjectCollection col, String type) {
        for (DynamicObject object : col) {
            if (object.getBoolean(type)) {
                return object;
            }
        }
        return null;
    }

    /**
     * True only when the column has a sign and that sign resolves to the account dimension entity;
     * a column with no sign gives false.
     */
    @Override
    protected boolean isAccount(int col) {
        if (getSignByCol(col) != null) {
            return DimEntityNumEnum.ACCOUNT.getEntityNum().equals(getRealEntitySign(getSignByCol(col)));
        } else {
            return false;
        }
    }

    /**
     * The account column is found among the target columns by the account entity and number.
     */
    @Override
    protected int getAccountCol() {
        return getTargetColByEntity(DimEntityNumEnum.ACCOUNT.getEntityNum(), DimEntityNumEnum.ACCOUNT.getNumber());
    }

    /**
     * An account cell gets the special selector only when its row's scope column holds the INCLUDE
     * index; an empty or other scope, and every non-account column, use the base F7.
     */
    @Override
    public void spreadF7Click(int row, int col) {
        if (isAccount(col)) { // 源系统科目的包含范围
            Cell scope = getSheet().getCell(row, getOtherColByEntity(MemMapConstant._ENUM_SCOPE, null));
            if (scope.getValue() == null || !MapScopeEnum.INCLUDE.getIndex().equals(scope.getValue().toString())) {
                super.spreadF7Click(row, col);
            } else {
                DynamicObject dim = QueryDimensionServiceHelper.getMsgByNumber(plugin.getModelId(), DimEntityNumEnum.ACCOUNT.getNumber());
                FormShowParameter para = null;
                para = new FormShowParameter();
                para.setFormId("bcm_mulmemberf7base_tem"); // f7的模板单据
                para.getOpenStyle().setShowType(ShowType.Modal);
                // The model id is put in the page cache under KEY_MODEL_ID before the selector
                // form is opened.
                plugin.getPageCache().put("KEY_MODEL_ID", String.valueOf(plugin.getModelId()));
                Map<String, Object> params = new HashMap<String, Object>();
                // Params pass the account dimension's dseq as a string, the account entity sign
                // and range value VALUE_10.
                params.put("dimension", dim.getInt("dseq") + "");
                params.put("sign", DimEntityNumEnum.ACCOUNT.getEntityNum());
                params.put("memrangdecombo", RangeEnum.VALUE_10.getValue());
                para.setCustomParams(params);
                para.setCaption(String.format(ResManager.loadKDString("成员选择 - %s", "FloatGroupMemMapSheetHandel_11", "fi-bcm-formplugin", new Object[0]), dim.getString("name")));
                // The callback is tagged with CELLF7CALLBACK, so the selection comes back to the
                // plugin under that action key.
                CloseCallBack closeCallBack = new CloseCallBack(plugin, MemMapConstant.CELLF7CALLBACK);
                para.setCloseCallBack(closeCallBack);
                this.getView().showForm(para);
            }
        } else {
            super.spreadF7Click(row, col);
        }


    }


    /**
     * Only a DynamicObjectCollection result is handled here; anything else goes to the base class.
     * The target cell is the top-left cell of the current spread selection.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        if (closedCallBackEvent.getReturnData() instanceof DynamicObjectCollection) {
            DynamicObjectCollection doc = (DynamicObjectCollection) closedCallBackEvent.getReturnData();
            if (doc != null) {
                SpreadEasyInvoker invoker = new SpreadEasyInvoker(plugin.getClientViewProxy(), spKey);
                StringBuilder sb = new StringBuilder();
                int r = plugin.getSpreadSelector().getStartRow();
                int c = plugin.getSpreadSelector().getStartCol();

                Cell cell = getSheet().getCell(r, c);
                // Existing members are cleared first, so the cell holds only the new selection
                // rather than adding it to the old one.
                cell.clearMembersOfUserObject();
                List<String> names = new ArrayList<>(doc.size());
                IDimension dimension = new Dimension("", "", null);
                // Each returned row is read by position: 2 number, 3 name, 4 id, 5 range and 6
                // property id. All members share one placeholder Dimension with empty names.
                for (int i = 0; i < doc.size(); i++) {
                    DynamicObject obj = doc.get(i);
                    long pid = obj.getLong(6);
                    String memname = obj.getString(3);
                    String memnumber = obj.getString(2);
                    int range = obj.getInt(5);
                    ScopeMember member = new ScopeMember(memname, memnumber, null, dimension);
                    member.setPropId(pid);
                    member.setScope(range);
                    member.setId(obj.getLong(4));
                    cell.addDim2UserObject(member);
                    names.add(buildFloatMemShowname(member.getName(), range));
                }
                // Show names are joined with commas, so two members give their two show names
                // separated by a comma. The value is then sent to the client, the cell is marked
                // changed and the spread model is cached.
                String value = Joiner.on(",").join(names);
                cell.setValue(value);
                invoker.updataValue(r, c, cell.getValue());
                this.setCellChange(cell);
                plugin.cacheSpreadModel(sm);
            } else {
                super.closedCallBack(closedCallBackEvent);
            }

        }else{
            super.closedCallBack(closedCallBackEvent);
        }
    }
}
