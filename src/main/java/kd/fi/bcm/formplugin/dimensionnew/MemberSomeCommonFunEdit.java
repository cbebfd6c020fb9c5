/*
 * Shared enum handling for dimension member edit pages: when a member's data type is the enum
 * type, the combo named value is filled with enum items, and the chosen item id is written to both
 * enumitem and value. Enum items are queried by model, and also by dimension when the model's
 * isOpenNewEnum parameter is off. When checkOlapExistString returns true, the query is narrowed
 * further by data type. Each fill serialises an id-to-datatype map into the page cache under
 * indexToIds, and getValueItemIdMap restores it into the indexToIds field, so the map outlives a
 * single request. When no item matches, a tip is shown and the data type change is reverted.
 */
package kd.fi.bcm.formplugin.dimensionnew;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.convert.util.ConvertUtil;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.util.ObjectSerialUtil;

/**
 * 维度成员编辑页面的公共函数（枚举值相关）
 */
public class MemberSomeCommonFunEdit extends DimensionMemberBaseEdit {

    /**
     * Maps enum item id to that item's data type, in query order; it is set only by
     * getValueItemIdMap from the page cache, so it stays null until that runs with a cached entry.
     */
    protected Map<Long, String> indexToIds;

    /**
     * Page-cache key under which the serialised id-to-datatype map is stored.
     */
    protected static final String INDEXTOIDS = "indexToIds";

    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        // The value combo starts hidden; only the enum path makes it visible again, through
        // initEnumValueCtrl.
        getView().setVisible(false, "value");
        String dataType = (String) getModel().getValue("datatype");
        if (DataTypeEnum.ENUMTP.index.equals(dataType)) {
            // A saved enum item causes the combo to be filled and preselected with its id; without
            // one the combo is only filled.
            if (getModel().getValue("enumitem") != null) {
                long enumitem = ((DynamicObject)getModel().getValue("enumitem")).getLong("id");
                this.setValueItem(enumitem);
            } else {
                this.initEnumValueCtrl();
            }
        }
    }

    protected void getValueItemIdMap(){
        // Does nothing when the cache has no entry, so the field keeps whatever it held before.
        if(getPageCache().get(INDEXTOIDS) != null){
            indexToIds = (Map<Long, String>) ObjectSerialUtil.deSerializedBytes(getPageCache().get(INDEXTOIDS));
        }
    }

    /**
     * 初始化数据类型为枚举时key和value
     */
    protected void initEnumValueCtrl(){
        getView().setVisible(true, "value");
        String dimensionId = (String) this.getView().getFormShowParameter().getCustomParam("dimensionId");
        QFilter filter = new QFilter("model", QCP.equals, getModelId());
        // With the new enum mode off, enum items belong to a dimension, so the dimension id from
        // the show parameters is added to the filter.
        if (! ConfigServiceHelper.getBoolParam(getModelId(),"isOpenNewEnum")) {
            filter.and(new QFilter("dimension",QCP.equals, ConvertUtil.convertStrToLong(dimensionId)));
        }
        DynamicObject enumitem = (DynamicObject)getModel().getValue("enumitem");
        // Here the filter takes the exact data type of the current enum item, while the change
        // handlers below use the compatible group built by setDatatype.
        if (enumitem != null && checkOlapExistString()) {
            String datatype = enumitem.getString("datatype");
            filter.and("datatype",QCP.equals, datatype);
        }
        DynamicObjectCollection dcs = QueryServiceHelper.query("bcm_enumitem", "id,datatype,name", filter.toArray(), "id");
        // This local map shadows the field; it is cached even when empty, so a later
        // getValueItemIdMap reads an empty map rather than an older one.
        Map<Long,String> indexToIds = new LinkedHashMap<>();
        if(dcs != null && dcs.size() > 0){
            ComboEdit comboEdit = (ComboEdit) getControl("value");
            setComItems(dcs, comboEdit, indexToIds);
        }
        getPageCache().put(INDEXTOIDS, ObjectSerialUtil.toByteSerialized(indexToIds));
    }


    /**
     * 设置 value 组合
     */
    private void setValueItem(long value) {
        // An id of 0 means no real enum item, so the combo is left unfilled and disabled.
        if (value != 0) {
            initEnumValueCtrl();
            getModel().setValue("value", value);
        } else {
            getView().setEnable(false, "value");
        }
    }

    /**
     * 字段数据变化时 枚举组合框内容刷新
     */
    protected void dataTypeSelectEnum(PropertyChangedArgs e){
        // Runs when the data type changes to enum: it rebuilds the combo and preselects its first
        // item, or reverts the data type when no item qualifies.
        String dimensionId = (String) this.getView().getFormShowParameter().getCustomParam("dimensionId");
        QFilter filter = new QFilter("model", QCP.equals, getModelId());
        if (! ConfigServiceHelper.getBoolParam(getModelId(),"isOpenNewEnum")) {
            filter.and(new QFilter("dimension",QCP.equals, ConvertUtil.convertStrToLong(dimensionId)));
        }
        boolean flag = checkOlapExistString();
        if (flag) {
            setDatatype(filter);
        }
        DynamicObjectCollection dcs = QueryServiceHelper.query("bcm_enumitem", "id,name,datatype", filter.toArray(), "id");
        Map<Long,String> indexToIds = new LinkedHashMap<>();
        if(dcs != null && dcs.size() > 0){
            ComboEdit comboEdit = (ComboEdit) getControl("value");
            setComItems(dcs,comboEdit,indexToIds);
            comboEdit.setMustInput(true);
            getPageCache().put(INDEXTOIDS,ObjectSerialUtil.toByteSerialized(indexToIds));
            getView().setEnable(true, "value");
            getView().setVisible(true, "value");
            // The map just cached is read back into the field, which the first-entry lookup below
            // uses; the result list is non-empty here, so get() finds an entry.
            getValueItemIdMap();
            // The two setValue calls run between beginInit and endInit, so these assignments do
            // not trigger the model's change handlers.
            getModel().beginInit();
            // The LinkedHashMap keeps the query order, which is sorted by id, so the default is
            // the item with the lowest id.
            Map.Entry<Long, String> firstMap = this.indexToIds.entrySet().stream().findFirst().get();//默认取组合框中第一个值
            getModel().setValue("enumitem", firstMap.getKey());
            getModel().setValue("value", firstMap.getKey());
            getView().updateView("value");
            getModel().endInit();
        }else{
            setTipAndRollBackValue(flag, e);
        }
    }

    /**
     * Follows the same flow as dataTypeSelectEnum, but it reads bcm_enumitem_new, fetches the
     * dimension id only when that filter is needed, and sets the values without beginInit/endInit.
     */
    protected void dataTypeSelectEnumOfAccount(PropertyChangedArgs e){
        QFilter filter = new QFilter("model", QCP.equals, getModelId());
        if (! ConfigServiceHelper.getBoolParam(getModelId(),"isOpenNewEnum")) {
            String dimensionId = (String) this.getView().getFormShowParameter().getCustomParam("dimensionId");
            filter.and(new QFilter("dimension",QCP.equals, ConvertUtil.convertStrToLong(dimensionId)));
        }
        boolean flag = checkOlapExistString();
        if (flag) {
            setDatatype(filter);
        }
        DynamicObjectCollection dcs = QueryServiceHelper.query("bcm_enumitem_new", "id,name,datatype", filter.toArray(), "id");
        Map<Long,String> indexToIds = new LinkedHashMap<>();
        if(dcs != null && dcs.size() > 0){
            ComboEdit comboEdit = (ComboEdit) getControl("value");
            setComItems(dcs,comboEdit,indexToIds);
            comboEdit.setMustInput(true);
            getPageCache().put(INDEXTOIDS,ObjectSerialUtil.toByteSerialized(indexToIds));
            getView().setEnable(true, "value");
            getView().setVisible(true, "value");
            getValueItemIdMap();
            Map.Entry<Long, String> firstMap = this.indexToIds.entrySet().stream().findFirst().get();//默认取组合框中第一个值
            getModel().setValue("enumitem", firstMap.getKey());
            getModel().setValue("value", firstMap.getKey());
            getView().updateView("value");
        }else{
            setTipAndRollBackValue(flag, e);
        }
    }
    /**
     * The tip depends on flag: true gives the message that the member already has data and no
     * matching enum exists, false gives the message that the dimension has no enum.
     */
    private void setTipAndRollBackValue(boolean flag, PropertyChangedArgs e){
        if(flag){
            getView().showTipNotification(ResManager.loadKDString("当前成员已有数据且不存在符合条件的枚举，请先维护枚举。", "AccountMemberEdit_2",
                    "fi-bcm-formplugin", new Object[] {}),3000);
        }else{
            getView().showTipNotification(ResManager.loadKDString("当前维度无枚举，请先维护枚举。", "AccountMemberEdit_1",
                    "fi-bcm-formplugin", new Object[] {}),3000);
        }
        // Writes the old data type from the change set back, undoing the switch to enum.
        ChangeData[] dataArray = e.getChangeSet();
        for (ChangeData changeData : dataArray) {
           getModel().setValue("datatype", changeData.getOldValue());
        }
    }

    /**
     * 组合框赋值
     */
    private void setComItems(DynamicObjectCollection dcs,ComboEdit comboEdit,Map<Long,String> indexToIds){
        // Each combo item uses the name as its label and the id string as its value, while the map
        // keys the same ids as longs, matching the long later written into value.
        List<ComboItem> items = new ArrayList<>();
        for(DynamicObject dynamicObject : dcs) {
            String name = dynamicObject.getString("name");
            String datatype = dynamicObject.getString("datatype");
            items.add(new ComboItem(new LocaleString(name),dynamicObject.getString("id")));
            indexToIds.put(dynamicObject.getLong("id"),datatype);
        }
        comboEdit.setComboItems(items);
    }

    private void setDatatype(QFilter filter) {
        Long id = (Long) getModel().getValue("id");
        QFilter qf = new QFilter("id", QCP.equals, id);
        // Reads the saved record of the current form's entity; a stored type of 6 is replaced by
        // its enum item's data type.
        DynamicObject dy = QueryServiceHelper.queryOne(getView().getFormShowParameter().getFormId(),"datatype, enumitem.datatype",qf.toArray());
        String datatype = "";
        if ("6".equals(dy.getString("datatype"))) {
            datatype = dy.getString("enumitem.datatype");
        } else {
            datatype = dy.getString("datatype");
        }
        // Groups compatible data type codes for an IN filter. For example, a stored 1 gives 0, 1,
        // 2 and 5; a stored 3 gives only 3; any other code, including an empty one, gives only 4.
        List<String> numDts = Arrays.asList("0", "1", "2", "5");
        List<String> txtDts = Collections.singletonList("3");
        List<String> dateDts = Collections.singletonList("4");
        List<String> qfDts = null;
        if (numDts.contains(datatype)) {
            qfDts = numDts;
        } else if (txtDts.contains(datatype)){
            qfDts = txtDts;
        } else {
            qfDts = dateDts;
        }
        filter.and("datatype", QCP.in, qfDts);
    }
}
