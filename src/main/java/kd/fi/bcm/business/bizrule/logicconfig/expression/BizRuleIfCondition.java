package kd.fi.bcm.business.bizrule.logicconfig.expression;

import java.util.List;
import kd.bos.dataentity.entity.DynamicObject;

public class BizRuleIfCondition {
    private Object linkSymbol;
    private Object dimension;
    private String conditionNumber;
    private String multiConditionContentNumber;
    private String conditionContentNumber;
    private Object method;
    private int priority;
    private long modelId;
    private Object conditionName;
    private Object multiConditionContentName;
    private Object conditionContentName;

    public BizRuleIfCondition() {
    }

    public Object getConditionContentName() {
        return conditionContentName;
    }

    public String getConditionContentNumber() {
        return conditionContentNumber;
    }

    public Object getConditionName() {
        return conditionName;
    }

    public String getConditionNumber() {
        return conditionNumber;
    }

    public Object getDimension() {
        return dimension;
    }

    public Object getLinkSymbol() {
        return linkSymbol;
    }

    public Object getMethod() {
        return method;
    }

    public Object getMultiConditionContentName() {
        return multiConditionContentName;
    }

    public String getMultiConditionContentNumber() {
        return multiConditionContentNumber;
    }

    public int getPriority() {
        return priority;
    }

    public static List<kd.fi.bcm.business.bizrule.logicconfig.expression.BizRuleIfCondition> parseCondition(String arg0, String arg1, long arg2) {
        // TODO behaviour
        return null;
    }

    public void setConditionContentNumber(String conditionContentNumber) {
        this.conditionContentNumber = conditionContentNumber;
    }

    public void setConditionNumber(String conditionNumber) {
        this.conditionNumber = conditionNumber;
    }

    public void setDimension(Object dimension) {
        this.dimension = dimension;
    }

    public void setLinkSymbol(Object linkSymbol) {
        this.linkSymbol = linkSymbol;
    }

    public void setMethod(Object method) {
        this.method = method;
    }

    public void setModelId(long modelId) {
        this.modelId = modelId;
    }

    public void setMultiConditionContentNumber(String multiConditionContentNumber) {
        this.multiConditionContentNumber = multiConditionContentNumber;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public static kd.fi.bcm.business.bizrule.logicconfig.expression.BizRuleIfCondition transferFromDynamicObject(DynamicObject arg0) {
        // TODO behaviour
        return null;
    }
}
