/*
 * Drives the edit form of an investment elimination template bill. Its header holds a model,
 * relation type, process, scenarios and effective periods, and its entry grid holds one
 * elimination rule per row: an account, rule formulas and a member for each dimension. Member
 * pickers for the dimension columns are built on demand, limited to leaf members, and narrowed to
 * the members the row's account maps to; new rows get each dimension's "None"-style default. The
 * process field is mirrored by a combo whose values are one-character process indexes. Scenario
 * and effective-period choices travel through modal child forms and come back to closedCallBack as
 * serialized data, and the page cache carries the dimension mapping, default member ids, scenario
 * selection and period map across requests.
 */
package kd.fi.bcm.formplugin.invest;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.StringJoiner;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.IBillPlugin;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Audit;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.UnAudit;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.validate.BillStatus;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.operate.Copy;
import kd.bos.form.operate.New;
import kd.bos.form.operate.formop.CopyEntryRow;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.dimension.util.AccountMemberUtil;
import kd.fi.bcm.business.invest.InvElimTemplateService;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.constant.invest.sharerela.InvRelationTypeConstant;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.enums.YearScopeEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.enums.dimension.SystemVarsEnum;
import kd.fi.bcm.common.enums.invest.InvProcessEnum;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.common.enums.status.ResultStatusEnum;
import kd.fi.bcm.common.papertemplate.PaperTemplateSceneSettingHelper;
import kd.fi.bcm.common.util.CollectionUtil;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.MapInitHelper;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.database.BasedataEditSingleMemberF7;
import kd.fi.bcm.formplugin.util.AdjustCatalogUtil;
import kd.fi.bcm.formplugin.util.SingleMemberF7Util;

import org.apache.commons.collections.CollectionUtils;

/**
 * Bill plugin that reacts to form events and supplies member F7 controls. Per-instance state lives
 * in dimKeys, userdefineMap2Nums and isCopy. Anything that must survive between requests of the
 * same page is written to the page cache under CACHE_DIM, CACHE_DEFAULT_DIM, SCENARIOSET or
 * ctr_effectivedata.
 */
public class InvelimTemplatePlugin extends AbstractBaseFormPlugin implements IBillPlugin {

    private static final String ID = "id";
    private static final String CTL_ACTRAIL = "audittrail";
    private static final String CTL_INVRELATYPE = "invrelatypebase";
    private static final String CTL_ENTRYENTITY ="invelimtplentry";
    private static final String CACHE_DIM ="cache_dim";
    private static final String CACHE_DEFAULT_DIM ="cache_default_dim";
    private static final String CTL_RULEEXPR ="ruleexpr";
    private static final String CTL_RULEEXPRDEPT ="ruleexprdept";
    private static final String CTL_DESCRIPTION ="description";
    /**
     * Field key of the data-source column. In dimKeys this key maps to the dimension number
     * "datasort", which differs from the field key itself.
     */
    private static final String CTL_DATASORT ="datasource";
    private static final String CTL_MULTIGAAP ="multigaap";
    private static final String CTL_CHANGETYPE ="changetype";
    private static final String CTL_ACCOUNT ="account";
    private static final String CTL_MYCOMPANY ="commycompany";
    private static final String CTL_INTERCOMPANY ="comintercompany";
    private static final String BILLNO ="billno";
    private static final String NAME ="name";
    public static final String SCENARIOSET ="scenarioset";
    public static final String SCENARIOS ="scenarios";
    /**
     * ctr_effectivetext is the display text box, ctr_effectivedata the page-cache key for the JSON
     * period map, and ctr_effective the entry entity that stores one row per effective period.
     */
    private static final String ctr_effectivetext = "effectivetext";
    private static final String ctr_effectivedata = "effectivedata";
    private static final String ctr_effectivecache = "effectivecache";
    /**
     * Action id under which the effective-period dialog's result returns to closedCallBack.
     */
    public static final String EXPIRED_PERIOD ="expiredPeriod";
    private static final String ctr_effective = "effective";
    public static final String NUMBER = "number";
    /**
     * Maps field keys to dimension numbers, which onGetControl passes as the page key when it
     * builds member F7 controls. The six custom slots start empty; getDimKeyCache fills them with
     * the model's custom dimension numbers and adds "<slot>name" entries that hold the dimension
     * display names.
     */
    private final Map<String, String> dimKeys = new HashMap<>();
    /**
     * Maps the dimension codes dim1 to dim6, looked up through getDimensionNumMapped in
     * getDimKeyCache, to the grid fields userdefine1 to userdefine6.
     */
    private final Map<String, String> userdefineMap2Nums = new HashMap<>();
    public  static final String MYCOMPANY = "mycompany";
    public  static final String INTERCOMPANY = "internalcompany";
    /**
     * Set when a CopyEntryRow operation starts, so afterAddRow skips filling defaults into the
     * copied rows. afterAddRow clears it again after the rows are added.
     */
    private boolean isCopy;
    public InvelimTemplatePlugin() {
        dimKeys.put("entity", "entity");
        dimKeys.put(MYCOMPANY, MYCOMPANY);
        dimKeys.put(INTERCOMPANY, INTERCOMPANY);
        dimKeys.put("process", "process");
        dimKeys.put("changetype","changetype");
        dimKeys.put("audittrail","audittrail");
        dimKeys.put("datasource","datasort");
        dimKeys.put("multigaap","multigaap");
        // The custom slots have keys even while their values are empty, so initialize registers a
        // leaf-only picker type for all six columns whether or not the model uses them.
        dimKeys.put("userdefine1", "");
        dimKeys.put("userdefine2", "");
        dimKeys.put("userdefine3", "");
        dimKeys.put("userdefine4", "");
        dimKeys.put("userdefine5", "");
        dimKeys.put("userdefine6", "");
        //维度和字段映射
        userdefineMap2Nums.put("dim1", "userdefine1");
        userdefineMap2Nums.put("dim2", "userdefine2");
        userdefineMap2Nums.put("dim3", "userdefine3");
        userdefineMap2Nums.put("dim4", "userdefine4");
        userdefineMap2Nums.put("dim5", "userdefine5");
        userdefineMap2Nums.put("dim6", "userdefine6");

        this.isCopy = false;
    }


    /**
     * These getters return localized operation and status labels. The save, delete, success and
     * fail labels are passed to writeOperationLog in afterDoOperation.
     */
    private String getOperationSave() {
        return ResManager.loadKDString("新增保存", "InvelimTemplatePlugin_0", "fi-bcm-formplugin",new Object[0]);
    }


    private String getOperationDelete() {
        return ResManager.loadKDString("删除", "InvelimTemplatePlugin_1", "fi-bcm-formplugin",new Object[0]);
    }

    private String getOperationCopy() {
        return ResManager.loadKDString("复制", "InvelimTemplatePlugin_2", "fi-bcm-formplugin",new Object[0]);
    }

    private String getOperationStstusSuccess() {
        return ResManager.loadKDString("成功", "InvelimTemplatePlugin_3", "fi-bcm-formplugin", new Object[0]);
    }

    private String getOperationStstusFail() {
        return ResManager.loadKDString("失败", "InvelimTemplatePlugin_4", "fi-bcm-formplugin", new Object[0]);
    }

