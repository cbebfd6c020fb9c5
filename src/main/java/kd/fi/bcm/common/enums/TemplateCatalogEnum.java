/*
 * Lists the built-in template catalogs, each with a number, a template type code, a long number
 * and names, and finds the ids of these catalogs within one model. getInnerTemplateCatalogIds
 * queries the bcm_templatecatalog entity for rows of the given model whose number is any
 * constant's number, and gathers their ids.
 */
package kd.fi.bcm.common.enums;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public enum TemplateCatalogEnum {
    /**
     * ROOT's long number "root" is the prefix that the INVELIM and INNERTRADE long numbers extend;
     * the other constants use their number as their long number.
     */
    ROOT("root", "0", "root", "全部", "全部"),
    PRTADJUST("PRTADJUST", "1", "PRTADJUST", "报表调整模板", "报表调整模板"),
    // long number as the rule allocation and the sheet template services find its templates (root.InvElim...)
    INVELIM("INVELIM", "2", "root.InvElim", "投资抵消模板", "投资抵消模板"),
    // number and long number as the inner-trade report list finds its catalog (InnerTrade, root.InnerTrade...)
    INNERTRADE("InnerTrade", "3", "root.InnerTrade", "内部交易模板", "内部交易模板"),
    MERGE_WP("MERGE_WP", "4", "MERGE_WP", "合并底稿", "合并底稿"),
    ADJUST_WP("ADJUST_WP", "5", "ADJUST_WP", "调整底稿", "调整底稿"),
    RULE_WP("RULE_WP", "6", "RULE_WP", "规则底稿", "规则底稿");

    public final String number;
    /**
     * Codes "0" to "6" in declaration order.
     */
    public final String templatetype;
    public final String longnumber;
    public final String localeName;
    public final String name;

    TemplateCatalogEnum(String number, String templatetype, String longnumber, String localeName, String name) {
        this.number = number;
        this.templatetype = templatetype;
        this.longnumber = longnumber;
        this.localeName = localeName;
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public String getTemplatetype() {
        return templatetype;
    }

    public String getLongnumber() {
        return longnumber;
    }

    public String getLocaleName() {
        return localeName;
    }

    public String getName() {
        return name;
    }

    /** The ids of the built-in template catalogs of the model. */
    public static java.util.Set<Long> getInnerTemplateCatalogIds(long modelId) {
        java.util.Set<Long> ids = new java.util.HashSet<>();
        List<String> numbers = new ArrayList<>();
        for (TemplateCatalogEnum e : values()) {
            // All seven numbers go into one "in" filter, so a single query covers every built-in
            // catalog; a model that lacks some of them just yields fewer ids.
            numbers.add(e.number);
        }
        for (kd.bos.dataentity.entity.DynamicObject dy : kd.bos.servicehelper.QueryServiceHelper.query("bcm_templatecatalog", "id",
                new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("model", "=", modelId),
                        new kd.bos.orm.query.QFilter("number", "in", numbers)})) {
            // A set is used, so an id returned more than once is kept once.
            ids.add(dy.getLong("id"));
        }
        return ids;
    }
}
