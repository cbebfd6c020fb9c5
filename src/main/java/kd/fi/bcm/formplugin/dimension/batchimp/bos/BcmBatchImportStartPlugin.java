/*
 * Start form of the batch import: it shows or hides buttons and fields according to the target
 * form id passed in its custom parameters. On confirm or preview it checks that a file is
 * uploaded, that a match rule is set when the import type is not "new", and that the dimension
 * holds no working lock. It then opens bcm_batch_bos_importing in the current form with a
 * parameter map describing the import. Preview and confirm follow the same path and differ only in
 * the IsDryRunPattern flag.
 */
package kd.fi.bcm.formplugin.dimension.batchimp.bos;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dlock.DLockInfo;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Operations;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Image;
import kd.bos.form.plugin.ImportStartPlugin;
import kd.fi.bcm.business.dimension.helper.DimensionLockHelper;

public class BcmBatchImportStartPlugin extends ImportStartPlugin {

    private static final String FI_BCM_FORMPLUGIN = "fi-bcm-formplugin";
    /**
     * Target forms for which the preview button is hidden; bcm_distributionentity is checked
     * separately in afterBindData.
     */
    private final List<String> UN_HAVE_BTN_PRE_VIEW = Lists.newArrayList("bcm_permissionclass", "bcm_auth_import"
            , "bcm_memberperm", "bcm_perm_roleperm", "bcm_exchagerate", "bcm_convertdiffentity", "bcm_commadjust_tpl_import","bcm_chkformulasetting","fidm_dataset_single");
    
    /**
     * Only these target forms keep the template download button.
     */
    private final Set<String> SHOW_DOWNLOAD_TMPL_FORM = Sets.newHashSet("bcm_memberlistimp", "bcm_commadjust_tpl_import");
    
    /**
     * Takes over the confirm, download, reset and preview clicks and registers this plugin as the
     * upload listener of the btnupload image.
     */
    public void initialize() {
        addClickListeners("btnok", "btndownload", "btnresetfile", "btnpreview");
        Image label = (Image) getControl("btnupload");
        label.addUploadListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        IFormView view = this.getView();
        FormShowParameter showParam = view.getFormShowParameter();
        String userDefinedPro = (String) showParam.getCustomParam("fromUserDefinedPropertyImport");
        String defaultValue = (String) showParam.getCustomParam("fromDimDefaultValue");
        // Imports opened for user-defined properties or dimension default values never offer
        // preview.
        if (StringUtils.isNotEmpty(userDefinedPro)||StringUtils.isNotEmpty(defaultValue)){
            this.getView().setVisible(false,"btnpreview");
        }
        String billFormId = (String) showParam.getCustomParam("BillFormId");
        if (UN_HAVE_BTN_PRE_VIEW.contains(billFormId) || "bcm_distributionentity".equals(billFormId)){
            this.getView().setVisible(false,"btnpreview");
        }
        if (!SHOW_DOWNLOAD_TMPL_FORM.contains(billFormId)) {
            this.getView().setVisible(false,"btndownload");
        }
        // 下发调整任务引入附件
        if ("bcm_distributionentity".equals(billFormId)) {
            // Adjustment task distribution always imports as override-new matched on id, so the
            // choice control is hidden and both panels are refreshed to show the forced values.
            this.getView().setVisible(false,"radiofield");
            this.getModel().setValue("radiofield2",true);
            this.getModel().setValue("importtype","overridenew");
            this.getModel().setValue("keyfields","id");
            this.getView().updateView("flexpanelap6");
            this.getView().updateView("flexpanelap7");
        }
        
        // 枚举导入
        if ("bcm_enum_new_import".equals(billFormId)) {
            // Enumeration import always matches on name, and the key field is locked.
            this.getModel().setValue("keyfields","name");
            this.getView().setVisible(false,"labelap4","btndownload","btnpreview");
            this.getView().setEnable(false, "keyfields");
        }
        
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        FormShowParameter showParam = this.getView().getFormShowParameter();
        String billFormId = (String) showParam.getCustomParam("BillFormId");
        if ("bcm_enum_new_import".equals(billFormId)) {
            this.getModel().setValue("keyfields","name");
            this.getView().setEnable(false, "keyfields");
        }
    }
    
    @Override
    public void click(EventObject evt) {
        // Confirm and preview are handled here; every other registered key, such as download or
        // reset, goes to the parent plugin.
        String eventKey = ((Control) evt.getSource()).getKey();
        if ("btnok".equalsIgnoreCase(eventKey)) {
            importData(false);
        } else if ("btnpreview".equalsIgnoreCase(eventKey)) {
            // 预览当作空跑模式处理
            importData(true);
        } else {
            super.click(evt);
        }
    }

