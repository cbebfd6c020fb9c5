package kd.fi.bcm.business.upgrade;

/**
 * After a model import: the mappings of linked adjustments (bcm_linkadjust_mapping) name the scenarios
 * of the imported model by their number.
 */
public class LinkAdjustScenarioUpgradeService {

    /** Answers how many mappings were repointed to the new model's scenarios. */
    public int updateByModelId(long newModelId) {
        // No caller names the mapping's scenario field; "scenario" is chosen, as the template scenario settings name it.
        return UpgradeIds.repointScenarios("bcm_linkadjust_mapping", newModelId);
    }
}
