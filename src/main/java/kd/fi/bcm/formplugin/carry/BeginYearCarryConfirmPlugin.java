/*
 * Runs a confirmation dialog that carries balances from a prior scenario, year and period into the
 * current year's opening for one or more report templates. On creation it fills the fields from
 * custom parameters passed by the parent view and picks the prior scenario and period, taken from
 * a saved carry mapping when one exists and otherwise derived from the scenario's period list. The
 * F7 lists for prior scenario and prior period are narrowed by the user's scenario permissions and
 * by the chosen scenario's periods, and changing the prior scenario clears the prior period. The
 * OK button validates input, gathers templates and organisation numbers, drops organisations whose
 * consolidation flow is submitted, runs the carry per template, writes log lines and returns a
 * message to the parent. The account button opens a member selector, and its result is stored as
 * display text in the field plus a JSON list in the page cache.
 */
package kd.fi.bcm.formplugin.carry;

import com.google.common.collect.ArrayListMultimap;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.login.utils.JSONUtils;
import kd.bos.login.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.allinone.model.McStatus;
import kd.fi.bcm.business.carry.CarryServiceHelper;
import kd.fi.bcm.business.convert.util.ConvertUtil;
import kd.fi.bcm.business.dimension.data.DimensionMsgCache;
import kd.fi.bcm.business.dimension.helper.QueryDimensionServiceHelper;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.util.SpreadMemUtil;
import kd.fi.bcm.business.util.TemplateUtil;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.CurrencyEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.Permission.DataTypeEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.PeriodUtils;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.dimension.util.DimensionUtil;

/**
 * 功能描述：年初结转弹出框插件。
 */
public class BeginYearCarryConfirmPlugin extends AbstractBaseFormPlugin {
    /**
     * Control keys of the form. scenario, year, period and the three "last" fields are read at
     * entry row 0, while model and currency are read as header values.
     */
    private static final String model = "model";
    private static final String scenario = "scenario";
    private static final String year = "year";
    private static final String period = "period";
    private static final String lastscenario = "lastscenario";
    private static final String lastyear = "lastyear";
    private static final String lastperiod = "lastperiod";
    private static final String currency = "currency";
    private static final String btn_ok = "btn_ok";
    private static final String ACCOUNT = "account";
    /**
     * Used only when the log payload cannot be parsed after a carry.
     */
    protected static WatchLogger logger = BcmLogFactory.getWatchLogInstance(BeginYearCarryConfirmPlugin.class);

    /**
     * The OK button and the account field get click events, and the prior period and prior
     * scenario pickers get F7 events so beforeF7Select can narrow their lists.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners(btn_ok, ACCOUNT);
        BasedataEdit lastperiodBE = getControl(lastperiod);
        lastperiodBE.addBeforeF7SelectListener(this);
        BasedataEdit acc = getControl(lastscenario);
        acc.addBeforeF7SelectListener(this);
    }

    /**
     * initEntry fills the values first, then setVisible adjusts the panels according to how the
     * dialog was opened.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        initEntry();
        setVisible();
    }

    /**
     * A templateid parameter hides the two flex panels. When the parent view is bcm_carrylist, the
     * account field is shown and the same panels are hidden; with any other parent the account
     * field is hidden.
     */
    private void setVisible() {
        if (getView().getFormShowParameter().getCustomParam("templateid") != null) {
            getView().setVisible(false, "flexpanelap8", "flexpanelap9");
        }
        if ("bcm_carrylist".equals(getView().getParentView().getEntityId())) {
            getView().setVisible(true, ACCOUNT);
            getView().setVisible(false, "flexpanelap8", "flexpanelap9");
            getView().updateView();
        } else {
            getView().setVisible(false, ACCOUNT);
        }
    }

