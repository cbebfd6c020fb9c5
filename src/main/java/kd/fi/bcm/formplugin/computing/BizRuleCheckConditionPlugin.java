/*
 * Lets the user pick one check condition for a dimension member and hands it back to the calling
 * form. The rows shown are a built-in list chosen by the "dimension" parameter, followed by that
 * dimension's user-defined properties read from "bcm_definedproperty". afterBindData then selects
 * the row whose number equals "check_condition". On btn_ok, the current row's name and number go
 * back to the parent and the form closes. The built-in lists are static, filled once when the
 * class is initialised, and copied for each form.
 */
package kd.fi.bcm.formplugin.computing;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;

/**
 * 执行校验提供的参数选择
 *
 */

public class BizRuleCheckConditionPlugin extends AbstractFormPlugin {

    private static final String DIMENSION = "dimension";

    private static final String BTN_OK = "btn_ok";

    private static final String NUMBER = "number";

    private static final String NAME = "name";

    private static final String DESCRIPTION = "description";

    private static final String ENTRY_ENTITY = "entryentity";

    /**
     * Each list holds maps with number, name and description keys. Every list starts with number,
     * storageType and aggOprt. ENTITYLIST adds EC, PC, isIC, controlOrg and isDependent for eight
     * entries, while the others keep three.
     */
    public static final List<Map<String, String>> ENTITYLIST = new ArrayList<>();

    private static final  List<Map<String, String>> SCENIORMAPLIST = new ArrayList<>();

    private static final  List<Map<String, String>>YEARMAPLIST = new ArrayList<>();

    private static final  List<Map<String, String>>PERIODMAPLIST = new ArrayList<>();

    private static final  List<Map<String, String>>CURRENCYMAPLIST = new ArrayList<>();

    private static final  List<Map<String, String>>PROCESSMAPLIST = new ArrayList<>();


    static {
        // The localised names and descriptions are computed here once and reused by every form
        // opened afterwards.
        Map<String, String> numberMap = new HashMap<>(4);
        numberMap.put(NUMBER, "number");
        numberMap.put(NAME, getDesc1());
        numberMap.put(DESCRIPTION, getDesc2());

        // The same map object is added to all six lists, so a change to one entry would show in
        // each of them.
        ENTITYLIST.add(numberMap);
        SCENIORMAPLIST.add(numberMap);
        YEARMAPLIST.add(numberMap);
        PERIODMAPLIST.add(numberMap);
        CURRENCYMAPLIST.add(numberMap);
        PROCESSMAPLIST.add(numberMap);

        Map<String, String> storageTypeMap = new HashMap<>(4);
        storageTypeMap.put(NUMBER, "storageType");
        storageTypeMap.put(NAME, getDesc3());
        storageTypeMap.put(DESCRIPTION, getDesc4());

        ENTITYLIST.add(storageTypeMap);
        SCENIORMAPLIST.add(storageTypeMap);
        YEARMAPLIST.add(storageTypeMap);
        PERIODMAPLIST.add(storageTypeMap);
        CURRENCYMAPLIST.add(storageTypeMap);
        PROCESSMAPLIST.add(storageTypeMap);

        Map<String, String> aggOprtMap = new HashMap<>(4);
        aggOprtMap.put(NUMBER, "aggOprt");
        aggOprtMap.put(NAME, getDesc5());
        aggOprtMap.put(DESCRIPTION, getDesc6());

        ENTITYLIST.add(aggOprtMap);
        SCENIORMAPLIST.add(aggOprtMap);
        YEARMAPLIST.add(aggOprtMap);
        PERIODMAPLIST.add(aggOprtMap);
        CURRENCYMAPLIST.add(aggOprtMap);
        PROCESSMAPLIST.add(aggOprtMap);

        // From here on, entries go only into ENTITYLIST.
        Map<String, String> ecMap = new HashMap<>(4);
        ecMap.put(NUMBER, "EC");
        ecMap.put(NAME, getDesc7());
        ecMap.put(DESCRIPTION, getDesc8());

        ENTITYLIST.add(ecMap);

        Map<String, String> pcMap = new HashMap<>(4);
        pcMap.put(NUMBER, "PC");
        pcMap.put(NAME, getDesc9());
        pcMap.put(DESCRIPTION, getDesc10());

        ENTITYLIST.add(pcMap);

        Map<String, String> isICMap = new HashMap<>(4);
        isICMap.put(NUMBER, "isIC");
        isICMap.put(NAME, getDesc11());
        isICMap.put(DESCRIPTION, getDesc12());

        ENTITYLIST.add(isICMap);

        Map<String, String> controlOrgMap = new HashMap<>(4);
        controlOrgMap.put(NUMBER, "controlOrg");
        controlOrgMap.put(NAME, getDesc13());
        controlOrgMap.put(DESCRIPTION, getDesc14());

        ENTITYLIST.add(controlOrgMap);

        Map<String, String> isDependentMap = new HashMap<>(4);
        isDependentMap.put(NUMBER, "isDependent");
        isDependentMap.put(NAME, getDesc15());
        isDependentMap.put(DESCRIPTION, getDesc16());

        ENTITYLIST.add(isDependentMap);
    }

