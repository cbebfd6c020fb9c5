/*
 * Shows a grid of columns with their default text and lets the user set a custom display name for
 * each; on confirm, it returns a map from column number to custom name to the parent form and
 * closes. Columns, default names and earlier custom names arrive as serialized form parameters.
 */
package kd.fi.bcm.formplugin.template.extdatamodel;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;
import kd.bos.util.StringUtils;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.template.AbstractTemplateBasePlugin;

public class ExtendDataAreaOtherShowSettingPlugin extends AbstractTemplateBasePlugin {


    private static final String TEXTFIELD = "textfield";
    private static final String CUSTOMNAME = "customname";
    private static final String NUMBER = "number";
    private static final String BTN_CONFIRM = "btn-confirm";
    private static final String ENTRYENTITY = "entryentity";


    /**
     * A missing parameter yields an empty list; otherwise the string parameter is deserialized.
     */
    private List<String> getFormParamList(String key) {
        if (this.getFormCustomParam(key) == null) {
            return new ArrayList<>(16);
        } else {
            return (List<String>)ObjectSerialUtil.deSerializedBytes((String)this.getFormCustomParam(key));
        }
    }

    private Map<String, String> getFormParamMap(String key) {
        if (this.getFormCustomParam(key) != null) {
            return (Map<String, String>)ObjectSerialUtil.deSerializedBytes((String)this.getFormCustomParam(key));
        } else {
            return new HashMap<String, String>();
        }
    }


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(BTN_CONFIRM);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        initData();
    }

    /**
     * One row is created per column number, in the order given; the default text comes from
     * colnumbertoname, and a custom name is filled only when one was set before.
     */
    private void initData() {

        List<String> cols = this.getFormParamList("cols");
        Map<String, String> map = this.getFormParamMap("colnumbertoname");
        Map<String, String> cusMap = this.getFormParamMap("customcolname");
        if (!cols.isEmpty()) {
            getModel().batchCreateNewEntryRow(ENTRYENTITY, cols.size());
            for (int i = 0; i < cols.size(); i++) {
                String colNumber = cols.get(i);
                this.getModel().setValue(NUMBER, colNumber, i);
                this.getModel().setValue(TEXTFIELD, map.get(colNumber), i);
                String name = cusMap.get(colNumber);
                if (name != null) {
                    this.getModel().setValue(CUSTOMNAME, name, i);
                }

            }
        }
    }

    @Override
    public void click(EventObject evt) {
        Control source = (Control)evt.getSource();
        String key = source.getKey();

        if (BTN_CONFIRM.equals(key)) {
            this.saveData();
        }

    }

    private void saveData() {

        Map<String, String> map = new LinkedHashMap<>(16);
        DynamicObjectCollection dynamicObjects = this.getModel().getEntryEntity(ENTRYENTITY);
        if (!dynamicObjects.isEmpty()) {
            // The must-input check runs only if at least one row has a custom name; when none do,
            // an empty map is returned without checking.
            if (dynamicObjects.stream().anyMatch(dyo -> dyo.get(CUSTOMNAME) != null && StringUtils.isNotEmpty(dyo.get(CUSTOMNAME).toString()))) {
                List<String> formParamList = getFormParamList("mustinputfields");

                // Example: row a is named X, row b is blank, and mustinputfields holds b; the
                // exception for b stops the save. Without b in that list, the result is {a=X}.
                dynamicObjects.forEach(dyo -> {
                    if (dyo.get(CUSTOMNAME) != null && StringUtils.isNotEmpty(dyo.get(CUSTOMNAME).toString())) {
                        map.put(dyo.getString(NUMBER), dyo.get(CUSTOMNAME).toString());
                    } else if (formParamList.contains(dyo.getString(NUMBER))) {
                        throw new KDBizException(String.format(ResManager.loadKDString("拓展数据模型的必录字段或唯一性校验字段“%s”必需设置显示值。", "ExtendDataAreaOtherShowSettingPlugin_0", "fi-bcm-formplugin", new Object[0]), dyo.getString(NUMBER)));
                    }
                });
            }
        }
        // The LinkedHashMap keeps grid row order in the returned map.
        getView().returnDataToParent(map);
        this.getView().close();

    }

}
