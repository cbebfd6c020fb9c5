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

    public static List<kd.fi.bcm.business.bizrule.logicconfig.expression.BizRuleIfCondition> parseCondition(String logicCondition, String logicConditionAppear, long modelId) {
        // Not done: the stored condition text is the rule script engine's expression syntax, which is not in this repo.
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

    public static kd.fi.bcm.business.bizrule.logicconfig.expression.BizRuleIfCondition transferFromDynamicObject(DynamicObject dynamicObject) {
        // One row of the condition grid (fields as the logic-config page writes them back): link symbol, main
        // dimension (its member tree entity), condition, check method, single value (condition_value1) or
        // multi value (condition_value2), priority.
        BizRuleIfCondition condition = new BizRuleIfCondition();
        condition.linkSymbol = LinkSymbolEnum.getEnumByValue(dynamicObject.getString("link"));
        condition.dimension = SysDimensionEnum.getEnumByMemberTreemodel(dynamicObject.getString("main_dimension"));
        condition.conditionName = dynamicObject.get("check_condition");
        condition.conditionNumber = dynamicObject.getString("check_condition_number");
        condition.method = CheckMethodEnum.getEnumByValue(dynamicObject.getString("check_method"));
        condition.conditionContentName = dynamicObject.get("condition_value1");
        condition.conditionContentNumber = dynamicObject.getString("condition_value1_number");
        condition.multiConditionContentName = dynamicObject.get("condition_value2");
        condition.multiConditionContentNumber = dynamicObject.getString("condition_value2_number");
        condition.priority = dynamicObject.getInt("priority");
        return condition;
    }
}
