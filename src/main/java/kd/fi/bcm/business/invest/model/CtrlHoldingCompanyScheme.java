package kd.fi.bcm.business.invest.model;

import java.util.Map;

public class CtrlHoldingCompanyScheme {
    private Map<String, CtrlOrgPeekPool> ctrlPeekConfigSetting;

    public CtrlHoldingCompanyScheme(long modelId, Long cslId) {
        // modelId
        // cslId
    }

    public Map<String, CtrlOrgPeekPool> getCtrlPeekConfigSetting() {
        return ctrlPeekConfigSetting;
    }

}
