package kd.fi.bcm.business.computing;

import java.util.ArrayList;
import java.util.List;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.rule.BizRuleExecuteTypeEnum;
import kd.fi.bcm.computing.bizrule.BizRuleExecParam;

public class BizRuleExecStarter {

    public static void execBizRule(List<Long> arg0, BizRuleExecParam arg1, boolean arg2) {
        // Not done: executing business rules needs the rule/calculation engine, which is not in this repo.
    }

    public static boolean execBizRule(ArrayList<Long> arg0, BizRuleExecParam arg1, ApplicationTypeEnum arg2, BizRuleExecuteTypeEnum arg3) {
        // Not done: executing business rules needs the rule/calculation engine, which is not in this repo.
        return false;
    }

    public static boolean execBizRule(ArrayList<Long> arg0, BizRuleExecParam arg1, boolean arg2, boolean arg3) {
        // Not done: executing business rules needs the rule/calculation engine, which is not in this repo.
        return false;
    }

    public static void execBizRuleWhenExtData2Olap(long arg0, BizRuleExecParam arg1, ApplicationTypeEnum arg2) {
        // Not done: executing business rules needs the rule/calculation engine, which is not in this repo.
    }

    public static boolean execBizRuleWhenOpen(Object arg0, BizRuleExecParam arg1, ApplicationTypeEnum arg2) {
        // Not done: executing business rules needs the rule/calculation engine, which is not in this repo.
        return false;
    }

    public static boolean execBizRuleWhenSave(Object arg0, BizRuleExecParam arg1, ApplicationTypeEnum arg2) {
        // Not done: executing business rules needs the rule/calculation engine, which is not in this repo.
        return false;
    }
}
