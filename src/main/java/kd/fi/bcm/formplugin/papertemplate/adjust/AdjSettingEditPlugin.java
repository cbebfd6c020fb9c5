/*
 * Backs an edit form for an adjustment setting tied to a paper template, where each entry row
 * holds an account, a debit or credit item and dimension members. On create or bind, the model id
 * and the template id and number are read from the form's custom parameters into the page cache.
 * Then the optional dimension columns are shown or hidden and made mandatory, and the
 * business-type, debit and credit combos are filled from model and template data. F7 pickers get
 * model-scoped filters. Saving comes from a toolbar button or a parent-page message: it validates
 * the data, saves the setting, refreshes the parent list and stamps the template's modifier and
 * time.
 */
package kd.fi.bcm.formplugin.papertemplate.adjust;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.container.Container;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.innertrade.model.IntrField;
import kd.fi.bcm.business.innertrade.model.IntrTplDimScope;
import kd.fi.bcm.business.innertrade.report.IntrTemplateHelper;
import kd.fi.bcm.business.innertrade.report.QueryIntrDataHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.util.BCMNumberRule;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.MessageConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.dimension.SystemVarsEnum;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.database.BasedataEditSingleMemberF7;
import kd.fi.bcm.formplugin.pageinteraction.CommandParam;
import kd.fi.bcm.formplugin.pageinteraction.DynamicPage;
import kd.fi.bcm.formplugin.pageinteraction.SubPage;
import kd.fi.bcm.formplugin.util.AdjustCatalogUtil;
import kd.fi.bcm.formplugin.util.UserSelectUtil;

/**
 * Implements SubPage so a parent page can drive it through dealMsg, and overrides getEntityType so
 * the form works on its own copy of the entity type.
 */
public class AdjSettingEditPlugin extends AbstractBaseFormPlugin implements SubPage, DynamicPage {

    /**
     * Field keys shared by the data model, the entry grid columns and the F7 controls; the same
     * string names the property and the control.
     */
    private static final String ctl_model = "model";
    private static final String ctl_account = "account";
    private static final String ctl_changetype = "changetype";
    private static final String ctl_datasort = "datasort";
    private static final String ctl_multigaap = "multigaap";
    private static final String ctl_entryentity = "entryentity";
    private static final String ctl_mycompany = "mycompany";
    private static final String ctl_audittrail = "audittrail";
    private static final String ctl_entity = "entity";
    private static final String ctl_debit = "debit";
    private static final String ctl_credit = "credit";
    /**
     * Same value as ctl_entryentity; used where the grid control is looked up to read selected
     * rows.
     */
    private static final String CTL_ENTRYENTITY = "entryentity";
    /**
     * Page-cache key under which getDimKeyCache stores its serialized dimension map, so the
     * dimension queries run once per page.
     */
    private static final String CACHE_DIM = "cache_dim";
    private static final String ctl_process = "process";
    /**
     * Used three ways: as a custom parameter name, as a page-cache key and as a model field name.
     * Writing the model field ties the saved setting to its template, which the duplicate-number
     * check relies on.
     */
    private static final String templateid = "templateid";
    private static final String templatenumber = "templatenumber";
    /**
     * Cache key for the "true"/"false" text that initEntryEntity writes and getExistsMycompanyDim
     * reads back.
     */
    private static final String KEY_EXISTSMYCOMPANYDIM = "existsMyCompanyDim";
    /**
     * Only the keys matter (each value equals its key): they choose which fields get a
     * single-member F7 and the adjustment system variables.
     */
    private final Map<String, String> dimKeys = new HashMap<>();



    /**
     * Registers twelve keys: six fixed dimension fields plus dim1 to dim6, the slots that
     * getDimKeyCache maps onto the model's user-defined dimensions.
     */
    public AdjSettingEditPlugin() {
        dimKeys.put(ctl_account, ctl_account);
        dimKeys.put(ctl_process, ctl_process);
        dimKeys.put(ctl_changetype, ctl_changetype);
        dimKeys.put(ctl_audittrail, ctl_audittrail);
        dimKeys.put(ctl_datasort, ctl_datasort);
        dimKeys.put(ctl_multigaap, ctl_multigaap);
        dimKeys.put("dim1", "dim1");
        dimKeys.put("dim2", "dim2");
        dimKeys.put("dim3", "dim3");
        dimKeys.put("dim4", "dim4");
        dimKeys.put("dim5", "dim5");
        dimKeys.put("dim6", "dim6");
    }


    /**
     * Asks for a leaf-only single-member F7 for every key in dimKeys, building the map of key to
     * LEAF before the base class sets the pickers up.
     */
    @Override
    public void initialize() {
        super.initialize();
        Map<String, SingleF7TypeEnum> map = new HashMap<>(16);
        this.asMapF7toType(new ArrayList<>(this.dimKeys.keySet()), SingleF7TypeEnum.LEAF, map);
        this.initSingleMemberF7(map);
    }
    
