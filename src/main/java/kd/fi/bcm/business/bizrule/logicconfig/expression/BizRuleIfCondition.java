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

    /**
     * The conditions of a stored condition text ("[link|]member tree|condition|method|value|priority;" a condition,
     * as BizRuleComponentIfCondition writes it); the names come from the shown text of the same rows (condition
     * and value before the priority), else the numbers. Include and not-include keep their values as multi values.
     */
    public static List<kd.fi.bcm.business.bizrule.logicconfig.expression.BizRuleIfCondition> parseCondition(String logicCondition, String logicConditionAppear, long modelId) {
        List<BizRuleIfCondition> conditions = new java.util.ArrayList<>();
        if (logicCondition == null || logicCondition.trim().isEmpty()) {
            return conditions;
        }
        String[] appear = logicConditionAppear == null ? new String[0] : logicConditionAppear.split(";");
        String[] rows = logicCondition.split(";");
        for (int row = 0; row < rows.length; row++) {
            if (rows[row].trim().isEmpty()) {
                continue;
            }
            String[] cells = rows[row].split("\\|", -1);
            int i = 0;
            BizRuleIfCondition condition = new BizRuleIfCondition();
            condition.modelId = modelId;
            condition.linkSymbol = cells[0].length() == 1 ? LinkSymbolEnum.getEnumByValue(cells[i++]) : LinkSymbolEnum.EMPTY;
            condition.dimension = SysDimensionEnum.getEnumByMemberTreemodel(cells[i++]);
            condition.conditionNumber = cells[i++];
            condition.method = CheckMethodEnum.getEnumByValue(cells[i++]);
            String value = cells[i++].trim();
            condition.priority = Integer.parseInt(cells[i].trim());
            String[] shown = row < appear.length ? appear[row].split("\\|", -1) : new String[0];
            condition.conditionName = shown.length >= 4 ? shown[shown.length - 4] : condition.conditionNumber;
            Object valueName = shown.length >= 4 ? shown[shown.length - 2] : value;
            if (condition.method == CheckMethodEnum.INCLUDE || condition.method == CheckMethodEnum.NOT_INCLUDE) {
                condition.multiConditionContentNumber = value;
                condition.multiConditionContentName = valueName;
            } else {
                condition.conditionContentNumber = value;
                condition.conditionContentName = valueName;
            }
            conditions.add(condition);
        }
        return conditions;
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
