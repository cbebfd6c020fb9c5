/*
 * Edit page that saves a dragged-out area of a report template as a reusable component and
 * registers it as a module in the disclosure model. The form's model id also serves as the
 * disclosure model id. The catalog picker is limited to the model's groups and folders the user
 * may see. The new record takes its template and selected area from the caller's custom
 * parameters. Confirm validates the input, saves a bcm_component_info record, stores its
 * permission class, creates the matching module, and returns "true" to the parent view.
 */
package kd.fi.bcm.formplugin.disclosure.template;

import com.alibaba.fastjson.JSON;

import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.common.json.JacksonUtils;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.disclosure.base.DisclosureReportSectionHelper;
import kd.fi.bcm.spread.domain.view.Sheet;

/**
 * 拖拽组件信息编辑页
 *
 */
public class ComponentEditPlugin extends AbstractBaseFormPlugin{

    private static String PERMCLASS = "permclass";
    private static String FIDMMODEL = "fidmmodel";
    public static final String[] CATALOG_TYPE_VALUE = {"1", "2"};    //只显示分组和文件夹  模块文件夹或模块分组下模块都不显示
    @Override
    public void initialize() {
        super.initialize();
        BasedataEdit catalog = (BasedataEdit)getControl("catalog");
        // The filter is rebuilt each time the picker opens, so it always uses the current model id
        // and the user's current catalog permissions.
        catalog.addBeforeF7SelectListener(e ->{
            QFilter qf = new QFilter("model.model", "=", getModelId());
            qf.and("catalogtype", "in", Arrays.asList(CATALOG_TYPE_VALUE));
            // Drops only a catalog that is both type "2" and numbered "root": type "2"/"root"
            // fails both branches and is excluded, while type "1"/"root" passes the first branch
            // and stays.
            QFilter qFilter2 = new QFilter("catalogtype","!=" , "2");
            qFilter2.or("number" , "!=" , "root");
            qf.and(qFilter2);
            addModuleCataLogPermFilter(qf);
            // The same filter goes to both the list and its tree pane, so hidden catalogs appear
            // in neither.
            e.addCustomQFilter(qf);
            ((ListShowParameter)e.getFormShowParameter()).getTreeFilterParameter().setQFilters(Collections.singletonList(qf));
        });
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btn_cancel","btn_confrim");
        BasedataEdit permClass = (BasedataEdit)this.getView().getControl(PERMCLASS);
        // Limits the permission-class picker using the current model id with the field key
        // fidmmodel and the tag "fidm".
        PermClassEntityHelper.setPermClassFilter(permClass, getFidmmodel(),FIDMMODEL,"fidm");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        this.initPageData();
    }

