/*
 * Form plugin that copies a source model within this environment, copies it to a remote
 * environment through a third-party data centre, or exports it, either whole or limited to picked
 * dimensions, business rules, templates and paper sheets. When the form opens, and each time the
 * source model changes, builderMul fills the multi-select combos and caches the complete dimension
 * and rule id lists in the page cache. propertyChanged then uses those cached lists to widen
 * dependent selections. On OK, itemClick validates and collects the picked ids, and for a local
 * copy onto an existing number it asks for confirmation and continues in confirmCallBack;
 * modelCopyAndTransfer then starts the progress bar and runs the copy, transfer or export
 * asynchronously. onProgress polls the progress that the background job caches and re-enables the
 * buttons when the job ends, with -1 meaning failure and 100 meaning done.
 */
package kd.fi.bcm.formplugin.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.MulComboEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.formplugin.dimension.util.ModelUtil;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.DataCenterCheckStatusEnum;
import kd.fi.bcm.common.enums.YearScopeEnum;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.common.enums.status.ResultStatusEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.BlackListUtils;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.computing.util.BatchProcessHelper;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.model.transfer.ModelTransferHelper;
import kd.fi.bcm.formplugin.model.transfer.ModelTransferParam;
import kd.fi.bcm.formplugin.model.transfer.ModelTransferProcessService;
import kd.fi.bcm.formplugin.model.transfer.ModelTransferProgress;
import kd.fi.bcm.formplugin.model.transfer.core.ModelCheckInfo;
import kd.fi.bcm.formplugin.model.transfer.core.ModelTransferType;
import kd.fi.bcm.formplugin.model.transfer.core.TransferMsgUtils;
import kd.fi.bcm.formplugin.model.transfer.core.service.ModelTransferServiceValidator;
import kd.fi.bcm.formplugin.util.ThirdPartyDataCenterUtil;

public class BcmModelCopyAndTransferPlugin extends AbstractBaseFormPlugin implements ProgresssListener {

    /**
     * Values of the MODEL_GROUP radio group; itemClick maps "1" to LOCAL_COPY, "2" to REMOTE_COPY
     * and every other value to EXPORT, while modelCopyAndTransfer starts nothing for a value other
     * than these three.
     */
    private static final String COPY_RADIO_VAL = "1";
    private static final String TRANSFER_RADIO_VAL = "2";
    private static final String EXPORT_RADIO_VAL = "10";
    private static final String TYPE_RADIO_GROUP = "typeradiogroup";
    /**
     * TYPE_RADIO_GROUP value for copying the whole model; any other value means a selective run,
     * and a selective run needs at least one picked item plus the dependency checks in
     * validationModelAndBusiness.
     */
    private static final String ALL_RADIO_VAL = "4";
    private static final String IS_DATA_BOX = "isdatabox";
    private static final String MODEL_GROUP = "modelgroup";
    private static final String TG_MODEL = "tgmodel";
    /**
     * Form fields whose keys start with this prefix are read as Boolean "take this whole entity"
     * checkboxes by getSingleSelVal and reset by clearCheckVal, and a change to any of them
     * re-links the dimension selection in propertyChanged.
     */
    private static final String PREFIX = "bcm_";
    private static final String BUTTON_OK = "buttonok";
    private static final String BUTTON_EXIT = "btnexit";
    private static final String MODEL_NAME = "modelname";
    private static final String THIRD_DATA_CENTER = "thirddatacenter";
    private static final String DIMENSION_MUL = "dimensionmul";
    private static final String RECONCILE_MUL = "reconcilemul";
    private static final String INVELIM_MUL = "invelimmul";
    private static final String REPORT_FORM_MUL = "reportformmul";
    private static final String BUSINESS_MUL = "businessmul";
    private static final String INV_SHEET = "invsheet";
    /**
     * Page-cache keys holding a serialized List<Long> of every dimension id and every listed rule
     * id of the current source model; setDimensionComboItem and setBusRuleComboItem write them,
     * builderMul clears them, and the linking and validation code compares selections against
     * them.
     */
    private static final String MODEL_IDS_KYE = "model_ids_kye";
    private static final String RULE_IDS_KYE = "RULE_ids_kye";
    private static final String MODEL = "model";
    /**
     * Target model numbers must be one or more ASCII letters, digits or underscores: "M_01"
     * matches, while "M-01" or an empty string does not.
     */
    private static final String REGEX = "^[0-9a-zA-Z_]{1,}$";
    protected static WatchLogger logger = BcmLogFactory.getWatchLogInstance(BcmModelCopyAndTransferPlugin.class);
    /**
     * Cache key under which itemClick stores the target number, so that deleteModel can still find
     * it after the confirmation round trip; deleteModel removes it as soon as it reads it.
     */
    private static final String TG_MODEL_NUMBER ="tgModelNumber";
    private static final String PROGRESSBARAP = "progressbarap";
    private static final String FILTER_ENTITY = "filterentity";
    private static final String FI_BCM_FORMPLUGIN = "fi-bcm-formplugin";
    private static final String ISMANAGER = "ISMANAGER";
    private static final String PARENTFORMID = "parentFormId";
    private static final String ENCRYPT_EXP = "encryptexp";
    private static final String SECRET_KEY = "secretkey";
    /**
     * Each pattern matches when at least one letter, or at least one digit, occurs anywhere in the
     * string; together with the six-character check, "abc123" passes while "abcdef" and "123456"
     * fail.
     */
    private static final String REGEX_PASS_Z = ".*[a-zA-Z].*";
    private static final String REGEX_PASS_S = ".*[0-9].*";

    /**
     * Multi-basedata filter fields for scene, year and period; the period lookup depends on the
     * scenes already chosen, which is why changing scenes clears the periods.
     */
    private static final String MUL_SCENE = "mulscene";
    private static final String MUL_YEAR = "mulyear";
    private static final String MUL_PERIOD = "mulperiod";

