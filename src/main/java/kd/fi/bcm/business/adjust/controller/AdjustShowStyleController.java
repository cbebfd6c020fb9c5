package kd.fi.bcm.business.adjust.controller;

import kd.bos.form.IFormView;
import kd.fi.bcm.business.adjust.model.AdjustModel;
import kd.fi.bcm.business.adjust.model.RptAdjustTemplateModel;

public class AdjustShowStyleController {

    public static void refreshListShowStyle(IFormView view, long modelId) {
        // TODO behaviour
    }

    public static void refreshPaperTemplateEditStyle(IFormView view, boolean operationPerm, RptAdjustTemplateModel rptAdjustTemplateModel) {
        // TODO behaviour
    }

    public static void refreshSpreadShowStyle(IFormView view, boolean operationPerm, boolean linkPage, AdjustModel adjustModel) {
        // TODO behaviour
    }
}