    @Override
    public void initialize() {
        super.initialize();
        // Every key of dimKeys, including the six custom slots, is registered with the LEAF filter
        // type, so these pickers offer only leaf members. onGetControl later looks up each key's
        // type through getDimKeysFromCache.
        Map<String, SingleF7TypeEnum> map = new HashMap<>();//维度字段以及成员过滤类型
        asMapF7toType(new ArrayList<>(dimKeys.keySet()), SingleF7TypeEnum.LEAF, map);
        initSingleMemberF7(map);

        //去掉问号 设置为有*
        TextEdit scenarioset = this.getView().getControl(SCENARIOSET);
        // Marks the scenario-set text box as required so it shows the required marker.
        // beforeDoOperation sets this again on save and audit, and also sets the entity property.
        scenarioset.setMustInput(true);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        super.beforeF7Select(beforeF7SelectEvent);
        // The property name serves as the picker key and matches the control keys registered in
        // registerListener.
        String f7Key = beforeF7SelectEvent.getProperty().getName();
        if (CTL_ACCOUNT.equals(f7Key)) {
            // One list of four conditions serves two purposes. It first probes the account member
            // tree, then becomes the list filter. If the model has no leaf account that takes part
            // in offsetting and has a storage type other than "3", the user gets an error message
            // instead of an empty picker.
            List<QFilter> qFilters = new ArrayList<>();
            qFilters.add(new QFilter("model.id", QCP.equals, getModelId()));
            qFilters.add(QFilter.of("accountpart.isaccountoffset = ?", true));
            qFilters.add(QFilter.of("storagetype != ?", "3"));
            qFilters.add(QFilter.of("isleaf =?", "1"));
            if (!QueryServiceHelper.exists("bcm_accountmembertree", qFilters.toArray(new QFilter[3]))) {
                throw new KDBizException(ResManager.loadKDString("不存在参与抵销的科目，请在维度管理中对科目进行相关属性设置。", "InvelimTemplatePlugin_5", "fi-bcm-formplugin",
                        new Object[0]));
            }

            ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            // Switches to the generic list F7 form and replaces any earlier filters with the four
            // conditions.
            formShowParameter.setFormId("bos_listf7");
            formShowParameter.getListFilterParameter().setQFilters(qFilters);
        }else if (CTL_ACTRAIL.equals(f7Key)){//审计跟踪数据源f7
            // Audit-trail picker. The data-source condition is appended to the filters already on
            // the list, whereas the account branch replaces them. The cast is guarded because the
            // show parameter is not checked to be a list parameter here.
            if (beforeF7SelectEvent.getFormShowParameter() instanceof ListShowParameter){
                List<QFilter> qFilters = new ArrayList<>();
                qFilters.add(new QFilter(CTL_DATASORT, QCP.equals,"3"));
                ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                formShowParameter.setFormId("bos_listf7");
                formShowParameter.getListFilterParameter().getQFilters().addAll(qFilters);
            }
        } else if(CTL_INVRELATYPE.equals(f7Key)) {
            // Relation-type picker. It is limited to enabled types of the current model. The
            // category filter defaults to the relation category and follows the category of the
            // type already chosen, so reopening the picker stays within that category.
            ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            List<QFilter> qFilters = new ArrayList<>();
            qFilters.add(new QFilter("model.id", QCP.equals, getModelId()));
            qFilters.add(new QFilter("status", QCP.equals, InvRelationTypeConstant.StatusEnum.ENABLE.getCode()));
            formShowParameter.setFormId("bcm_invrelationtypef7");
            formShowParameter.setCustomParam("model", this.getModelId());
            String categorized = InvRelationTypeConstant.CatalogEnum.relation.getCode();
            DynamicObject invrelatypebase = (DynamicObject)this.getModel().getValue("invrelatypebase");
            if (Objects.nonNull(invrelatypebase)) {
                formShowParameter.setCustomParam("invrelatypebase", invrelatypebase);
                categorized = invrelatypebase.getString("categorized");
            }
  
            // The category condition is added only when the picker is opened as a dialog. Lookup
            // lists and values resolved from client input search without it, so a typed or stored
            // type of another category can still be matched.
            if (!"getLookUpList".equals(beforeF7SelectEvent.getSourceMethod()) && !"setItemByIdFromClient".equals(beforeF7SelectEvent.getSourceMethod())) {
                qFilters.add(new QFilter("categorized", QCP.equals, categorized));
            }

            // This custom parameter always carries the relation category code, even when the
            // filter above uses the chosen type's category.
            formShowParameter.setCustomParam("categorized", InvRelationTypeConstant.CatalogEnum.relation.getCode());
            formShowParameter.getListFilterParameter().setQFilters(qFilters);
        // 我的公司和内部单位：除输入条件外，还允许选择系统变量成员
        } else if(MYCOMPANY.equals(f7Key) || INTERCOMPANY.equals(f7Key)) {
            // The picker is given the investment system variables it may offer. For lookup lists
            // and client-typed values, the filter list is rebuilt below so those searches can also
            // match the variables.
            BasedataEditSingleMemberF7 source = (BasedataEditSingleMemberF7)beforeF7SelectEvent.getSource();
            source.setSystemVariables(SystemVarsEnum.getInvDimVars());
            if ("getLookUpList".equals(beforeF7SelectEvent.getSourceMethod()) || "setItemByIdFromClient".equals(beforeF7SelectEvent.getSourceMethod())) {
                ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                List<QFilter> qFilters = formShowParameter.getListFilterParameter().getQFilters();
                // Folds the existing filters into one by taking the first filter and calling and()
                // on it with each later one. The AtomicReference is only a mutable holder that the
                // lambda can write to.
                AtomicReference<QFilter> qFilter = new AtomicReference<>();
                qFilters.stream().forEach(filter -> {
                    if (!Optional.ofNullable(qFilter.get()).isPresent()) {
                        qFilter.set(filter);
                        return ;
                    }
                    qFilter.get().and(filter);
                });
                // The final filter is (members of the default model and dimension whose number is
                // an investment system variable) OR (the original conjunction), so a search hits
                // either kind of member.
                QFBuilder qfBuilders = new QFBuilder()
                        .add(new QFilter("model", "=", SystemVarsEnum.getDefaultModelId())
                                .and("dimension", "=", SystemVarsEnum.getDefaultDimension())
                                .and("number", "in", SystemVarsEnum.getInvDimVars()) )
                        .or(qFilter.get());
                formShowParameter.getListFilterParameter().setQFilters(qfBuilders.toList());
            }
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The rule, description, scenario and effective text boxes open dialogs on click rather
        // than being typed into.
        addClickListeners(CTL_RULEEXPR, CTL_RULEEXPRDEPT, CTL_DESCRIPTION, SCENARIOSET, ctr_effectivetext);
        addItemClickListeners("tbmain");
        BasedataEdit account =(BasedataEdit) this.getControl(CTL_ACCOUNT);
        BasedataEdit at =(BasedataEdit) this.getControl(CTL_ACTRAIL);
        BasedataEdit invrelatype = this.getControl(CTL_INVRELATYPE);
        BasedataEdit mycompany =(BasedataEdit) this.getControl(MYCOMPANY);
        BasedataEdit intercompany =(BasedataEdit) this.getControl(INTERCOMPANY);
        // These five pickers route their beforeF7Select to this plugin, where their list filters
        // are set per field.
        account.addBeforeF7SelectListener(this);
        at.addBeforeF7SelectListener(this);
        invrelatype.addBeforeF7SelectListener(this);
        mycompany.addBeforeF7SelectListener(this);
        intercompany.addBeforeF7SelectListener(this);
        // The data-source, multi-GAAP and change-type pickers get a filter of member ids that the
        // account on the current entry row maps to. getDimMapFilter computes it once, here at
        // registration, and returns null when the row has no account or no mapping for that
        // dimension.
        Control dataSort = getControl(CTL_DATASORT);
        if (dataSort instanceof BasedataEditSingleMemberF7) {
            ((BasedataEditSingleMemberF7) dataSort).setCustomFilter(getDimMapFilter(DimTypesEnum.DATASORT.getNumber(), CTL_ACCOUNT));
        }
        Control multiGap = getControl(CTL_MULTIGAAP);
        if (multiGap instanceof BasedataEditSingleMemberF7) {
            ((BasedataEditSingleMemberF7) multiGap).setCustomFilter(getDimMapFilter(DimTypesEnum.MULTIGAAP.getNumber(), CTL_ACCOUNT));
        }
        Control changeType = getControl(CTL_CHANGETYPE);
        if (changeType instanceof BasedataEditSingleMemberF7) {
            ((BasedataEditSingleMemberF7) changeType).setCustomFilter(getDimMapFilter(DimTypesEnum.CHANGETYPE.getNumber(), CTL_ACCOUNT));
        }
        // getDimKeyCache fills the custom slots on first use. Only slots that hold a dimension
        // number get the account-based filter.
        Map<String, String> dimKeyCache = getDimKeyCache();
        for (int i = 1; i <= 6; i++) {//按科目过滤自定义维度成员
            String userDefinedIndex = "userdefine" + i;
            String userDefinedNumber = dimKeyCache.get(userDefinedIndex);
            if (StringUtils.isNotEmpty(userDefinedNumber)) {
                Control userControl = getControl(userDefinedIndex);
                if (userControl instanceof BasedataEditSingleMemberF7) {
                    ((BasedataEditSingleMemberF7) userControl).setCustomFilter(getDimMapFilter(userDefinedNumber, CTL_ACCOUNT));
                }
            }
        }
        //通用调整目录
        AdjustCatalogUtil.setAdjustCatalogFilter((BasedataEdit) this.getControl("adjustcatalog") , String.valueOf(getModelId()));
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        if (StringUtils.isEmpty(key)) {
            return;
        }
        // Only the first change entry is read. Its row index addresses entry-grid fields, while
        // header fields such as cb_process are read without it.
        ChangeData changeData = e.getChangeSet()[0];
        int rowIndex = changeData.getRowIndex();
        // After an account is picked, each mapped dimension column of that row is checked again
        // against the members the account allows. Clearing the account leaves the other columns as
        // they are.
        if (CTL_ACCOUNT.equals(key)) {
            DynamicObject account = (DynamicObject) getModel().getValue(CTL_ACCOUNT, rowIndex);
            if (account != null) {
                long accId = account.getLong("id");
                Map<String,Set<Long>> map = AccountMemberUtil.getAccountDimValMapWithCache(accId, this.getModelId(), getPageCache());

                //过滤数据源、多GAP准则、变更类型 和 自定义维度
                Map<String, String> dimNumberMap = getDimNumberMap();
                for(Map.Entry<String, String> entry : dimNumberMap.entrySet()){
                    setDimMemFilter(rowIndex, map, entry.getKey(), entry.getValue());
                }
            }
        }else if ("cb_process".equals(key)) {
            String newvalue = changeData.getNewValue() == null ? null : changeData.getNewValue().toString();
            if (newvalue == null || newvalue.length() <= 0) {
                getModel().setValue("cb_process", changeData.getOldValue());
                return;
            }
            // Combo values are one-character index strings built in initProcessCombo. The first
            // character is turned back into a process number, and the matching leaf process member
            // is stored. If no member matches, process keeps its old value.
            DynamicObject process = getProcess(this.getModelId(), InvProcessEnum.getNumber(changeData.getNewValue().toString().charAt(0)));
            if (process != null) {
                getModel().setValue("process", process.getLong("id"));
            }
        }else if("adjustment".equals(key)) {
            boolean isAdjust = (boolean)changeData.getNewValue();
            // The combos are rebuilt first. Turning adjustment off re-enables the combo and
            // applies the EOE or EJE default. setDefaultProcess already writes both fields when it
            // finds a member; otherwise its "EJE" fallback sets only the combo. Turning adjustment
            // on selects the ERAdj process when the model has one.
            initComboItems();
            if (!isAdjust) {
                getView().setEnable(true, new String[]{"cb_process"});
                String number = setDefaultProcess(this.getModelId());
                getModel().setValue("cb_process", InvProcessEnum.getIndex(number));
            } else {
                DynamicObject process = getProcess(this.getModelId(),new String[]{"ERAdj"});
                if (process != null) {
                    getModel().setValue("process", process.getLong("id"));
                    getModel().setValue("cb_process", InvProcessEnum.getIndex(process.getString("number")));
                }
            }
            
        }else if("isonlylinked".equals(key)) {
            // Enabling this flag only shows a three-second notice; no field is changed here.
            boolean isonlylinked = (boolean)changeData.getNewValue();
            if( isonlylinked == true) {
                String msg = ResManager.loadKDString("启用成功后请在合并所有权设置界面进行关联！", "InvelimTemplatePlugin_7", "fi-bcm-formplugin",
                        new Object[0]);
                this.getView().showSuccessNotification(msg, 3000);
            }
        }else if(CTL_DESCRIPTION.equals(key)||CTL_RULEEXPR.equals(key)||CTL_RULEEXPRDEPT.equals(key)){
            //已审核单据不允许清空文本，恢复原值
            if(BillStatus.C.name().equals(getBillStatus()) && StringUtils.isEmpty((String) changeData.getNewValue()) && changeData.getOldValue()!=null){
                // The status comes from the stored bill through getBillStatus, so this applies
                // only after the audited status has been saved. Writing the old value back raises
                // this event again, and that second pass does nothing because the value is no
                // longer empty.
                getModel().setValue(key,changeData.getOldValue());
            }
        } else if (SCENARIOSET.equals(key)){
            // An emptied scenario text also drops the cached selection and every scenario entry
            // row, so the text, the cache and the rows stay in step.
            if (StringUtils.isBlank((String) getModel().getValue(SCENARIOSET))){
                getPageCache().remove(SCENARIOSET);
                getModel().deleteEntryData(SCENARIOS);
            }
        }else if(ctr_effectivetext.equals(key)){
            // An emptied effective-period text likewise drops the cached period map and every
            // effective entry row.
            if (StringUtils.isBlank((String) getModel().getValue(ctr_effectivetext))){
                getPageCache().remove(ctr_effectivedata);
                getModel().deleteEntryData(ctr_effective);
            }
        }
    }

    /**
     * 获取数据源、多GAP准则、变更类型及自定义维度的维度编码与字段名映射
     */
    private Map<String, String> getDimNumberMap() {
        // Keys are dimension numbers as keyed in the account's dimension map, and values are the
        // grid fields to update. Change type is added only when the model has that dimension.
        // Custom slots are added only when getDimKeyCache found a dimension for them.
        Map<String, String> dimNumberMap = new HashMap<>();
        dimNumberMap.put(DimTypesEnum.DATASORT.getNumber(), CTL_DATASORT);
        dimNumberMap.put(DimTypesEnum.MULTIGAAP.getNumber(), CTL_MULTIGAAP);
        if (isExistChangeTypeDimension()) {
            dimNumberMap.put(DimTypesEnum.CHANGETYPE.getNumber(), CTL_CHANGETYPE);
        }
        Map<String, String> dimKeyCache = getDimKeyCache();

        for (int i = 1; i <= 6; i++) {
            String userDefinedIndex ="userdefine" + i;
            String userDefinedNumber = dimKeyCache.get(userDefinedIndex);
            if (StringUtils.isNotEmpty(userDefinedNumber)) {
                dimNumberMap.put(userDefinedNumber, userDefinedIndex);
            }
        }
        return dimNumberMap;
    }

    //过滤数据源、多GAP准则、变更类型、自定义维度等
    private void setDimMemFilter(int rowIndex, Map<String, Set<Long>> map, String dimNumber, String fieldName) {
        // map holds, for each dimension number, the member ids the account allows. When the map
        // has no entry for this dimension, the column is left untouched.
        Collection<Long> dataSortIds = map.get(dimNumber);
        if (dataSortIds != null) {
            QFilter idFilter = new QFilter(ID, QCP.in, dataSortIds);
            QFilter leafFiler = new QFilter("isleaf", QCP.equals, "1");
            String dsEntityId = DimensionServiceHelper.getDimMembEntityNumByDimNum(dimNumber);
            // Only leaf members among the allowed ids are fetched from that dimension's member
            // entity.
            DynamicObjectCollection dync = QueryServiceHelper.query(dsEntityId,
                    "id,name,number,isleaf", new QFilter[] { idFilter, leafFiler });
            // Example: allowed ids {A, B} where only A is a leaf gives one result, so A is written
            // into the field. If both are leaves, the current value is kept when it is one of them
            // and cleared otherwise. If neither is a leaf, any current value is cleared.
            if (dync.size() == 1) {
                DynamicObject dynamicObject = dync.get(0);
                getModel().setValue(fieldName, dynamicObject.getLong(ID), rowIndex);
            } else {
                DynamicObject dyn = (DynamicObject)getModel().getValue(fieldName, rowIndex);
                if (dyn != null) {
                    long id = dyn.getLong(ID);
                    List<Long> ids =dync.stream().map(x -> x.getLong(ID)).collect(Collectors.toList());
                    if (!ids.contains(id)) {
                        getModel().setValue(fieldName, null, rowIndex);
                    }
                }
            }
        }
    }

    private QFilter getDimMapFilter(String dimNumber, String accKey) {
        // Reads the account on the entry grid's current row. It returns an id-in filter of that
        // account's members for the dimension, or null when the row has no account or the account
        // has no mapping for that dimension.
        IDataModel model = getModel();
        int index = model.getEntryCurrentRowIndex(CTL_ENTRYENTITY);
        DynamicObject acct = (DynamicObject)model.getValue(accKey, index);

        if (acct != null) {
            long accId = acct.getLong(ID);
            Map<String, Set<Long>> map = AccountMemberUtil.getAccountDimValMapWithCache(accId, this.getModelId(), getPageCache());
            Collection<Long> ids = map.get(dimNumber);
            if (ids != null) {
                return new QFilter(ID, QCP.in, ids);
            }
        }
        return null;
    }

    /**
     * 添加行时实体的默认值
     */
    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        IDataModel model = this.getModel();
        DynamicObject modelDyn = (DynamicObject)model.getValue("model");
        // Defaults are written only when the header model is set, the rows are not the result of a
        // CopyEntryRow, and the rows belong to the rule grid. Scenario and effective-period rows
        // are excluded because they are built from dialog results.
        if(  modelDyn != null && !this.isCopy  && !SCENARIOS.equals(e.getEntryProp().getName())  && !ctr_effective.equals(e.getEntryProp().getName())){
            // The cached map keys are field names and its values are id strings, converted to Long
            // here. Only dimensions that found a default member get a value.
            Map<String, String> dimDefaultId = geneDimDefaultId(modelDyn);
            RowDataEntity[] rowDataEntities = e.getRowDataEntities();
            for (RowDataEntity rowData : rowDataEntities) {
                // The combos are rebuilt once for each added row.
                this.initComboItems();
                for (Map.Entry<String, String> entry : dimDefaultId.entrySet()) {
                    model.setValue(entry.getKey(), Long.valueOf(entry.getValue()), rowData.getRowIndex());
                }
            }
        }
        // Cleared after every add, so only the add that follows a CopyEntryRow operation skips the
        // defaults.
        this.isCopy = false;
    }
    @Override
    public void afterCopyData(EventObject e) {
        super.afterCopyData(e);
        IDataModel model = this.getModel();
        //复制时同步修改名称
        String name = model.getDataEntity(true).getString(NAME);
        model.setValue(NAME, name + "copy");
    }

