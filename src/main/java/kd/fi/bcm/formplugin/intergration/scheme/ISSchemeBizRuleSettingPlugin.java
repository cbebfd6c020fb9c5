/*
 * Lets the user pick which business rules of a model belong to an integration scheme, then run
 * them. The bill list shows the model's undeleted rules. btn_go copies the selected rows into the
 * toentryentity entry and btn_back removes them, while an id set serialized in the page cache
 * keeps the entry free of duplicates across requests. btn_save replaces the model's bcm_isbizrule
 * records with the entry. btn_execute saves first, then runs the rules that apply to the passed
 * period for each org and writes operation log lines. The model, dimension members, orgs and log
 * data all come from the form's custom parameters.
 */
package kd.fi.bcm.formplugin.intergration.scheme;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.login.utils.JSONUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.bizrule.BizRuleUtil;
import kd.fi.bcm.business.computing.BizRuleExecStarter;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.CurrencyEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.computing.bizrule.BizRuleExecParam;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;

public class ISSchemeBizRuleSettingPlugin extends AbstractBaseListPlugin {
    /**
     * Used only to record an IOException raised while parsing the log message map in
     * actionExecute.
     */
    protected static WatchLogger logger = BcmLogFactory.getWatchLogInstance(ISSchemeBizRuleSettingPlugin.class);
    /**
     * Key of the bill list that offers the rules available to pick.
     */
    private static final String billlistap = "billlistap";
    /**
     * Key of the entry that holds the chosen rules, one per row, in its tobizrule field.
     */
    private static final String toentryentity = "toentryentity";

    @Override
    public void initialize() {
        super.initialize();
        BillList bl = this.getControl(billlistap);
        // Every load of the list passes through setFilter, which restricts it to the current
        // model's undeleted rules.
        bl.addSetFilterListener(this::setFilter);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners("btn_go", "btn_back", "btn_save", "btn_execute");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // refreshToEntryEntity reads this model field, so it must be set before that call.
        this.getModel().setValue("model", this.getFormCustomParam("KEY_MODEL_ID"));
        this.refreshBillList();
        this.refreshToEntryEntity();
    }

