package kd.fi.bcm.business.dimension.util;

public class ModelDataClearUtils {

    /* The model-level records (filtered by "model") that go with a model besides its dimension member trees. */
    private static final String[] MODEL_ENTITIES = {"bcm_adjusttemplate", "bcm_annualaccount", "bcm_checktmpl", "bcm_configsetting",
        "bcm_cslscheme", "bcm_cycletable", "bcm_cycletablereport", "bcm_easmembermap", "bcm_guidemenu", "bcm_isbizrule",
        "bcm_linkadjust_mapping", "bcm_logsetting", "bcm_memberorder", "bcm_memberperm", "bcm_modelperm", "bcm_papertemplate",
        "bcm_permissionclass", "bcm_reportentity", "bcm_schemeexecuterec", "bcm_taskstatus", "bcm_tempdiscycletable",
        "bcm_templateassignrecord", "bcm_templateentity", "bcm_tmplscenario", "bcm_dimcustompro_value", "bcm_structofextend",
        "bcm_definedproperty", "bcm_definedpropertyvalue"};

    public static void clearModels(Object[] modelIds) {
        // Deletes all data of the models (ids): the members of every dimension, the dimensions,
        // the model-level records, and the cells of their cubes; forgets their caches. The model
        // rows themselves stay (the caller drops the cubes by the model numbers afterwards).
        if (modelIds == null || modelIds.length == 0) {
            return;
        }
        java.util.List<Long> ids = new java.util.ArrayList<>(modelIds.length);
        for (Object id : modelIds) {
            if (id != null) {
                ids.add(Long.valueOf(id.toString()));
            }
        }
        kd.bos.orm.query.QFilter[] byModel = new kd.bos.orm.query.QFilter("model", "in", ids).toArray();
        java.util.Set<String> memberEntities = new java.util.LinkedHashSet<>();
        for (kd.bos.dataentity.entity.DynamicObject dim : kd.bos.servicehelper.QueryServiceHelper.query("bcm_dimension", "membermodel", byModel)) {
            String entity = dim.getString("membermodel");
            if (entity != null && !entity.isEmpty()) {
                memberEntities.add(entity);
            }
        }
        for (String entity : memberEntities) {
            kd.bos.servicehelper.operation.DeleteServiceHelper.delete(entity, byModel);
        }
        kd.bos.servicehelper.operation.DeleteServiceHelper.delete("bcm_dimension", byModel);
        for (String entity : MODEL_ENTITIES) {
            kd.bos.servicehelper.operation.DeleteServiceHelper.delete(entity, byModel);
        }
        for (kd.bos.dataentity.entity.DynamicObject model : kd.bos.servicehelper.QueryServiceHelper.query("bcm_model", "number",
                new kd.bos.orm.query.QFilter("id", "in", ids).toArray())) {
            String number = model.getString("number");
            if (number != null) {
                kd.bos.olap.dataSources.OlapCube.get(number).delete(new java.util.HashMap<>());
                reMoveCatalogCache(number);
            }
        }
    }

    public static void reMoveCatalogCache(String number) {
        // Forgets everything cached about the model: its dimension and member caches and its cube measures and template dispensing.
        if (number == null) {
            return;
        }
        kd.fi.bcm.common.cache.GlobalCacheServiceHelper.getCommonCache().invalidateStartsWithKey(number + "_");
        kd.fi.bcm.common.cache.GlobalCacheServiceHelper.getDimMemberCache().invalidateStartsWithKey(number + "_");
        kd.fi.bcm.business.serviceHelper.AppCacheServiceHelper.clearMeasureCache(number);
        kd.fi.bcm.business.serviceHelper.AppCacheServiceHelper.removeTemplateDispenseCache(number);
    }
}