    /**
     * Only acts when the picker opens as a list (ListShowParameter). It then switches to the
     * bos_listf7 form, orders by longnumber and adds a model filter plus a filter chosen by field
     * key: process, account, audit trail or any key starting with "dim".
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        super.beforeF7Select(beforeF7SelectEvent);
        String f7Key = beforeF7SelectEvent.getProperty().getName();
        // The process picker offers ADJ, CADJ and CCADJ, plus EJE itself when EJE is a leaf.
        // Otherwise it offers every member whose longnumber contains "!EJE!": a longnumber of the
        // form "...!EJE!child" matches, but one that ends in "!EJE" does not.
        if (ctl_process.equals(f7Key)) {
            if (beforeF7SelectEvent.getFormShowParameter() instanceof ListShowParameter) {
                IDNumberTreeNode ejeMember = MemberReader.findProcessMemberByNum(MemberReader.findModelNumberById(getModelId()), "EJE");
                QFilter processNumberQfilter = new QFilter("number", "in", new String[] {"ADJ", "CADJ", "CCADJ"});
                if(ejeMember.isLeaf()){
                    processNumberQfilter.or(new QFilter("number", "=", "EJE"));
                }else{
                    processNumberQfilter.or(new QFilter("longnumber", "like", "%!EJE!%"));
                }
                List<QFilter> qFilters = new ArrayList<>();
                qFilters.add(new QFilter("model", "=", getModelId()));
                qFilters.add(processNumberQfilter);
                // Members in the process member tree that the current user has no permission on
                // are removed. The not-in filter is added only when that set is non-empty.
                Set<Long> noPermissionIds = MemberPermHelper.getNoPermissionIds("bcm_processmembertree", MemberReader.getDimensionIdByNum(getModelId(), DimTypesEnum.PROCESS.getNumber()), getModelId());
                if(noPermissionIds.size()>0){
                    qFilters.add(new QFilter("id", "not in", noPermissionIds));
                }
                ListShowParameter formShowParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
                formShowParameter.setFormId("bos_listf7");
                ListFilterParameter listFilterParameter = formShowParameter.getListFilterParameter();
                listFilterParameter.setOrderBy("longnumber");
                listFilterParameter.getQFilters().addAll(qFilters);
            }
        } else if (ctl_account.equals(f7Key)) {
            if (beforeF7SelectEvent.getFormShowParameter() instanceof ListShowParameter) {
                // Only accounts flagged as offset accounts with a real storage type. The same
                // filter is set again in initBasedataEditSingleMemberF7, so both ways of picking
                // apply it.
                QFilter qfilter = new QFilter("accountpart.isaccountoffset", "=", Boolean.valueOf(true));
                qfilter.and("storagetype", "in", StorageTypeEnum.getRealStorageEnumIndexs());
                List<QFilter> qFilters = new ArrayList<>();
                qFilters.add(new QFilter("model", "=", getModelId()));
                qFilters.add(qfilter);
                ListShowParameter formShowParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
                formShowParameter.setFormId("bos_listf7");
                ListFilterParameter listFilterParameter = formShowParameter.getListFilterParameter();
                listFilterParameter.setOrderBy("longnumber");
                listFilterParameter.getQFilters().addAll(qFilters);
            }
        } else if (ctl_audittrail.equals(f7Key)) {
            if (beforeF7SelectEvent.getFormShowParameter() instanceof ListShowParameter) {
                // Limits audit-trail members to those whose datasource equals "3";
                // initBasedataEditSingleMemberF7 applies the same value.
                QFilter qfilter = new QFilter("datasource", "=","3");
                List<QFilter> qFilters = new ArrayList<>();
                qFilters.add(new QFilter("model", "=", getModelId()));
                qFilters.add(qfilter);
                ListShowParameter formShowParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
                formShowParameter.setFormId("bos_listf7");
                ListFilterParameter listFilterParameter = formShowParameter.getListFilterParameter();
                listFilterParameter.setOrderBy("longnumber");
                listFilterParameter.getQFilters().addAll(qFilters);
            }
        }  else if (f7Key.startsWith("dim")) {
            if (beforeF7SelectEvent.getFormShowParameter() instanceof ListShowParameter) {
                QFilter qfilter = new QFilter("isleaf", "=", Boolean.TRUE);
                qfilter.and("storagetype", "in", StorageTypeEnum.getRealStorageEnumIndexs());
                qfilter.and("dimension.number", "=", getDimKeyCache().get(f7Key));
                List<QFilter> qFilters = new ArrayList<>();
                qFilters.add(new QFilter("model", "=", getModelId()));
                qFilters.add(qfilter);
                ListShowParameter formShowParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
                formShowParameter.setFormId("bos_listf7");
                ListFilterParameter listFilterParameter = formShowParameter.getListFilterParameter();
                listFilterParameter.setOrderBy("longnumber");
                listFilterParameter.getQFilters().addAll(qFilters);
            }
        }
    }



    /**
     * Customizes each single-member F7 by key. Every key in dimKeys gets the adjustment system
     * variables. Account and audit trail get the same filters as beforeF7Select. Dim slots also
     * point at bcm_userdefinedmembertree and take their dimension id and number from the cache
     * entries "<key>id" and "<key>".
     */
    @Override
    protected void initBasedataEditSingleMemberF7(String f7Key, BasedataEditSingleMemberF7 f7) {
        super.initBasedataEditSingleMemberF7(f7Key, f7);
        if (this.dimKeys.containsKey(f7Key)) {
            f7.setSystemVariables(SystemVarsEnum.getAdjustVars());
        }
        if (ctl_account.equals(f7Key)) {
            QFilter qfilter = new QFilter("accountpart.isaccountoffset", "=", Boolean.valueOf(true));
            qfilter.and("storagetype", "in", StorageTypeEnum.getRealStorageEnumIndexs());
            f7.setCustomFilter(qfilter);
        }
        if (ctl_audittrail.equals(f7Key)) {
            f7.setCustomFilter(new QFilter("datasource", "=","3"));
        }
        if(f7Key.startsWith("dim")){
            QFilter qfilter = new QFilter("isleaf", "=", Boolean.TRUE);
            qfilter.and("storagetype", "in", StorageTypeEnum.getRealStorageEnumIndexs());
            qfilter.and("dimension.number", "=", getDimKeyCache().get(f7Key));
            f7.setCustomFilter(qfilter);
            f7.setEntity("bcm_userdefinedmembertree");
            f7.setDimId(LongUtil.toLong(getDimKeyCache().get(f7Key + "id")));
            f7.setDimNumber(getDimKeyCache().get(f7Key));
        }
    }

