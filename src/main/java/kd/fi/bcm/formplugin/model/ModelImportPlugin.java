/*
 * Imports a model into the application, either from uploaded JSON files or from one ZIP package.
 * Upload events put the uploaded file list and last file URL in the page cache, and for a ZIP also
 * a local copy path and an encryption flag. Clicking confirm runs the check for the chosen mode;
 * each check ends in a yes/no confirmation whose callback performs the import. JSON files are
 * saved synchronously through saveJson. A ZIP import is handed to ModelTransferProcessService and
 * followed on a progress bar, whose cached percent drives success, failure and whether the form
 * may close. When a feature flag is on and the isBlackList parameter is "1", the ZIP path uses a
 * package bundled on the classpath instead of an upload.
 */
package kd.fi.bcm.formplugin.model;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.tempfile.TempFileCacheDownloadable;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.login.utils.ErrorCodeUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.bos.zip.ZipFile;
import kd.bos.zip.exception.ZipException;
import kd.fi.bcm.business.dimension.helper.ImportJsonServiceHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.BlackListUtils;
import kd.fi.bcm.common.util.DownFileUtil;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.computing.util.BatchProcessHelper;
import kd.fi.bcm.formplugin.BCMBaseFunction;
import kd.fi.bcm.formplugin.model.transfer.ModelImportParam;
import kd.fi.bcm.formplugin.model.transfer.ModelTransferProcessService;
import kd.fi.bcm.formplugin.model.transfer.ModelTransferProgress;
import kd.fi.bcm.formplugin.model.transfer.core.ModelCheckInfo;
import kd.fi.bcm.formplugin.model.transfer.core.ModelTransferServiceHelper;
import kd.fi.bcm.formplugin.model.transfer.core.ModelTransferType;
import kd.fi.bcm.formplugin.model.transfer.core.service.ModelTransferServiceValidator;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.io.FileUtils;

public class ModelImportPlugin extends AbstractFormPlugin implements BCMBaseFunction, UploadListener, ProgresssListener {

    private static final String KEY_ATTACHMENTPANEL = "attachment";
    private static final String FI_BCM_FORMPLUGIN = "fi-bcm-formplugin";
    private static final WatchLogger LOG = BcmLogFactory.getWatchLogInstance(ModelImportPlugin.class);
    /**
     * A model number must be one or more ASCII letters, digits or underscores; for example "CM_01"
     * matches, while "CM-01" and "" do not.
     */
    private static final String REGEX = "^[0-9a-zA-Z_]{1,}$";
    /**
     * Working copy of the uploaded file entries, each a map with at least "url" and "type". It is
     * reloaded from the serialized copy in the page cache under "urls" before each use, and that
     * cached copy is what survives between requests.
     */
    private List<Object> urls;
    /**
     * Fields enabled only when the ZIP import mode is selected; propertyChanged disables all three
     * for the JSON mode.
     */
    private static final String[] controlName = {"number", "name", "forceconsistent"};
    private static final String IMPORT_CONFIRM="confirm";
    private static final String IMPORT_CLOSE ="close";
    /**
     * Key of the progress bar shown during a ZIP import; onProgress reads the transfer state on
     * each tick and hides the bar again.
     */
    private static final String IMPORT_PROCESS_BAR = "importpgbarap";

    private static final String IMPORTOLDTYPE = "importoldtype";
    private static final String T_BCM_MODEL = "t_bcm_model";
    private static final String DATASOURCE = "datasource";
    private static final String URLS = "urls";
    private static final String DATACONNECT="dataconnect";
    /**
     * Password field for an encrypted ZIP; it stays hidden until upload finds an encrypted
     * package.
     */
    private static final String CYPHER = "cypher";
    private static final String IS_ENCRYPT = "isEncrypt";
    /**
     * Page-cache key for the path of a local copy of the uploaded ZIP. The copy is deleted at the
     * end of upload, so importZIPType re-downloads it through checkExistOfFile.
     */
    private static final String LOCAL_FILE_URL ="local_file_url";

