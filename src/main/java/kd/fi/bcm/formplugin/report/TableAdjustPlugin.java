/*
 * Runs a quick report adjustment dialog. It shows a grid of selected report cells with their
 * report value, any stored adjustment and the after-adjustment figure, and saves the adjustments
 * back to the OLAP cube. afterCreateNewData first resolves placeholder members (`$ECur` MyCompany
 * and system currencies) into concrete ones per cell. It then builds the grid columns, caches the
 * row/column dimension numbers and fills each row from one OLAP query. propertyChanged keeps the
 * adjustment and after-adjustment figures consistent as the user types. click on `btn_save`
 * rebuilds each cell's member key from the hidden number columns in the cached column order,
 * writes the values and logs the operation.
 */
package kd.fi.bcm.formplugin.report;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Table;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.Tips;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.log.api.AppLogInfo;
import kd.bos.olap.common.CellSet;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.page.model.Page;
import kd.fi.bcm.business.page.model.TextEditElement;
import kd.fi.bcm.business.page.model.entry.DynamicEntry;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.sql.SQLBuilder;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.business.util.TransMemberUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;
import kd.fi.bcm.common.enums.OlapSourceEnum;
import kd.fi.bcm.common.util.NumberUtils;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.OlapCommandUtil;
import kd.fi.bcm.formplugin.template.util.SpreadDataModelUtil;
import kd.fi.bcm.spread.common.util.StringUtil;

public class TableAdjustPlugin extends BaseTableAdjustplugin {

    /**
     * Entry field keys: report value, stored (or directly entered) adjustment, after-adjustment
     * value, and the extra input column used only in adjust mode.
     */
    private static final String CELLDATA = "cellvalue";
    private static final String ADJUSTDATA = "adjustdata";
    private static final String AFTERDATA = "afterdata";
    private static final String INPUTADJDATA = "adjustdata_n";
    /**
     * Page-cache key holding the serialized row/column dimension numbers; click reads it back, so
     * it must be written before any save.
     */
    private static final String COL_NUMS = "colNums";
    /**
     * System currency placeholders that are resolved per cell into a concrete currency through
     * dealDC.
     */
    private static final List<String> SYSCURRENCY = Arrays.asList("PC", "EC", "DC");
    /**
     * Custom-param key for a serialized Guava Table mapping (dimension, member number) to member
     * name.
     */
    private static final String DIMMEM_NUM2NAME = "dimMemNum2Name";
    /**
     * Suffix of the hidden column that holds a member number, e.g. dimension `Account` gets column
     * `accountnumber` next to the `Account` name column.
     */
    private static final String COLNUM_SUFFIX= "number";

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // All values are read from the focused row, so the edited row is assumed to be the one
        // holding focus.
        String key = e.getProperty().getName();
        IDataModel model = getModel();
        EntryGrid entry = (EntryGrid) getControl("entryentity");
        int focusRow = entry.getEntryState().getFocusRow();
        Object afterData = model.getValue(AFTERDATA, focusRow);
        Object adjustValue = model.getValue(ADJUSTDATA, focusRow);
        Object cellData = model.getValue(CELLDATA, focusRow);
        Object inputAdjData = "";
        // adjustdata_n exists only in adjust mode; outside it, inputAdjData stays an empty string
        // and is unused.
        if (isAdj()) {
            inputAdjData = model.getValue(INPUTADJDATA, focusRow);
            inputAdjData = SpreadDataModelUtil.dealValue(inputAdjData);
        }
        cellData = SpreadDataModelUtil.dealValue(cellData);
        afterData = SpreadDataModelUtil.dealValue(afterData);
        adjustValue = SpreadDataModelUtil.dealValue(adjustValue);

        if (ADJUSTDATA.equals(key)) {
            // beginInit/endInit wrap the write-back so that setting the sibling field does not
            // fire another change event and bounce between the two fields.
            model.beginInit();
            // Edited adjustment: after = report + adjustment, e.g. report 100 and adjustment 20
            // give 120. The adjustment itself is rewritten in its normalized form.
            Object value = adjAdjValue(afterData, adjustValue, cellData);
            model.setValue(AFTERDATA, value, focusRow);
            model.setValue(ADJUSTDATA, adjustValue, focusRow);
            model.endInit();
            this.getView().updateView("entryentity");
        }

