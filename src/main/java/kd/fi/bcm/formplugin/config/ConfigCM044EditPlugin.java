/*
 * Edits a configuration record whose grid rows each pair a type and a scene with a setting, the
 * last user and the update time, with all rows stored as a json list in the record's "json" field.
 * After binding, rows are rebuilt from that json, and any stored scene number not found in the
 * current model is dropped. Edits in the grid reject a scene already used on another row and stamp
 * the row's user and time. The scene picker is limited to the current model and fills rows back
 * through a close callback. On save, rows are serialized back to json, keeping the stored user and
 * time for unchanged rows. After a successful save, the "config" value is compared with the value
 * cached at bind time, and a change to on for CM044 refreshes check statuses.
 */
package kd.fi.bcm.formplugin.config;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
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
import kd.fi.bcm.business.mergecontrol.MergeStatusService;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.config.CM053SettingEnum;
import kd.fi.bcm.common.config.CM053TypeEnum;
import kd.fi.bcm.common.config.SceneSettingVo;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.fel.common.StringUtils;

/**
 * 多场景对账控制 前台插件
 */
public class ConfigCM044EditPlugin extends ConfigEditPlugin {

    private static final String ENTRYENTITY = "entryentity";
    private static final String TYPE = "type";
    private static final String SCENE = "scene";
    private static final String SETTING = "setting";
    private static final String USER = "user";
    private static final String UPDATETIME = "updatetime";
    /**
     * Control keys of the add and delete buttons; registerListener subscribes to both and click()
     * dispatches on them.
     */
    private static final String OP_ADD = "addrow";
    private static final String OP_DELETE = "deleterow";
    //更新前的config参数值
    private static final String OLD_CONFIG_CACHE = "old_config";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(OP_ADD, OP_DELETE);
        // Registering for F7 events lets beforeF7Select restrict the scene picker and attach the
        // "selectScene" callback.
        BasedataEdit source = (BasedataEdit) this.getControl(SCENE);
        source.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate operate = (AbstractOperate) args.getSource();
        if ("save".equals(operate.getOperateKey())) {
            //获取json
            String jsonStr = (String) this.getModel().getValue("json");
            // Keyed by scene number, so a stored row is matched by scene wherever the row now
            // sits; if two stored rows share a number, the later one wins.
            LinkedHashMap<String, SceneSettingVo> oldRowIndexToDataMap = new LinkedHashMap<>(16);
            if (StringUtils.isNotEmpty(jsonStr)) {
                //存在首次加载的数据,历史的数据
                List<SceneSettingVo> oldSceneSettingVoList = SerializationUtils.fromJsonStringToList(jsonStr, SceneSettingVo.class);
                for (int i = 0; i < oldSceneSettingVoList.size(); i++) {
                    oldRowIndexToDataMap.put(oldSceneSettingVoList.get(i).getSceneNumber(), oldSceneSettingVoList.get(i));
                }
            }
            //获取集合
            DynamicObjectCollection currentData = this.getModel().getEntryEntity(ENTRYENTITY);
            List<SceneSettingVo> sceneSettingVoList = new ArrayList<>(10);
            // 循环设置
            int seq = 0;
            List<Integer> tipSceneIsNullLine = new ArrayList<>(10);
            for (DynamicObject row : currentData) {
                seq++;
                SceneSettingVo sceneSettingVo = new SceneSettingVo();
                sceneSettingVo.setType(row.getString(TYPE));
                String sceneNumber = row.getString("scene.number");
                // Rows without a scene are collected rather than thrown one by one, so a single
                // exception reports them all and the save is aborted before json is written.
                if (StringUtils.isEmpty(sceneNumber)) {
                    tipSceneIsNullLine.add(seq);
                    continue;
                }
                sceneSettingVo.setSceneNumber(sceneNumber);
                // Old rows are keyed by scene number, so a row is compared with the stored row of
                // the same scene regardless of its position.
                SceneSettingVo oldData = oldRowIndexToDataMap.get(sceneNumber);
                sceneSettingVo.setSetting(row.getString(SETTING));
                // A row counts as changed when no stored row has its scene number, or when its
                // type or setting differs from the stored row; for example, stored scene S1 with
                // setting X edited to Y gets the current user and now, while an untouched row
                // keeps its stored user and time.
                boolean needUpdate = false;
                if (oldData == null) {
                    needUpdate = true;
                } else if (!oldData.getType().equals(row.getString(TYPE))
                        || !oldData.getSceneNumber().equals(sceneNumber)
                        || !oldData.getSetting().equals(row.getString(SETTING))) {
                    needUpdate = true;
                }
                if (needUpdate) {
                    sceneSettingVo.setUserId(this.getUserId());
                    sceneSettingVo.setModifyTime(TimeServiceHelper.now());
                } else {
                    sceneSettingVo.setUserId(oldData.getUserId());
                    sceneSettingVo.setModifyTime(oldData.getModifyTime());
                }
                // The stored seq is the grid position, so skipped empty-scene rows leave gaps in
                // the sequence.
                sceneSettingVo.setSeq(seq);
                sceneSettingVoList.add(sceneSettingVo);
            }
            if (!tipSceneIsNullLine.isEmpty()) {
                throw new KDBizException(String.format(ResManager.loadKDString("第 %s 行情景不能为空。", "ConfigCM044EditPlugin_2", "fi-bcm-formplugin", new Object[0]), Joiner.on(",").join(tipSceneIsNullLine)));
            }
            // When no row remains, json is cleared to null instead of storing an empty list, which
            // makes afterBindData build no rows.
            if (!sceneSettingVoList.isEmpty()) {
                this.getModel().setValue("json", SerializationUtils.toJsonString(sceneSettingVoList));
            } else {
                this.getModel().setValue("json", null);
            }

        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        boolean isSuccess = e.getOperationResult().getValidateResult().isSuccess();
        // Runs only when validation passed, the operation is save and at least one primary key was
        // saved.
        if (isSuccess && "save".equals(e.getOperateKey()) && !e.getOperationResult().getSuccessPkIds().isEmpty()) {
            // Only the first saved primary key is read.
            QFBuilder qfBuilder = new QFBuilder("id", "=", e.getOperationResult().getSuccessPkIds().get(0));
            DynamicObject dy = BusinessDataServiceHelper.loadSingle("bcm_configsetting", "config,model,number,name", qfBuilder.toArray());
            String number = dy.getString("number");
            String modelShowNumber = dy.getString("model.shownumber");
            boolean open = dy.getBoolean("config");
            //新:勾选是,旧:未勾选是
            if (this.checkConfigIsChange() && open && Objects.equals(number, "CM044")) {
                // Refreshes the check status of the saved record's model, then writes a log entry
                // naming the model's show number.
                MergeStatusService.getInstance().updateCheckStatus(dy.getLong("model.id"));
                writeLog(String.format(ResManager.loadKDString("%s修改CM044参数值为\"是\"成功", "ConfigEditPlugin_10", "fi-bcm-formplugin", new Object[0]), modelShowNumber), ResManager.loadKDString("将已提交的对账状态刷为已确认。", "ConfigEditPlugin_9", "fi-bcm-formplugin", new Object[0]));
            }
        }

    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        this.setFieldSettingHide();
        //更新前的config参数值
        String config = (String) this.getModel().getValue("config");
        // Caches the bind-time config as a string, using "0" when empty, for checkConfigIsChange
        // to compare after save.
        this.getPageCache().put(OLD_CONFIG_CACHE, StringUtils.isEmpty(config) ? "0" : config);
        String jsonStr = (String) this.getModel().getValue("json");
        if (StringUtils.isNotEmpty(jsonStr)) {
            List<SceneSettingVo> list = SerializationUtils.fromJsonStringToList(jsonStr, SceneSettingVo.class);
            String modelNumber = MemberReader.findModelNumberById(this.getModelId());
            list.forEach(r -> {
                // Scene numbers come from the stored json and are resolved against the current
                // model; a scene number that is no longer found there is skipped.
                IDNumberTreeNode sceneMember = MemberReader.findScenaMemberByNum(modelNumber, r.getSceneNumber());
                if (sceneMember == null) {
                    return;
                }
                // Rows are appended in stored json order, and the scene is set by member id so the
                // base data field resolves it.
                int rowIndex = this.getModel().createNewEntryRow(ENTRYENTITY);
                this.getModel().setValue(TYPE, r.getType(), rowIndex);
                this.getModel().setValue(SCENE, sceneMember.getId(), rowIndex);
                this.getModel().setValue(SETTING, r.getSetting(), rowIndex);
                this.getModel().setValue(USER, r.getUserId(), rowIndex);
                this.getModel().setValue(UPDATETIME, r.getModifyTime(), rowIndex);
            });
        }
        // Rows created from json would otherwise mark the form dirty, prompting a save on close
        // with no user change.
        this.getModel().setDataChanged(false);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        // Only the first entry of the change set is read, so its row index is the row that gets
        // stamped.
        ChangeData changeData = e.getChangeSet()[0];
        Object oldValue = changeData.getOldValue();
        Object newValue = changeData.getNewValue();
        int currentRowIndex = changeData.getRowIndex();
        // A null new value, such as a cleared field, neither runs the checks below nor stamps user
        // and time.
        if ((TYPE.equals(key) || SETTING.equals(key) || SCENE.equals(key)) && null != newValue) {
            if (SCENE.equals(key)) {
                // 判断是否已经存在新增的情景了
                DynamicObject newScene = (DynamicObject) newValue;
                long newSceneId = newScene.getLong("id");
                List<Long> selectScenePkIds = this.getSelectScenePkIds();
                boolean isExist = false;
                int existIndex = 0;
                for (int i = 0; i < selectScenePkIds.size(); i++) {
                    if (currentRowIndex != i && selectScenePkIds.get(i) == newSceneId) {
                        existIndex = i;
                        isExist = true;
                        break;
                    }
                }
                if (isExist) {
                    this.getModel().setValue(key, oldValue);
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("第 %s 行已存在新设的情景。", "ConfigCM044EditPlugin_0", "fi-bcm-formplugin", new Object[0]), existIndex + 1));
                    // Returning here skips stamping, so a rejected scene leaves the row's user and
                    // time as they were.
                    return;
                }
            }
            if (TYPE.equals(key)) {
                // 根据新的类型进行相关设置
                String newType = (String) newValue;
                boolean isEnable = true;
                // The exception type forces the setting to only-tip and locks the setting cell,
                // while any other type unlocks it; that setValue fires this handler again for the
                // setting.
                if (CM053TypeEnum.EXCEPTION.getValue().equals(newType)) {
                    this.getModel().setValue("setting", CM053SettingEnum.ONLY_TIP.getValue(), currentRowIndex);
                    isEnable = false;
                }
                this.getView().setEnable(isEnable, currentRowIndex, SETTING);
            }
            // Each accepted change to type, setting or scene stamps the current user and time on
            // that row.
            this.getModel().setValue(USER, this.getUserId(), currentRowIndex);
            this.getModel().setValue(UPDATETIME, TimeServiceHelper.now(), currentRowIndex);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        super.beforeF7Select(beforeF7SelectEvent);
        String key = beforeF7SelectEvent.getProperty().getName();
        if (SCENE.equals(key)) {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            // The picker lists only scenes of the current model, excludes number "Scenario", is
            // ordered by dseq and preselects the scenes already in the grid.
            QFilter qFilter = new QFilter("model.id", "=", getModelId());
            qFilter.and("number", "!=", "Scenario");
            showParameter.setListFilterParameter(new ListFilterParameter(Lists.newArrayList(qFilter), "dseq asc"));
            showParameter.setCloseCallBack(new CloseCallBack(this, "selectScene"));
            // 设置默认选中行
            showParameter.setSelectedRows(getSelectScenePkIds().toArray());
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        String actionId = closedCallBackEvent.getActionId();
        if ("selectScene".equals(actionId)) {
            ListSelectedRowCollection returnData = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
            //回填数据
            this.fillBackScene(returnData);
        }
    }

