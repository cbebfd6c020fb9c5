package kd.fi.bcm.business.export;


/** Exports a scheme's member mappings to a file laid out by an import template. */
public class ExportExecute {

    private static final String WELKIN_ENTITY = "bcm_dimmembwelkin";
    private static final String MAPPING_ENTITY = "bcm_dimmembermapping";

    public String exportDimMemberMappingWelkin(String routeAppId, String billFormId, long modelId, long schemeId, Long templateId, String entityName) throws java.io.IOException {
        return export(routeAppId, billFormId, modelId, schemeId, templateId, entityName, WELKIN_ENTITY);
    }

    public String exportDimMemberMapping(String routeAppId, String billFormId, long modelId, long schemeId, Long templateId, String entityName) throws java.io.IOException {
        return export(routeAppId, billFormId, modelId, schemeId, templateId, entityName, MAPPING_ENTITY);
    }

    /** The enhanced (multi-dimension) member mappings of the model's scheme; returns the download url. */
    public String exportDimMemberMappingWelkin(String routeAppId, String billFormId, long modelId, long schemeId, long template, String entityName) {
        return export(routeAppId, billFormId, modelId, schemeId, template, entityName, WELKIN_ENTITY);
    }

    /** The member mappings of the model's scheme; returns the download url. */
    public String exportDimMemberMapping(String routeAppId, String billFormId, long modelId, long schemeId, long template, String entityName) {
        return export(routeAppId, billFormId, modelId, schemeId, template, entityName, MAPPING_ENTITY);
    }

    /**
     * The mapping rows (entity: the given one, else the default) of the model and scheme, written
     * with the columns of the form; the import template (id) is passed to the writer.
     */
    private static String export(String routeAppId, String formId, long modelId, long schemeId, Object template,
            String entity, String defaultEntity) {
        String entityNumber = entity == null || entity.trim().isEmpty() ? defaultEntity : entity.trim();
        String fields = String.join(",", kd.bos.entity.EntityMetadataCache.getDataEntityType(entityNumber).getAllFields().keySet());
        kd.bos.dataentity.entity.DynamicObject[] rows = kd.bos.servicehelper.BusinessDataServiceHelper.load(entityNumber,
                fields.isEmpty() ? "id" : fields, new kd.bos.orm.query.QFilter[]{
                        new kd.bos.orm.query.QFilter("model", "=", modelId), new kd.bos.orm.query.QFilter("scheme", "=", schemeId)});
        String form = formId == null || formId.trim().isEmpty() ? entityNumber : formId.trim();
        return ExportUtil.export(rows, template, routeAppId, form, form + ".xlsx");
    }

}
