/*
 * Shows a dialog grid with one row per relevant dimension and two checkboxes, selectnames and
 * selectnumbers, and returns which dimension numbers are ticked in each column. The dimension map
 * and the two ticked lists come in as byte-serialized show parameters. On OK the lists are
 * serialized again and returned to the parent under the same keys used to read them.
 */
package kd.fi.bcm.formplugin.linkagemapping;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Button;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;

public class LinkageDimShowSelect extends AbstractBaseFormPlugin {
    private static final String entryentity = "entryentity";
    /**
     * These two keys name both the incoming show parameters and the entries of the map returned on
     * OK.
     */
    private static final String selectnames_cache_key = "selectnames_cache_key";
    private static final String selectnumbers_cache_key = "selectnumbers_cache_key";

    @Override
    public void initialize() {
        super.initialize();
        this.addClickListeners("btnok");
    }


    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter fsp = this.getView().getFormShowParameter();
        // The caller must pass modelId as a Long; if it is missing, toString throws.
        Long modelId = (Long) fsp.getCustomParam("modelId");
        this.getPageCache().put("KEY_MODEL_ID", modelId.toString());
        initPage();
    }

    private void initPage() {
        FormShowParameter fsp = this.getView().getFormShowParameter();

        // The dimension map is keyed by dimension number, and each value needs a "name" and a
        // non-null "fieldmapped", since toString is called on it.
        Map<String, Map<String, Object>> dimensions = (Map<String, Map<String, Object>>) deSerializedBytes((String)fsp.getCustomParam("dimensions"));
        List<String> selectnames = (List<String>) deSerializedBytes((String)fsp.getCustomParam(selectnames_cache_key));
        List<String> selectnumbers = (List<String>) deSerializedBytes((String)fsp.getCustomParam(selectnumbers_cache_key));
        DynamicObjectType currentType = this.getModel().getEntryEntity(entryentity).getDynamicObjectType();
        dimensions.forEach((key,value)->{
            // Account, intercompany, change type and my company always get a row; any other
            // dimension gets one only when its fieldmapped value is not blank.
            if (DimTypesEnum.ACCOUNT.getNumber().equals(key) || DimTypesEnum.INTERCOMPANY.getNumber().equals(key) || DimTypesEnum.CHANGETYPE.getNumber().equals(key)
                    || (!StringUtils.isBlank(value.get("fieldmapped").toString()))
                    || DimTypesEnum.MYCOMPANY.getNumber().equals(key)
            ){
                DynamicObject dy = new DynamicObject(currentType);
                dy.set("dimname",value.get("name"));
                dy.set("dimnumber",key);
                // Rows are appended one at a time, in the dimension map's iteration order.
                this.getModel().batchCreateNewEntryRow(entryentity,dy,1);
            }
        });
        this.getView().setEnable(false, 0, new String[]{"selectnames"});
        this.getView().setEnable(false, 0, new String[]{"selectnumbers"});

        DynamicObjectCollection dys = this.getModel().getEntryEntity(entryentity);
        dys.forEach(dy->{
            // Ticks are restored by dimension number. Both lists must be passed, since a null list
            // fails at contains.
            if (selectnames.contains(dy.getString("dimnumber"))){
                dy.set("selectnames",true);
            }
            if (selectnumbers.contains(dy.getString("dimnumber"))){
                dy.set("selectnumbers",true);
            }
        });
        this.getView().updateView(entryentity);
    }


    @Override
    public void click(EventObject evt) {
        Button btn = (Button) evt.getSource();
        String key = btn.getKey();
        if (key.equals("btnok")) {
            DynamicObjectCollection dys = this.getModel().getEntryEntity(entryentity);
            List<String> selectnames = new ArrayList<>();
            List<String> selectnumbers = new ArrayList<>();
            // Rows are read in grid order, so each returned list follows that order.
            dys.forEach(dy->{
                if (dy.getBoolean("selectnames")){
                    selectnames.add(dy.getString("dimnumber"));
                }
                if (dy.getBoolean("selectnumbers")){
                    selectnumbers.add(dy.getString("dimnumber"));
                }
            });
            Map<String,String> batchCache = new HashMap<>();
            // 自定义缓存
            batchCache.put(selectnames_cache_key, toByteSerialized(selectnames));
            batchCache.put(selectnumbers_cache_key, toByteSerialized(selectnumbers));
            getView().returnDataToParent(batchCache);
            this.getView().close();
        }
    }
}