    /**
     * Attaches this plugin as the before-F7 listener to the account, audit-trail, process and dim1
     * to dim6 controls, and routes toolbar clicks to itemClick.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit account = (BasedataEdit)this.getControl(ctl_account);
        BasedataEdit at = (BasedataEdit)this.getControl(ctl_audittrail);
        BasedataEdit pro = (BasedataEdit)this.getControl(ctl_process);
        BasedataEdit[] base = {account, at, pro};
        for (BasedataEdit bd : base) {
            bd.addBeforeF7SelectListener(this);
        }
        addItemClickListeners("toolbarap");
        for (int i = 1; i <= 6; i++) {
            BasedataEdit bd = this.getControl("dim" + i);
            bd.addBeforeF7SelectListener(this);
        }

        // The adjust-catalog picker is filtered with the raw KEY_MODEL_ID custom parameter, read
        // straight from the form parameters rather than through getModelId.
        AdjustCatalogUtil.setAdjustCatalogFilter(((BasedataEdit) this.getControl("adjustcatalog")),
                getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID"));
    }

    /**
     * Builds a map from each user-defined dimension's mapped field to three entries: number,
     * "<field>name" and "<field>id". For example, a dimension numbered D01, mapped to field dim1,
     * named Product, with id 123 gives dim1→D01, dim1name→Product and dim1id→"123". Each call
     * returns a new HashMap, so callers may change it without touching the cache.
     */
    public Map<String, String> getDimKeyCache() {
        Map<String, String> dimKeyMap = new HashMap<>(16);
        String cacheDim = this.getPageCache().get(CACHE_DIM);
        // 缓存中没有时查询自定义维度，按映射字段缓存其编码、名称和id
        if (StringUtils.isEmpty(cacheDim)) {
            String selectFields = "id,name,number,issysdimension,fieldmapped";
            QFilter[] qfilter = new QFilter[] {new QFilter("model", "=", getModelId())};
            DynamicObjectCollection userDefines = QueryServiceHelper.query("bcm_dimension", selectFields, qfilter, "dseq");
            // Indexes the model's dimensions by number; Collectors.toMap throws
            // IllegalStateException if two rows share a number, so numbers are expected to be
            // unique within a model.
            Map<String, DynamicObject> dynamicObjectMap = userDefines.stream().collect(Collectors.toMap(e -> e.getString("number"), e -> e));
            List<String> userDefineds = DimensionServiceHelper.getUserDefineDimensionNumListByModel(getModelId());
            Map<String, String> numMapped = DimensionServiceHelper.getDimensionNumMapped(getModelId());
            Map<String, String> userName = DimensionServiceHelper.getUserDefineDimensionNumAndNameByModel(getModelId(), false);
            for (int i = 1; i <= userDefineds.size(); i++) {
                String userDefinedNumber = userDefineds.get(i - 1);
                dimKeyMap.put(numMapped.get(userDefinedNumber), userDefinedNumber);
                dimKeyMap.put(numMapped.get(userDefinedNumber) + "name", userName.get(userDefinedNumber));
                // Relies on every user-defined dimension number being among the dimensions queried
                // above, so that the lookup finds a row to read the id from.
                dimKeyMap.put(numMapped.get(userDefinedNumber) + "id", dynamicObjectMap.get(userDefinedNumber).getString("id"));
            }
            // Stored serialized, so later calls in the same page skip all four queries.
            this.getPageCache().put(CACHE_DIM, ObjectSerialUtil.toByteSerialized(dimKeyMap));
        } else {
            // Restores the map in the shape written above; the cast is unchecked.
            dimKeyMap.putAll((Map)ObjectSerialUtil.deSerializedBytes(cacheDim));
        }
        return dimKeyMap;
    }

