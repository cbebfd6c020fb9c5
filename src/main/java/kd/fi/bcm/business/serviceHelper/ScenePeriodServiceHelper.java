package kd.fi.bcm.business.serviceHelper;

import java.util.List;

public class ScenePeriodServiceHelper {

    public static Object getScenePeriodByModel(long arg0, List<String> arg1) {
        // TODO behaviour
        return null;
    }
}
