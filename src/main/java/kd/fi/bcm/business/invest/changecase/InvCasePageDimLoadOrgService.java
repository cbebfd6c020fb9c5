package kd.fi.bcm.business.invest.changecase;

import java.util.List;
import kd.fi.bcm.common.model.ResultBox;

public class InvCasePageDimLoadOrgService {

    public InvCasePageDimLoadOrgService(Long modelId, Long cslSchemeId, Long scenarioId, Long yearId) {
        // modelId
        // cslSchemeId
        // scenarioId
        // yearId
    }

    public ResultBox doHandleLoadOrg(String periodStr, String entityNumber, long caseId, String isAllCase, List<Long> list) {
        // PENDING formplugin/invest/changecase/InvCaseHandleListPlugin.java:618
        return null;
    }

}
