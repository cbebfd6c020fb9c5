/*
 * Imports paper templates from an uploaded JSON file into the model, scenario and catalog passed
 * in as custom params. afterUpload and afterRemove keep the file URL and type in the page cache.
 * The OK click reads the file back from the temp file cache, builds a map from old number and
 * version to import number, and passes both to the inner-trade or investment-elimination import
 * helper. It then shows a summary, writes operation logs and closes the form. The change-number
 * button opens a modal form with the list of numbers in the file. The edited list comes back
 * through closedCallBack and is cached, and a new upload or a removal discards it.
 */
package kd.fi.bcm.formplugin.papertemplate;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.tempfile.TempFileCacheDownloadable;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Button;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.orm.util.CollectionUtils;
import kd.fi.bcm.business.innertrade.model.IntrTemplate;
import kd.fi.bcm.business.innertrade.report.IntrTmplImportExportHelper;
import kd.fi.bcm.business.invest.helper.InvTmplImportExportHelper;
import kd.fi.bcm.business.invest.model.InvTemplate;
import kd.fi.bcm.business.papertemplate.PaperTemplateService;
import kd.fi.bcm.business.papertemplate.PaperTmplImportInfo;
import kd.fi.bcm.business.papertemplate.PaperTmplImportResult;
import kd.fi.bcm.business.papertemplate.PaperTmplTransferHelper;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.enums.TemplateCatalogEnum;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.common.enums.status.ResultStatusEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.MapInitHelper;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;

import org.apache.commons.io.IOUtils;

