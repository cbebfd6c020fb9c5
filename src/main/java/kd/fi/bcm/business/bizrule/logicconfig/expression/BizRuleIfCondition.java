package kd.fi.bcm.business.bizrule.logicconfig.expression;

import java.util.List;
import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.enums.rule.CheckMethodEnum;
import kd.fi.bcm.common.enums.rule.LinkSymbolEnum;

public class BizRuleIfCondition {
    private LinkSymbolEnum linkSymbol;
    private SysDimensionEnum dimension;
    private String conditionNumber;
    private String multiConditionContentNumber;
    private String conditionContentNumber;
    private CheckMethodEnum method;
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

    public SysDimensionEnum getDimension() {
        return dimension;
    }

    public LinkSymbolEnum getLinkSymbol() {
        return linkSymbol;
    }

    public CheckMethodEnum getMethod() {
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

    public void setDimension(SysDimensionEnum dimension) {
        this.dimension = dimension;
    }

    public void setLinkSymbol(LinkSymbolEnum linkSymbol) {
        this.linkSymbol = linkSymbol;
    }

    public void setMethod(CheckMethodEnum method) {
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
