/*
 * Builds the postman that matches a sort mode, either from a loaded template record or from a map
 * of keys. SORT_ENT yields a ReportPostmanByEntity keyed by entity. Any other value, null
 * included, yields a ReportPostmanByTemplate keyed by template. The boolean overloads map true to
 * SORT_ENT and false to SORT_TEMPLATE.
 */
package kd.fi.bcm.formplugin.report.postman;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class ReportPostmanFactory {

    public static AbstractReportPostman getReportPostman(ITabSort.SortEnum sort, DynamicObject template) {
        AbstractReportPostman pm;
        if (ITabSort.SortEnum.SORT_ENT == sort) {
            pm = new ReportPostmanByEntity(template.get("entity.id"), template.get("scene.id"),
                    template.get("fyear.id"), template.get("period.id"), template.get("currency.id"),
                    template.get("model.id"));
            // When the record type has a version.id property, the six-key postman is replaced by
            // one that also carries the version.
            if (template.getDynamicObjectType().getProperty("version.id") != null) {
                pm = new ReportPostmanByEntity(template.get("entity.id"), template.get("scene.id"),
                        template.get("fyear.id"), template.get("period.id"), template.get("currency.id"),
                        template.get("model.id"), template.get("version.id"));
            }
            // Checks the data entity type's properties, not the record type used in the version
            // check, before setting the copy source as the base entity used in tab keys.
            if (template.getDataEntityType().getProperties().containsKey("entity.copyfrom")) {
                ((ReportPostmanByEntity) pm).setBaseEntityPK(template.get("entity.copyfrom"));
            }
        } else {
            pm = new ReportPostmanByTemplate(template.get("template.id"), template.get("scene.id"),
                    template.get("fyear.id"), template.get("period.id"), template.get("currency.id"),
                    template.get("model.id"));
            if (template.getDynamicObjectType().getProperty("version.id") != null) {
                pm = new ReportPostmanByTemplate(template.get("template.id"), template.get("scene.id"),
                        template.get("fyear.id"), template.get("period.id"), template.get("currency.id"),
                        template.get("model.id"), template.get("version.id"));
            }
        }
        return pm;
    }

    public static AbstractReportPostman getReportPostman(boolean isSortByEntity, DynamicObject template) {
        return getReportPostman(isSortByEntity ? ITabSort.SortEnum.SORT_ENT : ITabSort.SortEnum.SORT_TEMPLATE,
                template);
    }

    public static AbstractReportPostman getReportPostmanNoReport(ITabSort.SortEnum sort,
                                                                 Map<String, Long> map) {
        AbstractReportPostman pm;
        if (ITabSort.SortEnum.SORT_ENT == sort) {
            // No version or base entity is set on this path, so versionPK stays null.
            pm = new ReportPostmanByEntity(map.get("entity"), map.get("scene"),
                    map.get("fyear"), map.get("period"), map.get("currency"),
                    map.get("model"));
        } else {
            // Reads the template key from "tem", not "template". Any missing key becomes null, and
            // a null template key makes getTabKey throw later.
            pm = new ReportPostmanByTemplate(map.get("tem"), map.get("scene"),
                    map.get("fyear"), map.get("period"), map.get("currency"),
                    map.get("model"));
        }
        return pm;
    }

    public static AbstractReportPostman getReportPostmanNoReport(boolean isSortByEntity,
                                                                 Map<String, Long> map) {
        return getReportPostmanNoReport(
                isSortByEntity ? ITabSort.SortEnum.SORT_ENT : ITabSort.SortEnum.SORT_TEMPLATE, map);
    }
}
