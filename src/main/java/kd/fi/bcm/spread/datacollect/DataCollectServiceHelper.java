package kd.fi.bcm.spread.datacollect;

import java.io.Serializable;
import java.util.Collection;
import java.util.Map;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.model.DataCollectModel;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;

/**
 * Runs a formula collection described by a collection model, and makes the log rows of a collection
 * (bcm_datacollectlog).
 */
public class DataCollectServiceHelper implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final String LOG = "bcm_datacollectlog";

    /**
     * Collects what the collection model names in its result: "model", "scenario", "fy" and "period"
     * (member ids) and "rows" (organisation id to the ids of its templates), sorted and collected again
     * as the model says; the message gets "success!fail!tip" of the run. A run that fails is logged when
     * logFailure is set, else thrown.
     */
    @SuppressWarnings("unchecked")
    public static void excuteDataCollect(Object message, kd.fi.bcm.business.model.DataCollectModel collectModel, boolean logFailure) {
        Map<String, Object> what = collectModel.getResult();
        Long modelId = (Long) what.get("model");
        String modelNumber = MemberReader.findModelNumberById(modelId);
        IDNumberTreeNode scenario = MemberReader.findMemberById(modelId, "bcm_scenemembertree", (Long) what.get("scenario"));
        IDNumberTreeNode fy = MemberReader.findMemberById(modelId, "bcm_fymembertree", (Long) what.get("fy"));
        IDNumberTreeNode period = MemberReader.findMemberById(modelId, "bcm_periodmembertree", (Long) what.get("period"));
        Multimap<Long, Long> rows = HashMultimap.create();
        ((Map<Long, Collection<Long>>) what.get("rows")).forEach(rows::putAll);
        DCContext context = new DCContext(SimpleItem.newOne(modelId, modelNumber), SimpleItem.newOne(scenario.getId(), scenario.getNumber()),
            SimpleItem.newOne(fy.getId(), fy.getNumber()), SimpleItem.newOne(period.getId(), period.getNumber()), rows);
        context.setSort(collectModel.isSort());
        context.setReCollect(collectModel.isReCollect());
        DataCollectService service = new DataCollectService(context);
        String counts;
        try {
            service.excute();
            counts = service.getCounts();
        } catch (RuntimeException e) {
            if (!logFailure) {
                throw e;
            }
            SaveServiceHelper.save(new DynamicObject[] {getLog(collectModel, kd.fi.bcm.business.util.DataCollectUtil.getErrorMsg(e))});
            counts = "0!1!0";
        }
        if (message instanceof StringBuffer) {
            ((StringBuffer) message).append(counts);
        }
    }

    /** A new error log row of the collection: its model, scenario, year and period (from the model's result), the error, who and when. */
    public static kd.bos.dataentity.entity.DynamicObject getLog(kd.fi.bcm.business.model.DataCollectModel collectModel, String error) {
        Map<String, Object> what = collectModel.getResult();
        return getLog("", 0L, 0L, 1, (Long) what.get("model"), (Long) what.get("period"), (Long) what.get("scenario"), (Long) what.get("fy"), error, "");
    }

    /** A new log row: the cell (dims), template, organisation, type (0 tip, 1 error), members, error and formula (datafrom), who and when. */
    public static kd.bos.dataentity.entity.DynamicObject getLog(String dims, Long templateId, Long orgId, Integer type, Long modelId, Long periodId, Long scenarioId, Long fyId, String error, String formula) {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject(LOG);
        log.set("dims", dims);
        log.set("template", templateId);
        log.set("org", orgId);
        log.set("type", String.valueOf(type));
        log.set("model", modelId);
        log.set("period", periodId);
        log.set("scenario", scenarioId);
        log.set("fy", fyId);
        log.set("error", error);
        log.set("datafrom", formula);
        log.set("collector", RequestContext.get().getUserId());
        log.set("collecttime", TimeServiceHelper.now());
        return log;
    }
}