    /**
     * The prior period list is filtered only once a prior scenario is chosen; without one it opens
     * unfiltered. The prior scenario list excludes the ids returned by getPerm, and an empty set
     * leaves it unfiltered.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        super.beforeF7Select(e);
        BasedataEdit bs = (BasedataEdit) e.getSource();
        String key = bs.getKey();
        if (key.equals(lastperiod)) {
            if (this.getModel().getValue(lastscenario, 0) != null) {
                setF7Qfilter(e);
            }
        } else if (lastscenario.equals(key)) {
            Set<Long> perm = getPerm();
            if (!perm.isEmpty()) {
                ListShowParameter listShowParameter = (ListShowParameter) e.getFormShowParameter();
                ListFilterParameter listFilterParameter = listShowParameter.getListFilterParameter();
                listFilterParameter.setFilter(new QFilter("id", "not in", perm));
            }
        }
    }

    /**
     * Returns the scenario member ids the current user is denied. Model managers get an empty set,
     * so nothing is excluded. For other users, only multimap entries whose key equals the
     * DataTypeEnum.NO index are kept. Example: entries {NO:101, NO:102, other:103} give {101,
     * 102}.
     */
    private Set<Long> getPerm() {
        boolean modelManager = MemberPermHelper.isModelManager(this.getModelId());
        Set<Long> set = new HashSet<>();
        if (modelManager) {
            return set;
        }
        ArrayListMultimap<String, Long> map = PermClassEntityHelper.getPermissionMap("bcm_scenemembertree",
                String.valueOf(getModelId()), String.valueOf(getUserId()));
        Collection<Map.Entry<String, Long>> entries = map.entries();

        for (Map.Entry<String, Long> entrie : entries) {
            if (DataTypeEnum.NO.getIndex().equals(entrie.getKey())) {
                set.add(entrie.getValue());
            }
        }
        return set;
    }

    /**
     * Limits the prior period picker to the current model and to periods attached to the selected
     * prior scenario. Adjustment periods not used in the prior year are removed, and the list is
     * ordered by dseq.
     */
    private void setF7Qfilter(BeforeF7SelectEvent e) {
        List<QFilter> qFilters = new ArrayList<>();
        qFilters.add(new QFilter("model", "=", getModelId()));
        Long scenarioId = ((DynamicObject) this.getModel().getValue(lastscenario, 0)).getLong("id");
        DynamicObject dot = BusinessDataServiceHelper.loadSingle(scenarioId, "bcm_scenemembertree",
                "sceneperiod");
        List<Long> ids = new ArrayList<>();
        DynamicObjectCollection sceneperiod = dot.getDynamicObjectCollection("sceneperiod");
        // Ids of the scenario's periods. The query below loads every period member of the model so
        // that adjustment periods can be checked against the prior year.
        sceneperiod.forEach(p -> ids.add(p.getDynamicObject("fbasedataid").getLong("id")));
        DynamicObjectCollection members = QueryServiceHelper.query("bcm_periodmembertree",
                "id,isleaf,isadjust,useyear,dseq", new QFilter("model.id", "=", this.getModelId()).toArray(), "level,dseq");
        for (DynamicObject member : members) {
            // useyear is matched by substring containment of the prior year number, read from the
            // event's row. Removing an id that is not in the scenario's list changes nothing.
            if (member.getBoolean("isadjust") && !member.getString("useyear").contains((((DynamicObject) this.getModel().getValue(lastyear, e.getRow())).getString("number")))) {
                ids.remove(member.getLong("id"));
            }
        }
        qFilters.add(new QFilter("id", "in", ids));
        ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
        ListFilterParameter listFilterParameter = showParameter.getListFilterParameter();
        // Replaces any filters already on the list with the two built here.
        listFilterParameter.setQFilters(qFilters);
        listFilterParameter.setOrderBy("dseq");
    }