    @Override
    public void registerListener(EventObject e) {
        // Hooks this plugin into the attachment panel's upload events, the confirm button's clicks
        // and the progress bar's ticks; without these, upload, click and onProgress would never be
        // called.
        super.registerListener(e);
        AttachmentPanel attachmentPanel = this.getView().getControl(KEY_ATTACHMENTPANEL);
        attachmentPanel.addUploadListener(this);
        addClickListeners(IMPORT_CONFIRM);
        ProgressBar progressbarap = (ProgressBar) this.getControl(IMPORT_PROCESS_BAR);
        progressbarap.addProgressListener(this);

    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // In the built-in mode the number and name are preset for the application type: the CM
        // application gets "CMNG", every other type "FRNG". The mode switch and attachment panel
        // are hidden because no file is uploaded in this mode.
        String isBlackList = (String) this.getView().getFormShowParameter().getCustomParam("isBlackList");
        if (BlackListUtils.hasFeatureInCm("CMMultiModel") && "1".equals(isBlackList)) {
            boolean isCM = ApplicationTypeEnum.CM.getAppnum().equals(getApplicationType().getAppnum());
            String number = isCM ? "CMNG" : "FRNG";
            String name = isCM ? "中型企业标准版合并报表体系" : "中型企业标准版财务报表体系";
            this.getModel().setValue("number", number);
            this.getModel().setValue("name", name);
            this.getView().setVisible(false, IMPORTOLDTYPE, KEY_ATTACHMENTPANEL);
        }
        // The password field starts hidden for every mode; only an encrypted upload shows it.
        this.getView().setVisible(false, CYPHER);
    }


    @Override
    public void click(EventObject evt){
        super.click(evt);
        Control control = (Control) evt.getSource();
        if (IMPORT_CONFIRM.equals(control.getKey())){
            // The importoldtype checkbox picks the mode: checked means JSON files, unchecked means
            // a ZIP package. Both checks end in a confirmation that comes back to confirmCallBack
            // under the id IMPORT_CONFIRM.
            boolean importoldtype = (boolean) this.getModel().getValue(IMPORTOLDTYPE);
           if (importoldtype){
                importJSONCheck();
            }else {
                importZIPCheck();
            }
        }
    }


