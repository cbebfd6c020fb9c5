/*
 * Drives a dialog that imports business rules from an uploaded file into the model given by the
 * modelId custom parameter. Uploading stores the file URLs, serialized, in the page cache under
 * "urls" and enables the import button; removing the file clears them and disables it. Clicking
 * import checks that no intelligent merge is running and that a file is cached, can export a
 * backup first, and then asks for confirmation worded by import type. On Yes, confirmCallBack
 * imports the first cached URL and writes an operation log. On success it also returns "OK" to the
 * parent and closes. Changing the import type resets the backup checkbox.
 */
package kd.fi.bcm.formplugin.computing;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.fi.bcm.business.allinone.service.MergeProgressHelper;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.enums.rule.BizRuleImportTypeEnum;
import kd.fi.bcm.common.util.ObjectSerialUtil;

public class BizRuleImportPlugin extends AbstractFormPlugin implements UploadListener {

    private static final String KEY_ATTACHMENTPANEL = "attachment";
    private static final String FI_BCM_FORMPLUGIN = "fi-bcm-formplugin";
    private static final String IMPORT = "btn_import";

    /**
     * These three strings are the localized operation name, success status and failure status
     * written to the operation log after an import.
     */
    private String getOperationImport(){
        return ResManager.loadKDString("导入完整规则","BizRuleImportPlugin_4",FI_BCM_FORMPLUGIN, new Object[0]);
    }
    private String getOperationStatusSuccess(){
        return ResManager.loadKDString("导入成功并覆盖","BizRuleImportPlugin_5",FI_BCM_FORMPLUGIN, new Object[0]);
    }
    private String getOperationStatusFail(){
        return ResManager.loadKDString("导入失败","BizRuleImportPlugin_6",FI_BCM_FORMPLUGIN, new Object[0]);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registering this plugin on the attachment panel is what routes upload and remove events
        // to afterUpload and afterRemove.
        AttachmentPanel attachmentPanel = this.getView().getControl(KEY_ATTACHMENTPANEL);
        attachmentPanel.addUploadListener(this);
        this.addClickListeners(IMPORT);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = ((Control)evt.getSource());
        if(IMPORT.equals(control.getKey())){
            // 是否有模型正在进行智能合并
            long modelId = (long) getView().getFormShowParameter().getCustomParam("modelId");
            if(MergeProgressHelper.hasMergeExecute(modelId)){
                getView().showTipNotification(ResManager.loadKDString("当前有智能合并正在执行，请稍后再导入。", "BizRuleImportPlugin_0", FI_BCM_FORMPLUGIN, new Object[0]));
                return ;
            }
            // 文件是否上传
            if(getPageCache().get("urls") == null){
                getView().showTipNotification(ResManager.loadKDString("请先上传文件。", "BizRuleImportPlugin_1", FI_BCM_FORMPLUGIN, new Object[0]));
                return ;
            }
            boolean isSelect = (boolean) getModel().getValue("exportbackup");
            String message = null;

            // When the backup box is checked, the current rules are exported before the user is
            // asked anything; a non-null message from the export is shown as an error and no
            // confirmation follows.
            if(isSelect){
                String modelShowNumber = (String)getView().getFormShowParameter().getCustomParam("modelNum");
                message = BizRuleExportHelper.exportBizRule(getView()
                        .getService(IClientViewProxy.class), modelId, modelShowNumber, RequestContext.get().getCurrUserId(), Collections.emptyList());
            }

            String importType = getImportType();

            if(message == null){
                // The IMPORT callback id is what confirmCallBack checks to recognise the answer to
                // this dialog.
                getView().showConfirm(getConfirmMessage(importType), MessageBoxOptions.YesNo, new ConfirmCallBackListener(IMPORT, this));
            }else{
                getView().showErrorNotification(message);
            }

        }
    }