public class PaperTmplImportPlugin extends AbstractBaseFormPlugin implements UploadListener {
    private static final WatchLogger log = BcmLogFactory.getWatchLogInstance(true, PaperTmplImportPlugin.class);
    private static final String BTNOK = "btnok";
    private static final String CHANGENUM = "changenum";
    private static final String ATTACHMENTPANELAP = "attachmentpanelap";
    /**
     * Page-cache keys for the last uploaded file's type and URL, written by afterUpload and read
     * by checkFileType and getImportDate.
     */
    private static final String CACHEKEY_FILE_TYPE = "file_type";
    private static final String CACHEKEY_FILE_URL = "file_url";
    private static final String JSON_FILETYPE = "json";
    /**
     * Key for the serialized list of number rows, used both in this page cache and as the custom
     * param sent to the number-setting form.
     */
    public static final String TMP_LIST_KEY = "tmpList";
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners(BTNOK,CHANGENUM);
        AttachmentPanel attach = this.getControl(ATTACHMENTPANELAP);
        // Uploads and removals on the attachment panel reach afterUpload and afterRemove below.
        attach.addUploadListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Long modelId = LongUtil.toLong(this.getFormCustomParam("KEY_MODEL_ID"));
        Long catalog = LongUtil.toLong(this.getFormCustomParam("templatecatalog"));
        Long sceneid = LongUtil.toLong(this.getFormCustomParam("KEY_SCENARIO_ID"));
        // If any of model, catalog or scenario converts to 0, the form shows an error, disables OK
        // and stops, so no import can start.
        if(modelId.longValue() == 0 || catalog.longValue() == 0 || sceneid.longValue() == 0){
            this.getView().showErrorNotification(ResManager.loadKDString("导入参数有问题，请检查体系、情景和模板分类。","InvTmplImportPlugin_2", "fi-bcm-formplugin", new Object[0]));
            this.getView().setEnable(false,BTNOK);
            return;
        }
        this.getPageCache().put("KEY_MODEL_ID",modelId.toString());
        String templateType = (String) getFormCustomParam("templateType");
        // The change-number button is shown only when the templateType param is the
        // investment-elimination type.
        this.getView().setVisible(TemplateCatalogEnum.INVELIM.getTemplatetype().equals(templateType),new String[]{CHANGENUM});
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Button) evt.getSource()).getKey();
        if(BTNOK.equals(key)){
            try{
                // Runs first, so a missing upload or a non-JSON file stops the import before
                // anything else is read.
                String jsonString = getImportDate();
                Long catalog = LongUtil.toLong(this.getFormCustomParam("templatecatalog"));
                Long sceneid = LongUtil.toLong(this.getFormCustomParam("KEY_SCENARIO_ID"));
                // The type that decides the import helper is resolved from the catalog id, not
                // from the templateType param used for button visibility.
                String templateType = PaperTemplateService.getTemplateType(catalog.toString());
                if (StringUtils.isBlank(templateType)){
                    this.getView().showErrorNotification(ResManager.loadKDString("请选择具体的模板分类。", "PaperTemplateListPlugin_38",
                        "fi-bcm-formplugin", new Object[0]));
                    return;
                }
                // 旧编码_版本 -> 导入编码
                Map<String,String> numberMap = new HashMap<>(16);
                String tmpListStr = this.getPageCache().get(TMP_LIST_KEY);
                if (StringUtils.isNotEmpty(tmpListStr)){
                    List<Map<String,String>> tmpList = (List<Map<String,String>>)ObjectSerialUtil.deSerializedBytes(tmpListStr);
                    // Keys are "oldtmpnum_version", so a row with number T01 and version 2 maps
                    // "T01_2" to its import number; on duplicate keys the first row is kept.
                    numberMap = tmpList.stream().collect(Collectors.toMap(k->String.format("%s_%s",k.get("oldtmpnum"),k.get("version")),v->v.get("importnum"),(e1, e2)-> e1));
                }

                // If the type is neither inner trade nor investment elimination, this freshly
                // built result is used as it is.
                PaperTmplImportResult result = new PaperTmplImportResult();
                if (TemplateCatalogEnum.INNERTRADE.getTemplatetype().equals(templateType)){
                    result = IntrTmplImportExportHelper.importTmpls(getModelId(), sceneid, catalog, jsonString,numberMap);
                }else if(TemplateCatalogEnum.INVELIM.getTemplatetype().equals(templateType)){
                    result = InvTmplImportExportHelper.importTmpls(getModelId(), sceneid, catalog, jsonString,numberMap);
                }
                String title = "";
                StringBuilder message = new StringBuilder();
                // Both lists filled gives a partial-success title plus counts, for example 3
                // succeeded and 1 failed; only failures gives a failure title; only successes
                // gives an all-success title; otherwise the title stays blank.
                if (!CollectionUtils.isEmpty(result.getSuccessTmpls()) && !CollectionUtils.isEmpty(result.getFailTmpls())){
                    title = ResManager.loadKDString("部分模板导入成功。", "InvTmplImportPlugin_3", "fi-bcm-formplugin", new Object[0]);
                    message.append(String.format(ResManager.loadKDString("成功个数：%1$s 失败个数：%2$s", "TemplateImportPlugin_9", "fi-bcm-formplugin", new Object[0]),result.getSuccessTmpls().size(),result.getFailTmpls().size())).append("\r\n").append("\r\n");
                }else if(!CollectionUtils.isEmpty(result.getFailTmpls())){
                    title = ResManager.loadKDString("模板导入失败。", "InvTmplImportPlugin_4", "fi-bcm-formplugin", new Object[0]);
                }else if(!CollectionUtils.isEmpty(result.getSuccessTmpls())){
                    title = ResManager.loadKDString("全部模板导入成功。", "InvTmplImportPlugin_8", "fi-bcm-formplugin", new Object[0]);
                }
                if (!CollectionUtils.isEmpty(result.getNeedUpdateTmpls())){
                    // The numbers of templates that still need version effective dates are
                    // deduplicated through a Set and joined with commas.
                    message.append(String.format(ResManager.loadKDString("编码为[%s]的模板导入成功，但需要维护版本的生效日期，请点击版本化按钮进行维护。", "InvTmplImportPlugin_5", "fi-bcm-formplugin", new Object[0]),String.join(",",result.getNeedUpdateTmpls().stream().map(PaperTmplImportInfo::getNumber).collect(Collectors.toSet()))));
                    message.append("\r\n");
                }
                if (!CollectionUtils.isEmpty(result.getFailTmpls())){
                    message.append(ResManager.loadKDString("导入失败的原因如下：", "InvTmplImportPlugin_7", "fi-bcm-formplugin", new Object[0])).append("\r\n");
                    for (PaperTmplImportInfo failTmpl : result.getFailTmpls()) {
                        // Each failure line reads number-Vversion: reason, for example T01-V2
                        // followed by its fail message.
                        message.append(String.format("%s-V%s：%s",failTmpl.getNumber(),failTmpl.getVersion(),failTmpl.getFailMsg()));
                        message.append("\r\n");
                    }
                }
                this.writeImportLog(result);
                this.getView().showMessage(title, message.toString(), null);
                // The view closes right after the message is shown, so a new import needs the form
                // to be opened again.
                this.getView().close();
            }catch (Exception e){
                // Every exception in this branch, including the specific ones thrown by
                // getImportDate and checkFileType, is logged and replaced by a generic
                // import-failed exception.
                log.error("invest template import error",e);
                throw new KDBizException(ResManager.loadKDString("导入失败。", "InvTmplImportPlugin_6", "fi-bcm-formplugin", new Object[0]));
            }

        }else if(CHANGENUM.equals(key)){
            FormShowParameter showParameter = new FormShowParameter();
            String tmpListStr = this.getPageCache().get(TMP_LIST_KEY);
            // A cached list is reused so that numbers already edited in the setting form survive
            // reopening; only on the first open is the list derived from the uploaded file.
            if (StringUtils.isNotEmpty(tmpListStr)){
                showParameter.setCustomParam(TMP_LIST_KEY,tmpListStr);
            }else{
                String jsonString = getImportDate();
                String templateType = (String) getFormCustomParam("templateType");
                showParameter.setCustomParam(TMP_LIST_KEY, ObjectSerialUtil.toByteSerialized(deSerializedTmpl(jsonString,templateType)));
            }
            showParameter.setFormId("bcm_invimpnumsetting");
            showParameter.setCustomParam("KEY_MODEL_ID",getModelId());
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setCloseCallBack(new CloseCallBack(this, CHANGENUM));
            this.getView().showForm(showParameter);
        }

    }

    /**
     * Deserializes the file text with PaperTmplTransferHelper.FILE_CLASSES into templates of the
     * given type and turns each one into a row of oldtmpnum, version and importnum, with importnum
     * starting as the old number. An unknown type gives an empty list. Any failure is logged and
     * reported as a bad or damaged file.
     */
    private List<Map<String,String>> deSerializedTmpl(String jsonString,String templateType){
        List<Map<String,String>> tmpList = new ArrayList<>(16);
        try {
            if (TemplateCatalogEnum.INNERTRADE.getTemplatetype().equals(templateType)){
                List<IntrTemplate> tmpls = (List<IntrTemplate>)ObjectSerialUtil.deSerializedBytes(jsonString, PaperTmplTransferHelper.FILE_CLASSES);
                tmpList = tmpls.stream().map(e1-> MapInitHelper.ofMap("oldtmpnum",e1.getNumber(),"version",e1.getVersionNumber(),"importnum",e1.getNumber())).collect(Collectors.toList());
            }else if(TemplateCatalogEnum.INVELIM.getTemplatetype().equals(templateType)){
                List<InvTemplate> tmpls = (List<InvTemplate>)ObjectSerialUtil.deSerializedBytes(jsonString, PaperTmplTransferHelper.FILE_CLASSES);
                tmpList = tmpls.stream().map(e1-> MapInitHelper.ofMap("oldtmpnum",e1.getNumber(),"version",e1.getVersionNumber(),"importnum",e1.getNumber())).collect(Collectors.toList());
            }
            return tmpList;
        }catch (Exception e){
            log.error("intr template import error.",e);
        }
        // Reached only when the try block threw, because the try returns on success.
        throw new KDBizException(ResManager.loadKDString("文件格式不正确或已损坏，请检查。","PaperTmplImportPlugin_1", "fi-bcm-formplugin", new Object[0]));
    }
    private String getImportDate(){

        TempFileCacheDownloadable fileCache = (TempFileCacheDownloadable) CacheFactory.getCommonCacheFactory().getTempFileCache();
        String fileUrl = this.getPageCache().get(CACHEKEY_FILE_URL);
        // No cached URL means nothing has been uploaded, or the upload was removed.
        if (fileUrl == null) {
            throw new KDBizException(ResManager.loadKDString("请先上传导入数据。", "TemplateImportPlugin_0",
                "fi-bcm-formplugin", new Object[0]));
        }
        checkFileType();
        String[] reqParams = new String[0];
        try {
            // The file is located by the configKey and id query params of the upload URL; a
            // malformed URL, or one with no query, fails as a generic import error.
            reqParams = new URL(fileUrl).getQuery().split("&");
        } catch (Exception e) {
            throw new KDBizException(e, new ErrorCode("", ResManager.loadKDString("导入失败。", "InvTmplImportPlugin_6", "fi-bcm-formplugin", new Object[0])), new Object[0]);
        }
        Map<String, String> map = new HashMap<>(reqParams.length);
        for (String param : reqParams) {
            // For example, a query of configKey=k1&id=f1 gives configKey to k1 and id to f1.
            String[] p = param.split("=");
            map.put(p[0], p[1]);
        }
        TempFileCacheDownloadable.Content content = fileCache.get(map.get("configKey"), map.get("id"));
        InputStream inputStream = content.getInputStream();
        try {
            return getStringFromInputStream(inputStream);
        } finally {
            // The stream is closed even when reading fails.
            IOUtils.closeQuietly(inputStream);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String actionId = event.getActionId();
        if (CHANGENUM.equals(actionId)) {
            Object returnData = event.getReturnData();
            // A null return, such as the setting form closing without confirming, keeps any list
            // cached earlier.
            if (returnData != null) {
                this.getPageCache().put(TMP_LIST_KEY, ObjectSerialUtil.toByteSerialized(returnData));
            }
        }
    }

    /**
     * Writes up to two operation-log entries, one for successes and one for failures; each names
     * its templates as number_name joined by spaces.
     */
    private void writeImportLog(PaperTmplImportResult result){
        if (!CollectionUtils.isEmpty(result.getSuccessTmpls())){
            String successLog = result.getSuccessTmpls().stream().map(e->String.format("%s_%s",e.getNumber(),e.getName())).collect(Collectors.joining(" "));
            OperationLogUtil.writeOperationLog(OpItemEnum.IMPORT.getName(),
                successLog + " " + OpItemEnum.IMPORT.getName() + ResultStatusEnum.SUCCESS.getName(), getModelId(), "bcm_invtmplimport");
        }
        if (!CollectionUtils.isEmpty(result.getFailTmpls())){
            String failLog = result.getFailTmpls().stream().map(e->String.format("%s_%s",e.getNumber(),e.getName())).collect(Collectors.joining(" "));
            OperationLogUtil.writeOperationLog(OpItemEnum.IMPORT.getName(),
                failLog +" " + OpItemEnum.IMPORT.getName() + ResultStatusEnum.FAIL.getName(), getModelId(), "bcm_invtmplimport");
        }
    }


    private String getStringFromInputStream(InputStream inputStream) {
        StringWriter writer = new StringWriter();
        try {
            // The file is always decoded as UTF-8; an IOException becomes a business exception
            // with an IO error message.
            IOUtils.copy(inputStream, writer, StandardCharsets.UTF_8.name());
        } catch (IOException e) {
            log.error("invest template import io error", e);
            throw new KDBizException(ResManager.loadKDString("IO异常", "TemplateImportPlugin_1", "fi-bcm-formplugin",
                new Object[0]));
        }
        return writer.toString();
    }

    private void checkFileType() {
        String type = this.getPageCache().get(CACHEKEY_FILE_TYPE);
        // A null type passes the check, so only a known type other than json is rejected, and the
        // rejection writes a failure log before throwing.
        if (type != null && !JSON_FILETYPE.equals(type)) {
            writeLog(false);
            throw new KDBizException(ResManager.loadKDString("文件格式不正确或已损坏，请检查。", "TemplateImportPlugin_2",
                "fi-bcm-formplugin", new Object[0]));
        }
    }

    private void writeLog(boolean isSuccess) {
        // Logs under "bcm_templateimport" with a fixed investment-elimination text, unlike
        // writeImportLog, which uses "bcm_invtmplimport".
        OperationLogUtil.writeOperationLog(OpItemEnum.IMPORT.getName(),
            String.format(ResManager.loadKDString("权益抵销模板导入%s", "InvTmplImportPlugin_1", "fi-bcm-formplugin", new Object[0]),
                isSuccess ? ResultStatusEnum.SUCCESS.getName() : ResultStatusEnum.FAIL.getName()), getModelId(),
            "bcm_templateimport");
    }

    public void afterUpload(UploadEvent evt) {
        // A new file makes any cached number list stale, so it is dropped first; if the event
        // carries several URLs, the last one overwrites the cached URL and type.
        this.getPageCache().remove(TMP_LIST_KEY);
        for (Object url : evt.getUrls()) {
            this.getPageCache().put(CACHEKEY_FILE_URL, ((Map<String, String>)url).get("url"));
            this.getPageCache().put(CACHEKEY_FILE_TYPE, ((Map<String, String>)url).get("type"));
        }
    }

    public void afterRemove(UploadEvent evt) {
        // Clearing all three keys makes the next OK click ask for an upload and makes the
        // change-number button rebuild its list.
        this.getPageCache().remove(CACHEKEY_FILE_URL);
        this.getPageCache().remove(CACHEKEY_FILE_TYPE);
        this.getPageCache().remove(TMP_LIST_KEY);
    }
}
