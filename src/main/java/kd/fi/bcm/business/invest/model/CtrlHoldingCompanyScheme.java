package kd.fi.bcm.business.invest.model;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class CtrlHoldingCompanyScheme {
    private Map<String, CtrlOrgPeekPool> ctrlPeekConfigSetting;

    /**
     * The control-priority settings of the scheme, as the relation search settings page keeps them
     * (bcm_ctrlorgsetting: control org, merge org, whether it is peeked), by control org in the order saved.
     */
    public CtrlHoldingCompanyScheme(long modelId, Long cslId) {
        ctrlPeekConfigSetting = new LinkedHashMap<>(16);
        for (DynamicObject setting : QueryServiceHelper.query("bcm_ctrlorgsetting", "ctrlorg,mergeorg,ispeek",
                new QFilter[]{new QFilter("model", "=", modelId), new QFilter("cslscheme", "=", cslId)})) {
            ctrlPeekConfigSetting.computeIfAbsent(setting.getString("ctrlorg"), ctrlOrg -> new CtrlOrgPeekPool()).getNum2peekMap()
                    .put(setting.getString("mergeorg"), setting.getBoolean("ispeek"));
        }
    }

    public Map<String, CtrlOrgPeekPool> getCtrlPeekConfigSetting() {
        return ctrlPeekConfigSetting;
    }

}
