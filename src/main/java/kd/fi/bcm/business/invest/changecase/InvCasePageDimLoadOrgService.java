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
        // Missing: the org change records the page-dimension records are loaded from are kept nowhere in this repo; the result says so.
        ResultBox box = ResultBox.of();
        box.add(kd.bos.dataentity.resource.ResManager.loadKDString("组织变动记录不可用，未加载变动组织。",
                "InvCasePageDimLoadOrgService_0", "fi-bcm-business", new Object[0]));
        return box;
    }

}
