/*
 * A dialog for choosing one extend business group and one or more of its members within the
 * current model, returning both to the parent form. Both lookups are filtered in beforeF7Select:
 * groups by level 2 and members by the chosen group as parent. propertyChanged clears the members
 * whenever the group changes, so the member lookup always follows the current group. Confirm
 * checks both values, puts them in a string map and closes the dialog.
 */
package kd.fi.bcm.formplugin.dimensionnew.extend;

import com.google.common.collect.Maps;

import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;

public class AddExtendsModelPlugin extends AbstractBaseFormPlugin {


    @Override
    public void initialize(){
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners("confirm");
        BasedataEdit extendgroupF7 = this.getControl("extendgroup");
        BasedataEdit extendfieldF7 = this.getControl("extendfield");
        // Both lookups register this plugin so that beforeF7Select can narrow their lists before
        // they open.
        extendgroupF7.addBeforeF7SelectListener(this);
        extendfieldF7.addBeforeF7SelectListener(this);
    }



    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            case "confirm":
                // The member value is a collection, so an empty collection counts as missing, just
                // like null.
                if (null == this.getValue("extendgroup") || null == this.getValue("extendfield")
                        || ((DynamicObjectCollection)this.getValue("extendfield")).size() == 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择拓展业务分组与拓展成员。","AddExtendsModelPlugin_1", "fi-bcm-formplugin", new Object[0]));
                    return;
                }
                // The parent receives the values under the keys "group" and "field", each
                // serialized to a string, and must read them by those keys.
                Map<String,String> map = Maps.newHashMapWithExpectedSize(2);
                map.put("group",ObjectSerialUtil.toByteSerialized(this.getValue("extendgroup")));
                map.put("field",ObjectSerialUtil.toByteSerialized(this.getValue("extendfield")));
                this.returnDataToParent(map);
                this.getView().close();
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        super.beforeF7Select(beforeF7SelectEvent);
        String key = beforeF7SelectEvent.getProperty().getName();
        ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        // Each lookup is limited to the current model; the branches below add only the extra
        // condition for each field.
        QFilter filter = new QFilter("model", "=", getModelId()) ;
        if ("extendgroup".equalsIgnoreCase(key)){
            filter.and(new QFilter("level","=",2));
        }else if ("extendfield".equalsIgnoreCase(key)){
            DynamicObject extendgroup = (DynamicObject)this.getValue("extendgroup");
            // An id of 0 is treated like no group, and cancelling the event keeps the member list
            // from opening with no parent to filter by.
            if (extendgroup == null || extendgroup.getLong("id") == 0){
                this.getView().showTipNotification(ResManager.loadKDString("请先选择拓展业务分组。","AddExtendsModelPlugin_0","fi-bcm-formplugin",new Object[0]));
                beforeF7SelectEvent.setCancel(true);
                return;
            }
            // The member lookup lists only direct children of the chosen group.
            filter.and(new QFilter("parent","=",extendgroup.getLong("id")));
        }
        showParameter.getListFilterParameter().setFilter(filter);
        // Both lists are sorted by dseq rather than by number or name.
        showParameter.getListFilterParameter().setOrderBy("dseq");
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();
        switch (propertyName) {
            case "extendgroup":
                // Clearing the members on a group change keeps members of an earlier group from
                // being returned with a new one.
                getModel().setValue("extendfield",null);
                break;
        }
    }

}