    /**
     * Narrows the F7 lookup lists: the model field to models the current user may use, the data
     * centre field to usable centres of the current application type, and scene, year and period
     * to members of the selected source model.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        super.beforeF7Select(beforeF7SelectEvent);
        String name = beforeF7SelectEvent.getProperty().getName();
        if (MODEL.equals(name)) {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            String billFormId = "";
            // Without a parentFormId custom parameter, an empty bill form id is passed to the
            // permission helpers.
            if (getView() != null && getView().getFormShowParameter().getCustomParams().containsKey(PARENTFORMID)) {
                billFormId = (String) getView().getFormShowParameter().getCustomParam(PARENTFORMID);
            }
            ApplicationTypeEnum application = ModelUtil.queryApp(getView());
            showParameter.setCustomParam(ISMANAGER, MemberPermHelper.isManager(application,billFormId));
            Set<Long> modelIds = MemberPermHelper.getLimitedModelListByUser(billFormId,application);
            QFilter qFilter = new QFilter("id", "in", modelIds);
            List<QFilter> qFilters = new ArrayList<>(16);
            qFilters.add(qFilter);
            beforeF7SelectEvent.setCustomQFilters(qFilters);
        } else if (THIRD_DATA_CENTER.equals(name)) {
            // Offers only data centres whose connection test succeeded or was never run, and whose
            // application type matches this form's CM or RPT application.
            QFilter qf = new QFilter("teststatus", "in", Arrays.asList(DataCenterCheckStatusEnum.SUCCESS.getIndex(), DataCenterCheckStatusEnum.NO_STATUS.getIndex()));
            qf.and(new QFilter("apptype","=",isCM() ? ApplicationTypeEnum.CM.getOIndex() : ApplicationTypeEnum.RPT.getOIndex()));
            // Centres with model 0 are bound to no model; once a source model is chosen, centres
            // bound to that model are listed as well.
            QFilter qf1 = new QFilter("model","=",0);
            if (!Objects.isNull(getValue(MODEL))) {
                QFilter qf2 = new QFilter("model","=",((DynamicObject) getValue(MODEL)).getLong("id"));
                qf.and(qf1.or(qf2));
            } else {
                qf.and(qf1);
            }
            List<QFilter> qFilters = new ArrayList<>(16);
            qFilters.add(qf);
            beforeF7SelectEvent.setCustomQFilters(qFilters);
        } else if (MUL_SCENE.equals(name) || MUL_YEAR.equals(name) || MUL_PERIOD.equals(name)) {{
            Object modelDy = getModel().getValue(MODEL);
                QFilter qf = null;
                // With no source model, the filter matches only records whose model is 0.
                if ( modelDy != null) {
                    qf = new QFilter("model", "=", ((DynamicObject) modelDy).getLong("id"));
                    if (MUL_SCENE.equals(name)) {
                        // Scenes of level 1 are left out of the choice.
                        qf.and("level", "!=", 1);
                    } else if (MUL_YEAR.equals(name)) {
                        // Years are limited to the children of the model's all-years member; if
                        // that member is not found, only the model filter applies.
                        QFilter qf1 = new QFilter("number", "=", YearScopeEnum.ALLYEAR.getNumber());
                        DynamicObject fyDy =  QueryServiceHelper.queryOne("bcm_fymembertree","id",new QFilter[]{qf,qf1});
                        if (fyDy != null) {
                            qf.and("parent","=",fyDy.getLong("id"));
                        }
                    } else {
                        // Periods require scenes first: a business exception is shown if none is
                        // picked.
                        DynamicObjectCollection scenes = (DynamicObjectCollection)getModel().getValue(MUL_SCENE);
                        if (scenes == null || scenes.size() == 0) {
                            throw new KDBizException(ResManager.loadKDString("请先选择情景。","ExtendsDataDumpPlugin_32",FI_BCM_FORMPLUGIN,new Object[0]));
                        }
                        // The offered periods are the union of the sceneperiod lists of the chosen
                        // scenes; for example, scene A with periods {1,2} and scene B with periods
                        // {2,3} give periodIds {1,2,3}.
                        Set<Long> sceneIds = scenes.stream().map(y -> y.getLong("fbasedataid.id")).collect(Collectors.toSet());
                        QFilter qfq = new QFilter("id", "in", sceneIds);
                        DynamicObject[] result = BusinessDataServiceHelper.load("bcm_scenemembertree","sceneperiod",qfq.toArray());
                        Set<DynamicObjectCollection> sceneperiod = Arrays.stream(result).map(sc -> sc.getDynamicObjectCollection("sceneperiod")).collect(Collectors.toSet());
                        Set<Long> periodIds = sceneperiod.stream().flatMap(sc -> sc.stream().map(per ->per.getLong("fbasedataid.id"))).collect(Collectors.toSet());
                        qf.and("id", "in", periodIds);
                    }
                } else {
                    qf = new QFilter("model", "=", 0);
                }
                List<QFilter> qFilters = new ArrayList<>(1);
                qFilters.add(qf);
                beforeF7SelectEvent.setCustomQFilters(qFilters);
            }
        }
    }

    /**
     * Called by the progress bar while it runs; it reads the ModelTransferProgress that the
     * background job writes through the view cache, and returns without change while nothing has
     * been cached.
     */
    @Override
    public void onProgress(ProgressEvent progressEvent) {
        // 设置一下按钮状态
        ProgressBar progressbarap = getControl(PROGRESSBARAP);
        ModelTransferProgress progressData = ModelTransferProgress.fromCache(getView());
        if (!Objects.nonNull(progressData)) {
            return;
        }
        int percent = progressData.getPercent();
        String message = progressData.getMessage();
        // -1 is the failure signal, also written by transferModel when login fails: the bar is
        // reset, stopped and hidden, and OK and Exit are enabled again so the user can retry.
        if (percent == -1) {
            // 出错了，错误原因展示
            progressEvent.setProgress(0);
            getView().showErrorNotification(message);
            progressbarap.stop();
            getView().setVisible(Boolean.FALSE, PROGRESSBARAP);
            // 更新按钮状态，可以再试
            getView().setEnable(Boolean.TRUE, BUTTON_OK, BUTTON_EXIT);
        } else {
            // Any percent other than -1 or 100 only advances the bar, and the buttons stay
            // disabled.
            progressEvent.setProgress(percent);

            // 100表示完成了
            if (percent == 100) {
                getView().showSuccessNotification(message);
                progressbarap.stop();
                // 这个是展示下载地址，等待下载
                String modelExportUrl = getPageCache().get("ModelExportUrl");
                if (StringUtils.isNotEmpty(modelExportUrl)) {
                    getClientViewProxy().addAction("download", RequestContext.get().getClientFullContextPath() + "attachment/download.do?path=" + modelExportUrl);
                    getPageCache().remove("ModelExportUrl");
                }
                getView().setVisible(Boolean.FALSE, PROGRESSBARAP);
                // 更新按钮状态，可以再试
                getView().setEnable(Boolean.TRUE, BUTTON_OK, BUTTON_EXIT);
            }
        }
    }

