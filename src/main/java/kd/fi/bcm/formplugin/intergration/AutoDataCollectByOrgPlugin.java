/*
 * Runs remote data collection, inside the operation's transaction, for the organisations being
 * operated on, using the current calendar month as the period. It finds the model from the first
 * organisation. It then reads the bcm_org_period records, whose JSON org field lists member
 * ranges, to map each organisation number to a configured period. Organisations are grouped by
 * period id, falling back to the current month, and each group goes to excuteDataCollect. A period
 * numbered LastPeriod is replaced by the month before the current one, which may fall in the
 * previous fiscal year.
 */
package kd.fi.bcm.formplugin.intergration;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.permission.cache.MembRangeItem;
import kd.fi.bcm.business.util.TemplateDistributionOrgUtil;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.util.PeriodUtils;
import kd.fi.bcm.formplugin.report.util.DataCollectUtil;
import kd.fi.bcm.spread.common.util.DateTimeUtils;

/**
 * 远程取数控件按组织归集时，取最新的组织期间归集一次
 */
public class AutoDataCollectByOrgPlugin extends AbstractOperationServicePlugIn {

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] dys = e.getDataEntities();
        if (dys.length == 0) {
            return;
        }
        // Only the first entity's id is used to find the model, and that model is then applied to
        // every entity in the batch.
        long orgid = dys[0].getLong("id");
        DynamicObject model = BusinessDataServiceHelper.loadSingleFromCache("bcm_entitymembertree", "model.id,model.number", new QFilter[]{QFilter.of("id = ?", orgid)});
        if (model == null) {
            return;
        }
        long modelId = model.getLong("model.id");
        Date date = TimeServiceHelper.now();
        int year = DateTimeUtils.getYear(date);
        int month = DateTimeUtils.getMonth(date);
        // Month numbers are zero-padded to two digits, so March gives M_M03 and November gives
        // M_M11.
        String periodNum = "M_M" + (month < 10 ? "0" + month : month);
        DynamicObject periodObj = BusinessDataServiceHelper.loadSingleFromCache("bcm_periodmembertree", 
                new QFilter[]{QFilter.of("model = ? and number = ?", modelId, periodNum)});
        if (periodObj == null) {
            // 预设的期间档案没有维护当前的月份就跳过
            return;
        }
        
        Map<String, ArrayList<DynamicObject>> periodDys = new HashMap<>();
        Map<String, String> orgPeriod = new HashMap<>();
        QFilter filter = new QFilter("model", "=", modelId);
        DynamicObject[] orgPeriodMap = BusinessDataServiceHelper.load("bcm_org_period", "org,period", filter.toArray());
        for (DynamicObject entity : orgPeriodMap) {
            String orgList = entity.getString("org");
            if (StringUtils.isEmpty(orgList)) {
                continue;
            }
            // Each list item is a map with id, number, scope and pid. The scope is turned into a
            // RangeEnum, a non-empty pid is passed as true, and matchItems expands the range into
            // member numbers.
            List<?> list = SerializationUtils.fromJsonStringToList(orgList, Map.class);
            String periodId = entity.getString("period.id");
            for (Object item : list) {
                Map<String, String> map = (Map<String, String>) item;
                new MembRangeItem("bcm_entitymembertree", Long.parseLong(map.get("id")),
                                map.get("number"), RangeEnum.getRangeByVal(Integer.parseInt(map.get("scope"))),
                                !StringUtils.isEmpty(map.get("pid")), modelId)
                        .matchItems(m -> {
                            // When an organisation falls in ranges from several records, the
                            // record processed last wins, because put overwrites.
                            orgPeriod.put(m.number, periodId);
                        });
            }
        }
        
        // The branch depends on the number of records loaded. Records whose org field is empty
        // still lead into the else branch, where every entity then falls back to the current
        // month's period id.
        if (orgPeriodMap.length == 0) {
            // 没有维护组织与期间关系
            excuteDataCollect(dys, year, modelId, periodObj);
        } else {
            for (DynamicObject dy : dys) {
                String orgNum = dy.getString("number");
                String periodKey = orgPeriod.get(orgNum);
                if (periodKey != null) {
                    addMutMap(periodDys, periodKey, dy);
                } else {
                    // Organisations without a configured period are grouped under the current
                    // month's period.
                    String periodKeyOrigin = periodObj.getString("id");
                    addMutMap(periodDys, periodKeyOrigin, dy);
                }
            }
            for (Map.Entry<String, ArrayList<DynamicObject>> entry : periodDys.entrySet()) {
                QFilter qf = new QFilter("id", "=", entry.getKey());
                DynamicObject periodNew = BusinessDataServiceHelper.loadSingleFromCache("bcm_periodmembertree", new QFilter[]{qf});
                String currentPeriod = periodNew.getString("number");
                // Any period other than LastPeriod is collected as is, with the current calendar
                // year.
                if (!"LastPeriod".equals(currentPeriod)) {
                    excuteDataCollect(entry.getValue().toArray(new DynamicObject[0]), year, modelId, periodNew);
                    continue;
                }
                // 取当前期间的上一期间及其所在年度
                String[] yearPeriod = PeriodUtils.getLastPeriodIncludeYear(model.getString("model.number"),"FY" + year, periodObj.getString("number"), false);
                periodNew = BusinessDataServiceHelper.loadSingleFromCache("bcm_periodmembertree", new QFilter[]{QFilter.of("model = ? and number = ?", modelId, yearPeriod[1])});
                excuteDataCollect(entry.getValue().toArray(new DynamicObject[0]), Integer.parseInt(yearPeriod[0].substring(2)), modelId, periodNew);
            }
        }

    }

    /**
     * Loads the model, the MRpt scenario and the FY-prefixed year from cache. It then keeps only
     * those template-to-organisation distribution pairs whose organisation is in the given batch.
     * Organisations with no distributed template are left out of the map, and the map is passed
     * with the period to DataCollectUtil.easyBatchExecuteDC.
     */
    private void excuteDataCollect(DynamicObject[] dys, int year, long modelId, DynamicObject periodObj) {
        // 远程取数代码实现
        String yearNum = "FY" + year;
        // 1、模型
        DynamicObject modelObj = BusinessDataServiceHelper.loadSingleFromCache("bcm_model", new QFilter[]{QFilter.of("id = ?", modelId)});
        // 2、情景
        DynamicObject scenarioObj = BusinessDataServiceHelper.loadSingleFromCache("bcm_scenemembertree", new QFilter[]{QFilter.of("model = ? and number = ?", modelId, "MRpt")});
        // 3、年度
        DynamicObject fyObj = BusinessDataServiceHelper.loadSingleFromCache("bcm_fymembertree", new QFilter[]{QFilter.of("model = ? and number = ?", modelId, yearNum)});
        
        // 4、组织和模板关系
        Set<Long> orgids = new HashSet<Long>(16);
        for (DynamicObject dy : dys) {
            orgids.add(dy.getLong("id"));
        }
        Map<Long, Set<Long>> orgMap = TemplateDistributionOrgUtil.getTemplate2OrgMapOfDispense(modelId);
        // A HashMultimap stores each organisation and template pair once, even if the distribution
        // lists it more than once.
        Multimap<Long, Long> organdtmp = HashMultimap.create();
        for (Map.Entry<Long, Set<Long>> entry : orgMap.entrySet()) {
            long templateId = entry.getKey();
            for (long orgId : entry.getValue()) {
                if (orgids.contains(orgId)) {
                    organdtmp.put(orgId, templateId);
                }
            }
        }
        DataCollectUtil.easyBatchExecuteDC(null, organdtmp, null, modelObj, scenarioObj, fyObj, periodObj, true, true, null);

    }

    /**
     * Appends the entity to the list for its period key, creating the list on first use.
     */
    private void addMutMap(Map<String, ArrayList<DynamicObject>> periodDys, String periodKey, DynamicObject dy) {
        if (periodDys.containsKey(periodKey)) {
            periodDys.get(periodKey).add(dy);
        } else {
            ArrayList<DynamicObject> dyFirst = new ArrayList<>();
            dyFirst.add(dy);
            periodDys.put(periodKey, dyFirst);
        }
    }
}