    /**
     * getDesc1 to getDesc16 each load one localised text by its resource key; an odd number gives
     * a NAME and the next even number gives its DESCRIPTION.
     */
    private static String getDesc16() {
        return ResManager.loadKDString("当前组织是否独立法人",
                "BizRuleCheckConditionPlugin_17", "fi-bcm-formplugin", new Object[0]);
    }

    private static String getDesc15() {
        return ResManager.loadKDString("是否独立法人",
                "BizRuleCheckConditionPlugin_16", "fi-bcm-formplugin", new Object[0]);
    }

    private static String getDesc14() {
        return ResManager.loadKDString("当前组织的控股组织",
                "BizRuleCheckConditionPlugin_15", "fi-bcm-formplugin", new Object[0]);
    }

    private static String getDesc13() {
        return ResManager.loadKDString("控股组织",
                "BizRuleCheckConditionPlugin_14", "fi-bcm-formplugin", new Object[0]);
    }

    private static String getDesc12() {
        return ResManager.loadKDString("当前组织是否内部往来组织",
                "BizRuleCheckConditionPlugin_13", "fi-bcm-formplugin", new Object[0]);
    }

    private static String getDesc11() {
        return ResManager.loadKDString("是否内部往来组织",
                "BizRuleCheckConditionPlugin_12", "fi-bcm-formplugin", new Object[0]);
    }

    private static String getDesc10() {
        return ResManager.loadKDString("当前组织所属合并节点的本位币",
                "BizRuleCheckConditionPlugin_11", "fi-bcm-formplugin", new Object[0]);
    }

    private static String getDesc9() {
        return ResManager.loadKDString("母公司币别",
                "BizRuleCheckConditionPlugin_10", "fi-bcm-formplugin", new Object[0]);
    }

    private static String getDesc8() {
        return ResManager.loadKDString("当前组织的本位币",
                "BizRuleCheckConditionPlugin_9", "fi-bcm-formplugin", new Object[0]);
    }

    private static String getDesc7() {
        return ResManager.loadKDString("本位币别",
                "BizRuleCheckConditionPlugin_8", "fi-bcm-formplugin", new Object[0]);
    }

    private static String getDesc6() {
        return ResManager.loadKDString("当前维度成员的聚合算法",
                "BizRuleCheckConditionPlugin_5", "fi-bcm-formplugin", new Object[0]);
    }

    private static String getDesc5() {
        return ResManager.loadKDString("聚合算法",
                "BizRuleCheckConditionPlugin_4", "fi-bcm-formplugin", new Object[0]);
    }

    private static String getDesc4() {
        return ResManager.loadKDString("当前维度成员的存储类型",
                "BizRuleCheckConditionPlugin_3", "fi-bcm-formplugin", new Object[0]);
    }

    private static String getDesc3() {
        return ResManager.loadKDString("存储类型",
                "BizRuleCheckConditionPlugin_2", "fi-bcm-formplugin", new Object[0]);
    }

    private static String getDesc2() {
        return ResManager.loadKDString("当前维度成员编码",
                "BizRuleCheckConditionPlugin_1", "fi-bcm-formplugin", new Object[0]);
    }

