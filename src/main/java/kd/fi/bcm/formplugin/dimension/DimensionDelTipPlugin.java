/*
 * Shows a confirmation dialog that lists the organization members affected by a dimension deletion
 * and reports the user's choice back to the opener. The caller passes a title and a serialized
 * member list as custom parameters. After the data is created, the title is shown and at most five
 * members are rendered as escaped HTML lines. A further button opens a modal form that receives
 * the same serialized list, while the confirm and cancel buttons return Yes or Cancel to the
 * parent and close the view.
 */
package kd.fi.bcm.formplugin.dimension;

import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Html;
import kd.bos.form.control.Label;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;

/**
 * 维度删除时，组织成员提示
 *
 */
public class DimensionDelTipPlugin extends AbstractBaseFormPlugin {

    private static final String BTN_MORE = "btn_more";

    private static final String BTN_OK = "btn_ok";

    private static final String BTN_CANCEL = "btn_cancel";

    private static final String BCM_DIMENSION_DEL_MORE = "bcm_dimensiondelmore";

    @Override
    public void initialize() {
        super.initialize();
        // All three keys must be registered here, otherwise click never receives their events.
        this.addClickListeners(BTN_MORE, BTN_OK, BTN_CANCEL);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter parameter = getView().getFormShowParameter();
        Map<String, Object> customParams = parameter.getCustomParams();
        // 设置页面标题
        Label label = getControl("ftitle");
        label.setText((String) customParams.get("title"));

        // 设置成员
        Html content = getControl("fcontent");
        // The msg parameter must be present, since toString is called on it directly; it is
        // rebuilt into a list by the inherited deSerializedBytes helper.
        @SuppressWarnings("unchecked") List<DynamicObject> msg = (List<DynamicObject>) deSerializedBytes(customParams.get("msg").toString());
        String conent;
        // With more than five members only the first five are shown and panel flexpanelap4 is made
        // visible; with five or fewer all are shown and the panel is hidden. Seven members, for
        // example, give five lines and a visible panel.
        if (msg.size() > 5) {
            getView().setVisible(true, "flexpanelap4");
            // Each line is the member number and name joined by a space and then escaped, so the
            // line-break separators are the only markup in the content.
            conent = msg.stream().limit(5).map(dy -> escapeHtml(dy.getString("number") + " " + dy.getString("name")))
                    .collect(Collectors.joining("</br>"));
        } else {
            conent = msg.stream().map(dy -> escapeHtml(dy.getString("number") + " " + dy.getString("name")))
                    .collect(Collectors.joining("</br>"));
            getView().setVisible(false, "flexpanelap4");
        }

        content.setConent(conent);
    }

    private static String escapeHtml(String text) {
        // The ampersand is replaced first so entities produced by later replacements are not
        // escaped again; "a<b&c" becomes "a&lt;b&amp;c".
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        IFormView view = getView();
        switch (key) {
            case BTN_MORE:
                FormShowParameter parameter = new FormShowParameter();
                parameter.setFormId(BCM_DIMENSION_DEL_MORE);
                parameter.setCaption(ResManager.loadKDString("组织成员列表", "DimensionDelTipPlugin_0", "fi-bcm-formplugin", new Object[0]));
                parameter.getOpenStyle().setShowType(ShowType.Modal);
                // The raw serialized msg value is forwarded, not the deserialized list.
                parameter.setCustomParam("msg", getView().getFormShowParameter().getCustomParam("msg"));
                getView().showForm(parameter);
                break;
            case BTN_OK:
                // The parent receives Yes as the returned data, while cancel below sends Cancel
                // the same way.
                view.returnDataToParent(MessageBoxResult.Yes);
                view.close();
                break;
            case BTN_CANCEL:
                view.returnDataToParent(MessageBoxResult.Cancel);
                view.close();
                break;
            default:
                break;
        }

    }
}
