package kd.fi.bcm.business.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.common.enums.template.OrgRptTemplateUpdateEnum;

/**
 * Organisations' own versions of a report template (bcm_orgrpttemplate: template, org, model,
 * version, isupdate, spreadjson, data). The records of template version V are numbered between
 * V*100 and (V+1)*100; the current one is the highest that is not marked updated.
 */
public class MyTemplateUtil {

    private static final String ORG_TEMPLATE = "bcm_orgrpttemplate";

    private static QFilter currentVersionFilter(TemplateModel templateModel) {
        int version = templateModel.getVersionNumber() == null ? 0 : templateModel.getVersionNumber().intValue();
        return new QFilter("template", "=", templateModel.getId())
                .and(new QFilter("version", ">", version * 100))
                .and(new QFilter("version", "<", (version + 1) * 100))
                .and(new QFilter("isupdate", "=", OrgRptTemplateUpdateEnum.NO_UPDATE.getCode()));
    }

    /** The organisation's current own template (by its base member), or null when it has none. */
    public static DynamicObject getOwnOrgTemplate(TemplateModel templateModel, long id) {
        if (templateModel == null) {
            return null;
        }
        DynamicObject org = QueryServiceHelper.queryOne("bcm_entitymembertree", "id,copyfrom.id",
                new QFilter[]{new QFilter("id", "=", id)});
        long baseId = org == null || org.getLong("copyfrom.id") == 0L ? id : org.getLong("copyfrom.id");
        QFilter filter = currentVersionFilter(templateModel).and(new QFilter("org", "=", baseId));
        DynamicObject[] rows = BusinessDataServiceHelper.load(ORG_TEMPLATE,
                "id,template,org,model,version,isupdate,isorgrpt,spreadjson,data", new QFilter[]{filter}, "version desc");
        return rows.length == 0 ? null : rows[0];
    }

    /** Whether some organisation has a current own template (in the entity) of this template version. */
    public static boolean isExitNewOrgTemplate(TemplateModel templateModel, String entityName) {
        return templateModel != null && QueryServiceHelper.exists(entityName, new QFilter[]{currentVersionFilter(templateModel)});
    }

    /** Whether records of the entity (own templates, or reports) exist for the template. */
    public static boolean isExitOrgTemplateOrReport(TemplateModel templateModel, String entityName) {
        return templateModel != null
                && QueryServiceHelper.exists(entityName, new QFilter[]{new QFilter("template", "=", templateModel.getId())});
    }

}
