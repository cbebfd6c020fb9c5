/*
 * Fills a batch configuration form from the enum entry named by the "ConfigNumber" show parameter
 * and keeps its "entryentity" rows in step with the child settings listed for that number. After
 * new data is created, the header fields are set and the rows are merged; after data is bound,
 * only the merge runs. The merge adds a row for each missing child setting and refreshes the texts
 * of existing rows. A successful save stamps the matching bcm_configsetting record with user and
 * time, then pushes the parent value and each row's enabled flag into ConfigServiceHelper's cache.
 */
package kd.fi.bcm.formplugin.config;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.util.LanguageUtil;
import kd.fi.bcm.common.enums.config.ChildConfigEnum;
import kd.fi.bcm.common.enums.config.ConfigEnum;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;

/**
 * @desc: 配置项公共批量编辑
 */
public class AbstractConfigBatchPlugin extends AbstractBaseFormPlugin {
    /**
     * Every other method keys on this value, which BgConfigListPlugin.openView passes as a custom
     * parameter when it opens a dedicated config form.
     */
    protected String getConfigNumber() {
        return (String)this.getView().getFormShowParameter().getCustomParam("ConfigNumber");
    }

    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Header values come from the enum entry and are set between beginInit and endInit. The
        // row merge runs only after init mode ends.
        this.getModel().beginInit();
        ConfigEnum config = ConfigEnum.getConfigDataByNumber(this.getConfigNumber());
        this.getModel().setValue("number", config.getNumber());
        this.getModel().setValue("name", config.getName());
        this.getModel().setValue("description", config.getDescription());
        this.getModel().setValue("model", getModelId());
        this.getModel().endInit();
        this.initPageModel();
    }

    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        this.initPageModel();
    }

    protected void initPageModel() {
        Map<String, Map<String, Object>> childparams = getChildParams();
        DynamicObjectCollection childparamDys = this.getModel().getEntryEntity("entryentity");
        // Existing rows are indexed by businesstypevalue. Collectors.toMap throws
        // IllegalStateException on a repeated key, so the entry must hold at most one row per
        // business type.
        Map<String, DynamicObject> childnumbers = (Map)childparamDys.stream().collect(Collectors.toMap((p) -> {
            return p.getString("businesstypevalue");
        }, (p) -> {
            return p;
        }));
        // Example: a child setting with no matching row gets a new row with all four keys,
        // including the enum's default isshow. A child setting that already has a row gets only
        // its texts and businesstypevalue rewritten.
        childparams.forEach((number, configParams) -> {
            boolean isAddNew = false;
            DynamicObject configDy = childnumbers.get(number);
            if (configDy == null) {
                isAddNew = true;
                configDy = childparamDys.addNew();
            }

            // 已存在的行保留原有的启用状态
            for (Map.Entry<String, Object> map : configParams.entrySet()) {
                if (!isAddNew && StringUtils.equals("isshow", map.getKey())) {
                    continue;
                }
                configDy.set(map.getKey(), map.getValue());
            }
        });
        // Blank rows are dropped before the grid is refreshed, so the view shows only populated
        // rows.
        this.getModel().clearNoDataRow();
        this.getView().updateView("entryentity");
    }

    protected Map<String, Map<String, Object>> getChildParams() {
        List<ChildConfigEnum> childconfigs = ChildConfigEnum.getValuesByConfigNumber(this.getConfigNumber());
        // One parameter map is built per child enum entry, keyed by business type value; a
        // repeated value among the enum entries makes toMap throw. Names are localized under
        // "ChildConfigEnum_" plus the value and descriptions under "ChildConfigEnum_des_" plus the
        // value; isshow starts from the enum's isConfig flag.
        Map<String, Map<String, Object>> result = (Map)childconfigs.stream().collect(Collectors.toMap((p) -> {
            return p.getBusinesstypevalue();
        }, (p) -> {
            return new HashMap<String, Object>(16) {
                {
                    this.put("presetname", LanguageUtil.getValue(p.getPresetname(), "ChildConfigEnum_" + p.getBusinesstypevalue(), "fi-bcm-business"));
                    this.put("entrydescription", LanguageUtil.getValue(p.getEntrydescription(), "ChildConfigEnum_des_" + p.getBusinesstypevalue(), "fi-bcm-business"));
                    this.put("isshow", p.isConfig());
                    this.put("businesstypevalue", p.getBusinesstypevalue());
                }
            };
        }));
        return result;
    }

    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String key = e.getOperateKey();
        // Only a save that reports success is handled. The record is found by model id and config
        // number, so one record per pair is expected.
        if ("save".equals(key) && e.getOperationResult() != null && e.getOperationResult().isSuccess()) {
            QFBuilder qfBuilder = new QFBuilder("model", "=", this.getModelId());
            qfBuilder.add("number", "=", this.getConfigNumber());
            DynamicObject dy = BusinessDataServiceHelper.loadSingle("bcm_configsetting", "config,modifier,modifytime", qfBuilder.toArray());
            dy.set("modifier", RequestContext.getOrCreate().getUserId());
            dy.set("modifytime", TimeServiceHelper.now());
            SaveServiceHelper.save(new DynamicObject[]{dy});
            // The cache is refreshed after the record is saved. The parent config value goes under
            // the config number, then each row's isshow goes under its business type value.
            ConfigServiceHelper.cacheIt(this.getModelId(), this.getConfigNumber(), dy.get("config"));
            DynamicObjectCollection childparamDys = this.getModel().getEntryEntity("entryentity");
            childparamDys.forEach((childparamDy) -> {
                ConfigServiceHelper.cacheIt(this.getModelId(), this.getConfigNumber(), childparamDy.getString("businesstypevalue"), childparamDy.get("isshow"));
            });
        }

    }

    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // Clearing the changed flag lets the form close without reporting pending edits, even
        // unsaved ones.
        this.getModel().setDataChanged(false);
    }
}
