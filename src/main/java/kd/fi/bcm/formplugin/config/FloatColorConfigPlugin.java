/*
 * Drives a settings form for config item CM041 and for the display colours of three organisation
 * types. After data binding it fills the header fields from ConfigEnum and the stored flag, and
 * labels each type row. It then pushes any colours stored in the dentity entry into the model
 * fields color1 to color3 and their colour-picker controls. Picker events write chosen colours
 * back into those fields, and before a form operation the fields are copied into dentity rows. The
 * save button persists only the CM041 flag to bcm_configsetting, refreshes its cache and closes
 * the form.
 */
package kd.fi.bcm.formplugin.config;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.enums.config.ConfigEnum;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;

public class FloatColorConfigPlugin extends AbstractBaseFormPlugin {

    public static final String DENTITY = "dentity";
    public static final String WHITE = "#ffffff";

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        ConfigEnum configDataByNumber = ConfigEnum.getConfigDataByNumber("CM041");
        getModel().setValue("number", configDataByNumber.getNumber());
        getModel().setValue("name", configDataByNumber.getName());
        getModel().setValue("description", configDataByNumber.getDescription());
        // The flag is kept in the field as the text "true" or "false", and save() turns it back
        // into a Boolean.
        getModel().setValue("config", String.valueOf(ConfigServiceHelper.getBoolParam(getModelId(), "CM041")));
        getModel().setValue("model", getModelId());
        for (IcTypeEnum icTypeEnum : IcTypeEnum.values()) {
            int index = icTypeEnum.getIndex();
            getModel().setValue("type" + index, icTypeEnum.getValue());
            // The third type gets no description value here, so description3 keeps whatever was
            // bound.
            if (icTypeEnum != IcTypeEnum.ICTYPE_WHITOUTMER) {
                getModel().setValue("description" + index, icTypeEnum.getDescription());
            }
        }
        // The colour entry is handled only when the form defines a dentity property.
        if (getModel().getProperty(DENTITY) != null) {
            DynamicObjectCollection entryEntity = getModel().getEntryEntity(DENTITY);
            // 数据库中配置的组织类型颜色 <类型,颜色>
            Map<Integer, String> icTypeToColor = new HashMap<>(3);
            if (entryEntity.size() > 0) {
                // Collectors.toMap throws IllegalStateException if two rows share an ictype, and a
                // NullPointerException if a row's colour is null.
                icTypeToColor = entryEntity.stream()
                        .collect(Collectors.toMap((entry) -> entry.getInt("ictype"), (entry) -> entry.getString("color")));
            }
            for (IcTypeEnum icTypeEnum : IcTypeEnum.values()) {
                // 回显颜色
                String color = icTypeToColor.get(icTypeEnum.index);
                // A type with no stored row yields null, so colorBack clears its color field and
                // shows white in the picker.
                colorBack(icTypeEnum.index, color);
            }
            // Resets the dirty flag so these programmatic fills do not count as user edits.
            getModel().setDataChanged(false);
        }
    }

    /**
     * Sets colorN and sends the picker {"operate":"colorchange","color":...}; because setValue
     * runs before the white substitution, an empty colour stays empty in the model while the
     * picker shows #ffffff.
     */
    private void colorBack(int icType, String color) {
        getModel().setValue("color" + icType, color);
        CustomControl custom = getView().getControl("colorpick" + icType);
        if (StringUtils.isEmpty(color)) {
            color = WHITE;
        }
        JSONObject data = new JSONObject();
        data.put("operate", "colorchange");
        data.put("color", color);
        custom.setData(data);
    }

    @Override
    public void customEvent(CustomEventArgs e) {
        super.customEvent(e);
        // The event arguments must be JSON carrying a color key; they are parsed even when the key
        // is not one of colorpick1 to colorpick3, and those other keys change nothing.
        String color = JSON.parseObject(e.getEventArgs()).getString("color");
        if ("colorpick1".equals(e.getKey())) {
            // 外部组织颜色
            getModel().setValue("color1", color);
        }
        if ("colorpick2".equals(e.getKey())) {
            // 合并范围内组织颜色
            getModel().setValue("color2", color);
        }
        if ("colorpick3".equals(e.getKey())) {
            // 合并范围外组织颜色
            getModel().setValue("color3", color);
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners("btnsave");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control)evt.getSource()).getKey();
        switch (key) {
            case "btnsave":
                save();
                break;
            default:
                break;
        }
    }

    private void save() {
        // Any text other than "true", ignoring case, gives false.
        Boolean config = Boolean.valueOf(getModel().getValue("config").toString());
        QFBuilder qfBuilder = new QFBuilder("number", "=", "CM041").add("model", "=", getModelId());
        // Loads the one setting row for number CM041 and the current model.
        DynamicObject dy = BusinessDataServiceHelper.loadSingle("bcm_configsetting",
                "id,config,number,modifytime,modifier", qfBuilder.toArray());
        dy.set("config", (config) ? 1 : 0);
        dy.set("modifytime", TimeServiceHelper.now());
        dy.set("modifier", getUserId());
        SaveServiceHelper.update(dy);
        // The cache receives the stored 1 or 0 so that later getBoolParam reads match the
        // database.
        ConfigServiceHelper.cacheIt(getModelId(), "CM041", dy.get("config"));
        getModel().setDataChanged(false);
        // The notice goes to the parent view because this view closes right after.
        getView().getParentView().showSuccessNotification(ResManager.loadKDString("保存成功", "RptParamConfigPlugin_7",
                "fi-bcm-formplugin", new Object[0]));
        getView().close();
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        DynamicObjectCollection entryEntity = getModel().getEntryEntity(DENTITY);
        // Existing rows are updated by their own ictype, so a row with ictype 2 receives color2;
        // with no rows, one row per enum constant is created in order 1, 2, 3.
        if (entryEntity.size() > 0) {
            // 已经存在值，直接修改
            for (DynamicObject dynamicObject : entryEntity) {
                int ictype = dynamicObject.getInt("ictype");
                dynamicObject.set("color", getModel().getValue("color" + ictype));
            }
        } else {
            // 不存在值，创建
            for (IcTypeEnum icTypeEnum : IcTypeEnum.values()) {
                int index = getModel().createNewEntryRow(DENTITY);
                getModel().setValue("ictype", icTypeEnum.getIndex(), index);
                getModel().setValue("color", getModel().getValue("color" + icTypeEnum.getIndex()), index);
            }
        }
    }
}
