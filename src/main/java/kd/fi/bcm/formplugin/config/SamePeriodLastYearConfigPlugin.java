/*
 * Edits a per-model "same period last year" setting, where each grid row pairs a scenario and a
 * current period with the period to query in its place, stored as a JSON list of
 * SamePeriodLastYearVo in the JSON field. On load, the JSON is parsed and each entry's member
 * numbers are turned back into member ids to fill the grid rows. While editing, the scenario and
 * period pickers are limited to the model, to the user's permissions and to the periods of the
 * row's scenario. Any change to those cells stamps the row with the user and time. On save,
 * checkData validates the rows and rebuilds the list, and saveData writes it back to JSON before
 * the save runs.
 */
package kd.fi.bcm.formplugin.config;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.config.SamePeriodLastYearVo;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.config.ConfigEnum;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.util.SingleMemberF7Util;

import org.apache.commons.collections.CollectionUtils;

public class SamePeriodLastYearConfigPlugin extends ConfigEditPlugin {

    protected static final String NUMBER = "number";
    protected static final String NAME = "name";
    protected static final String CONFIG = "config";
    protected static final String DESCRIPTION = "description";
    private static final String OP_ADD = "add";
    private static final String OP_DEL = "del";
    private static final String ENTRYENTITY = "entryentity";
    private static final String SCENARIO = "applyscenario";
    private static final String CURRENTPERIOD = "currentperiod";
    private static final String EXCHANGEPERIOD = "exchangeperiod";
    private static final String USER = "user";
    private static final String UPDATETIME = "updatetime";
    protected static final String SAVE = "save";
    private static final String JSON = "json";


    /**
     * Wires the toolbar add/delete buttons and the three picker fields to this plugin so that
     * itemClick and beforeF7Select receive their events.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("advcontoolbarap");
        addBeforeF7SelectListener(SCENARIO);
        addBeforeF7SelectListener(CURRENTPERIOD);
        addBeforeF7SelectListener(EXCHANGEPERIOD);

    }

    private void addBeforeF7SelectListener(String key) {
        BasedataEdit source = this.getControl(key);
        source.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        this.loadData();
    }

    /**
     * Rebuilds the grid from the stored JSON and turns the advanced panel off when the config
     * value is "0". The entry rows keep member numbers, so each number is resolved to an id in the
     * current model; a number with no match gives id 0. Ends with setDataChanged(false) so that a
     * freshly loaded form is not treated as edited.
     */
    private void loadData() {
        String config = ((String) getModel().getValue(CONFIG));
        this.getView().setEnable(!"0".equals(config), "advconap");
        List<SamePeriodLastYearVo> list = jsonToVo();
        // Rows are filled between beginInit and endInit, and the view is refreshed afterwards.
        getModel().beginInit();
        if (CollectionUtils.isNotEmpty(list)) {
            String modelNum = MemberReader.findModelNumberById(this.getModelId());
            list.forEach(r -> {
                int rowIndex = getModel().createNewEntryRow(ENTRYENTITY);
                getModel().setValue(SCENARIO, this.findIdByNumber(modelNum, DimTypesEnum.SCENARIO.getNumber(), r.getSceario()), rowIndex);
                getModel().setValue(CURRENTPERIOD, this.findIdByNumber(modelNum, DimTypesEnum.PERIOD.getNumber(), r.getCurrentPeriod()), rowIndex);
                getModel().setValue(EXCHANGEPERIOD, this.findIdByNumber(modelNum, DimTypesEnum.PERIOD.getNumber(), r.getExchangePeriod()), rowIndex);
                getModel().setValue(USER, r.getUserId(), rowIndex);
                getModel().setValue(UPDATETIME, r.getModifyTime(), rowIndex);
            });
        }
        // The description is reset on every load from the fixed CM056 text.
        getModel().setValue(DESCRIPTION, ConfigEnum.CM056.getDescription());
        getModel().endInit();
        this.getView().updateView(ENTRYENTITY);
        this.getView().updateView(DESCRIPTION);
        getModel().setDataChanged(false);
    }

