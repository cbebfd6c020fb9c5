package kd.fi.bcm.business.allinone.service;

import java.util.List;
import kd.fi.bcm.business.allinone.model.ExecuteContext;

public class BizRuleExecuteService {

    public BizRuleExecuteService(ExecuteContext arg0) {
    }

    public void executeRule(List<String> arg0, String arg1) {
        // Not done: running business rules needs the rule-execution engine, which is not in this repo.
    }
}