    public void afterLoadData(EventObject e) {
        IDataModel model = this.getModel();
        String status = (String)model.getValue("billstatus");
        this.initComboItems();
        // A loaded bill that has a process only mirrors it into the combo. setDataChanged(false)
        // keeps that write from marking the bill as modified.
        Object object = this.getModel().getValue("process");
        DynamicObject process;
        char index;
        if (object != null) {
            index = InvProcessEnum.getIndex(((DynamicObject)object).getString("number"));
            getModel().setValue("cb_process", index);
            getModel().setDataChanged(false);
        } else {
            // A bill without a process gets ERAdj when adjustment is on, and EOE or EJE otherwise.
            // In this path the data-changed flag is left as the writes set it.
            boolean isGenerate = (boolean)getModel().getValue("adjustment");
            if (isGenerate) {
                process = getProcess(this.getModelId(), new String[]{"ERAdj"});
            } else {
                process = getProcess(this.getModelId(), new String[]{"EOE", "EJE"});
            }
            // If neither process exists for the model, the process is left unset.
            if (process != null) {
                index = InvProcessEnum.getIndex(process.getString("number"));
                getModel().setValue("cb_process", index);
                getModel().setValue("process", process.getLong("id"));
            }
        }
        //历史数据兼容：已审核单据缺少自定义维度值时，填充默认成员并保存
        if("C".equals(status)){
            int entryRowCount = model.getEntryRowCount(CTL_ENTRYENTITY);
            boolean modify = false;
            Map<String, String> dimDefaultId = null;
            DynamicObject modelDyn = (DynamicObject)model.getValue("model");
            if(entryRowCount >0){
                // Slots are checked in order from 1 to 6, and the loop stops at the first slot
                // with no dimension. A filled slot after such a gap is not checked.
                Map<String, String> dimKeys = getDimKeyCache();
                for(int i=1;i<=6;i++){
                    String value = dimKeys.get("userdefine" + i);
                    if (!StringUtils.isNotEmpty(value)) {
                        break;
                    }
                    // Only row 0 is tested. When it is empty, the default member is written into
                    // that column on every row, including rows that already hold a value.
                    if(model.getValue("userdefine" + i, 0) == null){
                        for(int j=0;j<entryRowCount;j++){
                            // Defaults are computed lazily, at most once per load.
                            if(dimDefaultId == null){
                                dimDefaultId = geneDimDefaultId(modelDyn);
                            }
                            if(Objects.nonNull(dimDefaultId.get("userdefine" + i))) {
                                model.setValue("userdefine" + i, Long.valueOf(dimDefaultId.get("userdefine" + i)), j);
                                modify = true;
                            }
                        }
                    }
                }
            }
            if(modify){
                // The repaired entity is saved directly through the service, not through the
                // form's save operation, so the save-related handlers in this plugin do not run.
                SaveServiceHelper.save(new DynamicObject[]{model.getDataEntity(true)});
            }
        }

    }

