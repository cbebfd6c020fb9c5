/*
 * A dialog that lists the allowed values for one rule-check condition and returns the user's pick
 * to the form that opened it. The condition parameter picks the list: five arithmetic operators,
 * the storage types, or a tree of custom-property values queried for a dimension. buildEntryData
 * fills the grid and works out which rows match the incoming value; it stores those row indexes in
 * the page cache under SELECT. afterBindData then reads them back and selects those rows. On
 * confirm, click reads the selected rows and returns one or more {name, number} maps to the
 * caller, depending on the form id.
 */
package kd.fi.bcm.formplugin.computing;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.enums.RuleCheckConditionEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.util.TreeEntryEntityUtil;

import org.apache.commons.lang.StringUtils;

/**
 * 条件值
 */
public class BizRuleCheckValuePlugin extends AbstractFormPlugin {
    /**
     * Used both as the name of the show-parameter value and as the model field it is copied into;
     * its value decides which list buildEntryData builds.
     */
    private final static String CONDITION = "condition";
    private final static String BTN_OK = "btn_ok";
    private final static String NUMBER = "number";
    private final static String NAME = "name";
    private final static String DESCRIPTION = "description";
    private final static String ENTRY_ENTITY = "treeentryentity";
    private final static String DIM_ID = "dimId";
    private final static String VALUE = "value";
    /**
     * Page-cache key for a JSON list of row indexes to preselect; buildEntryData writes it and
     * afterBindData reads it, so it carries the selection across the data-binding step.
     */
    private final static String SELECT = "selects";
    /**
     * Resource project name passed to every ResManager.loadKDString call in this class.
     */
    private final static String SYSTEM = "fi-bcm-formplugin";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(BTN_OK);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The form must be opened with a condition parameter; a null value fails here on toString.
        String condition = this.getView().getFormShowParameter().getCustomParam(CONDITION).toString();
        this.getModel().setValue(CONDITION, condition);
        // The rows are built here, but the matching selection is only applied later, in
        // afterBindData, through the page cache.
        buildEntryData();
    }

    /**
     * 构建表体数据
     */
    private void buildEntryData(){
        String condition = this.getView().getFormShowParameter().getCustomParam(CONDITION).toString();
        String entityNum = (String)this.getView().getFormShowParameter().getCustomParam("entity");
        String value = (String)this.getView().getFormShowParameter().getCustomParam(VALUE);
        String isMulti = (String)this.getView().getFormShowParameter().getCustomParam("multi");
        int select=-1;
        List<Integer> selects=new ArrayList<>();
        TreeEntryGrid treeEntry;
        int index=0;
        // Existing rows are cleared first so that a rebuild does not add to the rows already
        // there.
        this.getModel().deleteEntryData(ENTRY_ENTITY);
        DynamicObjectCollection entities = this.getModel().getEntryEntity(ENTRY_ENTITY);
        treeEntry = this.getControl(ENTRY_ENTITY);
        int row = 0;
        // Operator list: five flat rows with ids 1 to 5 and pid 0, whose number holds the operator
        // symbol.
        if(RuleCheckConditionEnum.AGG_ORPT.getVal().equals(condition)){
            row = 5;
            this.getModel().batchCreateNewEntryRow(ENTRY_ENTITY,row);
            int in=0;
            for (DynamicObject entity:entities) {
                entity.set("id",in+1);
                entity.set("pid",0);
                switch (in){
                    case 0:
                        entity.set(NUMBER, "+");
                        entity.set(NAME,new LocaleString(ResManager.loadKDString("加","BizRuleCheckValuePlugin_0",SYSTEM,new Object[0])));
                        if("+".equals(value)){
                            select=in;
                        }
                        break;
                    case 1:
                        entity.set(NUMBER, "-");
                        entity.set(NAME,new LocaleString(ResManager.loadKDString("减","BizRuleCheckValuePlugin_1",SYSTEM,new Object[0])));
                        break;
                    case 2:
                        entity.set(NUMBER, "*");
                        entity.set(NAME,new LocaleString(ResManager.loadKDString("乘","BizRuleCheckValuePlugin_2",SYSTEM,new Object[0])));
                        break;
                    case 3:
                        entity.set(NUMBER, "/");
                        entity.set(NAME,new LocaleString(ResManager.loadKDString("除","BizRuleCheckValuePlugin_3",SYSTEM,new Object[0])));
                        break;
                    case 4:
                        entity.set(NUMBER, "~");
                        entity.set(NAME,new LocaleString(ResManager.loadKDString("忽略","BizRuleCheckValuePlugin_4",SYSTEM,new Object[0])));
                        break;
                    default:
                        break;
                }
                // Records the index of the row whose number equals the incoming value. For
                // example, a value of "*" matches index 2, so the cache gets [2]; with no match,
                // select stays -1 and nothing is preselected.
                if(entity.get(NUMBER).equals(value)){
                    select=in;
                }
                in++;
            }
        }else if(RuleCheckConditionEnum.STORAGE_TYPE.getVal().equals(condition)){
            // For the Scenario member model, only three rows are made (LABEL, STORAGE, UNSHARE);
            // for any other entity, all five storage types are listed.
            row = SysDimensionEnum.Scenario.getMemberTreemodel().equals(entityNum)?3:5;
            this.getModel().batchCreateNewEntryRow(ENTRY_ENTITY,row);
            int in=0;
            for (DynamicObject entity:entities) {
                // In the Scenario case this keeps filling to indexes 0–2, matching the three rows
                // created above.
                if(SysDimensionEnum.Scenario.getMemberTreemodel().equals(entityNum) && in>2){
                    break;
                }
                entity.set("id",in+1);
                entity.set("pid",0);
                switch (in){
                    case 0:
                        entity.set(NUMBER, "LABEL");
                        entity.set(NAME,new LocaleString(ResManager.loadKDString("标签","BizRuleCheckValuePlugin_5",SYSTEM,new Object[0])));
                        break;
                    case 1:
                        entity.set(NUMBER, "STORAGE");
                        entity.set(NAME,new LocaleString(ResManager.loadKDString("存储","BizRuleCheckValuePlugin_6",SYSTEM,new Object[0])));
                        break;
                    case 2:
                        entity.set(NUMBER, "UNSHARE");
                        entity.set(NAME,new LocaleString(ResManager.loadKDString("不共享","BizRuleCheckValuePlugin_7",SYSTEM,new Object[0])));
                        break;
                    case 3:
                        entity.set(NUMBER, "SHARE");
                        entity.set(NAME,new LocaleString(ResManager.loadKDString("共享","BizRuleCheckValuePlugin_8",SYSTEM,new Object[0])));
                        break;
                    case 4:
                        entity.set(NUMBER, "DYNAMIC");
                        entity.set(NAME,new LocaleString(ResManager.loadKDString("动态计算","BizRuleCheckValuePlugin_9",SYSTEM,new Object[0])));
                        break;
                    default:
                        break;
                }
                if(entity.get(NUMBER).equals(value)){
                    select=in;
                }
                in++;
            }
        }else{
            // Any other condition lists the custom-property values of the dimension passed as
            // dimId.
            Set<String> numSet = new HashSet<>();

            // In multi mode the value is a comma-separated list of numbers; for example, "A,B"
            // becomes {A, B}, and every matching row is preselected.
            if (StringUtils.isNotEmpty(isMulti)) {
                String[] split = value.split(",");
                numSet.addAll(Arrays.asList(split));
            }
            //自定义属性
            List<Long> propertyIds = new ArrayList<>();
            String selectFields = "id";
            QFilter dimensionFilter = new QFilter("dimension", "=", this.getView().getFormShowParameter().getCustomParam(DIM_ID));
            // If the properties parameter is the literal "properties", all defined properties of
            // the dimension are used; otherwise only the property whose number equals that
            // parameter is used.
            QFilter[] filters = "properties".equals(this.getView().getFormShowParameter().getCustomParam("properties"))?
                    new QFilter[]{dimensionFilter}:
                    new QFilter[]{dimensionFilter,new QFilter("number","=",this.getView().getFormShowParameter().getCustomParam("properties"))};
            DynamicObjectCollection dcs = QueryServiceHelper.query(this.getClass().getName(),
                    "bcm_definedproperty", selectFields, filters, null);
            dcs.forEach(dc -> propertyIds.add(dc.getLong("id")));
            // When no property or no property value is found, the grid stays empty and no
            // selection is cached.
            if(!propertyIds.isEmpty()){
                String selectMemberFields = "id,id as pkid,number,name,parentid,parentid as parent,dseq";
                DynamicObjectCollection members = QueryServiceHelper.query("bcm_definedpropertyvalue",
                        selectMemberFields, new QFilter("propertyid", "in", propertyIds).toArray());
                if(!members.isEmpty()){
                    //树形赋值
                    List<String> properties = new ArrayList<>();
                    properties.add("number");
                    properties.add("name");
                    properties.add("pkid");
                    TreeEntryEntityUtil.fillMultiRootProperties(this.getModel(), members, properties);
                    this.getView().updateView();
                    // The tree is expanded so that preselected rows below the top level are
                    // visible.
                    treeEntry.setCollapse(false);
                    this.getModel().getEntryEntity(ENTRY_ENTITY);
                    // The index counts grid rows in order, the same indexing afterBindData selects
                    // by. For example, with row numbers [R, A, C, B] and value "A,B", selects
                    // becomes [1, 3]. In single mode the loop stops at the first match.
                    for (DynamicObject entity:entities) {
                        if(!numSet.isEmpty()){
                            if(numSet.contains(entity.get(NUMBER))){
                                selects.add(index);
                            }
                        }else{
                            if(entity.get(NUMBER).equals(value)){
                                select=index;
                                break;
                            }
                        }
                        index++;
                    }
                }
            }
        }
        // Multi mode is the only case that fills selects and it never sets select, so at most one
        // of these writes happens. Whatever is cached is a non-empty list.
        if(select>-1){
            this.getPageCache().put(SELECT, ObjectSerialUtil.toJson(Collections.singletonList(select)));
        }
        if(!selects.isEmpty()){
            this.getPageCache().put(SELECT, ObjectSerialUtil.toJson(selects));
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        //按钮标识
        String key = ((Control) evt.getSource()).getKey();
        //确定按钮
        if (BTN_OK.equals(key)) {
            String condition = this.getView().getFormShowParameter().getCustomParam(CONDITION).toString();
            String formId = this.getView().getFormShowParameter().getFormId();
            // The multi-select form returns a list with one {name, number} map per selected row.
            if ("bcm_checkvalue_multi".equals(formId)) {
                TreeEntryGrid control = this.getControl(ENTRY_ENTITY);
                int[] selectRows = control.getSelectRows();
                if(selectRows.length==0){
                    getView().showTipNotification(ResManager.loadKDString("请至少选择一个条件值。",
                            "BizRuleCheckValuePlugin_12", SYSTEM, new Object[0]), 3000);
                    return;
                }
                List<Map<String, String>> list = new ArrayList<>(selectRows.length);
                for (int row : selectRows) {
                    // Row 0 is refused only for custom-property conditions, where the message
                    // treats it as the root node; the operator and storage lists are flat, so
                    // their row 0 is a real value. Any row 0 in the selection cancels the whole
                    // return.
                    if (row == 0 && !Arrays.asList(new String[]{RuleCheckConditionEnum.AGG_ORPT.getVal(), RuleCheckConditionEnum.STORAGE_TYPE.getVal()}).contains(condition)) {
                        getView().showTipNotification(ResManager.loadKDString("自定义属性值不能为根节点。",
                                "BizRuleCheckValuePlugin_10", SYSTEM, new Object[0]));
                        return;
                    }
                    Map<String, String> map = new HashMap<>(2);
                    map.put(NAME, this.getModel().getValue(NAME, row).toString());
                    map.put(NUMBER, this.getModel().getValue(NUMBER, row).toString());
                    list.add(map);
                }
                getView().returnDataToParent(list);
            } else if ("bcm_checkvalue".equals(formId)) {
                EntryGrid entryGrid = this.getView().getControl(ENTRY_ENTITY);
                int[] selectRows = entryGrid.getSelectRows();
                if (selectRows.length == 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择一个条件值。",
                            "BizRuleCheckValuePlugin_11", SYSTEM, new Object[0]), 3000);
                    return;
                } else if (selectRows.length == 1 && selectRows[0] == 0 && !Arrays.asList(new String[]{RuleCheckConditionEnum.AGG_ORPT.getVal(),
                        RuleCheckConditionEnum.STORAGE_TYPE.getVal()}).contains(condition)) {
                    getView().showTipNotification(ResManager.loadKDString("自定义属性值不能为根节点。",
                            "BizRuleCheckValuePlugin_10", SYSTEM, new Object[0]));
                    return;
                }
                int rowIndex= selectRows[0];
                Map<String, String> map = new HashMap<>(2);
                map.put(NAME, this.getModel().getValue(NAME, rowIndex).toString());
                map.put(NUMBER, this.getModel().getValue(NUMBER, rowIndex).toString());
                this.getView().returnDataToParent(map);
            }

            // Runs after either branch; for any other form id, the dialog closes without returning
            // data.
            this.getView().close();
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The cache entry exists only when buildEntryData found a matching row.
        if (this.getPageCache().get(SELECT) != null) {
            TreeEntryGrid treeEntry;
            treeEntry = this.getControl(ENTRY_ENTITY);
            List<Integer> selects = ObjectSerialUtil.parseObject(this.getPageCache().get(SELECT),List.class);
            int[] rows = new int[selects.size()];
            for(int i=0;i<selects.size();i++){
                rows[i]=selects.get(i);
            }
            // The cached list is never empty, so rows[0] exists; the first index is also passed as
            // the second argument.
            treeEntry.selectRows(rows,rows[0]);
        }
    }
}
