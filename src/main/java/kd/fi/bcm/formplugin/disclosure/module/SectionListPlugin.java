/*
 * Fills a read-only entry grid with report-slice modules for the current model, one row per
 * module. Rows are built when the form is created, on the refresh button, and on any property
 * change. For each module, a component id is read from its JSON properties. The matching component
 * rows are then bulk-loaded to fill the template number, template name and selected area. Each
 * rebuild clears the grid first, so repeated refreshes replace rows rather than append them.
 */
package kd.fi.bcm.formplugin.disclosure.module;

import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.AbstractBaseDMFormPlugin;
import kd.fi.bcm.formplugin.disclosure.base.DisclosureJsonHelper;

public class SectionListPlugin extends AbstractBaseDMFormPlugin {

    /**
     * Used only to log JSON parse failures in getComponentId.
     */
    private static WatchLogger logger=BcmLogFactory.getWatchLogInstance(SectionListPlugin.class);

    /**
     * Field key for the model on this form, also returned by getModelSign.
     */
    private static final String DMMODEL = "dmmodel";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without this registration, itemClick would not receive the refresh and close buttons.
        addItemClickListeners("toolbarap");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Rows are built from the source model before the model id is written into the dmmodel
        // field.
        initEntryRows(getOriginSourceModel());
        setValue(DMMODEL, getDMModelId());
    }

    private void initEntryRows(DynamicObject dmModel) {
        // Returns without touching the grid when there is no source model or when its entity type
        // is fidm_model, so any existing rows stay.
        if(dmModel==null || dmModel.getDynamicObjectType().getName().equalsIgnoreCase("fidm_model")){
            return;
        }
        Long dmModelId = dmModel.getLong("id");
        TableValueSetter ts = null;
        // Fetches this model's modules whose type is "10" and whose catalog is not 0.
        DynamicObjectCollection modules = QueryServiceHelper.query("fidm_modulerepository",
                "id,number,name,type,catalog.id,catalog.name,permclass,permclass.id,description,creator,creator.name,createtime,properties",
                new QFilter[]{new QFilter("model", "=", dmModelId), new QFilter("type", "=", "10"),
                        new QFilter("catalog", "!=", 0L)});
        if (modules.size() > 0) {
            Map<Long,Long> moduleComponentMap=new HashMap<Long,Long>(2);
            // Resolves each module's component id once, keeping it by module id for the row loop
            // below and collecting the ids for a single bulk load.
            List<Long> templateIds = modules.stream().map(m -> {
                Long componentId =  getComponentId(dmModelId, m); moduleComponentMap.put(m.getLong("id"),componentId); return  componentId;
            }).collect(Collectors.toList());
            // List.remove(Object) drops only the first 0L, the id returned for a module without a
            // component.
            templateIds.remove(0L);
            DynamicObject[] components = BusinessDataServiceHelper.load(templateIds.toArray(),
                    EntityMetadataCache.getDataEntityType("bcm_component_info"));
            // Values are set by field name and row index, so index must advance once per module to
            // keep rows aligned.
            ts = new TableValueSetter(new String[0]);
            int index = 0;
            for (DynamicObject module : modules) {
                ts.set("modulenumber", module.getString("number"), index);
                ts.set("modulename", module.getString("name"), index);
                ts.set("modulecatename", module.getString("catalog.name"), index);
                ts.set("description", module.getString("description"), index);
                ts.set("creator", module.getString("creator.name"), index);
                ts.set("createtime", module.getDate("createtime"), index);
                Long componentId = moduleComponentMap.get(module.getLong("id"));
                // A module with a null or non-positive component id gets only its own columns and
                // no template details.
                if (componentId != null && componentId > 0L) {
                    // Linear search of the loaded components. For example, componentId 5 picks the
                    // component whose id is 5, or null if the load did not return it.
                    DynamicObject find = Arrays.stream(components).filter(m -> m.getLong("id") == componentId.longValue()).findAny().orElse(null);
                    if (find != null) {
                        ts.set("templatenumber", find.getString("template.number"), index);
                        ts.set("templatename", find.getString("template.name"), index);
                        ts.set("selectedarea", find.getString("selectedarea"), index);
                        // An empty template id on a found component means its template is gone, so
                        // the module's own description is overwritten with that notice.
                        if(StringUtils.isEmpty(find.getString("template.id"))){
                            ts.set("description",ResManager.loadKDString("该组件关联的报表模板已被删除", "SectionListPlugin_1", "fi-bcm-formplugin", new Object[0]),index);
                        }
                    }else{
                        ts.set("description",ResManager.loadKDString("该组件关联的报表模板已被删除", "SectionListPlugin_1", "fi-bcm-formplugin", new Object[0]),index);
                    }
                }
                index++;
            }
        } else {
            // Here ts stays null, so the grid below is cleared and left empty.
            getView().showTipNotification(ResManager.loadKDString("当前体系无报表切片数据。", "SectionListPlugin_0", "fi-bcm-formplugin", new Object[0]));
        }
        AbstractFormDataModel model = (AbstractFormDataModel) getModel();
        // The old rows are deleted before the batch insert so a refresh replaces rows instead of
        // appending them.
        model.deleteEntryData("entryentity");
        if (ts != null)
            model.batchCreateNewEntryRow("entryentity", ts);
        // Marks the rebuilt grid as unchanged so loading rows does not count as a user edit.
        model.setDataChanged(false);
        EntryGrid entryGrid = (EntryGrid) getView().getControl("entryentity");
        entryGrid.setPageIndex(1);
        entryGrid.clearEntryState();
        // Paging is reset to the first page and row state is cleared, and then the grid is
        // disabled so the list stays read-only.
        getView().setEnable(Boolean.valueOf(false), new String[]{"entryentity"});
    }

    /**
     * Returns 0L for a null module, for empty properties, or when parsing fails; a parse failure
     * is logged, not thrown. Otherwise it converts specialMap.componentId with LongUtil.toLong,
     * passing "" as the helper's fallback.
     */
    private Long getComponentId(Long dmModelId, DynamicObject moduleDy) {
        Long componentId = 0L;
        if(moduleDy==null){
            return componentId;
        }
        JSONObject moduleProperties =null;
        if (StringUtils.isNotEmpty(moduleDy.getString("properties"))) {
            try {
                moduleProperties = JSONObject.parseObject(moduleDy.getString("properties"));
            }catch(Exception ex){
                logger.error("dm jsonconvert error",ex);
            }
        }
        if(moduleProperties!=null){
            componentId=LongUtil.toLong( DisclosureJsonHelper.getValue(moduleProperties, "specialMap", "componentId", ""));
        }
        return componentId;
    }


    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        switch (key) {
            case "btn_refresh":
                initEntryRows(getOriginSourceModel());
                break;
            case "btn_close":
                getView().close();
                break;
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        initEntryRows(getOriginSourceModel());
    }

    @Override
    public String getModelSign() {
        return DMMODEL;
    }
}
