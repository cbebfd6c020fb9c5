/*
 * Dialog for choosing which linkage-mapping list columns are shown. It fills an entry grid from a
 * serialized column-to-flag map passed by the caller, lets the user tick rows one by one or all at
 * once, and on OK writes the flags into a shared app cache map. The stored flag is always the
 * inverse of the grid's visible checkbox, both when loading and when saving.
 */
package kd.fi.bcm.formplugin.linkagemapping;

import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Button;
import kd.bos.form.control.events.ItemClickEvent;
import kd.fi.bcm.business.serviceHelper.AppCacheServiceHelper;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;

public class LinkageMappingListControlPlugin extends AbstractBaseFormPlugin {

    private static final String FI_BCM_FORMPLUGIN = "fi-bcm-formplugin";
    private static final String NUMBER = "number";
    private static final String ENTRY_ENTITY = "entryentity";
    private static final String VISIBLE = "visible";

    /**
     * Localized display names for the four fixed columns: report template, account name, change
     * type and intercompany. Any other key that is not a user-defined dimension gets a null name.
     */
    private static Map<String, String> COLUMNSNAMEMAP = new TreeMap(){
        {
            put("template", ResManager.loadKDString("报表模板", "LinkageMappingListControlPlugin_0", FI_BCM_FORMPLUGIN, new Object[0]));
            put("accountname", ResManager.loadKDString("科目名称", "LinkageMappingListControlPlugin_1", FI_BCM_FORMPLUGIN, new Object[0]));
            put("changetype", ResManager.loadKDString("变动类型", "LinkageMappingListControlPlugin_2", FI_BCM_FORMPLUGIN, new Object[0]));
            put("intercompany", ResManager.loadKDString("往来组织", "LinkageMappingListControlPlugin_3", FI_BCM_FORMPLUGIN, new Object[0]));
        }
    };

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btnok");
        this.addItemClickListeners("advcontoolbarap");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        IDataModel model = getModel();
        // Both parameters are byte-serialized LinkedHashMaps, so rows appear in the insertion
        // order of the column map.
        LinkedHashMap<String, Boolean> columnVisibleMap = (LinkedHashMap) ObjectSerialUtil.deSerializedBytes((String) getFormCustomParam("COLUMN_VISIBLE_MAP"));
        LinkedHashMap<String, String> userDefinedDimMap = (LinkedHashMap) ObjectSerialUtil.deSerializedBytes((String) getFormCustomParam("USER_DEFINED_DIM"));
        for (Map.Entry<String, Boolean> entry : columnVisibleMap.entrySet()) {
            String key = entry.getKey();
            // User-defined dimension columns take their name from the second map and get no row
            // when that map has no name for the key.
            if (key.contains("usedefineddim")) {
                if (key.contains("usedefineddim") && (userDefinedDimMap.get(key) != null)){
                    int index = model.createNewEntryRow(ENTRY_ENTITY);
                    model.setValue("name", userDefinedDimMap.get(key), index);
                    // Inverts the stored flag: a stored true shows as an unticked visible box, and
                    // a stored false as a ticked one.
                    model.setValue(VISIBLE, !entry.getValue(), index);
                    model.setValue(NUMBER, key, index);
                }
            } else {
                int index = model.createNewEntryRow(ENTRY_ENTITY);
                model.setValue("name",COLUMNSNAMEMAP.get(key), index);
                // Unboxing the flag fails if the map holds null for this key.
                model.setValue(VISIBLE, !columnVisibleMap.get(key), index);
                model.setValue(NUMBER, key, index);
            }
        }
    }


    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Button) evt.getSource()).getKey();
        if ("btnok".equals(key)) {
            DynamicObjectCollection collection = getModel().getEntryEntity(ENTRY_ENTITY);
            // The app cache entry must already exist. Rows overwrite their own keys, and any key
            // with no row keeps its stored flag.
            Map<String, Boolean> columnVisibleMap = AppCacheServiceHelper.get("LINKAGE_MAPPING_COLUMN_VISIBLE_MAP", Map.class);
            for (DynamicObject object : collection) {
                // Inverts back, so a ticked visible box is stored as false.
                columnVisibleMap.put(object.getString(NUMBER), !object.getBoolean(VISIBLE));
            }
            AppCacheServiceHelper.put("LINKAGE_MAPPING_COLUMN_VISIBLE_MAP", columnVisibleMap);
            getView().close();
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        // Only the grid is changed here; nothing is written to the app cache until OK is clicked.
        if ("allshow".equals(key)) {
            IDataModel model = getModel();
            int count = model.getEntryRowCount(ENTRY_ENTITY);
            for (int i = 0; i < count; i++) {
                // Setting VISIBLE to true on every row marks all columns shown, as the
                // item key "allshow" asks.
                model.setValue(VISIBLE, true,i);
            }
        }
    }
}