    @Override
    protected void saveRegistAdditionField(String configNumber) {
        // no op
    }

    @Override
    protected void initControlFromAdditionField() {
    }

    /**
     * Returns an empty list when the JSON field is empty, so callers can iterate over the result
     * without a null check.
     */
    private List<SamePeriodLastYearVo> jsonToVo() {
        List<SamePeriodLastYearVo> result = new ArrayList<>(16);
        String jsonStr = ((String) getModel().getValue(JSON));
        if (StringUtils.isNotEmpty(jsonStr)) {
            result = SerializationUtils.fromJsonStringToList(jsonStr, SamePeriodLastYearVo.class);
        }
        return result;
    }


    /**
     * Looks the member up by model, dimension and member number through the thread cache. It
     * returns 0 instead of failing when the member is not found, for example after a stored period
     * was deleted.
     */
    private long findIdByNumber(String modelNum, String dimNum, String memberNum) {
        IDNumberTreeNode treeNode = BcmThreadCache.findMemberByNum(modelNum, dimNum, memberNum);
        Long id = 0L;
        if (treeNode != IDNumberTreeNode.NotFoundTreeNode)
            id = treeNode.getId();
        return id;
    }

    /**
     * Limits each picker to single selection within the current model, plus a permission filter
     * for the dimension. The entity defaults to the period entity, and only the scenario field
     * switches it. The close callback uses the field key as its action id, and closedCallBack
     * relies on that to know which field to fill.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        super.beforeF7Select(beforeF7SelectEvent);
        String key = beforeF7SelectEvent.getProperty().getName();
        ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        long modelId = this.getModelId();
        QFilter qFilter = new QFilter("model.id", "=", modelId);
        showParameter.setCloseCallBack(new CloseCallBack(this, key));
        showParameter.setMultiSelect(false);
        Long dimId = 0L;
        List<QFilter> qFilters = new ArrayList<>(10);
        qFilters.add(qFilter);
        String entity = DimEntityNumEnum.PERIOD.getEntityNum();
        switch (key) {
            case SCENARIO:
                entity = DimEntityNumEnum.SCENARIO.getEntityNum();
                dimId = MemberReader.getDimensionIdByNum(modelId, DimTypesEnum.SCENARIO.getNumber());
                // The scenario list leaves out the member whose number is "Scenario".
                qFilters.add(new QFilter("number", "!=", "Scenario"));
                break;
            case CURRENTPERIOD:
            case EXCHANGEPERIOD:
                // Period pickers get the row-specific filter built by getPeriodQFilter.
                qFilters.add(getPeriodQFilter(beforeF7SelectEvent.getRow(), key));
                dimId = MemberReader.getDimensionIdByNum(modelId, DimTypesEnum.PERIOD.getNumber());
                break;
            default:
                break;
        }
        qFilters.add(SingleMemberF7Util.getPermissionFilter(entity, dimId, modelId));
        showParameter.setListFilterParameter(new ListFilterParameter(qFilters, null));
    }


    /**
     * Writes the first selected row's primary key into the field named by the action id. If the
     * returned collection is empty, the field is set to null.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        String actionId = closedCallBackEvent.getActionId();
        if ((SCENARIO.equals(actionId) || CURRENTPERIOD.equals(actionId) || EXCHANGEPERIOD.equals(actionId))
                && closedCallBackEvent.getReturnData() instanceof ListSelectedRowCollection) {
            ListSelectedRowCollection result = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
            this.getModel().setValue(actionId, CollectionUtils.isNotEmpty(result) ? result.get(0).getPrimaryKeyValue() : null);
        }
    }


    /**
     * Restricts the period choices to the periods linked to the row's scenario. For the exchange
     * period, the row's current period is also removed. Example: a scenario with periods P1, P2
     * and P3 and current period P2 offers only P1 and P3. When no ids remain, for instance because
     * no scenario is chosen yet, the filter "1 = 0" makes the list empty.
     */
    private QFilter getPeriodQFilter(int row, String key) {
        QFilter qFilter = new QFilter("1", "=", Integer.valueOf(1));
        List<Long> ids = getPeriodIds(getModel().getValue(SCENARIO, row));
        if (EXCHANGEPERIOD.equals(key) && getModel().getValue(CURRENTPERIOD, row) instanceof DynamicObject)
            ids.remove(((DynamicObject) getModel().getValue(CURRENTPERIOD, row)).getLong("id"));

        if (ids.isEmpty()) {
            qFilter = new QFilter("1", "=", Integer.valueOf(0));
        } else {
            qFilter = new QFilter("id", "in", ids);
        }
        return qFilter;
    }