    /**
     * Sets defaults, hides the progress bar and encryption fields, optionally preloads the source
     * model passed by the caller, applies the feature switch and fills the filter-entity combo.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        setDefault();
        getView().setVisible(Boolean.FALSE,PROGRESSBARAP,ENCRYPT_EXP,SECRET_KEY);
        Long modelIdParam = (Long) getView().getFormShowParameter().getCustomParam("modelIdParam");
        if (modelIdParam != null) {
            // modelIdParam is the id of a bcm_modelperm record, not of the model, so the model id
            // and name are read through its model reference; builderMul runs with that id before
            // the form fields are set.
            DynamicObject dynamicObject = QueryServiceHelper.queryOne("bcm_modelperm", "model.id, model.name",
                    new QFilter("id", "=", modelIdParam).toArray());
            long id = dynamicObject.getLong("model.id");
            String name = dynamicObject.getString("model.name");
            builderMul(id);
            getModel().setValue(MODEL, id);
            getModel().setValue(MODEL_NAME, name);
        }

        // When the helper reports the CMMultiModel feature, the local copy choice and its panel
        // are hidden and the mode is switched to export.
        if (BlackListUtils.hasFeatureInCm("CMMultiModel")) {
            getView().setVisible(false, "copyradio", "cpmodelpanel");
            getModel().setValue(MODEL_GROUP,EXPORT_RADIO_VAL);
        }
        bindDataOfFilterentity();
    }

    /**
     * Hooks the toolbar, the progress callback and the F7 filters of the data centre, scene, year
     * and period fields to this plugin.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addItemClickListeners("toolbarap");
        ProgressBar progressbarap = getControl(PROGRESSBARAP);
        progressbarap.addProgressListener(this);
        BasedataEdit control = getControl(THIRD_DATA_CENTER);
        control.addBeforeF7SelectListener(this);

        MulBasedataEdit sceneBase = getControl("mulscene");
        sceneBase.addBeforeF7SelectListener(this);
        MulBasedataEdit yearBase = getControl("mulyear");
        yearBase.addBeforeF7SelectListener(this);
        MulBasedataEdit periodBase = getControl("mulperiod");
        periodBase.addBeforeF7SelectListener(this);
    }

    /**
     * Only OK acts. The order is validate the form, collect the picked ids, check a selective
     * pick, choose the transfer type, and check whether the target number exists; only then does
     * the run start, either directly or after confirmation.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        String value = getModel().getValue(MODEL_GROUP).toString();
        if (BUTTON_OK.equals(itemKey)) {
            // 复制或搬迁
            StringBuilder sbl = new StringBuilder();
            // 校验
            if (validation(sbl)) {
                getView().showTipNotification(sbl.toString());
                return;
            }
            // 此刻开始执行真正的复制搬迁动作
            Map<String, Set<Long>> ids = new HashMap<>(16);
            getMulboxVal(ids);
            getSingleSelVal(ids);
            // 判断是全部复制还是选择性复制
            boolean isAll = ALL_RADIO_VAL.equals(getModel().getValue(TYPE_RADIO_GROUP).toString());
            if (!isAll) {
                // 如果是选择性的复制和搬迁，则需要考虑是否要在界面选择所有的业务数据，如果有选择了某种业务模型数据，则需要同步选择对应的维度
                if (ids.isEmpty()) {
                    getView().showTipNotification(ResManager.loadKDString("请至少选择一个操作内容。", "BcmModelCopyAndTransferPlugin_0", FI_BCM_FORMPLUGIN, new Object[0]));
                    return;
                }
                if (validationModelAndBusiness(ids)) {
                    return;
                }
            }
            ModelTransferType transferType;
            switch (value) {
                case COPY_RADIO_VAL:
                    transferType = ModelTransferType.LOCAL_COPY;
                    break;
                case TRANSFER_RADIO_VAL:
                    transferType = ModelTransferType.REMOTE_COPY;
                    break;
                default:
                    transferType = ModelTransferType.EXPORT;
                    break;
            }
            String tgModelNumber = getModel().getValue(TG_MODEL).toString();
            getPageCache().put(TG_MODEL_NUMBER, tgModelNumber);
            // The validator reports whether the target number is already taken; only a local copy
            // asks to overwrite, and for remote copy or export its errors are not acted on here.
            ModelTransferServiceValidator validator = new ModelTransferServiceValidator(transferType, tgModelNumber, null);
            ModelCheckInfo checkInfo = validator.validateRepeatModel();
            if(!checkInfo.getErrors().isEmpty()
                    && ModelTransferType.LOCAL_COPY.toString().equals(transferType.toString())) {
                // On confirmation the flow continues in confirmCallBack under the callback id
                // "bcmModelCopyAndTransfer", which deletes the existing target before copying.
                getView().showConfirm(ResManager.loadKDString("编码已经存在，是否覆盖原有体系，如果覆盖则会删除对应的配置及数据记录，是否继续？",
                        "BcmModelCopyAndTransferPlugin_17", FI_BCM_FORMPLUGIN, new Object[0]),
                        MessageBoxOptions.OKCancel,
                        new ConfirmCallBackListener("bcmModelCopyAndTransfer",this));
                return;
            }
            modelCopyAndTransfer(value);
        }
    }

    /**
     * Each field key with the bcm_ prefix is cast to Boolean and unboxed, so such a field must
     * hold a non-null Boolean; a ticked field is stored with a null id set.
     */
    private void getSingleSelVal(Map<String, Set<Long>> ids) {
        Map<String, IDataEntityProperty> allFields = getModel().getDataEntityType().getAllFields();
        allFields.forEach((key, prop) -> {
            if (key.startsWith(PREFIX)) {
                Boolean value2 = (Boolean) getModel().getValue(key);
                if (value2) {
                    ids.put(key, null);
                }
            }
        });
    }

    /**
     * Multi-select combos hold their picks as one comma-separated string of ids, e.g. ",12,15,"
     * for ids 12 and 15; each non-empty one is stored under the entity its ids belong to.
     */
    private void getMulboxVal(Map<String, Set<Long>> ids) {
        String dimensionmul = (String) getModel().getValue(DIMENSION_MUL);
        if (StringUtils.isNotEmpty(dimensionmul)) {
           // Splitting a value such as ",12,15," yields empty tokens, which parseListToSet drops.
           List<String> list =  new ArrayList<>(Arrays.asList(dimensionmul.split(",")));
            ids.put("bcm_dimension", parseListToSet(list));
        }

        String businessmul = (String) getModel().getValue(BUSINESS_MUL);
        if (StringUtils.isNotEmpty(businessmul)) {
            List<String> list = Arrays.asList(businessmul.split(","));
            ids.put("bcm_bizruleentity", parseListToSet(list));
        }

        String reconcilemul = (String) getModel().getValue(RECONCILE_MUL);
        if (StringUtils.isNotEmpty(reconcilemul)) {
            List<String> list = Arrays.asList(reconcilemul.split(","));
            ids.put("bcm_checktmpl", parseListToSet(list));
        }

        String reportformmul = (String) getModel().getValue(REPORT_FORM_MUL);
        if (StringUtils.isNotEmpty(reportformmul)) {
            List<String> list = Arrays.asList(reportformmul.split(","));
            ids.put("bcm_templateentity", parseListToSet(list));
        }

        String invelimmul = (String) getModel().getValue(INVELIM_MUL);
        if (StringUtils.isNotEmpty(invelimmul)) {
            List<String> list = Arrays.asList(invelimmul.split(","));
            ids.put("bcm_invelimtemplate", parseListToSet(list));
        }

        String invSheet = (String) getModel().getValue(INV_SHEET);
        if (StringUtils.isNotEmpty(invSheet)) {
            List<String> list = Arrays.asList(invSheet.split(","));
            ids.put("bcm_papertemplate", parseListToSet(list));
        }
    }

    private Set<Long> parseListToSet(List<String> list) {
        // Empty tokens are skipped and duplicates collapse, so ["", "12", "15", "12"] becomes {12,
        // 15}; a non-numeric token makes Long.parseLong throw NumberFormatException.
        long[] longs = list.stream().filter(StringUtils::isNotEmpty).mapToLong(Long::parseLong).toArray();
        Set<Long> set = new HashSet<>(16);
        for (long aLong : longs) {
            set.add(aLong);
        }
        return set;
    }

    /**
     * Runs on a background thread. A whole-model export sends OLAP data when the isdatabox
     * checkbox is ticked, passes no id map and keeps the filter entity; a selective export never
     * sends OLAP data, passes the picked ids and an empty filter entity.
     */
    private void exportModel(long modelId, boolean isAll, Map<String, Set<Long>> ids, String secretkey, String filterEntityNum, Map<String, Set<Long>> dim2Ids) {
        boolean isTransferOlapData = false;
        ModelTransferParam modelTransferParam;
        if (isAll) {
            boolean isDataBox = Boolean.parseBoolean(getModel().getValue(IS_DATA_BOX).toString());
            if (isDataBox) {
                isTransferOlapData = true;
            }
            modelTransferParam = ModelTransferParam.buildForExport(modelId, isTransferOlapData, null, secretkey,filterEntityNum,dim2Ids);
        } else {
            modelTransferParam = ModelTransferParam.buildForExport(modelId, isTransferOlapData, ids, secretkey,"",dim2Ids);
        }
        // The operation log records success once transferOnLocal returns; progress for the user
        // comes separately through the cached ModelTransferProgress.
        ModelTransferProcessService.transferOnLocal(modelTransferParam, getView());
        String modelName = (String) getModel().getValue(MODEL_NAME);
        String logs = String.format("%s,%s%s", modelName, OpItemEnum.EXPORT.getName(), ResultStatusEnum.SUCCESS.getName());
        writeLog(OpItemEnum.EXPORTRADIO.getName(), logs);
    }

