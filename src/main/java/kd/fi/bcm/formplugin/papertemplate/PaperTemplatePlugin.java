/*
 * Edits a template's base information in a dialog and, on confirm, hands it back to the parent
 * view as a map. afterCreateNewData copies the caller's custom parameters into the model and page
 * cache, in either an explain mode (rich-text description only) or a base-info mode. The
 * effective-period and scene-set fields are filled by modal dialogs whose results closedCallBack
 * keeps in the page cache. propertyChanged keeps the process combo and process field in step and
 * drops cached data when those text fields are blanked. beforeDoOperation checks the number, and
 * afterDoOperation reads the model and the page cache through returnBaseInfoFromDM to build the
 * returned map.
 */
package kd.fi.bcm.formplugin.papertemplate;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;
import com.google.common.collect.ArrayListMultimap;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.RichTextEditor;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.papertemplate.PaperTemplateService;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.util.BCMNumberRule;
import kd.fi.bcm.common.enums.TemplateCatalogEnum;
import kd.fi.bcm.common.enums.TemplateCatalogTypeEnum;
import kd.fi.bcm.common.enums.adjust.AdjustTemplateControlEnum;
import kd.fi.bcm.common.enums.invest.InvCaseProcessEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.util.AdjustModelUtil;

import org.apache.commons.collections.CollectionUtils;

public class PaperTemplatePlugin extends AbstractBaseFormPlugin {
    public static final String CB_PROCESS_VALUE = "cbProcessValue";
    /**
     * Page-cache key for the serialized "items" of the chosen scene set. It is passed to the
     * scene-set dialog as its preselected items.
     */
    public static final String TMPL_SCENE_ITEMS = "tmpl_scene_items";
    private static final String ctl_templatecatalog = "templatecatalog";
    private static final String ctl_model = "model";
    private static final String ctl_scenario = "scenario";
    private static final String IS_SHOW_DESCRIPTION = "isshowdescription";
    private static final String IS_ONLY_READ = "isonlyread";
    private static final String OPERATION_CONFIRM = "confirm";
    private static final String CTL_RICH_TEXTEDITOR_AP = "richtexteditorap";
    private static final String ctl_checkbox_descpriton = "isshowdescription";
    public static final String PROCESS = "process";
    public static final String CB_PROCESS = "cb_process";
    private static final String ctr_effectivetext = "effectivetext";
    private static final String ctr_effectivedata = "effectivedata";
    /**
     * Page-cache key for the effective periods, held as JSON of a Map<String, Set<Long>>.
     */
    private static final String ctr_effectivecache = "effectivecache";
    private static final String SCENARIOSET = "scenarioset";
    /**
     * Page-cache key for the whole serialized scene-set map exactly as received. It is returned
     * unchanged under this same key on confirm.
     */
    public static final String TMPL_SCENE_CACHE = "tmpl_scene_cache";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit tplcatalog = (BasedataEdit) this.getControl(ctl_templatecatalog);
        // Registers this plugin as the before-F7-select listener of the catalog picker.
        tplcatalog.addBeforeF7SelectListener(this);
        // Of these keys, click in this class acts only on effectivetext and scenarioset.
        this.addClickListeners("btn_close", "btn_confirm", ctr_effectivetext,SCENARIOSET);
        // Limits the permission-class picker to entries for the current model.
        PermClassEntityHelper.setPermClassFilter((BasedataEdit) this.getControl("permclass"), getModelId());
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String description = (String) this.getView().getFormShowParameter().getCustomParam("description");
        OperationStatus isNew = formShowParameter.getStatus();
        // The scene-set parameter is a byte-serialized map. Its raw string is cached so confirm
        // can pass it back unchanged, its "name" goes into the field, and its "items" are
        // re-serialized on their own for the scene-set dialog.
        Object tmplscenestr = this.getFormCustomParam("tmplscene");
        if(tmplscenestr != null) {
        	this.getPageCache().put(TMPL_SCENE_CACHE, tmplscenestr.toString());
        	Map<String, Object> tmplScene = (Map<String, Object>) this.deSerializedBytes(tmplscenestr.toString());
            if(tmplScene != null) {
            	this.getModel().setValue(SCENARIOSET, tmplScene.get("name"));
            	this.getPageCache().put(TMPL_SCENE_ITEMS, this.toByteSerialized(tmplScene.get("items")));
            }
        }
        // Clears any earlier explain flag so that only the current custom parameter decides the
        // mode.
        this.getPageCache().remove("explain");
        