    /**
     * When the prior scenario is cleared, the old id is written back and the method returns
     * without touching the period. Any real change empties the prior period at row 0, because the
     * old period may not belong to the new scenario.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();
        if (lastscenario.equals(propertyName)) {
            DynamicObject oldValue = (DynamicObject) e.getChangeSet()[0].getOldValue();
            DynamicObject newValue = (DynamicObject) e.getChangeSet()[0].getNewValue();
            if (newValue == null && oldValue != null) {
                this.getModel().setValue(e.getProperty().toString(), oldValue.getLong("id"));
                return;
            }
            //上期期间清空
            this.getModel().setValue(lastperiod, null, 0);
            // Pushes the emptied period cell at row 0 to the client.
            getView().updateView(lastperiod, 0);
        }
    }

    /**
     * btn_ok runs the carry and closes the dialog on success, and the account key opens the
     * account member selector.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if (key.equals(btn_ok)) {

            //校验条件
            validatorCondition();

            //获取拖出报表
            Set<Long> templateIds = getSelectTemplateIds();
            // Stops before any parameters are read when no template can be found.
            if (templateIds == null || templateIds.isEmpty()) {
                throw new KDBizException(ResManager.loadKDString("没有需要年结的报表记录。", "BeginYearCarryConfirmPlugin_0", "fi-bcm-formplugin", new Object[0]));
            }

            //参数获取
            boolean isDC = ((DynamicObject) this.getModel().getValue(currency)).getString("number").equals(CurrencyEnum.DC.number);
            // Currency keys are added only for non-DC currencies, so currencyNum is absent on the
            // DC path, which never reads it.
            Map<String, String> paramMap = getParam(isDC);

            //组织
            Map<Long, Set<String>> orgIdNumberMap = getOrgNumbers(paramMap);

            // Flattens every organisation's number set into one set for the carry. In subtree mode
            // a child E01 under E00 contributes both "E01" and "E00_E01".
            Set<String> orgnumbers = new HashSet<>(16);
            for (Set<String> numset : orgIdNumberMap.values()) {
                orgnumbers.addAll(numset);
            }
            //若智能合并流程状态为已提交/归档，不能年初结转
            Long modelId = Long.valueOf(paramMap.get("modelId"));
            Long scenarioId = Long.valueOf(paramMap.get("scenarioId"));
            Long yearId = Long.valueOf(paramMap.get("yearId"));
            Long periodId = Long.valueOf(paramMap.get("periodId"));
            //判断智能合并流程环节，提交/归档不传递
            Map<Long, McStatus> mcStatusMap = McStatus.batchGetMcStatus(modelId, orgIdNumberMap.keySet(), scenarioId, yearId, periodId);
            // Each organisation whose flow is submitted has its whole number set removed, so both
            // its plain and parent-qualified forms leave the carry.
            for (Map.Entry<Long, Set<String>> entry : orgIdNumberMap.entrySet()) {
                McStatus mcStatus = mcStatusMap.get(entry.getKey());
                if (mcStatus.getFlow().isSubmit()) {
                    orgnumbers.removeAll(entry.getValue());
                }
            }
            // "1" and "2" select the reporting mode. In getOrgNumbers, "2" expands a non-root
            // organisation to its subtree, and here "1" makes an empty organisation set an error
            // rather than a success notice.
            String onlyselfOrNot = (String) this.getModel().getValue("radiogroupfield");
            // When every organisation was skipped, mode "1" raises an error. Other modes show a
            // success notice and return without carrying, logging or closing the dialog.
            if (orgnumbers.isEmpty()) {
                if ("1".equals(onlyselfOrNot)) {
                    throw new KDBizException(ResManager.loadKDString("当前组织的默认币报表流程状态为“已提交”或“已归档”，不允许年初结转。", "BeginYearCarryConfirmPlugin_5", "fi-bcm-formplugin", new Object[0]));
                }
                getView().showSuccessNotification(ResManager.loadKDString("年结成功，已跳过智能合并中流程状态为非处理中的组织记录。", "BeginYearCarryConfirmPlugin_6", "fi-bcm-formplugin", new Object[0]));
                return;
            }

            //年结执行
            try {
                // Chooses the currency per template. DC passes null. EC in mode "1" uses the
                // organisation's own default currency from the entity member. Any other currency
                // passes the selected currency number.
                for (Long templateId : templateIds) {
                    if (isDC) {
                        //默认币年结
                        carryOperation(templateId, paramMap, orgnumbers, null);
                    } else if (CurrencyEnum.EC.number.equals(paramMap.get("currencyNum")) && "1".equals(onlyselfOrNot)) {
                        //仅本级年结时组织的默认币和执行币相同。
                        if (orgnumbers.size() != 1) {
                            // In this branch the set must hold exactly one number. Otherwise the
                            // handler returns at once, so remaining templates, logging and closing
                            // are not reached.
                            return;
                        }
                        // orgid arrives as a String custom parameter and is parsed here, which can
                        // raise the NumberFormatException handled below.
                        Long orgId = Long.valueOf((String) getView().getFormShowParameter().getCustomParam("orgid"));
                        DynamicObject org = QueryServiceHelper.queryOne("bcm_entitymembertree", "currency.number",
                                new QFilter("id", "=", orgId).toArray());
                        if (org == null || org.getString("currency.number") == null) {
                            throw new KDBizException(ResManager.loadKDString("组织的默认币为空。", "BeginYearCarryConfirmPlugin_7", "fi-bcm-formplugin", new Object[0]));
                        }
                        carryOperation(templateId, paramMap, orgnumbers, org.getString("currency.number"));
                    } else {
                        carryOperation(templateId, paramMap, orgnumbers, paramMap.get("currencyNum"));
                    }
                }
            } catch (NumberFormatException e) {
                // Rewraps the parse failure as a business exception so the message reaches the
                // user. carryOperation already wraps its own failures.
                throw new KDBizException(e.getMessage());
            }

            // logMap is a JSON object whose values are lists holding organisation name, number and
            // name in positions 0 to 2. Each entry yields one log line combined with the current
            // year and period numbers.
            Object logMessageMap = getView().getFormShowParameter().getCustomParams().get("logMap");
            String yearNum = paramMap.get("yearNum");
            String periodNum = paramMap.get("periodNum");

            try {
                Map map = JSONUtils.cast(logMessageMap.toString(), Map.class);
                Iterator<Map.Entry<String, ArrayList<Object>>> iterator = map.entrySet().iterator();
                while (iterator.hasNext()) {
                    ArrayList<Object> value = iterator.next().getValue();
                    String norgName = (String) value.get(0);
                    String number = (String) value.get(1);
                    String name = (String) value.get(2);
                    writeLog(ResManager.loadKDString("年结", "BeginYearCarryConfirmPlugin_1", "fi-bcm-formplugin", new Object[0]),
                            String.format(ResManager.loadKDString("%1$s %2$s %3$s %4$s %5$s，年结操作成功", "BeginYearCarryConfirmPlugin_2", "fi-bcm-formplugin", new Object[0]),
                                    norgName, yearNum, periodNum, number, name));
                }
            } catch (IOException e) {
                // A parse failure is only logged. The carry has already run, so the dialog still
                // returns its message and closes.
                logger.error(e);
            }
            // Mode "1" reports plain success, and other modes report that organisations outside
            // the processing state were skipped.
            if ("1".equals(onlyselfOrNot)) {
                returnDataToParent(ResManager.loadKDString("年结执行成功。", "BeginYearCarryConfirmPlugin_3", "fi-bcm-formplugin", new Object[0]));
            } else {
                returnDataToParent(ResManager.loadKDString("年结成功，已跳过智能合并中流程状态为非处理中的组织记录。", "BeginYearCarryConfirmPlugin_6", "fi-bcm-formplugin", new Object[0]));
            }
            getView().close();
        } else if (ACCOUNT.equals(key)) {
            // Opens a modal multi-member selector for the account dimension. The dimension
            // parameter is that dimension's sequence from DimensionMsgCache, and the callback
            // action id is the account key, which closedCallBack matches on.
            FormShowParameter para = new FormShowParameter();
            DimensionMsgCache dmc = new DimensionMsgCache(this.getModelId());
            para.setFormId("bcm_mulmemberf7base_tem");
            para.getOpenStyle().setShowType(ShowType.Modal);
            this.getPageCache().put("KEY_MODEL_ID", String.valueOf(this.getModelId()));
            Map<String, Object> params = new HashMap<>(16);
            params.put("dimension", String.valueOf(dmc.getSeq(DimTypesEnum.ACCOUNT.getNumber())));
            params.put("sign", key);
            para.setCustomParams(params);
            para.setCaption(String.format(ResManager.loadKDString("%s - 成员选择", "BeginYearCarryConfirmPlugin_8", "fi-bcm-formplugin", new Object[0]), dmc.getName(key)));
            CloseCallBack closeCallBack = new CloseCallBack(this, key);
            para.setCloseCallBack(closeCallBack);
            // An empty account field clears the cached selection, keeping the cache in step with
            // the field.
            if (StringUtils.isEmpty(this.getModel().getValue(ACCOUNT, 0).toString())) {
                getPageCache().put(ACCOUNT, null);
            }
            this.getView().showForm(para);
        }
    }

    /**
     * Reads each returned row by position: 2 is the number, 3 the name, 4 the id, 5 the scope and
     * 6 the parent id. Range VALUE_10 shows "number name; ", and other ranges add "的" plus the
     * range name. Example: rows 1001 Cash and 1002 Bank, both VALUE_10, build "1001 Cash; 1002
     * Bank; ", and the trailing space is cut to "1001 Cash; 1002 Bank;".
     */
    @SuppressWarnings("unchecked")
    @Override
    public void closedCallBack(ClosedCallBackEvent cb) {
        super.closedCallBack(cb);
        String key = cb.getActionId();
        if (ACCOUNT.equals(key) && cb.getReturnData() != null) {
            DynamicObjectCollection docs = (DynamicObjectCollection) cb.getReturnData();
            StringBuilder sb = new StringBuilder();
            List<Map<String, String>> list = new ArrayList<>(docs.size());
            for (int i = 0; i < docs.size(); i++) {
                Map<String, String> map = new HashMap<>(16);
                DynamicObject doc = docs.get(i);
                map.put("id", doc.get(4).toString());
                map.put("scope", doc.get(5).toString());
                map.put("number", doc.get(2).toString());
                map.put("name", doc.get(3).toString());
                map.put("pid", doc.get(6).toString());
                if (RangeEnum.getRangeByVal(doc.getInt(5)) == RangeEnum.VALUE_10) {
                    sb.append(doc.get(2).toString()).append(' ');
                    sb.append(doc.get(3).toString()).append(';').append(' ');
                } else {
                    sb.append(doc.get(2).toString()).append(' ').append(doc.get(3).toString())
                            .append(ResManager.loadKDString("的", "BeginYearCarryConfirmPlugin_9", "fi-bcm-formplugin", new Object[0]))
                            .append(RangeEnum.getRangeByVal(doc.getInt(5)).getName()).append(';').append(' ');
                }
                list.add(map);
            }
            // Only a non-empty selection updates the field and the cached JSON list, so an empty
            // return leaves both unchanged.
            if (sb.length() > 0 && !"null".equals(sb.toString()) && !"".equals(sb.toString())) {
                this.getModel().setValue(key, sb.substring(0, sb.length() - 1));
                getPageCache().put(ACCOUNT, SerializationUtils.toJsonString(list));
            }
        }
    }

