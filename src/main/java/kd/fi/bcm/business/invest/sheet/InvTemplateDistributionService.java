package kd.fi.bcm.business.invest.sheet;

import java.util.Set;

public class InvTemplateDistributionService {

    public static Set<String> queryTemplateByEntityId(Long model, Long orgId, String text) {
        // PENDING formplugin/invest/InvTempListPlugin.java:59
        return null;
    }

}