    /**
     * Lets the parent page start a save by sending the "saveData" operation; other operations are
     * ignored.
     */
    @Override
    public void dealMsg(CommandParam com) {
        if ("saveData".equals(com.getOperation())) {
            actionSave();
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        // The confirm button runs the same save path as the parent's saveData message.
        if("btn_confirm".equals(evt.getItemKey())){
            actionSave();
        }
    }

    /**
     * Runs for a new record. It returns at once when getModelId yields 0, meaning neither the page
     * cache nor the custom parameters hold a model id.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        if (getModelId() == 0L) {
            return;
        }

        Map<String, Object> map = getView().getFormShowParameter().getCustomParams();
        String modelId = (String) map.get("KEY_MODEL_ID");
        // A missing or "0" custom parameter falls back to the model chosen through UserSelectUtil
        // for the ctl_model field.
        if (kd.bos.dataentity.utils.StringUtils.isEmpty(modelId) || modelId.equals("0")) {
            modelId = UserSelectUtil.getModelIdAfterCreateNewData(getView(), ctl_model);
        }
        if (kd.bos.dataentity.utils.StringUtils.isEmpty(modelId)) {
            getView().showErrorNotification(ResManager.loadKDString("体系id为空。", "AdjSettingEditPlugin_1", "fi-bcm-formplugin"));
        }
        // The model field must be set before initEntryEntity, which reads the model object from it
        // to decide which columns to show.
        this.getPageCache().put("KEY_MODEL_ID", modelId);
        getModel().setValue(ctl_model, modelId);
        Container flexpanelap11 = (Container) getControl("flexpanelap11");
        flexpanelap11.setCollapse(false);
        // Column setup, business types and debit/credit items all depend on the model and template
        // ids resolved above.
        initEntryEntity();
        initBusinessType();
        initFiledNameCombos();

        getView().getFormShowParameter().getStatus();
        String tempid = (String) getView().getFormShowParameter().getCustomParam(templateid);
        String tempnumber = (String) getView().getFormShowParameter().getCustomParam(templatenumber);
        if (kd.bos.dataentity.utils.StringUtils.isEmpty(tempid) || kd.bos.dataentity.utils.StringUtils.isEmpty(tempnumber)) {
            getView().showErrorNotification(ResManager.loadKDString("模板id或者模板编码为空。", "AdjSettingEditPlugin_2", "fi-bcm-formplugin"));
        }
        // Writing templateid into the model ties the new setting to its template;
        // checkDataBeforeSave filters numbers by this field.
        this.getPageCache().put(templateid, tempid);
        getModel().setValue(templateid, tempid);
        this.getPageCache().put(templatenumber, tempnumber);
        // Defaults the process only when it is empty. It uses the EJE member when EJE is a leaf
        // and otherwise the EIT member.
        if(getModel().getValue(ctl_process) == null){
            IDNumberTreeNode eje = MemberReader.findProcessMemberByNum(MemberReader.findModelNumberById(modelId), "EJE");
            if(eje.isLeaf()){
                getModel().setValue(ctl_process, eje.getId());
            }else{
                IDNumberTreeNode eit = MemberReader.findProcessMemberByNum(MemberReader.findModelNumberById(modelId), "EIT");
                getModel().setValue(ctl_process, eit.getId());
            }
        }
        
    }

    /**
     * Runs when data is bound, including for an existing record. It repeats the model and template
     * resolution and column setup so the grid matches the model's dimensions.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        if (getModelId() == 0L) {
            return;
        }
        Map<String, Object> map = getView().getFormShowParameter().getCustomParams();
        String modelId = (String) map.get("KEY_MODEL_ID");
        if (kd.bos.dataentity.utils.StringUtils.isEmpty(modelId) || modelId.equals("0")) {
            modelId = UserSelectUtil.getModelIdAfterCreateNewData(getView(), ctl_model);
        }
        if (kd.bos.dataentity.utils.StringUtils.isEmpty(modelId)) {
            getView().showErrorNotification(ResManager.loadKDString("体系id为空。", "AdjSettingEditPlugin_1", "fi-bcm-formplugin"));
        }
        this.getPageCache().put("KEY_MODEL_ID", modelId);
        getModel().setValue(ctl_model, modelId);

        Container flexpanelap11 = (Container) this.getControl("flexpanelap11");
        flexpanelap11.setCollapse(false);
        initEntryEntity();

        initBusinessType();
        initFiledNameCombos();

        String tempid = (String) getView().getFormShowParameter().getCustomParam(templateid);
        String tempnumber = (String) getView().getFormShowParameter().getCustomParam(templatenumber);
        if (kd.bos.dataentity.utils.StringUtils.isEmpty(tempid) || kd.bos.dataentity.utils.StringUtils.isEmpty(tempnumber)) {
            getView().showErrorNotification(ResManager.loadKDString("模板id或者模板编码为空。", "AdjSettingEditPlugin_2", "fi-bcm-formplugin"));
        }
        // Defaults an empty process to the EJE member.
        if(getModel().getValue(ctl_process) == null){
            IDNumberTreeNode eje = MemberReader.findProcessMemberByNum(MemberReader.findModelNumberById(modelId), "EJE");
            getModel().setValue(ctl_process, eje.getId());
        }
        

        this.getPageCache().put(templateid, tempid);
        getModel().setValue(templateid, tempid);
        this.getPageCache().put(templatenumber, tempnumber);

    }

    /**
     * Fills the business-type combo from the enum values of extended field INTR_001 for this
     * model. If the template's scope for INTR_001 has a non-empty enum list, only values in it are
     * kept; otherwise every value is offered. For example, field values [A,B,C] with scope [B]
     * give only B, and an empty scope gives A, B and C.
     */
    private void initBusinessType() {

        // A missing template id becomes "0", so the scope lookup gets a zero id instead of failing
        // to parse.
        String tempid = getFormCustomParam(templateid, "0");
        Map<String, IntrTplDimScope> dimScope = IntrTemplateHelper.getDimScope(LongUtil.toLong(tempid));
        List<Object> enumScopList = dimScope.getOrDefault("INTR_001", new IntrTplDimScope()).getEnumList();
        List<IntrField> intrFields = QueryIntrDataHelper.queryExtFieldByNumbers(getModelId(), Sets.newHashSet("INTR_001"));
        // With no field or no enum values the combo is left unchanged.
        if (intrFields != null && intrFields.size() > 0) {
            List<Object> eunmList = intrFields.get(0).getEunmList();
            if (eunmList != null && eunmList.size() > 0) {
                ComboEdit comboEdit = this.getControl("businesstype");
                List<ComboItem> comboItems = new ArrayList<>(10);
                eunmList.forEach(e->{
                    if(enumScopList != null && enumScopList.size() > 0){
                        if(enumScopList.contains(e)){
                            // Each item uses the value's toString as both its label and its stored
                            // value.
                            comboItems.add(new ComboItem(new LocaleString(e.toString()), e.toString()));
                        }
                    }else{
                        comboItems.add(new ComboItem(new LocaleString(e.toString()), e.toString()));
                    }
                });
                comboEdit.setComboItems(comboItems);
            }
        }
    }


    /**
     * Gives the form a clone of the original entity type instead of the shared instance; a failed
     * clone is rethrown unchecked.
     */
    @Override
    public void getEntityType(final GetEntityTypeEventArgs e) {
        try {
            e.setNewEntityType((MainEntityType)e.getOriginalEntityType().clone());
        } catch (CloneNotSupportedException ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Reads the model id from the page cache first, then from the KEY_MODEL_ID custom parameter.
     * When both are empty it shows a tip and returns 0, which callers treat as "no model". A
     * non-numeric value makes Long.parseLong throw NumberFormatException.
     */
    @Override
    public long getModelId() {
        String modelId = this.getPageCache().get("KEY_MODEL_ID");
        if (StringUtils.isEmpty(modelId)) {
            modelId = this.getFormCustomParam("KEY_MODEL_ID") == null
                    ? ""
                    : this.getFormCustomParam("KEY_MODEL_ID").toString();
        }

        if (StringUtils.isEmpty(modelId)) {
            this.getView().showTipNotification(MessageConstant.getMODEL_NOTEXISTS());
            return 0L;
        }
        return Long.parseLong(modelId);
    }

    /**
     * 公式对话框回显
     *
     * @param e
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        // Handles a formula dialog closed with action id "debit" or "credit". It writes the
        // returned formula into dcformula and the returned name into that side on the first
        // selected row, and clears the other side. Nothing changes when there is no return data or
        // no row is selected.
        String actionId = e.getActionId();
        if("debit".equals(actionId) || "credit".equals(actionId)){
            if (e.getReturnData() != null) {
                int[] selectRows = ((EntryGrid)this.getView().getControl(CTL_ENTRYENTITY)).getSelectRows();
                if(selectRows.length < 1){
                    return;
                }
                int selectRow = selectRows[0];
                Map<String, String> returnData = (HashMap)e.getReturnData();
                // formula
                this.getModel().setValue("dcformula", returnData.get("formula"),selectRow);
                this.getModel().setValue(actionId, returnData.get("name"),selectRow);
                if("debit".equals(actionId)){
                    this.getModel().setValue("credit","",selectRow);
                }else{
                    this.getModel().setValue("debit","",selectRow);
                }
            }
        }
    }

    /**
     * Builds one item list shared by the debit and credit combos. The first item is "Bn()" with
     * the balance label, followed by the template's extended fields of DEFAULT, UNCURRENCY or
     * CURRENCY data type, valued by field id. For example, a CURRENCY field with id 11 adds item
     * 11, while a field of any other type is skipped. Nothing happens unless both custom
     * parameters are set and the query returns rows.
     */
    private void initFiledNameCombos(){
        String templateId = (String) this.getFormCustomParam(templateid);
        String modelId = (String) this.getFormCustomParam("KEY_MODEL_ID");
        if(StringUtils.isNotEmpty(templateId) && StringUtils.isNotEmpty(modelId)){
            QFilter qFilter = new QFilter(ctl_model, "=", LongUtil.toLong(modelId));
            qFilter.and("id", "=", LongUtil.toLong(templateId));
            // Selecting through the papertemplatefield entries returns one row per template field,
            // not one per template.
            DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("bcm_papertemplate",
                    "id,papertemplatefield.extmodelfield.extfield.id,papertemplatefield.extmodelfield.extfield.name,papertemplatefield.extmodelfield.extfield.number,papertemplatefield.extmodelfield.extfield.datatype",
                    new QFilter[] {qFilter});
            if(dynamicObjects != null && dynamicObjects.size() > 0){
                ComboEdit debitComboEdit = (ComboEdit) this.getControl("debit");
                ComboEdit creditComboEdit = (ComboEdit) this.getControl("credit");
                List<ComboItem> comboItems = new ArrayList<>(10);
                comboItems.add(new ComboItem(new LocaleString(ResManager.loadKDString("平衡数", "AdjSettingEditPlugin_15", "fi-bcm-formplugin")), "Bn()"));
                Map<String,String> map = new HashMap<>(16);
                dynamicObjects.forEach(e->{
                    String name = e.getString("papertemplatefield.extmodelfield.extfield.name");
                    String id = e.getString("papertemplatefield.extmodelfield.extfield.id");
                    String dataType = e.getString("papertemplatefield.extmodelfield.extfield.datatype");
                    if(DataTypeEnum.DEFAULT.index.equals(dataType) ||
                            DataTypeEnum.UNCURRENCY.index.equals(dataType) ||
                            DataTypeEnum.CURRENCY.index.equals(dataType)){
                        comboItems.add(new ComboItem(new LocaleString(name), id));
                        map.put(id,name);
                    }
                });
                // 给借方和贷方设置数据
                debitComboEdit.setComboItems(comboItems);
                creditComboEdit.setComboItems(comboItems);
            }
        }
    }

    /**
     * Keeps debit and credit exclusive within a row: a non-empty value on one side clears the
     * other in the same row, taken from the first change in the change set. Clearing writes "", so
     * if that write fires a change of its own, the empty value stops the change from clearing
     * back.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        if (StringUtils.isEmpty(key))
            return;
        ChangeData changeData = e.getChangeSet()[0];
        int rowIndex = changeData.getRowIndex();
        if("debit".equals(key)){
            Object value = this.getModel().getValue("debit",rowIndex);
            if(value != null && !"".equals(value)){
                this.getModel().setValue("credit","",rowIndex);
            }
        }
        if("credit".equals(key)){
            Object value =  this.getModel().getValue("credit",rowIndex);
            if(value != null && !"".equals(value)){
                this.getModel().setValue("debit","",rowIndex);
            }
        }
    }

    /**
     * Returns the flag initEntryEntity cached, or false if it has not been written yet.
     */
    private Boolean getExistsMycompanyDim() {
        String s = this.getPageCache().get(KEY_EXISTSMYCOMPANYDIM);
        if (StringUtils.isNotEmpty(s)) {
            return Boolean.valueOf(s);
        }
        return Boolean.FALSE;
    }

    /**
     * 初始化分录明细栏次
     */
    private void initEntryEntity() {
        // Shapes the entry grid for the current model. Each of dim1 to dim6 that has a mapped user
        // dimension gets that dimension's name as header and becomes visible and mandatory; the
        // others are hidden. For example, dimensions mapped to dim1 and dim3 leave dim2 and dim4
        // to dim6 hidden. The model field must already hold a model object.
        DynamicObject modelDyn = (DynamicObject) this.getModel().getValue(ctl_model);

        EntryGrid grid = (EntryGrid)this.getControl(ctl_entryentity);
        Map<String, String> dimKeyCache = this.getDimKeyCache();
        for (int i = 1; i <= 6; i++) {
            String userDefinedIndex = "dim" + i;
            String userDefinedNumber = dimKeyCache.get(userDefinedIndex);
            if (StringUtils.isNotEmpty(userDefinedNumber)) {
                String userDefinedName = dimKeyCache.get(userDefinedIndex + "name");
                grid.setColumnProperty(userDefinedIndex, "header", new LocaleString(userDefinedName));
                grid.setMustInput(userDefinedIndex, true);
                this.getView().setVisible(true, new String[] {userDefinedIndex });
            } else {
                this.getView().setVisible(false, new String[] {userDefinedIndex });
            }
        }

        // Each optional column is both shown and made mandatory only when the model has that
        // dimension or feature, so hidden columns are never required.
        boolean existAuditTrail = MemberReader.isExistAuditTrailDimension(modelDyn.getLong("id"));
        this.getView().setVisible(existAuditTrail, new String[] {ctl_audittrail});
        grid.setMustInput(ctl_audittrail, existAuditTrail);
        boolean existChangeType = MemberReader.isExistChangeTypeDimension(modelDyn.getLong("id"));
        this.getView().setVisible(existChangeType, new String[] {ctl_changetype});
        grid.setMustInput(ctl_changetype, existChangeType);
        boolean isspptdatasort = modelDyn.getBoolean("isspptdatasort");
        this.getView().setVisible(isspptdatasort, new String[] {ctl_datasort});
        grid.setMustInput(ctl_datasort, isspptdatasort);
        boolean isspptmultrule = modelDyn.getBoolean("isspptmultrule");
        this.getView().setVisible(isspptmultrule, new String[] {ctl_multigaap});
        grid.setMustInput(ctl_multigaap, isspptmultrule);
        boolean existsMyCompanyDim = DimensionServiceHelper.existsMyCompanyDim(modelDyn.getLong("id"));
        this.getView().setVisible(existsMyCompanyDim, new String[] {ctl_mycompany});
        grid.setMustInput(ctl_mycompany, existsMyCompanyDim);
        // Cached as text so getExistsMycompanyDim can read it without querying again.
        this.getPageCache().put(KEY_EXISTSMYCOMPANYDIM, Boolean.toString(existsMyCompanyDim));
        // Refreshes the grid so the new headers, visibility and mandatory flags appear.
        this.getView().updateView(ctl_entryentity);
    }

    /**
     * 保存调整规则
     */
    private void actionSave() {
        // Runs only when validation passes. It then checks that the template still exists, because
        // the setting points at it. After that it saves the setting with modifier and time, clears
        // the bcm_adjsetting cache, focuses and refreshes the parent list, touches the template
        // and logs the save.
        if (checkDataBeforeSave()) {
            if (!QueryServiceHelper.exists("bcm_papertemplate", LongUtil.toLong(getFormCustomParam(templateid)))) {
                getView().showErrorNotification(
                    ResManager.loadKDString("模板未保存或已被删除，请先检查内部交易抵销模板。",
                        "InnerTradeTemplatePlugin_37", "fi-bcm-formplugin"));
                return;
            }

            DynamicObject dynamicObject = getView().getModel().getDataEntity(true);
            dynamicObject.set("modifier", this.getUserId());
            dynamicObject.set("modifytime", TimeServiceHelper.now());
            // Saving must come first because the parent's focus node id is taken from the saved
            // object's id.
            DynamicObject[] ids = SaveServiceHelper.save(new DynamicObject[] {dynamicObject});

            // Clears cached bcm_adjsetting entities so later loads read the saved values.
            SaveServiceHelper.clearDataEntityCache("bcm_adjsetting");

            getPageCache(getView().getParentView()).put("focusnodeid", ids[0].getString("id"));
            // 加载调整规则配置列表
            CommandParam com = new CommandParam("bcm_adjsetting", "bcm_adjsettinglist", "refreshPage");
            sendMsg(getView(), com);

            // The template is loaded with only id, modifier and modifytime, so only those fields
            // are set and saved.
            QFilter qf = new QFilter("id", "=", LongUtil.toLong(getFormCustomParam(templateid)));
            DynamicObject template = BusinessDataServiceHelper.loadSingle("bcm_papertemplate", "id,modifier,modifytime",
                new QFilter[] {qf});
            template.set("modifier", this.getUserId());
            template.set("modifytime", TimeServiceHelper.now());
            SaveServiceHelper.save(new DynamicObject[] {template});

            getView().getParentView().showSuccessNotification(
                ResManager.loadKDString("保存成功。", "InnerTradeTemplatePlugin_9", "fi-bcm-formplugin"));
            OperationLogUtil.writeOperationLog(OpItemEnum.SAVE.getName(),
                    String.format(ResManager.loadKDString("%1$s %2$s，保存成功", "CheckTmplCatalogEditPlugin_2", "fi-bcm-formplugin", new Object[0]),
                            dynamicObject.getString("number"),dynamicObject.getString("name")),
                    getModelId(), "bcm_adjsetting");
        }

    }

    /**
     * Checks the data in a fixed order and stops at the first failure with a message. The order
     * is: number present, at most 30 characters, valid per BCMNumberRule, unique within the
     * template; then name, business type and, when a model is set, every entry row. Number errors
     * show on this view, and later errors show on the parent view.
     */
    private boolean checkDataBeforeSave() {
        DynamicObject dyObj = this.getModel().getDataEntity(true);
        String name = dyObj.getString("name");
        String number = dyObj.getString("number");
        String businesstype = dyObj.getString("businesstype");

        if (StringUtils.isEmpty(number)) {
            getView().showErrorNotification(ResManager.loadKDString("“编码”不能为空。", "CheckTmplEditPlugin_66", "fi-bcm-formplugin"));
            return false;
        }
        // Length is String.length, so a 31-character number is rejected and one of 30 passes.
        if(number.length()>30){
            getView().showErrorNotification(ResManager.loadKDString("“编码”长度不能超过30个字符。", "CheckTmplEditPlugin_67", "fi-bcm-formplugin"));
            return false;
        }
        if(!BCMNumberRule.checkNumber(number)){
            getView().showMessage(ResManager.loadKDString(
                    "模板编码不可包含半角数字、半角字母、半角小数点、半角横线和半角下划线以外的字符，不可以半角小数点、半角横线和半角下划线开头，小数点之间必须有其他字符，请修改后重试。",
                    "AdjustPaperTemplatePlugin_6","fi-bcm-formplugin" ));
            return false;
        }

        long id = dyObj.getLong("id");
        //判断保存还是修改
        boolean isEdit = QueryServiceHelper.exists("bcm_adjsetting", id);
        // An id not yet stored means a new record, so any setting in the same template with this
        // number is a duplicate. For a stored record, its own id is excluded so that resaving an
        // unchanged number passes.
        QFilter filter1 = new QFilter("number", "=", number);
        QFilter filter3 = new QFilter("templateid", "=",LongUtil.toLong(getFormCustomParam(templateid)));
        QFilter filter4 = new QFilter("id", "!=", id);
        if(!isEdit){
            QFilter[] qFilters1 = {filter1,filter3};
            boolean numberFlag = QueryServiceHelper.exists("bcm_adjsetting", qFilters1);
            if(numberFlag){
                this.getView().showErrorNotification(ResManager.loadKDString("“编码”重复。", "CheckTmplEditPlugin_70", "fi-bcm-formplugin"));
                return false;
            }
        }else{
            QFilter[] qFiltersEdit = {filter1,filter3,filter4};
            DynamicObjectCollection collection = QueryServiceHelper.query("bcm_adjsetting",
                    "id", qFiltersEdit);
            if(!collection.isEmpty()){
                this.getView().showErrorNotification(ResManager.loadKDString("“编码”重复。", "CheckTmplEditPlugin_70", "fi-bcm-formplugin"));
                return false;
            }
        }
        if (StringUtils.isEmpty(name)) {
            this.getView().getParentView().showErrorNotification(ResManager.loadKDString("名称不能为空。", "AdjSettingEditPlugin_3", "fi-bcm-formplugin"));
            return false;
        }
        if(StringUtils.isEmpty(businesstype)){
            this.getView().getParentView().showErrorNotification(ResManager.loadKDString("业务类型不能为空。", "AdjSettingEditPlugin_14", "fi-bcm-formplugin"));
            return false;
        }

        // With no model set, all entry checks are skipped and the data passes.
        DynamicObject model = dyObj.getDynamicObject(ctl_model);
        if (model != null) {
            Map<String, String> dimKeyCache = this.getDimKeyCache();
            boolean existAuditTrail = MemberReader.isExistAuditTrailDimension(model.getLong("id"));
            boolean existChangeType = MemberReader.isExistChangeTypeDimension(model.getLong("id"));
            Map<String, String> numMapped = DimensionServiceHelper.getDimensionNumMapped(model.getLong("id"));
            boolean isspptdatasort = model.getBoolean("isspptdatasort");
            boolean isspptmultrule = model.getBoolean("isspptmultrule");
            boolean existsMyCompanyDim = DimensionServiceHelper.existsMyCompanyDim(model.getLong("id"));
            List<String> userDefineds = DimensionServiceHelper.getUserDefineDimensionNumListByModel(model.getLong("id"));
            DynamicObjectCollection entryCollection = dyObj.getDynamicObjectCollection("entryentity");
            if (entryCollection == null || entryCollection.size() <= 0) {
                getView().getParentView().showErrorNotification(ResManager.loadKDString("请至少填写一行分录明细。", "AdjSettingEditPlugin_12", "fi-bcm-formplugin"));
                return false;
            }

            // Row numbers in messages count from 1, matching what the user sees in the grid.
            int index = 1;
            // 是否包含平衡数
            boolean isContainsBn = false;
            // 平衡数明细数量
            int bnEntryCount = 0;
            for(DynamicObject row : entryCollection){
                String msg = ResManager.loadKDString("请填写分录明细第%d行“%s”字段。", "AdjSettingEditPlugin_4", "fi-bcm-formplugin");
                if (row.get(ctl_account) == null) {
                    getView().getParentView().showErrorNotification(String.format(msg, index, ResManager.loadKDString("科目", "AdjSettingEditPlugin_5", "fi-bcm-formplugin")));
                    return false;
                }
                // 借方或者贷方必选一个
                if(StringUtils.isEmpty(row.getString(ctl_credit)) && StringUtils.isEmpty(row.getString(ctl_debit))){
                    getView().getParentView().showErrorNotification(String.format(msg, index, ResManager.loadKDString("借方或贷方", "AdjSettingEditPlugin_6", "fi-bcm-formplugin")));
                    return false;
                }
                // A row counts toward the balance total when either side holds "Bn()".
                if ("Bn()".equals(row.getString("credit")) || "Bn()".equals(row.getString("debit"))) {
                    isContainsBn = true;
                    bnEntryCount++;
                }
                // Each optional field is required only under the same model condition that made
                // initEntryEntity show its column.
                if (existChangeType) {
                    if (row.get("changetype") == null) {
                        getView().getParentView().showErrorNotification(String.format(msg, index, ResManager.loadKDString("变动类型", "AdjSettingEditPlugin_7", "fi-bcm-formplugin")));
                        return false;
                    }
                }
                if (existAuditTrail) {
                    if (row.get("audittrail") == null) {
                        getView().getParentView().showErrorNotification(String.format(msg, index, ResManager.loadKDString("审计线索", "AdjSettingEditPlugin_8", "fi-bcm-formplugin")));
                        return false;
                    }
                }
                if (isspptdatasort) {
                    if (row.get("datasort") == null) {
                        getView().getParentView().showErrorNotification(String.format(msg, index, ResManager.loadKDString("数据分类", "AdjSettingEditPlugin_9", "fi-bcm-formplugin")));
                        return false;
                    }
                }
                if (isspptmultrule) {
                    if (row.get("multigaap") == null) {
                        getView().getParentView().showErrorNotification(String.format(msg, index, ResManager.loadKDString("准则", "AdjSettingEditPlugin_10", "fi-bcm-formplugin")));
                        return false;
                    }
                }
                if (existsMyCompanyDim) {
                    if (row.get("mycompany") == null) {
                        getView().getParentView().showErrorNotification(String.format(msg, index, ResManager.loadKDString("我方组织", "AdjSettingEditPlugin_11", "fi-bcm-formplugin")));
                        return false;
                    }
                }

                if (row.get(ctl_entity) == null) {
                    getView().getParentView().showErrorNotification(String.format(msg, index, ResManager.loadKDString("组织", "AdjSettingEditPlugin_16", "fi-bcm-formplugin")));
                    return false;
                }

                if (row.get("opcompany") == null) {
                    getView().getParentView().showErrorNotification(String.format(msg, index, ResManager.loadKDString("往来组织", "AdjSettingEditPlugin_17", "fi-bcm-formplugin")));
                    return false;
                }

                // Every user-defined dimension's mapped field must be filled, and the message
                // names the dimension. For example, with dimensions mapped to dim1 and dim2, a
                // third row missing dim2 reports row 3 with dim2's name.
                for (int i = 1; i <= userDefineds.size(); i++) {
                    if (row.get(numMapped.get(userDefineds.get(i - 1))) == null) {
                        getView().getParentView().showErrorNotification(String.format(msg, index, dimKeyCache.get(numMapped.get(userDefineds.get(i - 1)) + "name")));
                        return false;
                    }
                }
                index ++;
            }

            // Exactly one balance row is allowed. This amounts to bnEntryCount != 1, so zero rows
            // or two rows with "Bn()" both fail.
            if (!isContainsBn || bnEntryCount != 1) {
                getView().getParentView().showErrorNotification(ResManager.loadKDString("请设置一行平衡数分录明细。", "AdjSettingEditPlugin_13", "fi-bcm-formplugin"));
                return false;
            }

        }

        return true;
    }



}
