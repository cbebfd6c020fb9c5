/*
 * Lists records that explain why a dimension cannot be deleted: it shows a caller-supplied title
 * and fills the tip entry with one row per record of a serialized collection. Both values come
 * from the custom parameters title and collection, read once after the data is created.
 */
package kd.fi.bcm.formplugin.dimension;

import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Label;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;

public class DimensionUnDelReasionPlugin extends AbstractBaseFormPlugin {

    private static final String TIP = "tip";

    private static final String TITLE = "title";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter parameter = getView().getFormShowParameter();
        Map<String, Object> customParams = parameter.getCustomParams();
        String title = (String) customParams.get("title");
        @SuppressWarnings("unchecked")
        DynamicObjectCollection msg = (DynamicObjectCollection) deSerializedBytes(customParams.get("collection").toString());

        Label label = getControl("title");
        label.setText(title);
        for (DynamicObject map : msg) {
            // createNewEntryRow appends a row and returns its index, which the following setValue
            // calls target; number and name are copied in record order.
            int index = getModel().createNewEntryRow(TIP);
            getModel().setValue("number", map.get("number"), index);
            getModel().setValue("name", map.get("name"), index);
        }
    }
}
