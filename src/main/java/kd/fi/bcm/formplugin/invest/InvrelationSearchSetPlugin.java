/*
 * Backs a settings form for shareholding relation queries, with one set of settings per model.
 * When a new form is created, or when the model field changes, the loaders fill the header flags
 * and four grids from stored data: relation types, control peek settings, share case mappings and
 * change type order. The btn_save toolbar item checks the input and then writes every part inside
 * one new transaction. Closing the form while it has unsaved changes first asks the user to
 * confirm. The model field must be set before any loader runs, because every loader reads the
 * model through getModelId.
 */
package kd.fi.bcm.formplugin.invest;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.StringJoiner;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserConfigServiceHelper;
import kd.fi.bcm.business.adjust.util.AdjustOperationHelper;
import kd.fi.bcm.business.invest.InvestServiceHelper;
import kd.fi.bcm.business.invest.function.QuadraConsumer;
import kd.fi.bcm.business.invest.helper.InvRelationSetHelper;
import kd.fi.bcm.business.invest.helper.InvRelationTypeHelper;
import kd.fi.bcm.business.invest.helper.InvShareCaseSetHelper;
import kd.fi.bcm.business.invest.model.ChangeTypeModel;
import kd.fi.bcm.business.invest.model.CtrlHoldingCompanyScheme;
import kd.fi.bcm.business.invest.model.CtrlOrgPeekPool;
import kd.fi.bcm.business.invest.model.InvShareCaseSet;
import kd.fi.bcm.business.invest.service.InvShareCaseF7Com;
import kd.fi.bcm.business.util.PlatUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.OrgBizChangeTypeEnum;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.enums.invest.InvRelaTypeEnum;
import kd.fi.bcm.common.util.BlackListUtils;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.database.BasedataEditSingleMemberF7;
import kd.fi.bcm.formplugin.util.UserSelectUtil;

/**
 * 持股关系查询设置
 */
public class InvrelationSearchSetPlugin extends AbstractBaseListPlugin {
    
    /**
     * Change types whose number is in this list are left out of the change type sort grid. The
     * list comes from Arrays.asList, so its size is fixed.
     */
    public static List<String> noIntroduceInvType = Arrays.asList(OrgBizChangeTypeEnum.unchangedControlIncre.getValue(), OrgBizChangeTypeEnum.unchangedControlBuy.getValue(), OrgBizChangeTypeEnum.unchangedControlManage.getValue(), OrgBizChangeTypeEnum.unchangedControlDecre.getValue(),
            OrgBizChangeTypeEnum.unchangedControlChange.getValue(), OrgBizChangeTypeEnum.sameControlParentDisposal.getValue(), OrgBizChangeTypeEnum.sameControlParentNewlyAdded.getValue());
    
    private static final String FI_BCM_FORMPLUGIN = "fi-bcm-formplugin";
    
    private static final String MODEL = "model";
    
    private static final String SHARE_CASE_SET_ENTITY = "sharecaseset";
    private static final String RELATION_DEFINE = "relationdefine";
    /**
     * In initialize, the keys in this list get the LEAF single-member F7 type, and the keys in
     * NO_LEAF_KEYS get the COMMON type.
     */
    private static final List<String> dimKeys = Lists.newArrayList("scenario");
    private static final List<String> NO_LEAF_KEYS = Lists.newArrayList("entity");;
    private static final String SHARE_CASE = "sharecase";
    private static final String SCENARIO = "scenario";
    private static final String ENTIRY = "entity";
    private static final String RANGE = "range";
    /**
     * Fields copied, in this order, from each stored InvShareCaseSet into one row of the share
     * case grid.
     */
    private static final String[] BILL_FIELD = new String[] {ENTIRY, RANGE, SCENARIO, SHARE_CASE, "creator", "createdate"};
    
    /**
     * Created in initialize and used in registerListener, so initialize must run first.
     */
    private InvShareCaseF7Com invShareCaseF7Com;

