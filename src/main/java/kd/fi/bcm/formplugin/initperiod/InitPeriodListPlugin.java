/*
 * Lists the organisations under the chosen entity member for a model and scenario, marks each one
 * as initialised or not by looking up bcm_initperiod records, and lets the user open a modal to
 * set an initial year and period for the selected rows. Most paths end in loadEntitymember. It
 * clears the grid, reads the model, scenario, entity and selectstatus values, and fetches the
 * organisation subtree. It then filters and shapes rows in queryInitPeriodEntity and batch-inserts
 * them in the column order of getProperties. The modal opens with close-callback id "refresh";
 * when it returns "OK", closedCallBack writes one log entry per selected organisation and only
 * then reloads the grid.
 */
package kd.fi.bcm.formplugin.initperiod;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntryType;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.dimension.helper.OrgServiceHelper;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.common.enums.status.ResultStatusEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.batch.BatchInsertService;
import kd.fi.bcm.formplugin.util.UserSelectUtil;

public class InitPeriodListPlugin extends AbstractBaseListPlugin {

    protected static WatchLogger logger = BcmLogFactory.getWatchLogInstance(InitPeriodListPlugin.class);

    private static final String entryentity = "entryentity";
    // 场景
    private static Set<String> dimKeys = Sets.newHashSet("scenario");
    // 组织维
    private static Set<String> entityKey = Sets.newHashSet("entity");

    @Override
    public void initialize() {
        super.initialize();
        this.addItemClickListeners("selectstatus");
        // The scenario member F7 is registered as LEAF and the entity F7 as NOLEAF in one map,
        // which initSingleMemberF7 then applies.
        Map<String, SingleF7TypeEnum> map = new HashMap();
        this.asMapF7toType(new ArrayList(dimKeys), SingleF7TypeEnum.LEAF, map);
        this.asMapF7toType(new ArrayList(entityKey), SingleF7TypeEnum.NOLEAF, map);
        this.initSingleMemberF7(map);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The inherited refreshBillByUserSelect is called with true for the dimension keys and
        // false for the entity key before the grid loads, so loadEntitymember reads whatever
        // values these calls set.
        this.refreshBillByUserSelect(new ArrayList(dimKeys), true);
        this.refreshBillByUserSelect(new ArrayList(entityKey), false);
        this.loadEntitymember();
        // A lookup-success entry is written each time the form's data is created.
        this. writeLog(OpItemEnum.LOOKUP.getName(), OpItemEnum.LOOKUP.getName() + ResultStatusEnum.SUCCESS.getName());

    }

    private void loadEntitymember() {
        // Clearing first means that when any input is missing and the method returns early, the
        // grid is left empty instead of keeping rows from an earlier selection.
        this.getModel().deleteEntryData("entryentity");
        String modelId = UserSelectUtil.getF7SelectId(this.getView(), "model");
        String scenarioId = UserSelectUtil.getF7SelectId(this.getView(), "scenario");
        DynamicObject entity = (DynamicObject) getModel().getValue("entity");
        String selectstatus = (String) this.getModel().getValue("selectstatus");
        if (modelId == null || scenarioId == null || entity == null || selectstatus == null) {
            return;
        }
        // These are the organisations beneath the selected entity member in the model; when the
        // collection is empty, no rows are added.
        DynamicObjectCollection orgs = OrgServiceHelper.getAllOrgChildren(LongUtil.toLong(modelId), entity.getLong("id"));
        if (orgs.size() > 0) {
            orgs = this.queryInitPeriodEntity(orgs, modelId, scenarioId, selectstatus);
            List<String> properties = this.getProperties();
            BatchInsertService<DynamicObject> bs = new BatchInsertService<>(entryentity, properties.toArray(new String[0]));
            // Each row's value array is built in getProperties order, which is the same order
            // passed to BatchInsertService as column names, so each value lands in its matching
            // column.
            bs.batchCreateNewEntryRow(this.getView(), orgs, mcData -> {
                List<Object> mcRowData = new ArrayList();
                properties.forEach(p -> {
                    mcRowData.add(mcData.get(p));
                });
                return mcRowData.toArray();
            });
        }
    }

    /**
     * These are the entry-grid column keys; queryInitPeriodEntity sets these keys on each row, and
     * the order here is the insert column order.
     */
    private List<String> getProperties() {
        List<String> list = new ArrayList();
        list.add("orgid");
        list.add("orgnumber");
        list.add("orgname");
        list.add("storagetype");
        list.add("initperiod");
        list.add("initstatus");
        list.add("modifier");
        list.add("modifytime");
        return list;
    }