    /**
     * Maps the import type code to its warning: "1" overwrites all rules, "2" updates existing
     * rules and adds missing ones, "3" only adds missing ones; any other code gets the overwrite
     * text.
     */
    private String getConfirmMessage(String importType){
        switch (importType){
            case "1":
                return ResManager.loadKDString("该操作将会覆盖当前体系下所有规则。确认要导入吗？", "BizRuleImportPlugin_2", FI_BCM_FORMPLUGIN, new Object[0]);
            case "2":
                return ResManager.loadKDString("该操作将会更新当前体系下存在的规则并新增当前体系下不存在的规则。确认要导入吗？", "BizRuleImportPlugin_7", FI_BCM_FORMPLUGIN, new Object[0]);
            case "3":
                return ResManager.loadKDString("该操作将会新增当前体系下不存在的规则。确认要导入吗？", "BizRuleImportPlugin_8", FI_BCM_FORMPLUGIN, new Object[0]);
            default:
                return ResManager.loadKDString("该操作将会覆盖当前体系下所有规则。确认要导入吗？", "BizRuleImportPlugin_2", FI_BCM_FORMPLUGIN, new Object[0]);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        String callBackId = event.getCallBackId();
        // Only a Yes answer to the import dialog proceeds; No leaves the form open with the file
        // still cached.
        if (MessageBoxResult.Yes.getValue() == event.getResult().getValue() && IMPORT.equals(callBackId)) {

            long modelId = (long) getView().getFormShowParameter().getCustomParam("modelId");

            getView().showLoading(new LocaleString(ResManager.loadKDString("正在导入，请稍后。", "BizRuleImportPlugin_3", FI_BCM_FORMPLUGIN, new Object[0])));
            // Only the "url" entry of the first uploaded file is imported; any further uploads in
            // the list are ignored.
            List<Object> urls = (List) ObjectSerialUtil.deSerializedBytes(getPageCache().get("urls"));
            String importType = getImportType();
            // A null result means success; otherwise the returned string is the error message
            // shown to the user.
            String result = new BizRuleImportService(importType).importBizRule(this.getView(), (String) ((Map) urls.get(0)).get("url"));
            this.getView().hideLoading();

            if(result==null){
                getView().returnDataToParent("OK");
                OperationLogUtil.writeOperationLog(getView(), getOperationImport(), getOperationStatusSuccess(), modelId);
                this.getView().close();
            }else{
                getView().showErrorNotification(result);
                OperationLogUtil.writeOperationLog(getView(), getOperationImport(), getOperationStatusFail(), modelId);
            }

        }
    }

    private String getImportType() {
        // An empty import type field falls back to the override code; any other value is used in
        // its string form.
        return getModel().getValue("importtype") == null ? BizRuleImportTypeEnum.OVERRIDE.getCode() : String.valueOf(getModel().getValue("importtype"));
    }

    @Override
    public void afterUpload(UploadEvent evt) {
        List<Object> urls = new ArrayList(10);
        Collections.addAll(urls, evt.getUrls());
        // The URLs are serialized because the page cache stores strings; click and confirmCallBack
        // read the same key back.
        this.getPageCache().put("urls", ObjectSerialUtil.toByteSerialized(urls));
        this.getView().setEnable(true, IMPORT);
    }

    @Override
    public void afterRemove(UploadEvent evt) {
        this.getPageCache().put("urls", null);
        this.getView().setEnable(false, IMPORT);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        // Import stays disabled until a file is uploaded, and backup starts checked to match the
        // override type used when the type field is empty.
        this.getView().setEnable(false, IMPORT);
        this.getModel().setValue("exportbackup",true);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        if(name.equals("importtype")){
            // Only the first change in the set is read: an empty or override type turns backup on,
            // any other type turns it off, and the user can still change it afterwards.
            if(e.getChangeSet()[0].getNewValue() == null || e.getChangeSet()[0].getNewValue().equals(BizRuleImportTypeEnum.OVERRIDE.getCode())){
                this.getModel().setValue("exportbackup",true);
            }else{
                this.getModel().setValue("exportbackup",false);
            }
        }
    }

}
