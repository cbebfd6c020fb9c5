/*
 * Shows a read-only list of the target fields a scheme can map to and returns the one the user
 * picks to the calling form. afterCreateNewData loads the scheme named by the custom parameter
 * scheme. It lists dimension fields first, then the model's extended attributes, and tags each row
 * with a FieldTypeEnum name and code. The dimension fields are the extended model's dimensions
 * plus fixed model dimensions. The confirm button sends the first selected row back through
 * returnDataToParent and closes the form; cancel only closes it.
 */
package kd.fi.bcm.formplugin.intergration.scheme;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.integrationnew.bcmdimmap.SchemeUtil;
import kd.fi.bcm.common.enums.dimension.FieldTypeEnum;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;

public class ExtTargFieldSettingPlugin extends AbstractBaseFormPlugin {

    public static final String ENTRYENTITY = "entryentity";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btn_confirm", "btn_cancel");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The custom parameter is cast to Long, so the caller must pass the scheme id as a Long.
        Long schemeId = (Long)getFormCustomParam("scheme");
        DynamicObject scheme = getScheme(schemeId);
        QFilter modelQf = new QFilter("model", QCP.equals, scheme.getLong("model_id"));
        // Extended attributes are limited to the model's records whose ids are recorded as
        // extfield for the scheme's extended model.
        QFilter extQf = new QFilter("id", QCP.in, getExtendsModelId(scheme.getLong("extendsmodel_id")));
        QFilter dimQf = new QFilter("id", QCP.in, getModelDimIds(scheme.getLong("extendsmodel_id"), scheme.getLong("model_id"), schemeId));
        DynamicObject[] dims = BusinessDataServiceHelper.load("bcm_dimension", "number,id,name", new QFilter[]{dimQf});
        // 数据模型的扩展属性
        DynamicObject[] extFields = BusinessDataServiceHelper.load("bcm_structofextend", "number,id,name,datatype", new QFilter[]{modelQf, extQf});

        // Dimension rows come before attribute rows, and only attribute rows carry datatype.
        for (DynamicObject dim : dims) {
            int rowIndex =  getModel().createNewEntryRow(ENTRYENTITY);
            getModel().setValue("id",dim.getLong("id"),rowIndex);
            getModel().setValue("number",dim.getString("number"),rowIndex);
            getModel().setValue("name",dim.getString("name"),rowIndex);
            getModel().setValue("type",FieldTypeEnum.DIM_FIELD.getName(),rowIndex);
            getModel().setValue("typecode",FieldTypeEnum.DIM_FIELD.getType(),rowIndex);
        }
        for (DynamicObject ext : extFields) {
            int rowIndex =  getModel().createNewEntryRow(ENTRYENTITY);
            getModel().setValue("id",ext.getLong("id"),rowIndex);
            getModel().setValue("number",ext.getString("number"),rowIndex);
            getModel().setValue("name",ext.getString("name"),rowIndex);
            getModel().setValue("type",FieldTypeEnum.EXT_FIELD.getName(),rowIndex);
            getModel().setValue("typecode",FieldTypeEnum.EXT_FIELD.getType(),rowIndex);
            getModel().setValue("datatype",ext.getString("datatype"),rowIndex);
        }

        // Disabling the whole entry grid keeps the listed fields from being edited.
        getView().setEnable(false, "entryentity");
    }

    private DynamicObject getScheme(Long id){
        return BusinessDataServiceHelper.loadSingle(id, "bcm_isscheme");
    }

    /**
     * Collects the extfield ids of bcm_extmodelfield rows whose extmodelid equals id; duplicates
     * collapse in the set.
     */
    private Set<Long> getExtendsModelId(Long id){
        QFilter modelQf = new QFilter("extmodelid", QCP.equals, id);
        DynamicObjectCollection dynamic = QueryServiceHelper.query("bcm_extmodelfield", "extfield", new QFilter[]{modelQf});
        Set<Long> ids = new HashSet<>();
        dynamic.forEach(k -> ids.add(k.getLong("extfield")));
        return ids;
    }

    /**
     * Returns the union of the extended model's dimensions and the model's fixed dimensions,
     * matched by number. For a scheme that is not multi-source the fixed part is Entity, Year,
     * Period and Currency; a multi-source scheme adds Scenario, Process and AuditTrail, seven in
     * all.
     */
    private Set<Long> getModelDimIds(Long id, Long modelId, Long schemeId){
        DynamicObject[] extModelDim = BusinessDataServiceHelper.load("bcm_extmodeldim", "id,extmodelid,dimension", new QFilter[]{new QFilter("extmodelid", QCP.equals, id)}, "sequence");
        Set<Long> ids = new HashSet<>(16);
        for (DynamicObject object : extModelDim) {
            ids.add(object.getLong("dimension_id"));
        }
        QFilter modelQf = new QFilter("model", QCP.equals, modelId);
        // 固定维度
        List<String> fixedDimension;
        if(isDIExtProduct(schemeId)){
            // 多源合并还需要情景、过程、审计维度
            fixedDimension = Arrays.asList("Entity", "Year", "Period"
                    ,"Scenario", "Process", "Currency", "AuditTrail");
        }else{
            fixedDimension = Arrays.asList("Entity", "Year", "Period", "Currency");
        }

        QFilter fixedQF = new QFilter("number", QCP.in, fixedDimension);
        DynamicObject[] dims = BusinessDataServiceHelper.load("bcm_dimension", "id", new QFilter[]{modelQf, fixedQF});
        for (DynamicObject dim : dims) {
            ids.add(dim.getLong("id"));
        }
        return ids;
    }

    /**
     * 是否为多源合并的扩展产品
     *
     * @return true 为多源合并的扩展产品
     */
    private Boolean isDIExtProduct(Long schemeId) {
        // True only when a bcm_isscheme record with this id has a source system whose number is in
        // SchemeUtil.getDIExtProduct().
        QFilter filter = new QFilter("issrc.number", QCP.in, SchemeUtil.getDIExtProduct());//多源合并
        filter.and(new QFilter("id", QCP.equals, schemeId));
        return QueryServiceHelper.exists("bcm_isscheme", filter.toArray());
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            // 单选选中
            case "btn_confirm":
                EntryGrid entity = (EntryGrid) getControl(ENTRYENTITY);
                // With nothing selected, the tip is shown and the form closes without returning
                // data.
                if (entity.getSelectRows().length == 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选中数据","ExtModelFieldSettingPlugin_0","fi-bcm-formplugin", new Object[0]));
                    this.getView().close();
                    return;
                }
                List<DynamicObject> entrySeleteDatas = getEntrySeleteDatas(ENTRYENTITY);
                // Only the first selected row is returned, even when several rows are selected.
                this.returnDataToParent(entrySeleteDatas.get(0));
                this.getView().close();
                break;
            case "btn_cancel":
                this.getView().close();
                break;
            default:
                break;
        }
    }

}
