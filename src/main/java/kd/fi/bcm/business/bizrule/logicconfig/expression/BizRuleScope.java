package kd.fi.bcm.business.bizrule.logicconfig.expression;

import java.util.List;
import kd.bos.dataentity.entity.DynamicObject;

public class BizRuleScope {
    private String dimension;
    private String includeNumber;
    private String excludeNumber;
    private Object includeName;
    private Object excludeName;

    public BizRuleScope() {
    }

    public String getDimension() {
        return dimension;
    }

    public Object getExcludeName() {
        return excludeName;
    }

    public String getExcludeNumber() {
        return excludeNumber;
    }

    public Object getIncludeName() {
        return includeName;
    }

    public String getIncludeNumber() {
        return includeNumber;
    }

    /**
     * The ranges of a stored scope text ("dimension|included|excluded;" a dimension, as BizRuleComponentScope writes
     * it), with the names of the members (of the model) shown beside the numbers.
     */
    public static List<kd.fi.bcm.business.bizrule.logicconfig.expression.BizRuleScope> parseScope(String logicScope, long modelId) {
        List<BizRuleScope> scopes = new java.util.ArrayList<>();
        if (logicScope == null || logicScope.trim().isEmpty()) {
            return scopes;
        }
        for (String segment : logicScope.split(";")) {
            if (segment.trim().isEmpty()) {
                continue;
            }
            String[] cells = segment.split("\\|", -1);
            BizRuleScope scope = new BizRuleScope();
            scope.dimension = cells[0].trim();
            scope.includeNumber = cells.length > 1 && !cells[1].trim().isEmpty() ? cells[1].trim() : null;
            scope.excludeNumber = cells.length > 2 && !cells[2].trim().isEmpty() ? cells[2].trim() : null;
            scope.includeName = names(modelId, scope.dimension, scope.includeNumber);
            scope.excludeName = names(modelId, scope.dimension, scope.excludeNumber);
            scopes.add(scope);
        }
        return scopes;
    }

    /** The members' names ("number@range code" by its number's name), comma separated; a number not found stays. */
    private static String names(long modelId, String dimension, String numbers) {
        if (numbers == null) {
            return null;
        }
        DynamicObject dim = kd.bos.servicehelper.QueryServiceHelper.queryOne("bcm_dimension", "membermodel", new kd.bos.orm.query.QFilter[]{
                new kd.bos.orm.query.QFilter("model", "=", modelId), new kd.bos.orm.query.QFilter("number", "=", dimension)});
        java.util.StringJoiner names = new java.util.StringJoiner(",");
        for (String number : numbers.split(",")) {
            String memberNumber = number.contains("@") ? number.substring(0, number.indexOf('@')) : number;
            DynamicObject member = dim == null ? null : kd.bos.servicehelper.QueryServiceHelper.queryOne(dim.getString("membermodel"), "name",
                    new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("model", "=", modelId),
                            new kd.bos.orm.query.QFilter("number", "=", memberNumber)});
            names.add(member == null ? number : member.getString("name"));
        }
        return names.toString();
    }

    public void setDimension(String dimension) {
        this.dimension = dimension;
    }

    public void setExcludeNumber(String excludeNumber) {
        this.excludeNumber = excludeNumber;
    }

    public void setIncludeNumber(String includeNumber) {
        this.includeNumber = includeNumber;
    }

    public static kd.fi.bcm.business.bizrule.logicconfig.expression.BizRuleScope transferFromDynamicObject(DynamicObject dynamicObject, long modelId) {
        // One row of the scope grid (fields as the logic-config page writes them back): dimension number,
        // included and excluded members (shown names and comma-separated numbers). modelId is the model the member
        // numbers belong to; they are kept as entered.
        BizRuleScope scope = new BizRuleScope();
        scope.dimension = dynamicObject.getString("dimension");
        scope.includeName = dynamicObject.get("include");
        scope.includeNumber = dynamicObject.getString("include_number");
        scope.excludeName = dynamicObject.get("exclude");
        scope.excludeNumber = dynamicObject.getString("exclude_number");
        return scope;
    }
}