        if (AFTERDATA.equals(key)) {
            model.beginInit();
            // Edited after-value: adjustment = after − report, e.g. after 150 and report 100 give
            // 50. In adjust mode it goes into the input column, leaving the stored adjustment
            // untouched.
            Object value = adjAfterValue(afterData, adjustValue, cellData);
            String adjCell = isAdj() ? INPUTADJDATA : ADJUSTDATA;
            model.setValue(adjCell, value, focusRow);
            model.setValue(AFTERDATA, afterData, focusRow);
            model.endInit();
            this.getView().updateView("entryentity");
        }

        if(INPUTADJDATA.equals(key)){
            model.beginInit();
            // In adjust mode, after = report + newly entered adjustment. The stored adjustment is
            // not included in this sum.
            Object value = adjAdjValue(afterData, inputAdjData, cellData);
            model.setValue(AFTERDATA, value, focusRow);
            model.setValue(INPUTADJDATA, inputAdjData, focusRow);
            model.endInit();
            this.getView().updateView("entryentity");
        }
    }

    private boolean isAdj() {
        // Absent parameter means normal mode. Any value other than a case-insensitive "true" also
        // yields false.
        Object isAdj = this.getView().getFormShowParameter().getCustomParam("isAdj");
        if (isAdj == null) {
            return false;
        }
        return Boolean.parseBoolean(isAdj.toString());
    }

    /**
     * Adds the two numbers. An empty side returns the other side unchanged, even if it is not
     * numeric. Two non-empty values where either is non-numeric give "". Example: ("", "5", "")
     * returns "5"; ("", "5", "x") returns "". afterData does not affect the result.
     */
    private static Object adjAdjValue(Object afterData, Object adjustValue, Object cellData) {
        if (cellData == null || StringUtil.isEmptyString(cellData.toString())) {
            return adjustValue;
        }
        if (adjustValue == null || StringUtil.isEmptyString(adjustValue.toString())) {
            return cellData;
        }
        if (!NumberUtils.isNumber(cellData.toString()) || !NumberUtils.isNumber(adjustValue.toString())) {
            return "";
        } else {
            if (!NumberUtils.isNumber(adjustValue.toString()) || !NumberUtils.isNumber(cellData.toString())) {
                return null;
            } else {
                // 表式调整后数 = 报表数+表式调整数
                BigDecimal left = new BigDecimal(cellData.toString());
                BigDecimal right = new BigDecimal(adjustValue.toString());
                return right.add(left);
            }
        }
    }

    /**
     * Derives the adjustment from an after-value. Empty report returns the after-value as is.
     * Empty after-value returns the negated report, e.g. 100 gives -100, which brings the total to
     * zero. Two non-empty values where either is non-numeric give "". Otherwise the result is
     * after minus report.
     */
    private static Object adjAfterValue(Object afterData, Object adjustValue, Object cellData){
        if(cellData == null || StringUtil.isEmptyString(cellData.toString())){
               return afterData;
        }
        if (afterData == null || StringUtil.isEmptyString(afterData.toString())) {
            BigDecimal bigDecimal = new BigDecimal(cellData.toString());
            return bigDecimal.negate();
        }
        if (!NumberUtils.isNumber(cellData.toString()) || !NumberUtils.isNumber(afterData.toString())) {
            return "";
        } else {
            if (!NumberUtils.isNumber(afterData.toString()) || !NumberUtils.isNumber(cellData.toString())) {
                return null;
            } else {
                // 表式调整 = 表式调整后-报表数
                BigDecimal left = new BigDecimal(cellData.toString());
                BigDecimal right = new BigDecimal(afterData.toString());
                return right.subtract(left);
            }
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        // commonMember must be present, since it is dereferenced right away. selectDimCell must
        // hold at least one map because its first entry decides the row/column dimensions.
        Long modelId = (Long) this.getView().getFormShowParameter().getCustomParam("model");
        String cube = (String) this.getView().getFormShowParameter().getCustomParam("cube");
        List<Map<String,String>> selectDimCell = (List<Map<String, String>>) this.getView().getFormShowParameter().getCustomParam(SELECTCELL);
        Map<String, String> commonMember = (Map<String, String>) this.getView().getFormShowParameter().getCustomParam("commonMember");
        String bpNum = commonMember.get("Process");
        String entity = commonMember.get("Entity");
        Long orgId = (Long)this.getView().getFormShowParameter().getCustomParam("orgId");

        Table<String, String, String> dimMemNum2Name = (Table<String, String, String>) ObjectSerialUtil.deSerializedBytes((String) this.getView().getFormShowParameter().getCustomParam(DIMMEM_NUM2NAME));

        List<String> mycompanyNums = new ArrayList<>(10);
        // `$ECur` MyCompany means "the cell's own entity": each cell gets the entity number (the
        // text before "|" in an Entity value such as `E01|123`). When it was a common member it is
        // removed there, because it now varies per row.
        if(commonMember.containsKey("MyCompany")){
            if("$ECur".equals(commonMember.get("MyCompany"))){
                for (Map<String, String> dim2mem : selectDimCell) {
                    String num = dim2mem.get("Entity").split("\\|")[0];
                    dim2mem.put("MyCompany", num);
                    mycompanyNums.add(num);
                }
               commonMember.remove("MyCompany");
            }
        }else{
            for (Map<String, String> dim2mem : selectDimCell) {
                if("$ECur".equals(dim2mem.get("MyCompany"))){
                    String num = dim2mem.get("Entity").split("\\|")[0];
                    dim2mem.put("MyCompany", num);
                    mycompanyNums.add(num);
                }
            }
        }

        // Names for the substituted MyCompany numbers are not in the passed table, so they are
        // queried once for the model and added under dimension "MyCompany".
        if(!mycompanyNums.isEmpty()){
            QFilter qf = new QFilter("model", "=", modelId).and("number", "in", mycompanyNums);
            DynamicObjectCollection dys = QueryServiceHelper.query("bcm_mycompanymembertree", "number, name", qf.toArray());
            for (DynamicObject dy : dys) {
                dimMemNum2Name.put("MyCompany",dy.getString("number"), dy.getString("name"));
            }
        }

        // A common system currency is resolved per cell, because the real currency depends on each
        // cell's entity and process, and then removed from the common members.
        if(SYSCURRENCY.contains(commonMember.get("Currency"))){
            for (Map<String, String> dim2mem : selectDimCell) {
                String currency = dealDC(bpNum, entity,orgId, modelId, commonMember.get("Currency"), dim2mem);
                dim2mem.put("Currency", currency);
            }
            commonMember.remove("Currency");
        }

        // Cells may carry their own system currency placeholder, which is resolved the same way.
        for (Map<String, String> dim2num : selectDimCell) {
            if(SYSCURRENCY.contains(dim2num.get("Currency"))){
                String currency = dealDC(bpNum, entity, orgId, modelId, dim2num.get("Currency"), dim2num);
                dim2num.put("Currency", currency);
            }
        }

        QFilter filter = new QFilter("model", "=", modelId);
        DynamicObjectCollection dims = QueryServiceHelper.query("bcm_dimension","number,membermodel,name,id", new QFilter[]{filter});
        Map<String, IDNumberTreeNode> dim2mem = new HashMap<>(10);
        Map<String, DynamicObject> commonDimModelNum2dimDy = new HashMap<>(10);
        Map<String, DynamicObject> rowColDimNum2Dy = new HashMap<>(10);
        // Dimensions fixed for the whole page become default page members keyed by member-model
        // entity. Dimensions found in the first selected cell become grid columns. Dimensions in
        // neither are ignored.
        for (DynamicObject dim : dims) {
            String dimNum = dim.getString("number");
            if(commonMember.containsKey(dimNum)){
                dim2mem.put(dim.getString("membermodel"), MemberReader.findMemberByNumber(cube, dimNum, commonMember.get(dimNum)));
                commonDimModelNum2dimDy.put(dim.getString("membermodel"), dim);
            }else if(selectDimCell.get(0).containsKey(dimNum)){
                rowColDimNum2Dy.put(dimNum, dim);
            }
        }

        initNewStylePageViewPanel(commonDimModelNum2dimDy);
        bindCtrlMapping(commonDimModelNum2dimDy);
        setDefaultValue(dim2mem);
        // The column order returned here is the order click later uses both for the save
        // dimensions and for each cell's member key, so the two must stay aligned.
        List<String> colNums = createTable(rowColDimNum2Dy, isAdj());
        // 缓存列号
        this.getView().getPageCache().put(COL_NUMS, ObjectSerialUtil.toByteSerialized(colNums));
        fillData(commonMember, selectDimCell, cube, dimMemNum2Name);
    }

    private String dealDC(String bpNum, String entity, Long orgId, Long modelId, String currency, Map<String, String> dim2mem) {
        // Falls back to the cell's own Process and, when no common entity is given, takes the org
        // id from the part after "|" of the cell's Entity value, e.g. `E01|123` gives 123. The
        // second element of the returned pair is used as the currency.
        if (bpNum == null) {
            bpNum = dim2mem.get("Process");
        }
        if (entity == null) {
            orgId = Long.parseLong(dim2mem.get("Entity").split("\\|")[1]);
        }
        Pair<String, String> pair = TransMemberUtil.transOrgAndCurbyOrgId(modelId, orgId, bpNum, currency, 0L, 0L);
        return pair.p2;
    }

    private List<String> createTable(Map<String, DynamicObject> rowColDimNum2Dy, boolean isAdj) {
        List<String> colNames = new ArrayList<>(10);
        Page page = new Page();
        DynamicEntry entity = new DynamicEntry("entryentity");
        LocaleString width = new LocaleString("10%");

        // The final flag is false only for the input-adjustment and after-adjustment columns, the
        // fields propertyChanged reacts to.
        entity.addElement(createTextEditElement(ResManager.loadKDString("报表数", "TableAdjustPlugin_1", "fi-bcm-formplugin", new Object[0]), "cellvalue", width, 0,true));
        // Adjust mode shows the stored adjustment separately and adds adjustdata_n for new input.
        // Otherwise adjustdata itself takes the input.
        if (isAdj) {
            entity.addElement(createTextEditElement(ResManager.loadKDString("已有表式调整数", "TableAdjustPlugin_6", "fi-bcm-formplugin", new Object[0]), "adjustdata", width, 0,true));
            entity.addElement(createTextEditElement(ResManager.loadKDString("录入表式调整数","TableAdjustPlugin_2", "fi-bcm-formplugin", new Object[0]), "adjustdata_n", width, 0,false));
        } else {
            entity.addElement(createTextEditElement(ResManager.loadKDString("录入表式调整数", "TableAdjustPlugin_2","fi-bcm-formplugin", new Object[0]), "adjustdata", width, 0,false));
        }
        TextEditElement afterAdjCell = createTextEditElement(ResManager.loadKDString("表式调整后数", "TableAdjustPlugin_3", "fi-bcm-formplugin", new Object[0]), "afterdata", width, 0, false);
        Tips tips = new Tips();
        tips.setContent(new LocaleString(ResManager.loadKDString("“表式调整后数据”=“报表数据”+“表式调整数据”；但当页面维“报表数据”切换为“默认币报表（调整后）”时，报表展示金额与表式调整后数据不一定相等（前者还包含了其他调整数据）。", "TableAdjustPlugin_5","fi-bcm-formplugin", new Object[0])));
        tips.setType("text");
        afterAdjCell.setTips(tips);
        entity.addElement(afterAdjCell);

        // Each row/column dimension gets two columns: one keyed by the dimension number for the
        // member name, and one keyed by lowercase number plus suffix for the member number. Order
        // follows the HashMap iteration order.
        for (Map.Entry<String, DynamicObject> entry : rowColDimNum2Dy.entrySet())  {
            String dimName = entry.getValue().getString("name");
            String dimNum = entry.getKey();
            entity.addElement(createTextEditElement(dimName, dimNum, width, 0,true));
            entity.addElement(createTextEditElement(dimName, dimNum.toLowerCase()+COLNUM_SUFFIX, width, 0,true));
            colNames.add(dimNum);
        }

        page.addEntry(entity);
        setPage(this.getView(), page);
        page.updatePage(this.getView());
        return colNames;
    }

    private void fillData(Map<String, String> commonMember, List<Map<String, String>> selectDimCell,
                          String cube, Table<String, String, String> dimMemNum2Name) {
        AbstractFormDataModel model = (AbstractFormDataModel) getModel();
        model.beginInit();
        // Hides the number columns, which exist only to rebuild member keys on save. Keys are
        // taken from the first cell, as in afterCreateNewData.
        String[] dimNums = selectDimCell.get(0).keySet().stream().map(dim -> dim.toLowerCase()+COLNUM_SUFFIX)
                .toArray(String[]::new);
        this.getView().setVisible(false, dimNums);
        bulidEntry(commonMember, selectDimCell, cube, dimMemNum2Name);
        model.endInit();
        this.getView().updateView("entryentity");
    }

    private void bulidEntry(Map<String, String> commonMember, List<Map<String, String>> selectDimCell, String cube,
                            Table<String, String, String> dimMemNum2Name) {
        // One OLAP query covers every row. dimOrder is the select-field order, which fillCellValue
        // must follow to build lookup keys.
        SQLBuilder sql = getOlapSql(commonMember, selectDimCell, cube, adjAtMem);
        Map<String, Object> result = OlapServiceHelper.queryData(sql).asMap();
        String[] dimOrder = sql.getSelectField();
        IDataModel model = getModel();

        int size = selectDimCell.size();
        int[] rows = model.batchCreateNewEntryRow("entryentity", size);
        boolean isAdj = isAdj();
        // Row i of the grid corresponds to selectDimCell.get(i).
        for (int i = 0; i < rows.length; i++) {
            Map<String, String> rowcolMems = selectDimCell.get(i);
            fillDimMemData(rowcolMems, dimMemNum2Name, model, i, adjAtName);
            fillCellValue(commonMember, result, dimOrder, model, i, rowcolMems, adjAtMem, isAdj);
        }
        model.deleteEntryRow("entryentity", size);
    }

    private void fillCellValue(Map<String, String> commonMember, Map<String, Object> result, String[] dimOrder,
                               IDataModel model, int i, Map<String, String> rowcolMems, String adjustAtMem, boolean isAdj) {
        ArrayList<String> adjustMemLists = new ArrayList<>(10);
        // Members come from the cell when it has the dimension, otherwise from the common members.
        // The key joins them with "|" in select-field order to match a row of the query result.
        for (String dim : dimOrder) {
            String mem = "";
            if(rowcolMems.get(dim) != null){
                mem = rowcolMems.get(dim);
                mem = getEntityNum(dim, mem);
            }else{
                mem = commonMember.get(dim);
            }
            adjustMemLists.add(dealProcessAndAudit(dim, mem, adjustAtMem));
        }
        Object cellValue = rowcolMems.get(CELLDATA);
        cellValue = SpreadDataModelUtil.dealValue(cellValue);
        model.setValue(CELLDATA, cellValue, i);
        String adjustDimKey = String.join("|", adjustMemLists);
        // A combination with no stored data yields null, which leaves the adjustment empty.
        model.setValue(ADJUSTDATA, result.get(adjustDimKey), i);
        Object aftetValue = null;
        // In adjust mode the new input starts empty, so the after-value starts equal to the report
        // value. Otherwise it is report plus stored adjustment, e.g. 100 and 20 give 120.
        if(isAdj){
            aftetValue = cellValue;
        }else{
            Object afterData = model.getValue(AFTERDATA, i);
            afterData = SpreadDataModelUtil.dealValue(afterData);
            aftetValue = adjAdjValue(afterData, result.get(adjustDimKey), cellValue);
        }
        model.setValue(AFTERDATA, aftetValue, i);
    }

    private void fillDimMemData(Map<String, String> mems, Table<String, String, String> dimMemNum2Name,
                                                IDataModel model, int i, String adjatName) {
        for (Map.Entry<String, String> entry : mems.entrySet()) {
            String dim = entry.getKey();
            // The report value travels in the same map as the members and is skipped here.
            if(CELLDATA.equals(dim)){
                continue;
            }
            String memNum = entry.getValue();
            memNum = getEntityNum(dim, memNum);
            model.setValue(dim.toLowerCase()+COLNUM_SUFFIX, memNum, i);
            // Currency shows its number in the name column instead of a looked-up name.
            if("Currency".equals(dim)){
                model.setValue(dim, memNum, i);
                continue;
            }
            // A number missing from the table gives a null name before the Process/AuditTrail
            // adjustment of the name.
            String name = dimMemNum2Name.get(dim, memNum);
            name = dealProcessAndAuditname(dim, adjatName, name);
            model.setValue(dim, name, i);
        }
    }

    private SQLBuilder getOlapSql(Map<String, String> commonMember, List<Map<String, String>> selectDimCell, String cube, String adjustAtMem) {
        SQLBuilder sql = new SQLBuilder(cube);
        HashMultimap<String, String> dim2MembMap = HashMultimap.create();
        // Collects every member used per dimension across all cells, stripping the "|id" tail of
        // Entity values and skipping the report value key.
        for (Map<String, String> dim2mem : selectDimCell) {
            dim2mem.forEach((k,v)-> {
               v= getEntityNum(k, v);
               if(CELLDATA.equals(k)){
                   return;
               }
               dim2MembMap.put(k, v);
             });
        }

        for (String dim : dim2MembMap.keySet()) {
            sql.addSelectField(dim);
            // Process is widened with ERAdj and RAdj, and AuditTrail with the adjustment
            // audit-trail member. The multimap get returns a live view, so the additions land in
            // the multimap too.
            if("Process".equalsIgnoreCase(dim)){
                Set<String> processMems = dim2MembMap.get(dim);
                processMems.add("ERAdj");
                processMems.add("RAdj");
                sql.addFilter(dim, processMems.toArray(new String[0]));
            }else if("AuditTrail".equalsIgnoreCase(dim)){
                Set<String> auditMems = dim2MembMap.get(dim);
                auditMems.add(adjustAtMem);
                sql.addFilter(dim, auditMems.toArray(new String[0]));
            }else{
                sql.addFilter(dim, dim2MembMap.get(dim).toArray(new String[0]));
            }
        }

        // Common dimensions are filtered the same way, each with its single member plus the same
        // extra members for Process and AuditTrail.
        commonMember.forEach((dim,v)->{
            sql.addSelectField(dim);
            if("Process".equalsIgnoreCase(dim)){
                sql.addFilter(dim, new String[]{v, "ERAdj", "RAdj"});
            }else if("AuditTrail".equalsIgnoreCase(dim)){
                sql.addFilter(dim, new String[]{v, adjustAtMem});
            }else{
                sql.addFilter(dim, new String[]{v});
            }
        });
        sql.addMeasures(FacTabFieldDefEnum.FIELD_MONEY.getField());
        return sql;
    }

    private String getEntityNum(String k, String v) {
        // Entity values come as `number|id`; only the number part is kept, e.g. `E01|123` gives
        // `E01`.
        if("Entity".equals(k)){
            String[] split = v.split("\\|");
            v = split[0];
        }
        return v;
    }

    private void setDefaultValue(Map<String, IDNumberTreeNode> dim2mem) {
        ORM orm = ORM.create();
        for (Map.Entry<String, IDNumberTreeNode> entry : dim2mem.entrySet()) {
            String dimModelNum = entry.getKey();
            // Builds a member object of the dimension's member-model entity type and sets it as
            // the page-level default, with Process/AuditTrail names passed through
            // dealProcessAndAuditname.
            DynamicObjectType dataEntiyType = (DynamicObjectType) orm.getDataEntityType(dimModelNum);
            DynamicObject memberDyna = new DynamicObject(dataEntiyType, null);
            memberDyna.set("id", entry.getValue().getId());
            memberDyna.set("number", entry.getValue().getNumber());
            String name = entry.getValue().getName();
            name = dealProcessAndAuditname(entry.getKey(), adjAtName, name);
            memberDyna.set("name", name);
            getModel().getDataEntity().set(sugarF7Key(dimModelNum, entry.getValue().getDimNumber()), memberDyna);
        }
    }

    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        if ("btn_save".equals(key)) {
            SaveCommandInfo info = new SaveCommandInfo();
            Map<String, String> commonMember = (Map<String, String>) getView().getFormShowParameter().getCustomParam("commonMember");
            boolean isAdj = isAdj();
            // System currency and `$ECur` MyCompany vary per row, so they are removed from the
            // fixed dimensions. Their per-row values come from the grid's number columns.
            if(SYSCURRENCY.contains(commonMember.get("Currency"))){
                commonMember.remove("Currency");
            }
            // 等于$ECur时不设固定维值
            if("$ECur".equals(commonMember.get("MyCompany"))){
                commonMember.remove("MyCompany");
            }
            commonMember.forEach((dim, mem) -> {
                mem = dealProcessAndAudit(dim, mem, getView().getPageCache().get(ADJUST_AT_MEM));
                info.addfixedDimension(dim, mem);
            });

            String cube = (String) getView().getFormShowParameter().getCustomParam("cube");
            info.setMeasures(new String[]{FacTabFieldDefEnum.FIELD_MONEY.getField()});
            OlapCommandUtil.addSourceMeasure(cube, info, OlapSourceEnum.M1);

            // An empty cache yields no dimensions and no cells to save.
            List<String> colNums = getColNums();
            String[] rowColDimensions = colNums.toArray(new String[0]);
            info.setDimensions(rowColDimensions);
            CellSet cellSets = new CellSet(rowColDimensions , new String[]{FacTabFieldDefEnum.FIELD_MONEY.getField()});
            DynamicObjectCollection datas = getModel().getEntryEntity("entryentity");
            ArrayList<String> numberLists = new ArrayList<>(16);
            // Each row's key is read from the hidden number columns in cached column order, so it
            // lines up with the dimensions set on info.
            for (DynamicObject data : datas) {
                for (String colNum : colNums) {
                    String mem =  data.getString(colNum.toLowerCase()+COLNUM_SUFFIX);
                    numberLists.add(dealProcessAndAudit(colNum, mem, getView().getPageCache().get(ADJUST_AT_MEM)));
                }

                cellSets.setFromQuery(false);
                // In adjust mode the saved value is stored adjustment plus new input. If only one
                // is filled, that one is saved, e.g. 20 and 5 give 25. A row whose result is empty
                // or non-numeric is not written.
                if(isAdj){
                    Object value = adjAdjValue("", data.getString(ADJUSTDATA), data.getString(INPUTADJDATA));

                    if(value != null && NumberUtils.isNumber(value.toString())){
                        value = new BigDecimal(value.toString());
                        cellSets.set(numberLists.toArray(new String[0]), FacTabFieldDefEnum.FIELD_MONEY.getField(), value);
                    }
                }else if(NumberUtils.isNumber(data.getString(ADJUSTDATA))){
                    cellSets.set(numberLists.toArray(new String[0]),FacTabFieldDefEnum.FIELD_MONEY.getField(),new BigDecimal(data.getString(ADJUSTDATA)));
                }
                // The list is reused for the next row's key.
                numberLists.clear();
            }

             OlapServiceHelper.saveData(info, cellSets, cube);
            String opName = ResManager.loadKDString("快捷表式调整", "TableAdjustPlugin_8", "fi-bcm-formplugin", new Object[0]);
            // The `%1s`..`%4s` placeholders take year, period, entity and template from the show
            // parameters.
            String opDescription = ResManager.loadKDString("%1s %2s %3s %4s 保存成功", "TableAdjustPlugin_9", "fi-bcm-formplugin", new Object[0]);
            Long modelId = (Long) this.getView().getFormShowParameter().getCustomParam("model");
            AppLogInfo logInfo = OperationLogUtil.buildLogInfo(opName,
                    String.format(opDescription, getFormShowParam("year"), getFormShowParam("period"), getFormShowParam("entity"), getFormShowParam("template")),
                    modelId, getModel().getDataEntityType().getName());
            OperationLogUtil.writeOperationLog(logInfo);
            // Signals success to the parent form before the dialog closes.
            this.getView().returnDataToParent(true);
            this.getView().close();
        }
    }

    /**
     * Unchecked cast: a parameter of another type fails only where the caller uses the result.
     */
    private <T> T getFormShowParam(String name){
        return (T)this.getView().getFormShowParameter().getCustomParam(name);
    }

    private List<String> getColNums() {
        // The cached list is the one written in afterCreateNewData; an empty cache returns an
        // empty list instead of failing.
        String cloNamesCache = getPageCache().get(COL_NUMS);
        if(StringUtil.isEmptyString(cloNamesCache)){
            return new ArrayList<>(20);
        }
        return (List<String>) ObjectSerialUtil.deSerializedBytes(cloNamesCache);
    }
}
