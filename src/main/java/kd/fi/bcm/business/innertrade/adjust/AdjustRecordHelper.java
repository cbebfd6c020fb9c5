package kd.fi.bcm.business.innertrade.adjust;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.adjust.util.AdjustOperationHelper;
import kd.fi.bcm.business.check.helper.CheckRecordHelper;
import kd.fi.bcm.business.innertrade.model.IntrField;
import kd.fi.bcm.business.innertrade.model.IntrMergeParam;
import kd.fi.bcm.business.innertrade.model.IntrRow;
import kd.fi.bcm.business.innertrade.model.IntrTable;
import kd.fi.bcm.business.innertrade.report.IntrReportHelper;
import kd.fi.bcm.business.innertrade.report.QueryIntrDataHelper;
import kd.fi.bcm.common.IntrConstant;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ElimRptAdjSourceTypeEnum;
import kd.fi.bcm.common.util.GlobalIdUtil;

public class AdjustRecordHelper {

    /** The business type field of the trade rows, which an entry setting is chosen by. */
    private static final String FIELD_BUSINESS_TYPE = "INTR_001";
    /** The balancing amount of an entry setting row. */
    private static final String BALANCE = "Bn()";

    /**
     * Generates the elimination entries of an inner-trade report (model, template, scenario, year, period, currency,
     * org) by the entry settings (bcm_adjsetting) of its template under the chosen processes: for each stored trade row
     * and each setting of the row's business type, an entry (bcm_rptadjust, temporarily saved, source AUTO, kept by its
     * setting as checkrecord) of the report's organisation whose data rows take the setting rows' accounts and members,
     * the seller's (1) or buyer's (2) organisation and counterparty, and as debit or credit the row's value of the
     * extended field the setting row names, the balance row (Bn()) what balances the others. The entries generated
     * before for the same settings, organisation and period are replaced; the trade rows are marked as generated
     * (process ADJ, audit trail EntityInput, their entry) and linked to their entries (bcm_linkadjust_mapping, as the
     * report's link to its entries reads them). Returns "code" ("0" success) and "message".
     */
    public static Map<String, String> generateAdjustInfo(long modelId, long templateId, long scenarioId, long yearId, long periodId,
            long currencyId, long entityId, List<Long> processIds) {
        String modelNumber = MemberReader.findModelNumberById(modelId);
        DynamicObject[] settings = BusinessDataServiceHelper.load("bcm_adjsetting", "*", new QFilter[]{
                new QFilter("templateid", "=", templateId), new QFilter("process", "in", processIds)}, "number");
        if (settings.length == 0) {
            return result("1", ResManager.loadKDString("所选过程没有分录设置，未生成分录。", "AdjustRecordHelper_1", "fi-bcm-business", new Object[0]));
        }
        IntrMergeParam param = reportParam(modelId, modelNumber, templateId, scenarioId, yearId, periodId, currencyId, entityId);
        IntrTable table = QueryIntrDataHelper.queryIntrDataConvertName(param);
        if (table.getRows().isEmpty()) {
            return result("1", ResManager.loadKDString("底稿没有交易数据，未生成分录。", "AdjustRecordHelper_2", "fi-bcm-business", new Object[0]));
        }
        List<Object> settingIds = new ArrayList<>(settings.length);
        for (DynamicObject setting : settings) {
            settingIds.add(setting.getLong("id"));
        }
        deleteGenerated(modelId, scenarioId, yearId, periodId, entityId, settingIds, param);
        List<DynamicObject> entries = new ArrayList<>(8);
        List<DynamicObject> rows = new ArrayList<>(32);
        Map<Integer, Long> adjustByRow = new LinkedHashMap<>(16);
        Map<Long, List<Long>> othersByFirst = new LinkedHashMap<>(16);
        for (IntrRow tradeRow : table.getRows()) {
            Object businessType = tradeRow.getData().get(FIELD_BUSINESS_TYPE);
            for (DynamicObject setting : settings) {
                if (businessType == null || !businessType.toString().equals(setting.getString("businesstype"))) {
                    continue;
                }
                String processNumber = setting.getDynamicObject("process") == null ? null
                        : setting.getDynamicObject("process").getString("number");
                DynamicObject entry = newEntry(modelId, scenarioId, yearId, periodId, entityId, setting, processNumber, tradeRow);
                List<DynamicObject> entryRows = entryRows(modelId, modelNumber, param, setting, entry, processNumber, table, tradeRow);
                if (!entryRows.isEmpty()) {
                    entries.add(entry);
                    rows.addAll(entryRows);
                    Long first = adjustByRow.putIfAbsent(tradeRow.getRowNumber(), entry.getLong("id"));
                    if (first != null) {
                        othersByFirst.computeIfAbsent(first, k -> new ArrayList<>(2)).add(entry.getLong("id"));
                    }
                }
            }
        }
        if (entries.isEmpty()) {
            return result("1", ResManager.loadKDString("交易数据没有可生成的分录，未生成分录。", "AdjustRecordHelper_3", "fi-bcm-business", new Object[0]));
        }
        kd.bos.dataentity.entity.DynamicObjectCollection dataRows = new kd.bos.dataentity.entity.DynamicObjectCollection(
                rows.get(0).getDynamicObjectType(), null);
        dataRows.addAll(rows);
        CheckRecordHelper.resetAdjustBalance(modelId, new ArrayList<>(entries), dataRows);
        SaveServiceHelper.save(entries.toArray(new DynamicObject[0]));
        SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
        Map<Long, Long> markedRows = QueryIntrDataHelper.markAdjusted(param, adjustByRow, "ADJ", "EntityInput");
        saveLinks(modelId, param, markedRows);
        List<Map<Long, Long>> moreLinks = new ArrayList<>(2);
        for (Map.Entry<Long, Long> e : markedRows.entrySet()) {
            List<Long> others = othersByFirst.getOrDefault(e.getValue(), new ArrayList<>(0));
            for (int i = 0; i < others.size(); i++) {
                if (moreLinks.size() <= i) {
                    moreLinks.add(new LinkedHashMap<>(16));
                }
                moreLinks.get(i).put(e.getKey(), others.get(i));
            }
        }
        for (Map<Long, Long> links : moreLinks) {
            saveLinks(modelId, param, links);
        }
        return result("0", String.format(ResManager.loadKDString("生成分录成功，共%s张。", "AdjustRecordHelper_4", "fi-bcm-business", new Object[0]),
                entries.size()));
    }

