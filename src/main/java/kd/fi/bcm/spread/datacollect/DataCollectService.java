package kd.fi.bcm.spread.datacollect;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.business.serviceHelper.TreeStructureServiceHelper;
import kd.fi.bcm.business.template.TemplateSortUtil;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DataCollectRecordEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;

/**
 * Runs the formula collection of many organisations and templates: each organisation's templates (in
 * the templates' execution order when the context sorts) are collected for the context's scenario,
 * year and period; a template already collected is collected again only when the context collects
 * again or the user chose it. A run with a group keeps its record (bcm_collectrecord), its remainder counted down as each
 * organisation's reports are collected.
 */
public class DataCollectService implements Serializable {

    private static final long serialVersionUID = 1L;

    private final DCContext context;
    /** Formulas calculated, failed and ended with a tip, over all organisations. */
    private int successSum;
    private int failSum;
    private int tipSum;

    public DataCollectService(kd.fi.bcm.spread.datacollect.DCContext context) {
        this.context = context;
    }

    public DataCollectService() {
        this(null);
    }

    @SuppressWarnings("unchecked")
    public void excute() {
        if (context.getOrgTemplates() == null) {
            return;
        }
        SimpleItem model = context.getModel();
        Map<Long, Collection<Long>> orgTemplates = context.getOrgTemplates().asMap();
        List<OrgDCContext> orgContexts = new ArrayList<>(orgTemplates.size());
        for (Map.Entry<Long, Collection<Long>> e : orgTemplates.entrySet()) {
            Long orgId = e.getKey();
            IDNumberTreeNode org = MemberReader.findEntityMemberById(model.getNumber(), orgId);
            OrgDCContext orgContext = new OrgDCContext(model, context.getScenario(), context.getFy(), context.getPeriod(),
                SimpleItem.newOne(orgId, org.getNumber()));
            orgContext.setBaseOrgId(TreeStructureServiceHelper.getEntityBaseMemberId(orgId));
            List<Long> templateIds = new ArrayList<>();
            Map<Long, Map<String, String>> comMemMaps = new HashMap<>();
            for (Long templateId : templateIds(e.getValue())) {
                if (!context.isReCollect() && !chosen(orgId, templateId) && collected(orgContext.getBaseOrgId(), templateId)) {
                    continue;
                }
                templateIds.add(templateId);
                Map<String, String> members = new HashMap<>();
                members.put(DimTypesEnum.ENTITY.getNumber(), org.getNumber());
                members.put(DimTypesEnum.SCENARIO.getNumber(), context.getScenario().getNumber());
                members.put(DimTypesEnum.YEAR.getNumber(), context.getFy().getNumber());
                members.put(DimTypesEnum.PERIOD.getNumber(), context.getPeriod().getNumber());
                comMemMaps.put(templateId, members);
            }
            orgContext.setAllExcuteTempIds(templateIds);
            orgContext.setComMemMaps(comMemMaps);
            orgContext.setGroup(context.getGroup() == null ? 0L : context.getGroup());
            orgContexts.add(orgContext);
        }
        DynamicObject record = context.getGroup() == null ? null : newRecord(orgContexts);
        for (OrgDCContext orgContext : orgContexts) {
            new OrgDataCollectService(orgContext).excute();
            successSum += orgContext.getSuccessacctSum();
            failSum += orgContext.getFailacctSum();
            tipSum += orgContext.getTipLogSum();
            if (record != null) {
                record.set("remainder", record.getInt("remainder") - orgContext.getAllExcuteTempIds().size());
                record.set("endtime", record.getInt("remainder") == 0 ? new Date() : null);
                SaveServiceHelper.save(new DynamicObject[] {record});
            }
        }
    }

    /**
     * The run's record (bcm_collectrecord, under the context's group as its id): the reports it collects (count) and those
     * still to collect (remainder), its start and its user, which the collection progress page lists.
     */
    private DynamicObject newRecord(List<OrgDCContext> orgContexts) {
        int count = 0;
        for (OrgDCContext orgContext : orgContexts) {
            count += orgContext.getAllExcuteTempIds().size();
        }
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject("bcm_collectrecord");
        record.set("id", context.getGroup());
        record.set("group", context.getGroup());
        record.set("model", context.getModel().getId());
        record.set("scenario", context.getScenario().getId());
        record.set("year", context.getFy().getId());
        record.set("period", context.getPeriod().getId());
        record.set("count", count);
        record.set("remainder", count);
        record.set("createtime", new Date());
        record.set("creator", RequestContext.get().getCurrUserId());
        SaveServiceHelper.save(new DynamicObject[] {record});
        return record;
    }

    /** "success!fail!tip" of the run. */
    public String getCounts() {
        return successSum + "!" + failSum + "!" + tipSum;
    }

    /** The templates, in their execution order when the context sorts (those the order does not name after those it does). */
    private List<Long> templateIds(Collection<Long> templateIds) {
        List<Long> ids = new ArrayList<>(templateIds);
        if (!context.isSort()) {
            return ids;
        }
        List<Long> sorted = new ArrayList<>();
        for (String id : TemplateSortUtil.sort(context.getModel().getId(), context.getFy().getId(), context.getPeriod().getId(), ids)) {
            sorted.add(Long.valueOf(id));
        }
        ids.removeAll(sorted);
        sorted.addAll(ids);
        return sorted;
    }

    private boolean chosen(Long orgId, Long templateId) {
        return context.getRealSelectRow() != null && context.getRealSelectRow().containsEntry(orgId, templateId);
    }

    /** Whether the template was already collected for the organisation in the context's scenario, year and period. */
    private boolean collected(long baseOrgId, Long templateId) {
        return QueryServiceHelper.exists("bcm_datacollect", new QFilter[] {new QFilter("model", "=", context.getModel().getId()),
            new QFilter("scenario", "=", context.getScenario().getId()), new QFilter("fy", "=", context.getFy().getId()),
            new QFilter("period", "=", context.getPeriod().getId()), new QFilter("org", "=", baseOrgId),
            new QFilter("template", "=", templateId), new QFilter("collectstatus", "=", String.valueOf(DataCollectRecordEnum.EXECUTED.index))});
    }
}