    /**
     * Parses the template's spreadsheet into groups of change-type and account members. Each group
     * whose change types include BFLY or BBOY adds its accounts, and simpleCarry runs only when at
     * least one account was found. currency is null for DC. Any failure is logged and rethrown as
     * a business exception with the same message.
     */
    private void carryOperation(Long templateid, Map<String, String> paramMap, Set<String> orgs, String currency) {
        //取模板中变动类型为BFLY或BBOY的科目进行结转。
        try {
            Set<String> accounts = new HashSet<>();
            List<Map<String, Set<String>>> scope = SpreadMemUtil.analysisMemberFromSheet(SpreadMemUtil.querySpreadManager(templateid),
                    TemplateUtil.getTempModel(templateid), new String[]{DimTypesEnum.CHANGETYPE.getNumber(), DimTypesEnum.ACCOUNT.getNumber()});
            scope.forEach(e -> {
                Set<String> cts = e.get(PresetConstant.CHANGETYPE_DIM);
                if (cts != null && (cts.contains("BFLY") || cts.contains("BBOY"))) {
                    accounts.addAll(e.get(PresetConstant.ACCOUNT_DIM));
                }
            });
            if (!accounts.isEmpty()) {
                CarryServiceHelper.simpleCarry(Long.parseLong(paramMap.get("modelId")), paramMap.get("modelNum"),
                        paramMap.get("lastScenarioNum"), paramMap.get("lastyearNum"), paramMap.get("lastperiodNum"),
                        paramMap.get("scenarioNum"), paramMap.get("yearNum"), paramMap.get("periodNum"),
                        orgs, accounts, currency);
            }
        } catch (Exception e) {
            log.error(e);
            throw new KDBizException(e.getMessage());
        }
    }

