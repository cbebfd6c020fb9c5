/*
 * Maintains the bcm_isbaseentlist records of one integration scheme in the entryentity grid.
 * Choosing a model and a scheme runs the auto-create service, reloads the grid and rebuilds the
 * number drop-down from the scheme's source fields. Edits to name, number or entitynumber set the
 * row's ischanged flag to "1", and that flag drives the unsaved-change checks on refresh and
 * close. Saving compares the grid with the stored records by lower-cased number: matching changed
 * rows are updated, unmatched changed rows are inserted, and stored records missing from the grid
 * are deleted after a reference check, all in one transaction. A scheme whose status is "1", or
 * that cannot be found, locks the grid and the save, add and delete buttons.
 */
package kd.fi.bcm.formplugin.intergration.di;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.integration.di.service.DIBaseEntAutoCreateService;
import kd.fi.bcm.business.integration.di.util.DIIntegrationUtil;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.integration.di.DIDataSrcTypeEnum;
import kd.fi.bcm.fel.common.StringUtils;

import org.apache.commons.collections4.CollectionUtils;

public class DISBaseEntQueryListPlugin extends DIAbstractListPlugin {

    private static final String ctl_model = "model";
    private static final String ctl_discheme = "discheme";
    private static final String CTL_ENTRYENTITY = "entryentity";
    private static final String BTN_SAVE = "btn_save";
    private static final String BTN_REFRESH = "btn_refresh";
    private static final String BAR_ADD = "add";
    private static final String BAR_DELETE = "delete";

