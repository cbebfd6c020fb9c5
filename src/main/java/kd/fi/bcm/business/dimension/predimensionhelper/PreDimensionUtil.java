package kd.fi.bcm.business.dimension.predimensionhelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;

public class PreDimensionUtil {

    public static void checkAndSetScenario(DynamicObject arg0) {
        // TODO behaviour
    }

    public static void createDifProcess(IFormView arg0, long arg1) {
        // TODO behaviour
    }

    public static void presetSPConfig(DynamicObject arg0) {
        // TODO behaviour
    }
}
