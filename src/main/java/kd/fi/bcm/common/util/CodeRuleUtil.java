package kd.fi.bcm.common.util;

import java.io.Serializable;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;

/**
 * Numbers from an entity's numbering rule. The property given is set on a fresh entity before the
 * rule runs: to the current time when no value is given (date segments then use today), else to the
 * value (e.g. the rule's own number, so each rule has its own serial).
 */
public class CodeRuleUtil implements Serializable {

    private static final long serialVersionUID = 1L;

    /** Serial steps tried at most when catching the rule up to a number. */
    private static final int MAX_SYNC_STEPS = 100000;

    public static String getCodeRuleNumber(String entityNumber, String property) {
        return service().getNumber(entityNumber, newEntity(entityNumber, property, null), (String) null);
    }

    public static String getCodeRuleNumber(String entityNumber, String property, String propertyValue) {
        return service().getNumber(entityNumber, newEntity(entityNumber, property, propertyValue), (String) null);
    }

    /** Gives the number back to the rule, so that it is handed out again. */
    public static void recycleCodeRuleNumber(String entityNumber, String property, String propertyValue, String number) {
        if (number == null) {
            return;
        }
        DynamicObject entity = newEntity(entityNumber, property, propertyValue);
        ICodeRuleService service = service();
        CodeRuleInfo rule = service.getCodeRule(entityNumber, entity, null);
        service.recycleNumber(rule, entity, number);
    }

    /** Moves the rule's serial past the number, so the next number handed out is greater than it. */
    public static void syncCodeRuleNumbers(String entityNumber, String property, String propertyValue, String maxNumber) {
        if (maxNumber == null) {
            return;
        }
        ICodeRuleService service = service();
        DynamicObject entity = newEntity(entityNumber, property, propertyValue);
        String next = service.readNumber(entityNumber, entity, null);
        for (int i = 0; i < MAX_SYNC_STEPS && next != null && compare(next, maxNumber) <= 0; i++) {
            service.getNumber(entityNumber, entity, (String) null);
            String after = service.readNumber(entityNumber, entity, null);
            if (next.equals(after)) {
                return;
            }
            next = after;
        }
    }

    /** Compares numbers by length first, so that "10" follows "9". */
    private static int compare(String a, String b) {
        return a.length() != b.length() ? Integer.compare(a.length(), b.length()) : a.compareTo(b);
    }

    private static ICodeRuleService service() {
        return (ICodeRuleService) ServiceFactory.getService("ICodeRuleService");
    }

    private static DynamicObject newEntity(String entityNumber, String property, String propertyValue) {
        DynamicObject entity = BusinessDataServiceHelper.newDynamicObject(entityNumber);
        if (property != null) {
            entity.set(property, propertyValue != null ? propertyValue : TimeServiceHelper.getCurrentSystemTime());
        }
        return entity;
    }
}
