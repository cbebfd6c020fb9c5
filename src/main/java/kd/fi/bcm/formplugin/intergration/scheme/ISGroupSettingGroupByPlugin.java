/*
 * Shows the candidate group-by fields, given as a serialized number-to-name map, one per row, and
 * returns the number and name of the first selected row to the caller. When an extended model
 * number is passed, rows follow the field order of that extended model and list only its fields
 * that appear in the map; otherwise they follow the map's own iteration order.
 */
package kd.fi.bcm.formplugin.intergration.scheme;

import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.extdata.model.ExtendsModel;
import kd.fi.bcm.business.extdata.model.FieldEntry;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;

/**
 * 分组类别插件
 */
public class ISGroupSettingGroupByPlugin extends AbstractBaseFormPlugin {
    private static final String BTN_OK ="btnok";
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(BTN_OK);
    }
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        this.initData();
    }
    private void initData(){
        if (this.getFormCustomParam("groupby")!=null){

            Map<String,String> items= (Map<String, String>) ObjectSerialUtil.deSerializedBytes((String) this.getFormCustomParam("groupby"));
            if (items.size()>0){
                // One row is created per map entry before filling; rows created for keys the
                // extended model does not contain stay empty.
                this.getModel().batchCreateNewEntryRow("entryentity",items.size());
            }
            this.getModel().beginInit();
            int i = 0;
            // The extended model is looked up by model id and number so its field list can set the
            // row order.
            if(this.getFormCustomParam("ExtModelNumber") !=null){
                Long modelId = (Long) this.getFormCustomParam("modelId");
                DynamicObject extModel = QueryServiceHelper.queryOne("bcm_extendsmodel", "id",
                        new QFilter[] { new QFilter("model", "=", modelId),
                                new QFilter("number", "=", getFormCustomParam("ExtModelNumber")) });
               ExtendsModel extendsModel = new ExtendsModel(extModel.getLong("id"));
               // Walks the model's field entries in order and fills the next row for each one
               // present in the map.
               for(FieldEntry fieldEntry : extendsModel.getFieldEntry()){
                   if(items.containsKey(fieldEntry.getNumber())){
                       this.getModel().setValue("bynumber", fieldEntry.getNumber(),i);
                       this.getModel().setValue("byname", items.get(fieldEntry.getNumber()),i);
                       i ++;
                   }
               }

            }else {
                for (Map.Entry<String, String> entry : items.entrySet()) {
                    this.getModel().setValue("bynumber", entry.getKey(), i);
                    this.getModel().setValue("byname", entry.getValue(), i);
                    i++;
                }
            }
            this.getModel().endInit();
        }
    }
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        // Requires at least one selected row; only the first selected index is returned, as a pair
        // of field number and name.
        if (BTN_OK .equals(key)){
            EntryGrid teg = getControl("entryentity");
            int[] selectedRows = teg.getSelectRows();
            if (selectedRows==null||selectedRows.length==0){
                this.getView().showTipNotification(ResManager.loadKDString("请选择行。", "ISGroupSettingGroupByPlugin_0", "fi-bcm-formplugin", new Object[0]));
                return;
            }
            this.getView().returnDataToParent(Pair.onePair(this.getModel().getValue("bynumber",selectedRows[0]),this.getModel().getValue("byname",selectedRows[0])));
            this.getView().close();
        }
    }

}
