/*
 * Caches report data-selection schemes in the common global cache and hands out a fresh copy on
 * each call, with cache keys built at model or template level and invalidated by prefix.
 * getReportDataSelectScheme loads or reuses the cached scheme, and copyReportDataSelectScheme
 * binds the copy to the caller's context; removeCache drops the keys so later reads rebuild the
 * scheme. The remaining methods apply a selected tree member to the spread's page or filter domain
 * and turn a member into a plain map.
 */
package kd.fi.bcm.formplugin.report.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.scheme.AbstractScheme;
import kd.fi.bcm.business.scheme.Dimension;
import kd.fi.bcm.business.scheme.ReportDataScheme;
import kd.fi.bcm.business.scheme.SchemeContext;
import kd.fi.bcm.business.scheme.SimpleIDNumberTreeNode;
import kd.fi.bcm.business.util.TemplateUtil;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.formplugin.report.ReportDataSelectScheme;
import kd.fi.bcm.formplugin.report.linkreport.LinkReportUtil;
import kd.fi.bcm.formplugin.util.ObjectConvertUtils;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.model.DimMember;
import kd.fi.bcm.spread.model.IDimMember;
import kd.fi.bcm.spread.model.IDimension;

public class ReportDataSchemeUtil {

    private static final String REPORTDATASELECTSCHEMECACHE = "rdsscache";

    /**
     * The key is model-level, for example rdsscache_7_<type> for model 7. When the template id is
     * non-zero and a custom setting row exists for that model, type and template, it becomes
     * rdsscache_<template>_7_<type>, so templates without custom settings share the model-level
     * scheme.
     */
    public static ReportDataSelectScheme getReportDataSelectScheme(SchemeContext schemeContext, String type) {
        long templateId = schemeContext.getTemplateId();
        QFilter filter = new QFilter("model", "=", schemeContext.getModel()).and("applymenu", "=", type);
        QFilter tempFilter = new QFilter("template", "=", templateId);
        String key = String.join("_", getPrefix(schemeContext.getModel()),type);
        if(templateId != 0 &&
                QueryServiceHelper.exists("bcm_reportdata_custseting", new QFilter[]{filter, tempFilter})) {
            key = String.join("_", getPrefix(schemeContext.getModel(), templateId), type);
        }

        // The cached scheme is built from the first caller's context and is never returned
        // directly; every caller gets a copy tied to its own context.
        return copyReportDataSelectScheme(GlobalCacheServiceHelper.getCommonCache().getOrLoad(key, () -> new ReportDataSelectScheme(schemeContext, type)),schemeContext);
    }

    /**
     * Copies the cached scheme onto the given context; each key's scheme list is a new list, but
     * its AbstractScheme elements are the cached ones.
     */
    private static ReportDataSelectScheme copyReportDataSelectScheme(ReportDataSelectScheme cache, SchemeContext schemeContext) {
        ReportDataSelectScheme rdss = new ReportDataSelectScheme();
        rdss.setType(cache.getType());
        rdss.setSchemeContext(schemeContext);
        // 维护 schemeContext
        List<String> dimNums = TemplateUtil.getReportDataDimNums(schemeContext.getModel());
        // This trims the caller's context itself by removing system dimensions that are not among
        // the model's report data dimensions.
        schemeContext.removeIf(dimension -> dimension.isIssys() && !dimNums.contains(dimension.getNumber()));

        rdss.setNames(cache.getNames());
        rdss.setSchemetype(cache.getSchemetype());
        Map<String, List<AbstractScheme>> map = new HashMap<>(16);
        cache.getRDataSelectSchemes().forEach((k, v) -> {
            map.put(k, new ArrayList<>(v));
        });
        rdss.setRDataSelectSchemes(map);
        rdss.setCm(cache.isCm());

        return rdss;
    }

    private static String getPrefix(long modelId) {
        return String.join("_", REPORTDATASELECTSCHEMECACHE, modelId + "");
    }

    private static String getPrefix(long modelId, long templateId) {
        return String.join("_", REPORTDATASELECTSCHEMECACHE, templateId + "", modelId + "");
    }

    /*
    数据选取发生修改时，进行清理缓存操作
    启用自定义数据的清理范围控制在当前模板，过滤需要清理的key
     */
    public static void removeCache(long modelId, long templateId) {
        // With template id 0 the model prefix is invalidated, otherwise only that template's
        // prefix; the type is not part of the prefix, so all types under it are dropped at once.
        String key = getPrefix(modelId);
        if(templateId != 0) {
            key = getPrefix(modelId, templateId);
        }
        GlobalCacheServiceHelper.getCommonCache().invalidateStartsWithKey(key);
    }

    /**
     * Applies one tree member to the spread. If the page domain holds its dimension, the page
     * dimension is replaced. Otherwise, if the filter domain holds it, the filter dimension is
     * replaced using the member's id and parent_child number, and linked report values are
     * updated. If neither domain holds it, nothing changes.
     */
    public static void setIDNumberTreeNodeFilter2SpreadFilter(SpreadManager sm, SimpleIDNumberTreeNode member, DynamicObject periodDyo) {
        IDimension dim = ObjectConvertUtils.toIDimension(member);
        IDimMember m = ObjectConvertUtils.toDimMember(member,dim);
        dim.addMember(m);
        if(sm.getFilter().getPageDomain().containsDimension(dim)) {
            // For the scenario dimension with a period given, the period page dimension is changed
            // first and the scenario after it.
            if(dim.getNumber().equals(DimTypesEnum.SCENARIO.getNumber()) && periodDyo != null) {
                IDimension pdim = ObjectConvertUtils.toIDimension(periodDyo.getDynamicObject("dimension"));
                IDimMember pm = ObjectConvertUtils.toDimMember(periodDyo,pdim);
                pdim.addMember(pm);
                sm.getFilter().changePageDim(pdim);
            }
            sm.getFilter().changePageDim(dim);
        }
        else if(sm.getFilter().getFilterDomain().containsDimension(dim)) {
            ((DimMember) m).setId(member.getId());
            // The parent_child number is set only when the member has a parent; for example,
            // parent P1 and member E2 give P1_E2.
            if(member.getParent() != null) {
                ((DimMember) m).setPar_SonNum(member.getParent().getNumber() + "_" + member.getNumber());
            }
            sm.getFilter().changeFilterDim(dim,sm);
            LinkReportUtil.changeRCSysValue(dim,sm);
        }
    }

    /**
     * Builds a plain map of the member's id, name, number and leaf flag; the parent key is present
     * only for members with a parent and holds the parent as queried by ReportDataScheme.
     */
    public static Map<String, Object> convertDyna2Map (SimpleIDNumberTreeNode member) {
        Map<String, Object> cacheItem = new HashMap<>(16);
        cacheItem.put("id", member.getId());
        cacheItem.put("name", member.getName());
        cacheItem.put("number", member.getNumber());
        cacheItem.put("isleaf", member.isLeaf());
        if(member.getParent() != null) {
            cacheItem.put("parent", ReportDataScheme.queryDynamicObjectById(member.getParent()));
        }
        return cacheItem;
    }
}