    private static Map<String, String> result(String code, String message) {
        Map<String, String> result = new java.util.HashMap<>(2);
        result.put("code", code);
        result.put("message", message);
        return result;
    }

    /** The report's parameters as its trade rows are kept: the model, template, org and members by id and number. */
    private static IntrMergeParam reportParam(long modelId, String modelNumber, long templateId, long scenarioId, long yearId, long periodId,
            long currencyId, long entityId) {
        IDNumberTreeNode org = MemberReader.findEntityMemberById(modelId, entityId);
        DynamicObject currency = IntrReportHelper.getCurrencyDyn(modelId, currencyId);
        return new IntrMergeParam(Pair.onePair(modelId, MemberReader.findModelSNumberById(modelId)), templateId,
                Tuple.create(org.getId(), org.getNumber(), org.getLongNumber()),
                Pair.onePair(scenarioId, MemberReader.findScenaMemberById(modelNumber, scenarioId).getNumber()),
                Pair.onePair(yearId, MemberReader.findFyMemberById(modelNumber, yearId).getNumber()),
                Pair.onePair(periodId, MemberReader.findPeriodMemberById(modelNumber, periodId).getNumber()),
                Pair.onePair(currencyId, currency == null ? null : currency.getString("number")));
    }

    /** The entry of a setting for one trade row: the report's organisation, the setting's name and catalog, seller->buyer. */
    private static DynamicObject newEntry(long modelId, long scenarioId, long yearId, long periodId, long entityId, DynamicObject setting,
            String processNumber, IntrRow tradeRow) {
        DynamicObject entry = AdjustOperationHelper.newTempSavedAdjustment(modelId, scenarioId, yearId, periodId, entityId, processNumber,
                ElimRptAdjSourceTypeEnum.AUTO);
        entry.set("name", setting.getString("name"));
        entry.set("description", tradeRow.getData().get(IntrConstant.FIELD_ORG_NUMBER) + "->" + tradeRow.getData().get(IntrConstant.FIELD_IC_NUMBER));
        entry.set("adjustcatalog", setting.get("adjustcatalog"));
        entry.set("journaltype", setting.get("journaltype"));
        entry.set("checkrecord", setting.getLong("id"));
        AdjustOperationHelper.stampNewAdjustment(entry);
        return entry;
    }

