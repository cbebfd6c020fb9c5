/*
 * A field control that opens the bcm_multiplememberf7 form as a modal dialog when clicked. When
 * that dialog closes, it writes one value from the returned rows into the model field
 * basedatafield.
 */
package kd.fi.bcm.formplugin.database;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;

public class BaseDataEditExt extends BasedataEdit{
    private int paramvalue;
    @Override
    public void click() {
        FormShowParameter para = null;
        para = new FormShowParameter();
        para.setFormId("bcm_multiplememberf7");
        para.getOpenStyle().setShowType(ShowType.Modal);
        // paramvalue is sent as a string, so 5 becomes "5". If setParams was never called, the
        // dialog receives "0".
        para.setCustomParam("dimension", paramvalue + "");
        CloseCallBack closeCallBack = new CloseCallBack();
            closeCallBack.setControlKey(this.getKey());
        para.setCloseCallBack(closeCallBack);
        this.getView().showForm(para);
    }
    public void closedCallBack(ClosedCallBackEvent e) {
        DynamicObjectCollection doc = (DynamicObjectCollection) e.getReturnData();
        if (doc == null || doc.isEmpty()) {
            return;
        }
        // Only the first returned row is used, read by column position 3. Any further rows are
        // ignored, and a null or empty result changes nothing.
        this.getModel().setValue("basedatafield",doc.get(0).get(3));
    }
    public void setParams(int param) {
        this.paramvalue = param;
    }

}
