/*
 * Picker dialog that fills its entry grid with the Period and Entity dimensions and their
 * localized names, then returns the focused row to the parent on OK. A dim custom parameter
 * narrows the list to that single key.
 */
package kd.fi.bcm.formplugin.intergration;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;

public class AsstDimPlugin extends AbstractBaseFormPlugin {

    /**
     * Lookup from dimension number to display name, filled once in the static block below. Its two
     * entries are all the rows the dialog can show.
     */
    private static final Map<String, String> ACCOUONT_DIM = new HashMap<>(10);
    public static final String ENTRYENTITY = "entryentity";

    static {
        ACCOUONT_DIM.put("Period", ResManager.loadKDString("期间", "AccountDimPlugin_1", "fi-bcm-formplugin", new Object[0]));
        ACCOUONT_DIM.put("Entity", ResManager.loadKDString("组织", "AccountDimPlugin_2", "fi-bcm-formplugin", new Object[0]));
    }

    @Override
    public void initialize() {
        super.initialize();
        this.addClickListeners("btn_ok");
    }

    @Override
    public void afterCreateNewData(EventObject evt) {
        super.afterCreateNewData(evt);
        this.bulidEntry();

    }

    private void bulidEntry() {
        String dim = (String) this.getFormCustomParam("dim");
        IDataModel model = this.getModel();
        Map<String, String> dim2name = new HashMap<>();
        if (dim != null) {
            // The lookup is case-sensitive, so a dim that is not an exact key, such as "period" or
            // "Account", still gives one row, but its name is null.
            dim2name.put(dim, ACCOUONT_DIM.get(dim));
        } else {
            dim2name.putAll(ACCOUONT_DIM);
        }

        // Rows are created in one batch sized to the map, then filled in the map's iteration
        // order. With no dim, HashMap order decides which dimension comes first.
        int[] rows = model.batchCreateNewEntryRow("entryentity", dim2name.size());
        int index = 0;
        Iterator<Map.Entry<String, String>> iterator = dim2name.entrySet().iterator();

        while (iterator.hasNext()) {
            Map.Entry<String, String> entry = iterator.next();
            if (dim != null && !dim.equalsIgnoreCase(entry.getKey())) {
                continue;
            }

            int rowNum = rows[index];
            model.setValue("number", entry.getKey(), rowNum);
            model.setValue("name", entry.getValue(), rowNum);
            ++index;
        }

    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        int row = this.getModel().getEntryCurrentRowIndex("entryentity");
        if ("btn_ok".equals(key)) {
            // The focused row's entity, not its index, is what the parent receives.
            DynamicObject selectedRow = this.getModel().getEntryRowEntity("entryentity", row);
            this.getView().returnDataToParent(selectedRow);
            this.getView().close();
        }

    }
}