    /**
     * 根据模型获取各维度分组的默认成员（None）
     * @param modelDyn  模型
     * @return  各维度分组默认成员id
     */
    private Map<String, String> geneDimDefaultId(DynamicObject modelDyn){
        Map<String, String> dimDefaultId;
        // Computed once per page and stored serialized under CACHE_DEFAULT_DIM. Later calls,
        // including those from afterAddRow and afterLoadData, read the cached map even if the
        // model field has changed since.
        String defaultCache = this.getPageCache().get(CACHE_DEFAULT_DIM);
        if (StringUtils.isEmpty(defaultCache)) {
            boolean isspptdatasort = modelDyn.getBoolean("isspptdatasort");
            boolean isspptmultrule = modelDyn.getBoolean("isspptmultrule");
            dimDefaultId = new HashMap<>();
            Long modelId = modelDyn.getLong(ID);
            QFilter modelFilter = QFilter.of("model = ?", modelId);
            //数据源默认值
            if (isspptdatasort) {
                // The data-source default is the leaf member numbered "Actual" in the model; it is
                // set only when the model supports data sources.
                QFilter numberFilter = QFilter.of("number = ?", "Actual");
                numberFilter.and("isleaf", QCP.equals, "1");
                DynamicObject queryOne = QueryServiceHelper.queryOne(SysDimensionEnum.DataSort.getMemberTreemodel(), ID,
                        numberFilter.and(modelFilter).toArray());
                if (queryOne != null) {
                    dimDefaultId.put(CTL_DATASORT, queryOne.getString(ID));
                }
            }
            //多GAP准则默认值
            if (isspptmultrule) {
                // The multi-GAAP default is the leaf member numbered "PRCGAAP"; it is set only
                // when the model supports multiple rules.
                QFilter numberFilter = QFilter.of("number = ?", "PRCGAAP");
                numberFilter.and("isleaf", QCP.equals, "1");
                DynamicObject queryOne = QueryServiceHelper.queryOne(SysDimensionEnum.MultiGAAP.getMemberTreemodel(), ID,
                        numberFilter.and(modelFilter).toArray());
                if (queryOne != null) {
                    dimDefaultId.put(CTL_MULTIGAAP, queryOne.getString(ID));
                }
            }
            //我的公司默认值
            DynamicObject mcBaseMember = QueryServiceHelper.queryOne(SysDimensionEnum.MyCompany.getMemberTreemodel(), ID,
                    new QFilter[]{new QFilter(NUMBER, QCP.equals, "MCNone").and("model",QCP.equals,modelId)});
            if (mcBaseMember != null) {
                dimDefaultId.put(MYCOMPANY, mcBaseMember.getString(ID));
            }
            //内部单位默认值
            DynamicObject icBaseMember = QueryServiceHelper.queryOne(SysDimensionEnum.InternalCompany.getMemberTreemodel(), ID,
                    new QFilter[]{new QFilter(NUMBER, QCP.equals, "ICNone").and("model",QCP.equals,modelId)});
            if (icBaseMember != null) {
                dimDefaultId.put(INTERCOMPANY, icBaseMember.getString(ID));
            }
            //自定义默认值
            String cacheDim = this.getPageCache().get(CACHE_DIM);
            Map<String, String> dimKeys = ObjectSerialUtil.deSerializedBytes(cacheDim);
            for (int i = 1; i <= 6; i++) {
                String value = dimKeys.get("userdefine" + i);
                if (!StringUtils.isNotEmpty(value)){
                    break;
                }
                // The custom default is the leaf member numbered with the dimension number plus
                // "None"; for example, a dimension numbered "X" yields "XNone". Like
                // afterLoadData, the loop stops at the first empty slot.
                QFilter numberFilter = QFilter.of("number = ?", value+"None");
                numberFilter.and("isleaf", QCP.equals, "1");
                DynamicObject queryOne = QueryServiceHelper.queryOne("bcm_userdefinedmembertree", ID,
                        numberFilter.and(modelFilter).toArray());
                if (queryOne != null) {
                    dimDefaultId.put("userdefine" + i, queryOne.getString(ID));
                }
            }
            this.getPageCache().put(CACHE_DEFAULT_DIM, toByteSerialized(dimDefaultId));
        } else {
            dimDefaultId = deSerializedBytes(defaultCache);
        }
        return dimDefaultId;
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        String f7Key = e.getKey();
        String cacheDim = this.getPageCache().get(CACHE_DIM);

        // No control is supplied until getDimKeyCache has written CACHE_DIM. Keys without a
        // registered picker type leave the event untouched.
        if(!StringUtils.isEmpty(cacheDim)) {
            Map<String, String> dimKeys = ObjectSerialUtil.deSerializedBytes(cacheDim);
            // pagekey is the dimension number for the field, such as "datasort" for the datasource
            // column or the custom dimension number for a userdefine slot.
            String pagekey = dimKeys.get(f7Key);
            if (getDimKeysFromCache().containsKey(f7Key)) {
                SingleF7TypeEnum type = getDimKeysFromCache().get(f7Key);
                // A control built once is stored in cacheControls and reused for the same key.
                Control ctrl = this.cacheControls.get(f7Key);
                if (ctrl != null) {
                    e.setControl(ctrl);
                } else {
                    // The before-select callback hands over to the inherited single-member
                    // handler, built for all registered keys, and the picker displays member
                    // names.
                    BasedataEditSingleMemberF7 f7 = SingleMemberF7Util.getBasedataEditSingleMemberF7(this.getView(), this.getModel(),
                            this.getModelId(), pagekey, f7Key, ev -> {
                                this.getSingleMemberF7Handle(Lists.newArrayList(getDimKeysFromCache().keySet())).beforeSingleMemberF7Select(ev);
                            }, false, type);
                    f7.setDisplayProp("name");

                    Map<String, Object> customData = f7.getCustomData();
                    if (customData == null) {
                        customData =  new HashMap<>();
                        f7.setCustomData(customData);
                    }
                    // isContainShare is set to false in the control's custom data, creating that
                    // map first when the control has none.
                    customData.put("isContainShare",false);
                    e.setControl(f7);
                    this.cacheControls.put(f7Key, f7);
                }
            }
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // model and templateCatalog come from the caller's custom parameters, as itemClick sets
        // them for bar_new. Without a model the new bill is left without defaults.
        Long modelId = (Long)formShowParameter.getCustomParam("model");
        Object templateCatalog = formShowParameter.getCustomParam("templateCatalog");
        if (modelId == null) {
            return;
        }
        IDataModel iDataModel = this.getModel();
        iDataModel.setValue("model", modelId);
        iDataModel.setValue("templatecatalog", templateCatalog);
        this.initComboItems();
        // Fills process and the combo with the EOE or EJE default when the model has one.
        setDefaultProcess(modelId);
    }

    private List<Map<String, Object>> cvtDyToList(DynamicObjectCollection dynamicObjects) {//结果集合
        // Produces the same id, scope and isexcept map shape that closedCallBack caches for the
        // scenario dialog, so the dialog can reopen with the current selection.
        List<Map<String, Object>> selecteditems = new ArrayList<>(16);

        dynamicObjects.forEach(dy -> {
            selecteditems.add(MapInitHelper.ofMap("id", dy.getLong("scenariomeb.id"), "scope", dy.getString("scenarioscope"), "isexcept", dy.getString("isexcept")));
        });
        return selecteditems;
    }
    //获取有效期间信息
    public DynamicObjectCollection getEffectivePeriod(Long templateid){
        // Loads the saved template through the cache and returns its effective-period entries, or
        // null when no template has that id.
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(templateid, "bcm_invelimtemplate");
        if (Objects.nonNull(dynamicObject)) {
            return dynamicObject.getDynamicObjectCollection("effective");
        }
        return null;
    }



    private void initComboItems() {
        // Rebuilds the process combo; the link-creation combo is set up by InvElimTemplateService.
        this.initProcessCombo();
        //逻辑单位生成方式字段设置
        InvElimTemplateService.initLinkCreateTypeCombo(this.getView());
    }

    private void initProcessCombo() {
        ComboEdit ce = (ComboEdit)this.getControl("cb_process");
        List<ComboItem> items = new ArrayList<>(10);
        // The item text is the process number and name separated by a space, and the value is the
        // process index character as a string. For example, number "EOE" gives the text "EOE
        // <name>" and the value getIndex("EOE") as a one-character string, which propertyChanged
        // reads back with charAt(0).
        InvElimTemplateService.getProcessCombo(this.getModelId(), (number, name) -> items.add(new ComboItem(new LocaleString(number + " " + name), InvProcessEnum.getIndex(number) + "")));
        ce.setComboItems(items);
    }
    //有效年期单据F7
    private void openExpiredDateF7(String key) {
        long modelIdl = this.getModelId();
        // A zero model id means no model is set, so only a tip is shown.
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
            // The current period map JSON is passed along so the dialog opens with the existing
            // selection.
            String data = getPageCache().get(ctr_effectivedata);
            if(!StringUtils.isEmpty(data)) {
                formShowParameter.setCustomParam("effective", data);
            }
            // The dialog result returns to closedCallBack under EXPIRED_PERIOD.
            CloseCallBack closeCallBack = new CloseCallBack(this, EXPIRED_PERIOD);
            formShowParameter.setCloseCallBack(closeCallBack);
            this.getView().showForm(formShowParameter);
        }
    }