    /*
     * 启用CMOther特性时隐藏flexpanelap2面板
     */
    @Override
    public void initialize() {
        super.initialize();
        if (BlackListUtils.hasFeatureInCm("CMOther")) {
            getView().setVisible(false, "flexpanelap2");
        }
        // Maps each F7 field key to its selector type: "scenario" becomes LEAF and "entity"
        // becomes COMMON. initSingleMemberF7 then sets up those fields from the map.
        Map<String, SingleF7TypeEnum> map = new HashMap<>(16);
        asMapF7toType(dimKeys, SingleF7TypeEnum.LEAF, map);
        asMapF7toType(NO_LEAF_KEYS, SingleF7TypeEnum.COMMON, map);
        initSingleMemberF7(map);
        invShareCaseF7Com = new InvShareCaseF7Com(getView());
    }

    /**
     * 新建后，初始化体系
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // An empty id means no model could be chosen. In that case no loader runs and the grids
        // stay empty.
        String modelId = UserSelectUtil.getModelIdAfterCreateNewData(this.getView(), MODEL);
        if (StringUtils.isNotEmpty(modelId)) {
            this.getModel().setValue(MODEL, modelId);
            // The model is set first because every loader reads model_id. The scheme is set before
            // loadCtrlOrgSetting because that method reads cslscheme_id and returns early when it
            // is null.
            fillRelationSearchParam(Long.parseLong(modelId));
            this.initCslschemeValue(getModelId() + "", false);
            loadCtrlOrgSetting();
            loadChangeTypeSortSetting();
            loadInvShareCaseSetting();
        }
        // The view log is written whether or not a model was found.
        writeLog(ResManager.loadKDString("查看", "InvrelationSearchSetPlugin_0", FI_BCM_FORMPLUGIN, new Object[0]), ResManager.loadKDString("查看成功", "InvrelationSearchSetPlugin_1", FI_BCM_FORMPLUGIN, new Object[0]));
    }

    /**
     * Clears the change type grid and rebuilds it in the map's iteration order. The row counter
     * advances only for kept entries, so the rows stay packed. For example, entries A, B
     * (excluded) and C give row 0 = A and row 1 = C. An AtomicInteger is used because the lambda
     * needs a counter it can change.
     */
    private void loadChangeTypeSortSetting() {
        getModel().deleteEntryData("changetypesortset");
        Map<String, ChangeTypeModel> changeTypeModelMap = InvestServiceHelper.getInvChangetypeModel(getModelId());
        AtomicInteger row = new AtomicInteger(0);
        changeTypeModelMap.forEach((number, changeModel) -> {
            // The exclusion test uses the model's own number, while the row stores the map key as
            // "number".
            if (!noIntroduceInvType.contains(changeModel.number())) {
                getModel().insertEntryRow("changetypesortset", row.get());
                getModel().setValue("number", number, row.get());
                getModel().setValue("name", changeModel.name(), row.get());
                getModel().setValue("isdefault", Boolean.valueOf(changeModel.isdefault()), row.get());
                row.incrementAndGet();
            }
        });
    }
    
    /**
     * Clears the share case grid and inserts one row per stored setting, at the same index it has
     * in the query result.
     */
    private void loadInvShareCaseSetting() {
        getModel().deleteEntryData(SHARE_CASE_SET_ENTITY);
        long modelId = getModelId();
        List<InvShareCaseSet> invShareCaseSets = InvShareCaseSetHelper.queryBy(modelId);
        for (int i = 0; i < invShareCaseSets.size(); i++) {
            InvShareCaseSet dys = invShareCaseSets.get(i);
            getModel().insertEntryRow(SHARE_CASE_SET_ENTITY, i);
            for (String field : BILL_FIELD) {
                getModel().setValue(field, dys.get(field), i);
            }
        }
    }