    private void initPageData() {
        String selectedarea = "ALL";
        Long templateId =  (Long)this.getFormCustomParam("templateId");

            // The parameter is read as "start:end", so split[1] must exist. A one-cell range such
            // as "B3:B3" is stored as "ALL".
            selectedarea = (String)this.getFormCustomParam("selectedarea");
            String[] split = selectedarea.split(":");
            if (split[0].equals(split[1])){
                selectedarea = "ALL";
            }
        this.getView().getModel().setValue("selectedarea",selectedarea);
        this.getView().getModel().setValue("template",templateId);
        this.getView().setEnable(false, "template");
        // The catalog filter is keyed on the model id, so without a model the catalog field stays
        // locked.
        if (Objects.isNull(this.getFidmmodel()))
            this.getView().setEnable(false, "catalog");
    }


    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        switch (key){

            case "btn_confrim":
                // The page closes only after a successful save, so on a failed check the user can
                // fix the input and try again.
                if (this.saveComponentInfo())
                    this.getView().close();;
                break;
           // Cancel falls through to default, which does nothing more.
           case "btn_cancel":
               this.getView().close();
           default: break;
        }
    }

    /**
     * 保存组件信息
     */
    private boolean saveComponentInfo() {
        // Checks run in order: model, number and name, catalog, duplicate module number, then the
        // saved template. The first failure shows a notice and returns false without writing
        // anything.
        Long fidmmodelId = getFidmmodel();
        if(Objects.isNull(fidmmodelId)) {
            getView().showTipNotification(ResManager.loadKDString("对应披露体系不存在，请先创建披露体系。", "ComponentEditPlugin_1", "fi-bcm-formplugin", new Object[0]));
            return false;
        }
        if(null == getModel().getValue("number") || null == getModel().getValue("name")) {
            this.getView().showTipNotification(ResManager.loadKDString("请填写必填项。", "ComponentEditPlugin_2", "fi-bcm-formplugin", new Object[0]));
            return false;
        }
        if (null == getModel().getValue("catalog")) {
            this.getView().showTipNotification(ResManager.loadKDString("请填写必填项。", "ComponentEditPlugin_2", "fi-bcm-formplugin", new Object[0]));
            return false;
        }
        // 判断当前模块编码是否重复，重复则提示
        if(this.checkFidmModuleNumber(fidmmodelId, (String)getModel().getValue("number"))) {
            this.getView().showErrorNotification(ResManager.loadKDString("编码重复。", "ReportDesignPlugin_22", "fi-bcm-formplugin", new Object[0]));
            return false;
        }
        // The template must already be stored as bcm_templateentity, because its report data and
        // spread JSON are copied onto the component below.
        DynamicObject tem = BusinessDataServiceHelper.loadSingleFromCache(getFormCustomParam("templateId"),"bcm_templateentity");
        if(Objects.isNull(tem)){
            getView().showErrorNotification(ResManager.loadKDString("请先保存模板。","ComponentEditPlugin_3","fi-bcm-formplugin"));
            return false;
        }

        // The sheet arrives as a serialized string; it is restored to a Sheet and then stored
        // again as Base64 in the slice field.
        Sheet sheet = (Sheet)ObjectSerialUtil.deSerializedBytes((String)this.getFormCustomParam("sheet"));

        DynamicObject info = BusinessDataServiceHelper.newDynamicObject("bcm_component_info");
        info.set("template",getFormCustomParam("templateId"));
        info.set("selectedarea",getModel().getValue("selectedarea"));
        info.set("number",getModel().getValue("number"));
        info.set("name",getModel().getValue("name"));
        info.set("permclass",getModel().getValue("permclass"));
        info.set("description",getModel().getValue("description"));
        info.set("catalog",getModel().getValue("catalog") == null ? 0L :getModel().getValue("catalog"));
        info.set("slice", SerializationUtils.serializeToBase64(sheet));
        info.set("model", getModelId());
        info.set("rptdata", tem.getString("rptdata"));
        info.set("rptspreadjson",tem.getString("rptspreadjson"));

        List<Map<String,String>> list = JacksonUtils.fromJson((String)this.getFormCustomParam("pageDimension") , List.class);
        // Only each entry's dim_number is kept, e.g.
        // [{"dim_number":"Entity"},{"dim_number":"Period"}] becomes ["Entity","Period"].
        info.set("pagedim", JSON.toJSONString(list.stream().map(t -> t.get("dim_number")).collect(Collectors.toList())) );
        // The component is saved before the permission class and the module, which read its id and
        // permission class from this record.
        SaveServiceHelper.save(new DynamicObject[]{info});

        PermClassEntityHelper.savePermClass(info,"fidmmodel");

        saveFidmMudule(info, fidmmodelId);

        // The parent receives "true" only on this success path, before the view closes.
        getView().returnDataToParent("true");
        return true;
    }

    /**
     * The disclosure model id is the same value as the form's model id.
     */
    private Long getFidmmodel() {
        return getModelId();
    }

    /**
     * 判断披露体系下模块编码是否重复
     *
     * @param fidmmodelId 披露体系id
     * @param number 模块编码
     */
    private boolean checkFidmModuleNumber(Long fidmmodelId, String number) {
        // A number counts as a duplicate only within the same disclosure model in
        // fidm_modulerepository.
        return QueryServiceHelper.exists("fidm_modulerepository", new QFilter("model", "=", fidmmodelId)
                .and("number", "=", number).toArray());
    }

    /**
     * 保存披露体系模块
     *
     * @param component 披露组件信息
     * @param fidmmodelId 披露体系id
     */
    private void saveFidmMudule(DynamicObject component, Long fidmmodelId) {
        // The map keys are the parameter names read by saveModuleByReportSection.
        Map<String, Object> moduleMap = new HashMap<>();
        moduleMap.put("fidmmodelId", fidmmodelId);
        moduleMap.put("number",component.getString("number"));
        moduleMap.put("name",component.getString("name"));
        moduleMap.put("description",component.getString("description"));
        // The catalog comes from the form, not from the saved component.
        DynamicObject catalog = (DynamicObject)this.getValue("catalog");
        Long catalogId = Objects.nonNull(catalog) ? catalog.getLong("id") : null;
        moduleMap.put("catalogId",catalogId);
        moduleMap.put("permclassId",component.getLong("permclass.id"));
        moduleMap.put("componentId",component.getLong("id"));
        // Unlike the pagedim field, which keeps only dim_number, the module gets the full
        // dimension maps.
        List<Map<String, String>> reportDims = JacksonUtils.fromJson((String) this.getFormCustomParam("pageDimension"), List.class);
        moduleMap.put("reportDims",reportDims);
        DisclosureReportSectionHelper.saveModuleByReportSection(moduleMap);
    }

    private void addModuleCataLogPermFilter(QFilter catalogBuilder){
        Set<Long> noPermsCataLog = new HashSet<>(16);
        // Catalog ids listed under key "1" of the permission map for fidm_modulecatalog, the
        // current model and user are excluded. The "not in" clause is added only when that set is
        // non-empty.
        noPermsCataLog.addAll(PermClassEntityHelper.getFIDMPermissionMap("fidm_modulecatalog",this.getFidmmodel(),this.getUserId()).get("1"));
        if (noPermsCataLog.size() != 0) {
            catalogBuilder.and(new QFilter("id", "not in", noPermsCataLog));
        }
    }

}
