/*
 * Edits a list of scenario settings for a paper template; each row holds a leaf scenario member, a
 * scope and an isexcept flag. On open, it stores the "model" parameter in the page cache under
 * KEY_MODEL_ID and rebuilds the rows from the serialized "selecteditems" parameter. The scenario
 * F7 is filtered to members whose model equals getModelId(). On confirm, it rejects rows without a
 * scenario and duplicate scope/isexcept/scenario combinations. It then requires
 * PaperTemplateHelper.checkEffectiveScenario to accept the rows. Finally it returns a display
 * string joined with ";" plus the item list to the parent view and closes.
 */
package kd.fi.bcm.formplugin.papertemplate;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.fi.bcm.business.papertemplate.PaperTemplateHelper;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.papertemplate.PaperTemplateSceneSettingHelper;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.MapInitHelper;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;

import org.apache.commons.lang3.StringUtils;

/**
 * @description 多情景配置插件
 */
public class TemplateMutiScenceSetPlugin extends AbstractBaseFormPlugin {


    private static final String SCENARIO = "scenario";

    private static final String SCOPE = "scope";

    public static final String ENTRYENTITY = "entryentity";//多情景分录

    /**
     * Fields registered as single-member F7s; each key is paired with SingleF7TypeEnum.LEAF in
     * initialize.
     */
    private static Set<String> dimKeys = Sets.newHashSet(SCENARIO);


    @Override
    public void initialize() {
        super.initialize();

        Map<String, SingleF7TypeEnum> map = new HashMap<>();
        asMapF7toType(new ArrayList<>(dimKeys), SingleF7TypeEnum.LEAF, map);
        // The key-to-type map is passed to initSingleMemberF7 so the scenario field selects only
        // leaf members.
        initSingleMemberF7(map);
    }

