/*
 * Drives an import dialog for the derive rules of one scheme. The scheme id, scheme name and
 * dialog title come from the form's custom parameters. The user can download a template built by
 * DIDeriveRuleExportImp, upload one file, and confirm. Confirming passes the uploaded file path,
 * the scheme id and the chosen import type to DIDeriveRuleImportImp, and then shows its success
 * count and error messages in the di_membmapimporttip modal form. The upload and file panels swap
 * visibility, and filename and filepath in the model hold the current upload.
 */
package kd.fi.bcm.formplugin.intergration.di;

import java.io.IOException;
import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.plugin.ImportStartData;
import kd.bos.form.plugin.ImportStartPlugin;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.integration.di.service.IDIExportService;
import kd.fi.bcm.business.integration.di.service.IDIImportService;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.formplugin.intergration.di.importexport.DIDeriveRuleExportImp;
import kd.fi.bcm.formplugin.intergration.di.importexport.DIDeriveRuleImportImp;
import kd.fi.bcm.formplugin.util.ImportAndExportUtil;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class DIDeriveRuleStartPlugin extends ImportStartPlugin {
    protected static WatchLogger logger = BcmLogFactory.getWatchLogInstance(DIDeriveRuleStartPlugin.class);

    @Override
    public void initialize() {
        this.addClickListeners(new String[]{"btnok", "btndownload", "btnresetfile", "btnimgzipdelete"});
        Image uploadImage = (Image) getControl("btnupload");
        // Registering this plugin as the upload listener is what routes uploaded files to
        // upload().
        uploadImage.addUploadListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The dialog opens with the file panel hidden, so the upload panel is what the user sees
        // first.
        getView().setVisible(false, new String[]{"filepanel"});
        FormShowParameter showParam = this.getView().getFormShowParameter();
        // The caller must pass a title custom parameter.
        String titleName = showParam.getCustomParam("title").toString();
        Label title = (Label) getControl("title");
        title.setText(titleName);
        // The import type defaults to OVERRIDENEW.
        getModel().setValue("importtype", ImportStartData.ImportStartTypeEnum.OVERRIDENEW.getType());
    }

    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        switch (key) {
            case "btnresetfile":
                // Resetting clears both file fields, so importData refuses to run until a new file
                // is uploaded.
                getModel().setValue("filename", "");
                getModel().setValue("filepath", "");
                getView().setVisible(false, new String[]{"filepanel"});
                getView().setVisible(true, new String[]{"uploadpanel"});
                break;
            case "btnok":
                this.importData();
                break;
            case "btndownload":
                FormShowParameter parameter = getView().getFormShowParameter();
                Long schemeId = (Long) parameter.getCustomParam("schemeId");
                String schemeName = (String) parameter.getCustomParam("schemeName");
                IDIExportService exportService = new DIDeriveRuleExportImp();
                // The template is built for the caller's scheme, and the scheme name is put into
                // the downloaded file's name.
                XSSFWorkbook workbook = exportService.exportTemplate(schemeId);
                try {
                    String url = ImportAndExportUtil.writeFile(workbook,
                            String.format(ResManager.loadKDString("%1$s_特殊转换规则导出模板", "DIDeriveRuleStartPlugin_2", "fi-bcm-formplugin", new Object[0]), schemeName));
                    if(StringUtils.isNotEmpty(url)) {
                        // The client gets a download action only when writeFile returned a
                        // non-empty URL.
                        getView().getService(IClientViewProxy.class).addAction("download", url);
                    }
                } catch (IOException e) {
                    // A write failure is logged and turned into a business exception that is shown
                    // to the user.
                    logger.error(e.getMessage());
                    throw new KDBizException(ResManager.loadKDString("导出模板失败", "DIDeriveRuleStartPlugin_1", "fi-bcm-formplugin", new Object[0]));
                }
                break;
            default:
                break;
        }
    }

    private void importData() {
        String url = (String) getModel().getValue("filepath");
        FormShowParameter parameter = this.getView().getFormShowParameter();
        Long schemeId = (Long) parameter.getCustomParam("schemeId");
        // A blank filepath means nothing has been uploaded, or the file was reset.
        if (kd.bos.dataentity.utils.StringUtils.isBlank(url)) {
            this.getView().showErrorNotification(ResManager.loadKDString("请上传数据文件后操作。", "DIDeriveRuleStartPlugin_3", "fi-bcm-formplugin", new Object[0]));
        } else {
            IDIImportService importService = new DIDeriveRuleImportImp();
            String importModel = getModel().getValue("importtype").toString();
            // importData fills the service's error list and success count, which are read right
            // after.
            importService.importData(url, schemeId, importModel);
            this.openTipsPage(importService.getErrorMsgs(), importService.getSuccessCount());
        }
    }

    private void openTipsPage(List<Object> errorMsgs, Integer successCount) {
        String titleInfo;
        // Any error switches the title to the wording that points the user to the details.
        if (errorMsgs.size() > 0) {
            titleInfo = String.format(ResManager.loadKDString("导入成功%1$s行，展开详情查看失败数据", "DIDeriveRuleStartPlugin_5", "fi-bcm-formplugin", new Object[0]), successCount);
        } else {
            titleInfo = String.format(ResManager.loadKDString("导入成功%1$s行", "DIDeriveRuleStartPlugin_4", "fi-bcm-formplugin", new Object[0]), successCount);
        }
        String detailInfo = "";
        // With more than 2000 errors, only the first 2000 are shown, which limits the size of the
        // parameter sent to the tip form.
        if (errorMsgs.size() > 2000) {
            // For example, 2500 messages give a detail string made of the first 2000, joined with
            // no separator.
            detailInfo = errorMsgs.subList(0, 2000).stream().map(Object::toString).collect(Collectors.joining(""));
        } else {
            detailInfo = errorMsgs.stream().map(Object::toString).collect(Collectors.joining(""));
        }
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("di_membmapimporttip");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("title", titleInfo);
        // isAllSuccess is true only when the error list is empty.
        showParameter.setCustomParam("isAllSuccess", errorMsgs.size() == 0);
        showParameter.setCustomParam("detail", detailInfo);
        this.getView().showForm(showParameter);
    }

    @Override
    public void upload(UploadEvent evt) {
        Object[] urls = evt.getUrls();
        // Only the first uploaded URL is kept. The file name is the text after its last slash, so
        // a/b/rules.xlsx gives rules.xlsx.
        if (urls.length > 0) {
            String url = (String) urls[0];
            IFormView view = getView();
            view.setVisible(true, new String[]{"filepanel"});
            view.setVisible(false, new String[]{"uploadpanel"});
            IDataModel model = getModel();
            model.setValue("filename", url.substring(url.lastIndexOf("/") + 1));
            model.setValue("filepath", url);
        }
    }

    /**
     * The override is empty and does not call super, so the base class's before-close handling
     * does not run.
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {}
}