    private void importData(boolean isDryRun) {
        String url = (String) this.getModel().getValue("filepath");
        if (StringUtils.isBlank(url)) {
            this.getView().showErrorNotification(
            		 ResManager.loadKDString("请上传数据文件后操作。", "BcmBatchImportStartPlugin_0", FI_BCM_FORMPLUGIN, new Object[0]));
            return;
        }
        // A match rule is required for every import type other than "new".
        if (!Objects.equals("new", this.getModel().getValue("importtype")) && StringUtils.isBlank(this.getModel().getValue("keyfields"))) {
            this.getView().showErrorNotification(ResManager.loadKDString("请选择匹配规则。", "BcmBatchImportStartPlugin_1", FI_BCM_FORMPLUGIN, new Object[0]));
            return;
        }
        
        if (this.getView().getFormShowParameter().getCustomParam("dimensionId") != null) {
            // The dimension id custom parameter may arrive as any type, so it is parsed through
            // its string form.
            long dimensionId = Long.parseLong(this.getView().getFormShowParameter().getCustomParam("dimensionId").toString());
            Optional<DLockInfo> lockInfo = DimensionLockHelper.getWorkingLockInfo(dimensionId);
            if (lockInfo.isPresent()) {
                // The message is filled with the current request's user name.
                this.getView()
                        .showErrorNotification(String.format(
                                ResManager.loadKDString("“%s”正在执行数据导入，请稍后再试。", "BcmBatchImportPlugin_4", FI_BCM_FORMPLUGIN, new Object[0]),
                                RequestContext.get().getUserName()));
                return;
            }
        }
        
        this.importData(url, isDryRun);
    }

    private void importData(String url, boolean isDryRun) {
        IFormView view = this.getView();
        FormShowParameter showParam = this.getView().getFormShowParameter();
        String billFormId = (String) showParam.getCustomParam("BillFormId");
        
        // 下发调整任务引入附件
        if ("bcm_distributionentity".equals(billFormId)) {
            // Flags the parent page's cache so that it can tell this run was started by an import.
            view.getParentView().getPageCache().put("isImport","true");
        }
        String listName = (String) showParam.getCustomParam("ListName");
        String serviceAppId = view.getFormShowParameter().getServiceAppId();
        String checkRightAppId = (String) showParam.getCustomParam("CheckRightAppId");
        
        // The save operation of the target form's entity is passed on as OpSave.
        Operations ops = EntityMetadataCache.getDataEntityOperations(FormMetadataCache.getFormConfig(billFormId).getEntityTypeId());
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("bcm_batch_bos_importing");
        showParameter.getOpenStyle().setShowType(ShowType.InCurrentForm);
        Map<String, Object> params = new HashMap<>(16);
        String importType = (String) this.getModel().getValue("importtype");
        params.put("Type", importType);
        // KeyFields is sent only with a type other than "new", matching the earlier check.
        if (!Objects.equals("new", importType)) {
            params.put("KeyFields", this.getModel().getValue("keyfields"));
        }
        params.put("IsDryRunPattern", isDryRun);
        params.put("ServiceAppId", serviceAppId);
        params.put("CheckRightAppId", checkRightAppId);
        params.put("BillFormId", billFormId);
        params.put("RealPermissionEntityId", showParam.getCustomParam("RealPermissionEntityId"));
        params.put("ListName", listName);
        params.put("OpSave", ops.getSave());
        params.put("Url", url);
        params.put("ImportPlugin", getImportPlugin(showParam));

        params.put("enumitemId", showParam.getCustomParam("enumitemId"));
        // bcm自定义新增
        params.put("BcmModelId", showParam.getCustomParam("modelid"));
        params.put("BcmDimensionId", showParam.getCustomParam("dimensionId"));
        
        String definedPro = (String) showParam.getCustomParam("fromUserDefinedPropertyImport");
        String defaultValue = (String) showParam.getCustomParam("fromDimDefaultValue");
        // Only fixed marker strings are forwarded, not the original parameter values.
        if (StringUtils.isNotEmpty(definedPro)){
            params.put("fromUserDefinedPropertyImport", "userDefinedPropertyImport");
        }
        if (StringUtils.isNotEmpty(defaultValue)){
            params.put("fromDimDefaultValue", "DimDefaultValueBatchImport");
        }
        params.put("OperateKey", showParam.getCustomParam("OperateKey"));
        showParameter.setCustomParams(params);
        showParameter.setParentPageId(this.getView().getFormShowParameter().getParentPageId());
        // 展示导入进度的plugin关闭时执行后续操作
        showParameter.setCloseCallBack(this.getView().getFormShowParameter().getCloseCallBack());
        view.showForm(showParameter);
    }

    /**
     * An explicit ImportPlugin parameter wins. Otherwise the first entry of "plugins" whose
     * Enabled is Boolean.TRUE supplies its ClassName, so for [A disabled, B enabled] the result is
     * B. If neither yields a name, the blank or null parameter is returned.
     */
    private String getImportPlugin(FormShowParameter showParam) {
        String pluginName = (String) showParam.getCustomParam("ImportPlugin");
        if (StringUtils.isBlank(pluginName)) {
            List<Map<String, Object>> plugins = (List<Map<String, Object>>) showParam.getCustomParam("plugins");
            if (plugins != null) {
                for (Map<String, Object> p : plugins) {
                    if (Boolean.TRUE.equals(p.get("Enabled"))) {
                        return (String) p.get("ClassName");
                    }
                }
            }
        }
        return pluginName;
    }

}