    @Override
    public void registerListener(EventObject e) {

        super.registerListener(e);
        this.addClickListeners("btn_cancel", "btn_confirm");

        //情景 :需要按模型过滤
        BasedataEdit scenario = this.getControl(SCENARIO);
        // Without this registration beforeF7Select would not run for the scenario field, and the
        // model filter would be lost.
        scenario.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // 情景F7按当前模型过滤成员
        super.beforeF7Select(beforeF7SelectEvent);
        String name = beforeF7SelectEvent.getProperty().getName();
        if (SCENARIO.equals(name)) {
            QFilter qFilter = new QFilter("model", "=", getModelId());
            // A list F7 gets the filter added to its list filter parameters. Any other form
            // receives it serialized in the "customFilter" parameter. Both are switched to the
            // bos_listf7 form.
            if (beforeF7SelectEvent.getFormShowParameter() instanceof ListShowParameter) {
                ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                List<QFilter> qFilters = new ArrayList<>();
                qFilters.add(qFilter);
                formShowParameter.setFormId("bos_listf7");
                formShowParameter.getListFilterParameter().getQFilters().addAll(qFilters);
            } else {
                FormShowParameter formShowParameter = beforeF7SelectEvent.getFormShowParameter();
                //自定义F7
                formShowParameter.setFormId("bos_listf7");
                formShowParameter.setCustomParam("customFilter", qFilter.toSerializedString());
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if ("btn_confirm".equals(key)) {
            DynamicObjectCollection settings = getModel().getEntryEntity(ENTRYENTITY);
            Map<String, Object> result = new HashMap<>(16);
            List<Map<String, Object>> items = new ArrayList<>(16);
            StringJoiner stringJoiner = new StringJoiner(";");
            Set<String> configSet = new HashSet<>(16);
            // The loop stops at the first invalid row with a notification, so nothing is returned
            // to the parent and the dialog stays open.
            for (DynamicObject dyn : settings) {
                Long scenarioId = dyn.getLong(SCENARIO + ".id");
                String scope = dyn.getString(SCOPE);
                String isexcept = dyn.getString("isexcept");
                if (!LongUtil.isvalidLong(scenarioId)) {
                    this.getView().showErrorNotification(ResManager.loadKDString("情景成员不能为空。", "TemplateMutiScenceSetPlugin_1", "fi-bcm-formplugin", new Object[0]));
                    return;
                }
                // Key used to detect duplicates; e.g. scope "1", isexcept "0", scenario 100 gives
                // "1_0_100", and a second identical row fails the set add.
                String configStr = scope + "_" + isexcept + "_" + scenarioId;
                if (!configSet.add(configStr)) {
                    this.getView().showErrorNotification(ResManager.loadKDString("多情景配置重复，请检查配置。", "TemplateMutiScenceSetPlugin_2", "fi-bcm-formplugin", new Object[0]));
                    return;
                }
                // Only id, scope and isexcept are stored per item; number and name appear only in
                // the display string built on the next line.
                items.add(MapInitHelper.ofMap("id", scenarioId, SCOPE, scope, "isexcept", isexcept));
                stringJoiner.add(PaperTemplateSceneSettingHelper.formateDisplay(dyn.getString(SCENARIO + ".number"), dyn.getString(SCENARIO + ".name"), scope, isexcept));
            }
            // 使用相同的逻辑进行解析，检测配置后解析结果是否为空
            List<Map<String, Object>> sceneList = settings.stream().map(d -> {
                // Each row is rebuilt with number and isleaf as well, because the effectiveness
                // check needs more than the stored items carry.
                Map<String, Object> item = new HashMap<>();
                item.put("id", d.getLong(SCENARIO + ".id"));
                item.put("number", d.getString(SCENARIO + ".number"));
                item.put(SCOPE, d.getString(SCOPE));
                item.put("isleaf", d.getBoolean(SCENARIO + ".isleaf"));
                item.put("isexcept", d.getString("isexcept"));
                return item;
            }).collect(Collectors.toList());
            // This failure throws KDBizException instead of showing a notification, which also
            // stops the method before returnDataToParent and close run.
            if (!PaperTemplateHelper.checkEffectiveScenario(getModelId(), sceneList)) {
                throw new KDBizException(ResManager.loadKDString("情景解析后为空，请检查配置。", "TemplateMutiScenceSetPlugin_3", "fi-bcm-formplugin", new Object[0]));
            }
            // The parent receives "name" (the ";"-joined display text) and "items" (the structured
            // rows).
            result.put("name", stringJoiner.toString());
            result.put("items", items);
            returnDataToParent(result);


            this.getView().close();
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String selecteditems = (String) formShowParameter.getCustomParam("selecteditems");
        Long model = (Long) formShowParameter.getCustomParam("model");
        // Stored under KEY_MODEL_ID. A missing "model" parameter is stored as the text "null".
        this.getPageCache().put("KEY_MODEL_ID", String.valueOf(model));
        if (StringUtils.isNotBlank(selecteditems)) {
            // Default rows are cleared first so the rebuilt entry matches the passed selection
            // exactly.
            this.getModel().deleteEntryData(ENTRYENTITY);
            // Read as a list of maps keyed id, scope and isexcept, the same keys that confirm
            // writes into items.
            List<Map<String, Object>> sceneList = (List<Map<String, Object>>) deSerializedBytes(selecteditems);
            if (!CollectionUtils.isEmpty(sceneList)) {
                // All rows are created in one batch and then filled by index, so row i takes the
                // values of list element i.
                this.getModel().batchCreateNewEntryRow(ENTRYENTITY, sceneList.size());
                for (int i = 0; i < sceneList.size(); i++) {
                    Map<String, Object> scene = sceneList.get(i);
                    this.getModel().setValue(SCENARIO, scene.get("id"), i);
                    this.getModel().setValue(SCOPE, scene.get("scope"), i);
                    this.getModel().setValue("isexcept", scene.get("isexcept"), i);

                }
            }

        }
    }
}
