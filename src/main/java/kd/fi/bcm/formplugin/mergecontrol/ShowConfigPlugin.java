/*
 * Dialog for picking two radio-group settings, a page type and a check option. Before binding, it
 * fills them from the custom parameters pageItem and checkItem. OK sends a JSON string of a map
 * keyed pageItem and checkItem back to the parent and closes. Close shuts the dialog without
 * returning data.
 */
package kd.fi.bcm.formplugin.mergecontrol;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Locale;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.control.Control;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.pageinteraction.DynamicPage;

public class ShowConfigPlugin extends AbstractBaseFormPlugin implements DynamicPage  {

    private static final String PAGE_ITEM = "pageItem";

    private static final String CHECK_ITEM = "checkItem";
    private  static final  String BTN_OK = "btn_ok";
    private  static final  String BTN_CLOSE = "btn_close";

    private static final String PAGE_TYPE_RADIO_GROUP = "pagetyperadiogroup";
    private static final String CHECK_RADIO_GROUP = "checkradiogroup";
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // Values are set before binding so the preset choices appear when the form first renders.
        setDefaultData();//设置展开方式以及类型
    }

    @Override
    public void registerListener(EventObject e) {

        super.registerListener(e);
        this.addClickListeners(BTN_CLOSE, BTN_OK);

    }

    @Override
    public void click(EventObject evt) {

        super.click(evt);
        // Keys are lower-cased with the English locale so they match the lower-case button
        // constants whatever the control's key casing.
        String key = ((Control) evt.getSource()).getKey().toLowerCase(Locale.ENGLISH);
        switch (key) {
            case BTN_OK:
                getView().returnDataToParent(SerializationUtils.toJsonString(getPageItemData()));
                getView().close();
                break;
            case BTN_CLOSE:
                getView().close();
                break;
        }
    }

    //添加默认数值
    private void setDefaultData(){
        // Both parameters are cast to String when present; an absent one leaves the radio group at
        // its form default.
        String pageItem = (String) getView().getFormShowParameter().getCustomParams().get(PAGE_ITEM);
        String checkItem = (String)getView().getFormShowParameter().getCustomParams().get(CHECK_ITEM);
        if(pageItem != null){
            getModel().setValue(PAGE_TYPE_RADIO_GROUP,pageItem);
        }
        if(checkItem != null){
            getModel().setValue(CHECK_RADIO_GROUP,checkItem);
        }
    }

    //返回值
    private HashMap<String,Object> getPageItemData(){
        MainEntityType mainEntityType = getModel().getDataEntityType();
        DataEntityPropertyCollection props = mainEntityType.getProperties();
        HashMap<String ,Object> map = new HashMap<>();
        // Every combo property of the form's entity is visited. The page-type group goes under
        // pageItem and any other combo goes under checkItem, so with several such combos the later
        // one overwrites the earlier.
        for(IDataEntityProperty pro : props){
            if(pro instanceof ComboProp){
                if(PAGE_TYPE_RADIO_GROUP.equals(pro.getName())){
                    // toString needs a selected value, so each combo must hold a value when OK is
                    // clicked.
                    map.put(PAGE_ITEM,getModel().getValue(pro.getName()).toString());
                }else{
                    map.put(CHECK_ITEM,getModel().getValue(pro.getName()).toString());
                }
            }
        }
        return map;
    }

}
