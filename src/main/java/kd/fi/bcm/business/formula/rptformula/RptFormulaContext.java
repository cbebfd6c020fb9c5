package kd.fi.bcm.business.formula.rptformula;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;

/**
 * Evaluates one report-information formula of a report cell:
 * <ul>
 * <li>rptdate("YYYY-MM-DD") (also YYYYMMDD, YYYY年MM月DD日, YYYY-MM, YYYYMM, YYYY年MM月, YYYY):
 * the report's year and period end as text;</li>
 * <li>rptinfo("field") / newrptinfo("field") / newrptinfo("prefix", "field", "date format") (as the formula's field page
 * writes it; the prefix goes before the value): a field of the report row (e.g. "entity.name"), or
 * of the template (bcm_templateentity) when no report row is given; "modifier.name" falls back to
 * the current user;</li>
 * <li>rptinfo("field") / newrptinfo("field") on a formula context: "entity.", "fyear.", "period.", "scene."
 * or "currency." and a member field (e.g. "entity.name") of the context's organisation, year, period,
 * scenario or currency.</li>
 * </ul>
 * The result is null when the formula or its source cannot give a value.
 */
public class RptFormulaContext {

    private static final Pattern CALL = Pattern.compile("^\\s*=?\\s*([A-Za-z]+)\\s*\\((.*)\\)\\s*$");

    private static final Pattern ARG = Pattern.compile("\"([^\"]*)\"|([^,\"\\s][^,\"]*)");

    private Object result;

    public Object getResult() {
        return result;
    }

    public RptFormulaContext(String formula, DynamicObject year, DynamicObject period, DynamicObject report) {
        List<String> call = call(formula);
        if (call == null) {
            return;
        }
        if ("rptdate".equals(call.get(0))) {
            result = formatDate(call.size() > 1 ? call.get(1) : null, year, period);
        } else {
            result = prefixed(call, readField(report, field(call)));
        }
    }

    /** rptinfo on a template: fields of the template row; groupId is kept for "group.*" lookups. */
    public RptFormulaContext(String formula, Long templateId, String groupId) {
        List<String> call = call(formula);
        if (call == null) {
            return;
        }
        String field = field(call);
        if ("modifier.name".equals(field)) {
            result = prefixed(call, RequestContext.get().getUserName());
            return;
        }
        if (templateId == null || templateId == 0L || field.isEmpty()) {
            return;
        }
        String f = field.startsWith("template.") ? field.substring("template.".length()) : field;
        try {
            DynamicObject row = QueryServiceHelper.queryOne("bcm_templateentity", f,
                    new QFilter[]{new QFilter("id", "=", templateId)});
            result = row == null ? null : prefixed(call, row.get(f));
        } catch (RuntimeException e) {
            result = null;
        }
    }

    /**
     * rptinfo / newrptinfo on a formula context: a member field of the context's organisation, year,
     * period, scenario or currency (read through the member cache); "modifier.name" the context's
     * property intrModifyName (the inner-trade report's modifier), else the current user. The
     * context holds no report row, so its other fields (modifytime) and rptdate give null.
     */
    public RptFormulaContext(String formula, ICalContext context) {
        List<String> call = call(formula);
        if (call == null || "rptdate".equals(call.get(0))) {
            return;
        }
        String field = field(call);
        if ("modifier.name".equals(field)) {
            Object modifier = context.getProperty("intrModifyName");
            result = prefixed(call, modifier != null ? modifier : RequestContext.get().getUserName());
            return;
        }
        int dot = field.indexOf('.');
        IDNumberTreeNode member = dot < 0 ? null : member(context, field.substring(0, dot));
        if (member == null || member == IDNumberTreeNode.NotFoundTreeNode) {
            return;
        }
        String property = field.substring(dot + 1);
        result = prefixed(call, "name".equals(property) ? member.getName()
                : "number".equals(property) ? member.getNumber() : member.getProperty(property));
    }

    /** The function's name (lower case), then its arguments without their quotes; null when the formula is no call. */
    private static List<String> call(String formula) {
        Matcher m = CALL.matcher(formula == null ? "" : formula);
        if (!m.find()) {
            return null;
        }
        List<String> call = new ArrayList<>();
        call.add(m.group(1).toLowerCase());
        Matcher arg = ARG.matcher(m.group(2));
        while (arg.find()) {
            call.add(arg.group(1) != null ? arg.group(1) : arg.group(2).trim());
        }
        return call;
    }

    /** The field: the only argument, or the second of newrptinfo's prefix, field and date format. */
    private static String field(List<String> call) {
        return call.size() >= 3 ? call.get(2) : call.size() == 2 ? call.get(1) : "";
    }

    /** The value with the prefix the field page writes first (none in the one-argument form); null stays null. */
    private static Object prefixed(List<String> call, Object value) {
        return value == null || call.size() < 3 || call.get(1).isEmpty() ? value : call.get(1) + value;
    }

    private static IDNumberTreeNode member(ICalContext context, String dimension) {
        String model = context.getModelNumber();
        switch (dimension) {
            case "entity":
                return MemberReader.findEntityMemberByNum(model, context.getOrg() == null ? null : context.getOrg().toString());
            case "fyear":
                return MemberReader.findFyMemberByNum(model, context.getYear());
            case "period":
                return MemberReader.findPeriodMemberByNum(model, context.getPeriod());
            case "scene":
                return MemberReader.findScenaMemberByNum(model, context.getScenario());
            case "currency":
                return MemberReader.findCurrencyMemberByNum(model, context.getCurrency());
            default:
                return null;
        }
    }

    private static Object readField(DynamicObject report, String field) {
        if ("modifier.name".equals(field) && report == null) {
            return RequestContext.get().getUserName();
        }
        if (report == null || field == null || field.isEmpty()) {
            return null;
        }
        try {
            return report.getString(field);
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static String formatDate(String pattern, DynamicObject year, DynamicObject period) {
        if (year == null || pattern == null) {
            return null;
        }
        String y = year.getString("number").replace("FY", "");
        if (period == null) {
            return pattern.replace("YYYY", y);
        }
        int month = period.getDataEntityType().getProperty("expmonth") != null ? period.getInt("expmonth") : 12;
        int day = period.getDataEntityType().getProperty("expday") != null ? period.getInt("expday") : 0;
        int yearNum;
        try {
            yearNum = Integer.parseInt(y);
        } catch (NumberFormatException e) {
            return null;
        }
        String mm = month < 10 ? "0" + month : String.valueOf(month);
        int d = RptDateFormula.getPeriodLastDay(yearNum, month - 1, day);
        String dd = d < 10 ? "0" + d : String.valueOf(d);
        return pattern.replace("YYYY", y).replace("MM", mm).replace("DD", dd);
    }
}
