package kd.fi.bcm.business.invest.shareholder;

import java.util.List;
import java.util.Set;
import kd.fi.bcm.business.invest.shareholder.model.InvRelationSearchConfig;

public class InvCalculateShareRelaService {
    private boolean supportRuleExc;

    public InvCalculateShareRelaService(InvRelationSearchConfig config, boolean isCalcStaticStock, boolean isCalcDynamicStock, int calcType, int calcRange, Set<Long> orgSet) {
        // config
        // isCalcStaticStock
        // isCalcDynamicStock
        // calcType
        // calcRange
        // orgSet
    }

    public List<String> doCheck() {
        // PENDING task/ShareHoldingCalcOprator.java:79
        return null;
    }

    public List<String> doCalculate() {
        // PENDING task/ShareHoldingCalcOprator.java:85
        return null;
    }

    public boolean isSupportRuleExc() {
        return supportRuleExc;
    }

}
