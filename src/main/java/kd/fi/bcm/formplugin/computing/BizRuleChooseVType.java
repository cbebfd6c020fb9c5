/*
 * Lets the user choose source or target for a check formula's result and returns that choice to
 * the opener. When the caller marks the formula as temporary, the dialog answers at once with the
 * matching formula text. Otherwise it opens a formula dialog, passing the choice along, and relays
 * that dialog's result. The radio field starts on source when new data is created; the nested
 * dialog reports back through the chooseVType action id.
 */
package kd.fi.bcm.formplugin.computing;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.pageinteraction.DynamicPage;
import kd.fi.bcm.formplugin.pageinteraction.SubPage;

/**
 * @Description 校验公式--结果
 */
public class BizRuleChooseVType extends AbstractBaseFormPlugin implements SubPage, DynamicPage {
    /**
     * Radio group values: SOURCE is the default set in afterCreateNewData, and TARGET selects the
     * formula parameter in the temporary-formula path.
     */
    private final static String SOURCE = "1";
    private final static String TARGET = "2";


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btnok");
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent cb) {
        // Only the nested formula dialog's callback is handled. This form closes even when that
        // dialog returns nothing, and passes data up only if some came back.
        String actionId = cb.getActionId();
        if ("chooseVType".equals(actionId)) {
            if (cb.getReturnData() != null) {
                this.getView().returnDataToParent(cb.getReturnData());
            }
            this.getView().close();
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String item = ((Control) evt.getSource()).getKey();
        if ("btnok".equals(item)) {

            String radiogroupfield = (String) this.getModel().getValue("radiogroupfield");

            Object formulaTemp = this.getFormCustomParam("formula_temp");

            // formula_temp must be a Boolean when present, and true returns at once. Choosing
            // TARGET ("2") returns the formula parameter; any other choice returns
            // originalformula, together with the choice itself.
            if (formulaTemp != null && (Boolean) formulaTemp) {
                String formula = (String) this.getFormCustomParam("formula");
                String originalFormula = (String) this.getFormCustomParam("originalformula");
                Map<String, String> returnData = new HashMap<>(2);
                returnData.put("radiogroupfield", radiogroupfield);
                if (TARGET.equals(radiogroupfield)) {
                    returnData.put("formula", formula);
                } else {
                    returnData.put("formula", originalFormula);
                }
                getView().returnDataToParent(returnData);
                getView().close();
            } else {
                // Otherwise the choice and the model id go to the formula dialog, whose result
                // arrives in closedCallBack.
                FormShowParameter formShowParameter = new FormShowParameter();
                formShowParameter.setFormId("bcm_rulevnewformula");
                formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
                formShowParameter.setCustomParam("KEY_MODEL_ID", this.getModelId());
                formShowParameter.setCustomParam("radiogroupfield", radiogroupfield);
                CloseCallBack closeCallBack = new CloseCallBack(this, "chooseVType");
                formShowParameter.setCloseCallBack(closeCallBack);
                this.getView().showForm(formShowParameter);
            }
        }

    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        this.getModel().setValue("radiogroupfield", SOURCE);
    }
}