    /**
     * Builds one entry row per organisation in orgTree, filtered by selectstatus. "1" keeps only
     * organisations that have a bcm_initperiod record, "0" keeps only those without one, "2" keeps
     * both, and any other value yields an empty collection. Example: if org A has a record and org
     * B does not, "1" gives [A], "0" gives [B] and "2" gives [A, B].
     */
    private DynamicObjectCollection queryInitPeriodEntity(DynamicObjectCollection orgTree, String modelId,
                                                          String scenarioId, String selectstatus) {
        EntryType entityType = (EntryType) this.getModel().getDataEntityType().getAllEntities().get(entryentity);
        DynamicObjectCollection result = new DynamicObjectCollection(entityType, this);
        List<Long> orgIds = new ArrayList();
        for (DynamicObject org : orgTree) {
            orgIds.add(org.getLong("id"));
        }
        QFilter qcf = new QFilter("model", "=", LongUtil.toLong(modelId));
        qcf.and("scenario", "=", LongUtil.toLong(scenarioId));
        qcf.and("org", "in", orgIds);
        // One query covers all organisations instead of one query per organisation, and only the
        // listed fields are fetched.
        DynamicObjectCollection mcs = QueryServiceHelper.query("bcm_initperiod", "org.id, inityear, initperiod, modifier, modifytime", new QFilter[]{qcf});
        // Keyed by organisation id as a string so it matches org.getString("id") below; if an
        // organisation has several records for this model and scenario, the last one read wins.
        Map<String, DynamicObject> mcMap = new HashMap();
        for (DynamicObject mc : mcs) {
            mcMap.put(mc.getString("org.id"), mc);
        }
        for (DynamicObject org : orgTree) {
            // Converts the raw storage type code to its display name, which both row branches
            // show.
            String storageType = StorageTypeEnum.stringToStorageType(String.valueOf(org.get("storagetype"))).getName();
            if (mcMap.containsKey(org.getString("id"))) {
                if (!"1".equals(selectstatus) && !"2".equals(selectstatus)) {
                    continue;
                }
                DynamicObject rowObj = new DynamicObject(entityType);
                rowObj.set("orgid", org.get("id"));
                rowObj.set("orgnumber", org.get("number"));
                rowObj.set("orgname", org.get("name"));
                rowObj.set("storagetype", storageType);
                DynamicObject initPeriodData = mcMap.get(org.getString("id"));
                // Shown as year, hyphen, period; for example, inityear 10 and initperiod "3" give
                // "10-3", and itemClick splits this text back on "-".
                rowObj.set("initperiod", String.valueOf(initPeriodData.getInt("inityear")).concat("-").concat(initPeriodData.getString("initperiod")));
                rowObj.set("initstatus", "1");
                rowObj.set("modifier", initPeriodData.get("modifier"));
                rowObj.set("modifytime", initPeriodData.getDate("modifytime"));
                result.add(rowObj);
            } else if ("0".equals(selectstatus) || "2".equals(selectstatus)) {
                DynamicObject rowObj = new DynamicObject(entityType);
                rowObj.set("orgid", org.get("id"));
                rowObj.set("orgnumber", org.get("number"));
                rowObj.set("orgname", org.get("name"));
                rowObj.set("storagetype", storageType);
                // "-" marks an uninitialised organisation; itemClick checks for exactly this text
                // to leave the preset year and period null.
                rowObj.set("initperiod", "-");
                rowObj.set("initstatus", "0");
                result.add(rowObj);
            }
        }
        return result;
    }

