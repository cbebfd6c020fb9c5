package kd.fi.bcm.business.invest.shareholder;

import java.util.List;
import java.util.Set;
import kd.fi.bcm.business.invest.shareholder.model.InvRelationSearchConfig;

public class InvCalculateShareRelaService {
    private boolean supportRuleExc;

    private final InvRelationSearchConfig config;
    private final boolean calcStaticStock;
    private final boolean calcDynamicStock;
    private final int calcType;
    private final int calcRange;
    private final Set<Long> orgSet;

    public InvCalculateShareRelaService(InvRelationSearchConfig config, boolean isCalcStaticStock, boolean isCalcDynamicStock, int calcType, int calcRange, Set<Long> orgSet) {
        this.config = config;
        this.calcStaticStock = isCalcStaticStock;
        this.calcDynamicStock = isCalcDynamicStock;
        this.calcType = calcType;
        this.calcRange = calcRange;
        this.orgSet = orgSet;
    }

    /**
     * The reasons the recalculation may not run; empty when it may.
     * Missing: the engine that recalculates the static and dynamic shareholding ratios through the
     * holding chains is not in this repo, so a request for either always gets that reason.
     */
    public List<String> doCheck() {
        List<String> rs = new java.util.ArrayList<>(1);
        if ((calcStaticStock || calcDynamicStock) && orgSet != null && !orgSet.isEmpty()) {
            rs.add(kd.bos.dataentity.resource.ResManager.loadKDString("持股比例计算引擎不可用，无法重算。",
                    "InvCalculateShareRelaService_0", "fi-bcm-business", new Object[0]));
        }
        return rs;
    }

    /** The messages of the recalculation; nothing is recalculated (see doCheck), so there are none. */
    public List<String> doCalculate() {
        return new java.util.ArrayList<>(0);
    }

    public boolean isSupportRuleExc() {
        return supportRuleExc;
    }

}