    /**
     * Hidden per-row flag: "1" means the row was edited since it was last loaded or saved, "0"
     * means it was not. isModifyStatus, resetChanged and actionSave all test these two exact
     * values.
     */
    private static final String IS_CHANGED = "ischanged";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // autoCreateISBaseEntList runs before actionRefresh, so the grid is read after the service
        // has run. The combo items are set last because they depend on the selected scheme.
        refreshBillByUserSelect(Collections.EMPTY_LIST, false);
        autoCreateISBaseEntList();
        actionRefresh();
        setControlComboxItems();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        switch (key) {
            case ctl_model: // 模型
                DynamicObject newValue = (DynamicObject) e.getChangeSet()[0].getNewValue();
                DynamicObject oldValue = (DynamicObject) e.getChangeSet()[0].getOldValue();

                // 模型改变，切换模型
                if (newValue != null && !newValue.getPkValue().equals(oldValue == null ? null : oldValue.getPkValue())) {
                    // Only a switch to a different, non-null model reaches this call. The grid is
                    // still reloaded below, and actionRefresh leaves it empty unless both a model
                    // and a scheme are set.
                    propertyChangedModelUse(Collections.emptyList());
                }
                actionRefresh();
                setControlComboxItems();
                break;
            case ctl_discheme:
                // The tip does not stop the handler. The scheme change is still applied, and the
                // reload below stays empty while no model is chosen.
                if (getModelId() == 0) {
                    getView().showTipNotification(ResManager.loadKDString("请先选择体系。", "DISBaseEntQueryListPlugin_1", "fi-bcm-formplugin", new Object[0]), 3000);
                }
                DynamicObject newValue2 = (DynamicObject) e.getChangeSet()[0].getNewValue();
                DynamicObject oldValue2 = (DynamicObject) e.getChangeSet()[0].getOldValue();
                if (newValue2 != null && !newValue2.getPkValue().equals(oldValue2 == null ? null : oldValue2.getPkValue())) {
                    propertyChangedUse("scheme", newValue2, false, false);
                }
                // This runs on every scheme change, including clearing the scheme, but
                // validate(false) inside makes it do nothing unless both a model and a scheme are
                // set.
                autoCreateISBaseEntList();
                actionRefresh();
                setControlComboxItems();
                break;
            case "name":
            case "number":
            case "entitynumber":
                //编码、名称、表名 更新
                String newVal = (String) e.getChangeSet()[0].getNewValue();
                String oldVal = (String) e.getChangeSet()[0].getOldValue();
                if (!StringUtils.equals(newVal, oldVal)) {
                    // Only a real change of value marks the row, so setting the same text again
                    // does not count as an unsaved edit.
                    getModel().setValue(IS_CHANGED, "1", e.getChangeSet()[0].getRowIndex());
                    // Picking a number fills an empty name with the label that getSyncBaseInfo
                    // holds for that number. For example, choosing a service-object property whose
                    // label is "amount" sets name to "amount". A name that was already typed is
                    // kept.
                    if (key.equals("number") && StringUtils.isEmpty((String) getModel().getValue("name", e.getChangeSet()[0].getRowIndex()))) {
                        getModel().setValue("name", getSyncBaseInfo().get(newVal), e.getChangeSet()[0].getRowIndex());
                    }
                }
                break;
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("toolbarap");
        BasedataEdit bdEdit = this.getControl(ctl_discheme);
        if (bdEdit != null) {
            bdEdit.addBeforeF7SelectListener(this);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Every form operation is cancelled, with a tip, until both a model and a scheme are
        // selected.
        if (!validate(true)) {
            args.setCancel(Boolean.TRUE);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        super.beforeF7Select(beforeF7SelectEvent);
        String key = beforeF7SelectEvent.getProperty().getName();
        if (ctl_discheme.equals(key)) {
            if (getModelId() == 0) {
                getView().showTipNotification(ResManager.loadKDString("请先选择体系。", "DISBaseEntQueryListPlugin_1", "fi-bcm-formplugin", new Object[0]), 3000);
                beforeF7SelectEvent.setCancel(true);
                return;
            }
            // Offers only schemes of the selected model whose template catalog type is "2", minus
            // those that DIIntegrationUtil reports as not permitted for the current user.
            QFilter qf = new QFilter("model", "=", getModelId())//
                    .and("templatecatalog.type", "=", "2")
                    .and("id", "not in", DIIntegrationUtil.getCurrentUserNoPermDIScheme(getModelId()));//过滤无权限方案
            beforeF7SelectEvent.setCustomQFilters(Collections.singletonList(qf));
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        // validate(true) runs for every item, so its tip can appear even for btn_exit. When the
        // model or scheme is missing, only btn_exit goes on; every other key stops here.
        if (!validate(true) && !"btn_exit".equals(key)) {
            return;
        }
        switch (key) {
            case BTN_SAVE:
                // If actionSave throws, the refresh is skipped and the user's edits stay in the
                // grid.
                actionSave();
                actionRefresh();
                break;
            case BTN_REFRESH:
                // A refresh would discard flagged edits, so it is refused while any row has
                // ischanged "1".
                if (isModifyStatus()) {
                    getView().showTipNotification(ResManager.loadKDString("数据存在修改，请先保存。", "DISBaseEntQueryListPlugin_3", "fi-bcm-formplugin", new Object[0]));
                    return;
                }
                actionRefresh();
                break;
            // Add and delete have no handling here; isSchemeEnable only switches their enabled
            // state.
            case BAR_ADD:
                break;
            case BAR_DELETE:

                break;
            default:
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // Closing with flagged rows shows a Yes/No prompt and cancels this close. The answer is
        // handled in confirmCallBack under the id save_comfirm.
        if (isModifyStatus()) {
            getView().showConfirm(ResManager.loadKDString("数据发生了变化，是否进行保存？", "DISBaseEntQueryListPlugin_9", "fi-bcm-formplugin", new Object[0]),//
                    MessageBoxOptions.YesNo, new ConfirmCallBackListener("save_comfirm", this));
            e.setCancel(true);
        }
    }

    private boolean validate(boolean showMsg) {
        // 数据校验：模型
        if (!showMsg) {
            // Silent check used by refresh and auto-create. It is true only when both model and
            // scheme hold a value.
            return getModel().getValue(ctl_model) != null && getModel().getValue(ctl_discheme) != null;
        }

        if (getModel().getValue(ctl_model) == null) {
            getView().showTipNotification(ResManager.loadKDString("请选择体系。", "DISBaseEntQueryListPlugin_2", "fi-bcm-formplugin", new Object[0]));
            return false;
        }
        // 数据校验：方案
        if (getModel().getValue(ctl_discheme) == null) {
            getView().showTipNotification(ResManager.loadKDString("请选择方案。", "DISBaseEntQueryListPlugin_4", "fi-bcm-formplugin", new Object[0]));
            return false;
        }
        return true;
    }

    private boolean isModifyStatus() {
        DynamicObjectCollection entryEntity = getModel().getEntryEntity(CTL_ENTRYENTITY);
        // True as soon as one row is flagged "1". An empty grid counts as unmodified.
        if (entryEntity.stream().anyMatch(e -> "1".equals(e.getString(IS_CHANGED)))) {
            return true;
        }
        return false;
    }

    private void resetChanged() {
        int size = getModel().getEntryEntity(CTL_ENTRYENTITY).size();
        for (int i = 0; i < size; i++) {
            // Sets every row back to "0". It is called after a successful save and when the user
            // discards changes on close.
            getModel().setValue(IS_CHANGED, "0", i);
        }
    }

    private void actionRefresh() {
        // The grid is cleared first, so with no model or scheme it stays empty instead of keeping
        // the previous scheme's rows.
        getModel().deleteEntryData(CTL_ENTRYENTITY);
        if (validate(false)) {
            QFilter qFilter = new QFilter("scheme", "=", getSchemeId());
            DynamicObjectCollection docs = QueryServiceHelper.query("bcm_isbaseentlist", "id,name,number,scheme,entitynumber,issys", qFilter.toArray());
            if (CollectionUtils.isNotEmpty(docs)) {
                getModel().batchCreateNewEntryRow(CTL_ENTRYENTITY, docs.size());
                for (int index = 0; index < docs.size(); index++) {
                    getModel().setValue("id", docs.get(index).getLong("id"), index);
                    getModel().setValue("name", docs.get(index).getString("name"), index);
                    // Numbers are lower-cased because actionSave matches grid rows to stored
                    // records by lower-cased number. A stored "ACCT" shows as "acct" and is still
                    // found as the same record.
                    getModel().setValue("number", docs.get(index).getString("number").toLowerCase(Locale.ENGLISH), index);
                    getModel().setValue("entitynumber", docs.get(index).getString("entitynumber"), index);
                    getModel().setValue("issys", docs.get(index).getString("issys"), index);
                    // Written after the other fields of the row, so any flag raised while those
                    // values were loaded ends up as "0".
                    getModel().setValue(IS_CHANGED, "0", index);
                    // Loaded rows keep their number and table name fixed and only name stays
                    // editable. For that reason actionSave copies just number and name onto an
                    // existing record.
                    getView().setEnable(false, index, "number", "entitynumber");
                }
            }
        }
        // Runs even when nothing was loaded, so the lock state of the buttons and grid follows the
        // current scheme.
        isSchemeEnable();
    }

    private boolean isSchemeEnable() {
        QFilter qFilter = new QFilter("id", "=", getSchemeId());
        DynamicObject scheme = QueryServiceHelper.queryOne("bcm_isscheme", "id,status", qFilter.toArray());
        // True means locked: the scheme's status is "1", or no bcm_isscheme row has this id, as
        // when no scheme is selected. Save, add, delete and the grid are enabled only when this is
        // false.
        boolean flag = scheme == null || "1".equals(scheme.getString("status"));
        getView().setEnable(!flag, BTN_SAVE, BAR_ADD, BAR_DELETE, CTL_ENTRYENTITY);
        return flag;
    }

    private void setControlComboxItems() {
        ComboEdit textField = this.getControl("number");
        Map<String, String> syncBaseInfo = getSyncBaseInfo();
        List<ComboItem> itemList = new ArrayList<>(syncBaseInfo.size());
        // Each key of the sync map becomes one drop-down item, with the key as both caption and
        // value. The map's labels are not shown here; they feed the default name in
        // propertyChanged.
        syncBaseInfo.forEach((number, name) -> itemList.add(new ComboItem(new LocaleString(number), number)));
        textField.setComboItems(itemList);
    }

    private boolean validateBaseData() {
        if (isSchemeEnable()) {
            // Saving a locked scheme is refused before any row is checked.
            throw new KDBizException(ResManager.loadKDString("方案已启用不可修改并保存。", "DISBaseEntQueryListPlugin_15", "fi-bcm-formplugin", new Object[0]));
        }
        DynamicObjectCollection entryEntity = getModel().getEntryEntity(CTL_ENTRYENTITY);
        Set<String> numberRepeatCheck = new HashSet<>(16);
        Set<String> nameRepeatCheck = new HashSet<>(16);
        entryEntity.forEach(e -> {
            // 名称、编码须同时填写或同时为空
            if (StringUtils.isEmpty(e.getString("name")) ^ StringUtils.isEmpty(e.getString("number"))) {
                throw new KDBizException(String.format(ResManager.loadKDString("第%s行编码或名称不能为空。", "DISBaseEntQueryListPlugin_5", "fi-bcm-formplugin", new Object[0]), e.getString("seq")));
            }
            // Rows with both fields empty skip the duplicate checks.
            if (StringUtils.isEmpty(e.getString("name")) && StringUtils.isEmpty(e.getString("number"))) {
                return;
            }
            // Duplicates are found by exact string comparison in grid order, and the error names
            // the later row. For example, if rows 2 and 5 are both numbered "org", row 5 is
            // reported.
            if (numberRepeatCheck.contains(e.getString("number"))) {
                throw new KDBizException(String.format(ResManager.loadKDString("第%s行编码已重复。", "DISBaseEntQueryListPlugin_6", "fi-bcm-formplugin", new Object[0]), e.getString("seq")));
            }
            if (nameRepeatCheck.contains(e.getString("name"))) {
                throw new KDBizException(String.format(ResManager.loadKDString("第%s行名称已重复。", "DISBaseEntQueryListPlugin_10", "fi-bcm-formplugin", new Object[0]), e.getString("seq")));
            }
            numberRepeatCheck.add(e.getString("number"));
            nameRepeatCheck.add(e.getString("name"));
        });
        // The method either returns true or throws a KDBizException that carries the message.
        return true;
    }

    private boolean validateNonRef(Collection<DynamicObject> delDy) {
        // Maps each record id to its number, so the messages below can list numbers instead of
        // ids.
        Map<Long, String> maps = delDy.stream().collect(Collectors.toMap(e -> e.getLong("id"), v -> v.getString("number")));
        //校验特殊转换规则引用
        Map<String, List<Long>> deriverRule = queryRef(maps.keySet(), "di_deriverule", "entryentity.basefield");
        StringBuilder sb = new StringBuilder();
        // Each entry is one referencing rule number with the ids it uses. For example, rule R1
        // using ids 5 and 7, numbered "a" and "b", adds one line saying that "a,b" is referenced
        // by R1.
        deriverRule.forEach((k, v) -> {
            String msg = String.join(",", v.stream().map(maps::get).collect(Collectors.toList()));
            sb.append(String.format(ResManager.loadKDString("编码【%1$s】已被特殊转换规则【%2$s】引用无法删除！", "DISBaseEntQueryListPlugin_17", "fi-bcm-formplugin", new Object[0]), msg, k)).append("\n");
        });
        //校验维度映射引用
        Map<String, List<Long>> srcDims = queryRef(maps.keySet(), "bcm_isdimmap", "isdimmapsrcentry.srcdimension");
        srcDims.forEach((k, v) -> {
            String msg = String.join(",", v.stream().map(maps::get).collect(Collectors.toList()));
            sb.append(String.format(ResManager.loadKDString("编码【%1$s】已被源维度映射【%2$s】引用无法删除！", "DISBaseEntQueryListPlugin_18", "fi-bcm-formplugin", new Object[0]), msg, k)).append("\n");
        });
        // All blocking rules and mappings are collected before the throw, so one message lists
        // every reference.
        if (StringUtils.isNotEmpty(sb.toString())) {
            throw new KDBizException(sb.toString());
        }
        return true;
    }

    private Map<String, List<Long>> queryRef(Collection<Long> delIds, String entityNumber, String filterField) {
        Map<String, List<Long>> res = new HashMap<>();
        // The search covers only the current scheme. The result maps each referencing record's
        // number to the ids found in filterField.
        QFilter qf = new QFilter("scheme", "=", getSchemeId());
        QFilter qf1 = new QFilter(filterField, "in", delIds);
        DynamicObjectCollection dimMapDys = QueryServiceHelper.query(entityNumber, "id,number,name," + filterField, new QFilter[]{qf, qf1});
        if (!dimMapDys.isEmpty()) {
            for (DynamicObject dimMapDy : dimMapDys) {
                Long id = dimMapDy.getLong(filterField);
                // One record can give several rows when filterField lies in an entry, so those ids
                // collect under the same number.
                res.computeIfAbsent(dimMapDy.getString("number"), e -> new ArrayList<>(1)).add(id);
            }
        }
        return res;
    }

    private void actionSave() {
        if (!validateBaseData()) {
            return;
        }
        DynamicObjectCollection entryEntity = getModel().getEntryEntity(CTL_ENTRYENTITY);
        List<DynamicObject> updateDys = new ArrayList<>(10);
        List<DynamicObject> insertDys = new ArrayList<>(10);
        //查询旧基础资料
        QFilter qf1 = new QFilter("scheme", "=", ((DynamicObject) getModel().getValue(ctl_discheme)).getLong("id"));
        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType("bcm_isbaseentlist");
        DynamicObject[] oldDyss = BusinessDataServiceHelper.load("bcm_isbaseentlist", String.join(",", dataEntityType.getAllFields().keySet()), qf1.toArray());
        // The key is the lower-cased number. If two stored records share a number, the later one
        // is kept, and the earlier one is neither updated nor deleted below.
        Map<String, DynamicObject> numberDys = Arrays.stream(oldDyss).collect(Collectors.toMap(k -> k.getString("number").toLowerCase(Locale.ENGLISH), v -> v, (v1, v2) -> v2));
        //分离出新增和编辑数据
        entryEntity.forEach(e2 -> {
            // Removing each match leaves in the map exactly the stored records that no grid row
            // names, and those count as deleted. For example, stored a, b and c with grid rows a
            // (changed) and d (new) give update a, insert d, delete b and c.
            DynamicObject oldDy = numberDys.remove(e2.getString("number"));
            if ("1".equals(e2.getString(IS_CHANGED))) {
                if (oldDy != null) { // 编辑时，保存旧对象即可
                    oldDy.set("number", e2.get("number"));
                    oldDy.set("name", e2.get("name"));
                    updateDys.add(oldDy);
                } else {//新增
                    insertDys.add(createNewDy(e2));
                }
            }
        });
        //剩余的为是删除的,对删除的数据进行校验是否引用
        validateNonRef(numberDys.values());

        // Delete, update and insert share one transaction. Any failure marks it for rollback and
        // comes back as a KDBizException carrying the cause's message.
        try (TXHandle tx = TX.required()) {
            try {
                //delete
                List<Long> delIds = numberDys.values().stream().map(e -> e.getLong("id")).collect(Collectors.toList());
                if (!delIds.isEmpty()) {
                    // The delete is also limited to the current scheme.
                    QFilter qf = new QFilter("id", "in", delIds)
                            .and("scheme", "=", getSchemeId());
                    DeleteServiceHelper.delete("bcm_isbaseentlist", new QFilter[]{qf});
                }
                //update
                if (!updateDys.isEmpty()) {
                    SaveServiceHelper.save(updateDys.toArray(new DynamicObject[updateDys.size()]));
                }
                //insert
                if (!insertDys.isEmpty()) {
                    SaveServiceHelper.save(insertDys.toArray(new DynamicObject[insertDys.size()]));
                }
                // Flags are cleared only after every write has succeeded.
                resetChanged();
            } catch (Exception e1) {
                tx.markRollback();
                log.error(e1);
                throw new KDBizException(ResManager.loadKDString("基础资料保存失败：%s", "DISBaseEntQueryListPlugin_19", "fi-bcm-formplugin", e1.getMessage()));
            }
        }
        getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "DISBaseEntQueryListPlugin_7", "fi-bcm-formplugin", new Object[0]), 3000);
    }

    private DynamicObject createNewDy(DynamicObject dy) {
        // Builds a new record of the current scheme from a grid row. issys is always false for
        // rows added here, and creator and createtime come from the current user and the server
        // time.
        DynamicObject newDy = new DynamicObject(MetadataServiceHelper.getDataEntityType("bcm_isbaseentlist"));
        newDy.set("number", dy.get("number"));
        newDy.set("name", dy.get("name"));
        newDy.set("scheme", getModel().getValue(ctl_discheme));
        newDy.set("issys", Boolean.FALSE);
        newDy.set("entitynumber", dy.get("entitynumber"));
        newDy.set("creator", RequestContext.get().getUserId());
        newDy.set("createtime", TimeServiceHelper.now());
        return newDy;
    }

    private void autoCreateISBaseEntList() {
        if (!validate(false)) {
            return;
        }
        // Runs the auto-create service for the current scheme. Both callers call this before
        // actionRefresh, so the grid is read afterwards.
        DIBaseEntAutoCreateService baseEntAutoCreateService = new DIBaseEntAutoCreateService(getSchemeId());
        baseEntAutoCreateService.excute();
    }

    private Map<String, String> getSyncBaseInfo() {
        long schemeId = getSchemeId();
        // Goes through ThreadCache under "scheme-" plus the scheme id, so repeated calls for one
        // scheme in a thread share one build, and a different scheme uses a different key.
        return ThreadCache.get("scheme-" + schemeId, () -> {
            Map<String, String> dataMap = new HashMap<>(16);
            DynamicObject query = QueryServiceHelper.queryOne("bcm_isscheme", "datasrctype,sourceobj,extendstable,extendsmodel,modelconfig.id", new QFilter[]{new QFilter("id", "=", schemeId)});
            if (query != null) {
                String dataSrcType = query.getString("datasrctype");
                // The map links a lower-cased source field key to a label, and the scheme's data
                // source type picks the source. An unknown type or a missing scheme gives an empty
                // map and so an empty number drop-down.
                if (query.get("sourceobj") != null && (DIDataSrcTypeEnum.InServiceObj.getValue().equals(dataSrcType))) {
                    // 查询集成服务对象的属性
                    long srcObj = query.getLong("sourceobj");
                    DynamicObject src = BusinessDataServiceHelper.loadSingle(srcObj, "isc_metadata_schema", "group,prop_entryentity.prop_name,prop_entryentity.prop_label");
                    DynamicObjectCollection prop_entryentity = src.getDynamicObjectCollection("prop_entryentity");
                    // Both the property name and the label are lower-cased.
                    prop_entryentity.forEach(p -> dataMap.put(p.getString("prop_name").toLowerCase(Locale.ENGLISH), p.getString("prop_label").toLowerCase(Locale.ENGLISH)));
                } else if (DIDataSrcTypeEnum.CurSysTable.getValue().equals(dataSrcType)) {
                    // 查询当前系统表的列名
                    String extendstable = query.getString("extendstable");
                    // Columns are read only if the table exists on the BCM route, compared without
                    // regard to case. Each lower-cased column name serves as both key and label.
                    if (StringUtils.isNotEmpty(extendstable) && DB.getTables(BCMConstant.DBROUTE).stream().anyMatch(e -> e.equalsIgnoreCase(extendstable))) {
                        List<String> columnNames = DB.getColumnNames(BCMConstant.DBROUTE, extendstable);
                        columnNames.forEach(e -> dataMap.put(e.toLowerCase(Locale.ENGLISH), e.toLowerCase(Locale.ENGLISH)));
                    }
                } else if (DIDataSrcTypeEnum.ModelAdptor.getValue().equals(dataSrcType)) { // 模型适配器
                    Long modelconfigId = query.getLong("modelconfig.id");
                    getModelAdptorBaseList(dataMap, modelconfigId);
                }
            }
            return dataMap;
        });
    }

    /**
     * 模型适配器基础资料关联
     */
    private void getModelAdptorBaseList(Map<String, String> dataMap, Long ngModelId) {
        // 模型适配器关联模型信息
        DynamicObject ngModel = QueryServiceHelper.queryOne("di_isngmodel", "modelnum", new QFilter[]{new QFilter("id", "=", ngModelId)});
        String number = ngModel.getString("modelnum");
        // 通过模型编号关联模型信息
        Long modelId = MemberReader.findModelIdByShowNum(number);
        // 通过模型Id获取维度编码-维度名称
        Map<String, String> dimMap = MemberReader.getDimNumberMapNameById(modelId);
        for (Map.Entry<String, String> entry : dimMap.entrySet()) {
            // Keys are lower-cased with the default locale, while the dimension names are kept as
            // they come back.
            dataMap.put(entry.getKey().toLowerCase(), entry.getValue());
        }
    }


    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        // Yes saves but leaves the form open. No clears the flags first, so beforeClosed lets the
        // following close through.
        if ("save_comfirm".equals(callBackId)) {
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                actionSave();
            } else {
                resetChanged();
                getView().close();
            }
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {

        // Limits the list to the selected scheme. With no scheme selected, the filter uses id 0.
        DynamicObject scheme = (DynamicObject) getValue(ctl_discheme);
        long schemeId = scheme == null ? 0 : scheme.getLong("id");
        e.getQFilters().add(new QFilter("scheme", "=", schemeId));
    }

}
