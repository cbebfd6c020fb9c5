package kd.fi.bcm.business.upgrade;

/**
 * After a model import: the scenario settings of the templates (bcm_tmplscenario) name the scenarios of
 * the imported model by their number.
 */
public class TemplateScenarioUpgradeService {

    /** Answers how many scenario settings were repointed to the new model's scenarios. */
    public int updateByModelId(long newModelId) {
        return UpgradeIds.repointScenarios("bcm_tmplscenario", newModelId);
    }
}