        // Must run before either branch, because buildTemplateCatalogFilter reads the catalog that
        // this call puts into the model.
        this.buildFromCusParameter();
        // Explain mode hides the base info and shows the rich-text editor. It loads the
        // description, which arrives byte-serialized and is deserialized before display.
        if (Objects.equals(this.getFormCustomParam("explain"), "isexplain")) {
            this.getView().setVisible(false, new String[]{"baseinfoflex"});
            this.getView().setVisible(true, new String[]{"explainflex", "isshowdescription"});
            RichTextEditor rap = (RichTextEditor)this.getControl("richtexteditorap");
            if (StringUtils.isNotEmpty(description)) {
                String dec = (String)ObjectSerialUtil.deSerializedBytes(description);
                rap.setText(dec);
            }

            // beforeDoOperation reads this flag to copy the editor text into the description field
            // on confirm.
            this.getPageCache().put("explain", "isexplain");
        } else {
            // A newly added template starts at version number 1.
            if (OperationStatus.ADDNEW.equals(isNew)) {
                this.setValue("versionnumber", new BigDecimal(1));
            }

            this.getView().setVisible(false, new String[]{"explainflex", "isshowdescription"});
            this.buildTemplateCatalogFilter(this.isAddNewStatus());
           
            // Usage is locked only when the parent view's entity is bcm_papertemplateedit.
            this.getView().setEnable(!"bcm_papertemplateedit".equals(this.getView().getParentView().getEntityId()), new String[]{"usage"});
            this.initShowEffective();
        }

    }

    /**
     * Copies each recognized custom parameter into the model. Long parameters are applied only
     * when LongUtil.isvalidLong accepts them, and model and scenario ids are also cached as
     * strings.
     */
    private void buildFromCusParameter() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Object name = formShowParameter.getCustomParam("name");
        String number = (String)formShowParameter.getCustomParam("number");
        if (LongUtil.isvalidLong(formShowParameter.getCustomParam("KEY_MODEL_ID"))) {
            Long modelId = (Long)formShowParameter.getCustomParam("KEY_MODEL_ID");
            this.getModel().setValue(ctl_model, modelId);
            this.getPageCache().put("KEY_MODEL_ID", String.valueOf(modelId));
        }

        if (LongUtil.isvalidLong(formShowParameter.getCustomParam("KEY_SCENARIO_ID"))) {
            Long senarioId = (Long)formShowParameter.getCustomParam("KEY_SCENARIO_ID");
            this.getModel().setValue(ctl_scenario, senarioId);
            this.getPageCache().put("KEY_SCENARIO_ID", String.valueOf(senarioId));
        }

        // The catalog's template type drives the layout. Usage is shown and defaulted to "0" only
        // for INNERTRADE, adjust controls are set by showAdjustControl, and the process combo is
        // shown and filled only for INVELIM.
        if (LongUtil.isvalidLong(formShowParameter.getCustomParam("templatecatalog"))) {
            Long catalogId = (Long)formShowParameter.getCustomParam("templatecatalog");
            this.getModel().setValue("templatecatalog", catalogId);
            String templateType = PaperTemplateService.getTemplateType(String.valueOf(catalogId));
            this.getView().setVisible(Objects.equals(templateType, TemplateCatalogEnum.INNERTRADE.getTemplatetype()), new String[]{"usage"});
            if (Objects.equals(templateType, TemplateCatalogEnum.INNERTRADE.getTemplatetype())) {
                String usage = (String)formShowParameter.getCustomParam("usage");
                this.getModel().setValue("usage", StringUtils.isEmpty(usage) ? "0" : usage);
            }
            this.showAdjustControl(templateType);
            boolean isInvTemp = Objects.equals(templateType, TemplateCatalogEnum.INVELIM.getTemplatetype());
            this.getView().setVisible(isInvTemp, new String[]{"cb_process"});
            if (isInvTemp) {
                this.initProcessCombo();
            }
        }

        if (LongUtil.isvalidLong(formShowParameter.getCustomParam("permclass"))) {
            Long permclassId = (Long)formShowParameter.getCustomParam("permclass");
            this.getModel().setValue("permclass", permclassId);
        }

        if (Objects.nonNull(name)) {
            this.setValueOnModel("name", name);
        }

        // When the group already holds more than one template row, the number field is disabled.
        if (Objects.nonNull(number)) {
            this.setValueOnModel("number", number);
            Long group = (Long)formShowParameter.getCustomParam("group");
            if (Objects.nonNull(group) && this.checkTemplateHaveMultiVersion(group)) {
                this.getView().setEnable(Boolean.FALSE, new String[]{"number"});
            }
        }

        if (LongUtil.isvalidLong(formShowParameter.getCustomParam("id"))) {
            Long id = (Long)formShowParameter.getCustomParam("id");
            this.setValueOnModel("id", id);
        }

        if (LongUtil.isvalidLong(formShowParameter.getCustomParam("group"))) {
            Long group = (Long)formShowParameter.getCustomParam("group");
            this.setValueOnModel("group", group);
        }

        // A given process id is looked up among the model's leaf processes. The process field and
        // the combo index (from InvCaseProcessEnum.getIndex on its number) are then set together.
        Long processId = LongUtil.toLong(formShowParameter.getCustomParam("process"));
        if (LongUtil.isvalidLong(processId)) {
            DynamicObject process = this.getProcessById(this.getModelId(), processId);
            this.setValueOnModel("process", processId);
            this.setValueOnModel("cb_process", InvCaseProcessEnum.getIndex(process.getString("number")));
        }

    }

    /**
     * Builds the map returned to the parent on confirm. "name" is the plain string, "mutiname" is
     * the raw field value, and permclass is added only when its id is above 0.
     */
    private Map<String, Object> returnBaseInfoFromDM() {
        Map<String, Object> params = new HashMap(8);
        DynamicObject data = this.getModel().getDataEntity();
        params.put("name", data.getString("name"));
        params.put("mutiname", data.get("name"));
        params.put("number", data.getString("number"));
        if (data.getLong("permclass.id") > 0L) {
            params.put("permclass", data.getLong("permclass.id"));
        }

        params.put("templatecatalog", data.getLong("templatecatalog.id"));
        params.put("usage", data.getString("usage"));
        RichTextEditor rap = (RichTextEditor)this.getControl("richtexteditorap");
        if (Objects.nonNull(rap) && StringUtils.isNotEmpty(rap.getText())) {
            params.put("description", rap.getText());
        }

        // Process keys are present only when a process is set. For a process numbered "EJE" with
        // name "X", cb_process_value becomes "EJE X".
        DynamicObject process = (DynamicObject)data.get("process");
        if (Objects.nonNull(process)) {
            params.put("process", process.getLong("id"));
            params.put("cb_process", data.getString("cb_process"));
            params.put("processNumber", process.getString("number"));
            params.put("cb_process_value", process.getString("number") + " " + process.getString("name"));
        }

        // Effective data is taken from the page cache, not the model, and parsed back into a map.
        // When the cache was cleared, both effectivedata and effectivetext are left out.
        String s = this.getPageCache().get("effectivecache");
        if (StringUtils.isNotEmpty(s)) {
            Map<String, Set<Long>> effective = (Map)JSON.parseObject(s, new TypeReference<Map<String, Set<Long>>>() {
            }, new Feature[0]);
            params.put("effectivedata", effective);
            params.put("effectivetext", data.getString("effectivetext"));
        }
        
        // Always put, and null when no scene set is chosen or it was cleared.
        params.put(TMPL_SCENE_CACHE, this.getPageCache().get(TMPL_SCENE_CACHE));

        return params;
    }

    /**
     * Restricts the catalog picker to the current model, to the paper-template catalog type, and
     * to catalogs whose longnumber starts with the prefix derived from the selected catalog. The
     * model's templatecatalog must already be set here.
     */
    private void buildTemplateCatalogFilter(boolean isNew) {
        BasedataEdit templatecatalog = (BasedataEdit)this.getControl(ctl_templatecatalog);
        DynamicObject catalog = (DynamicObject)this.getModel().getValue("templatecatalog");
        List<QFilter> qFilters = new ArrayList(4);
        QFilter filter1 = new QFilter("model", "=", this.getModelId());
        QFilter filter2 = TemplateCatalogTypeEnum.getPaperTemplateCatalogFilter();
        qFilters.add(filter1);
        qFilters.add(filter2);
        qFilters.add(new QFilter("longnumber", "like", PaperTemplateService.getCatalogPrefixByLongnumber(catalog.getString("longnumber")) + "%"));
        boolean adminUserBol = MemberPermHelper.ifUserHasRootPermByModel(Long.parseLong(RequestContext.get().getUserId()), String.valueOf(this.getModelId()));
        // Users without root permission on the model also get every catalog in the no-permission
        // class excluded by id.
        if (!adminUserBol) {
            ArrayListMultimap<String, Long> catalogPerm = PermClassEntityHelper.getPermissionMapBatch("bcm_papertemplatecatalog", String.valueOf(this.getModelId()), String.valueOf(RequestContext.get().getCurrUserId()));
            if (!CollectionUtils.isEmpty(catalogPerm.get(PermClassEntityHelper.PermClassEnum.NOPERM.getValue()))) {
                qFilters.add(new QFilter("id", "not in", catalogPerm.get(PermClassEntityHelper.PermClassEnum.NOPERM.getValue())));
            }
        }

        templatecatalog.setQFilters(qFilters);
    }

    /**
     * For template type "3", every adjust control is shown and made required. The business-type
     * combo is then filled and its first item preselected. Any other type hides all adjust
     * controls.
     */
    private void showAdjustControl(String templatetype) {
        if (Objects.equals(templatetype, "3")) {
            List<String> inputNumbers = AdjustTemplateControlEnum.getNumbers();
            this.getView().setVisible(true, inputNumbers.toArray(new String[0]));
            inputNumbers.forEach((e) -> {
                ComboEdit comboEdit = (ComboEdit)this.getControl(e);
                comboEdit.setMustInput(true);
            });
            List<ComboItem> bussnesstypeinput = AdjustModelUtil.setBusinessType(this.getModel(), (ComboEdit)this.getControl(AdjustTemplateControlEnum.BUSSINESS_TYPE.getNumber()), this.getModelId(), false, true, (Map)null, false);
            if (!CollectionUtils.isEmpty(bussnesstypeinput)) {
                this.getModel().setValue(AdjustTemplateControlEnum.BUSSINESS_TYPE.getNumber(), bussnesstypeinput.get(0).getValue());
            }
        } else {
            this.getView().setVisible(false, AdjustTemplateControlEnum.getNumbers().toArray(new String[0]));
        }

    }

    /**
     * Nothing is returned to the parent on confirm unless the model data changed.
     */
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operation = afterDoOperationEventArgs.getOperateKey();
        switch(operation) {
        case "confirm":

            if (this.getModel().getDataChanged()) {
                Map<String, Object> templatemodel = this.returnBaseInfoFromDM();
                this.returnDataToParent(templatemodel);
            }
            break;
        default:
        	break;
        }

    }

    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control)evt.getSource()).getKey();
        // Opens the effective-period picker. Its result comes back in closedCallBack under action
        // "ExpiredDate".
        if (ctr_effectivetext.equals(key)) {
            this.openExpiredDateF7(key);
        }
        
        // The callback action id is the key "scenarioset" itself, which closedCallBack matches.
        // The dialog receives the model and the current selected items, which are null when none
        // are chosen.
        if (SCENARIOSET.equals(key)) {
			FormShowParameter formShowParameter = new FormShowParameter();
			formShowParameter.setFormId("bcm_templatemutiscenceset");
			formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
			formShowParameter.setCustomParam("model", this.getModelId());
			formShowParameter.setCustomParam("selecteditems", this.getPageCache().get(TMPL_SCENE_ITEMS));
			formShowParameter.setCloseCallBack(new CloseCallBack(this, key));
			this.getView().showForm(formShowParameter);
        }

    }

    /**
     * Runs before every operation, not only confirm. The catalog comes from the form's custom
     * parameter rather than the model.
     */
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate source = (FormOperate)args.getSource();
        String operateKey = source.getOperateKey();
        String number = (String)this.getValueOnModel("number");
        Long catalogId = (Long)this.getFormCustomParam("templatecatalog");
        String templateType = PaperTemplateService.getTemplateType(String.valueOf(catalogId));
        // The number checks apply only to INNERTRADE or INVELIM catalogs and only when a number is
        // entered.
        if ((TemplateCatalogEnum.INNERTRADE.getTemplatetype().equals(templateType) || TemplateCatalogEnum.INVELIM.getTemplatetype().equals(templateType)) && StringUtils.isNotEmpty(number)) {
            // A number longer than 45 characters is rejected. Both checks here can cancel the
            // operation, and each one shows its own tip.
            if (number.length() > 45) {
                this.getView().showTipNotification(ResManager.loadKDString("编码长度不能超过45个字符，请重新设置", "PaperTemplatePlugin_6", "fi-bcm-formplugin", new Object[0]));
                args.setCancel(true);
            }

            if (!BCMNumberRule.checkNumber(number)) {
                this.getView().showTipNotification(ResManager.loadKDString("模板编码不可包含半角数字、半角字母、半角小数点、半角横线和半角下划线以外的字符，不可以半角小数点、半角横线和半角下划线开头，小数点之间必须有其他字符，请修改后重试。", "AdjustPaperTemplatePlugin_6", "fi-bcm-formplugin", new Object[0]));
                args.setCancel(true);
            }
        }

        // In explain mode, the editor text is written to the description field before
        // afterDoOperation checks whether the data changed.
        if (Objects.equals(operateKey, "confirm") && Objects.equals(this.getPageCache().get("explain"), "isexplain")) {
            RichTextEditor rap = (RichTextEditor)this.getControl("richtexteditorap");
            if (Objects.nonNull(rap) && StringUtils.isNotEmpty(rap.getText())) {
                this.setValueOnModel("description", rap.getText());
            }
        }

    }

    /**
     * Counts the template rows sharing the given group. Two or more rows give true, and one or
     * none give false.
     */
    private boolean checkTemplateHaveMultiVersion(long groupId) {
        QFilter filter = new QFilter("group", "=", groupId);
        DataSet dataSet = QueryServiceHelper.queryDataSet("paper_template_count", "bcm_papertemplate", "id,group", filter.toArray(), (String)null);
        Throwable primaryError = null;

        boolean hasMultiVersion;
        try {
            hasMultiVersion = dataSet.count("group", false) > 1;
        } catch (Throwable error) {
            primaryError = error;
            throw error;
        } finally {
            if (dataSet != null) {
                if (primaryError != null) {
                    try {
                        dataSet.close();
                    } catch (Throwable closeError) {
                        primaryError.addSuppressed(closeError);
                    }
                } else {
                    dataSet.close();
                }
            }

        }

        return hasMultiVersion;
    }

    /**
     * Fills the process combo from the model's leaf process members whose number or parent number
     * is in InvCaseProcessEnum.getInvNumber. Each row becomes an item with text "number name" and
     * value InvCaseProcessEnum.getIndex(number).
     */
    private void initProcessCombo() {
        ComboEdit ce = (ComboEdit)this.getControl(CB_PROCESS);
        List<ComboItem> items = new ArrayList(10);
        List<String> ls = (List)InvCaseProcessEnum.getInvNumber().stream().collect(Collectors.toList());
        QFBuilder qfBuilder = new QFBuilder("model", "=", this.getModelId());
        qfBuilder.add("number", "in", ls);
        qfBuilder.or("parent.number", "in", ls);
        qfBuilder.add("isleaf", "=", true);
        DynamicObjectCollection doc = QueryServiceHelper.query("bcm_processmembertree", "id,number,name", qfBuilder.toArray());
        if (CollectionUtils.isNotEmpty(doc)) {
            // The default is the first row, replaced by the row numbered "EJE" if one exists. For
            // rows A then EJE, EJE is selected.
            DynamicObject ejeProcess = doc.get(0);
            Iterator iterator = doc.iterator();

            while(iterator.hasNext()) {
                DynamicObject dy = (DynamicObject)iterator.next();
                String number = dy.getString("number");
                String name = dy.getString("name");
                if (number.equals("EJE")) {
                    ejeProcess = dy;
                }

                items.add(new ComboItem(new LocaleString(number + " " + name), InvCaseProcessEnum.getIndex(number) + ""));
            }

            // The combo selection and the process field are set together so that they name the
            // same process.
            if (CollectionUtils.isNotEmpty(items)) {
                ce.setComboItems(items);
                String index = String.valueOf(InvCaseProcessEnum.getIndex(ejeProcess.getString("number")));
                this.getModel().setValue("cb_process", index);
                this.getModel().setValue("process", ejeProcess.getLong("id"));
            }
        }

    }

    /**
     * Returns one leaf process of the model whose number is among the given numbers, with only id
     * and number read.
     */
    public DynamicObject getProcess(Long modelId, String... processNumber) {
        QFBuilder qfBuilder = new QFBuilder("model", "=", modelId);
        qfBuilder.add("number", "in", processNumber);
        qfBuilder.add("isleaf", "=", true);
        return QueryServiceHelper.queryOne("bcm_processmembertree", "id,number", qfBuilder.toArray());
    }

    /**
     * Same lookup as getProcess, but by id. buildFromCusParameter uses its number to derive the
     * combo index.
     */
    public DynamicObject getProcessById(Long modelId, Long processId) {
        QFBuilder qfBuilder = new QFBuilder("model", "=", modelId);
        qfBuilder.add("id", "in", processId);
        qfBuilder.add("isleaf", "=", true);
        return QueryServiceHelper.queryOne("bcm_processmembertree", "id,number", qfBuilder.toArray());
    }

    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        if (kd.bos.util.StringUtils.isEmpty(key)) {
            return;
        }

        // Only the first entry of the change set is read.
        ChangeData changeData = e.getChangeSet()[0];
        // An emptied combo is put back to its old value. Otherwise the index is mapped back to a
        // process number and the process field is updated, and it stays as it was when no leaf
        // process matches.
        if ("cb_process".equals(key)) {
            String newvalue = changeData.getNewValue() == null ? null : changeData.getNewValue().toString();
            if (newvalue == null || newvalue.length() <= 0) {
                this.getModel().setValue("cb_process", changeData.getOldValue());
                return;
            }

            DynamicObject process = this.getProcess(this.getModelId(), InvCaseProcessEnum.getNumber(changeData.getNewValue().toString()));
            if (process != null) {
                this.getModel().setValue("process", process.getLong("id"));
            }
        } else if ("effectivetext".equals(key)) {
            // Blanking the period text drops the cached periods. The dialog then opens empty, and
            // confirm returns no effective data.
            if (changeData.getNewValue() == null || kd.bos.util.StringUtils.isEmpty(changeData.getNewValue().toString())) {
                this.getPageCache().remove("effectivecache");
            }
        }else if ("scenarioset".equals(key)) {
        	Object newValue = e.getChangeSet()[0].getNewValue();
        	// Blanking the scene-set name drops both scene cache entries, so confirm returns null
        	// for the scene set.
        	if(newValue == null || kd.bos.util.StringUtils.isBlank(newValue.toString())) {
      			this.getPageCache().remove(TMPL_SCENE_CACHE);
      			this.getPageCache().remove(TMPL_SCENE_ITEMS);
        	}	
        }

    }

    /**
     * Applies only when effectivedata is passed. The JSON is cached as given, and the text
     * defaults to "".
     */
    private void initShowEffective() {
        String effectivedata = (String)this.getFormCustomParam("effectivedata");
        String effectiveStr;
        if (StringUtils.isNotEmpty(effectivedata)) {
            this.getPageCache().put("effectivecache", effectivedata);
            effectiveStr = this.getFormCustomParam("effectivetext", "");
            this.getModel().setValue("effectivetext", effectiveStr);
        }

    }

    private void openExpiredDateF7(String key) {
        long modelIdl = this.getModelId();
        // A model id of 0 shows a tip and opens nothing.
        if (0L == modelIdl) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择体系。", "ConvertSettingPlugin_9", "fi-bcm-formplugin", new Object[0]));
        } else {
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setFormId("bcm_expire_date_f7");
            formShowParameter.setParentPageId(this.getView().getPageId());
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            formShowParameter.setCaption(ResManager.loadKDString("有效期间", "ConvertSettingPlugin_28", "fi-bcm-formplugin", new Object[0]));
            formShowParameter.setCustomParam("KEY_MODEL_ID", modelIdl);
            formShowParameter.setCustomParam("entryId", key);
            // Cached periods are passed in so that the dialog opens with the current selection.
            String data = this.getPageCache().get("effectivecache");
            if (!org.apache.commons.lang3.StringUtils.isEmpty(data)) {
                formShowParameter.setCustomParam("effective", data);
            }

            CloseCallBack closeCallBack = new CloseCallBack(this, "ExpiredDate");
            formShowParameter.setCloseCallBack(closeCallBack);
            this.getView().showForm(formShowParameter);
        }

    }

    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // A dialog closed with no return data changes nothing.
        if (closedCallBackEvent.getReturnData() == null) {
            return;
        }
        String actionId = closedCallBackEvent.getActionId();
        if ("ExpiredDate".equals(actionId)) {
            // The return data is a serialized JSON string holding "text" and "effective". The text
            // is always set, but the cache changes only when "effective" is non-empty.
            String data = (String)this.deSerializedBytes(String.valueOf(closedCallBackEvent.getReturnData()));
            JSONObject obj = JSON.parseObject(data);
            this.getModel().setValue(ctr_effectivetext, obj.get("text"));
            if (StringUtils.isNotEmpty(obj.getString("effective"))) {
                Map<String, Set<Long>> effective = (Map)JSON.parseObject(obj.getString("effective"), new TypeReference<Map<String, Set<Long>>>() {
                }, new Feature[0]);
                // An empty period map clears the cache. Otherwise the map is re-serialized into
                // it.
                if (effective == null || effective.size() == 0) {
                    this.getPageCache().remove("effectivecache");
                    return;
                }

                this.getPageCache().put("effectivecache", JSON.toJSONString(effective));
            }
        } else if(SCENARIOSET.equals(actionId)) {
        	// The raw serialized map is cached for returning unchanged. Its name fills the field,
        	// and its items are cached for the next dialog opening.
        	String serialStr = closedCallBackEvent.getReturnData().toString();
        	Map<String, Object> tmplScene = (Map<String, Object>) this.deSerializedBytes(serialStr);
        	this.getModel().setValue(SCENARIOSET, tmplScene.get("name"));
        	this.getPageCache().put(TMPL_SCENE_CACHE, serialStr);
        	this.getPageCache().put(TMPL_SCENE_ITEMS, this.toByteSerialized(tmplScene.get("items")));
        }

    }
}
