package kd.fi.bcm.business.innertrade.report;

import com.google.common.collect.Multimap;
import java.util.List;
import java.util.Map;
import kd.fi.bcm.business.innertrade.model.IntrTplDimScope;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.cache.IDNumberTreeNode;

import java.util.HashSet;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.bcm.business.innertrade.model.IntrMergeParam;
import kd.fi.bcm.business.innertrade.model.IntrReportData;

public class IntrReportHelper {

    /**
     * The model dimension a dimension field of an inner-trade template refers to: the seller's the Entity, the
     * buyer's the InternalCompany; other dimension fields are numbered after their dimension.
     */
    public static String getDimNumber(String fieldNumber) {
        return kd.fi.bcm.common.IntrConstant.FIELD_ORG_NUMBER.equals(fieldNumber) ? "Entity"
                : kd.fi.bcm.common.IntrConstant.FIELD_IC_NUMBER.equals(fieldNumber) ? "InternalCompany" : fieldNumber;
    }

    /**
     * The currency the data of an org is kept in: for the relative currencies EC and DC the org's
     * own currency, otherwise the given one; as (currency id, currency number).
     */
    public static kd.fi.bcm.common.Pair<Long, String> getRealCurrencyId(Long modelId, Long entityId, Long yearId, Long periodId, Long currencyId) {
        DynamicObject cur = getCurrencyDyn(modelId, currencyId);
        String number = cur == null ? null : cur.getString("number");
        if ("EC".equalsIgnoreCase(number) || "DC".equalsIgnoreCase(number)) {
            kd.fi.bcm.common.cache.IDNumberTreeNode org = kd.fi.bcm.common.cache.MemberReader.findEntityMemberById(modelId, entityId);
            String own = org == null ? null : org.getCurrency();
            if (own != null) {
                DynamicObject real = kd.bos.servicehelper.QueryServiceHelper.queryOne("bcm_currencymembertree", "id,number",
                        new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("model", "=", modelId),
                                new kd.bos.orm.query.QFilter("number", "=", own)});
                if (real != null) {
                    return kd.fi.bcm.common.Pair.onePair(real.getLong("id"), real.getString("number"));
                }
            }
        }
        return kd.fi.bcm.common.Pair.onePair(currencyId, number);
    }

    /** The currency member (bcm_currencymembertree: id, number, name) with the id. */
    public static DynamicObject getCurrencyDyn(Long modelId, Long currencyId) {
        return kd.bos.servicehelper.QueryServiceHelper.queryOne("bcm_currencymembertree", "id,number,name",
                new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("id", "=", currencyId)});
    }

    private static final String REPORT = "bcm_intrreportentity";

    private static kd.bos.orm.query.QFilter[] reportFilter(Long modelId, Long templateId, Long entityId, Long scenarioId, Long yearId, Long periodId, Long currencyId) {
        java.util.List<kd.bos.orm.query.QFilter> f = new java.util.ArrayList<>();
        f.add(new kd.bos.orm.query.QFilter("model", "=", modelId));
        f.add(new kd.bos.orm.query.QFilter("papertemplate", "=", templateId));
        f.add(new kd.bos.orm.query.QFilter("entity", "=", entityId));
        f.add(new kd.bos.orm.query.QFilter("scenario", "=", scenarioId));
        f.add(new kd.bos.orm.query.QFilter("year", "=", yearId));
        f.add(new kd.bos.orm.query.QFilter("period", "=", periodId));
        if (currencyId != null) {
            // a report is kept under the currency its org's data is in (its own for DC and EC)
            f.add(new kd.bos.orm.query.QFilter("currency", "=", getRealCurrencyId(modelId, entityId, yearId, periodId, currencyId).p1));
        }
        return f.toArray(new kd.bos.orm.query.QFilter[0]);
    }

    /** The inner-trade report of the template for the org, scenario, year, period and currency, with its spread (id, reportstatus, spreadjson, data); null when none. */
    public static DynamicObject getReportInfo(Long modelId, Long templateId, Long entityId, Long scenarioId, Long yearId, Long periodId, Long currencyId) {
        return kd.bos.servicehelper.QueryServiceHelper.queryOne(REPORT, "id,reportstatus,spreadjson,data,modifier.id,modifytime",
                reportFilter(modelId, templateId, entityId, scenarioId, yearId, periodId, currencyId));
    }

    /**
     * Saves the report record (bcm_intrreportentity) with its spread: the given report, else the
     * one stored for the same template, org, scenario, year, period and currency, else a new one
     * (status EDITING), and the report's trade rows (its table) in the extended data storage. Returns its id.
     */
    public static Long saveReport(IntrReportData d) {
        DynamicObject rpt = null;
        if (d.getReportId() != null && d.getReportId() != 0L) {
            rpt = kd.bos.servicehelper.BusinessDataServiceHelper.loadSingle(d.getReportId(), REPORT);
        }
        Long modelId = d.getModel() == null ? null : d.getModel().p1;
        Long entityId = d.getEntity() == null ? null : d.getEntity().p1;
        Long scenarioId = d.getScenario() == null ? null : d.getScenario().p1;
        Long yearId = d.getYear() == null ? null : d.getYear().p1;
        Long periodId = d.getPeriod() == null ? null : d.getPeriod().p1;
        Long currencyId = d.getCurrency() == null ? null : getRealCurrencyId(modelId, entityId, yearId, periodId, d.getCurrency().p1).p1;
        if (rpt == null) {
            DynamicObject found = kd.bos.servicehelper.QueryServiceHelper.queryOne(REPORT, "id",
                    reportFilter(modelId, d.getTemplateId(), entityId, scenarioId, yearId, periodId, currencyId));
            if (found != null) {
                rpt = kd.bos.servicehelper.BusinessDataServiceHelper.loadSingle(found.getLong("id"), REPORT);
            }
        }
        if (rpt == null) {
            rpt = kd.bos.servicehelper.BusinessDataServiceHelper.newDynamicObject(REPORT);
            rpt.set("id", kd.fi.bcm.common.util.GlobalIdUtil.genGlobalLongId());
            rpt.set("model", modelId);
            rpt.set("papertemplate", d.getTemplateId());
            rpt.set("entity", entityId);
            rpt.set("scenario", scenarioId);
            rpt.set("year", yearId);
            rpt.set("period", periodId);
            rpt.set("currency", currencyId);
            rpt.set("reportstatus", kd.fi.bcm.common.enums.innertrade.IntrReportStatusEnum.EDITING.value);
        }
        rpt.set("spreadjson", d.getSpreadJson());
        rpt.set("data", d.getSpreadManager());
        if (rpt.getDataEntityType().getProperty("modifier") != null) {
            rpt.set("modifier", d.getActionUserId());
        }
        if (rpt.getDataEntityType().getProperty("modifytime") != null) {
            rpt.set("modifytime", new java.util.Date());
        }
        kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[]{rpt});
        if (d.getTable() != null) {
            QueryIntrDataHelper.saveIntrData(new IntrMergeParam(d.getModel(), d.getTemplateId(), d.getEntity(), d.getScenario(), d.getYear(),
                    d.getPeriod(), d.getCurrency()), d.getTable());
        }
        return rpt.getLong("id");
    }

    /**
     * Resets the report of the parameters: deletes its stored trade rows and clears the spread kept on
     * its report record (bcm_intrreportentity), so it is laid out from the template again.
     */
    public static void resetTable(IntrMergeParam intrMergeParam) {
        QueryIntrDataHelper.deleteIntrData(intrMergeParam);
        DynamicObject found = kd.bos.servicehelper.QueryServiceHelper.queryOne(REPORT, "id", reportFilter(
                intrMergeParam.getModel() == null ? null : intrMergeParam.getModel().p1, intrMergeParam.getTemplateId(),
                intrMergeParam.getEntity() == null ? null : intrMergeParam.getEntity().p1,
                intrMergeParam.getScenario() == null ? null : intrMergeParam.getScenario().p1,
                intrMergeParam.getYear() == null ? null : intrMergeParam.getYear().p1,
                intrMergeParam.getPeriod() == null ? null : intrMergeParam.getPeriod().p1,
                intrMergeParam.getCurrency() == null ? null : intrMergeParam.getCurrency().p1));
        if (found == null) {
            return;
        }
        DynamicObject rpt = kd.bos.servicehelper.BusinessDataServiceHelper.loadSingle(found.getLong("id"), REPORT);
        rpt.set("spreadjson", null);
        rpt.set("data", null);
        kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[]{rpt});
    }

    /** The reports (id, entity, papertemplate, reportstatus) filled for the orgs and templates in the scenario, years and periods. */
    public static DynamicObjectCollection getFillReocrd(long modelId, Long scenarioId, java.util.Set<Long> yearIds, java.util.Set<Long> periodIds,
            java.util.Set<Long> orgIds, java.util.Set<Long> templateIds) {
        return kd.bos.servicehelper.QueryServiceHelper.query(REPORT, "id,entity,papertemplate,reportstatus", new kd.bos.orm.query.QFilter[]{
                new kd.bos.orm.query.QFilter("model", "=", modelId), new kd.bos.orm.query.QFilter("scenario", "=", scenarioId), new kd.bos.orm.query.QFilter("year", "in", yearIds),
                new kd.bos.orm.query.QFilter("period", "in", periodIds), new kd.bos.orm.query.QFilter("entity", "in", orgIds), new kd.bos.orm.query.QFilter("papertemplate", "in", templateIds)});
    }

    /** Sets the report's status, recording who changed it and when. */
    public static void updateStatus(long userId, Long reportId, String status) {
        DynamicObject rpt = kd.bos.servicehelper.BusinessDataServiceHelper.loadSingle(reportId, REPORT);
        if (rpt == null) {
            return;
        }
        rpt.set("reportstatus", status);
        if (rpt.getDataEntityType().getProperty("modifier") != null) {
            rpt.set("modifier", userId);
        }
        if (rpt.getDataEntityType().getProperty("modifytime") != null) {
            rpt.set("modifytime", new java.util.Date());
        }
        kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[]{rpt});
    }

    /**
     * The orgs that may trade with the report's org: the model's leaf org members (no shared copies,
     * not the org itself) whose number or name contains the search text (all when it is blank), by number.
     */
    public static List<IDNumberTreeNode> getSellerBuyerEntity(long modelId, Tuple<Long,String,String> tuple, SimpleItem simpleItem, SimpleItem simpleItem2, SimpleItem simpleItem3, String searchText) {
        kd.bos.orm.query.QFilter filter = new kd.bos.orm.query.QFilter("model", "=", modelId);
        filter.and(new kd.bos.orm.query.QFilter("isleaf", "=", "1"));
        filter.and(new kd.bos.orm.query.QFilter("storagetype", "!=", kd.fi.bcm.common.enums.StorageTypeEnum.SHARE.index));
        if (tuple != null && tuple.p2 != null) {
            filter.and(new kd.bos.orm.query.QFilter("number", "!=", tuple.p2));
        }
        if (searchText != null && !searchText.trim().isEmpty()) {
            filter.and(new kd.bos.orm.query.QFilter("number", "like", "%" + searchText.trim() + "%")
                    .or(new kd.bos.orm.query.QFilter("name", "like", "%" + searchText.trim() + "%")));
        }
        List<IDNumberTreeNode> nodes = new java.util.ArrayList<>(16);
        Set<String> seen = new HashSet<>(16);
        for (DynamicObject row : kd.bos.servicehelper.QueryServiceHelper.query("bcm_entitymembertree", "id,number",
                new kd.bos.orm.query.QFilter[]{filter}, "number")) {
            if (!seen.add(row.getString("number"))) {
                continue;
            }
            IDNumberTreeNode node = kd.fi.bcm.common.cache.MemberReader.findEntityMemberById(modelId, row.getLong("id"));
            if (node != null) {
                nodes.add(node);
            }
        }
        return nodes;
    }

    /**
     * Whether the member lies in the template's range for the dimension (by number): any member
     * when the template sets no range (or an empty one), else one of the range's members.
     */
    public static boolean validataDimScope(Map<String,IntrTplDimScope> dimScopeMap, String dimNumber, IDNumberTreeNode node) {
        IntrTplDimScope scope = dimScopeMap == null ? null : dimScopeMap.get(dimNumber);
        if (scope == null || scope.getMemberIds().isEmpty()) {
            return true;
        }
        return node != null && scope.getMemberIds().contains(node.getId());
    }

    /** The report of the template for the org, scenario, year and period (any currency): id and last modifier; null when none. */
    public static DynamicObject getExtReport(long modelId, long templateId, Long entityId, long scenarioId, long yearId, long periodId) {
        return kd.bos.servicehelper.QueryServiceHelper.queryOne(REPORT, "id,modifier.id,reportstatus",
                reportFilter(modelId, templateId, entityId, scenarioId, yearId, periodId, null));
    }

    /** The number of the extended field group of the model's extended data model (by number); null when unknown. */
    public static Object getGroupNumByModelNum(long id, String extModelNum) {
        DynamicObject model = kd.bos.servicehelper.QueryServiceHelper.queryOne("bcm_extendsmodel", "extendsgroup.number",
                new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("model", "=", id),
                        new kd.bos.orm.query.QFilter("number", "=", extModelNum)});
        return model == null ? null : model.getString("extendsgroup.number");
    }

    /**
     * Copies the own-currency reports of the orgs from the source year and period (srcYearId, srcPeriodId) to the
     * target scenario, year and period (scenarioId, yearId, periodId): for each (source template version,
     * target template) and org, the report's spread (bcm_intrreportentity) and its stored trade rows.
     * Orgs without a source report are skipped.
     */
    public static void copyRptData(long modelId, long userId, Long scenarioId, Long yearId, Long periodId, Long srcYearId, Long srcPeriodId, Multimap<Pair<Long,Long>,IDNumberTreeNode> templateOrgs) {
        String modelNumber = kd.fi.bcm.common.cache.MemberReader.findModelNumberById(modelId);
        String modelShowNumber = kd.fi.bcm.common.cache.MemberReader.findModelSNumberById(modelId);
        IDNumberTreeNode scenario = kd.fi.bcm.common.cache.MemberReader.findScenaMemberById(modelId, scenarioId);
        IDNumberTreeNode tarYear = kd.fi.bcm.common.cache.MemberReader.findFyMemberById(modelId, yearId);
        IDNumberTreeNode tarPeriod = kd.fi.bcm.common.cache.MemberReader.findPeriodMemberById(modelId, periodId);
        IDNumberTreeNode srcYear = kd.fi.bcm.common.cache.MemberReader.findFyMemberById(modelId, srcYearId);
        IDNumberTreeNode srcPeriod = kd.fi.bcm.common.cache.MemberReader.findPeriodMemberById(modelId, srcPeriodId);
        for (Map.Entry<Pair<Long, Long>, IDNumberTreeNode> e : templateOrgs.entries()) {
            IDNumberTreeNode org = e.getValue().getBaseTreeNode() == null ? e.getValue() : e.getValue().getBaseTreeNode();
            IDNumberTreeNode currency = kd.fi.bcm.common.cache.MemberReader.findCurrencyMemberByNum(modelNumber, org.getCurrency());
            Long currencyId = currency == null ? null : currency.getId();
            DynamicObject src = getReportInfo(modelId, e.getKey().p1, org.getId(), scenarioId, srcYearId, srcPeriodId, currencyId);
            if (src == null) {
                continue;
            }
            IntrReportData d = new IntrReportData();
            d.setTemplateId(e.getKey().p2);
            d.setSpreadJson(src.getString("spreadjson"));
            d.setSpreadManager(src.getString("data"));
            d.setActionUserId(userId);
            d.setModel(Pair.onePair(modelId, modelShowNumber));
            d.setEntity(Tuple.create(org.getId(), org.getNumber(), org.getLongNumber()));
            d.setScenario(Pair.onePair(scenarioId, scenario == null ? null : scenario.getNumber()));
            d.setYear(Pair.onePair(yearId, tarYear == null ? null : tarYear.getNumber()));
            d.setPeriod(Pair.onePair(periodId, tarPeriod == null ? null : tarPeriod.getNumber()));
            d.setCurrency(Pair.onePair(currencyId, currency == null ? null : currency.getNumber()));
            saveReport(d);
            IntrMergeParam from = new IntrMergeParam(d.getModel(), e.getKey().p1, d.getEntity(), d.getScenario(),
                    Pair.onePair(srcYearId, srcYear == null ? null : srcYear.getNumber()),
                    Pair.onePair(srcPeriodId, srcPeriod == null ? null : srcPeriod.getNumber()), d.getCurrency());
            IntrMergeParam to = new IntrMergeParam(d.getModel(), e.getKey().p2, d.getEntity(), d.getScenario(),
                    d.getYear(), d.getPeriod(), d.getCurrency());
            QueryIntrDataHelper.copyIntrData(from, to);
        }
    }

    /** The report's base data (id, reportstatus, completer, commitor) for the template, org, scenario, year, period and currency; null when none. */
    public static DynamicObject getReportBaseInfo(long modelId, Long templateId, Long entityId, Long scenarioId, Long yearId, Long periodId, Long currencyId) {
        return kd.bos.servicehelper.QueryServiceHelper.queryOne(REPORT, "id,reportstatus,completer,completetime,commitor,committime",
                reportFilter(modelId, templateId, entityId, scenarioId, yearId, periodId, currencyId));
    }

    /** The report with the given fields (id always included) for the template, org, scenario, year, period and currency; null when none. */
    public static DynamicObject getReport(Long modelId, Long templateId, long entityId, long scenarioId, long yearId, long periodId,
            long currencyId, String selectFields) {
        return kd.bos.servicehelper.QueryServiceHelper.queryOne(REPORT, "id," + selectFields,
                reportFilter(modelId, templateId, entityId, scenarioId, yearId, periodId, currencyId));
    }

    /** A member as shown in a cell: its number, its name, or "number name" (the default). */
    public static String getDisplayName(String number, String name, kd.fi.bcm.common.enums.innertrade.IntrDimDisplayModeEnum mode) {
        if (mode == kd.fi.bcm.common.enums.innertrade.IntrDimDisplayModeEnum.NUMBER) {
            return number;
        }
        if (mode == kd.fi.bcm.common.enums.innertrade.IntrDimDisplayModeEnum.NAME) {
            return name;
        }
        return number + " " + name;
    }

}