    /**
     * 新增时选取默认流程（EOE或EJE）
     * @param modelId 体系id
     */
    public String setDefaultProcess(Long modelId) {
        // A single query matches either number, so when both members exist the query result
        // decides which one is used.
        DynamicObject process = getProcess(modelId, new String[]{"EOE", "EJE"});
        if(process !=null){
            char index = InvProcessEnum.getIndex(process.getString("number"));
            getModel().setValue("cb_process", index);
            getModel().setValue("process", process.getLong("id"));
            return process.getString("number");
        }
        // When neither member exists, the fields are left unchanged and "EJE" is returned. The
        // adjustment branch of propertyChanged then turns that value into a combo index.
        return "EJE";
    }

    public DynamicObject getProcess(Long modelId, String... processNumber) {
        // Returns one leaf process member of the model whose number is in the given list, with
        // only id and number loaded, or null when none matches.
        QFBuilder qfBuilder = new QFBuilder("model", QCP.equals, modelId);
        qfBuilder.add("number", "in", processNumber);
        qfBuilder.add("isleaf", QCP.equals, true);
        return QueryServiceHelper.queryOne("bcm_processmembertree",
                "id,number", qfBuilder.toArray());
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Only audit, unaudit and save sources supply an operation key. For any other source the
        // key stays empty and no permission check is made.
        String operateKey = "";
        if (args.getSource() instanceof Audit){
             operateKey = ((Audit)args.getSource()).getOperateKey();
        }else if(args.getSource() instanceof UnAudit){
             operateKey = ((UnAudit)args.getSource()).getOperateKey();
        }else if(args.getSource() instanceof Save){
             operateKey = ((Save)args.getSource()).getOperateKey();
        }
        switch (operateKey) {
            case "audit":
                // checkPerm is called with the toolbar item key matching the operation.
                checkPerm("bar_audit");
                break;
            case "unaudit":
                checkPerm("bar_unaudit");
                break;
            case "save":
                checkPerm("bar_save");
                break;
            default:
        }

        // New and Copy operations receive the model and scenario through setParameters, which
        // cancels them when no model is set.
        if (args.getSource() instanceof New) {
            New event = (New)args.getSource();
            this.setParameters(args, event.getParameter());
        } else if (args.getSource() instanceof Copy) {
            Copy event2 = (Copy)args.getSource();
            this.setParameters(args, event2.getParameter());
        } else if (args.getSource() instanceof Save || args.getSource() instanceof Audit) {
             //去掉问号 设置为有* 提交时有保存操作
            TextEdit scenarioset = this.getView().getControl(SCENARIOSET);
            scenarioset.setMustInput(true);

            //动态改字段为必输，只允许通过动态对象里设置
            MainEntityType mainEntityType = this.getModel().getDataEntityType();
            ((TextProp) mainEntityType.getProperties().get(SCENARIOSET)).setMustInput(true);
        } else if (args.getSource() instanceof CopyEntryRow) {
            // The flag is reset once the copied rows have been added, so later added rows get
            // the defaults again.
            this.isCopy = true;
        }

    }
    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        try {
            // Replaces the form's entity type with a clone of the original; beforeDoOperation
            // later obtains it through getDataEntityType to set the must-input flag. The checked
            // clone exception is rethrown unchecked.
            e.setNewEntityType((MainEntityType)(e.getOriginalEntityType()).clone());
        } catch (CloneNotSupportedException ex) {
            throw new RuntimeException(ex);
        }
    }


    private void setParameters(BeforeDoOperationEventArgs args, Map<String, Object> parameter) {
        // A missing model cancels the operation, yet the scenario is still written into the
        // parameters when present. The scenario is serialized the same way itemClick does it.
        DynamicObject modelId = (DynamicObject)this.getModel().getValue("model");
        DynamicObject scenario = (DynamicObject)this.getModel().getValue("scenario");
        if (modelId == null) {
            args.setCancel(true);
        }

        if (modelId != null) {
            parameter.put("model", modelId.getPkValue());
        }
        if (scenario != null) {
            parameter.put("scenario", toByteSerialized(scenario));
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        // bar_new opens a blank template in a new main tab, carrying the model id, the serialized
        // scenario and the current catalog id. afterCreateNewData and initScenarioSet on the new
        // page read those parameters.
        if ("bar_new".equals(evt.getItemKey())) {
            BillShowParameter billShowParameter = new BillShowParameter();
            billShowParameter.setFormId("bcm_invelimtemplate");
            billShowParameter.setBillStatus(BillOperationStatus.ADDNEW);
            DynamicObject modelId = (DynamicObject)this.getModel().getValue("model");
            DynamicObject scenario = (DynamicObject)this.getModel().getValue("scenario");
            if (modelId == null) {
                this.getView().showErrorNotification(ResManager.loadKDString("体系未设置。", "InvelimTemplatePlugin_6", "fi-bcm-formplugin", new Object[0]));
                return;
            }

            billShowParameter.setCustomParam("model", modelId.getPkValue());
            if(Objects.nonNull(scenario)) {
                billShowParameter.setCustomParam("scenario", toByteSerialized(scenario));
            }
            billShowParameter.setCustomParam("templateCatalog", this.getValue("templateCatalog_id"));
            billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            this.getView().showForm(billShowParameter);
        }

    }

    /**
     * 获取维度动态属性表结构中的属性名对应的PE单据维度编码
     */
    public Map<String, String> getDimKeyCache() {
        // On the first call for a page, the custom dimensions are resolved and the whole map,
        // fixed entries included, is cached under CACHE_DIM. Later calls merge the cached entries
        // into this instance's map.
        String cacheDim = this.getPageCache().get(CACHE_DIM);
        if (StringUtils.isEmpty(cacheDim)) {
            List<String> userDefineds = DimensionServiceHelper.getUserDefineDimensionNumListByModel(getModelId());
            Map<String, String> numMapped = DimensionServiceHelper.getDimensionNumMapped(getModelId());
            Map<String, String> userName =  DimensionServiceHelper.getUserDefineDimensionNumAndNameByModel(getModelId(), false);
            // Example: a custom dimension numbered "X" that the model maps to "dim2" gives
            // userdefine2 = "X" and userdefine2name = its display name.
            for (int i = 1; i <= userDefineds.size(); i++) {
                String userDefinedNumber = userDefineds.get(i - 1);
                dimKeys.put(userdefineMap2Nums.get(numMapped.get(userDefinedNumber)), userDefinedNumber);
                dimKeys.put(userdefineMap2Nums.get(numMapped.get(userDefinedNumber)) + "name", userName.get(userDefinedNumber));
            }
            this.getPageCache().put(CACHE_DIM, ObjectSerialUtil.toByteSerialized(dimKeys));
        } else {
            dimKeys.putAll(ObjectSerialUtil.deSerializedBytes(cacheDim));
        }
        // The instance map itself is returned, so callers share it.
        return dimKeys;
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        DynamicObject modelDyn = (DynamicObject)this.getModel().getValue("model");
        this.initComboItems();
        EntryGrid grid = (EntryGrid)this.getControl(CTL_ENTRYENTITY);

        Map<String,String> dimKeyCache = getDimKeyCache();
        // Custom columns in use get the dimension name as their header and become required; unused
        // custom columns are hidden.
        for (int i=1;i<=6;i++){
            String userDefinedIndex = "userdefine" + i;
            String userDefinedNumber =dimKeyCache.get(userDefinedIndex);
            if (StringUtils.isNotEmpty(userDefinedNumber)){
                String userDefinedName = dimKeyCache.get(userDefinedIndex + "name");
                grid.setColumnProperty(userDefinedIndex, "header", new LocaleString(userDefinedName));
                grid.setMustInput(userDefinedIndex, true);
                getView().setVisible(true, userDefinedIndex);
            }else{
                getView().setVisible(false, userDefinedIndex);
            }
        }
        
        // The data-source and multi-GAAP columns are shown and required only when the model
        // supports them. The my-company column follows whether the model has that dimension.
        boolean isspptdatasort = modelDyn.getBoolean("isspptdatasort");
        this.getView().setVisible(isspptdatasort, new String[]{CTL_DATASORT});
        grid.setMustInput(CTL_DATASORT, isspptdatasort);
        boolean isspptmultrule = modelDyn.getBoolean("isspptmultrule");
        this.getView().setVisible(isspptmultrule, new String[]{CTL_MULTIGAAP});
        grid.setMustInput(CTL_MULTIGAAP, isspptmultrule);

        boolean existsMyCompanyDim = DimensionServiceHelper.existsMyCompanyDim(modelDyn.getLong(ID));
        this.getView().setVisible(existsMyCompanyDim, MYCOMPANY);
        grid.setMustInput(MYCOMPANY, existsMyCompanyDim);

        Object bpObj = this.getModel().getValue("process");
        // Mirrors the stored process into the combo; unlike afterLoadData, this path does not
        // reset the data-changed flag.
        if (bpObj != null) {
            String number = ((DynamicObject)this.getModel().getValue("process")).getString("number");
            getModel().setValue("cb_process", InvProcessEnum.getIndex(number));
        }
        initScenarioSet();
        initShowEffective();
    }

    private void initScenarioSet() {
        DynamicObjectCollection dynamicObjects = getModel().getEntryEntity(SCENARIOS);
        List<Map<String, Object>> selecteditems = new ArrayList<>(16);//结果集合
        if (CollectionUtils.isNotEmpty(dynamicObjects)) {
            //user修改不经PE保存未持久化到数据库的数据，优先主实体分录数据
            setScenarioset(dynamicObjects);
        } else {

            //复制不能复制分录，但是可以有剧成员自定义参数，还是需要进行设置
            Object scenarioStr = this.getView().getFormShowParameter().getCustomParam("scenario");
            // When the form was opened with a scenario parameter and there are no scenario rows,
            // one entry row is created for that scenario with scope "10" and exception flag "0".
            // The display text and the cached selection are built from the same values.
            if (Objects.nonNull(scenarioStr)) {
                DynamicObject scenario = deSerializedBytes(String.valueOf(scenarioStr));
                long id = scenario.getLong(ID);

                getModel().deleteEntryData(SCENARIOS);
                getModel().batchCreateNewEntryRow(SCENARIOS, 1);
                DynamicObject dynamicObject = getModel().getEntryRowEntity(SCENARIOS,0);
                dynamicObject.set("scenariomeb_id",id);
                dynamicObject.set("scenarioscope","10");
                dynamicObject.set("isexcept","0");
                selecteditems.add(MapInitHelper.ofMap("id", id, "scope", "10", "isexcept", "0"));
                getModel().setValue(SCENARIOSET, PaperTemplateSceneSettingHelper.formateDisplay(scenario.getString(NUMBER), scenario.getString(NAME), "10", "0"));
                this.getPageCache().put(SCENARIOSET, toByteSerialized(selecteditems));
                getModel().updateCache();
            }
        }
    }

    private void initShowEffective() {
        DynamicObjectCollection effectives = getModel().getEntryEntity(ctr_effective);
        if(CollectionUtils.isNotEmpty(effectives)) {
            // Rows are grouped by apply type, year number and year scope joined with "#", and the
            // TreeMap orders the groups by that key.
            Map<String, List<DynamicObject>> eMap = effectives.stream()
                    .collect(Collectors.groupingBy(this::groupBySeq));
            TreeMap<String, List<DynamicObject>> treeMap = new TreeMap<>(eMap);
            Map<String, Set<Long>> effectivedata = new TreeMap<>();
            StringJoiner effectivedataStr = new StringJoiner(";");
            for (Map.Entry<String, List<DynamicObject>> effectiveEntry : treeMap.entrySet()) {
                StringBuilder str = new StringBuilder();
                List<DynamicObject> es = effectiveEntry.getValue();
                // Period ids are collected per group, skipping rows without a period or with id 0.
                // An empty set stands for all periods.
                Set<Long> periodIds = es.stream().filter(ef -> null != ef.getDynamicObject("effectiveperiod") && 0L != ef.getDynamicObject("effectiveperiod").getLong(ID))
                        .map(e -> e.getDynamicObject("effectiveperiod").getLong(ID)).collect(Collectors.toSet());
                DynamicObject effective = es.get(0);
                // The cache key joins the group key, the year id (or "null"), the apply type and
                // the year scope with "@", the layout that dealEffectiveBeforeSave splits again.
                // For example, group "1#Y1#0" with year id 5 gives "1#Y1#0@5@1@0".
                effectivedata.put(effectiveEntry.getKey() + "@" + Optional.ofNullable(effective.getDynamicObject("effectiveyear")).map(year -> year.getString(ID)).orElse("null") + "@" + effective.getString("applytype") + "@" + effective.getString("yearscope"), periodIds);
                // Each group's text is the apply or exception label, the year name, the year-scope
                // name, and then either each row's period name or the all-periods label. Groups
                // are joined with ";".
                str.append("1".equals(effective.getString("applytype")) ? ResManager.loadKDString("适用", "TemplateModel_01", "fi-bcm-business",
                        new Object[0]) : ResManager.loadKDString("例外", "TemplateModel_02", "fi-bcm-business",
                        new Object[0]));
                str.append(Optional.ofNullable(effective.getDynamicObject("effectiveyear")).map(year -> year.getString(NAME)).orElse(""));
                str.append(YearScopeEnum.getEnumByType(effective.getString("yearscope")).getName());
                if(!periodIds.isEmpty()) {
                    for (DynamicObject esp : es) {
                        DynamicObject effectiveperiod = esp.getDynamicObject("effectiveperiod");
                        str.append(effectiveperiod.getString(NAME));
                    }
                }else {
                    str.append(ResManager.loadKDString("所有期间", "TemplateModel_03", "fi-bcm-business", new Object[0]));
                }
                effectivedataStr.add(str.toString());
            }


            if (StringUtils.isNotEmpty(effectivedataStr.toString())) {
                // setDataChanged(false) keeps the rendering of stored periods from marking the
                // bill as modified.
                getPageCache().put(ctr_effectivedata, JSON.toJSONString(effectivedata));
                getModel().setValue(ctr_effectivetext, effectivedataStr.toString());
                getModel().setDataChanged(false);
            }
        }
    }

    private String groupBySeq(DynamicObject o) {
        // A missing value becomes the text "null" inside the key.
        return String.join("#", o.getString("applytype"), o.getString("effectiveyear.number"), o.getString("yearscope"));
    }

    private void setScenarioset(DynamicObjectCollection dynamicObjects) {
        // Fills the scenario cache and display text from the saved rows, without marking the bill
        // as modified.
        List<Map<String, Object>> selecteditems = cvtDyToList(dynamicObjects);
        this.getPageCache().put(SCENARIOSET, toByteSerialized(selecteditems));
        String stringJoiner = cvtMutiScenarioStr(dynamicObjects);
        getModel().setValue(SCENARIOSET, stringJoiner);
        getModel().setDataChanged(false);
    }

    private Object getBillStatus() {
        // Reads the status stored in the database, not the value on the form. A bill that has not
        // been saved (id 0) or is not found yields null.
        long id = getModel().getDataEntity().getLong(ID);
        if (0L != id) {
            DynamicObject d = QueryServiceHelper.queryOne("bcm_invelimtemplate", "billstatus", new QFilter(ID, QCP.equals, id).toArray());
            if (d != null) {
                return d.get("billstatus");
            }
        }
        return null;
    }

    @Override
    public void click(EventObject evt) {
        Control source = (Control)evt.getSource();
        String key = source.getKey();
        // The two rule fields open the formula dialog, description opens a large text editor, and
        // the scenario set opens the scenario dialog. The effective-text check at the end runs
        // independently of these branches.
        if (!CTL_RULEEXPR.equals(key) && !CTL_RULEEXPRDEPT.equals(key)) {
            if (CTL_DESCRIPTION.equals(key)) {

                // Nothing opens unless a grid row is selected, and only the first selected row is
                // used.
                int[] selectRows = ((EntryGrid)this.getView().getControl(CTL_ENTRYENTITY)).getSelectRows();
                if (selectRows.length < 1) {
                    return;
                }

                FormShowParameter formShowParameter = new FormShowParameter();
                formShowParameter.setFormId("bcm_largertextedit");
                formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
                int selectRow = selectRows[0];
                formShowParameter.setCustomParam("textareafield", this.getModel().getValue(CTL_DESCRIPTION, selectRow));

                //查询是否已审核 若已审核 只能查看 不能进行保存操作
                Object billstatus = getBillStatus();
                // A bill whose stored status is audited opens the editor locked.
                if(billstatus != null && BillStatus.C.name().equals(billstatus)){
                    formShowParameter.setCustomParam("lock", Boolean.TRUE);
                }

                formShowParameter.setCloseCallBack(new CloseCallBack(this, key));
                this.getView().showForm(formShowParameter);

            } else if (SCENARIOSET.equals(key)) {

                FormShowParameter formShowParameter = new FormShowParameter();
                formShowParameter.setFormId("bcm_templatemutiscenceset");
                formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
                formShowParameter.setCustomParam("model", this.getModelId());//体系
                // The cached selection is handed over so the dialog opens with the current
                // scenarios.
                formShowParameter.setCustomParam("selecteditems", this.getPageCache().get(SCENARIOSET));
                formShowParameter.setCloseCallBack(new CloseCallBack(this, key));
                this.getView().showForm(formShowParameter);

            }

        } else {
            int[] selectRows = ((EntryGrid)this.getView().getControl(CTL_ENTRYENTITY)).getSelectRows();
            if (selectRows.length < 1) {
                return;
            }
            int selectRow = selectRows[0];
            String ruleFormula = (String)this.getModel().getValue(CTL_RULEEXPR, selectRow);
            // Both rule fields share a single ruleexprsource column per row.
            String ruleFormulasource = (String)this.getModel().getValue("ruleexprsource", selectRow);
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setFormId("bcm_invchangeformula");
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            formShowParameter.setCustomParam("KEY_MODEL_ID", this.getModelId());
            Object billstatus = getBillStatus();
            // Any stored status is passed to the dialog as enable.
            if (billstatus != null) {
                formShowParameter.setCustomParam("enable", billstatus);
            }
            //当前字段为空时不回显原公式
            if (StringUtils.isEmpty((String)this.getModel().getValue(key, selectRow))) {
                formShowParameter.setCustomParam("formula", null);
            } else {
                formShowParameter.setCustomParam("formula", ruleFormulasource);
            }
            //参股比例类型
            formShowParameter.setCustomParam("sharescaletype",this.getModel().getDataEntity().getString("invrelatype"));
            // The callback action id is the clicked key, which closedCallBack uses to decide which
            // field to fill.
            formShowParameter.setCloseCallBack(new CloseCallBack(this, key));

            this.getView().showForm(formShowParameter);
        }

        if(ctr_effectivetext.equals(key)){
            openExpiredDateF7(ctr_effectivetext);
        }

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        String actionId = e.getActionId();
        // The first branch takes every action other than the rule and description fields, and also
        // those fields when the dialog returned nothing. In that second case neither inner test
        // matches, so nothing happens.
        if(!CTL_RULEEXPR.equals(actionId) && !CTL_RULEEXPRDEPT.equals(actionId)&&!CTL_DESCRIPTION.equals(actionId)  || e.getReturnData() == null ){
            if (SCENARIOSET.equals(actionId)){//适用剧成员

                // The scenario dialog returns a serialized map holding a display name and the
                // selected items. The entry rows are rebuilt from scratch.
                Map<String,Object> returnData = deSerializedBytes((String) e.getReturnData());
                if (Objects.nonNull(returnData)) {
                    String name = (String)returnData.get("name");
                    List<Map<String, Object>> items = (List)returnData.get("items");
                    getModel().deleteEntryData(SCENARIOS);
                    //如果为空，直接置为null返回
                    if (CollectionUtil.isEmpty(items)){
                        getModel().setValue(SCENARIOSET, (Object)null);
                        this.getPageCache().remove(SCENARIOSET);
                        this.getView().updateView(SCENARIOSET);
                        return;
                    }
                    // One entry row is created per item, in order, each with member id, scope and
                    // exception flag. The items list is cached in the same shape that cvtDyToList
                    // produces.
                    getModel().batchCreateNewEntryRow(SCENARIOS, items.size());
                    AtomicInteger row = new AtomicInteger(0);
                    items.forEach(item -> {
                        DynamicObject dynamicObject = getModel().getEntryRowEntity(SCENARIOS,row.get());
                        dynamicObject.set("scenariomeb_id",(Long) item.get(ID));
                        dynamicObject.set("scenarioscope",(String) item.get("scope"));
                        dynamicObject.set("isexcept",(String) item.get("isexcept"));
                        row.getAndIncrement();
                    });
                    getModel().setValue(SCENARIOSET, name);
                    this.getPageCache().put(SCENARIOSET, toByteSerialized(items));

                }
            }else if(EXPIRED_PERIOD.equals(actionId) && Objects.nonNull(e.getReturnData())){
                // The result is a serialized JSON string with "text" and "effective" keys. The
                // text and a fresh set of period rows replace the old ones.
                String data = deSerializedBytes(String.valueOf(e.getReturnData()));
                JSONObject obj = JSON.parseObject(data);

                getModel().setValue(ctr_effectivetext, obj.get("text"));
                getModel().deleteEntryData(ctr_effective);
                if(StringUtils.isNotEmpty(obj.getString(ctr_effective))) {
                    Map<String, Set<Long>> effective = JSON.parseObject(obj.getString(ctr_effective), new TypeReference<Map<String, Set<Long>>>() {
                    });
                    // An empty map clears the cache. When the effective string itself is empty,
                    // the cache is kept even though the rows are already deleted.
                    if(effective == null || effective.size() == 0) {
                        getPageCache().remove(ctr_effectivedata);
                    }else {
                        getPageCache().put(ctr_effectivedata, JSON.toJSONString(effective));
                        dealEffectiveBeforeSave(effective);
                    }
                }
            }

        } else {
            int[] selectRows = ((EntryGrid)this.getView().getControl(CTL_ENTRYENTITY)).getSelectRows();
            if (selectRows.length < 1) {
                return;
            }
            int selectRow = selectRows[0];
            // Results for the rule and description fields go to the first selected row.
            Map<String, String> returnData = (HashMap)e.getReturnData();


            if(CTL_DESCRIPTION.equals(actionId)){
                this.getModel().setValue(CTL_DESCRIPTION, returnData.getOrDefault("textareafield", ""), selectRow);
                return;
            }
            // Writing one rule field clears the other, so a row holds its formula name in only one
            // of ruleexpr and ruleexprdept, with the formula source in ruleexprsource.
            this.getModel().setValue("ruleexprsource", returnData.get("formula"), selectRow);
            this.getModel().setValue(actionId, returnData.get("name"), selectRow);
            if (CTL_RULEEXPR.equals(actionId)) {
                this.getModel().setValue(CTL_RULEEXPRDEPT, "", selectRow);
            } else {
                this.getModel().setValue(CTL_RULEEXPR, "", selectRow);
            }
        }

    }

    private void dealEffectiveBeforeSave(Map<String, Set<Long>> effective) {
        // Copies the entries into a TreeMap so rows are written in key order.
        Map<String, Set<Long>> effectiveMap = new TreeMap<>();
        AtomicInteger lineCount = new AtomicInteger();
        effective.forEach((key, value) -> {
            Set<Long> set = new HashSet<>(value);
            effectiveMap.put(key,  set);
            // Each period needs one row, and a key with no periods needs one row; for example,
            // {k1: {p1, p2}, k2: {}} needs three rows.
            lineCount.addAndGet(value.size() == 0 ? 1 : value.size());
        });

        Set<String> yearIds = new HashSet<>();
        // The second "@" part is the year id or "null". The real ids are loaded in one query.
        effectiveMap.keySet().forEach(k -> yearIds.add(k.split("@")[1]));
        Map<Object, DynamicObject> years = new HashMap<>();
        yearIds.remove("null");
        if(yearIds.size() > 0) {
            years =  BusinessDataServiceHelper.loadFromCache("bcm_fymembertree", "name, number",
                    new QFBuilder(ID, "in", LongUtil.toLongList(yearIds)).toArray());
        }
        // All rows are created first and then filled by index in the loop below.
        getModel().batchCreateNewEntryRow(ctr_effective, lineCount.get());
        int row = 0;
        for (Map.Entry<String, Set<Long>> entry : effectiveMap.entrySet()) {
            String[] split = entry.getKey().split("@");
            Set<Long> periodIds = entry.getValue();
            if (periodIds.size() > 0) {
                Collection<DynamicObject> periodDys = BusinessDataServiceHelper.loadFromCache("bcm_periodmembertree", "id, name, number",
                        new QFBuilder(ID, "in", periodIds).toArray(), "number")
                        .values();
                // Each loaded period gets its own row carrying the key's seq, year, apply type and
                // year scope. A key without periods gets one row with no period.
                for (DynamicObject p : periodDys) {
                    DynamicObject rowObj = getModel().getEntryRowEntity(ctr_effective, row);
                    rowObj.set("seq", split[0]);
                    rowObj.set("effectiveyear", split[1].equals("null") ? null : years.get(Long.valueOf(split[1])));
                    rowObj.set("applytype", split[2]);
                    rowObj.set("yearscope", split[3]);
                    rowObj.set("effectiveperiod", p);
                    row++;
                }
                periodDys.clear();
            } else {
                DynamicObject rowObj = getModel().getEntryRowEntity(ctr_effective, row);
                rowObj.set("seq", split[0]);
                rowObj.set("effectiveyear", split[1].equals("null") ? null : years.get(Long.valueOf(split[1])));
                rowObj.set("applytype", split[2]);
                rowObj.set("yearscope", split[3]);
                row++;
            }
        }
    }

    /**
     * 将返回的剧成员做一份渲染处理
     */
    private String cvtMutiScenarioStr(DynamicObjectCollection returnData){
        // Joins the rendered scenarios with ";", and returns empty text when there are none.
        if (CollectionUtil.isEmpty(returnData)){
           return "";
        }
        StringJoiner stringJoiner = new StringJoiner(";");
        returnData.forEach(data -> {
            String number = data.getString("scenariomeb.number");
            String name = data.getString("scenariomeb.name");// 剧成员名稱
            String isexcept = data.getString("isexcept");//是否例外
            String scope = data.getString("scenarioscope"); // 剧成员范围
            stringJoiner.add(PaperTemplateSceneSettingHelper.formateDisplay(number,name,scope,isexcept));
        });
        return stringJoiner.toString();
    }


    /**
     * 保存、删除、审核、反审核单据后写日志
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
       if ("save".equals(afterDoOperationEventArgs.getOperateKey())&& afterDoOperationEventArgs.getOperationResult().isSuccess()){
           // Only the first saved id is used.
           Object pkid = afterDoOperationEventArgs.getOperationResult().getSuccessPkIds().get(0);
           // Investment relations that point to this template but have a relation type different
           // from the bill's are unlinked by setting their template to 0, then saved.
           Map<Object, DynamicObject> invrelations = BusinessDataServiceHelper.loadFromCache("bcm_invrelation",
                   "invelimtemplate",
                   new QFilter("invelimtemplate.id", QCP.equals, pkid).and("invrelatype", QCP.not_equals, getValue("invrelatype")).toArray());
           invrelations.forEach((id,invrelation)->{
               invrelation.set("invelimtemplate", 0L);
           });
           SaveServiceHelper.save(invrelations.values().toArray(new DynamicObject[0]));
           // 复制新增，设置新纪录的模版目录为复制源的目录
           BillShowParameter billShowParameter = (BillShowParameter) this.getView().getFormShowParameter();
           // Runs only when the form was opened with a primary key. With the same id, a template
           // that has no catalog gets the model's "root" catalog and is saved again. With a
           // different id, the saved record takes the catalog of the record the form was opened
           // with.
           if(!Objects.isNull(billShowParameter) && !Objects.isNull(billShowParameter.getPkId())) {
               DynamicObject dataEntityAfter = BusinessDataServiceHelper.loadSingle(pkid, "bcm_invelimtemplate");
               // 新增逻辑
               if(billShowParameter.getPkId().equals(pkid)) {
                   if(dataEntityAfter.get("templatecatalog") == null || StringUtils.isEmpty(dataEntityAfter.get("templatecatalog").toString())) {
                       QFBuilder qf = new QFBuilder();
                       qf.add(new QFilter("number", QCP.equals, "root"));
                       qf.add(new QFilter("model", QCP.equals, dataEntityAfter.getLong("model.id")));
                       DynamicObject temp = BusinessDataServiceHelper.loadSingle("bcm_invtemplatecatalog", "id", qf.toArray());
                       dataEntityAfter.set("templatecatalog", temp.getLong(ID));
                       SaveServiceHelper.save(new DynamicObject[]{dataEntityAfter});
                   }
               }
               // 复制保存逻辑
               else {
                   DynamicObject dataEntitySource = BusinessDataServiceHelper.loadSingle(billShowParameter.getPkId(), "bcm_invelimtemplate");
                   dataEntityAfter.set("templatecatalog", dataEntitySource.getDynamicObject("templatecatalog"));
                   SaveServiceHelper.save(new DynamicObject[]{dataEntityAfter});
               }
           }
           // The save log uses the save label, bill number, name and success label.
           writeOperationLog(getOperationSave(), getModel().getValue(BILLNO).toString(), getModel().getValue(NAME).toString(), getOperationStstusSuccess());
       }else if("delete".equals(afterDoOperationEventArgs.getOperateKey())){
           if (afterDoOperationEventArgs.getOperationResult().isSuccess()) {
               writeOperationLog(getOperationDelete(), getModel().getValue(BILLNO).toString(), getModel().getValue(NAME).toString(), getOperationStstusSuccess());
           } else {
               writeOperationLog(getOperationDelete(), getModel().getValue(BILLNO).toString(), getModel().getValue(NAME).toString(), getOperationStstusFail());
           }
       } else if("audit".equals(afterDoOperationEventArgs.getOperateKey())){
            // Audit and unaudit are logged through writeLogs with the enable or disable operation
            // name.
            writeLogs(afterDoOperationEventArgs.getOperationResult().isSuccess(), OpItemEnum.ENABLE.getName());

       } else if("unaudit".equals(afterDoOperationEventArgs.getOperateKey())){
            writeLogs(afterDoOperationEventArgs.getOperationResult().isSuccess(), OpItemEnum.DISABLE.getName());
       }
    }
    private void writeLogs(boolean status, String opName) {
        String billno = (String) getModel().getValue(BILLNO);
        String name = ((ILocaleString)getModel().getValue(NAME)).getLocaleValue();
        if(status){
            // The log text is the bill number, the localized name, and the operation name followed
            // by the success or fail word. It is written against the model and the template
            // entity.
            String logs = String.format("%s %s %s", billno, name, opName + ResultStatusEnum.SUCCESS.getName());
            OperationLogUtil.writeOperationLog(opName, logs, this.getModelId(), "bcm_invelimtemplate");
        } else {
            String logs = String.format("%s %s %s", billno, name, opName + ResultStatusEnum.FAIL.getName());
            OperationLogUtil.writeOperationLog(opName, logs, this.getModelId(), "bcm_invelimtemplate");
        }
    }
}
