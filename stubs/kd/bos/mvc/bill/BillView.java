// Stand-in for the host platform: the view of a bill; opens the stored bill its parameter names.
package kd.bos.mvc.bill;

import kd.bos.bill.BillShowParameter;
import kd.bos.mvc.form.FormView;

public class BillView extends FormView {
    public BillView() {
    }

    @Override
    protected Object getPkIdToLoad() {
        if (formShowParameter instanceof BillShowParameter) {
            return ((BillShowParameter) formShowParameter).getPkId();
        }
        return formShowParameter.getCustomParam("pkId");
    }
}
