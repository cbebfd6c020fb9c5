/*
 * Lists the kinds of template catalog, each with an integer type code 0 to 5 and a Chinese display
 * name, and builds ORM filters on the field "catalogtype". The filters compare that field as text,
 * so each code goes through String.valueOf before it is matched.
 */
package kd.fi.bcm.common.enums;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public enum TemplateCatalogTypeEnum {
    TEMPLATECATALOG(0, "报表模板目录"),
    ADJCATALOG(1, "调整模板目录"),
    INVCATALOG(2, "投资模板目录"),
    PAPERTEMPLATELOG(3, "底稿模板目录"),
    WPCATALOG(4, "工作底稿目录"),
    CHANGECASELOG(5, "变动案例目录");

    public final int type;
    public final String name;

    TemplateCatalogTypeEnum(int type, String name) {
        this.type = type;
        this.name = name;
    }

    public int getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    /** Catalogs of report templates (and the root, which has no type). */
    public static kd.bos.orm.query.QFilter getTemplateCalcog() {
        // Matches catalogtype "0" alone; rows whose parent id is 0 are added only by
        // getTemplateCalcogFilter, which ors that condition onto this filter.
        return new kd.bos.orm.query.QFilter("catalogtype", "=", String.valueOf(TEMPLATECATALOG.type));
    }

    /** The types that are not report template catalogs. */
    public static List<String> getNoTemplateCalcog() {
        List<String> list = new ArrayList<>();
        // Walks values() in declaration order, so the result is ["1", "2", "3", "4", "5"]; a
        // constant added later is included unless it is TEMPLATECATALOG.
        for (TemplateCatalogTypeEnum e : values()) {
            if (e != TEMPLATECATALOG) {
                list.add(String.valueOf(e.type));
            }
        }
        return list;
    }

    public static kd.bos.orm.query.QFilter getTemplateCalcogFilter() {
        return getTemplateCalcog().or("parent.id", "=", 0L);
    }

    public static kd.bos.orm.query.QFilter getPaperTemplateCatalogFilter() {
        // Keeps types 1, 2 and 3 (adjustment, investment and paper template catalogs) or any row
        // whose parent id is 0; types 0, 4 and 5 are left out.
        return new kd.bos.orm.query.QFilter("catalogtype", "in", java.util.Arrays.asList(String.valueOf(ADJCATALOG.type),
                String.valueOf(INVCATALOG.type), String.valueOf(PAPERTEMPLATELOG.type))).or("parent.id", "=", 0L);
    }
}
