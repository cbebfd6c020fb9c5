/*
 * Drives the edit form of a data integration scheme: it shows, hides, enables and pre-fills fields
 * according to the chosen source product (issrc) and target product (istarg), and checks the
 * record before it is saved. afterCreateNewData and afterLoadData set up a new or an existing
 * record, and propertyChanged reacts to later edits of the source, the target and the extension
 * data model. Two page-cache entries hold shared state: "issrc" keeps the current source product
 * number, which checkAttach and checkNgModelPassWord read, and "attachment_save_status" is set to
 * "false" by afterUpload and remove and read by click. beforeDoOperation runs the permission check
 * and then the save validations in a fixed order. afterDoOperation enables file-based schemes
 * after a successful save, writes an operation log entry and closes the form when it was opened
 * from a list.
 */
package kd.fi.bcm.formplugin.intergration.scheme;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.encrypt.impl.KAESEncrypter;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.integration.di.util.DIIntegrationUtil;
import kd.fi.bcm.business.integration.util.DimMappingHelper;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.enums.integration.IntegrateProductEnum;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.BcmBasePluginUtil;
import kd.fi.bcm.formplugin.IOperationLog;

/**
 * @describe 数据集成方案编辑界面
 */
public class ISSchemeEditPlugin extends AbstractBasePlugIn implements UploadListener, IOperationLog, BeforeF7SelectListener {


    /**
     * Field keys of the bound entity and control keys of the form, shared by the visibility,
     * validation and F7 filter code below.
     */
    private static final String IS_SRC = "issrc";
    private static final String IS_TAG = "istarg";
    private static final String MODEL = "model";
    private static final String TEMPLATECATALOG = "templatecatalog";
    private static final String ISSCHEMEID = "isscheme";
    private static final String MIDDLELIB = "middlelib";
    private static final String LOCATION = "location";
    private static final String MULTICURRENCY = "multicurrency";
    private static final String ID = "id";
    private static final String NAME = "name";
    private static final String NUMBER = "number";
    private static final String EFFECTIVEDATE = "effectivedate";
    private static final String ATTACHMENTPANELAP = "attachmentpanelap";
    //附件是否保存标识
    private static final String ATTACHMENT_SAVE_STATUS = "attachment_save_status";
    /**
     * Value written to the page cache under ATTACHMENT_SAVE_STATUS after an upload or removal;
     * click compares against it to hold the form open.
     */
    private static final String FALSE_STR = "false";
    private static final String JQ = "JQ";
    private static final String ISSRCMODEL = "issrcmodel";
    private static final String SYNBASE = "synbase";
    private static final String CUSTOMSERVICE = "customservice";
    private static final String EXTENDSMODEL = "extendsmodel";
    private static final String EXTENDSTABLE = "extendstable";
    private static final String SERVICEFLOW = "serviceflow";
    private static final String USEDC = "usedc";
    private static final String CALCULATE = "calculate";
    private static final String FORMATENUM = "formatenum";
    private static final String COMASSIST = "comassist";
    private static final String PERM_CLASS = "permclass";

    /**
     * Localized operation name "save", passed as the operation name when afterDoOperation writes
     * the operation log.
     */
    public static String getOperationSave(){
        return ResManager.loadKDString("保存","ISSchemeEditPlugin_0","fi-bcm-formplugin",new Object[0]);
    }

    /**
     * Localized result text "success", passed as the result when afterDoOperation writes the
     * operation log.
     */
    public static String getOperationStstusSuccess(){
        return ResManager.loadKDString("成功","ISSchemeEditPlugin_5","fi-bcm-formplugin",new Object[0]);
    }
    /**
     * Makes source and target mandatory on the form, because checkTargetAndSource and the
     * visibility logic depend on both being set.
     */
    @Override
    public void initialize() {
        super.initialize();
        BasedataEdit src = this.getControl(IS_SRC);
        BasedataEdit TAG = this.getControl(IS_TAG);
        src.setMustInput(true);
        TAG.setMustInput(true);

    }