    /**
     * A single templateid parameter wins. Otherwise the carryids list is mapped through
     * bcm_reportlistentity to template ids, and duplicates collapse in the set.
     */
    private Set<Long> getSelectTemplateIds() {

        Set<Long> templateids = new HashSet<>();

        if (getView().getFormShowParameter().getCustomParam("templateid") != null) {
            templateids.add((Long) getView().getFormShowParameter().getCustomParam("templateid"));
        } else {
            List<Long> carryids = (List<Long>) getView().getFormShowParameter().getCustomParam("carryids");
            QFilter filter = new QFilter("id", "in", carryids);
            DynamicObjectCollection collection = QueryServiceHelper.query("bcm_reportlistentity", "id, template", new QFilter[]{filter});
            for (DynamicObject col : collection) {
                templateids.add(col.getLong("template"));
            }
        }

        return templateids;
    }

    /**
     * Maps organisation id to the numbers used by the carry. Mode "2" with an organisation other
     * than the entity dimension root covers the organisation and its descendants under the same
     * model and cslscheme. Otherwise only the selected organisation is used, with its plain
     * number.
     */
    private Map<Long, Set<String>> getOrgNumbers(Map<String, String> paramMap) {
        Map<Long, Set<String>> orgIdNumberMap = new HashMap<>(16);
        String orgid = (String) this.getView().getFormShowParameter().getCustomParam("orgid");
        String onlyselfOrNot = (String) this.getModel().getValue("radiogroupfield");
        DynamicObject org = QueryDimensionServiceHelper.getMemMsgById(orgid, "bcm_entitymembertree");
        if (!DimTypesEnum.ENTITY.getNumber().equals(org.getString("number")) && "2".equals(onlyselfOrNot)) {
            QFBuilder qf = new QFBuilder("model", "=", ConvertUtil.convertStrToLong(paramMap.get("modelId")));
            qf.add("cslscheme", "=", org.getLong("cslscheme"));
            qf.add("longnumber", "like", org.getString("longnumber") + "%");
            DynamicObjectCollection result = QueryServiceHelper.query("bcm_entitymembertree", "id,number,parent.number,parent", qf.toArray());
            // The prefix match can also return siblings, so only members reached through the parent chain are kept.
            Set<Long> subtree = new HashSet<>(16);
            subtree.add(org.getLong("id"));
            // Repeats passes until one adds nothing, so row order does not matter. Example: org A
            // (id 1), with C (parent 2) listed before B (parent 1). Pass one skips C and adds B,
            // pass two adds C, and pass three adds nothing and stops.
            boolean added = true;
            while (added) {
                added = false;
                for (DynamicObject member : result) {
                    if (!subtree.contains(member.getLong("id")) && subtree.contains(member.getLong("parent"))) {
                        // The guard ensures the id is absent, so add returns true here and another
                        // pass follows.
                        added |= subtree.add(member.getLong("id"));
                    }
                }
            }
            result.forEach(e -> {
                if (!subtree.contains(e.getLong("id"))) {
                    return;
                }
                // The selected organisation also matches its own prefix, so it too gets both the
                // plain and the parent-qualified number.
                Set<String> tempnums = new HashSet<>(2);
                tempnums.add(e.getString("number"));
                tempnums.add(e.getString("parent.number") + "_" + e.getString("number"));
                orgIdNumberMap.put(e.getLong("id"), tempnums);
            });
        } else {
            // Only the plain number is used outside subtree mode.
            Set<String> tempnums = new HashSet<>(2);
            tempnums.add(org.getString("number"));
            orgIdNumberMap.put(org.getLong("id"), tempnums);
        }
        return orgIdNumberMap;
    }

