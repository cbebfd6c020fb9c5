/*
 * Lists the members passed by the opener: the custom parameter msg is decoded by the inherited
 * deSerializedBytes into DynamicObjects, and each one adds an entry row to listresults with its
 * number and name. OK only closes the form.
 */
package kd.fi.bcm.formplugin.dimension;

import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;

public class DimensionDelMorePlugin extends AbstractBaseFormPlugin {

    private static final String BTN_OK = "btn_ok";

    @Override
    public void initialize() {
        super.initialize();
        this.addClickListeners(BTN_OK);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter parameter = this.getView().getFormShowParameter();
        // The opener must pass msg as the serialized form of a List of DynamicObject, since the
        // decoded result is cast to that type.
        List<DynamicObject> msg = (List<DynamicObject>) deSerializedBytes(parameter.getCustomParam("msg").toString());
        for (DynamicObject dynamicObject : msg) {
            int index = this.getModel().createNewEntryRow("listresults");
            this.getModel().setValue("number", dynamicObject.getString("number"), index);
            this.getModel().setValue("name", dynamicObject.getString("name"), index);
        }
    }

    @Override
    public void click(EventObject evt) {
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        switch(key){
            case BTN_OK:
                this.getView().close();
                break;
        }
    }
}