    /**
     * The data rows of the entry, one a setting row with an amount, in one group: the row's organisation the seller
     * (entity 1: the trade row's seller field) or the buyer (2: its buyer field), its counterparty the intercompany member
     * of the seller (opcompany 1) or the buyer (2), none for 0.
     */
    private static List<DynamicObject> entryRows(long modelId, String modelNumber, IntrMergeParam param, DynamicObject setting,
            DynamicObject entry, String processNumber, IntrTable table, IntrRow tradeRow) {
        List<DynamicObject> rows = new ArrayList<>(8);
        DynamicObject balanceRow = null;
        BigDecimal balance = BigDecimal.ZERO;
        Object seller = tradeRow.getData().get(IntrConstant.FIELD_ORG_NUMBER);
        Object buyer = tradeRow.getData().get(IntrConstant.FIELD_IC_NUMBER);
        for (DynamicObject settingRow : setting.getDynamicObjectCollection("entryentity")) {
            String debit = settingRow.getString("debit");
            String credit = settingRow.getString("credit");
            boolean isBalance = BALANCE.equals(debit) || BALANCE.equals(credit);
            boolean debitSide = debit != null && !debit.trim().isEmpty();
            BigDecimal amount = isBalance ? BigDecimal.ZERO : amountOf(table, tradeRow, debitSide ? debit : credit);
            if (!isBalance && amount.signum() == 0) {
                continue;
            }
            DynamicObject row = BusinessDataServiceHelper.newDynamicObject("bcm_rptadjustdata");
            row.set("id", GlobalIdUtil.genGlobalLongId());
            row.set("model", modelId);
            row.set("adjust", entry.getLong("id"));
            row.set("scenario", param.getScenario().p1);
            row.set("year", param.getYear().p1);
            row.set("period", param.getPeriod().p1);
            row.set("merge", param.getEntity().p1);
            row.set("process", memberId(modelNumber, "Process", processNumber));
            Object org = "2".equals(settingRow.getString("entity")) ? buyer : seller;
            row.set("entity", memberId(modelNumber, "Entity", String.valueOf(org)));
            String opCompany = settingRow.getString("opcompany");
            Object counterparty = "1".equals(opCompany) ? seller : "2".equals(opCompany) ? buyer : null;
            row.set("internalcompany", counterparty == null ? 0L : memberId(modelNumber, "InternalCompany", String.valueOf(counterparty)));
            long accountId = AdjustOperationHelper.memberIdOf(settingRow.get("account"));
            row.set("account", accountId);
            for (String dimension : new String[]{"changetype", "audittrail", "datasort", "multigaap", "mycompany"}) {
                if (settingRow.containsProperty(dimension)) {
                    row.set(dimension, AdjustOperationHelper.memberIdOf(settingRow.get(dimension)));
                }
            }
            for (int i = 1; i <= 6; i++) {
                if (settingRow.containsProperty("dim" + i) && settingRow.get("dim" + i) != null) {
                    row.set("dim" + i, AdjustOperationHelper.memberIdOf(settingRow.get("dim" + i)));
                }
            }
            row.set("groupnum", "G1");
            row.set("entrysource", kd.fi.bcm.common.enums.EntrySourceEnum.MANUAL.getValue());
            row.set("ischanged", "0");
            row.set("isdefaultcurrency", 1);
            if (isBalance) {
                balanceRow = row;
            } else {
                AdjustOperationHelper.setRowAmount(row, accountId, debitSide ? amount : BigDecimal.ZERO, debitSide ? BigDecimal.ZERO : amount);
                balance = balance.add(debitSide ? amount : amount.negate());
            }
            rows.add(row);
        }
        return AdjustOperationHelper.closeDataRows(modelNumber, processNumber, rows, balanceRow, balance);
    }