    private void importJSONCheck() {
        // Two guards are needed: the cache entry may be absent, or present but deserializing to an
        // empty list after every file was removed.
        if (getPageCache().get(URLS) == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请上传文件", "ModelUploadJsonFilePlugin_0", FI_BCM_FORMPLUGIN, new Object[0]));
            return;
        }
        urls = (List<Object>) ObjectSerialUtil.deSerializedBytes(getPageCache().get(URLS));
        if (urls == null || urls.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("请上传文件", "ModelUploadJsonFilePlugin_0", FI_BCM_FORMPLUGIN, new Object[0]));
            return;
        }
        LOG.info(String.format(ResManager.loadKDString("urls元素个数为%s","ModelImportPlugin_8",FI_BCM_FORMPLUGIN,new Object[0]),urls.size()));
        LOG.info(String.format(ResManager.loadKDString("urls.get(0)为%s","ModelImportPlugin_9",FI_BCM_FORMPLUGIN,new Object[0]),urls.get(0).toString()));
        StringBuilder sb = new StringBuilder();
        boolean flag = false;
        String modelNumber = "";
        // Only the first entry's "type" is checked, so the format check assumes all files in one
        // upload share a type.
        LinkedHashMap linkedHashMap = (LinkedHashMap) urls.get(0);
        String type = linkedHashMap.get("type").toString();
        if (!"json".equals(type)) {
            this.getView().showTipNotification(ResManager.loadKDString("导入的数据格式应为JSON格式。","ModelImportPlugin_7",FI_BCM_FORMPLUGIN,new Object[0]));
            return;
        }
        for (Object url : urls) {
            String json = ImportJsonServiceHelper.loadTextFileString((String) ((Map) url).get("url"));
            JSONObject jsonObject = null;
            try {
                jsonObject = JSONObject.parseObject(json, Feature.OrderedField);
            } catch (Exception e) {
                LOG.error("169--JSONObject.parseObject() error："+e.getMessage(),e);
                this.getView().showTipNotification(ResManager.loadKDString("解析文件出错，请检查该文件是否是本应用体系文件。","ModelImportPlugin_12",FI_BCM_FORMPLUGIN,new Object[0]));
                return;
            }
            // The model table is read as rows of arrays: row 0 holds column names and row 1 the
            // first data row. The column position found in row 0 indexes row 1; for example header
            // ["FID","FSHOWNUMBER","FNAME"] gives index 1 for FSHOWNUMBER, so row 1's second value
            // is the number.
            JSONObject modelObj = (JSONObject) jsonObject.get("bcm_model");
            JSONArray model = (JSONArray) modelObj.getJSONArray(T_BCM_MODEL).get(0);
            int reporttypeIndex = model.indexOf("FREPORTTYPE");
            String reporttype = ((JSONArray) modelObj.getJSONArray(T_BCM_MODEL).get(1)).get(reporttypeIndex).toString();
            // Each file's report type must equal the current application's index. A file exported
            // from another application stops the whole check before any data is written.
            if (!getApplicationType().getOIndex().equals(reporttype)) {
                this.getView().showTipNotification(ResManager.loadKDString("不支持跨应用导入。","ModelTransferProcessService_14",FI_BCM_FORMPLUGIN,new Object[0]));
                return;
            }
            int index = model.indexOf("FSHOWNUMBER");
            int nameindex = model.indexOf("FNAME");
            // Files without an FSHOWNUMBER column are skipped for the duplicate check and add
            // nothing to the message.
            if (index != -1){
                String strNumber = ((JSONArray) modelObj.getJSONArray(T_BCM_MODEL).get(1)).get(index).toString();
                String strName = ((JSONArray) modelObj.getJSONArray(T_BCM_MODEL).get(1)).get(nameindex).toString();
                sb.append(strNumber).append("_").append(strName).append(" ");
                // Every file is checked before anything is reported; the message names the first
                // number that already exists, or otherwise the number of the last file.
                if (!flag) {
                    modelNumber = strNumber;
                }
                if (isExist(strNumber)) {
                    flag = true;
                }
            }
        }
        // A duplicate number raises an exception instead of a tip, so the check ends with an error
        // and no confirmation is shown.
        if (flag) {
            throw new KDBizException(String.format(ResManager.loadKDString("已经存在编码为%s的体系,不支持覆盖导入。", "ModelUploadJsonFilePlugin_1", FI_BCM_FORMPLUGIN,
                    new Object[0]), modelNumber));
        }
        // The connection is tested only after every file has passed, so a slow or failing OLAP
        // check is not run for files that would be rejected anyway.
        Boolean connectionFlag =checkDataSource();
        if (!connectionFlag) {
            this.getView().showTipNotification(ResManager.loadKDString("连接失败。","DataSourceEdit_7",FI_BCM_FORMPLUGIN,new Object[0]));
            return;
        }
        this.getView().showConfirm(String.format(ResManager.loadKDString("确定导入编码为%s的体系？", "ModelUploadJsonFilePlugin_2", FI_BCM_FORMPLUGIN,
                new Object[0]), modelNumber), MessageBoxOptions.YesNo, new ConfirmCallBackListener(IMPORT_CONFIRM, this));
    }

    private void importZIPCheck(){
        // Validation runs in order and stops at the first failure: number present, number matching
        // REGEX, name present, data source chosen, upload present for non-built-in mode,
        // connection online, password rules, and finally the service validator.
        String number = this.getModel().getValue("number").toString();
        OrmLocaleValue strName = (OrmLocaleValue)this.getModel().getValue("name");
        DynamicObject datasource = (DynamicObject)this.getModel().getValue(DATASOURCE);
        if (StringUtils.isEmpty(number)) {
            this.getView().showTipNotification(ResManager.loadKDString("请输入体系编码。", "ModelImportPlugin_0", FI_BCM_FORMPLUGIN, new Object[0]));
            return;
        }
        Pattern pattern = Pattern.compile(REGEX);
        Matcher matcher = pattern.matcher(number);
        if (!matcher.matches()) {
            this.getView().showTipNotification(ResManager.loadKDString("体系编码只能包含数字、字母和下划线。", "ModelImportPlugin_1", FI_BCM_FORMPLUGIN, new Object[0]));
            return;
        }
        if (StringUtils.isEmpty(strName.getLocaleValue())) {
            this.getView().showTipNotification(ResManager.loadKDString("请输入体系名称。", "ModelImportPlugin_2", FI_BCM_FORMPLUGIN, new Object[0]));
            return;
        }
        if (datasource == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择数据源配置。", "ModelImportPlugin_13", FI_BCM_FORMPLUGIN, new Object[0]));
            return;
        }
        String isBlackList = (String) this.getView().getFormShowParameter().getCustomParam("isBlackList");
        // unless the built-in model is imported, an uploaded ZIP file is required
        if (!BlackListUtils.hasFeatureInCm("CMMultiModel") || !"1".equals(isBlackList)) {
            String fileUrl = getPageCache().get("file_url");
            if (fileUrl == null) {
                throw new KDBizException(ResManager.loadKDString("请先上传导入数据。", "ModelImportPlugin_3", FI_BCM_FORMPLUGIN, new Object[0]));
            }

            // The file URL alone is not enough. The uploaded list may have been emptied through
            // afterRemove, and its first entry must be typed "zip".
            List<Object> urls = (List<Object>) ObjectSerialUtil.deSerializedBytes(this.getPageCache().get("urls"));
            if (CollectionUtils.isEmpty(urls)) {
                throw new KDBizException(ResManager.loadKDString("请先上传导入数据。", "ModelImportPlugin_3", FI_BCM_FORMPLUGIN, new Object[0]));
            }
            LinkedHashMap linkedHashMap = (LinkedHashMap) urls.get(0);
            String type = linkedHashMap.get("type").toString();
            if (!"zip".equals(type)) {
                this.getView().showTipNotification(ResManager.loadKDString("格式错误，应导入ZIP格式数据。","ModelImportPlugin_11",FI_BCM_FORMPLUGIN,new Object[0]));
                return;
            }
        }
        Boolean connectionFlag =checkDataSource();
        if (!connectionFlag) {
            this.getView().showTipNotification(ResManager.loadKDString("连接失败。","DataSourceEdit_7",FI_BCM_FORMPLUGIN,new Object[0]));
            return;
        }

        // The flag is "true" only after upload found an encrypted ZIP. For an unencrypted or
        // not-yet-uploaded package the password is not checked.
        String isEncrypt = this.getPageCache().get(IS_ENCRYPT);
        if (Boolean.TRUE.toString().equals(isEncrypt)) {
            String secretKey = (String)this.getModel().getValue(CYPHER);
            if (StringUtils.isEmpty(secretKey)) {
                this.getView().showTipNotification(ResManager.loadKDString("加密文件的密码为空，请输入密码。", "ModelImportPlugin_14", FI_BCM_FORMPLUGIN, new Object[0]));
                return;
            } else {
                // The password length must be exactly 6 characters. For example "12345" and
                // "1234567" are rejected while "123456" passes.
                if (secretKey.length() != 6) {
                    this.getView().showTipNotification(ResManager.loadKDString("加密密码必须是6位数，请修改后重新操作。","BcmModelCopyAndTransferPlugin_20",FI_BCM_FORMPLUGIN,new Object[0]));
                    return;
                }
            }
        }

        // The current service version is passed to the validator with the target number. Only the
        // first reported error is shown, and any error stops before the confirmation.
        Double sourceServiceVersion = org.apache.commons.lang3.StringUtils.isEmpty(String.valueOf(ModelTransferServiceHelper.getCurrentServiceVersion())) ? null : Double.valueOf(ModelTransferServiceHelper.getCurrentServiceVersion());
        ModelTransferServiceValidator validator = new ModelTransferServiceValidator(ModelTransferType.IMPORT, number, sourceServiceVersion);
        ModelCheckInfo checkInfo = validator.validate();
        LOG.info("model_transfer_import_validate end");
        if (!checkInfo.getErrors().isEmpty()) {
            this.getView().showErrorNotification(checkInfo.getErrors().get(0));
            return;
        }

        this.getView().showConfirm(ResManager.loadKDString("确定导入体系？当前操作不可逆。", "ModelImportPlugin_4", FI_BCM_FORMPLUGIN, new Object[0]), MessageBoxOptions.YesNo, new ConfirmCallBackListener(IMPORT_CONFIRM, this));
    }

    private Boolean checkDataSource(){
        // Returns the online status only when a data source is selected and its connect string,
        // user name and password are all non-empty. In every other case it returns true, so the
        // caller's connection check does not block.
        DynamicObject dataSourceObject = (DynamicObject)this.getModel().getValue(DATASOURCE);
        if (dataSourceObject!=null){
            String dataConnect = dataSourceObject.getString(DATACONNECT);
            String userName = dataSourceObject.getString("username");
            String passWord = dataSourceObject.getString("password");
            if (StringUtils.isNotEmpty(dataConnect) && StringUtils.isNotEmpty(userName) && StringUtils.isNotEmpty(passWord)){
                return OlapServiceHelper.checkIsOnline(dataConnect,userName,passWord);
            }
        }
        return Boolean.TRUE;
    }
    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        String callBackId = event.getCallBackId();
        // Only a Yes answer to this form's own confirmation starts an import; No or any other
        // callback id does nothing.
        if (MessageBoxResult.Yes.getValue() == event.getResult().getValue()) {
            if (IMPORT_CONFIRM.equals(callBackId)) {
                boolean importoldtype = (boolean) this.getModel().getValue(IMPORTOLDTYPE);
                if (importoldtype) {
                    // The JSON import runs synchronously behind a loading mask. importJSONType
                    // hides the mask on both success and the duplicate-cube error.
                    this.getView().showLoading(new LocaleString(ResManager.loadKDString("正在导入，请稍后。","ModelImportPlugin_5",FI_BCM_FORMPLUGIN,new Object[0])));
                    importJSONType();
                } else {
                    // The bar is reset to 0 and shown, and confirm and close are disabled, before
                    // the work starts. onProgress enables them again on failure (-1) or completion
                    // (100).
                    ProgressBar progressbarap = (ProgressBar) this.getControl(IMPORT_PROCESS_BAR);
                    progressbarap.start();
                    progressbarap.setPercent(0);
                    // start loading
                    this.getView().setVisible(Boolean.TRUE, IMPORT_PROCESS_BAR);
                    this.getView().setEnable(Boolean.FALSE, IMPORT_CONFIRM, IMPORT_CLOSE);
                    String isBlackList = (String) this.getView().getFormShowParameter().getCustomParam("isBlackList");
                    if (BlackListUtils.hasFeatureInCm("CMMultiModel") && "1".equals(isBlackList)) {
                        String path;
                        if (ApplicationTypeEnum.CM.getAppnum().equals(getApplicationType().getAppnum())) {
                            // The bundled package is chosen by application type: CM gets the cm
                            // resource and every other type the rpt resource.
                            path = "model/cm/model_cm.zip";
                        } else {
                            path = "model/rpt/model_rpt.zip";
                        }
                        // The classpath resource is copied to a local file whose path becomes the
                        // data URL. Try-with-resources closes the stream even when the transfer
                        // call fails.
                        try (InputStream inputStream = this.getClass().getClassLoader().getResourceAsStream(path)) {
                            File modelDataFile = DownFileUtil.downloadFile(inputStream);
                            ModelImportParam importParam = new ModelImportParam();
                            importParam.setTargetModelNumber(this.getModel().getValue("number").toString());
                            importParam.setTargetModelName(((OrmLocaleValue)this.getModel().getValue("name")).getLocaleValue());
                            importParam.setDataURL(modelDataFile.getAbsolutePath());
                            // In the built-in mode, metadata consistency is never forced and no
                            // password is set, unlike importZIPType, which takes both from the
                            // form.
                            importParam.setIsForceMetaConsistent(false);
                            importParam.setRequestSerializeID(GlobalIdUtil.genStringId());
                            importParam.setUnitTestFlag(false);
                            DynamicObject dataSourceObject = (DynamicObject) this.getModel().getValue(DATASOURCE);
                            if (dataSourceObject != null) {
                                // The data source id is set only when one is chosen and its
                                // primary key is not null; otherwise the parameter keeps its
                                // default.
                                Long dataSource = (Long) dataSourceObject.getPkValue();
                                if (dataSource != null) {
                                    importParam.setDataSourceId(dataSource);
                                }
                            }

                            ModelTransferProcessService.transferOnRemote(importParam, this.getView());
                        } catch (Exception e) {
                            throw new KDBizException(e, ErrorCodeUtils.getSystemErrorCode(e.getMessage()));
                        }
                    } else {
                        // import the uploaded file asynchronously
                        BatchProcessHelper.handleAsync(this::importZIPType);
                    }
                }
            }
        }
    }
    private void importZIPType(){
        String number = this.getModel().getValue("number").toString();
        OrmLocaleValue strName = (OrmLocaleValue)this.getModel().getValue("name");
        // The forceconsistent value is read through toString, so the field must hold a non-null
        // value here.
        boolean isForceMetaConsistent = Boolean.parseBoolean(this.getModel().getValue("forceconsistent").toString());
        try {
            String localFileUrl = this.getPageCache().get(LOCAL_FILE_URL);

            LOG.info("local cache file url："+localFileUrl);
            // Because upload deletes its local copy, the cached path usually no longer exists;
            // checkExistOfFile then fetches the package again from the temporary file cache and
            // returns the new path.
            localFileUrl = checkExistOfFile(localFileUrl);
            LOG.info("after check local cache file url："+localFileUrl);

            ModelImportParam importParam = new ModelImportParam();
            importParam.setTargetModelNumber(number);
            importParam.setTargetModelName(strName.getLocaleValue());
            importParam.setDataURL(localFileUrl);
            importParam.setIsForceMetaConsistent(isForceMetaConsistent);
            // A new global id per request identifies this transfer run.
            importParam.setRequestSerializeID(GlobalIdUtil.genStringId());
            importParam.setCypher((String)this.getModel().getValue(CYPHER));
            importParam.setUnitTestFlag(false);
            DynamicObject dataSourceObject = (DynamicObject)this.getModel().getValue(DATASOURCE);
            if (dataSourceObject!=null){
                Long dataSource = (Long) dataSourceObject.getPkValue();
                if (dataSource != null) {
                    importParam.setDataSourceId(dataSource);
                }
            }
            ModelTransferProcessService.transferOnRemote(importParam, this.getView());
        } catch (Exception e) {
            LOG.error("model_transfer_failed："+ e.getMessage(),e);
            // Any failure, including in re-downloading the file, is logged and rethrown with a
            // system error code derived from the message.
            throw new KDBizException(e, ErrorCodeUtils.getSystemErrorCode(e.getMessage()));
        }
    }

    private void importJSONType() {
        urls = (List<Object>) ObjectSerialUtil.deSerializedBytes(getPageCache().get(URLS));
        for (Object fileUrl : urls) {
            String json = ImportJsonServiceHelper.loadTextFileString((String) ((Map) fileUrl).get("url"));
            String cubeName = ImportJsonServiceHelper.getCubeName(json);
            // The cube-name check runs per file just before saving. If a later file's cube already
            // exists, the files before it have already been saved and logged, because saveJson
            // commits its own transactions.
            if (OlapServiceHelper.isExistCube(cubeName)) {
                this.getView().hideLoading();
                String msgFormatter = ResManager.loadKDString("已经存在同名(%s)的多维数据库，请手动删除。", "ModelUploadJsonFilePlugin_4", FI_BCM_FORMPLUGIN,
                        new Object[0]);
                throw new KDBizException(String.format(msgFormatter, cubeName));
            }
            // One operation-log entry is written for each file saved.
            saveJson(json);
            OperationLogUtil.writeOperationLog(getView(),
                    ResManager.loadKDString("导入","ModelUploadJsonFilePlugin_5",FI_BCM_FORMPLUGIN,new Object[0]),
                    ResManager.loadKDString ("导入成功","ModelUploadJsonFilePlugin_6",FI_BCM_FORMPLUGIN,new Object[0]), null);

        }
        this.getView().hideLoading();
        // Returning true tells the parent form the import succeeded before this form closes.
        this.getView().returnDataToParent(true);
        this.getView().close();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e){
        String name = e.getProperty().getName();
        if ("importoldtype".equals(name)){
            // Switching modes keeps the two options opposed: forceconsistent becomes true for ZIP
            // and false for JSON. The data source field is shown only for ZIP.
            Boolean importoldtype = (Boolean)this.getModel().getValue("importoldtype");
            this.getModel().setValue("forceconsistent",!importoldtype);
            this.getView().setEnable(!importoldtype,controlName);
           if (importoldtype){
               this.getView().setVisible(Boolean.FALSE,DATASOURCE);
           }else {
               this.getView().setVisible(Boolean.TRUE,DATASOURCE);
            }
        }

    }

    @Override
    public void upload(UploadEvent evt) {
        UploadListener.super.upload(evt);
        // The mode read here decides whether the file is inspected. JSON uploads only record their
        // URL; ZIP uploads are copied locally to detect encryption.
        Boolean flag = (Boolean)this.getModel().getValue(IMPORTOLDTYPE);
        for (Object url : evt.getUrls()) {
            String fileUrl = (String) ((Map) url).get("url");
            // The URL is cached per entry, so with several files the last one wins as "file_url".
            this.getPageCache().put("file_url", (String) ((Map) url).get("url"));
            if (!flag){
                String name = ((LinkedHashMap) url).get("name").toString();
                // The extension is the text after the last '.' (char code 46); for example
                // "model.zip" gives index 5 and type "zip". A name without a dot gives index -1,
                // so the whole name is compared and rejected.
                int nameIndex = name.lastIndexOf(46);
                String type = name.substring(nameIndex + 1);
                if (!"zip".equals(type)) {
                    throw new KDBizException(ResManager.loadKDString("格式错误，应导入ZIP格式数据。", "ModelImportPlugin_11", FI_BCM_FORMPLUGIN,
                            new Object[0]));
                }
                String[] reqParams = new String[0];
                try {
                    // The temporary file URL's query is split into key/value pairs; for example
                    // "configKey=a&id=b" gives {configKey=a, id=b}. The two keys locate the file
                    // in the temporary file cache.
                    reqParams = new URL(fileUrl).getQuery().split("&");
                } catch (MalformedURLException e) {
                    LOG.error(e.getMessage(), e);
                    throw new KDBizException(e.getMessage());
                }
                Map<String, String> map = new HashMap<>(reqParams.length);
                for (String param : reqParams) {
                    String[] p = param.split("=");
                    map.put(p[0], p[1]);
                }
                TempFileCacheDownloadable fileCache = (TempFileCacheDownloadable) CacheFactory.getCommonCacheFactory()
                        .getTempFileCache();
                File modelDataFile;
                // The cached stream is copied to a local file because ZipFile needs a file path to
                // test for encryption.
                try (InputStream inputStream = fileCache.get(map.get("configKey"), map.get("id")).getInputStream()) {
                    modelDataFile = DownFileUtil.downloadFile(inputStream);
                } catch (IOException e) {
                    LOG.error(e.getMessage(), e);
                    throw new KDBizException(e.getMessage());
                }
                ZipFile zipFile = new ZipFile(modelDataFile.getAbsolutePath());
                try {
                    // The encryption result makes the password mandatory and visible or optional
                    // and hidden, and caches the flag that importZIPCheck later reads to demand a
                    // 6-character password.
                    if (zipFile.isEncrypted() ) {
                        FieldEdit cypher = (FieldEdit) this.getView().getControl(CYPHER);
                        cypher.setMustInput(true);
                        this.getView().setVisible(true, CYPHER);
                        getPageCache().put(IS_ENCRYPT, Boolean.TRUE.toString());
                    } else {
                        FieldEdit cypher = (FieldEdit) this.getView().getControl(CYPHER);
                        cypher.setMustInput(false);
                        this.getView().setVisible(false, CYPHER);
                        getPageCache().put(IS_ENCRYPT, Boolean.FALSE.toString());
                    }
                    getPageCache().put("local_file_url",modelDataFile.getAbsolutePath());
                }catch (ZipException e) {
                    LOG.error(e.getMessage(), e);
                    throw new KDBizException(e.getMessage());
                } finally {
                    try {
                        // The local copy is always removed, even after a ZipException. This is why
                        // importZIPType cannot rely on the cached path and re-downloads when it is
                        // missing.
                        if (modelDataFile.exists()) {
                            FileUtils.forceDelete(modelDataFile);
                        }
                    } catch (IOException e) {
                        LOG.error(e.getMessage(), e);
                    }
                }
            }
        }
    }
    private boolean isExist(String number) {
        // Looks for an existing model whose shownumber equals the given number; a match blocks a
        // JSON import of that number.
        QFilter filter = new QFilter("shownumber", "=", number);
        return QueryServiceHelper.exists("bcm_model", filter.toArray());
    }

    /**
     * Runs in two separate new transactions. The first saves the model data, changes its
     * permissions and creates the cube, and on any failure rolls back and drops the cube. The
     * second grants root permissions; its failure is rolled back, logged and reported, though the
     * model saved by the first stays.
     */
    public static void saveJson(String json) {
        // importJSONType has already made sure this cube does not exist. So a cube present when
        // the first block fails was created by this call, and dropping it undoes only this
        // import's cube.
        String cubeName = ImportJsonServiceHelper.getCubeName(json);
        String modelid = null;

        try (TXHandle tx = TX.requiresNew()) {
            try {
                ImportJsonServiceHelper.importSave(json);
                modelid = ImportJsonServiceHelper.changeModelPerm(json);
                if (!OlapServiceHelper.isExistCube(cubeName)) {
                    ImportJsonServiceHelper.createCube(json);
                }
            } catch (Throwable e) {
                tx.markRollback();
                if (OlapServiceHelper.isExistCube(cubeName)) {
                    OlapServiceHelper.dropCubeSchemes(cubeName);
                }
                LOG.error("import model error:", e);
                throw new KDBizException(ThrowableHelper.generateFirstThreadCauseMessageInfo(e,30));
            }
        }
        try (TXHandle tx1 = TX.requiresNew()) {
            try {
                // modelid comes from changeModelPerm in the first transaction, which must have
                // succeeded to reach here.
                ImportJsonServiceHelper.addAllRootPermByUser(modelid);
            } catch (Throwable e) {
                tx1.markRollback();
                LOG.error("add root perm error:", e);
                throw new KDBizException(ThrowableHelper.generateFirstThreadCauseMessageInfo(e,30));
            }
        }
    }

    public void afterRemove(UploadEvent evt) {
        // Removes at most one entry: the first cached entry whose "url" equals that of any removed
        // file. The shrunk list is written back so the check methods see it.
        urls = (List<Object>) ObjectSerialUtil.deSerializedBytes(getPageCache().get(URLS));
        Object temp = null;
        for (Object o : evt.getUrls()) {
            for (Object url : urls) {
                if (((Map) o).get("url").equals(((Map) url).get("url"))) {
                    temp = url;
                    break;
                }
            }
            if (temp != null)
                break;
        }
        // When nothing matches, temp stays null, and remove(null) removes no file entry.
        urls.remove(temp);
        getPageCache().put(URLS, ObjectSerialUtil.toByteSerialized(urls));
    }

    @Override
    public void afterUpload(UploadEvent evt) {
        // Each upload replaces the list with just this event's files; entries from earlier uploads
        // are not kept.
        urls = new ArrayList<>();
        Collections.addAll(urls, evt.getUrls());
        getPageCache().put(URLS, ObjectSerialUtil.toByteSerialized(urls));

    }
    // update control status
    @Override
    public void onProgress(ProgressEvent progressEvent) {
        ProgressBar progressbarap = (ProgressBar) this.getControl(IMPORT_PROCESS_BAR);
        // Progress is read from the state ModelTransferProcessService keeps for this view. A null
        // result means no transfer state exists yet, and the tick changes nothing.
        ModelTransferProgress progressData = ModelTransferProgress.fromCache(getView());
        if (Objects.nonNull(progressData)) {
            int percent = progressData.getPercent();
            String message = progressData.getMessage();
            // A percent of -1 marks failure: the bar resets to 0 and stops, the cached message is
            // shown as an error, and confirm and close are enabled again for another try.
            if (percent == -1) {
                progressEvent.setProgress(0);
                getView().showErrorNotification(message);
                progressbarap.stop();
                getView().setVisible(Boolean.FALSE, IMPORT_PROCESS_BAR);
                this.getView().setEnable(Boolean.TRUE, IMPORT_CONFIRM, IMPORT_CLOSE);
                return;
            } else {
                progressEvent.setProgress(percent);
                // At 100 the cached message is shown as success, the parent is told the import
                // finished, and the form closes; values from 0 to 99 only move the bar.
                if (percent == 100) {
                    getView().showSuccessNotification(message);
                    progressbarap.stop();
                    this.getView().setVisible(Boolean.FALSE, IMPORT_PROCESS_BAR);
                    this.getView().setEnable(Boolean.TRUE, IMPORT_CONFIRM, IMPORT_CLOSE);
                    this.getView().returnDataToParent(true);
                    this.getView().close();
                }
            }
        }
    }
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // Closing is cancelled while a transfer reports a percent from 0 through 99. Both -1
        // (failed) and 100 (done) let the form close, and so does a form that has no progress yet.
        ModelTransferProgress progressData = ModelTransferProgress.fromCache(this.getView());
        if (Objects.nonNull(progressData)) {
            int percent = progressData.getPercent();
            if (percent >=0 && percent < 100){
                this.getView().showTipNotification(ResManager.loadKDString("体系导入正在进行中，请勿关闭此页面。", "ModelImportPlugin_10", FI_BCM_FORMPLUGIN,
                        new Object[0]));
                e.setCancel(true);
            }
        }
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        // Passes the open event to BCMBaseFunction's bcmPreOpen after the base handling.
        bcmPreOpen(e);
    }

    @Override
    public AbstractFormPlugin getPlugin() {
        // Gives BCMBaseFunction this plugin instance to work on.
        return this;
    }

    private String checkExistOfFile(String localFileUrl) throws Exception {
        // The file is fetched again from the temporary cache through the query keys of the last
        // uploaded URL, parsed the same way as in upload. A path that still exists is returned
        // unchanged, and any fetch failure propagates to importZIPType.
        String fileUrl =  getPageCache().get("file_url");
        File file = new File(localFileUrl);
        if (!file.exists()){
            LOG.info("localFileUrl file is not exist："+localFileUrl);
            String[] reqParams = new URL(fileUrl).getQuery().split("&");
            Map<String, String> map = new HashMap<>(reqParams.length);
            for (String param : reqParams) {
                String[] p = param.split("=");
                map.put(p[0], p[1]);
            }
            TempFileCacheDownloadable fileCache = (TempFileCacheDownloadable) CacheFactory.getCommonCacheFactory()
                    .getTempFileCache();
            try (InputStream inputStream = fileCache.get(map.get("configKey"), map.get("id")).getInputStream()) {
                File modelDataFile = DownFileUtil.downloadFile(inputStream);
                localFileUrl = modelDataFile.getAbsolutePath();
            }
        }
        return localFileUrl;
    }
}
