package kd.fi.bcm.business.computing;

import java.util.List;

public class BizRuleExecuteHelper {

    public static void executeBizRule(Long arg0, List<Long> arg1, Long arg2, Long arg3, Long arg4, List<Long> arg5) {
        // Not done: executing business rules needs the rule/calculation engine, which is not in this repo.
    }
}
