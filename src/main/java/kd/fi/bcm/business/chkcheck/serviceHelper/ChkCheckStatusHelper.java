/*
 * Derives check-report statuses for consolidation reports from bcm_chkreport rows, and deletes
 * those rows when reports are cleared. getChkStatusMap queries the model's templates and the
 * period's check reports, and links each report to the templates its formulas name. It folds each
 * report into the map through mergeStatus, and getStatus then reads that map with a NOFORMULA
 * default. resetCheckStatus reads its keys from a calculation context, builds one query per org
 * and deletes every matched row in one call. Context ids pass through idOf, so a missing or
 * unparsable id becomes 0.
 */
package kd.fi.bcm.business.chkcheck.serviceHelper;

import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;
import kd.fi.bcm.common.Pair;

public class ChkCheckStatusHelper {

    public static void dealChkStsAfterChangeReport(long modelId, long scenarioId, long yearId, long periodId, long cslschemeId, DynamicObject[] reports) {
        // Nothing stored to update: report check statuses are read live from bcm_chkreport (getChkStatusMap).
    }

    public static Map<String,Pair<Integer,Integer>> getChkStatusMap(long modelId, Set<Long> orgIds, long yearId, long scenarioId, long periodId, Map<Long,Long> ecCurrencyByOrg, long cslschemeId) {
        // Check-report status per org, template and currency for one model/year/scenario/period
        // (arguments: model, orgs, year, scenario, period, org -> EC currency, scheme). A check
        // report counts for every template its formula refers to (V("@TMP.<number>",...)).
        // Keys: "org|templateId|currencyId", plus "org|templateId|EC" for the org's EC currency.
        // Values: p1 = CheckResultenum index (FAIL when a report did not pass, else SUCCESS),
        // p2 = ChkResultTypeEnum index (UNPASS before FORCEPASS before PASS).
        Map<String, Pair<Integer, Integer>> result = new java.util.HashMap<>(16);
        // An empty or null org set returns the empty map before any query is run.
        if (orgIds == null || orgIds.isEmpty()) {
            return result;
        }
        // Maps each of the model's template numbers to its id; if a number appears twice, the last
        // row read wins.
        java.util.Map<String, Long> tmplNum2Id = new java.util.HashMap<>(16);
        for (DynamicObject t : kd.bos.servicehelper.QueryServiceHelper.query("bcm_templateentity", "id,number",
                new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("model", "=", modelId)})) {
            tmplNum2Id.put(t.getString("number"), t.getLong("id"));
        }
        kd.bos.orm.query.QFilter filter = new kd.bos.orm.query.QFilter("model", "=", modelId);
        filter.and(new kd.bos.orm.query.QFilter("org", "in", orgIds));
        filter.and(new kd.bos.orm.query.QFilter("year", "=", yearId));
        filter.and(new kd.bos.orm.query.QFilter("scenario", "=", scenarioId));
        filter.and(new kd.bos.orm.query.QFilter("period", "=", periodId));
        kd.bos.dataentity.entity.DynamicObjectCollection reports = kd.bos.servicehelper.QueryServiceHelper.query(
                "bcm_chkreport", "org.id,currency.id,chkresulttype,chkformula.lformulatemp,chkformula.rformulatemp",
                new kd.bos.orm.query.QFilter[]{filter});
        // Captures the number between "@TMP. and the closing quote, so a reference
        // V("@TMP.T01",...) yields T01.
        java.util.regex.Pattern tmpRef = java.util.regex.Pattern.compile("\"@TMP\\.([^\"]+)\"");
        for (DynamicObject rpt : reports) {
            long orgId = rpt.getLong("org.id");
            long currId = rpt.getLong("currency.id");
            int type = rpt.getInt("chkresulttype");
            // A per-report set, so a template named on both sides or several times is merged only
            // once for this report.
            java.util.Set<Long> tmplIds = new java.util.HashSet<>(4);
            // A null side becomes the text "null", which holds no template reference and so adds
            // nothing.
            String formulas = rpt.getString("chkformula.lformulatemp") + " " + rpt.getString("chkformula.rformulatemp");
            java.util.regex.Matcher m = tmpRef.matcher(formulas);
            while (m.find()) {
                // Numbers that match no template of this model are dropped.
                Long tid = tmplNum2Id.get(m.group(1));
                if (tid != null) {
                    tmplIds.add(tid);
                }
            }
            // Without an EC map, or with no entry for the org, only the currency key is written.
            Long ecCurr = ecCurrencyByOrg == null ? null : ecCurrencyByOrg.get(orgId);
            for (Long tid : tmplIds) {
                mergeStatus(result, orgId + "|" + tid + "|" + currId, type);
                // The EC key is written as well when the report's currency is the org's EC
                // currency. For example, org 5, template 9 and currency 3 with EC currency 3 fill
                // both "5|9|3" and "5|9|EC".
                if (ecCurr != null && ecCurr.longValue() == currId) {
                    mergeStatus(result, orgId + "|" + tid + "|EC", type);
                }
            }
        }
        return result;
    }

    /**
     * Folds one report's result type into the entry for key. A first entry keeps the type as
     * given, and later ones follow UNPASS before FORCEPASS. For example, FORCEPASS merged with
     * PASS stays FORCEPASS with p1 SUCCESS, while PASS merged with UNPASS becomes UNPASS with p1
     * FAIL.
     */
    private static void mergeStatus(Map<String, Pair<Integer, Integer>> map, String key, int chkResultType) {
        int unpass = kd.fi.bcm.common.enums.chkcheck.ChkResultTypeEnum.UNPASS.getIndex();
        int forcePass = kd.fi.bcm.common.enums.chkcheck.ChkResultTypeEnum.FORCEPASS.getIndex();
        Pair<Integer, Integer> old = map.get(key);
        int type = chkResultType;
        if (old != null) {
            int was = old.p2;
            // When neither the stored type nor the new one is UNPASS or FORCEPASS, the new type
            // replaces the stored one.
            if (was == unpass || type == unpass) {
                type = unpass;
            } else if (was == forcePass || type == forcePass) {
                type = forcePass;
            }
        }
        int result = type == unpass ? kd.fi.bcm.common.enums.chkcheck.CheckResultenum.FAIL.getIndex()
                : kd.fi.bcm.common.enums.chkcheck.CheckResultenum.SUCCESS.getIndex();
        map.put(key, Pair.onePair(result, type));
    }

    public static Pair<Integer,Integer> getStatus(String cslschemeId, String org, long templateId, String currency, Map<String,Pair<Integer,Integer>> statusMap, boolean ecMode) {
        // The status of one org/template/currency from a map of getChkStatusMap (built for the
        // scheme cslschemeId); in EC mode the org's EC-currency entry. No check report: NOFORMULA, 0.
        Pair<Integer, Integer> status = null;
        if (statusMap != null) {
            status = statusMap.get(org + "|" + templateId + "|" + currency);
            // The EC entry is tried only when the exact currency key misses.
            if (status == null && ecMode) {
                status = statusMap.get(org + "|" + templateId + "|EC");
            }
        }
        // The default pair carries 0 as its result type, because there is no report to take one
        // from.
        return status != null ? status
                : Pair.onePair(kd.fi.bcm.common.enums.chkcheck.CheckResultenum.NOFORMULA.getIndex(), 0);
    }

    public static void resetCheckStatus(ICalContext ctx) {
        // Deletes the check reports (bcm_chkreport) that the reports being removed were checked
        // into: per org number of "org2TempNums", those of the context's model, year, period,
        // scenario (and currency "currencyId", when set) whose formula refers to one of the
        // org's template numbers (V("@TMP.<number>",...)).
        if (ctx == null || !(ctx.getProperty("org2TempNums") instanceof Map)) {
            return;
        }
        @SuppressWarnings("unchecked")
        Map<String, java.util.List<String>> org2TempNums = (Map<String, java.util.List<String>>) ctx.getProperty("org2TempNums");
        long modelId = idOf(ctx.getProperty("modelId"));
        java.util.List<Object> ids = new java.util.ArrayList<>(16);
        for (Map.Entry<String, java.util.List<String>> e : org2TempNums.entrySet()) {
            // Skipping orgs with no template numbers also keeps byTemplate non-null when it is
            // added to the filter below.
            if (e.getValue() == null || e.getValue().isEmpty()) {
                continue;
            }
            kd.bos.orm.query.QFilter filter = new kd.bos.orm.query.QFilter("model", "=", modelId);
            filter.and(new kd.bos.orm.query.QFilter("org.number", "=", e.getKey()));
            filter.and(new kd.bos.orm.query.QFilter("year", "=", idOf(ctx.getProperty("yearId"))));
            filter.and(new kd.bos.orm.query.QFilter("period", "=", idOf(ctx.getProperty("periodId"))));
            filter.and(new kd.bos.orm.query.QFilter("scenario", "=", idOf(ctx.getProperty("scenarioId"))));
            // A currency id of 0 (absent or unparsable) leaves the query open to every currency.
            long currencyId = idOf(ctx.getProperty("currencyId"));
            if (currencyId != 0L) {
                filter.and(new kd.bos.orm.query.QFilter("currency", "=", currencyId));
            }
            kd.bos.orm.query.QFilter byTemplate = null;
            for (String number : e.getValue()) {
                // Matches the quoted reference text in either formula side. For number T01, any
                // formula containing "@TMP.T01" is matched.
                kd.bos.orm.query.QFilter one = new kd.bos.orm.query.QFilter("chkformula.lformulatemp", "like", "%\"@TMP." + number + "\"%")
                        .or(new kd.bos.orm.query.QFilter("chkformula.rformulatemp", "like", "%\"@TMP." + number + "\"%"));
                // The numbers are ORed, so a row that names any one of the org's templates is
                // selected.
                byTemplate = byTemplate == null ? one : byTemplate.or(one);
            }
            filter.and(byTemplate);
            for (DynamicObject row : kd.bos.servicehelper.QueryServiceHelper.query("bcm_chkreport", "id",
                    new kd.bos.orm.query.QFilter[]{filter})) {
                ids.add(row.get("id"));
            }
        }
        // Ids from all orgs are gathered first and removed with one delete, which is skipped when
        // nothing matched.
        if (!ids.isEmpty()) {
            kd.bos.servicehelper.operation.DeleteServiceHelper.delete("bcm_chkreport",
                    new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("id", "in", ids)});
        }
    }

    /**
     * Turns a context value into an id: a Number gives its long value and a numeric string is
     * parsed ("12" gives 12). Null, empty or non-numeric text ("abc") gives 0.
     */
    private static long idOf(Object value) {
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof String && !((String) value).isEmpty()) {
            try {
                return Long.parseLong((String) value);
            } catch (NumberFormatException e) {
                return 0L;
            }
        }
        return 0L;
    }
}
