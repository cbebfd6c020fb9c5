/*
 * Drives the form that creates or edits a template's basic properties: number, name, catalog,
 * usage, data unit, read-only, save-by-dimension and description. When the form opens,
 * afterCreateNewData either sets defaults for a new template or copies the stored TemplateModel
 * into the fields. Field changes then adjust the fields that depend on them. A successful confirm
 * operation runs save(), which validates the input, writes the fields back into the TemplateModel,
 * returns it to the parent view and closes the form. The page cache holds the isnofinancial,
 * ischange and isFromSave flags that link these handlers across requests.
 */
package kd.fi.bcm.formplugin.template;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.RichTextEditor;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.template.TemplatePermCrossUtil;
import kd.fi.bcm.business.template.model.TemplateCatalog;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.util.PlatUtil;
import kd.fi.bcm.common.enums.TemplateTypeEnum;
import kd.fi.bcm.common.enums.TemplateUsageEnum;
import kd.fi.bcm.formplugin.template.util.TemplateExtendModelRefUtil;
import kd.fi.bcm.formplugin.util.TemplateDimSettingUtil;
import kd.fi.bcm.formplugin.util.TemplateUtil;

/**
 * 模板编辑界面
 */
public class TemplateEditPlugin extends AbstractTemplateBasePlugin {
    /**
     * The keys below name form fields, page-cache entries, confirm callback ids or the rich text
     * control; IS_NO_FINANCIAL is both a custom show parameter and a page-cache key.
     */
    private static final String IS_NO_FINANCIAL = "isnofinancial";
    private static final String FI_BCM_FORMPLUGIN = "fi-bcm-formplugin";
    private static final String NUMBER = "number";
    private static final String NAME = "name";
    private static final String USAGE = "usage";
    private static final String DATA_UNIT = "dataunit";
    private static final String IS_ONLY_READ = "isonlyread";
    private static final String IS_SAVE_BY_DIM = "issavebydim";
    private static final String IS_SHOW_DESCRIPTION = "isshowdescription";
    private static final String IS_CHANGE = "ischange";
    private static final String MODEL = "model";
    private static final String SEQUENCE = "sequence";
    private static final String IS_CIRCULAR_DEFINE = "iscirculardefine";
    private static final String CONFIRM = "confirm";
    private static final String TEMPLATE_CATALOG = "templateCatalog";
    private static final String FALSE = "false";
    private static final String RICH_TEXTEDITOR_AP = "richtexteditorap";

    /**
     * Returns the localized operation name that afterDoOperation writes to the operation log when
     * the confirm operation fails.
     */
    private static final String getOperationCreateNew() {
        return ResManager.loadKDString("新增", "TemplateEditPlugin_0", FI_BCM_FORMPLUGIN,
                new Object[0]);
    }

    /**
     * Returns the localized success status text, loaded again through ResManager on each call.
     */
    private static final String getOperationStstusSuccess() {
        return ResManager.loadKDString("成功", "TemplateEditPlugin_1", FI_BCM_FORMPLUGIN,
                new Object[0]);
    }

    /**
     * Returns the localized failure status text that is logged together with the current number
     * and name when confirm fails.
     */
    private static final String getOperationStstusFail() {
        return ResManager.loadKDString("失败", "TemplateEditPlugin_2", FI_BCM_FORMPLUGIN,
                new Object[0]);
    }

    @Override
    public void initialize() {
        // Toolbar clicks reach itemClick only because of the listener registered on toolbarap
        // here.
        super.initialize();
        // 注册工具栏
        this.addItemClickListeners("toolbarap");
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The catalog field gets a before-F7 listener so beforeF7Select can filter its lookup list
        // or replace its click with a tree dialog.
        BasedataEdit basedataEdit = this.getControl("templatecatalog");
        if (basedataEdit != null) {
            basedataEdit.addBeforeF7SelectListener(this);
        }
    }

    private String[] getBaseSign() {
        return new String[]{NUMBER, NAME, TEMPLATE_CATALOG, USAGE, DATA_UNIT, IS_ONLY_READ, IS_SAVE_BY_DIM};
    }

    private String[] getParamsSign() {
        return new String[]{"isautocalculate", "isallowaddic", "accountreclass"};
    }