    /**
     * Returns the first selected grid row, or 0 when nothing is selected.
     */
    private int getCurrentRowIndex() {
        EntryGrid entryGrid = this.getControl(ENTRYENTITY);
        int[] selectRows = entryGrid.getSelectRows();
        int currentRow = 0;
        if (selectRows.length > 0) {
            currentRow = selectRows[0];
        }
        return currentRow;
    }

    /**
     * The setting column is shown only when the record number is CM053, case-insensitively.
     */
    private void setFieldSettingHide() {
        String configNumber = (String) this.getValue("number");
        this.getView().setVisible(configNumber.equalsIgnoreCase("CM053"), SETTING);
    }

    private boolean isCM053() {
        String configNumber = (String) this.getValue("number");
        return configNumber.equalsIgnoreCase("CM053");
    }

    /**
     * Scene ids in grid order; propertyChanged relies on the list index matching the row index.
     */
    private List<Long> getSelectScenePkIds() {
        DynamicObjectCollection currentData = this.getModel().getEntryEntity(ENTRYENTITY);
        return currentData.stream().map(r -> r.getLong("scene.id")).collect(Collectors.toList());
    }

    /**
     * Scenes already in the grid, matched by number, are skipped. The first new scene fills the
     * current row if that row has no scene; otherwise, and for every later one, a new row is
     * appended. For example, with empty row 0 selected and S1 and S2 picked, S1 goes into row 0
     * and S2 into a new row.
     */
    private void fillBackScene(ListSelectedRowCollection returnData) {
        if (returnData == null) {
            return;
        }
        DynamicObjectCollection currentData = this.getModel().getEntryEntity(ENTRYENTITY);
        Set<String> sceneNumberSet = currentData.stream().map(r -> r.getString("scene.number")).collect(Collectors.toSet());
        int currentRow = this.getCurrentRowIndex();
        for (ListSelectedRow sceneData : returnData) {
            if (!sceneNumberSet.contains(sceneData.getNumber())) {
                Object currentScene = this.getModel().getValue(SCENE, currentRow);
                if (currentScene != null) {
                    currentRow = this.getModel().createNewEntryRow(ENTRYENTITY);
                }
                // Setting the scene fires propertyChanged, which runs the duplicate check and
                // stamps user and time.
                this.getModel().setValue(SCENE, sceneData.getPrimaryKeyValue(), currentRow);
                if (this.isCM053()) {
                    this.getModel().setValue(SETTING, CM053SettingEnum.NOT_CONTROL.getValue(), currentRow);
                }
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            // For records other than CM053 a new row defaults to the exception type, which through
            // propertyChanged also sets the setting to only-tip and locks it.
            case OP_ADD:
                int row = this.getModel().createNewEntryRow(ENTRYENTITY);
                if (!this.isCM053()) {
                    this.getModel().setValue("type", CM053TypeEnum.EXCEPTION.getValue(), row);
                }
                break;
            case OP_DELETE:
                this.deleteEntry();
                break;
            default:
                break;
        }
    }

    /**
     * Deletes every selected row at once; with no selection only a tip is shown.
     */
    private void deleteEntry() {
        EntryGrid entryGrid = this.getControl(ENTRYENTITY);
        int[] selectRows = entryGrid.getSelectRows();
        if (selectRows.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择行再操作", "ConfigCM044EditPlugin_1", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        this.getModel().deleteEntryRows(ENTRYENTITY, selectRows);
    }

    /**
     * True when the model's config differs from the string cached in afterBindData.
     */
    private boolean checkConfigIsChange() {
        //config值发生变化:
        return !this.getModel().getValue("config").equals(this.getPageCache().get(OLD_CONFIG_CACHE));
    }
}
