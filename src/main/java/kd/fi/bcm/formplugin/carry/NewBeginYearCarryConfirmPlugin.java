/*
 * Drives a confirmation dialog for the beginning-of-year carry. It fills an entry grid with one
 * row per open period passed in by the caller. For each row the user picks the prior-year scenario
 * and period to carry from. Creating the dialog's data calls refreshEntry, which reads the
 * caller's custom parameters and hands the ordered periods and any saved carry mapping to
 * insertEntry. The F7 and property-change handlers keep each row's last period consistent with its
 * last scenario and last year. The OK button validates the selected rows; carryOperationInMenu
 * then checks organisation status, calls the carry service for each row, and writes logs and carry
 * entity records before the dialog returns "finish" and closes.
 */
package kd.fi.bcm.formplugin.carry;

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
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.allinone.model.McStatus;
import kd.fi.bcm.business.carry.CarryServiceHelper;
import kd.fi.bcm.business.convert.util.ConvertUtil;
import kd.fi.bcm.business.permission.cache.MembRangeItem;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.AccountTypeEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.PeriodUtils;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.dimension.util.DimensionUtil;

/**
 * description: 年初结转确认弹窗
 */
public class NewBeginYearCarryConfirmPlugin extends AbstractBaseFormPlugin {
    private static final String MODEL = "model";  //参数-体系
    private static final String ID = "id";
    private static final String SCENARIO = "scenario";  //参数-场景
    private static final String YEAR = "year";
    private static final String PERIOD = "period";
    private static final String LAST_SCENARIO = "lastscenario";
    private static final String LAST_YEAR = "lastyear";
    private static final String LAST_PERIOD = "lastperiod";
    private static final String CURRENCY = "currency";   //参数-本位币
    private static final String BTN_OK = "btn_ok";
    private static final String ACCOUNT = "account";
    private static final String ENTRY_ENTITY = "entryentity";
    private static final String ENTRYENTITY_CURPERIOD = "entryentity.curperiod";
    private static final String ENTRYENTITY_LASTYEAR = "entryentity.lastyear";
    private static final String ENTRYENTITY_LASTSCENARIO = "entryentity.lastscenario";
    private static final String ENTRYENTITY_LASTPERIOD = "entryentity.lastperiod";
    private static final String FBASEDATAID = "fbasedataid";
    private static final String NUMBER = "number";
    private static final String NAME = "name";
    private static final String M_M13 = "M_M13";
    private static final String M_Q5 = "M_Q5";
    private static final String ORGIDS = "orgids";
    private static final String SCOPE = "scope";
    protected static WatchLogger logger = BcmLogFactory.getWatchLogInstance(NewBeginYearCarryConfirmPlugin.class);

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(BTN_OK);
        //上年期间
        BasedataEdit lastPeriod = this.getControl(LAST_PERIOD);
        // The last period and last scenario fields both send their F7 lookups to beforeF7Select on
        // this plugin, which filters by the grid's current row.
        lastPeriod.addBeforeF7SelectListener(this);
        BasedataEdit lastScenario = this.getControl(LAST_SCENARIO);
        lastScenario.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        refreshEntry();
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        super.beforeF7Select(event);
        BasedataEdit bs = (BasedataEdit) event.getSource();
        String key = bs.getKey();
        // The row comes from the entry's current row, so the filter follows whichever grid row has
        // focus when the F7 opens.
        int rowIndex = this.getModel().getEntryCurrentRowIndex(ENTRY_ENTITY);
        if (key.equals(LAST_PERIOD)) {    //上年期间
            // Without a chosen last scenario there is no scenario period list to narrow by, so the
            // last-period F7 opens without the extra filter.
            if (getModel().getValue(LAST_SCENARIO, rowIndex) != null) {
                setF7QFilter(event, rowIndex);
            }
        } else if (key.equals(LAST_SCENARIO)) {
            // Scenario choices are limited to leaf members of the current model.
            QFilter qFilter = new QFilter(MODEL, QCP.equals, getModelId());
            qFilter.and("isleaf", QCP.equals, true);
            ListShowParameter listShowParameter = (ListShowParameter) event.getFormShowParameter();
            ListFilterParameter listFilterParameter = listShowParameter.getListFilterParameter();
            listFilterParameter.setFilter(qFilter);
        }
    }

    /**
     * Restricts the last-period F7 to periods that belong to the row's last scenario. It drops
     * adjusting periods not used in the row's last year and orders the rest by dseq. Precondition:
     * the row's last scenario is set, as beforeF7Select checks; setF7QFilter does not guard
     * against a null scenario itself.
     */
    private void setF7QFilter(BeforeF7SelectEvent e, int rowIndex) {
        List<QFilter> qFilters = new ArrayList<>();
        qFilters.add(new QFilter(MODEL, QCP.equals, this.getModelId()));
        Long scenarioId = ((DynamicObject) this.getModel().getValue(LAST_SCENARIO, rowIndex)).getLong(ID);
        QFilter filter1 = new QFilter(ID, QCP.equals, scenarioId);
        DynamicObject dot = BusinessDataServiceHelper.loadSingle("bcm_scenemembertree", "sceneperiod", new QFilter[]{filter1});
        List<Long> ids = new ArrayList<>();
        DynamicObjectCollection sceneperiod = dot.getDynamicObjectCollection("sceneperiod");
        // The scenario's sceneperiod entries hold the period members attached to it; their ids
        // form the starting candidate list.
        sceneperiod.forEach(p -> ids.add(p.getDynamicObject(FBASEDATAID).getLong("id")));
        DynamicObjectCollection members = QueryServiceHelper.query("bcm_periodmembertree", "id,isleaf,isadjust,useyear,dseq",
                new QFilter("model.id", QCP.equals, getModelId()).toArray(), "level,dseq");
        for (DynamicObject member : members) {
            // An adjusting period is dropped when its useyear text does not contain the row's
            // last-year number. For example, a useyear of "FY2022,FY2023" keeps it for last year
            // FY2023 and drops it for FY2021. The last year is read at the event's row.
            if (member.getBoolean("isadjust") && !member.getString("useyear").contains(((DynamicObject) getModel().getValue(LAST_YEAR, e.getRow())).getString(NUMBER))) {
                // The id is passed as an object, not an int, so this removes by value rather than
                // by index; an id not in the list leaves it unchanged.
                ids.remove(member.getLong(ID));
            }
        }
        qFilters.add(new QFilter(ID, QCP.in, ids));
        ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
        ListFilterParameter listFilterParameter = showParameter.getListFilterParameter();
        listFilterParameter.setQFilters(qFilters);
        // Ordering by dseq shows the allowed periods in the period tree's sequence.
        listFilterParameter.setOrderBy("dseq");
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();
        // Only the first entry of the change set is read; its row index is the grid row that was
        // edited.
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        if (LAST_SCENARIO.equals(propertyName)) {
            DynamicObject oldValue = (DynamicObject) e.getChangeSet()[0].getOldValue();
            DynamicObject newValue = (DynamicObject) e.getChangeSet()[0].getNewValue();
            // Clearing the last scenario is undone by writing back the old scenario id. The method
            // then returns, so the row's last period is kept in that case.
            if (newValue == null && oldValue != null) {
                this.getModel().setValue(e.getProperty().toString(), oldValue.getLong(ID));
                return;
            }
            // 切换场景时，清空上年期间
            this.getModel().setValue(LAST_PERIOD, null, rowIndex);
            // Refreshing the cell makes the emptied last period visible at once, so a period from
            // the old scenario cannot stay on screen.
            this.getView().updateView(LAST_PERIOD, rowIndex);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if (key.equals(BTN_OK)) {
            // Throws before any carry work if a selected row has no last period.
            validatorCondition();   //校验数据
            String result = null;
            try {
                result = carryOperationInMenu();
            } catch (Exception e) {
                // Any failure from the carry, including a business exception, is rewrapped with
                // its message so the user sees one year-end failure text.
                throw new KDBizException(String.format(ResManager.loadKDString("年结执行失败:%s", "BeginYearCarryConfirmPlugin_10", "fi-bcm-formplugin", new Object[0]), e.getMessage()));
            }
            // A non-empty result is a user-facing reason the carry stopped, and the dialog stays
            // open. An empty result is treated as success: the parent gets "finish" and the dialog
            // closes.
            if (StringUtils.isNotEmpty(result)) {
                getView().showTipNotification(result);
                return;
            }
            this.getView().returnDataToParent("finish");
            this.getView().close();
        }

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent cb) {
        super.closedCallBack(cb);
    }

    /**
     * 校验录入条件
     */
    private void validatorCondition() {
        //校验数据
        EntryGrid treeEntry = this.getControl(ENTRY_ENTITY);
        // Only selected rows are checked. The message shows the row number 1-based, so grid index
        // 0 is reported as row 1.
        int[] selectRows = treeEntry.getSelectRows();
        for (int row : selectRows) {
            if (getModel().getValue(LAST_PERIOD, row) == null) {
                throw new KDBizException(String.format(ResManager.loadKDString("第%s行上年期间为空。",
                        "BeginYearCarryConfirmPlugin_11", "fi-bcm-formplugin", new Object[0]), row + 1));
            }
        }
    }

    /**
     * 刷新Entry
     */
    private void refreshEntry() {
        // 获得参数
        Long modelId = (Long) this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");// 体系
        // The model, scenario, year and period ids are read from the dialog's custom parameters,
        // keyed by the member tree entity names.
        Long sceneId = (Long) this.getView().getFormShowParameter().getCustomParam("bcm_scenemembertree");// 场景
        Long yearId = (Long) this.getView().getFormShowParameter().getCustomParam("bcm_fymembertree");// 年度
        Long periodId = (Long) this.getView().getFormShowParameter().getCustomParam("bcm_periodmembertree");
        QueryServiceHelper.queryOne("bcm_periodmembertree", "dseq", new QFilter("id", QCP.equals, periodId).toArray());
        Set<Long> filterPeriods = null;
        // The "periods" parameter is a JSON set of period ids. When it is absent, filterPeriods
        // stays null and the branch below shows the tip.
        filterPeriods = getView().getFormShowParameter().getCustomParam("periods") == null ? null : SerializationUtils.fromJsonString(getView().getFormShowParameter().getCustomParam("periods"), Set.class);
        // 清空表格
        this.getModel().deleteEntryData(ENTRY_ENTITY);

        // A null and an empty period set both end with the "period not open" tip and an empty
        // grid.
        if (CollectionUtils.isEmpty(filterPeriods)) {
            this.getView().showTipNotification(ResManager.loadKDString("所选组织期间未开启，请到期间管理页面开启期间。",
                    "BeginYearCarryPlugin_4", "fi-bcm-formplugin", new Object[0]));
        } else {
            // 获取结转至
            DynamicObjectCollection periods = QueryServiceHelper.query("bcm_carrymap", "id,entryentity.curyear,entryentity.curperiod,entryentity.lastscenario,entryentity.lastyear,entryentity.lastperiod,entryentity.seq",
                    new QFilter[]{new QFilter(MODEL, QCP.equals, modelId), new QFilter(SCENARIO, QCP.equals, sceneId), new QFilter(YEAR, QCP.equals, yearId)});
            Map<Long, Pair<Long, Long>> periodToSetting = new HashMap<>(16);
            if (!periods.isEmpty()) {
                for (DynamicObject carry : periods) {
                    // Each carry map row links a current period to the last scenario and last
                    // period configured for it. putIfAbsent keeps the first row returned for a
                    // period, so later duplicates are ignored.
                    periodToSetting.putIfAbsent(carry.getLong("entryentity.curperiod"), new Pair<>(carry.getLong("entryentity.lastscenario"), carry.getLong("entryentity.lastperiod")));
                }
            }
            // Periods are put in the model's member order so the grid rows follow the period tree.
            List<DynamicObject> orderPeriods = DimensionUtil.getOrderedMembers(modelId, "bcm_periodmembertree", new HashSet<>(filterPeriods));
            // The last year id comes from the lastyearid parameter and is written to every row.
            insertEntry(orderPeriods, yearId, sceneId, (Long) this.getView().getFormShowParameter().getCustomParam("lastyearid"), periodToSetting);
        }
    }

    /**
     * 新增
     *
     * @param periods 期间
     * @param year    年度ID
     */
    private void insertEntry(List<DynamicObject> periods, Long year, Long scenario, Long lastYear, Map<Long, Pair<Long, Long>> periodToSetting) {

        // An empty period list shows a tip and creates no rows.
        if (periods.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("选择的组织中不存在大于等于当前期间的开启期间。",
                    "NewBeginYearCarryConfirmPlugin_0", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        String modelNum = MemberReader.findModelNumberById(getModelId());

        DynamicObject scenarioEntity = BusinessDataServiceHelper.loadSingle(scenario, "bcm_scenemembertree");
        // PeriodUtils.getLastPeriod is asked about Q_Q1 for a scenario whose number contains QRpt
        // and about M_M01 otherwise. The call runs with true first, and with false only when the
        // first call finds nothing.
        Optional<String> lastPeriod = PeriodUtils.getLastPeriod(modelNum, MemberReader.findFyMemberById(modelNum, year).getNumber(), scenarioEntity.getString("number").contains("QRpt") ? "Q_Q1" : "M_M01", true);
        DynamicObject lastYearEntity = BusinessDataServiceHelper.loadSingle(lastYear, "bcm_fymembertree");
        DynamicObject defaultLastPeriod = null;
        String lastP = null;
        if (!lastPeriod.isPresent()) {
            Optional<String> optional = PeriodUtils.getLastPeriod(modelNum, MemberReader.findFyMemberById(modelNum, year).getNumber(), scenarioEntity.getString("number").contains("QRpt") ? "Q_Q1" : "M_M01", false);
            // lastP stays null when neither call finds a period; the fallback below then picks
            // one.
            lastP = optional.orElse(null);
        } else {
            lastP = lastPeriod.get();
        }

        Set<Long> ids = new HashSet<>();
        Map<String, DynamicObject> periodMap = new HashMap<>(16);
        DynamicObjectCollection scenePeriod = scenarioEntity.getDynamicObjectCollection("sceneperiod");
        // periodMap keys the scenario's own period objects by number, and ids feeds the ordering
        // call below.
        scenePeriod.forEach(p -> {
            periodMap.put(p.getDynamicObject("fbasedataid").getString("number"), p.getDynamicObject("fbasedataid"));
            ids.add(p.getDynamicObject("fbasedataid").getLong(ID));
        });
        List<DynamicObject> orderPeriods = DimensionUtil.getOrderedMembers(getModelId(), "bcm_periodmembertree", new HashSet<>(ids));
        String lastYearNum = lastYearEntity.getString("number");
        // As in the F7 filter, adjusting periods stay only when their useyear contains the
        // last-year number.
        orderPeriods.removeIf(m -> m.getBoolean("isadjust") && !m.getString("useyear").contains(lastYearNum));
        // The loop has no break, so if several periods carried lastP's number, the last one in
        // order would win.
        for (DynamicObject orderPeriod : orderPeriods) {
            if (orderPeriod.getString("number").equals(lastP)) {
                defaultLastPeriod = orderPeriod;
            }
        }
        if (defaultLastPeriod == null && !orderPeriods.isEmpty()) {
            // Fallback: the last remaining period in member order, taken as the scenario's own
            // period object through periodMap. For example, ordered periods M_M01 to M_M12 with no
            // match for lastP give M_M12.
            defaultLastPeriod = periodMap.get(orderPeriods.get(orderPeriods.size() - 1).getString("number"));
        }

        String yearNumber = MemberReader.findFyMemberById(modelNum, year).getNumber();
        // Adjusting periods whose useyear lacks the current year number are removed from the
        // passed list itself, so the caller's list changes too.
        periods.removeIf(m -> m.getBoolean("isadjust") && !m.getString("useyear").contains(yearNumber));

        if (!periods.isEmpty()) {
            // Rows are created in one batch and then filled by index, so i must advance exactly
            // once per period to stay aligned with the new rows.
            this.getModel().batchCreateNewEntryRow(ENTRY_ENTITY, periods.size());
            int i = 0;
            for (DynamicObject obj : periods) {
                long period = obj.getLong(ID);
                this.getModel().setValue(YEAR, year, i);  //记录年度
                this.getModel().setValue(PERIOD, period, i);  //期间
                this.getModel().setValue(SCENARIO, scenario, i);  //场景
                this.getModel().setValue(LAST_YEAR, lastYear, i);  //上年年度
                // A saved carry mapping for the period wins. Otherwise the row defaults to the
                // current scenario and the computed default last period, which can be null.
                if (periodToSetting.get(period) != null) {
                    this.getModel().setValue(LAST_SCENARIO, periodToSetting.get(period).p1, i);  //场景
                    this.getModel().setValue(LAST_PERIOD, periodToSetting.get(period).p2, i);  //期间
                } else {
                    this.getModel().setValue(LAST_SCENARIO, scenario, i);  //场景
                    this.getModel().setValue(LAST_PERIOD, defaultLastPeriod, i);  //期间
                }
                ++i;
            }
            this.getView().updateView(ENTRY_ENTITY);
        }
    }

    /**
     * 基础数据年初结转
     */
    private String carryOperationInMenu() {
        Long modelId = getModelId();
        // The org ids arrive as strings; the list form is kept for the carry records and a Long
        // set is made from it for member lookups and status checks.
        List<String> orgIds = getFormCustomParam(ORGIDS, Collections.emptyList());
        Map<String, String> orgIdNameMap = (Map<String, String>)SerializationUtils.deSerializeFromBase64((String) getView().getFormShowParameter().getCustomParam("orgIdMap"));
        Map<String, String> orgNumberMap = (Map<String, String>)SerializationUtils.deSerializeFromBase64((String) getView().getFormShowParameter().getCustomParam("orgNumberMap"));
        Set<String> orgNumbers = new HashSet<>();

        Set<Long> ids = ConvertUtil.convertListToLong(orgIds);
        List<IDNumberTreeNode> nodes = new ArrayList<>(10);
        List<IDNumberTreeNode> children = new ArrayList<>(10);
        for (Long id : ids) {
            IDNumberTreeNode member = MemberReader.findEntityMemberById(modelId, id);
            // Ids that are not found in the model's entity tree add no number and no log, but each
            // id in orgIds still gets a carry record below.
            if (member != IDNumberTreeNode.NotFoundTreeNode) {
                nodes.add(member);
                if (!member.isLeaf()) {
                    // Non-leaf organisations also contribute their children to the number set.
                    children.addAll(member.getChildren());
                }
            }
        }
        Map<Long, IDNumberTreeNode> idMap = nodes.stream().collect(Collectors.toMap(re -> re.getId(), Function.identity()));
        nodes.forEach(re -> orgNumbers.add(re.getNumber()));

        // Children are named parentNumber_childNumber. For example, node A with child B adds both
        // "A" and "A_B" to orgNumbers.
        children.forEach(re -> orgNumbers.add(re.getParent().getNumber() + "_" + re.getNumber()));
        // With no resolvable organisation the dialog closes and an empty string is returned, which
        // click handles as success.
        if (orgNumbers.isEmpty()) {
            getView().close();
            return "";
        }

        EntryGrid treeEntry = getControl(ENTRY_ENTITY);
        int[] selectIndexs = treeEntry.getSelectRows();
        // An empty selection returns a message instead of throwing, so click shows it as a tip.
        if (selectIndexs.length == 0) {
            return ResManager.loadKDString("请先选择要执行的行。", "BeginYearCarryPlugin_5", "fi-bcm-formplugin", new Object[0]);        }

        //选中结转范围后获取对应结转执行的年份，期间，结转至（场景，年份，期间），构造数组
        String[] curYearNums = new String[selectIndexs.length];
        // The arrays are parallel and indexed by position in the selection, not by grid row:
        // element i belongs to selectIndexs[i].
        String[] curYearIds = new String[selectIndexs.length];
        String[] curPeriodNums = new String[selectIndexs.length];
        String[] curPeriodIds = new String[selectIndexs.length];
        String[] lastSenarioNums = new String[selectIndexs.length];
        String[] lastSenarioIds = new String[selectIndexs.length];
        String[] lastYearNums = new String[selectIndexs.length];
        String[] lastYearIds = new String[selectIndexs.length];
        String[] lastPeriodNums = new String[selectIndexs.length];
        String[] lastPeriodIds = new String[selectIndexs.length];
        for (int i = 0; i < selectIndexs.length; i++) {
            int index = selectIndexs[i];
            // defaultIfNull turns an empty cell into null instead of failing on the cast.
            String curYearNum = defaultIfNull(getModel().getValue(YEAR, index), null, v -> ((DynamicObject) v).getString(NUMBER));
            String curYearId = defaultIfNull(getModel().getValue(YEAR, index), null, v -> ((DynamicObject) v).getString(ID));
            String curPeriodNum = defaultIfNull(getModel().getValue(PERIOD, index), null, v -> ((DynamicObject) v).getString(NUMBER));
            String curPeriodId = defaultIfNull(getModel().getValue(PERIOD, index), null, v -> ((DynamicObject) v).getString(ID));
            String lastScenarioNum = defaultIfNull(getModel().getValue(LAST_SCENARIO, index), null, v -> ((DynamicObject) v).getString(NUMBER));
            String lastScenarioId = defaultIfNull(getModel().getValue(LAST_SCENARIO, index), null, v -> ((DynamicObject) v).getString(ID));
            String lastYearNum = defaultIfNull(getModel().getValue(LAST_YEAR, index), null, v -> ((DynamicObject) v).getString(NUMBER));
            String lastYearId = defaultIfNull(getModel().getValue(LAST_YEAR, index), null, v -> ((DynamicObject) v).getString(ID));
            String lastPeriodNum = defaultIfNull(getModel().getValue(LAST_PERIOD, index), null, v -> ((DynamicObject) v).getString(NUMBER));
            String lastPeriodId = defaultIfNull(getModel().getValue(LAST_PERIOD, index), null, v -> ((DynamicObject) v).getString(ID));

            // A row counts as complete when its five numbers are present; the id values are not
            // checked here.
            if (curYearNum == null || curPeriodNum == null || lastScenarioNum == null
                    || lastYearNum == null || lastPeriodNum == null) {
                return ResManager.loadKDString("请先填写完整要执行的行。", "BeginYearCarryPlugin_6", "fi-bcm-formplugin", new Object[0]);            }

            curYearNums[i] = curYearNum;  //结转执行年份
            curYearIds[i] = curYearId;
            curPeriodNums[i] = curPeriodNum;
            curPeriodIds[i] = curPeriodId;
            lastSenarioNums[i] = lastScenarioNum;
            lastSenarioIds[i] = lastScenarioId;
            lastYearNums[i] = lastYearNum;
            lastYearIds[i] = lastYearId;
            lastPeriodNums[i] = lastPeriodNum;
            lastPeriodIds[i] = lastPeriodId;
        }
        String cube = MemberReader.findModelNumberById(modelId);
        // Scenario and year for the carry target come from the dialog parameters, not from the
        // rows.
        String scenarioId = getView().getFormShowParameter().getCustomParam("bcm_scenemembertree").toString();
        String scenario = MemberReader.findScenaMemberById(cube, LongUtil.toLong(scenarioId)).getNumber();
        String year = getView().getFormShowParameter().getCustomParam("bcm_fymembertree").toString();
        Map<Long, McStatus> mcStatusMap = new HashMap<>(16);
        // Statuses are merged across all selected periods; a submitted status for an org is kept
        // over a later period's status for the same org.
        for (String period : curPeriodIds) {
            McStatus.batchGetMcStatus(modelId, ids, scenarioId, year, LongUtil.toLong(period)).forEach((k, v) -> mcStatusMap.merge(k, v, (o, n) -> o.getFlow().isSubmit() ? o : n));
        }
        // Any submitted status among the merged results stops the whole carry before anything is
        // written.
        if (mcStatusMap.values().stream().anyMatch(m -> m.getFlow().isSubmit())) {
            return ResManager.loadKDString("选中记录中包含已提交或者已归档的组织，无法执行此操作。", "BeginYearCarryPlugin_7", "fi-bcm-formplugin", new Object[0]);        }
        // One record is made per selected row per organisation id, filled in row-major order
        // through dynIndex. For example, 2 rows and 3 organisation ids give 6 records.
        DynamicObject[] dyns = new DynamicObject[selectIndexs.length * orgIds.size()];
        // Special settings are read for the first row's current year only. They are keyed by
        // current period number, then by source period number, and each value is a list of JSON
        // strings.
        Map<String, Map<String, List<String>>> carrySpecialSetting = CarryServiceHelper.getCarrySpecialSetting(cube, scenario, curYearNums[0]);
        int dynIndex = 0;
        for (int i = 0; i < selectIndexs.length; i++) {
            String lastYearNum = lastYearNums[i];
            String lastPeriodNum = lastPeriodNums[i];
            String lastScenario = lastSenarioNums[i];
            String curYearNum = curYearNums[i];
            String curPeriodNum = curPeriodNums[i];
            // simpleCarry runs once per row for all organisation numbers together. Its returned
            // text decides both the kind of log written and whether detail entries are built.
            StringBuilder builder = CarryServiceHelper.simpleCarry(modelId, cube, lastScenario,
                    lastYearNum, lastPeriodNum, scenario, curYearNum, curPeriodNum, orgNumbers, Collections.emptySet(), null);

            // Non-empty carry text is written into a log line per organisation. Empty text writes
            // an operation log tagged with the year number and period number joined by a dot.
            if (builder.length() > 0) {
                for (IDNumberTreeNode res : nodes) {
                    // Each node's log text is its own prefix followed by the carry messages.
                    writeLog(getOperationBeginningOfTheYear(), res.getNumber() + " " + res.getName() + " " + builder + getOperationStstusSuccess());
                }
            } else {
                for (IDNumberTreeNode res : nodes) {
                    String yearPeriod = curYearNum + "." + curPeriodNum;
                    writeOperationLog(getOperationBeginningOfTheYear(), res.getNumber() + " " + res.getName(), yearPeriod, getOperationStstusSuccess());
                }
            }
            // This is null when the current period has no special setting, which skips the detail
            // entries for this row.
            Map<String, List<String>> specials = carrySpecialSetting.get(curPeriodNum);
            for (int j = 0; j < orgIds.size(); j++) {
                String orgId = orgIds.get(j);
                DynamicObject carryObj = BusinessDataServiceHelper.newDynamicObject("bcm_carryentity");
                carryObj.set(MODEL, modelId);
                carryObj.set("scene", scenarioId);
                carryObj.set("lastscene", lastSenarioIds[i]);
                carryObj.set(YEAR, LongUtil.toLong(year));
                carryObj.set(PERIOD, curPeriodIds[i]);
                carryObj.set("lastperiod", lastPeriodIds[i]);
                carryObj.set("org", orgId);
                carryObj.set("carrystatus", "1");
                carryObj.set("modifier", RequestContext.get().getUserId());
                carryObj.set("modifydate", TimeServiceHelper.now());
                // Detail entries are built only when the carry returned text and the period has
                // special settings.
                if (builder.length() > 0 && specials != null) {
                    DynamicObjectCollection colls = carryObj.getDynamicObjectCollection("entryentity");
                    Map<String, List<Pair<Long, String>>> sourcePeriod = new HashMap<>(16);
                    specials.forEach((key, val) -> {
                        // Settings keyed by the row's own last period number are skipped; only
                        // other source periods become entries.
                        if (!key.equals(lastPeriodNum)) {
                            for (String v : val) {
                                // Each value is parsed as a JSON map from a dimension sign to a
                                // list of maps with id and scope.
                                Map<String, List<Map<String, String>>> tempMapList = SerializationUtils.fromJsonString(v, Map.class);
                                Set<String> entities = new HashSet<>(16);
                                if (tempMapList.get(SysDimensionEnum.Entity.getSign()) != null) {
                                    tempMapList.get(SysDimensionEnum.Entity.getSign()).stream().forEach(
                                            map -> {
                                                Long id = Long.valueOf(map.get("id"));
                                                String scope = map.get("scope");
                                                String entityNum = MemberReader.findMemberById(modelId, "bcm_entitymembertree", id).getNumber();
                                                // Each entity id and scope is expanded through
                                                // MembRangeItem. Every matching member id is
                                                // collected as a string so it can be compared with
                                                // the string orgId.
                                                new MembRangeItem("bcm_entitymembertree", id, entityNum, RangeEnum.getRangeByVal(Integer.parseInt(scope)), false, modelId).matchItems(c -> entities.add(c.id.toString()));
                                            }
                                    );
                                }
                                // A setting with no entity scope applies to every organisation;
                                // otherwise it applies only to organisations inside its range. The
                                // source period is registered even when the setting lists no
                                // accounts.
                                if (entities.isEmpty() || entities.contains(orgId)) {
                                    sourcePeriod.putIfAbsent(key, new ArrayList<>(10));
                                    if (tempMapList.get(SysDimensionEnum.Account.getSign()) != null) {
                                        tempMapList.get(SysDimensionEnum.Account.getSign()).stream().forEach(
                                                map -> sourcePeriod.get(key).add(new Pair<>(Long.valueOf(map.get("id")), map.get("scope"))));
                                    }
                                }
                            }
                        }
                    });
                    if (sourcePeriod.size() > 0) {
                        sourcePeriod.forEach((per, pairs) -> {
                            // The source period number is resolved to its member id in the cube.
                            Long periodId = MemberReader.findPeriodMemberByNum(cube, per).getId();
                            // A source period without account pairs yields one entry that holds
                            // only the source period. Otherwise there is one entry per account and
                            // scope pair.
                            if (pairs.isEmpty()) {
                                DynamicObject temp = new DynamicObject(colls.getDynamicObjectType());
                                temp.set("sourceperiod", periodId);
                                colls.add(temp);
                            } else {
                                for (Pair<Long, String> pair : pairs) {
                                    DynamicObject temp = new DynamicObject(colls.getDynamicObjectType());
                                    temp.set("account", pair.p1);
                                    temp.set("scope", pair.p2);
                                    temp.set("sourceperiod", periodId);
                                    colls.add(temp);
                                }
                            }
                        });

                    }
                }

                dyns[dynIndex] = carryObj;
                ++dynIndex;
            }
        }
        //记录年结执行记录
        SaveServiceHelper.save(dyns);
        // Records are saved only after every row's carry call has returned; an exception earlier
        // means none of them are saved.
        return "";
    }

    /**
     * Wraps a JSON list of account scope maps under the account dimension sign. The result has the
     * same shape that carryOperationInMenu parses from special settings.
     */
    private String transOldScope(String accountScope) {
        Map<String, List<Map<String, String>>> map = new HashMap<>(2);
        List<Map<String, String>> tempList = SerializationUtils.fromJsonString(accountScope, List.class);
        map.put(SysDimensionEnum.Account.getSign(), tempList);
        return SerializationUtils.toJsonString(map);
    }

    /**
     * 移除汇兑损益科目
     *
     * @param modelId     模型ID
     * @param accountNums 科目
     */
    private void removeExchangeAccount(Long modelId, Map<String, Pair<Set<String>, Set<String>>> accountNums) {
        // Gathers the account numbers from the second set of every pair.
        Set<String> allAccount = new HashSet<>();
        for (Pair<Set<String>, Set<String>> nums : accountNums.values()) {
            if (!nums.p2.isEmpty()) {
                allAccount.addAll(nums.p2);
            }
        }
        QFBuilder qb = new QFBuilder();
        qb.add(NUMBER, QCP.in, allAccount);
        qb.add("accounttype", QCP.not_equals, AccountTypeEnum.EXCHANGERATE.index);
        qb.add(MODEL, QCP.equals, modelId);
        qb.add("isleaf", QCP.equals, true);
        // Only leaf accounts of this model with those numbers, and whose type is not the
        // exchange-rate type, are returned.
        DynamicObjectCollection cols = QueryServiceHelper.query("bcm_accountmembertree", NUMBER, qb.toArray());
        if (CollectionUtils.isEmpty(cols)) {
            accountNums = Collections.emptyMap();
        } else {
            Set<String> contains = cols.stream().map(col -> col.getString(NUMBER)).collect(Collectors.toSet());
            for (Pair<Set<String>, Set<String>> pair : accountNums.values()) {
                if (!pair.p2.isEmpty()) {
                    // Each pair's second set is trimmed in place to the returned numbers, so the
                    // change is visible through the caller's map.
                    pair.p2.retainAll(contains);
                }
            }
        }
    }

    /**
     * 获取表查询条件
     *
     * @param model       体系ID
     * @param orgNumbers  组织编码
     * @param scenario    场景
     * @param year        年份
     * @param periods     期间
     * @param statusField 状态字段
     * @return 过滤条件
     */
    private QFilter[] getPeriodQFilter(Long model, Set<String> orgNumbers, String scenario, String year, String[] periods, String statusField) {
        // Builds filters for model, organisation numbers, scenario and year ids, a set of period
        // ids, and the given status field equal to "A". The scenario, year and period strings are
        // converted to Long first.
        QFilter qfModel = new QFilter(MODEL, QCP.equals, model);
        QFilter qfOrg = new QFilter("orgnumber", QCP.in, orgNumbers);
        QFilter qfScenario = new QFilter(SCENARIO, QCP.equals, LongUtil.toLong(scenario));
        QFilter qfYear = new QFilter(YEAR, QCP.equals, LongUtil.toLong(year));
        QFilter qfPeriod = new QFilter(PERIOD, QCP.in, LongUtil.toLongList(Arrays.asList(periods)));
        QFilter qfStatus = new QFilter(statusField, QCP.equals, "A");
        return new QFilter[]{qfModel, qfOrg, qfScenario, qfYear, qfPeriod, qfStatus};
    }

    private static final String getOperationBeginningOfTheYear() {
        // The text is loaded through ResManager on each call, so it follows the current language.
        return ResManager.loadKDString("年初结转", "BeginYearCarryPlugin_0", "fi-bcm-formplugin", new Object[0]);
    }

    private static final String getOperationStstusSuccess() {
        return ResManager.loadKDString("成功", "BeginYearCarryPlugin_1", "fi-bcm-formplugin", new Object[0]);
    }

    /**
     * Applies f only to a non-null value. For example, an empty year cell gives defaultValue, and
     * a filled one gives whatever f extracts, such as its number.
     */
    private <R> R defaultIfNull(Object v, R defaultValue, Function<Object, R> f) {
        Predicate<Object> p = Objects::isNull;
        if (p.test(v)) {
            return defaultValue;
        }
        return f.apply(v);
    }
}