    /**
     * Copies the isnofinancial show parameter into the page cache, even when it is null, because
     * save() reads the flag from the cache to decide whether to check for duplicate numbers. When
     * the value is "yes", the usage and read-only fields are hidden.
     */
    private void hideparams() {
        String isnofinancial = (String) this.getView().getFormShowParameter().getCustomParam(IS_NO_FINANCIAL);
        this.getPageCache().put(IS_NO_FINANCIAL, isnofinancial);
        if ("yes".equals(isnofinancial)) {
            this.getView().setVisible(false, USAGE, IS_ONLY_READ);
            this.getPageCache().put(IS_NO_FINANCIAL, "yes");
        }
    }

    /**
     * Returns true when a tip was shown and the save must stop. The template status is read again
     * from bcm_templateentity by id. If no row matches, as for a template not yet stored, the
     * status stays ENABLE. Query templates and read-only templates skip both checks and return
     * false.
     */
    private boolean showValidExtTemplateMessage() {
        String usage = (String) getValueOnModel(USAGE);

        boolean isOnlyRead = (boolean) getValueOnModel(IS_ONLY_READ);
        String status = TemplateModel.TplStatus.ENABLE.getStatuValue();
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("bcm_templateentity", "status", new QFilter[]{new QFilter("id", "=", this.getTemplateModel().getId())});
        if (dynamicObject != null) {
            status = dynamicObject.getString("status");
        }
        // The fresh status is written into the model so the ENABLE comparison below and the
        // extended-model check both see the stored state rather than the state cached when the
        // form opened.
        this.getTemplateModel().setStatus(status);
        // 不是查询模板，且模板不是只读模板
        if ((!TemplateModel.UsageEnum.QUERY.getStatuValue().equals(usage)) && !isOnlyRead) {
            String message = "";
            if (TemplateModel.TplStatus.ENABLE == this.getTemplateModel().getStatus()) {
                // The must-input column check runs only for enabled templates; the extended data
                // model check runs only when this first check produced no message.
                message = TemplateExtendModelRefUtil.showNotSetMustInputColFieldMessage(false, this.getSpreadModel(), this.getModelId());
            }
            if (StringUtils.isEmpty(message)) {
                message = TemplateExtendModelRefUtil.showExtDataModelValidMessage(this.getSpreadModel(), this.getModelId(), this.getTemplateModel());
            }
            if (StringUtils.isNotEmpty(message)) {
                this.getView().showTipNotification(message);
                return true;
            }
            return false;
        } else {
            return false;
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // Picking query usage forces read-only on and locks the field. Any other usage unlocks the
        // field and resets it to false, so an earlier read-only choice is lost whenever usage
        // changes.
        if (USAGE.equals(e.getProperty().getName())) {
            String usage = (String) e.getChangeSet()[0].getNewValue();
            if (TemplateUsageEnum.FORQUERY.getValue().equals(usage)) {
                this.setValueOnModel(IS_ONLY_READ, true);
                this.getView().setEnable(false, IS_ONLY_READ);
            } else {
                this.getView().setEnable(true, IS_ONLY_READ);
                this.setValueOnModel(IS_ONLY_READ, false);
            }
        }

        // The ischange flag is "false" only while showTips resets the show-description field
        // itself, which keeps this handler from checking the description again for that change.
        if (IS_SHOW_DESCRIPTION.equals(e.getProperty().getName())
                && ((this.getPageCache().get(IS_CHANGE) == null) || this.getPageCache().get(IS_CHANGE).equals("true"))) {
            this.isEmptyDescription();
        }
        if (IS_SAVE_BY_DIM.equals(e.getProperty().getName())) {
            // Turning save-by-dimension off on an existing template that already has area range
            // entries asks for confirmation. A Cancel in confirmCallBack sets the field back to
            // true.
            if (!(isAddNewStatus()) && e.getChangeSet()[0].getNewValue() != null && FALSE.equals(e.getChangeSet()[0].getNewValue().toString())) {
                if (this.getTemplateModel().getAreaRangeEntries().size() > 0) {
                    this.getView().showConfirm(ResManager.loadKDString("将会清除已选择的维度成员等信息，确定不按维度存储数据？", "TemplateEditPlugin_3", FI_BCM_FORMPLUGIN, new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener(IS_SAVE_BY_DIM, this));
                }
            }
            // This runs whenever the new value is false, for new templates too, and always
            // switches auto-calculate on.
            if (e.getChangeSet()[0].getNewValue() != null
                    && FALSE.equals(e.getChangeSet()[0].getNewValue().toString())) {
                this.getModel().setValue("isautocalculate", true);
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        String key = e.getCallBackId();
        // For close_save_comfirm, Yes runs save(), which closes the form only if validation
        // passes. No sets isFromSave so that beforeClosed lets the close go through without asking
        // again.
        switch (key) {
            case IS_SAVE_BY_DIM:
                if (MessageBoxResult.Cancel == e.getResult()) {
                    this.getModel().setValue(IS_SAVE_BY_DIM, true);
                }
                break;
            case "close_save_comfirm":
                if (MessageBoxResult.Yes == e.getResult()) {
                    save();
                } else {
                    this.getPageCache().put("isFromSave", "true");
                    this.getView().close();
                }
                break;
        }
    }

    /**
     * True when the form was opened from the template list or the multi-view template form; save()
     * runs the extended-model validation only in that case.
     */
    protected boolean isFromTemplateList() {
        return "bcm_templatelist".equals(this.getPlugin().getView().getFormShowParameter().getParentFormId())
                || "bcm_multiviewtemplate".equals(this.getPlugin().getView().getFormShowParameter().getParentFormId());
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        // With a modelId parameter, the model is set and the sequence gets the model's highest
        // stored sequence plus one, for example 8 when the highest is 7.
        String modelID = (String) this.getView().getFormShowParameter().getCustomParam("modelId");
        if (modelID != null) {
            this.getModel().setValue(MODEL, modelID);
            int seq = getCurrMaxSequence(Long.parseLong(modelID));
            this.getModel().setValue(SEQUENCE, seq);
        }
        this.checkTypeAndhide();
        this.hideparams();

        // A new template gets its defaults from iniatialTemplate; an existing one has its stored
        // values copied into the fields.
        if (isAddNewStatus()) {
            this.iniatialTemplate();
        } else {
            fillBackWebPage();
        }
        if (isFromWp()) {
            this.getModel().setValue("templatetype", TemplateTypeEnum.MSN.getType());
        }
        // A missing "exist" parameter counts as false. The number stays editable only for a new
        // template or when "exist" is true.
        Object existOtherVersion = this.getView().getFormShowParameter().getCustomParam("exist");
        boolean isNoExit = existOtherVersion != null && (boolean) existOtherVersion;
        boolean canEditNumber = isAddNewStatus() || isNoExit;

        boolean isMaxVersion = true;
        // The catalog check runs only when "exist" is not true; a false result disables the
        // catalog field.
        if (!isNoExit) {
            isMaxVersion = TemplateUtil.dealTemplateCatalog(this.getTemplateModel(), false);
        }
        if (!isMaxVersion) {
            // 调整目录设置按钮
            this.getView().setEnable(false, "templatecatalog");
        }
        this.getView().setEnable(canEditNumber, NUMBER);

        // 如果是从工作底稿进入
        if (getFormCustomParam("fromWorkPaper") != null) {
            this.getModel().setValue(IS_CIRCULAR_DEFINE, true);
            this.getView().setVisible(false, USAGE, DATA_UNIT, IS_ONLY_READ, IS_SAVE_BY_DIM, IS_CIRCULAR_DEFINE);
        }
        // 如果是从工作底稿进入
        String formid = this.getView().getParentView().getFormShowParameter().getFormId();
        if ("bcm_papertmpl_process".equals(formid)) {
            this.getView().setVisible(false, USAGE, IS_ONLY_READ, IS_SAVE_BY_DIM, IS_CIRCULAR_DEFINE);
        }
        if (TemplateUsageEnum.FORQUERY.getValue().equals(this.getTemplateModel().getUsage())) {
            this.getView().setEnable(false, IS_ONLY_READ);
        }
        this.getView().setVisible(false, "flexpanelap10");
        // The circular-definition field is hidden in every case, whatever the branches above did.
        this.getView().setVisible(false, IS_CIRCULAR_DEFINE);

        setVisibleByIsHwApp();
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        // PlatUtil.getOpMethod tells apart the lookup calls (getLookupList, showMore) from a click
        // on the field's button.
        String key = ((BasedataEdit) evt.getSource()).getKey();
        String methodName = PlatUtil.getOpMethod();
        // A lookup gets the catalog filter for the current model. A click cancels the standard F7
        // and opens the modal bcm_filelistentitytree form instead, whose result closedCallBack
        // receives under the same action id.
        if ("templatecatalog".equals(key)) {
            if ("getLookupList".equalsIgnoreCase(methodName) || "showMore".equalsIgnoreCase(methodName)) {
                ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
                List<QFilter> qFilters = new ArrayList<>(10);
                qFilters.add(TemplatePermCrossUtil.getTemplateCatalogFilter(this.getModelId()));
                showParameter.setListFilterParameter(new ListFilterParameter(qFilters, (String) null));
            } else if ("click".equalsIgnoreCase(methodName)) {
                evt.setCancel(true);
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.setFormId("bcm_filelistentitytree");
                showParameter.setCaption(ResManager.loadKDString("分类", "TemplateEditPlugin_8", FI_BCM_FORMPLUGIN, new Object[0]));
                showParameter.setCustomParam("KEY_MODEL_ID", this.getModelId());
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                CloseCallBack closeCallBack = new CloseCallBack(this, "bcm_filelistentitytree");
                showParameter.setCloseCallBack(closeCallBack);
                this.getView().showForm(showParameter);
            }
        }
        // The base class handler runs after the catalog handling, for every field key.
        super.beforeF7Select(evt);
    }

    private void setVisibleByIsHwApp() {
        ConfigServiceHelper.isHwApp();
    }

    /**
     * When a "catalog" parameter is given as a JSON string with an id, the catalog entity is
     * loaded and put both into the TemplateModel (id and name) and into the form's data entity.
     */
    private void iniatialTemplate() {
        TemplateModel template = this.getTemplateModel();
        if (StringUtils.isNotEmpty((String) this.getFormCustomParam("catalog"))) {
            JSONObject obj = JSONObject.parseObject((String) this.getFormCustomParam("catalog"));
            TemplateCatalog catalog = new TemplateCatalog();
            DynamicObject dyna = BusinessDataServiceHelper.loadSingle(obj.getLongValue("id"), catalog.getDataEntityNumber());
            catalog.setId(obj.getLongValue("id"));
            catalog.setName(dyna.getString(NAME));
            template.setTemplateCatalog(catalog);
            this.getModel().getDataEntity().set(TEMPLATE_CATALOG, dyna);
        }
        // 设置模板标识为新模板
        template.setIsOldTemplate(false);

        // Templates of a financial report model start with save-by-dimension off, in the model and
        // in the field alike.
        if (this.isRPT()) {//如果模型是财报模型,则默认不按维度存储
            template.setSaveByDim(false);
            this.setValueOnModel(IS_SAVE_BY_DIM, false);
        }
        // The updated model is serialized back into the page cache under KEY_TEMPLATE_MODEL, so
        // the defaults set here are stored with the page.
        this.getPageCache().put(KEY_TEMPLATE_MODEL, this.getTemplateModelSerial());
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        switch (key) {
            case CONFIRM:
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        // A null result means the tree dialog closed without a choice. An id of 0 clears the
        // catalog, and any other id loads that bcm_templatecatalog entity into the field.
        if ("bcm_filelistentitytree".equals(evt.getActionId())) {
            @SuppressWarnings("unchecked")
            Map<String, Object> result = (Map<String, Object>) evt.getReturnData();
            if (result == null) {
                return;
            }

            long catalogId = Long.parseLong(result.get("id").toString());
            if (catalogId == 0) {
                this.getModel().setValue("templatecatalog", null);
                return;
            }
            DynamicObject dy = BusinessDataServiceHelper.loadSingle(catalogId, "bcm_templatecatalog");
            this.getModel().setValue("templatecatalog", dy);
        }

    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs eventArgs) {
        super.afterDoOperation(eventArgs);
        String objectId = eventArgs.getOperateKey();
        // Only the confirm operation is handled. On success save() runs its own validation. On
        // failure the creation attempt is logged with the current number and name and the failure
        // status.
        switch (objectId) {
            case CONFIRM:
                if (eventArgs.getOperationResult().isSuccess()) {
                    save();
                } else {
                    eventArgs.getOperationResult().getAllErrorOrValidateInfo();
                    writeOperationLog(getOperationCreateNew(), (String) getValueOnModel(NUMBER), (String) getValueOnModel(NAME), getOperationStstusFail());
                }
                break;
            default:
                break;

        }
    }

    /**
     * Checks run in this order, and the first failure shows an error and returns without closing:
     * name and number must be non-empty, neither may contain a forbidden character, the number
     * must be unique within the model when isnofinancial is "yes", and the extended-model
     * validation must pass when the form came from the template list.
     */
    private void save() {

        String name = (String) getValueOnModel(NAME);
        String number = (String) getValueOnModel(NUMBER);
        if (org.apache.commons.lang3.StringUtils.isEmpty(name) || org.apache.commons.lang3.StringUtils.isEmpty(number)) {
            this.getView().showErrorNotification(ResManager.loadKDString("模板名称和编码不能为空。", "TemplateEditPlugin_6", FI_BCM_FORMPLUGIN, new Object[0]));
            return;
        }
        // The pattern matches any string that contains one of / : * ? ! < > [ ] or a backslash, so
        // a number like "A/1" is rejected while "A-1" passes.
        String regex = ".*[/:\\*\\?\\!<>\\[\\]\\\\].*";
        if (name.matches(regex) || number.matches(regex)) {
            this.getView().showErrorNotification(String.format(ResManager.loadKDString("模板名称和编码不能含有/%s:*?!<>[]等字符。", "TemplateEditPlugin_4", FI_BCM_FORMPLUGIN, new Object[0]), "\\\\"));
            return;
        }
        String isnofinancial = this.getPageCache().get(IS_NO_FINANCIAL);
        if ("yes".equals(isnofinancial)) {
            // The duplicate check looks for another template in the same model with the same
            // number, leaving out the template being edited.
            QFilter filter = new QFilter(MODEL, "=", this.getModelId());
            filter = filter.and(new QFilter(NUMBER, "=", number));
            filter.and(new QFilter("id", "!=", this.getTemplateModel().getId()));
            if (QueryServiceHelper.exists("bcm_templateentity", new QFilter[]{filter})) {
                this.getView().showErrorNotification(String.format(ResManager.loadKDString("同一体系下已经存在编码为‘%s’的模板!", "TemplateEditPlugin_5", FI_BCM_FORMPLUGIN, new Object[0]), number));
                return;
            }
        }
        if (isFromTemplateList()) {
            if (showValidExtTemplateMessage()) {
                return;
            }
        }
        // After validation, the form values are written into the TemplateModel and handed to the
        // parent. The isFromSave flag set next stops beforeClosed from asking whether to save.
        TemplateModel tm = this.fillBackTemplateModelAndReturn();
        this.returnDataToParent(tm);
        this.getPageCache().put("isFromSave", "true");
        this.getView().close();
    }

    /**
     * Copies the stored template into the form. The rich text editor is filled from the model's
     * description value, and a null description becomes empty text.
     */
    private void fillBackWebPage() {
        TemplateModel template = this.getTemplateModel();
        this.setValueOnModel("description", template.getDescription());
        RichTextEditor rap = this.getControl(RICH_TEXTEDITOR_AP);
        Object description = this.getModel().getValue("description");
        rap.setText(description == null ? "" : String.valueOf(description));

        this.setValueOnModel("dataunit", template.getDataUnit());
        this.setValueOnModel(NAME, template.getName());
        this.setValueOnModel(NUMBER, template.getNumber());
        this.setValueOnModel("isshowdescription", template.getIsShowDescription());
        this.setValueOnModel("usage", template.getUsage());
        this.setValueOnModel(IS_ONLY_READ, template.getIsOnlyRead());
        this.setValueOnModel(IS_CIRCULAR_DEFINE, template.getIsCircularDefine());
        this.setValueOnModel("permclass", template.getPermClass());

        // The subclass hook runs after the shared fields are filled and before the catalog is set.
        diffBackWebPage(template);

        if (TemplateUsageEnum.FORQUERY.getValue().equals(template.getUsage())) {
            this.getView().setEnable(false, IS_ONLY_READ);
        }

        // A stored catalog becomes a new bcm_templatecatalog object carrying its id, number and
        // name; a null catalog leaves the field empty.
        this.setValueOnModel(TEMPLATE_CATALOG, defaultIfNull(t -> t == null, template.getTemplateCatalog(), null, value -> {
            TemplateCatalog cata = (TemplateCatalog) value;
            DynamicObject d = new DynamicObject(EntityMetadataCache.getDataEntityType("bcm_templatecatalog"));
            d.set("id", cata.getId());
            d.set(NUMBER, cata.getNumber());
            d.set(NAME, cata.getName());
            return d;
        }));
    }

    /**
     * Called by fillBackWebPage with the stored template, after the shared fields are set and
     * before the catalog field is filled.
     */
    protected void diffBackWebPage(TemplateModel template) {
        // 供子类扩展
    }

    /**
     * Without the "weave" parameter, the flexpanelap7 panel and the show-description field are
     * hidden. With it, only flexpanelap6 is hidden.
     */
    private void checkTypeAndhide() {
        String type = (String) getFormCustomParam("weave");
        if (type == null) {
            this.getView().setVisible(false, "flexpanelap7", IS_SHOW_DESCRIPTION);
        } else {
            this.getView().setVisible(false, "flexpanelap6");
        }
    }

    /**
     * Marks the model with templateisModified when any tracked field differs from the stored
     * template. A new template also gets its creator, organization, time, version, model id and
     * sequence, then dimension defaults through initViewAndPage. The data unit is copied in every
     * case.
     */
    private TemplateModel fillBackTemplateModelAndReturn() {

        TemplateModel template = this.getTemplateModel();
        if (isExitChange()) {
            template.put("templateisModified", true);
        }
        Predicate<Object> isNull = t -> t == null;
        if (isAddNewStatus()) {
            template.setCreateOrgId(this.getOrgId());
            template.setCreateTime(this.getCurrentSysTime());
            template.setCreatorId(this.getUserId());
            template.setVersionNumber((BigDecimal) getValueOnModel("versionNumber"));
            template.setVersionStatus((String) getValueOnModel("versionStatus"));
            template.setModelId(this.getModelId());
            template.setSequence(getValueOnModel(SEQUENCE));
            fillBackCommonPart(isNull, template, true);

            initViewAndPage(template);

        } else {
            fillBackCommonPart(isNull, template, false);
        }

        template.setDataUnit((String) getValueOnModel(DATA_UNIT));
        // 如果是从工作底稿进入
        String formid = this.getView().getParentView().getFormShowParameter().getFormId();
        // Under the paper-process parent, the description is taken from the description field
        // through toString, which expects that value to be non-null.
        if ("bcm_papertmpl_process".equals(formid)) {
            template.setDescription(this.getModel().getValue("description").toString());
        }
        return template;
    }

    /**
     * Dimension defaults are applied to the view first, and those settings are then written into
     * the template. The work-paper flag is passed to both steps.
     */
    private void initViewAndPage(TemplateModel template) {
        boolean fromWP = this.getFormCustomParam("fromWorkPaper") != null;
        TemplateDimSettingUtil.setDefaultValue(this, template, this.getView(), fromWP);
        TemplateDimSettingUtil.fillBack2TemplateModel(this, template, fromWP);
    }

    private void fillBackCommonPart(Predicate<Object> isNull, TemplateModel template, boolean isNew) {
        RichTextEditor rap = this.getControl(RICH_TEXTEDITOR_AP);
        template.setUsage((String) getValueOnModel(USAGE));
        template.setName((String) getValueOnModel(NAME));
        template.setNumber((String) getValueOnModel(NUMBER));
        // The description comes from the rich text editor when it has text. For work-paper
        // templates it is then replaced by the description field's value.
        if (rap.getText() != null) {
            template.setDescription(rap.getText());
        }
        if (isFromWp()) {
            template.setDescription((String) getValueOnModel("description"));
        }

        template.setIsShowDescription((Boolean) this.getModel().getValue(IS_SHOW_DESCRIPTION));
        template.setIsOnlyRead((boolean) getValueOnModel(IS_ONLY_READ));
        template.setIsCircularDefine((boolean) getValueOnModel(IS_CIRCULAR_DEFINE));
        template.setPermClass(getValueOnModel("permclass"));
        // The subclass hook runs before the catalog is copied, with isNew telling creation from
        // editing.
        diffBackCommonPart(template, isNew);

        // A selected catalog becomes a TemplateCatalog with only its id and name; no catalog gives
        // null.
        template.setTemplateCatalog(defaultIfNull(isNull, getValueOnModel(TEMPLATE_CATALOG), null, value -> {
            TemplateCatalog catalog = new TemplateCatalog();
            DynamicObject v = (DynamicObject) value;
            catalog.setId(v.getLong("id"));
            catalog.setName(v.getString(NAME));
            return catalog;
        }));
    }

    /**
     * Called from fillBackCommonPart after the shared fields are written into the template; isNew
     * is true only when a new template is being created.
     */
    protected void diffBackCommonPart(TemplateModel template, boolean isNew) {
        // 供子类扩展
    }


    /**
     * Returns defaultValue when nullTest accepts obj, and otherwise returns the result of the
     * mapper. Both callers pass null as the default, so a missing catalog maps to null.
     */
    private <R> R defaultIfNull(Predicate<Object> nullTest, Object obj, R defaultValue, Function<Object, R> mapper) {
        if (nullTest.test(obj)) {
            return defaultValue;
        } else {
            return mapper.apply(obj);
        }
    }

    /**
     * Treats a description as empty once <br>, <p> and </p> are removed and the rest is trimmed,
     * so "<p><br></p>" counts as empty while "<p>&nbsp;</p>" does not. When the stored description
     * is null or empty, a null or empty editor text shows the tip. When the stored description has
     * content, only a non-null but empty editor text shows the tip.
     */
    public void isEmptyDescription() {
        RichTextEditor rap = this.getControl(RICH_TEXTEDITOR_AP);
        TemplateModel template = this.getTemplateModel();
        if (template.getDescription() == null) {
            if (rap.getText() == null) {
                showTips();
            } else if (StringUtils.isEmpty(rap.getText().replaceAll("<br>", "").replaceAll("<p>", "").replaceAll("</p>", "").trim())) {
                showTips();
            }
        } else if ("".equals(template.getDescription().replaceAll("<br>", "").replaceAll("<p>", "").replaceAll("</p>", "").trim())) {

            if (rap.getText() == null) {
                showTips();
            } else {
                String text = rap.getText().replaceAll("<br>", "").replaceAll("<p>", "").replaceAll("</p>", "").trim();
                if (StringUtils.isEmpty(text)) {
                    showTips();
                }
            }
        } else {
            if (rap.getText() != null) {
                if (StringUtils.isEmpty(rap.getText().replaceAll("<br>", "").replaceAll("<p>", "").replaceAll("</p>", "").trim())) {
                    showTips();
                }
            }
        }
    }

    public void showTips() {
        this.getView().showTipNotification(ResManager.loadKDString("编制说明为空,不能设置为自动显示", "TemplateEditPlugin_7", FI_BCM_FORMPLUGIN, new Object[0]));
        // Setting ischange to "false" around the reset keeps propertyChanged from running the
        // empty-description check for this change. Restoring "true" afterward lets the user's own
        // later changes be checked again.
        this.getPageCache().put(IS_CHANGE, "false");
        this.getModel().setValue(IS_SHOW_DESCRIPTION, false);
        this.getPageCache().put(IS_CHANGE, "true");
    }

    /**
     * 得到当前序号的最大值加一
     */
    public int getCurrMaxSequence(long modelId) {
        QFilter model = new QFilter(MODEL, "=", modelId);
        QFilter[] filters = new QFilter[]{model};
        // Rows are sorted by sequence in descending order, so the first row holds the highest
        // value.
        final DynamicObjectCollection dcs = QueryServiceHelper.query(this.getClass().getName(), "bcm_templateentity", "sequence", filters, "sequence desc");
        // A model with no templates starts at 1. A blank stored sequence counts as 0, which also
        // gives 1. A non-numeric value makes Integer.parseInt throw NumberFormatException.
        if (dcs == null || dcs.isEmpty()) {
            return 1;
        }

        DynamicObject dyMaxSeq = dcs.iterator().next();
        final String strSeq = dyMaxSeq.getString(SEQUENCE);
        final int seq = strSeq.trim().isEmpty() ? 0 : Integer.parseInt(strSeq);
        return seq + 1;
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // An unsaved close with changes is cancelled and a Yes/No prompt is shown instead. In
        // every other case the isFromSave flag is removed, so the next close is checked again.
        if (this.getPageCache().get("isFromSave") == null && isExitChange()) {
            this.getView().showConfirm(ResManager.loadKDString("界面数据发生了变化，是否进行保存？", "TemplateEditPlugin_9", FI_BCM_FORMPLUGIN, new Object[0]), MessageBoxOptions.YesNo, new ConfirmCallBackListener("close_save_comfirm", this));
            e.setCancel(true);
        } else {
            this.getPageCache().remove("isFromSave");
        }
    }

    /**
     * Compares the form fields with the stored TemplateModel and returns true at the first
     * difference. An empty number or name returns false at once, before any later field is
     * compared. The catalog is compared by id, with 0 standing for none. The permission class is
     * compared by primary key, where one side null and the other set counts as a change. A null
     * description and an empty one count as equal.
     */
    private boolean isExitChange() {
        TemplateModel oldTem = this.getTemplateModel();
        String number = (String) getValueOnModel("number");
        if (StringUtils.isEmpty(number)) {
            return false;
        } else {
            if (!org.apache.commons.lang3.StringUtils.equals(number, oldTem.getNumber())) {
                return true;
            }
        }
        String name = (String) getValueOnModel("name");
        if (StringUtils.isEmpty(name)) {
            return false;
        } else {
            if (!org.apache.commons.lang3.StringUtils.equals(name, oldTem.getName())) {
                return true;
            }
        }
        if (!org.apache.commons.lang3.StringUtils.equals((String) getValueOnModel("usage"), oldTem.getUsage())) {
            return true;
        }
        DynamicObject dyn = (DynamicObject) getValueOnModel(TEMPLATE_CATALOG);
        long catalogId = dyn == null ? 0L : dyn.getLong("id");
        long oldCatalogId = oldTem.getTemplateCatalog() == null ? 0L : oldTem.getTemplateCatalog().getId();
        if (catalogId != oldCatalogId) {
            return true;
        }
        if (!org.apache.commons.lang3.StringUtils.equals((String) getValueOnModel("dataunit"), oldTem.getDataUnit())) {
            return true;
        }

        Object permClass = getValueOnModel("permclass");
        Object oldPerm = oldTem.getPermClass();
        if (permClass == null) {
            if (oldPerm != null) {
                return true;
            }
        } else if (oldPerm == null) {
            if (permClass != null) {
                return true;
            }
        } else {
            DynamicObject dyo = (DynamicObject) permClass;
            DynamicObject oldDyo = (DynamicObject) oldPerm;
            if (!dyo.getPkValue().equals(oldDyo.getPkValue())) {
                return true;
            }
        }
        boolean b = (boolean) getValueOnModel("isonlyread");
        if (b != oldTem.getIsOnlyRead()) {
            return true;
        }
        b = (boolean) getValueOnModel(IS_SAVE_BY_DIM);
        if (b != oldTem.isSaveByDim()) {
            return true;
        }

        RichTextEditor rap = this.getControl(RICH_TEXTEDITOR_AP);
        String des = StringUtils.isNotEmpty(rap.getText()) ? rap.getText() : "";
        String oldDesc = StringUtils.isNotEmpty(oldTem.getDescription()) ? oldTem.getDescription() : "";
        if (!org.apache.commons.lang3.StringUtils.equals(des, oldDesc)) {
            return true;
        }
        return false;
    }

}