    /**
     * Loads the scenario member's sceneperiod entries from bcm_scenemembertree, limited to this
     * model, and collects each entry's period id. Any value that is not a DynamicObject, such as
     * null, gives an empty list.
     */
    private List<Long> getPeriodIds(Object scenario) {
        List<Long> ids = new ArrayList<>(16);
        if (scenario instanceof DynamicObject) {
            QFilter filter = new QFilter("id", "=", ((DynamicObject) scenario).getLong("id"));
            filter.and("model", "=", this.getModelId());
            DynamicObject[] col = BusinessDataServiceHelper.load("bcm_scenemembertree", "sceneperiod", new QFilter[]{filter});
            for (DynamicObject dot : col) {
                DynamicObjectCollection sceneperiod = dot.getDynamicObjectCollection("sceneperiod");
                sceneperiod.forEach(p -> ids.add(p.getDynamicObject("fbasedataid").getLong("id")));
            }
        }
        return ids;
    }

    /**
     * After a scenario change, clears the current and exchange periods that do not belong to the
     * new scenario's periods, so that a row never keeps a period outside its scenario.
     */
    private void clearPeriodForScenario(Object scenario, int row) {
        List<Long> periodIds = getPeriodIds(scenario);
        clearPeriodValue(periodIds, row, CURRENTPERIOD);
        clearPeriodValue(periodIds, row, EXCHANGEPERIOD);
    }

    /**
     * Only a set value whose id is missing from periodIds is cleared; empty cells are left alone.
     */
    private void clearPeriodValue(List<Long> periodIds, int row, String key) {
        Object value = getModel().getValue(key, row);
        if (value instanceof DynamicObject && !periodIds.contains(((DynamicObject) value).getLong("id")))
            getModel().setValue(key, null, row);
    }

