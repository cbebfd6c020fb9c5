package kd.fi.bcm.business.dimension.predimensionhelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;

public class PreDimensionUtil {

    public static void checkAndSetScenario(DynamicObject arg0) {
        // Missing: which preset scenarios go with the period levels a model switches on is shown nowhere in the first commit.
    }

    public static void createDifProcess(IFormView arg0, long arg1) {
        // Missing: the numbers and places of the preset consolidation-difference process members are shown nowhere in the first commit.
    }

    public static void presetSPConfig(DynamicObject arg0) {
        // Missing: which special preset nodes a model edit initialises is shown nowhere in the first commit.
    }
}
