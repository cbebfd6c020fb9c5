/*
 * Turns the run's member ids into an integration context, stages the source rows of that context
 * in the scheme's import table, runs the collection, then writes one converted row for each source
 * row that a written cell lists. Each converted row is linked back to its import row through a
 * queue of import ids keyed by the source row's JSON text. Both staging tables are first cleared
 * of the run's execute id. The result map reports success, the number of source rows and one
 * message.
 */
package kd.fi.bcm.business.integration.di.provider;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.integration.di.service.DIDataHandleFactory;
import kd.fi.bcm.business.integration.di.util.DIIntegrationUtil;
import kd.fi.bcm.business.integrationnew.ctx.IntegrateContext;
import kd.fi.bcm.business.integrationnew.servicehelper.IntegrateServiceHelper;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.integration.CollectStatusEnum;

/**
 * Chooses the importer for a data source kind. The import stages the rows the scheme's source system answers
 * for the run in the scheme's import table (its plan, DIDataHandleFactory), then runs the scheme's collection
 * (IntegrateServiceHelper.collect: the rows mapped through the scheme's mappings into the cube, with the run's
 * record and a log row a cell) and stages each source row of a cell written in the converted table, on the
 * cell's members, traced to its import row (fimpid).
 */
public class DIImportDataFactory {

    /**
     * Every data source kind gets the same importer, this method reference, whose signature
     * matches IDIImportDataService.importData.
     */
    public static IDIImportDataService getImportDataService(String issrc) {
        return DIImportDataFactory::importData;
    }

    private static Map<String, Object> importData(Long schemeId, Long executeId, Long modelId, Long scenarioId, Long yearId,
            Long periodId, Long currencyId, Long orgId, String serviceParam) {
        DynamicObject scheme = BusinessDataServiceHelper.loadSingle(schemeId, "bcm_isscheme", "id,number,singlemetric");
        Pair<Long, String> year = member(modelId, "bcm_fymembertree", yearId);
        Pair<Long, String> period = member(modelId, "bcm_periodmembertree", periodId);
        Pair<Long, String> currency;
        // A null or zero currency id falls back to the model's Currency member numbered DC, and
        // the pair then carries that member's own id and number.
        if (currencyId == null || currencyId == 0L) {
            IDNumberTreeNode dc = MemberReader.findMemberByNumber(MemberReader.findModelNumberById(modelId), "Currency", "DC");
            currency = Pair.onePair(dc.getId(), dc.getNumber());
        } else {
            currency = member(modelId, "bcm_currencymembertree", currencyId);
        }
        IntegrateContext ctx = new IntegrateContext(Pair.onePair(modelId, MemberReader.findModelNumberById(modelId)),
                Pair.onePair(schemeId, scheme.getString("number")), currency, member(modelId, "bcm_scenemembertree", scenarioId),
                year, period, member(modelId, "bcm_entitymembertree", orgId), null);
        // tables.p1 tells whether the scheme has staging tables for this year and period;
        // tables.p2 holds the import table and the converted table, in that order. Without them
        // the run throws before anything is deleted or staged.
        Pair<Boolean, Pair<String, String>> tables = DIIntegrationUtil.getLevelTable(schemeId, year.p2, period.p2);
        if (!tables.p1) {
            throw new KDBizException(String.format(kd.bos.dataentity.resource.ResManager.loadKDString("方案“%s”没有导入表。", "DIImportDataFactory_0", "fi-bcm-business"), scheme.getString("number")));
        }
        List<Map<String, Object>> rows = IntegrateServiceHelper.sourceRows(ctx);
        String impTable = tables.p2.p1;
        String cpTable = tables.p2.p2;
        // Clearing the run's earlier rows from both tables first means that rerunning the same
        // execute id replaces its staging rather than adding to it.
        DB.execute(BCMConstant.DBROUTE, "delete from " + impTable + " where fexecuteid = ?", new Object[]{executeId});
        DB.execute(BCMConstant.DBROUTE, "delete from " + cpTable + " where fexecuteid = ?", new Object[]{executeId});
        // The names are lowered so that the contains checks below match the lower-case names
        // DIDataHandleFactory.column produces.
        List<String> impColumns = lower(DB.getColumnNames(BCMConstant.DBROUTE, impTable));
        // There is one queue per distinct row text, so identical source rows each keep their own
        // import id, handed out in staging order when a log names that text.
        Map<String, java.util.Deque<Long>> importIds = new HashMap<>();
        for (Map<String, Object> row : rows) {
            long fid = DB.genGlobalLongId();
            importIds.computeIfAbsent(JSON.toJSONString(row), key -> new java.util.ArrayDeque<>()).add(fid);
            Map<String, Object> staged = stagedRow(fid, executeId);
            for (Map.Entry<String, Object> field : row.entrySet()) {
                String column = DIDataHandleFactory.column(field.getKey());
                // A field is staged only when its name makes a plain identifier column that the
                // import table has, is not already set (fid, fexecuteid, fdatafrom), and has a
                // value. For example, "Amount" = 12.5 goes to famount as BigDecimal 12.5, and any
                // non-number is written as its string.
                if (column != null && impColumns.contains(column) && !staged.containsKey(column) && field.getValue() != null) {
                    staged.put(column, field.getValue() instanceof Number ? new BigDecimal(field.getValue().toString()) : field.getValue().toString());
                }
            }
            insert(impTable, staged);
        }
        // The collection runs only after staging is complete, and its record's collectstatus alone
        // decides success.
        DynamicObject record = IntegrateServiceHelper.collect(ctx);
        boolean success = String.valueOf(CollectStatusEnum.SUCCESS.getValue()).equals(record.getString("collectstatus"));
        // The default message is the numbers of org, year, period and currency separated by
        // spaces, for example "E01 2024 M01 CNY".
        String msg = String.format("%s %s %s %s", ctx.getOrg().p2, year.p2, period.p2, currency.p2);
        List<String> cpColumns = lower(DB.getColumnNames(BCMConstant.DBROUTE, cpTable));
        String metric = DIDataHandleFactory.column(DIDataHandleFactory.metric(scheme));
        for (DynamicObject log : QueryServiceHelper.query(IntegrateServiceHelper.COLLECT_LOG, "dimmembers,datafrom,result,error",
                new QFilter("executerec", "=", record.getPkValue()).toArray())) {
            if (!success) { // its error row; the cell rows of the record's last good run stay beside it
                // A log row without members replaces the message with its error; a later such row
                // overwrites an earlier one, and rows with members leave the message unchanged.
                msg = log.getString("dimmembers") == null ? log.getString("error") : msg;
                continue;
            }
            // Each line of datafrom must be the same JSON text that was used as a key when
            // staging, so that poll hands out the next unused import id for it.
            for (String source : log.getString("datafrom").split("\n")) {
                long fid = DB.genGlobalLongId();
                Map<String, Object> staged = stagedRow(fid, executeId);
                staged.put("fimpid", importIds.get(source).poll());
                staged.put("fidnew", fid);
                for (Map.Entry<String, String> member : IntegrateServiceHelper.parseCell(log.getString("dimmembers")).entrySet()) {
                    // A cell member goes to the target column "f" + dimension number + "_t" only
                    // when the converted table has that column.
                    String column = DIDataHandleFactory.column(member.getKey() + "_t");
                    if (column != null && cpColumns.contains(column)) {
                        staged.put(column, member.getValue());
                    }
                }
                // The amount is read from the source JSON under the metric's plain name and
                // written to the column plus "_s". For example, the metric "amount" is read from
                // the key "amount" and written to famount_s; it is skipped when the metric is no
                // plain identifier.
                Object amount = JSON.parseObject(source).get(DIDataHandleFactory.metric(scheme));
                if (metric != null && cpColumns.contains(metric + "_s") && amount != null) {
                    staged.put(metric + "_s", new BigDecimal(amount.toString()));
                }
                staged.put("fmatchingstatus", "1");
                staged.put("folapstatus", "1");
                insert(cpTable, staged);
            }
        }
        Map<String, Object> result = new HashMap<>(8);
        result.put("success", success);
        // count and import_count both hold the number of source rows, derive_count is always 0,
        // and msg and message carry the same text.
        result.put("count", rows.size());
        result.put("import_count", rows.size());
        result.put("derive_count", 0);
        result.put("msg", msg);
        result.put("message", msg);
        return result;
    }