    /**
     * Hooks this plugin into attachment uploads and removals, the cancel button, and the F7
     * pickers for source model, extension model and source product, so that beforeF7Select,
     * afterUpload and remove are called.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        AttachmentPanel panel = getView().getControl(ATTACHMENTPANELAP);
        panel.addUploadListener(this);
        // Registers the "cancel" button key, so that a press on it reaches click below.
        this.addClickListeners(new String[]{"cancel"});
        BasedataEdit issrcmodel = this.getControl(ISSRCMODEL);
        issrcmodel.addBeforeF7SelectListener(this);
        BasedataEdit extendsmodel = this.getControl(EXTENDSMODEL);
        extendsmodel.addBeforeF7SelectListener(this);
        BasedataEdit issrc = this.getControl(IS_SRC);
        issrc.addBeforeF7SelectListener(this);
        // The permission-class picker is optional on the form; when it exists, its choices are
        // limited to the current model, read from the model field, which is assumed to be set.
        BasedataEdit permClass =this.getControl(PERM_CLASS);
        if(permClass!=null){
            Long modelId = ((DynamicObject)this.getModel().getValue(MODEL)).getLong(ID);
            PermClassEntityHelper.setPermClassFilter(permClass,modelId);
        }
    }
    /**
     * Handles the cancel button. A record that has not been saved yet closes right away, while a
     * saved record first has to pass the attachment check and must have no unsaved attachment
     * change.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Object id = getModel().getValue(ID);
        // A missing id or an id of "0" means the record was never saved, so no attachment rules
        // apply.
        if (id == null || id.toString().equals("0")) {
            this.getView().close();
        } else {
            // Called with null arguments, so checkAttach only shows its tip and returns false, and
            // the form stays open.
            boolean isRight = checkAttach(null);
            if (!isRight) {
                return;
            }
            // afterUpload and remove set this to "false" to mark attachment changes that have not
            // been saved yet.
            String saveStatus = getPageCache().get(ATTACHMENT_SAVE_STATUS);
            if (FALSE_STR.equals(saveStatus)) {
                //提示请保存附件
                this.getView()
                        .showTipNotification(ResManager.loadKDString("附件有修改，请保存",
                                "ISSchemeListPlugin_43", "fi-bcm-formplugin", new Object[0]),
                                1500);
                return;
            }
            this.getView().close();
        }
    }

    /**
     * Pre-fills a new scheme when the caller passes a template catalog in the custom parameters;
     * without custom parameters, or without that key, nothing is changed.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Map<String, Object> map = this.getView().getFormShowParameter().getCustomParams();
        if (map == null) {
            return;
        }
        // KEY_MODEL_ID comes from the same custom parameters and is used as the model, for the
        // effective date and as a page-cache entry.
        if (map.containsKey(TEMPLATECATALOG)) {
            
            this.getModel().setValue(MODEL, map.get("KEY_MODEL_ID"));
            
            // The catalog parameter is a JSON text, and only its "id" entry is used as the
            // template catalog value.
            JSONObject obj = JSONObject.parseObject(map.get(TEMPLATECATALOG).toString());
            String catalogId = obj.getString(ID);
            this.getModel().setValue(TEMPLATECATALOG, catalogId);
            // The effective date defaults to the begin date of the model, so a new scheme becomes
            // effective from the start of the model.
            this.getModel().setValue(EFFECTIVEDATE, EntityVersioningUtil.getModelBeginDate(map.get("KEY_MODEL_ID")));

            getView().setEnable(Boolean.FALSE, new String[]{MIDDLELIB, IS_TAG});
            getView().setVisible(false, new String[]{ATTACHMENTPANELAP, MIDDLELIB, ISSRCMODEL, EXTENDSMODEL, EXTENDSTABLE, SERVICEFLOW,MULTICURRENCY, USEDC, FORMATENUM,COMASSIST});
            if (!ConfigServiceHelper.isHwApp()) {
                getView().setVisible(false, new String[]{LOCATION});
            }
            // Resets the changed flag so that these programmatic defaults do not count as user
            // edits when changes are checked later.
            getModel().setDataChanged(false);
            // Caches the model id as text under the same key for later reads from the page cache.
            getPageCache().put("KEY_MODEL_ID", String.valueOf(map.get("KEY_MODEL_ID")));
        }
    }



    /**
     * For an existing scheme opened in edit or view mode, sets field visibility from the stored
     * source product, shows the version label, locks the identity fields and loads the permission
     * class; new records are handled in afterCreateNewData instead.
     */
    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        // The source is read as a DynamicObject without a null check, so edit and view mode expect
        // a stored source product.
        if (OperationStatus.EDIT.equals(status) || OperationStatus.VIEW.equals(status)) {
            String issrc = ((DynamicObject) this.getModel().getValue(IS_SRC)).getString(NUMBER);
            boolean isExtendSrc = IntegrateProductEnum.XExtendProduct.getNumber().equals(issrc);
            // JQ, EXCEL and JQONLINE are file or online entry sources and take the else branch;
            // every other source picks its field set by product number.
            if (!JQ.equals(issrc) && !"EXCEL".equals(issrc) && !"JQONLINE".equals(issrc)) {
                // NG model sources keep the source-model picker visible but read-only, since the
                // model system of a saved scheme is not meant to change.
                if (IntegrateProductEnum.NGBGMODELProduct.getNumber().equals(issrc)
                        || IntegrateProductEnum.NGCMMODELProduct.getNumber().equals(issrc)
                        || IntegrateProductEnum.NGFRMODELProduct.getNumber().equals(issrc)) {
                    getView().setVisible(false, new String[]{ISSCHEMEID, MIDDLELIB, ATTACHMENTPANELAP, EXTENDSMODEL, EXTENDSTABLE, SERVICEFLOW, MULTICURRENCY, USEDC, FORMATENUM,COMASSIST});
                    getView().setEnable(Boolean.FALSE, new String[]{ISSRCMODEL});
                } else if (isExtendSrc) {
                    getView().setVisible(false, new String[]{MIDDLELIB, ISSRCMODEL, ATTACHMENTPANELAP, SYNBASE, CUSTOMSERVICE, ISSCHEMEID, MULTICURRENCY, USEDC, FORMATENUM, CALCULATE,COMASSIST});
                } else if (IntegrateProductEnum.EASREPProduct.getNumber().equals(issrc)) {
                    getView().setVisible(false, new String[]{ATTACHMENTPANELAP, ISSRCMODEL, EXTENDSMODEL, EXTENDSTABLE, SERVICEFLOW, MIDDLELIB, MULTICURRENCY, USEDC, FORMATENUM,COMASSIST});
                    getView().setVisible(true, new String[]{ISSCHEMEID});
                }else if ("EASACC".equals(issrc)){
                    getView().setVisible(false, new String[]{ATTACHMENTPANELAP, ISSRCMODEL, EXTENDSMODEL, EXTENDSTABLE, MIDDLELIB, MULTICURRENCY, FORMATENUM,COMASSIST});
                    //增加 星瀚业务单据支持
                    getView().setVisible(true, new String[]{ISSCHEMEID, USEDC, SERVICEFLOW});
                } else if ("NGACC".equals(issrc)) {
                    getView().setVisible(false, new String[]{ATTACHMENTPANELAP, ISSRCMODEL, EXTENDSMODEL, EXTENDSTABLE, SERVICEFLOW, MIDDLELIB, ISSCHEMEID, USEDC, FORMATENUM});
                    getView().setEnable(Boolean.FALSE, new String[]{MULTICURRENCY,COMASSIST});
                } else if ("NGACC-C".equals(issrc)) {
                    getView().setVisible(false, new String[]{ATTACHMENTPANELAP, ISSRCMODEL, EXTENDSMODEL, EXTENDSTABLE, SERVICEFLOW, MIDDLELIB, ISSCHEMEID, USEDC, FORMATENUM, MULTICURRENCY, SYNBASE,COMASSIST});
                } else if ("MIDLIB".equals(issrc)) {
                    getView().setVisible(false, new String[]{ATTACHMENTPANELAP, ISSRCMODEL, EXTENDSMODEL, EXTENDSTABLE, MULTICURRENCY, USEDC, FORMATENUM,COMASSIST});
                    getView().setVisible(true, new String[]{ISSCHEMEID, MIDDLELIB, SERVICEFLOW});
                } else {
                    getView().setVisible(false, new String[]{ATTACHMENTPANELAP, ISSRCMODEL, EXTENDSMODEL, EXTENDSTABLE, SERVICEFLOW, MULTICURRENCY, USEDC, FORMATENUM,COMASSIST});
                    getView().setVisible(true, new String[]{ISSCHEMEID, MIDDLELIB});
                }
            } else {

                // The page cache has to hold the source number so that checkAttach and
                // checkNgModelPassWord can apply the source-specific rules on a later save or
                // cancel.
                getPageCache().put(IS_SRC, JQ);
                if ("JQONLINE".equals(issrc)){
                    getView().setVisible(false, new String[]{ATTACHMENTPANELAP});
                }

                // Only JQ shows the format enum and only EXCEL shows the calculate field; for
                // example EXCEL ends with calculate visible and format enum hidden.
                getPageCache().put(IS_SRC, issrc);
                getView().setVisible(false, new String[]{ISSCHEMEID, MIDDLELIB, ISSRCMODEL, EXTENDSMODEL, EXTENDSTABLE, SERVICEFLOW, MULTICURRENCY, USEDC,COMASSIST});
                getView().setVisible(JQ.equals(issrc), new String[]{FORMATENUM});
                getView().setVisible("EXCEL".equals(issrc), new String[]{CALCULATE});
                if ("EXCEL".equals(issrc)) {
                    getPageCache().put(IS_SRC, "EXCEL");
                }
            }
            // Synchronizing source voucher information is only offered when the target is the NG
            // product and the source is not the extension product.
            String is_tag = ((DynamicObject) this.getModel().getValue(IS_TAG)).getString(NUMBER);
            //同步源凭证信息，只在NG中才需要配置

            getView().setVisible((IntegrateProductEnum.NGProduct.getNumber().equals(is_tag) && !isExtendSrc), new String[]{SYNBASE});

            // The stored version is a BigDecimal and is shown with one decimal, for example 6
            // becomes "V6.0".
            BigDecimal versionnumber = (BigDecimal) getModel().getValue("versionnumber");
            IDataModel dataModel = this.getModel();
            //显示版本号，如 V5.0
            dataModel.setValue("versionnum", String.format("V%.1f", versionnumber.floatValue()));
            // Clears the changed flag after setting the derived version label, so that checkEnable
            // does not block a save of an enabled scheme only because of this display value.
            getModel().setDataChanged(false);
            // Number, source, target, integration scheme and middle library identify the scheme
            // and stay read-only once it exists.
            getView().setEnable(Boolean.FALSE, new String[]{NUMBER, IS_SRC, IS_TAG, ISSCHEMEID, MIDDLELIB});
            if (!ConfigServiceHelper.isHwApp()) {
                getView().setVisible(false, new String[]{LOCATION});
            }

            // Looks up the permission-class record of this scheme by entity "bcm_isscheme", scheme
            // id and model id, and copies its class into the form without marking the data as
            // changed.
            DynamicObject perm = PermClassEntityHelper.getPermissionClassEntity("bcm_isscheme",
                    (Long)this.getModel().getValue(ID),
                    this.getModel().getValue("model_id"));
            if(perm!=null){
                this.getModel().setValue(PERM_CLASS,perm.get(PERM_CLASS));
                this.getModel().setDataChanged(false);
            }


        }
    }

    /**
     * Reacts to user edits. A change of source sets visibility, the target and the page cache, and
     * the source case has no break, so it always runs on into the target case, which derives the
     * name, the middle library and the sync flag. A change of extension model derives a table
     * name.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        // Only the first change set entry is read, which is the new value of the changed field.
        Object newValue = e.getChangeSet()[0].getNewValue();
        switch (key) {
            case IS_SRC:
                // Sources in this list get the NG product as their fixed target and keep the
                // integration-scheme field enabled.
                List<String> list = Arrays.asList("MIDLIB", "EASREP", "EASACC", JQ, "JQONLINE", "EXCEL",
                        IntegrateProductEnum.NGBGMODELProduct.getNumber(),
                        IntegrateProductEnum.NGCMMODELProduct.getNumber(),
                        IntegrateProductEnum.NGFRMODELProduct.getNumber(),
                        IntegrateProductEnum.XExtendProduct.getNumber());
                // A cleared source (null) skips all visibility changes and only clears the target
                // and unlocks the target and scheme fields.
                if (newValue != null) {
                    DynamicObject isSrc = (DynamicObject) newValue;
                    String number = isSrc.getString(NUMBER);
                    // Each non-file source shows its own field set; sources that are not handled
                    // by name fall to the last branch, which shows the integration scheme and the
                    // middle library.
                    if (!JQ.equals(number) && !"EXCEL".equals(number) && !"JQONLINE".equals(number)) {
                        if (IntegrateProductEnum.NGBGMODELProduct.getNumber().equals(number)
                                || IntegrateProductEnum.NGCMMODELProduct.getNumber().equals(number)
                                 || IntegrateProductEnum.NGFRMODELProduct.getNumber().equals(number)) {
                            setControlAttr(number);  
                        }else if (IntegrateProductEnum.XExtendProduct.getNumber().equals(number)) {
                            getView().setVisible(false, new String[]{MIDDLELIB, ISSRCMODEL, ATTACHMENTPANELAP, SYNBASE, CUSTOMSERVICE, ISSCHEMEID, MULTICURRENCY, USEDC, CALCULATE,COMASSIST});
                            getView().setVisible(true, new String[]{EXTENDSMODEL, EXTENDSTABLE, SERVICEFLOW});
                        } else if ("NGACC".equals(number)) {
                            getView().setVisible(false, new String[]{ISSRCMODEL, ATTACHMENTPANELAP, EXTENDSMODEL, EXTENDSTABLE, SERVICEFLOW, ISSCHEMEID, USEDC});
                            getView().setVisible(true, new String[]{MIDDLELIB, MULTICURRENCY,COMASSIST,CALCULATE});
                        } else if ("NGACC-C".equals(number)) {
                            getView().setVisible(false, new String[]{ISSRCMODEL, ATTACHMENTPANELAP, EXTENDSMODEL, EXTENDSTABLE, SERVICEFLOW, ISSCHEMEID, USEDC, MULTICURRENCY, SYNBASE,COMASSIST});
                            getView().setVisible(true, new String[]{MIDDLELIB, CALCULATE});
                        } else if ("EASACC".equals(number)) {
                            getView().setVisible(false, new String[]{ISSRCMODEL, ATTACHMENTPANELAP, EXTENDSMODEL, EXTENDSTABLE, MULTICURRENCY,COMASSIST});
                            getView().setVisible(true, new String[]{ISSCHEMEID, MIDDLELIB, USEDC, SERVICEFLOW,CALCULATE});
                        } else if ("MIDLIB".equals(number)) {
                            getView().setVisible(false, new String[]{ISSRCMODEL, ATTACHMENTPANELAP, EXTENDSMODEL, EXTENDSTABLE, MULTICURRENCY, USEDC,COMASSIST});
                            getView().setVisible(true, new String[]{ISSCHEMEID, MIDDLELIB, SERVICEFLOW,CALCULATE});
                        } else {
                            getView().setVisible(false, new String[]{ISSRCMODEL, ATTACHMENTPANELAP, EXTENDSMODEL, EXTENDSTABLE, SERVICEFLOW, MULTICURRENCY, USEDC,COMASSIST});
                            getView().setVisible(true, new String[]{ISSCHEMEID, MIDDLELIB});
                        }

                    } else {
                        // File-based sources: JQONLINE hides the attachment panel and the sync
                        // flag, JQ and EXCEL show them, and only EXCEL shows calculate.
                        boolean isjqOnline = "JQONLINE".equals(number);
                        getView().setVisible(!isjqOnline, new String[]{ATTACHMENTPANELAP});
                        getView().setVisible(!isjqOnline, new String[]{SYNBASE});
                        getView().setVisible("EXCEL".equals(number), new String[]{CALCULATE});
                        getView().setVisible(false, new String[]{ISSCHEMEID, MIDDLELIB, EXTENDSMODEL, EXTENDSTABLE, SERVICEFLOW, MULTICURRENCY, USEDC,COMASSIST,ISSRCMODEL});
                    }

                    // Records the source number in the page cache, which checkAttach and
                    // checkNgModelPassWord later read.
                    getView().setVisible(JQ.equals(number), new String[]{FORMATENUM});
                    getPageCache().put(IS_SRC, number);
                    // The list contains EASACC but not NGACC, so EASACC keeps the scheme field
                    // enabled, while NGACC and NGACC-C clear and lock it in the next branch.
                    if (list.contains(number)) {
                        this.getModel().setValue(IS_TAG, getISTarget("NG"));
                        getView().setEnable(Boolean.FALSE, new String[]{IS_TAG});
                        getView().setEnable(Boolean.TRUE, new String[]{ISSCHEMEID});

                    } else if ("NGACC".equals(number) || "NGACC-C".equals(number)) { //NGACC 源的目标固定为 NG
                        this.getModel().setValue(IS_TAG, getISTarget("NG"));
                        this.getModel().setValue(ISSCHEMEID, null);
                        getView().setEnable(Boolean.FALSE, new String[]{IS_TAG, ISSCHEMEID});

                    } else {
                        // A source numbered "NG" reverses the direction and gets EASREP as its
                        // fixed target; any other unlisted source leaves the target as chosen.
                        if ("NG".equals(number)) {
                            this.getModel().setValue(IS_TAG, getISTarget("EASREP"));
                            getView().setEnable(Boolean.FALSE, new String[]{IS_TAG});
                            getView().setEnable(Boolean.TRUE, new String[]{ISSCHEMEID});
                        }
                    }
                    // Runs after the branches above, so the middle library ends up visible only
                    // when the source number matches the MIDLIB product, whatever a branch showed
                    // before.
                    getView().setVisible(IntegrateProductEnum.MIDLIBProduct.getNumber().equals(number), new String[]{MIDDLELIB});
                } else {
                    // With no source there is no fixed target, so the target is cleared and the
                    // user may pick it again.
                    this.getModel().setValue(IS_TAG, null);
                    getView().setEnable(Boolean.TRUE, new String[]{IS_TAG});
                    getView().setEnable(Boolean.TRUE, new String[]{ISSCHEMEID});
                }

            // Reached both by a direct target edit and by falling through from the source case.
            case IS_TAG:
                Object srcDy = this.getModel().getValue(IS_SRC);
                // Builds a default name only while the name is empty, for example source "A" and
                // target "B" give "A-B"; a name the user typed is kept.
                if (srcDy != null && this.getModel().getValue(IS_TAG) != null) {
                    OrmLocaleValue lan = (OrmLocaleValue) this.getModel().getValue(NAME);
                    if (lan == null || lan.getLocaleValue() == null || "".equals(lan.getLocaleValue().trim())) {
                        this.getModel().setValue(NAME,
                                ((DynamicObject) srcDy).getString(NAME) + "-" +
                                        ((DynamicObject) this.getModel().getValue(IS_TAG)).getString(NAME));
                    }
                }
                // A MIDLIB source gets the default middle table template; any other source has the
                // middle library cleared and disabled, and updateView refreshes the control either
                // way.
                if (srcDy != null && ((DynamicObject) srcDy).getString(NUMBER).equals("MIDLIB")) {

                    this.getModel().setValue(MIDDLELIB, getDefaultDataTable());
                    this.getView().updateView(MIDDLELIB);
                } else {
                    this.getModel().setValue(MIDDLELIB, null);
                    this.getView().setEnable(Boolean.FALSE, new String[]{MIDDLELIB});
                    this.getView().updateView(MIDDLELIB);
                }
                //NG 且非外部体系装载时同步源凭证信息
                if (srcDy != null && ((DynamicObject) srcDy).getString(NUMBER).equals(IntegrateProductEnum.XExtendProduct.getNumber())) {
                    getView().setVisible(false, new String[]{SYNBASE});
                } else {
                    // The sync flag is reset to false on each change and shown only for an NG
                    // target, except when the source is the JQONLINE product.
                    DynamicObject istarget = (DynamicObject) this.getModel().getValue(IS_TAG);
                    getModel().setValue(SYNBASE, false);
                    if (istarget != null && IntegrateProductEnum.NGProduct.getNumber().equals(istarget.getString(NUMBER))) {
                        boolean isJQOnline = false;
                        Object jqOnline = this.getModel().getValue(IS_SRC);

                        if (jqOnline != null && IntegrateProductEnum.JQONLINEProduct.getNumber().equals(((DynamicObject) jqOnline).getString(NUMBER))) {
                            //集成云网络填报源，不显示同步源凭证信息
                            isJQOnline = true;
                        }
                        if (!isJQOnline) {
                            getView().setVisible(true, new String[]{SYNBASE});
                        }
                    } else {
                        getView().setVisible(false, new String[]{SYNBASE});
                    }

                }
                break;
            // Derives the data table name from the chosen extension model by adding the prefix
            // "T_DS_" and keeping at most 19 characters of the model number; clearing the model
            // leaves the table name unchanged.
            case EXTENDSMODEL:
                DynamicObject extendsModel = (DynamicObject) newValue;
                if (extendsModel != null) {
                    String number = extendsModel.getString(NUMBER);

                    // For example "SALES" gives "T_DS_SALES", and a 25-character number keeps its
                    // first 19 characters, giving a 24-character name.
                    if (number.length() > 19) {
                        number = "T_DS_".concat(number.substring(0, 19));
                    } else {
                        number = "T_DS_".concat(number);
                    }
                    getModel().setValue(EXTENDSTABLE, number);
                }
                break;
            default:
        }
    }

    /**
     * Sets up the form for NG model sources: hides fields unrelated to model systems, shows the
     * source-model picker and calculate, and limits the picker to model systems of the matching
     * app type.
     */
    private void setControlAttr(String number) {
        getView().setVisible(false, new String[]{ISSCHEMEID, MIDDLELIB, EXTENDSMODEL
                , EXTENDSTABLE, SERVICEFLOW, MULTICURRENCY, USEDC, COMASSIST,ATTACHMENTPANELAP});
        getView().setVisible(true, new String[]{ISSRCMODEL,CALCULATE});
        // App type "1" is used for the CM model product and "2" for the FR model product; every
        // other caller, which in practice is the BG model product, gets "3".
        String appType = "3";
        if (IntegrateProductEnum.NGCMMODELProduct.getNumber().equals(number)) {
            appType = "1";
        } else if(IntegrateProductEnum.NGFRMODELProduct.getNumber().equals(number)) {
            appType = "2";
        } 
        BasedataEdit itemclass = this.getControl(ISSRCMODEL);
        QFilter qf = new QFilter("apptype", "=", appType);
        itemclass.setQFilter(qf);
    }

    /**
     * Returns the id of the integration product with the given number, or 0 when no such product
     * exists, which then becomes the target value.
     */
    private long getISTarget(String number) {
        DynamicObject middle = BusinessDataServiceHelper.loadSingle("bcm_isproduct",
                ID, new QFilter[]{new QFilter(NUMBER, "=", number)});
        if (middle != null) {
            return middle.getLong(ID);
        }
        return 0;
    }

    /**
     * 获取默认的中间表单据模板
     */
    private String getDefaultDataTable() {
        // Returns the id of the form metadata numbered "bcm_dsmddata", or null when it is not
        // found, so the middle library is left empty.
        DynamicObject middle = BusinessDataServiceHelper.loadSingle("bos_formmeta",
                ID, new QFilter[]{new QFilter(NUMBER, "=", "bcm_dsmddata")});
        if (middle != null) {
            return middle.getString(ID);
        }
        return null;
    }

    /**
     * The business entity number is the name of the form's data entity type, and it is used in the
     * log records.
     */
    @Override
    public String getBizEntityNumber() {
        return this.getModel().getDataEntityType().getName();
    }

    @Override
    public String getBizAppId() {
        return this.getView().getFormShowParameter().getAppId();
    }

    /**
     * Adds an application log entry tied to the model of the current scheme and to this form's
     * entity.
     */
    @Override
    public void writeLog(String opName, String opDescriotion) {
        ILogService logService = ServiceFactory.getService(ILogService.class);
        AppLogInfo logInfo = OperationLogUtil.buildLogInfo(opName, opDescriotion,
                ((DynamicObject) this.getModel().getValue(MODEL)).getLong(ID), this.getBizEntityNumber());
        logService.addLog(logInfo);

    }


    /**
     * The log description takes the form "number name,operation" followed by the localized result,
     * for example "S01 Demo,save" plus the text for success.
     */
    public void writeOperationLog(String opName, String objNumber, String objName, String result) {
        writeLog(opName, objNumber + " " + objName + "," + opName + ResManager.loadKDString(result, "AbstractBaseFormPlugin_5", "fi-bcm-formplugin", new Object[0]));
    }

    public void writeOperationLog(String opName, String result) {
        writeLog(opName, opName + ResManager.loadKDString(result, "AbstractBaseFormPlugin_5", "fi-bcm-formplugin", new Object[0]));
    }

    /**
     * Runs for every operation. The permission check comes first and throws when the user lacks
     * rights. For a save of a new record, number uniqueness, source and target, integration scheme
     * and extension table are checked in that order, and the first failure cancels. For a save in
     * edit or view mode, enabled status and write permission are checked. Effective date,
     * attachments and NG model connection are then checked for any operation.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Throws instead of cancelling, so a user without permission stops every operation, not
        // only save.
        checkSavePrem();
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        // These checks apply only to a new record, so checkNumber never finds the record itself
        // among the existing numbers.
        if(args.getSource() instanceof Save && OperationStatus.ADDNEW.equals(status)){
            if(!checkNumber()){
                args.setCancel(true);
                return;
            }
            if(!checkTargetAndSource()){
                args.setCancel(true);
                return;
            }
            if(!checkIsscheme()){
                args.setCancel(true);
                return;
            }
            if(!checkExtendsTable()){
                args.setCancel(true);
                return;
            }
            
        }else if(args.getSource() instanceof Save && (OperationStatus.EDIT.equals(status) || OperationStatus.VIEW.equals(status))){
            // A scheme in enabled status cannot be saved with changes, but saving it without
            // changes is allowed.
            if (checkEnable()) {
                args.setCancel(true);
                return;
            }
            // 保存时判断集成方案修改权限。
            long modelId = ((DynamicObject) this.getModel().getValue(MODEL)).getLong(ID);
            // The id is read as a primitive long, so this branch expects a saved id.
            long schemeId = (long) this.getModel().getValue(ID);
            if (!DIIntegrationUtil.isWriteSchemePerm(schemeId, modelId)) {
                getView().showTipNotification(
                        ResManager.loadKDString( "当前用户只能查看，没有修改权限。", "ISSchemeEditPlugin_23",
                                "fi-bcm-formplugin", new Object[0]), 1500);
                args.setCancel(true);
                return;
            }
        }
        // A missing effective date cancels the operation before the attachment and connection
        // checks.
        if (this.getModel().getValue(EFFECTIVEDATE) == null) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请填写“生效日期”。", "ISSchemeEditPlugin_2", "fi-bcm-formplugin", new Object[0]),
                    1500);
            args.setCancel(true);
            return;
        }
        // Both checks cancel through args themselves, and the connection check runs even when the
        // attachment check has already cancelled.
        checkAttach(args);
        //校验NG模型源体系连接信息的准确性
        checkNgModelPassWord(args);
    }

    /**
     * Returns true, after showing a tip, only when the form has unsaved changes and status is "1"
     * (enabled); an enabled scheme without changes passes.
     */
    private boolean checkEnable() {
        boolean dataChanged = getModel().getDataChanged();
        if (dataChanged) {
            //1代表启用
            if ("1".equals(getModel().getValue("status"))) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("方案已启用不能修改。",
                                "ISSchemeEditPlugin_22",
                                "fi-bcm-formplugin",
                                new Object[0]),
                        1500);
                return true;
            }
        }
        return false;
    }

    /**
     * For NG model sources with a chosen source model, tests the stored login of that model system
     * by requesting a login token, and cancels the operation when the login throws. A source model
     * of user type other than "2" whose data source equals the current account id is not tested.
     */
    private void checkNgModelPassWord(BeforeDoOperationEventArgs args) {
        String isSrc = getPageCache().get(IS_SRC);
        //校验NG模型源体系连接信息的准确性
        if ("NGCMMODEL".equals(isSrc) || "NGBGMODEL".equals(isSrc) || "NGFRMODEL".equals(isSrc)) {
            DynamicObject nomodel = (DynamicObject) this.getModel().getValue(ISSRCMODEL);
            if (nomodel == null) {
                return;
            }
            // The picker value may hold only some fields, so the full bcm_isngmodel record is
            // loaded to read the password and connection fields.
            nomodel = BusinessDataServiceHelper.loadSingle(nomodel.getLong(ID), "bcm_isngmodel");
            String accountId = RequestContext.get().getAccountId();
            // User type "2", or a data source different from the current account, means a separate
            // login is needed; only that case is tested.
            if ("2".equals(nomodel.getString("usertype")) || !accountId.equals(nomodel.getString("datasource"))) {
                String passWord = nomodel.getString("password");
                String phoneNumber = nomodel.getString("phonenumber");
                String dataSource = nomodel.getString("datasource");
                String userUrl = nomodel.getString("userurl");
                // The password is stored encrypted and is decoded before it is passed to the login
                // call.
                KAESEncrypter ken = new KAESEncrypter();
                passWord = ken.decode(passWord);
                try {
                    //使用传入的参数中的密码
                    DimMappingHelper.getLoginTokenWithPass(userUrl, dataSource, phoneNumber, passWord);
                } catch (Exception e) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("当前源体系连接失败，请检查此源体系账号密码等信息是否正确。",
                                    "ISSchemeListPlugin_48", "fi-bcm-formplugin", new Object[0]),
                            1500);
                    if (args != null) {
                        args.setCancel(true);
                    }
                }
            }
        }
    }

    /**
     * Checks attachment rules for the cached source and returns false after showing a tip; args is
     * cancelled only when not null, so click can call it with null. JQ and EXCEL need at least one
     * attachment and at most one ".xml" file, and NG model sources need a source model.
     */
    private boolean checkAttach(BeforeDoOperationEventArgs args) {
        String isSrc = getPageCache().get(IS_SRC);
        if (JQ.equals(isSrc) || "EXCEL".equals(isSrc)) {
            //xml文件上传
            AttachmentPanel atmp = (AttachmentPanel) this.getControl(ATTACHMENTPANELAP);
            List<Map<String, Object>> attachmentData = atmp.getAttachmentData();
            int xmlAttachCount = 0;
            // An empty attachment list fails at once, before the xml count.
            if (attachmentData.isEmpty()) {
                this.getView()
                        .showTipNotification(
                                ResManager.loadKDString("必须上传附件。",
                                        "ISSchemeListPlugin_41", "fi-bcm-formplugin", new Object[0]),
                                1500);
                if (args != null) {
                    args.setCancel(true);
                }
                return false;

            }
            // The extension test ignores case, so "a.XML" and "b.xml" count as two xml files and
            // fail on the second one.
            for (Map<String, Object> attach : attachmentData) {
                if (attach.get(NAME).toString().toLowerCase(Locale.ENGLISH).endsWith(".xml")) {
                    xmlAttachCount++;
                }
                if (xmlAttachCount > 1) {
                    this.getView()
                            .showTipNotification(
                                    ResManager.loadKDString("xml文件只能上传一个。",
                                            "ISSchemeEditPlugin_8", "fi-bcm-formplugin", new Object[0]),
                                    1500);
                    if (args != null) {
                        args.setCancel(true);
                    }
                    return false;
                }

            }
        }
        // NG model sources are checked here too, so a scheme without a source model cannot be
        // saved or closed.
        if (((IntegrateProductEnum.NGBGMODELProduct.getNumber()).equals(isSrc)
                || (IntegrateProductEnum.NGCMMODELProduct.getNumber()).equals(isSrc)
                || (IntegrateProductEnum.NGFRMODELProduct.getNumber()).equals(isSrc))
                && getModel().getValue(ISSRCMODEL) == null) {
            this.getView()
                    .showTipNotification(
                            ResManager.loadKDString("请填写源体系。",
                                    "ISSchemeListPlugin_47", "fi-bcm-formplugin", new Object[0]),
                            1500);
            if (args != null) {
                args.setCancel(true);
            }
            return false;
        }
        return true;
    }

    /**
     * Requires the integration-scheme field only for sources that use one; the file, online, NG
     * model and extension sources and NGACC/NGACC-C pass without it.
     */
    private boolean checkIsscheme() {
        DynamicObject isscheme = (DynamicObject) this.getModel().getValue(ISSCHEMEID);
        DynamicObject src = (DynamicObject) this.getModel().getValue(IS_SRC);
        // A null source passes here because checkTargetAndSource, called earlier, already rejects
        // it.
        if (src == null) {
            return true;
        }
        String srcNumber = src.getString(NUMBER);
        // None of these sources link to an integration scheme, so they never require one.
        if (srcNumber.equals(IntegrateProductEnum.JQProduct.getNumber()) ||
                srcNumber.equals(IntegrateProductEnum.EXCELIMPORTProduct.getNumber())
                || srcNumber.equals(IntegrateProductEnum.NGBGMODELProduct.getNumber())
                || srcNumber.equals(IntegrateProductEnum.NGCMMODELProduct.getNumber())
                || srcNumber.equals(IntegrateProductEnum.NGFRMODELProduct.getNumber())
                || (IntegrateProductEnum.JQONLINEProduct.getNumber()).equals(srcNumber)
                || srcNumber.equals(IntegrateProductEnum.XExtendProduct.getNumber())
        ) {
            return true;
        } else if (!src.getString(NUMBER).equals(IntegrateProductEnum.NGACCProduct.getNumber())
                && !src.getString(NUMBER).equals(IntegrateProductEnum.NGACC_CProduct.getNumber())
                && isscheme == null) {
            this.getView()
                    .showTipNotification(
                            ResManager.loadKDString("请填写“集成云方案”。",
                                    "ISSchemeEditPlugin_4", "fi-bcm-formplugin", new Object[0]),
                            1500);
            return false;
        } else {
            return true;
        }
    }

    /**
     * Checks the save permission of the current user on the scheme list within the current model;
     * when it is denied, root permission on the model is accepted instead, and otherwise a
     * KDBizException is thrown.
     */
    private void checkSavePrem() {
        long modelId = ((DynamicObject) this.getModel().getValue(MODEL)).getLong(ID);
        long userId = Long.parseLong(RequestContext.get().getUserId());
        // The last argument is a fixed permission item id passed as it stands; a result of 0 means
        // the check was denied.
        int is = BcmBasePluginUtil.checkPermission(userId, modelId, AppMetadataCache.getAppInfo(this.getView().getFormShowParameter().getAppId()).getId(), "bcm_isschemelist", "4715a0df000000ac");
        if (is == 0) {
            if (MemberPermHelper.ifUserHasRootPermByModel(userId, String.valueOf(modelId))) {
                return;
            } else
                throw new KDBizException(ResManager.loadKDString("您没有此操作权限！",
                        "AbstractBaseFormPlugin_0", "fi-bcm-formplugin", new Object[0]));
        }
    }

    /**
     * Source and target must both be set and must refer to different product records, compared by
     * id.
     */
    private boolean checkTargetAndSource() {
        DynamicObject tar = (DynamicObject) this.getModel().getValue(IS_TAG);
        DynamicObject src = (DynamicObject) this.getModel().getValue(IS_SRC);
        if (tar == null || src == null) {
            this.getView()
                    .showTipNotification(
                            ResManager.loadKDString("目标或源不能为空。",
                                    "ISSchemeEditPlugin_12", "fi-bcm-formplugin", new Object[0]),
                            1500);
            return false;
        }
        // Ids are compared as strings, so the same product chosen on both sides is rejected.
        if (tar.getString(ID).equals(src.getString(ID))) {
            this.getView()
                    .showTipNotification(
                            ResManager.loadKDString("目标和源不能相同。",
                                    "ISSchemeEditPlugin_3", "fi-bcm-formplugin", new Object[0]),
                            1500);
            return false;
        }
        return true;

    }

    /**
     * Rejects a new number that matches, ignoring case, any scheme number already in the same
     * model; for example "abc" fails when "ABC" exists.
     */
    private boolean checkNumber() {
        String newnumber = (String) this.getModel().getValue(NUMBER);
        // The query covers only schemes of the current model, so the same number can exist in
        // another model.
        QFBuilder qf = new QFBuilder(MODEL, "=", ((DynamicObject) this.getModel().getValue(MODEL)).getLong(ID));
        DynamicObjectCollection schemes = QueryServiceHelper.query("bcm_isscheme", NUMBER, qf.toArray());
        if (schemes.stream().anyMatch((scheme) -> newnumber.equalsIgnoreCase(scheme.getString(NUMBER)))) {
            this.getView()
                    .showTipNotification(
                            ResManager.loadKDString("存在相同编码的方案, 修改编码后重试。",
                                    "ISSchemeEditPlugin_1", "fi-bcm-formplugin", new Object[0]),
                            5000);
            return false;

        }
        return true;

    }

    /**
     * For the extension source, requires an extension model and a data table name made only of
     * letters, digits and underscores, and stores that name in upper case. For other sources it
     * clears the extension fields and, except for MIDLIB and EASACC, the service flow.
     */
    private boolean checkExtendsTable() {
        DynamicObject srcDy = (DynamicObject) this.getModel().getValue(IS_SRC);
        if (srcDy != null && srcDy.getString(NUMBER).equals(IntegrateProductEnum.XExtendProduct.getNumber())) {
            if (getModel().getValue(EXTENDSMODEL) == null) {
                this.getView()
                        .showTipNotification(
                                ResManager.loadKDString("请选择“拓展数据模型”。",
                                        "ExtendDataModelSelectionPlugin_0", "fi-bcm-formplugin", new Object[0]),
                                5000);
                return false;

            }
            String tableName = (String) this.getModel().getValue(EXTENDSTABLE);
            if (StringUtils.isBlank(tableName)) {
                this.getView()
                        .showTipNotification(
                                ResManager.loadKDString(" 请填写“数据表”。",
                                        "ISSchemeEditPlugin_7", "fi-bcm-formplugin", new Object[0]),
                                5000);
                return false;
            }

            // The whole name must match, so an empty remainder or a space or hyphen fails, for
            // example "T_DS-1" is rejected.
            String regEx = "^[_A-Za-z0-9]+$";
            Matcher matcher = Pattern.compile(regEx).matcher(tableName);
            if (!matcher.matches()) {
                this.getView()
                        .showTipNotification(
                                ResManager.loadKDString("数据表编码只能由字母、数字和下划线组成。",
                                        "ISSchemeEditPlugin_10", "fi-bcm-formplugin", new Object[0]),
                                5000);
                return false;

            }
            // Stored in upper case with the English locale, for example "t_ds_sales" becomes
            // "T_DS_SALES".
            String realTableName = tableName.toUpperCase(Locale.ENGLISH);
            this.getModel().setValue(EXTENDSTABLE, realTableName);
        } else {
            // The clearing is done between beginInit and endInit, the model's initialization mode,
            // so these resets are written as part of the save preparation.
            getModel().beginInit();
            getModel().setValue(EXTENDSMODEL, null);
            getModel().setValue(EXTENDSTABLE, null);
            // A null source is treated as an empty number, so the service flow is cleared as well.
            String srcNumber = null == srcDy ? "" : srcDy.getString(NUMBER);
            if (!srcNumber.equals(IntegrateProductEnum.MIDLIBProduct.getNumber())
                    && !srcNumber.equals(IntegrateProductEnum.EASACCProduct.getNumber())) {
                getModel().setValue(SERVICEFLOW, null);
            }
            getModel().endInit();
        }
        return true;
    }

    /**
     * After a successful save, enables file-based schemes, writes an operation log entry and
     * closes the form when its parent is a list view.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        if ("save".equalsIgnoreCase(operateKey)
                && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            // The source is read without a null check; checkTargetAndSource ensures it is set for
            // new records.
            String issrc = ((DynamicObject) this.getModel().getValue(IS_SRC)).getString(NUMBER);
            if (JQ.equals(issrc) || "EXCEL".equals(issrc)||"JQONLINE".equals(issrc)) {
                // Uses the first saved primary key, reloads that scheme, sets "enable" to true and
                // saves it again, so JQ, EXCEL and JQONLINE schemes are enabled directly after
                // saving.
                Long schemeId = (Long) afterDoOperationEventArgs.getOperationResult().getSuccessPkIds().get(0);
                DynamicObject scheme = BusinessDataServiceHelper.loadSingle(schemeId, "bcm_isscheme");
                scheme.set("enable", Boolean.TRUE);
                SaveServiceHelper.save(new DynamicObject[]{scheme});
            }
            // Number and name are turned into text without null checks, so both are expected to be
            // filled after a successful save.
            writeOperationLog(ISSchemeEditPlugin.getOperationSave(), this.getModel().getValue(NUMBER).toString(), this.getModel().getValue(NAME).toString(), ISSchemeEditPlugin.getOperationStstusSuccess());
            IFormView parentView = this.getView().getParentView();
            //如果是从集成方案列表打开的,则直接关闭此编辑界面
            if (parentView instanceof ListView) {
                this.getView().close();
            }

        }
    }

    /**
     * Narrows the F7 lists before they open: extension models to the current model, enabled and
     * not "INTR_CONSOL", and source products to enabled ones whose number does not start with
     * "DI".
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String key = evt.getProperty().getName();
        Long modelId = ((DynamicObject) getModel().getValue(MODEL)).getLong(ID);
        // The model is read before the key is checked, so every registered picker, source model
        // included, reads it, even though source model gets no extra filter here.
        if (EXTENDSMODEL.equals(key)) {
            List<QFilter> qfList = new ArrayList<>();
            qfList.add(new QFilter(MODEL, "=", modelId));
            //排除 INTR_CONSOL
            qfList.add(new QFilter(NUMBER, "!=", "INTR_CONSOL"));
            qfList.add(new QFilter("enable", "=", "1"));
            evt.setCustomQFilters(qfList);
        } else if (IS_SRC.equals(key)) {
            List<QFilter> qfList = new ArrayList<>();
            qfList.add(new QFilter(NUMBER, "not like", "DI%"));
            qfList.add(new QFilter("isenable", "=", "1"));
            evt.setCustomQFilters(qfList);
        }
    }

    /**
     * Any upload marks attachments as changed and unsaved, which click then uses to keep the form
     * open.
     */
    @Override
    public void afterUpload(UploadEvent evt) {
        /**
         * 附件有修改，但还没保存
         */
        getPageCache().put(ATTACHMENT_SAVE_STATUS, FALSE_STR);
    }

    /**
     * For JQ and EXCEL sources of a scheme in status "1", cancels the removal and throws; in every
     * other case the removal is allowed and marked as unsaved.
     */
    @Override
    public void remove(UploadEvent evt) {
        String issrc = ((DynamicObject) this.getModel().getValue(IS_SRC)).getString(NUMBER);
        if (JQ.equals(issrc) || "EXCEL".equals(issrc)) {
            // Status "1" marks an enabled scheme, whose JQ or EXCEL attachments must stay as they
            // are.
            if ("1".equals(getModel().getValue("status"))) {
                evt.setCancel(true);
                throw new KDBizException(
                        ResManager.loadKDString("当前集成方案已启用，不可执行该操作。",
                                "ISDimMappingV2Plugin_0", "fi-bcm-formplugin",
                                new Object[0]));
            } else {
                getPageCache().put(ATTACHMENT_SAVE_STATUS, FALSE_STR);
            }
        } else {
            getPageCache().put(ATTACHMENT_SAVE_STATUS, FALSE_STR);
        }

    }

}