    /**
     * Runs off the request thread. A failed login shows a notice, unlocks the buttons and stops the
     * transfer; credentials go into the parameter with the app password still encrypted.
     */
    private void transferModel(long modelId, boolean isAll, Map<String, Set<Long>> ids, String filterEntityNum, Map<String, Set<Long>> dim2Ids) {
        // The target number and name come from the form, while the data centre record supplies the
        // server address, data source account, app id and stored app password.
        String targetmodelNumber = getModel().getValue(TG_MODEL).toString();
        String targetmodelName = ((OrmLocaleValue) getModel().getValue("tgmodelname")).getLocaleValue();
        DynamicObject thirdDataCenter = (DynamicObject) getModel().getValue(THIRD_DATA_CENTER);
        String domainurl = thirdDataCenter.getString("address");
        String accountid = thirdDataCenter.getString("datasource");
        String appId = thirdDataCenter.getString("appid");
        String appPwd = thirdDataCenter.getString("password");
        String loginmobile = getModel().getValue("loginmobile").toString();
        String password = getModel().getValue("password").toString();

        // 登录
        try {
            // The returned token is not kept: the login only confirms that the remote credentials
            // work before any data is sent.
            ModelTransferHelper.getLoginToken(domainurl, accountid, loginmobile, password,appId, ThirdPartyDataCenterUtil.decrypterPwd(appPwd));
        } catch (KDBizException e) {
            // Reported as a failed job, so onProgress shows the notice and unlocks the buttons.
            new ModelTransferProgress(-1, TransferMsgUtils.loginRemoteFailed()).cache(getView());
            return;
        }

        boolean isTransferOlapData = false;
        // The forceconsistent checkbox is passed in both the whole and the selective branch.
        boolean isForceMetaConsistent = Boolean.parseBoolean(getModel().getValue("forceconsistent").toString());
        ModelTransferParam modelTransferParam;
        // As in exportModel, OLAP data follows isdatabox only for a whole-model run; a selective
        // run sends the ids and no filter entity.
        if (isAll) {
            boolean isDataBox = Boolean.parseBoolean(getModel().getValue(IS_DATA_BOX).toString());
            if (isDataBox) {
                isTransferOlapData = true;
            }
            modelTransferParam = ModelTransferParam.buildForRemoteCopy(modelId, targetmodelNumber, targetmodelName, isTransferOlapData, domainurl, accountid, loginmobile, password, null, isForceMetaConsistent,filterEntityNum,appId,appPwd,dim2Ids);
        } else {
            modelTransferParam = ModelTransferParam.buildForRemoteCopy(modelId, targetmodelNumber, targetmodelName, isTransferOlapData, domainurl, accountid, loginmobile, password, ids, isForceMetaConsistent, "",appId,appPwd,dim2Ids);
        }
        ModelTransferProcessService.transferOnLocal(modelTransferParam, getView());
        String modelName = (String) getModel().getValue(MODEL_NAME);
        String logs = String.format("%s,%s%s", modelName, OpItemEnum.TRANSFER.getName(), ResultStatusEnum.SUCCESS.getName());
        writeLog(OpItemEnum.TRANSFERADIO.getName(), logs);
    }

    /**
     * Runs on a background thread with values read from the form, as the other two job methods do.
     */
    private void copyModel(long modelId, boolean isAll, Map<String, Set<Long>> ids, String filterEntityNum, Map<String, Set<Long>> dim2Ids) {
        String tgModelNumber = getModel().getValue(TG_MODEL).toString();
        String tgModelName = ((OrmLocaleValue) getModel().getValue("tgmodelname")).getLocaleValue();
        boolean isTransferOlapData = false;
        ModelTransferParam modelTransferParam;
        // A whole copy sends OLAP data only when isdatabox is ticked; the selective branch passes
        // true for that flag, the picked ids and an empty filter entity.
        if (isAll) {
            boolean isDataBox = Boolean.parseBoolean(getModel().getValue(IS_DATA_BOX).toString());
            if (isDataBox) {
                isTransferOlapData = true;
            }
            modelTransferParam = ModelTransferParam.buildForLocalCopy(modelId, tgModelNumber, tgModelName, isTransferOlapData, null, filterEntityNum,dim2Ids);
        } else {
            modelTransferParam = ModelTransferParam.buildForLocalCopy(modelId, tgModelNumber, tgModelName, true, ids, "",dim2Ids);
        }
        ModelTransferProcessService.transferOnLocal(modelTransferParam, getView());
        String modelName = (String) getModel().getValue(MODEL_NAME);
        String logs = String.format("%s,%s%s", modelName, OpItemEnum.COPY.getName(), ResultStatusEnum.SUCCESS.getName());
        writeLog(OpItemEnum.COPYRADIO.getName(), logs);

    }