    /**
     * 载入控制权优先设置
     * 
     */
    private void loadCtrlOrgSetting() {
        // The grid is cleared before the null check, so it ends up empty when no scheme is
        // selected.
        getModel().deleteEntryData("ctrlpeeksetting");
        Long cslId = (Long) getModel().getValue("cslscheme_id");
        if (cslId == null) {
            return;
        }
        CtrlHoldingCompanyScheme ctrlHoldingCompanyScheme = new CtrlHoldingCompanyScheme(getModelId(), cslId);
        Map<String, CtrlOrgPeekPool> ctrl2MergePoolMap = ctrlHoldingCompanyScheme.getCtrlPeekConfigSetting();
        AtomicInteger row = new AtomicInteger(0);
        // Adds one row for each pair of control org and merge org, with that pair's peek flag. The
        // shared counter numbers rows across all control orgs.
        ctrl2MergePoolMap.forEach((ctrlorg, peekPool) -> {
            peekPool.getNum2peekMap().forEach((mergeNum, isPeek) -> {
                getModel().insertEntryRow("ctrlpeeksetting", row.get());
                getModel().setValue("ctrlorg", ctrlorg, row.get());
                getModel().setValue("mergeorg", mergeNum, row.get());
                getModel().setValue("ispeek", isPeek, row.get());
                row.incrementAndGet();
            });
        });
    }

    /**
     * 填充持股查询参数，没有数据默认为false
     */
    private void fillRelationSearchParam(Long modelId) {
        // The callback treats a null argument as "no stored parameters". Each flag then becomes
        // false, and accuracy becomes "2". The short-circuit !isEmpty && keeps getBoolean from
        // being called on null.
        InvRelationSetHelper.consumeBy(modelId, invParams -> {
            boolean isEmpty = invParams == null;
            IDataModel iDataModel = getModel();
            iDataModel.setValue("directeown"      , !isEmpty && invParams.getBoolean("directeown"      ));
            iDataModel.setValue("indireownsum"    , !isEmpty && invParams.getBoolean("indireownsum"    ));
            iDataModel.setValue("indireownmul"    , !isEmpty && invParams.getBoolean("indireownmul"    ));
            iDataModel.setValue("inshareeown"     , !isEmpty && invParams.getBoolean("inshareeown"     ));
            iDataModel.setValue("intrashareeown"  , !isEmpty && invParams.getBoolean("intrashareeown"  ));
            iDataModel.setValue("showinvalidentity",!isEmpty && invParams.getBoolean("showinvalidentity"));
            iDataModel.setValue("supportruleexc",!isEmpty && invParams.getBoolean("supportruleexc"));
            iDataModel.setValue("includesameparent",!isEmpty && invParams.getBoolean("includesameparent"));
            iDataModel.setValue("totalscore",!isEmpty && invParams.getBoolean("totalscore"));
            // A stored accuracy is trimmed before display. "2" is also the default that actionSave
            // uses for an empty value.
            iDataModel.setValue("accuracy",!isEmpty ? invParams.getString("accuracy").trim() : "2");
        });
        // The relation type grid is reloaded each time the parameters are filled, so it always
        // matches the current model.
        loadRelationDefine();
        
    }

    private void loadRelationDefine() {
        getModel().deleteEntryData(RELATION_DEFINE);
        
        // The helper calls back once per relation type with its number, its localized name, its
        // in-use flag and the row index at which to insert it.
        InvRelationTypeHelper.consumeStaticRelationsType(getModelId(), (QuadraConsumer<String, ILocaleString, Boolean, Integer>) (number, name, isUse, i) -> {
            getModel().insertEntryRow(RELATION_DEFINE, i);
            getModel().setValue("typenumber", number, i);
            getModel().setValue("typename", name, i);
            getModel().setValue("status", isUse, i);
        });
        
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("toolbarap");
        // The scheme field is optional here, but the entity field is cast and used without a null
        // check.
        BasedataEdit cslscheme = (BasedataEdit) this.getControl("cslscheme");
        if (cslscheme != null) {
            cslscheme.addBeforeF7SelectListener(this);
        }
        BasedataEdit entity= (BasedataEdit)this.getControl(ENTIRY);
        entity.addBeforeF7SelectListener(this);
        // Registers the share case F7 filter using the model id that is current at registration
        // time.
        invShareCaseF7Com.registerF7Filter(getModelId());
    }
    