    /**
     * Only non-null new values are handled, so clearing a cell neither stamps the user and time
     * nor clears the periods. Only the first entry of the change set is read.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        ChangeData changeData = e.getChangeSet()[0];
        Object newValue = changeData.getNewValue();
        int currentRowIndex = changeData.getRowIndex();
        if (null != newValue) {
            switch (key) {
                case SCENARIO:
                case CURRENTPERIOD:
                case EXCHANGEPERIOD:
                    // Any non-null change to scenario or either period records the current user
                    // and time on that row.
                    getModel().setValue(USER, this.getUserId(), currentRowIndex);
                    getModel().setValue(UPDATETIME, TimeServiceHelper.now(), currentRowIndex);
                    if (SCENARIO.equals(key)) {
                        clearPeriodForScenario(newValue, currentRowIndex);
                    }
                    break;
                case CONFIG:
                    this.getView().setEnable(!"0".equals(newValue), "advconap");
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * On save, a null result from checkData cancels the operation and keeps the JSON unchanged.
     * Otherwise the rebuilt list is written to the JSON field before the save proceeds.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate operate = (AbstractOperate) args.getSource();
        if (SAVE.equals(operate.getOperateKey())) {
            List<SamePeriodLastYearVo> result = checkData();
            if (result == null) {
                args.setCancel(true);
                return;
            }
            saveData(result);

        }
    }


    /**
     * Returns null on the first invalid row after showing a tip with the 1-based row number. Rows
     * are checked only when config is "1"; in any other case an empty list is returned, and
     * saveData then clears the JSON. Rows are keyed by scenario number and current period number
     * joined with "|". For example, rows 1 and 3 both holding S1|P2 stop the save with a message
     * naming rows 1 and 3.
     */
    private List<SamePeriodLastYearVo> checkData() {
        List<SamePeriodLastYearVo> result = new ArrayList<>(16);
        String config = ((String) getModel().getValue(CONFIG));
        DynamicObjectCollection currentData = getModel().getEntryEntity(ENTRYENTITY);
        if ("1".equals(config) && CollectionUtils.isNotEmpty(currentData)) {
            Map<String, Integer> map = new HashMap<>(16);
            for (int i = 0; i < currentData.size(); i++) {
                DynamicObject e = currentData.get(i);
                SamePeriodLastYearVo vo = new SamePeriodLastYearVo();
                // All three member cells must be filled; a missing one is reported with its row
                // number.
                if (e.getDynamicObject(SCENARIO) == null || e.getDynamicObject(CURRENTPERIOD) == null || e.getDynamicObject(EXCHANGEPERIOD) == null) {
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("第 %s 行情景、当前期间、上年同期查询期间中存在为空的情况，请补充完整后再保存。", "SamePeriodLastYearConfigPlugin_1", "fi-bcm-formplugin", new Object[0]), i + 1));
                    return null;
                } else {
                    String scenNum = e.getDynamicObject(SCENARIO).getString(NUMBER);
                    String curNum = e.getDynamicObject(CURRENTPERIOD).getString(NUMBER);
                    String key = String.join("|", scenNum, curNum);
                    if (map.get(key) != null) {
                        this.getView().showTipNotification(String.format(ResManager.loadKDString("第 %1s 行和第 %2s 行的情景和当前期间一样，不支持多次设置。", "SamePeriodLastYearConfigPlugin_2", "fi-bcm-formplugin", new Object[0]), map.get(key) + 1, i + 1));
                        return null;
                    } else {
                        // The map stores the 0-based index of the first row with this key, and the
                        // duplicate message adds 1 to it.
                        map.put(key, i);
                        vo.setSceario(scenNum);
                        vo.setCurrentPeriod(curNum);
                        vo.setExchangePeriod(e.getDynamicObject(EXCHANGEPERIOD).getString(NUMBER));
                        // The user stamp is optional, so a row with no user keeps the VO's default
                        // user id.
                        DynamicObject userDyo = e.getDynamicObject(USER);
                        if (userDyo instanceof DynamicObject) {
                            vo.setUserId(userDyo.getLong("id"));
                        }
                        vo.setModifyTime(e.getDate(UPDATETIME));
                        result.add(vo);
                    }
                }
            }
        }
        return result;
    }

    /**
     * An empty list stores null instead of an empty JSON array.
     */
    private void saveData(List<SamePeriodLastYearVo> result) {
        if (result.isEmpty())
            getModel().setValue(JSON, null);
        else
            getModel().setValue(JSON, SerializationUtils.toJsonString(result));

    }

    /**
     * "add" appends an empty row, and "del" removes the rows selected in the grid.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            case OP_ADD:
                getModel().createNewEntryRow(ENTRYENTITY);
                break;
            case OP_DEL:
                deleteEntry();
                break;
            default:
                break;
        }
    }

    /**
     * Shows a tip and deletes nothing when no grid row is selected.
     */
    private void deleteEntry() {
        EntryGrid entryGrid = this.getControl(ENTRYENTITY);
        int[] selectRows = entryGrid.getSelectRows();
        if (selectRows.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择行再操作", "SamePeriodLastYearConfigPlugin_3", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        getModel().deleteEntryRows(ENTRYENTITY, selectRows);
    }


}