    private static String getDesc1() {
        return ResManager.loadKDString("成员编码",
                "BizRuleCheckConditionPlugin_0", "fi-bcm-formplugin", new Object[0]);
    }



    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only btn_ok is wired, and its click returns the selected row.
        this.addClickListeners(BTN_OK);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Both "dimension" and "modelId" must be passed, because toString on a missing parameter
        // throws. The field stores the dimension in lower case, while the comparisons below use it
        // as passed.
        String dimension = this.getView().getFormShowParameter().getCustomParam(DIMENSION).toString();
        String modelIdStr = this.getView().getFormShowParameter().getCustomParam("modelId").toString();
        this.getModel().setValue(DIMENSION, dimension.toLowerCase());
        // A fresh list keeps the custom properties added below out of the static lists.
        List<Map<String, String>> list = new ArrayList<>();
        if(StringUtils.isNotEmpty(dimension)) {
            // The match is on the dimension number, and any other non-empty number gets
            // PROCESSMAPLIST.
            if(SysDimensionEnum.Entity.getNumber().equals(dimension)){
                list.addAll(ENTITYLIST);
            } else if(SysDimensionEnum.Scenario.getNumber().equals(dimension)){
                list.addAll(SCENIORMAPLIST);
            } else if(SysDimensionEnum.Year.getNumber().equals(dimension)){
                list.addAll(YEARMAPLIST);
            } else if(SysDimensionEnum.Period.getNumber().equals(dimension)){
                list.addAll(PERIODMAPLIST);
            } else if(SysDimensionEnum.Currency.getNumber().equals(dimension)){
                list.addAll(CURRENCYMAPLIST);
            } else {
                list.addAll(PROCESSMAPLIST);
            }
        }
        // The grid is rebuilt only when a model id is given; otherwise the list is built but not
        // shown.
        if(StringUtils.isNotEmpty(modelIdStr)) {
            String selectFields = "number,name";
            // The filter holds the dimension id looked up from the model id and dimension number,
            // so only that dimension's user-defined properties are read.
            QFilter dimensionFilter = new QFilter("dimension", "=", MemberReader.getDimensionIdByNum(Long.parseLong(modelIdStr), dimension));
            // The class name serves as the query key and no order is given; every custom row gets
            // the same description text.
            DynamicObjectCollection dcs = QueryServiceHelper.query(this.getClass().getName(), "bcm_definedproperty", selectFields, dimensionFilter.toArray(), null);
            if (!dcs.isEmpty()) {
                for (DynamicObject dc : dcs) {
                    Map<String, String> property = new HashMap<>(4);
                    property.put(NUMBER, dc.getString(NUMBER));
                    property.put(NAME, dc.getString(NAME));
                    property.put(DESCRIPTION, ResManager.loadKDString("当前维度成员自定义属性",
                            "BizRuleCheckConditionPlugin_7", "fi-bcm-formplugin", new Object[0]));
                    list.add(property);
                }
            }
            // Old rows are removed and exactly list.size() new ones are created, so row i shows
            // list entry i; the Entity list with two custom properties gives ten rows.
            this.getModel().deleteEntryData(ENTRY_ENTITY);
            this.getModel().batchCreateNewEntryRow(ENTRY_ENTITY, list.size());
            for(int i = 0; i < list.size(); i++) {
                this.getModel().setValue(NUMBER, list.get(i).get(NUMBER), i);
                this.getModel().setValue(NAME, list.get(i).get(NAME), i);
                this.getModel().setValue(DESCRIPTION, list.get(i).get(DESCRIPTION), i);
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        final String key = ((Control) evt.getSource()).getKey();
        if(BTN_OK.equals(key))  {
            // With no current row the index is negative, so nothing is returned and the form stays
            // open.
            int rowIndex = this.getModel().getEntryCurrentRowIndex(ENTRY_ENTITY);
            if (rowIndex >= 0) {
                Map<String, String> res = new HashMap<>(4);
                // A null name or number in the selected row would throw on toString. Only these
                // two keys reach the parent; the description does not.
                res.put(NAME, this.getModel().getValue(NAME, rowIndex).toString());
                res.put(NUMBER, this.getModel().getValue(NUMBER, rowIndex).toString());
                this.getView().returnDataToParent(res);
                this.getView().close();
            }
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        EntryGrid entryGrid = this.getControl(ENTRY_ENTITY);
        DynamicObjectCollection list = this.getModel().getEntryEntity(ENTRY_ENTITY);
        // check_condition, when passed, names the condition to preselect.
        Object checkConditionNum = this.getView().getFormShowParameter().getCustomParam("check_condition");
        if(checkConditionNum != null) {
            // row stops at the first row whose number equals the parameter, or reaches list.size()
            // when none does, and then no row is selected; for the Entity list, "EC" selects
            // zero-based row 3.
            int row = 0;
            for (DynamicObject map : list) {
                // String.equals matches only when the parameter is itself a String with the same
                // text.
                if(map.getString(NUMBER).equals(checkConditionNum)) {
                    break;
                }
                row ++;
            }
            if (row < list.size()) {
                entryGrid.selectRows(row);
            }
        }
    }
}
