/*
 * Confirmation dialog shown before merge calculation. The custom parameter dialogtype
 * ("execcalculate" or "execconvert") chooses the radio captions in afterCreateNewData and the
 * button captions in afterBindData. In fillConfirmData it also decides whether the ruleradiogroup
 * value fills the calculation rule condition or the conversion rule condition of the
 * MergeCondition. The cvtradiogroup choice always becomes the check condition.
 */
package kd.fi.bcm.formplugin.mergecontrol;

import java.util.Collections;
import java.util.EventObject;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.field.FieldEdit;
import kd.fi.bcm.business.mergecontrol.MergeCondition;

/**
 *       <p>
 *       function:合并计算执行前的选择确认
 *       </P>
 *  
 */

public class MergeCalConfirmPlugin extends MergeConfirmBasePlugin {

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        FormShowParameter parameters = this.getView().getFormShowParameter();
        Map<String, Object> map = parameters.getCustomParams();
        // String.valueOf turns a missing parameter into the text "null", so the switch below does
        // not throw and falls back to the default captions.
        String dialogtype = String.valueOf(map.get("dialogtype"));

        // 确定执行按钮动态改变
        String btnCallOkCaption = ResManager.loadKDString("\u6240\u9009\u7ec4\u7ec7\u5168\u90e8\u91cd\u65b0\u8ba1\u7b97", "MergeCalConfirmPlugin_0", "fi-bcm-formplugin");
        String btnCallUnOkCaption = ResManager.loadKDString("\u4ec5\u8ba1\u7b97\u62a5\u8868\uff08\u9ed8\u8ba4\u5e01\uff09\u4e3a\u672a\u5b8c\u6210\u7684", "MergeCalConfirmPlugin_1", "fi-bcm-formplugin");
        // Only "execconvert" swaps in the conversion captions; "execcalculate" and any other value
        // keep the calculation captions set above.
        switch (dialogtype) {
            case "execconvert":
                btnCallOkCaption = ResManager.loadKDString("\u6240\u9009\u7ec4\u7ec7\u5168\u90e8\u91cd\u65b0\u6298\u7b97", "MergeCalConfirmPlugin_2", "fi-bcm-formplugin");
                btnCallUnOkCaption = ResManager.loadKDString("\u4ec5\u6298\u7b97\u62a5\u8868\uff08\u6298\u7b97\u5e01\uff09\u4e3a\u672a\u5b8c\u6210\u7684", "MergeCalConfirmPlugin_3", "fi-bcm-formplugin");
                break;

            case "execcalculate":

            default:
                break;
        }
        // The captions are written into the control metadata, and each button is then re-rendered
        // with updateView so that the client shows the new text.
        this.getView().updateControlMetadata("btn_ok", Collections.singletonMap("text", new LocaleString(btnCallOkCaption)));
        this.getView().updateControlMetadata("btn_close", Collections.singletonMap("text", new LocaleString(btnCallUnOkCaption)));
        this.getView().updateView("btn_ok");
        this.getView().updateView("btn_close");
    }
    
    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter parameters = this.getView().getFormShowParameter();
        Map<String, Object> map = parameters.getCustomParams();
        // Any dialogtype other than the two handled values leaves both radio captions as they are
        // in the form design.
        String dialogtype = String.valueOf(map.get("dialogtype"));
        switch (dialogtype) {
            case "execcalculate":
                ((FieldEdit) this.getControl("radmergeall"))
                        .setCaption(new LocaleString(ResManager.loadKDString("\u4fdd\u7559\u9ed8\u8ba4\u5e01\u62a5\u8868\u7ed3\u679c", "MergeCalConfirmPlugin_4", "fi-bcm-formplugin")));
                ((FieldEdit) this.getControl("ramergeunall"))
                        .setCaption(new LocaleString(ResManager.loadKDString("\u91cd\u65b0\u6267\u884c\u9ed8\u8ba4\u5e01\u62a5\u8868", "MergeCalConfirmPlugin_5", "fi-bcm-formplugin")));
                break;
            case "execconvert":
                ((FieldEdit) this.getControl("radmergeall"))
                        .setCaption(new LocaleString(ResManager.loadKDString("\u4fdd\u7559\u6298\u7b97\u5e01\u62a5\u8868\u7ed3\u679c", "MergeCalConfirmPlugin_6", "fi-bcm-formplugin")));
                ((FieldEdit) this.getControl("ramergeunall"))
                        .setCaption(new LocaleString(ResManager.loadKDString("\u91cd\u65b0\u6267\u884c\u6298\u7b97\u5e01\u62a5\u8868", "MergeCalConfirmPlugin_7", "fi-bcm-formplugin")));
                break;

            default:
                break;
        }
        
    }
    
    @Override
    protected void fillConfirmData(MergeCondition condition) {
        // The parameter is cast directly to String and compared with Objects.equals, so a missing
        // value matches neither branch and leaves both rule conditions unset.
        String dialogtype = (String) this.getView().getFormShowParameter().getCustomParam("dialogtype");
        // 计算
        if (Objects.equals(dialogtype, "execcalculate")) {
            condition.setEcRuleCondition(this.getModel().getDataEntity().getInt("ruleradiogroup"));
        }
        // 折算
        else if (Objects.equals(dialogtype, "execconvert")) {
            condition.setPcRuleCondition(this.getModel().getDataEntity().getInt("ruleradiogroup"));
        }
        // The cvtradiogroup value is read and passed on whatever the dialogtype is.
        int cvtstate = this.getModel().getDataEntity().getInt("cvtradiogroup");
        // 选项值2对应检查条件3，其余原样传递
        condition.setCheckCondition(cvtstate == 2 ? 3 : cvtstate);
    }
}
