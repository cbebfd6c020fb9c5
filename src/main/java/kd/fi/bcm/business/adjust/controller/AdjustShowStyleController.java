package kd.fi.bcm.business.adjust.controller;

import kd.bos.form.IFormView;
import kd.fi.bcm.business.adjust.model.AdjustModel;
import kd.fi.bcm.business.adjust.model.RptAdjustTemplateModel;

public class AdjustShowStyleController {

    public static void refreshListShowStyle(IFormView arg0, long arg1) {
        // TODO behaviour
    }

    public static void refreshPaperTemplateEditStyle(IFormView arg0, boolean arg1, RptAdjustTemplateModel arg2) {
        // TODO behaviour
    }

    public static void refreshSpreadShowStyle(IFormView arg0, boolean arg1, boolean arg2, AdjustModel arg3) {
        // TODO behaviour
    }
}
