/*
 * Opens the editing tab for a template, or brings it to the front if that tab is already open
 * under the main view. Old-style templates are not opened; instead a tip lists every template of
 * the same model that is flagged as old. The tab's page id joins the list page id and the template
 * id, so each list page gets one tab per template. The new form is shown through the parent view
 * when there is one, and the calling plugin is registered for its "processClosedCallBack" close
 * callback.
 */
package kd.fi.bcm.formplugin.template.util;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.common.util.ObjectSerialUtil;

public class SaveTemplateUtil {
    /**
     * Custom parameter key that carries the read-only flag to the opened template form.
     */
    private static final String read = "read";
    private static final String categoryReadOnly = "categoryReadOnly";

    public static void openTemplateProcessPage(TemplateModel template, String formId, IFormView view, IFormPlugin plugin) {

        IFormView mainPageView = view.getMainView();

        // For example, page id "abc" and template id 123 give "abc123". The same id is used for
        // the lookup below and for the new page, so the lookup finds a tab opened earlier.
        String pageId = view.getPageId() + template.getId();
        IFormView parentView = view.getParentView();

        if (mainPageView != null && mainPageView.getView(pageId) != null) {
            IFormView childFormView = mainPageView.getView(pageId);
            childFormView.activate();
            // Sends the activation to the client so the existing tab is actually shown.
            view.sendFormAction(childFormView);
        } else {
            FormShowParameter formShowParameter = new FormShowParameter();
            boolean isNewPage = !template.isOldTemplate();//旧模板不再提供维护功能，需要新增
            // An old template gets only the tip. Nothing is opened and no callback is registered.
            if (!isNewPage) {
                //提示重新维护
                showOldTemplateTips(template.getModelId(),view);
                return;
            }
            formShowParameter.setFormId("bcm_multiviewtemplate");
            // A non-empty formId replaces the default form.
            if (StringUtils.isNotEmpty(formId)) {
                formShowParameter.setFormId(formId);
            }
            formShowParameter.setPageId(pageId);
			formShowParameter.setCustomParam("KEY_MODEL_ID", view.getPageCache().get("KEY_MODEL_ID"));
			formShowParameter.setCustomParam("listPageID", view.getPageId());
			BigDecimal versionNumber = (BigDecimal) template.get("versionnumber");
			// The version number is formatted with one decimal, so 2 becomes "V2.0" in the
			// caption.
			String version = String.format("V%.1f", versionNumber.floatValue());
			formShowParameter.setCaption(
					String.format(ResManager.loadKDString("编辑模板-%1$s %2$s", "TemplateListPlugin_16", "fi-bcm-formplugin", new Object[0]),
							template.getName(), version));


            // The whole template is passed to the opened form as serialized bytes.
            formShowParameter.setCustomParam("template_model", ObjectSerialUtil.toByteSerialized(template));
            formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            formShowParameter.getOpenStyle().setTargetKey("_submaintab_");
            // 为列表页签新建，为true
            formShowParameter.setCustomParam("List_entry", Boolean.TRUE);
			formShowParameter.setCustomParam("rank", view.getPageCache().get("rank"));
            CloseCallBack closeCallBack = new CloseCallBack(plugin, "processClosedCallBack");
            formShowParameter.setCloseCallBack(closeCallBack);
           // The flag is "true" whenever the list page cache holds any value under
           // "templateonlyreader"; otherwise it is null.
           String res = view.getPageCache().get("templateonlyreader")!=null?"true":null;
           formShowParameter.setCustomParam(read,res);

            // With no parent view, the form opens from this view itself.
            if (parentView == null) {
                view.showForm(formShowParameter);
                return;
            }
            // The parent ids make the new tab open under the parent page. The action is then sent
            // to the parent so the client receives it.
            formShowParameter.setParentPageId(parentView.getPageId());
            formShowParameter.setParentFormId(parentView.getEntityId());
            parentView.showForm(formShowParameter);
            view.sendFormAction(parentView);
        }
    }

    /**
     * 旧报表模板无法在系统中维护，提示需要重新搭建的模板。
     * @param modelId
     * @param view
     */
    public static void showOldTemplateTips(Long modelId,IFormView view){
        // Loads the id, number and name of every template in the model that is flagged as old.
        QFilter qfm = new QFilter("model", "=", modelId);
        QFilter qfo = new QFilter("isOldTemplate", "=", "1");
        DynamicObject[] oldTemplate
                = BusinessDataServiceHelper.load("bcm_templateentity", "id,number,name", new QFilter[]{qfm,qfo});
        StringBuilder sb=new StringBuilder();


        for (DynamicObject obj:oldTemplate) {
            sb.append(obj.getString("number"));
            sb.append(" ");
            sb.append(obj.getString("name"));
            sb.append("，");
        }
        // Drops the separator after the last entry, so the list reads "N1 Name1，N2 Name2".
        sb.deleteCharAt(sb.lastIndexOf("，"));
        // The tip joins three localized messages with line breaks, and the template list fills the
        // last one.
        view.showTipNotification(
                ResManager.loadKDString("部分报表模板由于使用的创建方式系统已不再支持维护，因此请在“报表模板”菜单中新增相应报表模板，此操作不会影响业务数据。","SaveTemplateUtil_0","fi-bcm-formplugin", new Object[0])+"\n"
                +ResManager.loadKDString("报表模板新增操作说明请见：https://club.kdcloud.com/article/233903797708565248。","SaveTemplateUtil_1","fi-bcm-formplugin", new Object[0])+"\n"
                        +String.format(ResManager.loadKDString("需要重新搭建的报表模板如下：%s","SaveTemplateUtil_2","fi-bcm-formplugin", new Object[0]),sb.toString()));


    }

}