    /**
     * Collects ids and numbers as strings. Header fields are read without a row, and entry fields
     * at row 0.
     */
    private Map<String, String> getParam(boolean isDC) {
        Map<String, String> paramMap = new HashMap<>();
        paramMap.put("modelId", ((DynamicObject) this.getModel().getValue(model)).getString("id"));
        paramMap.put("modelNum", ((DynamicObject) this.getModel().getValue(model)).getString("number"));
        paramMap.put("scenarioId", ((DynamicObject) this.getModel().getValue(scenario, 0)).getString("id"));
        paramMap.put("scenarioNum", ((DynamicObject) this.getModel().getValue(scenario, 0)).getString("number"));
        paramMap.put("yearId", ((DynamicObject) this.getModel().getValue(year, 0)).getString("id"));
        paramMap.put("yearNum", ((DynamicObject) this.getModel().getValue(year, 0)).getString("number"));
        paramMap.put("periodId", ((DynamicObject) this.getModel().getValue(period, 0)).getString("id"));
        paramMap.put("periodNum", ((DynamicObject) this.getModel().getValue(period, 0)).getString("number"));
        paramMap.put("lastyearId", ((DynamicObject) this.getModel().getValue(lastyear, 0)).getString("id"));
        paramMap.put("lastyearNum", ((DynamicObject) this.getModel().getValue(lastyear, 0)).getString("number"));
        paramMap.put("lastperiodId", ((DynamicObject) this.getModel().getValue(lastperiod, 0)).getString("id"));
        paramMap.put("lastperiodNum", ((DynamicObject) this.getModel().getValue(lastperiod, 0)).getString("number"));
        paramMap.put("lastScenarioId", ((DynamicObject) this.getModel().getValue(lastscenario, 0)).getString("id"));
        paramMap.put("lastScenarioNum", ((DynamicObject) this.getModel().getValue(lastscenario, 0)).getString("number"));
        if (!isDC) {
            paramMap.put("currencyId", ((DynamicObject) this.getModel().getValue(currency)).getString("id"));
            paramMap.put("currencyNum", ((DynamicObject) this.getModel().getValue(currency)).getString("number"));
        }
        return paramMap;
    }

