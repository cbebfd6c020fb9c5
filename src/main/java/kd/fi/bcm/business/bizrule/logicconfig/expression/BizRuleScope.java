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

    public static List<kd.fi.bcm.business.bizrule.logicconfig.expression.BizRuleScope> parseScope(String logicScope, long modelId) {
        // Not done: the stored scope text is the rule script engine's expression syntax, which is not in this repo.
        return null;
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
