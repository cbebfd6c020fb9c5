/*
 * Serves BI report fetching through three read calls. query chooses a V1 or V2 fetch context from
 * the request's version key and hands it to the matching execute helper. getModels lists the CM
 * and RPT models the current user may access, keyed by number. getTemplates groups enabled common
 * templates by model number. query returns the caller's map, possibly with realCurrency added,
 * together with the fetched data, and turns every failure into a KDBizException. The methods share
 * only the static logger.
 */
package kd.fi.bcm.formplugin.intergration.bifetch;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermDimObjResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.TemplateTypeEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.DebugServiceHelper;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.intergration.bifetch.ctx.BIFetchContext;
import kd.fi.bcm.formplugin.intergration.bifetch.ctx.BIFetchContextV2;
import kd.fi.bcm.formplugin.intergration.bifetch.ctx.IBIFetchContext;

/**
 * @description BI报表取数接口实现
 */


public class BIReportFetchMsServiceHelper {

    /**
     * Static, so one watch logger serves every instance. query starts its watch on each call.
     */
    protected static WatchLogger log = BcmLogFactory.getWatchLogInstance(BIReportFetchMsServiceHelper.class);

    public Map<String, Object> query(Map<String, Object> param) {
        log.startWatch();
        log.info("--BIReportFetchMsServiceHelper--param:" + param);
        try {
            Map<String, Object> data;
            IBIFetchContext ctx;
            // Only the exact string V2 selects the V2 context and helper. A missing, empty or
            // other version falls back to V1. A non-String version fails the cast with
            // ClassCastException, which the catch below converts.
            if (StringUtils.isNotEmpty((String) param.get("version")) && param.get("version").equals("V2")) {
                ctx = new BIFetchContextV2(param);
                data = BIReportFetchServiceHelperV2.execute(ctx);
            } else {
                ctx = new BIFetchContext(param);
                data = BIReportFetchServiceHelper.execute(ctx);
            }

            // The full data map is logged only when debug mode is on.
            if (DebugServiceHelper.isDebugModel()) {
                log.info("--BIReportFetchMsServiceHelper--" + data);
            }
            Map<String, Object> result = new HashMap<>(4);

            // When the context resolved a real currency, its p2 value is written into the caller's
            // own param map. That map is then returned under the key param.
            if (ctx.getEC2RealCurrency() != null) {
                param.put("realCurrency", ctx.getEC2RealCurrency().p2);
            }
            result.put("param", param);
            result.put("data", data);
            return result;
        } catch (Exception e) {
            log.error("--BIReportFetchMsServiceHelper--error\n"
                    + ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 30));
            // A KDBizException is rethrown as a new one carrying only its message. Any other
            // exception becomes a KDBizException whose message is the cause text ThrowableHelper
            // builds with limit 30.
            if (e instanceof KDBizException) {
                throw new KDBizException(e.getMessage());
            }
            throw new kd.bos.exception.KDBizException(
                    ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 30));
        }
    }

    public Map<String, Object> getModels() {
        HasPermDimObjResult result = PermissionServiceHelper
                .getUserHasPermDimObjs(LongUtil.toLong(RequestContext.get().getUserId()), "bcm_model");
        QFilter qf;
        // A user with permission on all model objects gets the always-true filter 1=1. Otherwise
        // the allowed ids are MemberPermHelper's limited models plus the dimension objects the
        // permission service grants.
        if (result.hasAllDimObjPerm()) {
            qf = new QFilter("1", "=", 1);
        } else {
            Set<Long> modelids = MemberPermHelper.getLimitedModelListByUser();
            modelids.addAll(result.getHasPermDimObjs());
            qf = new QFilter("id", "in", modelids);
        }

        QFilter reporttype = new QFilter("reporttype", "in",
                new String[]{ApplicationTypeEnum.CM.getOIndex(), ApplicationTypeEnum.RPT.getOIndex()});

        DynamicObject[] modelDyns = BusinessDataServiceHelper.load("bcm_model",
                "number,shownumber,name,reporttype", new QFilter[]{qf, reporttype});
        // Keys are model numbers, and each value is a map of shownumber, name and reporttype. If
        // two loaded rows share a number, the last one kept wins.
        Map<String, Object> models = new HashMap<>(modelDyns.length);
        for (DynamicObject d : modelDyns) {
            Map<String, Object> map = new HashMap<>(4);
            map.put("shownumber", d.getString("shownumber"));
            map.put("name", d.getString("name"));
            map.put("reporttype", d.getString("reporttype"));
            models.put(d.getString("number"), map);
        }
        return models;
    }

    public Map<String, Object> getTemplates(List<String> modelNumbers) {
        // Maps each model number to a map of template number to name, covering only status 1 and
        // common template types. Models with no matching template do not appear.
        Map<String, Object> result = new HashMap<>(modelNumbers.size());

        QFilter qfModel = new QFilter("model.number", "in", modelNumbers);
        QFilter qfStatus = new QFilter("status", "=", "1");
        QFilter qfType = new QFilter("templatetype", "in",
                TemplateTypeEnum.getCommonTemplateType());

        DynamicObject[] tmplDyns = BusinessDataServiceHelper.load("bcm_templateentity",
                "number,name,model.number", new QFilter[]{qfModel, qfStatus, qfType});
        Arrays.stream(tmplDyns).forEach(tmpl -> {
            // For the first template of a model, getOrDefault returns a fresh map, and the put
            // below stores it. Later templates of that model extend the same map. Example:
            // templates T1 and T2 of model M give {M={T1=name1, T2=name2}}.
            Map<String, String> map = (Map<String, String>) result.getOrDefault(tmpl.getString("model.number"),
                    new HashMap<>());
            map.put(tmpl.getString("number"), tmpl.getString("name"));
            result.put(tmpl.getString("model.number"), map);
        });

        return result;
    }
}
