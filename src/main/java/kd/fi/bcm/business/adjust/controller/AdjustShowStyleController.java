package kd.fi.bcm.business.adjust.controller;

import java.util.Arrays;

import kd.bos.form.IFormView;
import kd.fi.bcm.business.adjust.model.AdjustModel;
import kd.fi.bcm.business.adjust.model.RptAdjustTemplateModel;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;

/** Which buttons and columns the adjustment pages show or let the user use, from the data on the page. */
public class AdjustShowStyleController {

    /** The entry page's buttons that change the adjustment. */
    private static final String[] ENTRY_EDIT_ITEMS = {"btn_save", "btn_tempsave", "btn_submit", "btn_adddiffentry", "btn_checkbalance", "btn_createlinkage"};

    /** The template page's buttons that change the template. */
    private static final String[] TEMPLATE_EDIT_ITEMS = {"btn_save", "btn_addentry", "btn_group", "btn_cleargroup", "btn_clearallgroup", "btn_layout"};

    /** The list's entry columns of the model's optional dimensions are shown only where the model has the dimension. */
    public static void refreshListShowStyle(IFormView view, long modelId) {
        String modelNum = kd.fi.bcm.common.cache.MemberReader.findModelNumberById(modelId);
        view.setVisible(kd.fi.bcm.common.cache.MemberReader.isExistDimension(modelNum, kd.fi.bcm.common.enums.DimTypesEnum.MYCOMPANY.getNumber()), "mycompany");
        view.setVisible(kd.fi.bcm.common.cache.MemberReader.isExistChangeTypeDimension(modelNum), "changetype");
    }

    /** A template is changed only by a user with the operation permission while it is a draft (status "0"); enable and disable follow its status. */
    public static void refreshPaperTemplateEditStyle(IFormView view, boolean operationPerm, RptAdjustTemplateModel rptAdjustTemplateModel) {
        boolean draft = "0".equals(rptAdjustTemplateModel.getStatus());
        view.setEnable(operationPerm && draft, TEMPLATE_EDIT_ITEMS);
        view.setVisible(operationPerm && draft, "btn_enable");
        view.setVisible(operationPerm && !draft, "btn_disable");
    }

    /**
     * An adjustment is changed from its entry page only by a user with the operation permission while it is
     * temporarily saved, saved, sent back or its submission was cancelled; the template save is not offered on a
     * linkage page.
     */
    public static void refreshSpreadShowStyle(IFormView view, boolean operationPerm, boolean linkPage, AdjustModel adjustModel) {
        boolean editable = operationPerm && Arrays.asList(RptAdjustStatusEnum.TEMPSAVE.status(), RptAdjustStatusEnum.SAVE.status(),
                RptAdjustStatusEnum.BACK.status(), RptAdjustStatusEnum.CANCEL_COMMIT.status(), RptAdjustStatusEnum.CANCEL_RATIFY.status())
                .contains(adjustModel.getStatus() == null ? RptAdjustStatusEnum.TEMPSAVE.status() : adjustModel.getStatus());
        view.setEnable(editable, ENTRY_EDIT_ITEMS);
        view.setVisible(!linkPage, "btn_saveastmp");
    }
}
