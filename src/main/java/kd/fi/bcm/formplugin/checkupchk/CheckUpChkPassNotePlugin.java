/*
 * Shows a dialog for entering a note, prefilled from the "note" custom parameter when the caller
 * passes one. Clicking OK with an empty note shows a tip and keeps the dialog open; otherwise the
 * note is returned to the parent and the dialog closes.
 */
package kd.fi.bcm.formplugin.checkupchk;

import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Control;
import kd.bos.util.StringUtils;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;

public class CheckUpChkPassNotePlugin extends AbstractBaseFormPlugin {

    private static final String BTN_OK = "btnok";
    private static final String NOTE = "note";

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(BTN_OK);//注册按钮事件
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control)evt.getSource()).getKey();
        if(BTN_OK.equals(key)) {
            String note = getModel().getValue(NOTE).toString();
            if(StringUtils.isEmpty(note)) {
                getView().showTipNotification(ResManager.loadKDString("请输入批注。", "CheckUpChkPassNotePlugin_0", "fi-bcm-formplugin", new Object[0]));
                return;
            }
            returnDataToParent(note);
            getView().close();//关闭批注框
        }
    }
    
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The field is prefilled only when the caller supplied a note, so a new note starts empty.
        if(this.getView().getFormShowParameter().getCustomParam("note")!=null) {
            this.getModel().setValue("note", this.getView().getFormShowParameter().getCustomParam("note"));
        }
    }

}