    /** A staged row of the run: its id, the run's id and the source mark every staging table keeps. */
    private static Map<String, Object> stagedRow(long fid, Long executeId) {
        // Insertion order puts fid, fexecuteid and fdatafrom first in every insert's column list.
        Map<String, Object> staged = new java.util.LinkedHashMap<>();
        staged.put("fid", fid);
        staged.put("fexecuteid", executeId);
        staged.put("fdatafrom", "0");
        return staged;
    }

    /**
     * The method writes one placeholder per entry; the column list and the values both come from
     * the same map in its iteration order, so they line up.
     */
    private static void insert(String table, Map<String, Object> staged) {
        StringBuilder marks = new StringBuilder();
        for (int i = 0; i < staged.size(); i++) {
            marks.append(i == 0 ? "?" : ", ?");
        }
        DB.execute(BCMConstant.DBROUTE, "insert into " + table + " (" + String.join(", ", staged.keySet()) + ") values (" + marks + ")",
                staged.values().toArray());
    }

    private static List<String> lower(List<String> names) {
        List<String> lower = new ArrayList<>(names.size());
        names.forEach(name -> lower.add(name.toLowerCase()));
        return lower;
    }

    /**
     * The id is kept even when no member is found, and the number is then null.
     */
    private static Pair<Long, String> member(Long modelId, String memberEntity, Long memberId) {
        IDNumberTreeNode node = MemberReader.findMemberById(modelId, memberEntity, memberId);
        return Pair.onePair(memberId, node == null ? null : node.getNumber());
    }
}