    /**
     * Returns true, after showing a tip, when a selective pick would break business links. Any
     * picked reconcile template, report template, inv-elim template, paper sheet or business rule
     * requires every dimension, and any picked dimensions must be all of them; a pick of templates
     * also requires every listed rule, if rules are picked at all.
     */
    private boolean validationModelAndBusiness(Map<String, Set<Long>> mapIds) {
        // Missing entries become empty sets so that the size checks below need no null handling;
        // ruleSet stays nullable because null and empty are treated alike by hasRuleSet.
        Set<Long> checkIds = Optional.ofNullable(mapIds.get("bcm_checktmpl")).orElse(Collections.emptySet());
        Set<Long> formTempIds = Optional.ofNullable(mapIds.get("bcm_templateentity")).orElse(Collections.emptySet());
        Set<Long> invelimIds = Optional.ofNullable(mapIds.get("bcm_invelimtemplate")).orElse(Collections.emptySet());
        Set<Long> invSheetIds = Optional.ofNullable(mapIds.get("bcm_papertemplate")).orElse(Collections.emptySet());
        Set<Long> ruleSet = mapIds.get("bcm_bizruleentity");
        boolean hasBizLink = !checkIds.isEmpty() || !formTempIds.isEmpty() ||
                !invelimIds.isEmpty()||
                !invSheetIds.isEmpty();
        String modelIds = getPageCache().get(MODEL_IDS_KYE);
        if (modelIds != null && StringUtils.isNotEmpty(modelIds)) {
            List<Long> ids = (List<Long>) ObjectSerialUtil.deSerializedBytes(modelIds);
            Set<Long> set = mapIds.get("bcm_dimension");
            boolean hasRuleSet = ruleSet != null && !ruleSet.isEmpty();
            // && binds tighter than ||: fail when a template or rule is picked but no dimension
            // is, or when some dimensions are picked but not all. With 5 cached dimension ids,
            // picking 3 fails, and picking one rule with no dimension also fails.
            if ((hasBizLink || hasRuleSet) && set == null
                    || set != null && ids.size() != set.size()) {
                getView().showTipNotification(ResManager.loadKDString("由于业务关联关系，请全选维度列表。", "BcmModelCopyAndTransferPlugin_2", FI_BCM_FORMPLUGIN, new Object[0]));
                return true;
            }
        }
        // The rule count is checked only when a template-type item is picked; with 4 cached rule
        // ids, picking 2 fails, and picking no rule at all passes.
        if (hasBizLink) {
            String ruleIds = getPageCache().get(RULE_IDS_KYE);
            if (ruleIds != null && StringUtils.isNotEmpty(ruleIds)) {
                List<Long> ids = (List<Long>) ObjectSerialUtil.deSerializedBytes(ruleIds);
                if (ruleSet != null && ids.size() != ruleSet.size()) {
                    getView().showTipNotification(ResManager.loadKDString("由于业务关联关系，请全选业务规则列表。", "BcmModelCopyAndTransferPlugin_3", FI_BCM_FORMPLUGIN, new Object[0]));
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 校验参数，不通过时返回 true 并把提示写入 sbl
     */
    private boolean validation(StringBuilder sbl) {
        String value = getModel().getValue(MODEL_GROUP).toString();
        DynamicObject model = (DynamicObject) getModel().getValue(MODEL);
        Boolean encryptExp = (Boolean) getModel().getValue(ENCRYPT_EXP);
        if (model == null) {
            sbl.append(ResManager.loadKDString("源体系不能为空。", "BcmModelCopyAndTransferPlugin_4", FI_BCM_FORMPLUGIN, new Object[0]));
            return true;
        }
        // Local copy needs a target number matching REGEX, a target name, a number different from
        // the source's shownumber, and at most 25 characters; for example "HQ 2" fails the pattern
        // check.
        if (COPY_RADIO_VAL.equals(value)) {
            Object tgModel = getModel().getValue(TG_MODEL);
            String tgmodelname = ((OrmLocaleValue) getModel().getValue("tgmodelname")).getLocaleValue();
            if (tgModel == null || StringUtils.isEmpty(tgModel.toString())) {
                sbl.append(ResManager.loadKDString("目标体系不能为空。", "BcmModelCopyAndTransferPlugin_5", FI_BCM_FORMPLUGIN, new Object[0]));
                return true;
            } else {
                String tgModelStr = tgModel.toString();
                Pattern pattern = Pattern.compile(REGEX);
                Matcher matcher = pattern.matcher(tgModelStr);
                if (!matcher.matches()) {
                    sbl.append(ResManager.loadKDString("目标体系编码只能包含数字、字母和下划线。", "BcmModelCopyAndTransferPlugin_6", FI_BCM_FORMPLUGIN, new Object[0]));
                    return true;
                }
            }
            if (StringUtils.isEmpty(tgmodelname)) {
                sbl.append(ResManager.loadKDString("目标体系名不能为空。", "BcmModelCopyAndTransferPlugin_7", FI_BCM_FORMPLUGIN, new Object[0]));
                return true;
            }
            String modelNumber = model.getString("shownumber");
            String tgModelNumber = getModel().getValue(TG_MODEL).toString();
            if (tgModelNumber.equals(modelNumber)) {
                sbl.append(ResManager.loadKDString("目标体系与原体系编码不能相同，请修改后再次执行。", "BcmModelCopyAndTransferPlugin_16", FI_BCM_FORMPLUGIN, new Object[0]));
                return true;
            }
            if (tgModelNumber.length() > 25) {
                sbl.append(ResManager.loadKDString("体系编码长度不能超过25位，请修改后重试。", "BcmModelCopyAndTransferPlugin_22", FI_BCM_FORMPLUGIN, new Object[0]));
                return true;
            }

        } else if (EXPORT_RADIO_VAL.equals(value)) {
            // ENCRYPT_EXP is unboxed, so it must hold a non-null Boolean here.
            if (!encryptExp) {
                return  false;
            }
            String secretKey = (String) getModel().getValue(SECRET_KEY);
            if (StringUtils.isEmpty(secretKey)) {
                sbl.append(ResManager.loadKDString("加密导出时，密码不能为空。","BcmModelCopyAndTransferPlugin_18", FI_BCM_FORMPLUGIN, new Object[0]));
                return true;
            }
            // The key must be exactly six characters and contain at least one letter and at least
            // one digit, e.g. "a1b2c3"; "abc12" fails on length.
            if (secretKey.length()!=6) {
                sbl.append(ResManager.loadKDString("加密密码必须是6位数，请修改后重新操作。","BcmModelCopyAndTransferPlugin_20", FI_BCM_FORMPLUGIN, new Object[0]));
                return true;
            }
            Pattern pattern_z = Pattern.compile(REGEX_PASS_Z);
            Pattern pattern_s = Pattern.compile(REGEX_PASS_S);
            Matcher matcher_z = pattern_z.matcher(secretKey);
            Matcher matcher_s = pattern_s.matcher(secretKey);

            if (!(matcher_z.matches() && matcher_s.matches())) {
                sbl.append(ResManager.loadKDString("加密密码必须包含数字和字母。","BcmModelCopyAndTransferPlugin_19", FI_BCM_FORMPLUGIN, new Object[0]));
                return true;
            }

        } else {
            // Remote copy needs a target number and name, a data centre, a login phone and a
            // password, and the same 25-character limit on the number.
            Object targetmodel = getModel().getValue(TG_MODEL);
            String targetmodelname = ((OrmLocaleValue) getModel().getValue("tgmodelname")).getLocaleValue();
            Object thirdDataCenter = getModel().getValue(THIRD_DATA_CENTER);
            Object loginmobile = getModel().getValue("loginmobile");
            Object password = getModel().getValue("password");
            if (targetmodel == null || StringUtils.isEmpty(targetmodel.toString())) {
                sbl.append(ResManager.loadKDString("目标环境体系不能为空。", "BcmModelCopyAndTransferPlugin_8", FI_BCM_FORMPLUGIN, new Object[0]));
                return true;
            }
            if (StringUtils.isEmpty(targetmodelname)) {
                sbl.append(ResManager.loadKDString("目标环境体系名称不能为空。", "BcmModelCopyAndTransferPlugin_9", FI_BCM_FORMPLUGIN, new Object[0]));
                return true;
            }
            if (thirdDataCenter == null) {
                sbl.append(ResManager.loadKDString("第三方数据中心不能为空。", "BcmModelCopyAndTransferPlugin_10", FI_BCM_FORMPLUGIN, new Object[0]));
                return true;
            }
            if (loginmobile == null || StringUtils.isEmpty(loginmobile.toString())) {
                sbl.append(ResManager.loadKDString("远程登录手机号不能为空。", "BcmModelCopyAndTransferPlugin_12", FI_BCM_FORMPLUGIN, new Object[0]));
                return true;
            }
            if (password == null || StringUtils.isEmpty(password.toString())) {
                sbl.append(ResManager.loadKDString("远程登录密码不能为空。", "BcmModelCopyAndTransferPlugin_21", FI_BCM_FORMPLUGIN, new Object[0]));
                return true;
            }
            if (targetmodel.toString().length() > 25) {
                sbl.append(ResManager.loadKDString("体系编码长度不能超过25位，请修改后重试。", "BcmModelCopyAndTransferPlugin_22", FI_BCM_FORMPLUGIN, new Object[0]));
                return true;
            }
        }
        return false;
    }

    /**
     * Defaults are local copy, with OLAP data, of the whole model.
     */
    private void setDefault() {
        getModel().setValue(MODEL_GROUP, COPY_RADIO_VAL);
        getModel().setValue(IS_DATA_BOX, true);
        getModel().setValue(TYPE_RADIO_GROUP, ALL_RADIO_VAL);

    }

    /**
     * The cases from MODEL_GROUP down to MODEL fall through on purpose: changing the mode also
     * runs the encryption, scene and model cases, so it updates the secret-key field, clears the
     * periods and clears the data centre, while changing MUL_SCENE clears the periods and the data
     * centre.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyVal = e.getProperty().getName();
        switch (propertyVal) {
            // The combos are rebuilt when the model name field changes, and the source model is
            // read from the MODEL field at that moment.
            case MODEL_NAME:
                DynamicObject model = (DynamicObject) getModel().getValue(MODEL);
                if (model == null) {
                    getView().showTipNotification(ResManager.loadKDString("源体系不能为空。", "BcmModelCopyAndTransferPlugin_4", FI_BCM_FORMPLUGIN, new Object[0]));
                    return;
                }
                builderMul(model.getLong("id"));
                break;
            // Picking a business rule re-selects every cached dimension through linkDimensionMul,
            // matching the rule in validationModelAndBusiness.
            case BUSINESS_MUL:
                //由业务规则改变引起的控制维度变化
                linkDimensionMul(DIMENSION_MUL, MODEL_IDS_KYE);
                break;
            // Picking any template-type item re-selects every dimension and every listed rule.
            case RECONCILE_MUL:
            case REPORT_FORM_MUL:
            case INVELIM_MUL:
            case INV_SHEET:
                //由报表模板改变引起的控制维度和业务规则变化
                linkDimensionMul(DIMENSION_MUL, MODEL_IDS_KYE);
                linkDimensionMul(BUSINESS_MUL, RULE_IDS_KYE);
                break;

            case MODEL_GROUP:
                setVisibleofEncryptexp();
                //不break，继续执行ENCRYPT_EXP的处理逻辑
            case ENCRYPT_EXP:
                Boolean value = (Boolean) getModel().getValue(ENCRYPT_EXP);
                // When encryption is on, the secret key becomes visible and mandatory; when it is
                // off, the key is hidden and optional.
                getView().setVisible(value, SECRET_KEY);
                if (value) {
                    FieldEdit secretKey = getView().getControl(SECRET_KEY);
                    secretKey.setMustInput(true);
                } else {
                    FieldEdit secretKey = getView().getControl(SECRET_KEY);
                    secretKey.setMustInput(false);
                }
                //不break，继续执行MUL_SCENE的处理逻辑
            case MUL_SCENE:
                // Periods are drawn from the chosen scenes, so they are cleared whenever the
                // scenes change.
                getModel().setValue(MUL_PERIOD,null);
                //不break，继续执行MODEL的处理逻辑
            case MODEL:
                // The data centre list depends on the source model, so the chosen centre is
                // cleared.
                getModel().setValue(THIRD_DATA_CENTER,null);
            default:
                break;

        }

        // Ticking or unticking any bcm_ checkbox also re-selects every dimension.
        if (propertyVal.startsWith("bcm_")) {
            //由表单插件选中维度变化引起的维度的变化
            linkDimensionMul(DIMENSION_MUL, MODEL_IDS_KYE);
        }

    }

    /**
     * A model id of 0 is ignored. Otherwise the cached id lists, the multi-select values, the
     * filter fields and the checkboxes are cleared before each combo is queried again for the new
     * model, and the dimension and rule setters write fresh cached lists.
     */
    private void builderMul(Long modelId) {

        if (modelId == 0) {
            return;
        }
        //清理多选框内容
        String modelIds = getPageCache().get(MODEL_IDS_KYE);
        if (StringUtils.isNotEmpty(modelIds)) {
            getPageCache().remove(MODEL_IDS_KYE);
        }
        String ruleIds = getPageCache().get(RULE_IDS_KYE);
        if (StringUtils.isNotEmpty(ruleIds)) {
            getPageCache().remove(RULE_IDS_KYE);
        }
        clearMulVal();

        clearCheckVal();
        // 设置多选项
        setDimensionComboItem(modelId);
        setReconcileComboItem(modelId);
        setInvelimComboItem(modelId);
        setReportFormComboItem(modelId);
        setBusRuleComboItem(modelId);
        setInvSheetComboItem(modelId);

    }

    /**
     * When a cached id list exists and the number of picked ids differs from it, the field is
     * overwritten with every cached id; with cache [7,8,9] and value ",7,", the field becomes
     * ",7,8,9,". Equal counts or no cache leave the field as it is.
     */
    private void linkDimensionMul(String mul, String cacheKey) {
        Object value = getModel().getValue(mul);
        List<String> list = new ArrayList<>();
        if (value != null) {
            list = Arrays.stream(value.toString().split(",")).filter(StringUtils::isNotEmpty).collect(Collectors.toList());
        }
        String s = getPageCache().get(cacheKey);
        if (StringUtils.isEmpty(s)) {
            return;
        }
        List<Long> idSet = (List<Long>) ObjectSerialUtil.deSerializedBytes(s);
        if (list.size() != idSet.size()) {
            // The rebuilt value has a leading and a trailing comma, the same form that
            // getMulboxVal splits and filters.
            StringBuilder sb = new StringBuilder(",");
            idSet.forEach(key -> sb.append(key).append(','));
            getModel().setValue(mul, sb.toString());
        }
    }

    private void clearMulVal() {
        // Clears these five combo selections and the three scene, year and period filters; the
        // paper-sheet combo is refilled by setInvSheetComboItem, whose setMulCombo clears its
        // value.
        Arrays.asList(new String[]{BUSINESS_MUL, REPORT_FORM_MUL, INVELIM_MUL, RECONCILE_MUL, DIMENSION_MUL})
                .forEach(mul -> getModel().setValue(mul, null));
        getModel().setValue("mulscene",null);
        getModel().setValue("mulyear",null);
        getModel().setValue("mulperiod",null);
    }

    private void clearCheckVal() {
        // Every bcm_ field is set to false, so a new source model starts with no whole-entity
        // checkbox ticked.
        Map<String, IDataEntityProperty> allFields = getModel().getDataEntityType().getAllFields();
        allFields.forEach((key, prop) -> {
            if (key.startsWith(PREFIX)) {
                getModel().setValue(key, false);
            }
        });
    }

    /**
     * Dimensions are listed in dseq order, and their ids are cached in the same order as the
     * reference list for "all dimensions".
     */
    private void setDimensionComboItem(Long modelId) {
        String selectFields = "id,name,number,shortnumber,membermodel,issysdimension,dseq";
        QFilter fmodelId = new QFilter("model", "=", modelId);
        QFilter[] filters = {fmodelId};
        String orderBys = "dseq";
        DynamicObjectCollection bcmDimension = QueryServiceHelper.query("bcm_dimension", selectFields, filters, orderBys);
        List<Long> idSet = new ArrayList<>(16);
        bcmDimension.forEach(dy -> idSet.add(dy.getLong("id")));
        getPageCache().put(MODEL_IDS_KYE, ObjectSerialUtil.toByteSerialized(idSet));
        setMulCombo(bcmDimension, DIMENSION_MUL);
    }

    /**
     * Reconcile templates of the model; their ids are not cached, so no "select all" rule applies
     * to them.
     */
    private void setReconcileComboItem(Long modelId) {
        String selectFields = "id,name,number";
        QFilter fmodelId = new QFilter("model", "=", modelId);
        QFilter[] filters = {fmodelId};
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("bcm_checktmpl", selectFields, filters);
        setMulCombo(dynamicObjects, RECONCILE_MUL);
    }

    /**
     * Inv-elim templates are selected with billno instead of number; setMulCombo uses only id and
     * name.
     */
    private void setInvelimComboItem(Long modelId) {
        String selectFields = "id,name,billno";
        QFilter fmodelId = new QFilter("model", "=", modelId);
        QFilter[] filters = {fmodelId};
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("bcm_invelimtemplate", selectFields, filters);
        setMulCombo(dynamicObjects, INVELIM_MUL);
    }

    private void setReportFormComboItem(Long modelId) {
        String selectFields = "id,name,number";
        QFilter fmodelId = new QFilter("model", "=", modelId);
        // Only report templates whose templatetype is "0" or "1" are offered.
        QFilter ftemplatetype = new QFilter("templatetype", "in", Arrays.asList("0", "1"));
        QFilter[] filters = {fmodelId, ftemplatetype};
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("bcm_templateentity", selectFields, filters);
        setMulCombo(dynamicObjects, REPORT_FORM_MUL);
    }

    /**
     * Rules are found in two steps: the rule ids referenced by the model's bcm_bizrulealloprocess
     * records, then the bcm_bizruleentity rows of the model with those ids. fmodelId is extended
     * in place by and(), so the second query carries both conditions.
     */
    private void setBusRuleComboItem(Long modelId) {
        String selectFields = "bizrule";
        QFilter fmodelId = new QFilter("model", "=", modelId);
        QFilter[] filters = {fmodelId};
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("bcm_bizrulealloprocess", selectFields, filters);
        Set<Long> idSet = new HashSet<>();
        dynamicObjects.forEach(dy -> idSet.add(dy.getLong("bizrule")));
        fmodelId.and(new QFilter("id", "in", idSet));
        DynamicObjectCollection ruleDatas = QueryServiceHelper.query("bcm_bizruleentity", "id,number,name", fmodelId.toArray());
        List<Long> list = new ArrayList<>(16);
        ruleDatas.forEach(dy -> list.add(dy.getLong("id")));
        // The cached rule list holds only rules found through process records, and
        // validationModelAndBusiness compares rule picks against it.
        getPageCache().put(RULE_IDS_KYE, ObjectSerialUtil.toByteSerialized(list));
        setMulCombo(ruleDatas, BUSINESS_MUL);
    }

    /**
     * The field value is cleared first so that no id from the previous model stays picked. Each
     * record becomes an item whose value is its id string and whose caption is its name; a null or
     * empty collection leaves an empty item list.
     */
    private void setMulCombo(DynamicObjectCollection bcmDimension, String control) {
        getModel().setValue(control, null);
        List<ComboItem> comboItems = new ArrayList<>(16);
        MulComboEdit comboEdit = getControl(control);
        if (bcmDimension != null && !bcmDimension.isEmpty()) {
            for (DynamicObject dynamicObject : bcmDimension) {
                String number = dynamicObject.getString("id");
                String name = dynamicObject.getString("name");
                ComboItem comboItem = new ComboItem();
                comboItem.setCaption(new LocaleString(name));
                comboItem.setValue(number);
                comboItems.add(comboItem);
            }
            comboEdit.setComboItems(comboItems);
        } else {
            comboEdit.setComboItems(comboItems);
        }
    }
    @Override
    public void confirmCallBack(MessageBoxClosedEvent mbce) {
        super.confirmCallBack(mbce);
        // The mode is read again from the form, since this runs in a later request than itemClick.
        String value = getModel().getValue(MODEL_GROUP).toString();
        String callBackId = mbce.getCallBackId();
        if ("bcmModelCopyAndTransfer".equals(callBackId) &&
                mbce.getResult().equals(MessageBoxResult.Yes)) {
            String tgModelNumber = getModel().getValue(TG_MODEL).toString();
            // Overwriting requires the user to hold rights on the existing target model; without
            // them the run stops before anything is deleted.
            if (!isHaveDeletePerm(tgModelNumber)) {
                getView().showErrorNotification(String.format(ResManager.loadKDString("当前用户没有原体系“%s”的管理权，无法覆盖，请联系管理员处理。", "BcmModelCopyAndTransferPlugin_14", FI_BCM_FORMPLUGIN, new Object[0]), tgModelNumber));
                return;
            }
            
        	// The existing target model is deleted before the copy is started; if the deletion
        	// fails, its message is shown and no copy runs.
        	Map<String, String> resultMap=deleteModel();
            String result = resultMap.get("result");
            if ("fail".equals(result)) {
                getView().showTipNotification(resultMap.get("msg"));
                return;
            }
            modelCopyAndTransfer(value);
        }
    }

    /**
     * Ids, secret key, filter entity and scene, year and period filters are collected again from
     * the form here, so the direct path and the confirmation path start from the same data. They
     * are held in effectively final locals for the background lambdas.
     */
    private void modelCopyAndTransfer(String value) {
        Map<String, Set<Long>> ids = new HashMap<>(16);
        getMulboxVal(ids);
        getSingleSelVal(ids);
        DynamicObject dynamic = (DynamicObject) getModel().getValue(MODEL);
        Boolean isSecret = (Boolean) getModel().getValue(ENCRYPT_EXP);
        // The secret key is passed only when encryption is ticked; otherwise an empty string is
        // used.
        String secretkey = isSecret ? (String) getModel().getValue(SECRET_KEY) :"";

        Object filterEntity = getModel().getValue(FILTER_ENTITY);
        String filterEntityNum = filterEntity == null ? "" : filterEntity.toString();
        Map<String,Set<Long> > dim2Ids = new HashMap<>(3);
        getFilterIds(dim2Ids);
        long modelId = dynamic.getLong("id");
        boolean isAll = ALL_RADIO_VAL.equals(getModel().getValue(TYPE_RADIO_GROUP).toString());
        ProgressBar progressbarap = getControl(PROGRESSBARAP);
        switch (value) {
            case COPY_RADIO_VAL:
                // Each mode starts the bar at 0, shows it and disables OK and Exit; onProgress
                // enables them again when the job reports -1 or 100.
                progressbarap.start();
                progressbarap.setPercent(0);
                getView().setVisible(Boolean.TRUE, PROGRESSBARAP);
                getView().setEnable(Boolean.FALSE, BUTTON_OK, BUTTON_EXIT);
                BatchProcessHelper.handleAsync(()->copyModel(modelId, isAll, ids,filterEntityNum,dim2Ids));
                break;
            case TRANSFER_RADIO_VAL:
                progressbarap.start();
                progressbarap.setPercent(0);
                getView().setVisible(Boolean.TRUE, PROGRESSBARAP);
                getView().setEnable(Boolean.FALSE, BUTTON_OK, BUTTON_EXIT);
                BatchProcessHelper.handleAsync(()->transferModel(modelId, isAll, ids,filterEntityNum,dim2Ids));
                break;
            case EXPORT_RADIO_VAL:
                progressbarap.start();
                progressbarap.setPercent(0);
                getView().setVisible(Boolean.TRUE, PROGRESSBARAP);
                getView().setEnable(Boolean.FALSE, BUTTON_OK, BUTTON_EXIT);
                BatchProcessHelper.handleAsync(()->exportModel(modelId, isAll, ids,secretkey,filterEntityNum,dim2Ids));
                break;
            default:
                break;
        }

    }

    /**
     * Collects the fbasedataid ids of the picked scenes, years and periods; the three keys are
     * always put, with empty sets when nothing is picked.
     */
    private void getFilterIds(Map<String, Set<Long>> dim2Ids) {
        MulBasedataDynamicObjectCollection scenes =  (MulBasedataDynamicObjectCollection) getModel().getValue(MUL_SCENE);
        Set<Long> sceneIds = new HashSet<>(10);
        if (scenes.size()!=0){
            for (DynamicObject scene : scenes) {
                sceneIds.add(((DynamicObject)scene.get("fbasedataid")).getLong("id"));
            }
        }

        MulBasedataDynamicObjectCollection years =  (MulBasedataDynamicObjectCollection)getModel().getValue(MUL_YEAR);
        Set<Long> yearIds = new HashSet<>(10);
        if (years.size()!=0){
            for (DynamicObject year : years) {
                yearIds.add(((DynamicObject)year.get("fbasedataid")).getLong("id"));
            }
        }

        MulBasedataDynamicObjectCollection periods =  (MulBasedataDynamicObjectCollection)getModel().getValue(MUL_PERIOD);
        Set<Long> periodIds = new HashSet<>(10);
        if (periods.size()!=0){
            for (DynamicObject period : periods) {
                periodIds.add(((DynamicObject)period.get("fbasedataid")).getLong("id"));
            }
        }

        dim2Ids.put("scene",sceneIds);
        dim2Ids.put("year",yearIds);
        dim2Ids.put("period",periodIds);

    }

    private Map<String, String> deleteModel() {
        Map<String, String> resultMap = new HashMap<>();
        // The target number comes from the page cache written in itemClick and is removed
        // immediately, so each confirmation deletes at most once.
        String tgModelNumber = getPageCache().get(TG_MODEL_NUMBER);
        getPageCache().remove(TG_MODEL_NUMBER);
        // The target is looked up by shownumber and deleted through the "modelforcedel" operation,
        // with the view's app id passed as the appnumber variable.
        DynamicObject modelDy = QueryServiceHelper.queryOne("bcm_model","id", new QFilter("shownumber", "=", tgModelNumber).toArray());
        Set<Long> idSet = new HashSet<>(16);
        idSet.add(modelDy.getLong("id"));
        OperateOption op = OperateOption.create();
        String appId = getView().getFormShowParameter().getAppId();
        op.setVariableValue("appnumber", appId);
        OperationResult executeOperate = OperationServiceHelper.executeOperate("modelforcedel", "bcm_model", idSet.toArray(), op);
        // Any non-empty operation message counts as failure; the first error or validation message
        // is preferred, falling back to the general message, and the outcome is written to the
        // operation log in both branches.
        if (executeOperate.getMessage() != null && !executeOperate.getMessage().isEmpty()) {
            List<IOperateInfo> error = executeOperate.getAllErrorOrValidateInfo();
            String errorMeg = error.isEmpty()?executeOperate.getMessage():error.get(0).getMessage();
            resultMap.put("result", "fail");
            resultMap.put("msg", errorMeg);
            String number = getModel().getValue(TG_MODEL).toString();
            writeLog(ResManager.loadKDString("删除","ModelDistributeListPlugin_27",FI_BCM_FORMPLUGIN,new Object[0]),
                    number + " " + number + "，" + errorMeg);
        } else {
            String number = getModel().getValue(TG_MODEL).toString();
            writeLog(ResManager.loadKDString("删除","ModelDistributeListPlugin_27",FI_BCM_FORMPLUGIN,new Object[0]),
                    String.format(ResManager.loadKDString("%s，删除成功","ModelDistributeListPlugin_26",FI_BCM_FORMPLUGIN,new Object[0]),number+" "+number));
            resultMap.put("result", "success");
        }
        return resultMap;
    }

    /**
     * 校验当前用户有目标体系的删除权限
     * @param tgModelNumber 目标体系编码
     */
    private boolean isHaveDeletePerm(String tgModelNumber) {
        // The right is granted when the current user is listed in eusers on any modelpermentry row
        // of the target model's bcm_modelperm record; the first match is enough.
        DynamicObject modelDy = QueryServiceHelper.queryOne("bcm_model","id", new QFilter("shownumber", "=", tgModelNumber).toArray());
        QFilter qfmodel = new QFilter("model","=",modelDy.get("id"));
        QFilter qfuser = new QFilter("modelpermentry.eusers","=", Long.valueOf(RequestContext.get().getUserId()));
        DynamicObject doc= QueryServiceHelper.queryOne("bcm_modelperm","modelpermentry.id", new QFilter[]{qfmodel,qfuser});
        if (doc!=null) {
            return true;
        }
        return false;
    }

    /**
     * Export shows the encryption checkbox and key; other modes turn encryption off and empty the
     * key, so modelCopyAndTransfer reads no key from a hidden field.
     */
    private void setVisibleofEncryptexp() {
        String value = (String) getModel().getValue(MODEL_GROUP);
        if (EXPORT_RADIO_VAL.equals(value)) {
            getView().setVisible(true,ENCRYPT_EXP,SECRET_KEY);


        } else {
            getModel().setValue(ENCRYPT_EXP,false);
            getModel().setValue(SECRET_KEY,"");
            getView().setVisible(false,ENCRYPT_EXP,SECRET_KEY);
        }
    }

    /**
     * 绑定过滤单据元数据的下拉项
     */
    private void bindDataOfFilterentity() {
        // Every bcm_modelfiltermetaname record becomes an item with its number as value and its
        // name as caption; when none exist, the combo keeps its items, and the chosen number is
        // used only by whole-model runs.
        DynamicObjectCollection filerMetas = QueryServiceHelper.query("bcm_modelfiltermetaname","id,number,name",null);
        if (filerMetas ==null || filerMetas.size() ==0) {

            return;
        }
        ComboEdit comboEdit =  getControl(FILTER_ENTITY);
        List<ComboItem> items = new ArrayList<>();

        filerMetas.stream().forEach(n -> items.add(new ComboItem(new LocaleString(n.getString("name")),n.getString("number"))));

        comboEdit.setComboItems(items);
    }



    /**
     * Paper sheets are the model's bcm_papertemplate rows found in catalogs numbered "InvElim"; qf
     * is extended in place, so the second query keeps the model filter, and these ids are not
     * cached, so sheets have no "select all" rule.
     */
    private void setInvSheetComboItem(Long modelId) {

        QFilter qf = new QFilter("model", "=", modelId);
        QFilter qfNum = new QFilter("number","=","InvElim");
        DynamicObjectCollection paperCatelogs = QueryServiceHelper.query("bcm_papertemplatecatalog", "id", new QFilter[]{qf,qfNum});
        Set<Long> ids = paperCatelogs.stream().map(x ->x.getLong("id")).collect(Collectors.toSet());
        qf.and(new QFilter("templatecatalog", "in", ids));
        DynamicObjectCollection invDatas = QueryServiceHelper.query("bcm_papertemplate", "id,name,number", qf.toArray());
        setMulCombo(invDatas, INV_SHEET);
    }
}
