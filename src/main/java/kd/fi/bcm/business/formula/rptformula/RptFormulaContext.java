package kd.fi.bcm.business.formula.rptformula;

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
 * <li>rptinfo("field") / newrptinfo("field"): a field of the report row (e.g. "entity.name"), or
 * of the template (bcm_templateentity) when no report row is given; "modifier.name" falls back to
 * the current user;</li>
 * <li>rptinfo("field") / newrptinfo("field") on a formula context: "entity.", "fyear.", "period.", "scene."
 * or "currency." and a member field (e.g. "entity.name") of the context's organisation, year, period,
 * scenario or currency.</li>
 * </ul>
 * The result is null when the formula or its source cannot give a value.
 */
public class RptFormulaContext {

    private static final Pattern ARG = Pattern.compile("^\\s*=?\\s*([A-Za-z]+)\\s*\\(\\s*\"?([^\")]*)\"?\\s*\\)");

    private Object result;

    public Object getResult() {
        return result;
    }

    public RptFormulaContext(String formula, DynamicObject year, DynamicObject period, DynamicObject report) {
        Matcher m = ARG.matcher(formula == null ? "" : formula);
        if (!m.find()) {
            return;
        }
        String name = m.group(1).toLowerCase();
        String arg = m.group(2);
        if ("rptdate".equals(name)) {
            result = formatDate(arg, year, period);
        } else {
            result = readField(report, arg);
        }
    }

    /** rptinfo on a template: fields of the template row; groupId is kept for "group.*" lookups. */
    public RptFormulaContext(String formula, Long templateId, String groupId) {
        Matcher m = ARG.matcher(formula == null ? "" : formula);
        if (!m.find()) {
            return;
        }
        String field = m.group(2);
        if ("modifier.name".equals(field)) {
            result = RequestContext.get().getUserName();
            return;
        }
        if (templateId == null || templateId == 0L || field.isEmpty()) {
            return;
        }
        String f = field.startsWith("template.") ? field.substring("template.".length()) : field;
        try {
            DynamicObject row = QueryServiceHelper.queryOne("bcm_templateentity", f,
                    new QFilter[]{new QFilter("id", "=", templateId)});
            result = row == null ? null : row.get(f);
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
        Matcher m = ARG.matcher(formula == null ? "" : formula);
        if (!m.find() || "rptdate".equalsIgnoreCase(m.group(1))) {
            return;
        }
        String field = m.group(2);
        if ("modifier.name".equals(field)) {
            Object modifier = context.getProperty("intrModifyName");
            result = modifier != null ? modifier : RequestContext.get().getUserName();
            return;
        }
        int dot = field.indexOf('.');
        IDNumberTreeNode member = dot < 0 ? null : member(context, field.substring(0, dot));
        if (member == null || member == IDNumberTreeNode.NotFoundTreeNode) {
            return;
        }
        String property = field.substring(dot + 1);
        result = "name".equals(property) ? member.getName()
                : "number".equals(property) ? member.getNumber() : member.getProperty(property);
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
