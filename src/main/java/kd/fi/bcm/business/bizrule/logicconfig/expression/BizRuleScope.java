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

    public static List<kd.fi.bcm.business.bizrule.logicconfig.expression.BizRuleScope> parseScope(String arg0, long arg1) {
        // TODO behaviour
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

    public static kd.fi.bcm.business.bizrule.logicconfig.expression.BizRuleScope transferFromDynamicObject(DynamicObject arg0, long arg1) {
        // TODO behaviour
        return null;
    }
}