      /**
     * 合并主体只显示非叶子节点
     */

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        super.beforeF7Select(beforeF7SelectEvent);
        // The filter is built each time the F7 opens, so it uses whichever model is selected at
        // that moment. isleaf = '0' limits the choices to non-leaf members.
        String f7Key = beforeF7SelectEvent.getProperty().getName();
        if(ENTIRY.equals(f7Key)) {
            QFilter qFilters = new QFilter(MODEL, "=", getModelId());
            qFilters.and("isleaf", "=", '0');
            BasedataEditSingleMemberF7 entityEdit= (BasedataEditSingleMemberF7)this.getControl(ENTIRY);
            entityEdit.setCustomFilter(qFilters);
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        // Only btn_save is handled. Other items go only to the superclass.
        switch (key) {
            case "btn_save":
                actionSave();
                break;
            default:
                break;
        }
    }

    private void actionSave() {
        long model = getModelId();
        // getModelId returns 0 when no model is selected. Nothing is validated or written in that
        // case.
        if (model == 0) {
            getView().showTipNotification(ResManager.loadKDString("体系不能为空", "InvrelationSearchSetPlugin_3", FI_BCM_FORMPLUGIN, new Object[0]));
            return;
        }
        IDataModel iDataModel = getModel();
        // All values are read once, before the transaction, so the lambdas below capture fixed
        // values. The Boolean fields are unboxed in the emptiness check further down.
        Boolean directeown = (Boolean) iDataModel.getValue("directeown");
        Boolean indireownsum = (Boolean) iDataModel.getValue("indireownsum");
        Boolean indireownmul = (Boolean) iDataModel.getValue("indireownmul");
        Boolean inshareeown = (Boolean) iDataModel.getValue("inshareeown");
        Boolean intrashareeown = (Boolean) iDataModel.getValue("intrashareeown");
        Boolean showinvalidentity =(Boolean)iDataModel.getValue("showinvalidentity");
        Boolean supportruleexc =(Boolean)iDataModel.getValue("supportruleexc");
        Boolean includesameparent =(Boolean)iDataModel.getValue("includesameparent");
        // Falls back to "2" when the field is empty, the same default the loader uses.
        String accuracy = StringUtils.isNotEmpty((String) iDataModel.getValue("accuracy")) ? (String) iDataModel.getValue("accuracy") : "2";
        Boolean totalscore = (Boolean) iDataModel.getValue("totalscore");
        DynamicObjectCollection relationDefine = getModel().getDataEntity(true).getDynamicObjectCollection(RELATION_DEFINE);
        Map<String,Pair<OrmLocaleValue,Boolean>> relationDefineMap =new HashMap<>(32);
        boolean haveCheck =false;
        // An enabled custom row with a blank name stops the save with an error before anything is
        // written. haveCheck becomes true if any custom row is enabled.
        for (DynamicObject dynamicObject : relationDefine) {
            String number = dynamicObject.getString("typenumber");
            OrmLocaleValue typename = (OrmLocaleValue) dynamicObject.get("typename");
            boolean check = dynamicObject.getBoolean("status");
            if(check && StringUtils.isBlank(typename.getLocaleValue())){
                getView().showErrorNotification(ResManager.loadKDString("启用自定义持股类型请填写名称。", "InvrelationSearchSetPlugin_4", FI_BCM_FORMPLUGIN, new Object[0]));
                return;
            }
            relationDefineMap.put(number,Pair.onePair(typename,check)) ;
            haveCheck = haveCheck || check;
        }
      
        // At least one of the five built-in flags, or one enabled custom type, must be set. The
        // other flags do not count. For example, all five built-ins off with one custom row
        // enabled passes this check.
        if (!directeown && !indireownsum && !indireownmul && !inshareeown && !intrashareeown &&!haveCheck) {
            getView().showTipNotification(ResManager.loadKDString("不允许全空，至少需勾选1项", "InvrelationSearchSetPlugin_7", FI_BCM_FORMPLUGIN, new Object[0]));
            writeLog(ResManager.loadKDString("保存", "InvrelationSearchSetPlugin_6", FI_BCM_FORMPLUGIN, new Object[0]), ResManager.loadKDString("保存失败", "InvrelationSearchSetPlugin_8", FI_BCM_FORMPLUGIN, new Object[0]));
            return;
        }
        // Every write below, plus the success notice and the reset of the changed flag, runs
        // inside one new transaction.
        PlatUtil.executeWithTXNew(tx -> {
            // The callback gets a map from type number to the stored relation type record. The
            // five built-in types take their status from the header flags.
            InvRelationTypeHelper.updateStaticRelationsType(model, number2Dy ->
            {
                number2Dy.get(InvRelaTypeEnum.DirectRelaType.getType()).set("status",directeown);
                number2Dy.get(InvRelaTypeEnum.INDirectRelaType.getType()).set("status",indireownsum);
                number2Dy.get(InvRelaTypeEnum.MultiRelaType.getType()).set("status",indireownmul);
                number2Dy.get(InvRelaTypeEnum.SameLevelRelaType.getType()).set("status",inshareeown);
                number2Dy.get(InvRelaTypeEnum.MinRelaType.getType()).set("status",intrashareeown);
                // Custom rows overwrite the stored name and status by type number. This runs after
                // the built-ins, so a row with a built-in number wins.
                relationDefineMap.forEach((k,v)->{
                    DynamicObject dynamicObject = number2Dy.get(k);
                    dynamicObject.set("name",v.p1);
                    dynamicObject.set("status",v.p2);
                });

            });
            // saveParamData builds the record from the eight flags. totalscore and accuracy are
            // then set on the same record before doSave receives it.
            InvRelationSetHelper.doSave(model, () -> {
                DynamicObject invParam = InvRelationSetHelper.saveParamData(
                        getModelId(), directeown, indireownsum, indireownmul, inshareeown,intrashareeown, showinvalidentity, supportruleexc, includesameparent);
                invParam.set("totalscore",totalscore);
                invParam.set("accuracy",accuracy);
                return invParam;
            });
            // These save helpers run in this order inside the transaction. A failing share case
            // check is thrown only after the relation types, the parameters and the peek settings
            // have already been handed over.
            saveRelationPeekParam();
            saveInvShareCaseSetting();
            saveChangeTypeSortParam();
            getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "InvrelationSearchSetPlugin_5", FI_BCM_FORMPLUGIN, new Object[0]));
            // Clearing the changed flag stops beforeClosed from asking for confirmation after a
            // successful save.
            getModel().setDataChanged(false);
        });
        writeLog(ResManager.loadKDString("保存", "InvrelationSearchSetPlugin_6", FI_BCM_FORMPLUGIN, new Object[0]), ResManager.loadKDString("保存成功。", "InvrelationSearchSetPlugin_5", FI_BCM_FORMPLUGIN, new Object[0]));
    }
    /**
     * Loads every enabled change type of the model with all of its fields. computeIfAbsent keeps
     * only the first record per number, so later records with the same number are dropped.
     */
    private void saveChangeTypeSortParam() {
        Map<String, DynamicObject> resultMap = new HashMap<>(16);
        DynamicObject[] invChangeTypes = BusinessDataServiceHelper.load("bcm_invchangetype",
                String.join(",", EntityMetadataCache.getDataEntityType("bcm_invchangetype").getAllFields().keySet()),
                new QFBuilder("model", "=", getModelId()).and("enable", "=", "1").toArray(), "model desc");
        for (DynamicObject invChangeType : invChangeTypes) {
            resultMap.computeIfAbsent(invChangeType.getString("number"), key -> {
                DynamicObject copyDy = AdjustOperationHelper.copyDynamicObject(invChangeType, false);
                // Keeps the loaded id when the model field loads as a DynamicObject, otherwise
                // assigns a new global id. Each copy is then tied to the current model and user.
                copyDy.set("id", invChangeType.get("model") instanceof DynamicObject ? invChangeType.getLong("id") : GlobalIdUtil.genGlobalLongId());
                copyDy.set("model", getModelId());
                copyDy.set("creator_id", RequestContext.get().getCurrUserId());
                return copyDy;
            });
        }
        DynamicObjectCollection setting = this.getModel().getDataEntity(true).getDynamicObjectCollection("changetypesortset");
        // The sort order is the 1-based grid position, so the third row gets dseq 3. Grid numbers
        // with no loaded change type are skipped. Loaded types that are not in the grid keep their
        // copied dseq.
        for (int i = 0; i < setting.size(); i++) {
            DynamicObject invChangeType = resultMap.get(setting.get(i).getString("number"));
            if (invChangeType != null) {
                invChangeType.set("dseq", i + 1);
            }
        }
        // The enabled change types of the model are deleted before the rebuilt set is saved.
        // Types that were not loaded with enable = 1 are kept as they are, and the order is taken only
        // from the rows still present in the grid.
        DeleteServiceHelper.delete("bcm_invchangetype", new QFBuilder("model", "=", getModelId()).and("enable", "=", "1").toArray());
        SaveServiceHelper.save(resultMap.values().toArray(new DynamicObject[0]));
        // The cache is cleared so that the next getInvChangetypeModel call reads the new order.
        InvestServiceHelper.clearInvChangetypeSettingCache(getModelId());
    }
    
    private void saveInvShareCaseSetting() {
        DynamicObjectCollection setting = this.getModel().getDataEntity(true).getDynamicObjectCollection(SHARE_CASE_SET_ENTITY);
        // The check runs only when there are rows. saveBatch is called even when the collection is
        // empty.
        if (!setting.isEmpty()) {
            checkShareCase(setting);
        }
        InvShareCaseSetHelper.saveBatch(setting, getModelId());
    }
    
    /**
     * Requires scenario, share case, entity and range on every row, and rejects duplicate rows.
     * Two rows count as duplicates when the numbers of entity, scenario and share case plus the
     * range, joined with "#", match. For example, two rows both giving "E1#S1#C1#1" cause an
     * error. The first failing row stops the save with a KDBizException.
     */
    private void checkShareCase(DynamicObjectCollection dynamicObjects) {
        Iterator<DynamicObject> iterator = dynamicObjects.iterator();
        Map<String, DynamicObject> caseMap = new HashMap<>(16);
        while (iterator.hasNext()) {
            DynamicObject next = iterator.next();
            Object scenario = next.get(SCENARIO);
            Object shareCase = next.get(SHARE_CASE);
            Object entity = next.get(ENTIRY);
            Object range = next.get(RANGE);
            if (Objects.isNull(scenario) || Objects.isNull(shareCase) || Objects.isNull(entity) || Objects.isNull(range)) {
                throw new KDBizException(ResManager.loadKDString("股权方案映射必录校验不通过。", "InvrelationSearchSetPlugin_15", FI_BCM_FORMPLUGIN, new Object[0]));
            }
            StringJoiner casesetStr = new StringJoiner("#");
            casesetStr.add(((DynamicObject) entity).getString("number"));
            casesetStr.add(((DynamicObject) scenario).getString("number"));
            casesetStr.add(((DynamicObject) shareCase).getString("number"));
            casesetStr.add(String.valueOf(range));
            if (caseMap.containsKey(casesetStr.toString())) {
                throw new KDBizException(ResManager.loadKDString("股权方案映射配置重复。", "InvrelationSearchSetPlugin_16", FI_BCM_FORMPLUGIN, new Object[0]));
            }
            caseMap.put(casesetStr.toString(), next);
        }
    }

    private void saveRelationPeekParam() {
        Long cslId = (Long) getModel().getValue("cslscheme_id");
        // With no scheme, or scheme 0, nothing is written and the stored peek settings are left as
        // they are.
        if (cslId == null || cslId == 0) {
            return;
        }
        DynamicObjectCollection configsettings = getModel().getDataEntity(true).getDynamicObjectCollection("ctrlpeeksetting");
        // An empty grid also returns before the delete, so stored settings for this scheme are
        // kept.
        if (configsettings.isEmpty()) {
            return;
        }
        // Builds one new bcm_ctrlorgsetting record per grid row, tied to the current model and
        // scheme.
        List<DynamicObject> toAddNewList = new ArrayList<>(configsettings.size());
        for (DynamicObject config : configsettings) {
            DynamicObject ctrlConfig = BusinessDataServiceHelper.newDynamicObject("bcm_ctrlorgsetting");
            ctrlConfig.set("model", getModelId());
            ctrlConfig.set("cslscheme", cslId);
            ctrlConfig.set("ctrlorg", config.get("ctrlorg"));
            ctrlConfig.set("mergeorg", config.get("mergeorg"));
            ctrlConfig.set("ispeek", config.get("ispeek"));
            toAddNewList.add(ctrlConfig);
        }
        // This runs inside the transaction opened in actionSave. The delete and reinsert of peek
        // settings for this model and scheme are committed together with the rest of the save.
        {
            QFBuilder ctrlOrgQb = new QFBuilder(MODEL, "=", getModelId());
            ctrlOrgQb.add("cslscheme", "=", cslId);
            DeleteServiceHelper.delete("bcm_ctrlorgsetting", ctrlOrgQb.toArray());
            if (toAddNewList.size() > 0) {
                SaveServiceHelper.save(toAddNewList.toArray(new DynamicObject[0]));
            }
        }
    }

    /*
     * 点击是否保存弹出框后
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        Object resultObj = messageBoxClosedEvent.getResult();
        // "beforeClosed" is the callback id set in beforeClosed. On Yes, the changed flag is
        // cleared first so that the close is not cancelled again.
        if ("beforeClosed".equals(callBackId)) {
            if (MessageBoxResult.Yes == resultObj) {// 点是
                // 关闭当前页面
                this.getModel().setDataChanged(false);
                this.getView().close();
            }
        }
    }
    
    /**
     * 体系变更时候，更新方案ID
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String fieldKey = e.getProperty().getName();
        Object oldValue = e.getChangeSet()[0].getOldValue();
        // A non-null model is remembered as the user's "bcm_invrelation_set" setting, by clearing
        // it and then setting it. After that, the scheme and all grids are reloaded and the
        // changed flag is reset, so simply loading a model does not count as an edit.
        if (MODEL.equals(fieldKey)) {
            DynamicObject newValue = (DynamicObject) e.getChangeSet()[0].getNewValue();
            if (newValue != null) {
                String modelId = newValue.getString("id");
                UserConfigServiceHelper.clearSetting(Long.parseLong(RequestContext.get().getUserId()), "bcm_invrelation_set");
                UserConfigServiceHelper.setSetting(Long.parseLong(RequestContext.get().getUserId()), "bcm_invrelation_set", newValue.getString("id"));
                // Here the scheme is set before the parameters are filled. loadCtrlOrgSetting runs
                // after it, so it reads the new scheme.
                this.initCslschemeValue(getModelId() + "", false);
                fillRelationSearchParam(Long.valueOf(modelId));
                loadCtrlOrgSetting();
                loadInvShareCaseSetting();
                loadChangeTypeSortSetting();
                getModel().setDataChanged(false);
            } else {
                // A cleared model is put back to its old value, so the form always keeps a model.
                getModel().setValue(MODEL, oldValue);
            }
        } else if ("cslscheme".equals(fieldKey)) {
            loadCtrlOrgSetting();
        }
    }

    @Override
    public long getModelId() {
        // Unboxes model_id. actionSave treats the value 0 as "no model selected".
        return (Long) this.getModel().getValue("model_id");
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // When there are unsaved changes, the close is cancelled and a confirmation is shown.
        // confirmCallBack closes the form if the answer is Yes.
        boolean ischanged = this.getModel().getDataChanged();
        if (ischanged) {// 弹出框关闭页面， 打开页面后页面变化后
            e.setCancel(true);
            String msg = ResManager.loadKDString("有未保存的数据，是否继续退出操作？", "InvrelationSearchSetPlugin_13", FI_BCM_FORMPLUGIN, new Object[0]);
            this.getView().showConfirm(msg, MessageBoxOptions.OKCancel, new ConfirmCallBackListener("beforeClosed", this));
        }
    }
}