    /** The trade row's value of the extended field (its id) a setting row names; 0 when the row has none. */
    private static BigDecimal amountOf(IntrTable table, IntrRow tradeRow, String extFieldId) {
        for (IntrField field : table.getHead()) {
            if (field.getId() != null && String.valueOf(field.getId()).equals(extFieldId.trim())) {
                Object value = tradeRow.getData().get(field.getNumber());
                return value == null || value.toString().trim().isEmpty() ? BigDecimal.ZERO : new BigDecimal(value.toString().trim());
            }
        }
        return BigDecimal.ZERO;
    }

    private static long memberId(String modelNumber, String dimension, String number) {
        IDNumberTreeNode node = number == null ? null : MemberReader.findMemberByNumber(modelNumber, dimension, number);
        return node == null || node == IDNumberTreeNode.NotFoundTreeNode ? 0L : node.getId();
    }

    /** Links each trade row (extended data id) to the entry made of it, as inner-trade extended data. */
    private static void saveLinks(long modelId, IntrMergeParam param, Map<Long, Long> adjustIdByStoredRow) {
        List<DynamicObject> links = new ArrayList<>(adjustIdByStoredRow.size());
        for (Map.Entry<Long, Long> e : adjustIdByStoredRow.entrySet()) {
            DynamicObject link = BusinessDataServiceHelper.newDynamicObject("bcm_linkadjust_mapping");
            link.set("model", modelId);
            link.set("scenario", param.getScenario().p1);
            link.set("year", param.getYear().p1);
            link.set("period", param.getPeriod().p1);
            link.set("biztype", kd.fi.bcm.common.enums.adjust.LinkAdjustMappingEnum.INTER_TRADE_EXTDATA.getBizType());
            link.set("elim", e.getValue());
            link.set("linkid", e.getKey());
            links.add(link);
        }
        SaveServiceHelper.save(links.toArray(new DynamicObject[0]));
    }

    /**
     * Deletes the entries (with their data rows and links) generated before from the settings for the organisation and period,
     * and takes their marks off the report's trade rows.
     */
    private static void deleteGenerated(long modelId, long scenarioId, long yearId, long periodId, long entityId, List<Object> settingIds,
            IntrMergeParam param) {
        List<Object> earlier = new ArrayList<>(8);
        for (DynamicObject entry : QueryServiceHelper.query("bcm_rptadjust", "id", new QFilter[]{new QFilter("model", "=", modelId),
                new QFilter("scenario", "=", scenarioId), new QFilter("year", "=", yearId), new QFilter("period", "=", periodId),
                new QFilter("entity", "=", entityId), new QFilter("checkrecord", "in", settingIds),
                new QFilter("sourcetype", "=", String.valueOf(ElimRptAdjSourceTypeEnum.AUTO.getValue()))})) {
            earlier.add(entry.getLong("id"));
        }
        if (!earlier.isEmpty()) {
            QueryIntrDataHelper.unmarkAdjusted(param, earlier);
            DeleteServiceHelper.delete("bcm_linkadjust_mapping", new QFilter("elim", "in", earlier).toArray());
            DeleteServiceHelper.delete("bcm_rptadjustdata", new QFilter("adjust", "in", earlier).toArray());
            DeleteServiceHelper.delete("bcm_rptadjust", new QFilter("id", "in", earlier).toArray());
        }
    }

}
