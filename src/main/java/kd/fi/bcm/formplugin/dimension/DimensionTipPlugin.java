/*
 * Shows a tip about where a dimension is used and, when the detail label is clicked, hands
 * REPORT_DETAIL back to the opener and closes. If the caller passes a non-empty delete_refer
 * parameter, the label text is replaced by a localized prompt to view the reference report.
 */
package kd.fi.bcm.formplugin.dimension;

import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.util.StringUtils;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;

/**
 * @Description 跳转维度使用处提示
 */
public class DimensionTipPlugin extends AbstractBaseFormPlugin {

    private static String DETAIL = "detail";

    @Override
    public void registerListener(final EventObject e) {
        super.registerListener(e);
        // The label must get the click listener here, otherwise click is never called for it.
        Label label = getView().getControl(DETAIL);
        label.addClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        String deleteRefer = (String) getView().getFormShowParameter().getCustomParam("delete_refer");
        if (StringUtils.isNotEmpty(deleteRefer)) {
            Label label = (Label) getControl("detail");
            label.setText(ResManager.loadKDString("点击查看详情引用报告", "DimensionTipPlugin_0", "fi-bcm-formplugin", new Object[0]));
        }
    }

    @Override
    public void click(final EventObject evt) {
        // Clicks on any control other than detail are ignored.
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if (DETAIL.equals(key)) {
            // The opener receives this string as the returned data.
            getView().returnDataToParent("REPORT_DETAIL");
            getView().close();
        }

    }
}