    /**
     * Reloads the grid after a relevant change. For selectstatus, a null or unchanged value is
     * ignored. For any other property, the values are read as DynamicObjects and a change that
     * keeps the same id is ignored. A model change calls propertyChangedModelUse for scenario and
     * entity before reloading; a scenario or entity change reloads only when propertyChangedDimUse
     * returns true.
     */
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        DynamicObject newValue = null;
        if ("selectstatus".equals(propName)) {
            Object newSelectstatus = e.getChangeSet()[0].getNewValue();
            Object oldSelectstatus = e.getChangeSet()[0].getOldValue();
            if (newSelectstatus == null) {
                return;
            }
            if (newSelectstatus.equals(oldSelectstatus)) {
                return;
            }
        } else {
            newValue = (DynamicObject) e.getChangeSet()[0].getNewValue();
            DynamicObject oldValue = (DynamicObject) e.getChangeSet()[0].getOldValue();
            if (newValue != null && oldValue != null && newValue.getLong("id") == oldValue.getLong("id")) {
                return;
            }
        }
        Boolean isSureReturn;
        if ("model".equals(propName)) {
            this.propertyChangedModelUse(Lists.newArrayList("scenario", "entity"));
        } else if (dimKeys.contains(propName) || entityKey.contains(propName)) {
            isSureReturn = this.propertyChangedDimUse(propName, newValue, false, false);
            if (!isSureReturn) {
                return;
            }
        }
        this.loadEntitymember();
    }

    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        // Opens bcm_setinitperiod as a modal for the selected rows, passing the model, the
        // scenario, the selected organisation ids as a JSON array, and a preset year and period.
        if ("btn_initperiod".equals(key)) {
            EntryGrid entry = (EntryGrid) this.getControl(entryentity);
            int[] sels = entry.getSelectRows();
            if (sels.length == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择组织。",
                        "InitPeriodListPlugin_2", "fi-bcm-formplugin", new Object[0]));
                return;
            }
            String modelId = UserSelectUtil.getF7SelectId(this.getView(), "model");
            String scenarioId = UserSelectUtil.getF7SelectId(this.getView(), "scenario");
            String year = null;
            String period = null;
            long[] ids = new long[sels.length];

            for (int i = 0; i < ids.length; ++i) {
                DynamicObject sel = this.getModel().getEntryEntity(entryentity).get(sels[i]);
                ids[i] = sel.getLong("orgid");
                String initperiod;
                // Only the first selected row supplies the preset. If its initperiod is "10-3",
                // year becomes "10" and period becomes "3"; if it is "-", both stay null. The set
                // form applies the preset only when a single organisation is selected.
                if (i == 0) {
                    initperiod = sel.getString("initperiod");
                    if (!"-".equals(initperiod)) {
                        year = initperiod.split("-")[0];
                        period = initperiod.split("-")[1];
                    }
                }
            }
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("bcm_setinitperiod");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setCustomParam("modelId", modelId);
            showParameter.setCustomParam("scenarioId", scenarioId);
            showParameter.setCustomParam("orgIds", SerializationUtils.toJsonString(ids));
            showParameter.setCustomParam("year", year);
            showParameter.setCustomParam("period", period);
            // "refresh" is the action id that closedCallBack checks for.
            CloseCallBack callBack = new CloseCallBack(this, "refresh");
            showParameter.setCloseCallBack(callBack);
            this.getView().showForm(showParameter);
        } else if ("refresh".equals(key)) {
            this.loadEntitymember();
        }

    }

    /**
     * Acts only when the modal opened with action id "refresh" returns "OK". Any exception while
     * writing log entries is caught and logged, so the grid still reloads.
     */
    public void closedCallBack(ClosedCallBackEvent evt) {
        String actionId = evt.getActionId();
        if ("refresh".equals(actionId) && "OK".equals(evt.getReturnData())) {
            this.getView().showSuccessNotification(ResManager.loadKDString("设置成功。",
                    "InitPeriodListPlugin_3", "fi-bcm-formplugin", new Object[0]));
            HashMap<String, String> map = null;
            try {
                // The selected rows are read here, before loadEntitymember rebuilds the grid.
                map = this.getlogMessageMap();
                for (Map.Entry<String, String> next : map.entrySet()) {
                    String number = next.getKey();
                    String name = next.getValue();
                    writeLog(ResManager.loadKDString("初始化期间","InitPeriodListPlugin_4", "fi-bcm-formplugin",new Object[0]),
                            String.format(ResManager.loadKDString("%1$s %2$s,初始化期间成功。","InitPeriodListPlugin_5", "fi-bcm-formplugin",new Object[0]),
                                    number, name));
                }
            } catch (Exception e) {
                logger.error(e);
            }
            this.loadEntitymember();
        }

    }

    /**
     * Maps organisation number to name for each selected row; rows that share a number collapse
     * into one entry and so produce a single log line.
     */
    private HashMap<String, String> getlogMessageMap() {
        EntryGrid entryentity = (EntryGrid) this.getView().getControl("entryentity");
        int[] selectRows = entryentity.getSelectRows();
        HashMap<String, String> map = new HashMap<>();
        for (int selectRow : selectRows) {
            DynamicObject dynamicObject = this.getModel().getEntryRowEntity("entryentity", selectRow);
            String number = dynamicObject.getString("orgnumber");
            String name = dynamicObject.getString("orgname");
            map.put(number, name);
        }
        return map;
    }

}
