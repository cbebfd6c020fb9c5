package kd.fi.bcm.business.integration.di.model;

import java.util.List;
import kd.bos.dataentity.entity.DynamicObjectCollection;


public class DIDeriveRule {
    private String fieldName;
    private boolean fieldTypeEnum;
    private String codeRuleEnum;
    private Object codeRuleValue;

    public String getFieldName() {
        return fieldName;
    }

    public boolean getFieldTypeEnum() {
        return fieldTypeEnum;
    }

    public String getCodeRuleEnum() {
        return codeRuleEnum;
    }

    public Object getCodeRuleValue() {
        return codeRuleValue;
    }

    public static List<DIDeriveRule> transform(DynamicObjectCollection details, String text) {
        // PENDING formplugin/intergration/di/DiDeriveRuleEditPlugin.java:760
        return null;
    }

}