    /**
     * Only the prior period is checked. It can be empty when initEntry found no default period.
     */
    private void validatorCondition() {
        if (this.getModel().getValue(lastperiod, 0) == null) {
            throw new KDBizException(ResManager.loadKDString("请先填写上年期间。", "BeginYearCarryConfirmPlugin_4", "fi-bcm-formplugin", new Object[0]));
        }
    }

    /**
     * Fills the form from parent-supplied ids keyed by entity names. A saved bcm_carrymap row
     * matching model, scenario, year, current period and prior year supplies the prior scenario
     * and period when both are set. Otherwise the prior scenario becomes the current scenario, and
     * the prior period becomes the default computed below.
     */
    private void initEntry() {
        Long modelid = (Long) getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
        String modelNum = MemberReader.findModelNumberById(this.getModelId());
        Long currencyid = (Long) getView().getFormShowParameter().getCustomParam("bcm_currencymembertree");
        this.getModel().setValue(model, modelid);
        this.getModel().setValue(currency, currencyid);
        Long sceneid = (Long) getView().getFormShowParameter().getCustomParam("bcm_scenemembertree");
        Long yearid = (Long) getView().getFormShowParameter().getCustomParam("bcm_fymembertree");
        Long periodid = (Long) getView().getFormShowParameter().getCustomParam("bcm_periodmembertree");
        Long lastyearid = (Long) getView().getFormShowParameter().getCustomParam("lastyearid");

        DynamicObject scenarioEntity = BusinessDataServiceHelper.loadSingle(sceneid, "bcm_scenemembertree");
        DynamicObject lastYearEntity = QueryServiceHelper.queryOne("bcm_fymembertree", "id,number",
                new QFilter("id", "=", lastyearid).toArray());

        this.getModel().setValue(scenario, sceneid, 0);
        this.getModel().setValue(year, yearid, 0);
        this.getModel().setValue(period, periodid, 0);
        this.getModel().setValue(lastyear, lastyearid, 0);

        QFBuilder builder = new QFBuilder();
        builder.add("model", "=", modelid);
        builder.add("scenario", "=", sceneid);
        builder.add("year", "=", yearid);
        builder.add("entryentity.curperiod", "=", periodid);
        builder.add("entryentity.lastyear", "=", lastyearid);

        DynamicObject dyn = QueryServiceHelper.queryOne("bcm_carrymap", "entryentity.lastscenario, entryentity.lastperiod",
                builder.toArray());

        // The starting period is "Q_Q1" when the scenario number contains "QRpt" and "M_M01"
        // otherwise.
        Optional<String> lastPeriod = PeriodUtils.getLastPeriod(modelNum, MemberReader.findFyMemberById(modelNum, yearid).getNumber(),
                scenarioEntity.getString("number").contains("QRpt") ? "Q_Q1" : "M_M01", true);

        DynamicObject defaultLastPeriod = null;

        String lastP = null;
        if (!lastPeriod.isPresent()) {
            // 未取到上期期间时，以 false 参数重新获取
            Optional<String> optional = PeriodUtils.getLastPeriod(modelNum, MemberReader.findFyMemberById(modelNum, yearid).getNumber(),
                    scenarioEntity.getString("number").contains("QRpt") ? "Q_Q1" : "M_M01", false);
            lastP = optional.orElse(null);
        } else {
            lastP = lastPeriod.get();
        }

        // periodMap maps each of the scenario's period numbers to its base data object, and ids
        // feeds the ordering below.
        Set<Long> ids = new HashSet<>();
        Map<String, DynamicObject> periodMap = new HashMap<>(16);
        DynamicObjectCollection scenePeriod = scenarioEntity.getDynamicObjectCollection("sceneperiod");

        scenePeriod.forEach(p -> {
            periodMap.put(p.getDynamicObject("fbasedataid").getString("number"), p.getDynamicObject("fbasedataid"));
            ids.add(p.getDynamicObject("fbasedataid").getLong("id"));
        });

        List<DynamicObject> orderPeriods = DimensionUtil.getOrderedMembers(this.getModelId(), "bcm_periodmembertree", new HashSet<>(ids));
        String lastYearNum = lastYearEntity.getString("number");
        // Same adjustment-period rule as the F7 filter, so the default matches what the picker
        // would offer.
        orderPeriods.removeIf(m -> m.getBoolean("isadjust") && !m.getString("useyear").contains(lastYearNum));
        // The computed previous period is used when the ordered list contains it.
        for (DynamicObject orderPeriod : orderPeriods) {
            if (orderPeriod.getString("number").equals(lastP)) {
                defaultLastPeriod = orderPeriod;
            }
        }
        // Falls back to the last ordered period, taken from periodMap. Example: ordered P1, P2, P3
        // with no match gives P3. An empty list leaves the prior period unset.
        if (defaultLastPeriod == null && !orderPeriods.isEmpty()) {
            defaultLastPeriod = periodMap.get(orderPeriods.get(orderPeriods.size() - 1).getString("number"));
        }

        // The saved mapping is used only when both its prior scenario and prior period are
        // present.
        if (dyn == null || dyn.get("entryentity.lastscenario") == null || dyn.get("entryentity.lastperiod") == null) {
            this.getModel().setValue(lastscenario, this.getModel().getValue(scenario), 0);
            this.getModel().setValue(lastperiod, defaultLastPeriod, 0);
        } else {
            this.getModel().setValue(lastscenario, dyn.get("entryentity.lastscenario"), 0);
            this.getModel().setValue(lastperiod, dyn.get("entryentity.lastperiod"), 0);
        }
        // A preselected account arrives as two parameters. One is stored under the page cache key
        // that closedCallBack writes, and accountStr fills the visible field.
        if (getView().getFormShowParameter().getCustomParam(ACCOUNT) != null) {
            this.getPageCache().put(ACCOUNT, getView().getFormShowParameter().getCustomParam(ACCOUNT).toString());
            this.getModel().setValue(ACCOUNT, getView().getFormShowParameter().getCustomParam("accountStr").toString(), 0);
        }
    }
}