    // Fills the selected-rule entry with the rules already saved for the model
    private void refreshToEntryEntity() {
        DynamicObject model = (DynamicObject) this.getModel().getValue("model");
        DynamicObject[] bizrules = BusinessDataServiceHelper.load("bcm_isbizrule", "id,bizrule",
                new QFilter[]{new QFilter("model", "=", model.getLong("id"))});
        // When nothing is saved for the model, the entry is left as it is.
        if (bizrules.length > 0) {
            this.getModel().deleteEntryData(toentryentity);
            // Rows are created in bulk and then filled by index, so row i receives the i-th loaded
            // record.
            this.getModel().batchCreateNewEntryRow(toentryentity, bizrules.length);
            int index = 0;
            for (DynamicObject bizrule : bizrules) {
                DynamicObject entityRow = this.getModel().getEntryRowEntity(toentryentity, index);
                entityRow.set("tobizrule", bizrule.get("bizrule"));
                index++;
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        // ruleSet keeps the ids of the rules moved into the entry, held in the page cache
        if (this.getPageCache().get("ruleSet") == null) {
            Set<Object> loadedRules = new HashSet<>();
            for (DynamicObject row : this.getModel().getEntryEntity(toentryentity)) {
                if (row.getDynamicObject("tobizrule") != null) {
                    loadedRules.add(row.getDynamicObject("tobizrule").getLong("id"));
                }
            }
            this.getPageCache().put("ruleSet", ObjectSerialUtil.toByteSerialized(loadedRules));
        }
        // This is a deserialized copy, so a change only lasts if it is written back to the cache,
        // as actionGo and actionBack do.
        Set<Object> ruleSet = (Set<Object>) ObjectSerialUtil.deSerializedBytes(this.getPageCache().get("ruleSet"));
        switch (key) {
            case "btn_go":
                actionGo(ruleSet);
                break;
            case "btn_back":
                actionBack(ruleSet);
                break;
            case "btn_save":
                actionSave();
                this.getView().showSuccessNotification(ResManager.loadKDString("\u4fdd\u5b58\u6210\u529f\u3002", "ISSchemeBizRuleSettingPlugin_0",
                        "fi-bcm-formplugin", new Object[0]));
                break;
            case "btn_execute":
                actionExecute();
                break;
        }
    }

    /**
     * Appends each selected list row whose id is not yet in ruleSet as a new entry row. New rows
     * go after the selectSize rows already present, and r counts only the rows actually added.
     * Example: the entry has 2 rows and the user selects ids 5, 7 and 9, with 7 already present; 5
     * lands in row 2 and 9 in row 3.
     */
    private void actionGo(Set<Object> ruleSet) {
        BillList billLsit = getControl(billlistap);
        int selectSize = this.getModel().getEntryEntity(toentryentity).size();
        ListSelectedRowCollection selectRows = billLsit.getSelectedRows();
        int r = 0;
        for (int i = 0; i < selectRows.size(); i++) {
            Object primaryKey = selectRows.get(i).getPrimaryKeyValue();
            if (!ruleSet.contains(primaryKey)) {
                ruleSet.add(primaryKey);
                this.getModel().createNewEntryRow(toentryentity);
                this.getModel().setValue("tobizrule", primaryKey, selectSize + r);
                r++;
            }
        }
        // Written back so the next click sees the added ids and will not add them again.
        this.getPageCache().put("ruleSet", ObjectSerialUtil.toByteSerialized(ruleSet));
    }

    // Removes the selected rows from the entry and from the cached rule set
    private void actionBack(Set<Object> ruleSet) {
        EntryGrid sEntryGrid = (EntryGrid) this.getView().getControl(toentryentity);
        int[] selects = sEntryGrid.getSelectRows();
        DynamicObjectCollection doc = this.getModel().getEntryEntity(toentryentity);
        for (int select : selects) {
            // The ids are removed before the rows are deleted, because the selected indexes refer
            // to the rows still present.
            ruleSet.remove(doc.get(select).getDynamicObject("tobizrule").getLong("id"));
        }
        this.getPageCache().put("ruleSet", ObjectSerialUtil.toByteSerialized(ruleSet));
        this.getModel().deleteEntryRows(toentryentity, selects);
    }

    /**
     * Builds one bcm_isbizrule record per entry row, linking the model to the chosen rule. With an
     * empty entry the delete still runs, so the model ends up with no saved rules.
     */
    private void actionSave() {
        DynamicObject model = (DynamicObject) this.getModel().getValue("model");
        // Replaces all rules saved for the model with the current entry
        this.doDelete(model.getLong("id"));

        DynamicObjectCollection doc = this.getModel().getEntryEntity(toentryentity);
        List<DynamicObject> bizRuleDynaObj = new ArrayList<>();
        doc.forEach(d -> {
            DynamicObject bizrule = BusinessDataServiceHelper.newDynamicObject("bcm_isbizrule");
            bizrule.set("model", model);
            bizrule.set("bizrule", d.getDynamicObject("tobizrule"));
            bizRuleDynaObj.add(bizrule);
        });
        if (bizRuleDynaObj.size() > 0) {
            DynamicObject rec = BusinessDataServiceHelper.newDynamicObject("bcm_isbizrule");
            // The save type comes from a freshly created bcm_isbizrule object; the object itself
            // is not saved.
            SaveServiceHelper.save(rec.getDynamicObjectType(), bizRuleDynaObj.toArray(new Object[0]));
        }

    }

    /**
     * Removes every bcm_isbizrule record whose model is the given id.
     */
    private void doDelete(Long model) {
        BusinessDataWriter.delete("bcm_isbizrule", new QFilter[]{new QFilter("model", "=", model)});
    }

    /**
     * Saves first, so the persisted selection matches what runs. The year, period, scenario and
     * currency custom params are JSON objects read for their id and number, and orgIds and orgNums
     * are JSON arrays. For each org one BizRuleExecParam is built and handed, with the
     * period-filtered rule ids, to BizRuleExecStarter.
     */
    private void actionExecute() {
        actionSave();
        DynamicObject model = (DynamicObject) this.getModel().getValue("model");
        JSONObject yearObj = (JSONObject) this.getFormCustomParam(DimTypesEnum.YEAR.getNumber());
        JSONObject periodObj = (JSONObject) this.getFormCustomParam(DimTypesEnum.PERIOD.getNumber());
        JSONObject sceneObj = (JSONObject) this.getFormCustomParam(DimTypesEnum.SCENARIO.getNumber());
        JSONObject currencyObj = (JSONObject) this.getFormCustomParam(DimTypesEnum.CURRENCY.getNumber());

        JSONArray orgIds = (JSONArray) this.getFormCustomParam("orgIds");
        JSONArray orgNums = (JSONArray) this.getFormCustomParam("orgNums");

        Object[] orgids = orgIds.toArray();
        String[] orgnums = orgNums.toArray(new String[0]);

        // Computed once from the entry and shared by every org.
        List<Long> bizRuleIds = getBizRuleIds(periodObj.getLong("id"));

        String modelNum = model.getString("number");
        if (CurrencyEnum.EC.getNumber().equals(currencyObj.getString("number"))) {
            // Entity currency: each org runs with its own currency member
            QFBuilder currencyBuilder = new QFBuilder();
            currencyBuilder.add("id", "in", orgids);
            DynamicObjectCollection orgs = QueryServiceHelper.query("bcm_entitymembertree", "id,number,currency.number",
                    currencyBuilder.toArray());
            // The currency id is looked up by the number of the org's own currency. A number that
            // is not among the model's currency members gives a null id.
            Map<String, Long> currencyMap = this.getCurrencyNum2IdMap(model.getLong("id"));
            for (DynamicObject org : orgs) {
                BizRuleExecParam target = new BizRuleExecParam(modelNum);
                target.addCommonParamPair(PresetConstant.ENTITY_DIM, org.getLong("id"), org.getString("number"));
                target.addCommonParamPair(PresetConstant.CURRENCY_DIM, currencyMap.get(org.getString("currency.number")), org.getString("currency.number"));
                setCommonParams(target, yearObj, periodObj, sceneObj);
                // Every org runs against the model's process member IRpt.
                target.addCommonParamPair(PresetConstant.PROCESS_DIM, MemberReader.findProcessMemberByNum(modelNum, "IRpt").getId(), "IRpt");
                BizRuleExecStarter.execBizRule(bizRuleIds, target, false);
            }

        } else {
            // orgids and orgnums are read at the same index, so the caller must pass them in
            // matching order. The loop length follows orgnums.
            for (int i = 0; i < orgnums.length; i++) {
                BizRuleExecParam param = new BizRuleExecParam(model.getString("number"));
                param.getCommonParam().addCommonParamPair(DimTypesEnum.ENTITY.getNumber(), Long.valueOf(orgids[i].toString()), orgnums[i]);
                param.getCommonParam().addCommonParamPair(DimTypesEnum.CURRENCY.getNumber(), currencyObj.getLong("id"), currencyObj.getString("number"));
                setCommonParams(param, yearObj, periodObj, sceneObj);
                param.addCommonParamPair(PresetConstant.PROCESS_DIM, MemberReader.findProcessMemberByNum(modelNum, "IRpt").getId(), "IRpt");
                BizRuleExecStarter.execBizRule(bizRuleIds, param, false);
            }
        }

        this.getView()
                .showSuccessNotification(ResManager.loadKDString("\u6267\u884c\u63d0\u4ea4\u5b8c\u6210\uff0c\u8fdb\u5165\u4e1a\u52a1\u89c4\u5219\u5217\u8868\u67e5\u770b\u6267\u884c\u60c5\u51b5\u3002", "ISSchemeBizRuleSettingPlugin_1",
                        "fi-bcm-formplugin", new Object[0]));

        // Writes an operation log entry for each org/scheme passed in by the caller
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Object logMessageMap = formShowParameter.getCustomParam("logMessageMap");
        try {

            // Each value is a list holding org name, number, scheme number and scheme name at
            // positions 0 to 3. A parse IOException is only logged, after the rules have already
            // been submitted.
            Map<String, ArrayList<Object>> map = JSONUtils.cast(logMessageMap.toString(), Map.class);
            Iterator<Map.Entry<String, ArrayList<Object>>> iterator = map.entrySet().iterator();
            while (iterator.hasNext()) {
                ArrayList<Object> value = iterator.next().getValue();
                String orgName = (String) value.get(0);
                String number = (String) value.get(1);
                String schemeNumber = (String) value.get(2);
                String schemeName = (String) value.get(3);
                OperationLogUtil.writeOperationLog(this.getView(),
                        ResManager.loadKDString("\u4e1a\u52a1\u89c4\u5219\u6267\u884c", "ISSchemeBizRuleSettingPlugin_2", "fi-bcm-formplugin", new Object[0]),
                        String.format(ResManager.loadKDString("%1$s %2$s %3$s %4$s,\u4e1a\u52a1\u89c4\u5219\u6267\u884c\u6210\u529f", "ISSchemeBizRuleSettingPlugin_3",
                                "fi-bcm-formplugin", new Object[0]), orgName, number, schemeNumber, schemeName),
                        this.getModelId());
            }
        } catch (IOException e) {
            logger.error(e);
        }

    }

    // Ids of the entry's rules that apply to the given period
    private List<Long> getBizRuleIds(Long period) {
        List<Long> bizRuleIds = new ArrayList<>();

        DynamicObjectCollection doc = this.getModel().getEntryEntity(toentryentity);
        doc.forEach(d -> {
            DynamicObject bizrule = d.getDynamicObject("tobizrule");
            // isEffective runs one scope query per entry row.
            if (isEffective(bizrule, period)) {
                bizRuleIds.add(bizrule.getLong("id"));
            }
        });
        return bizRuleIds;

    }

    /**
     * Maps the currency member numbers of the model to their ids.
     *
     * @param modelid
     */
    private Map<String, Long> getCurrencyNum2IdMap(Long modelid) {
        DynamicObject[] currency = BusinessDataServiceHelper.load("bcm_currencymembertree", "id,number",
                new QFilter[]{new QFilter("model", "=", modelid)});
        // If a number occurs twice, the later id overwrites the earlier one.
        Map<String, Long> map = new HashMap<>(currency.length);
        for (DynamicObject cur : currency) {
            map.put(cur.getString("number"), cur.getLong("id"));
        }
        return map;
    }

    /**
     * Adds year, period and scenario as id/number pairs. Both execute branches share it, so they
     * differ only in entity, currency and process.
     */
    private void setCommonParams(BizRuleExecParam param, JSONObject yearObj, JSONObject periodObj, JSONObject sceneObj) {

        param.getCommonParam().addCommonParamPair(DimTypesEnum.YEAR.getNumber(), yearObj.getLong("id"), yearObj.getString("number"));
        param.getCommonParam().addCommonParamPair(DimTypesEnum.PERIOD.getNumber(), periodObj.getLong("id"), periodObj.getString("number"));
        param.getCommonParam().addCommonParamPair(DimTypesEnum.SCENARIO.getNumber(), sceneObj.getLong("id"), sceneObj.getString("number"));

    }

    /**
     * Reads the rule's scope rows on the model's period dimension. When any exist, the rule is
     * effective only if one of them is periodId. Example: a rule scoped to members 101 and 102
     * runs for period 102 but is skipped for 103.
     */
    private boolean isEffective(DynamicObject bizrule, Long periodId) {
        long periodDimensionId = BizRuleUtil.getPeriodDimensionId(this.getModelId());
        QFilter filter = new QFilter("bizrule", "=", bizrule.getLong("id"));
        filter.and("dimension", "=", periodDimensionId);
        DynamicObjectCollection scopeColl = QueryServiceHelper.query("bcm_bizrulescope", "member",
                new QFilter[]{filter});
        // A rule without a period scope applies to every period
        if (scopeColl == null || scopeColl.isEmpty()) {
            return true;
        } else {
            for (DynamicObject scope : scopeColl) {
                // periodId is unboxed here, so the values are compared rather than references.
                if (periodId == scope.getLong("member")) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Clearing the selection keeps an earlier selection from being carried into btn_go.
     */
    private void refreshBillList() {
        BillList billList = this.getControl(billlistap);
        billList.clearSelection();
        billList.refresh();
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        // Adds two filters: only rules of the current model id, and only those with deletestatus
        // false.
        super.setFilter(e);
        e.getQFilters().add(new QFilter("model", "=", this.getModelId()));
        e.getQFilters().add(new QFilter("deletestatus", "=", false));
    }
}
