/*
 * Drives a form that edits the CM018 configuration of one model: a check-report switch, a process
 * selection kept as JSON, and an entry grid of organisation members, each with a range and an
 * optional custom property. On bind it fills the grid's pid column and the switch values from the
 * stored configuration row, then locks fields by view status. Members are added through a modal
 * member picker whose result is merged into the grid, and removed by selection. Saving validates
 * the grid, writes the switch and JSON onto the configuration row, drops the cached CM018 entry,
 * runs the form's own save operation and closes.
 */
package kd.fi.bcm.formplugin.intergration;

import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.QueryMemberDetailsHelper;
import kd.fi.bcm.common.enums.config.ConfigEnum;
import kd.fi.bcm.common.enums.config.ProcessSelectionEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.json.JSONObjectUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;

import org.apache.commons.lang3.StringUtils;

public class RptParamConfigPlugin extends AbstractBaseFormPlugin {

    private static final String ENTITY = "entity";

    private static final String RANGE_VALUE = "rangevalue";

    private static final String CHECK_REPORT = "checkreport";

    private static final String PROCESS_SELECTION = "processselection";

    /**
     * Key of the organisation entry grid; afterBindData also uses it to test whether the bound
     * model has the grid at all.
     */
    public static final String SELECT_ORG_ENTITY_ID = "dentity";

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        // When the grid property is absent, neither the custom properties nor the CM018 switches
        // are loaded.
        if (this.getModel().getProperty(SELECT_ORG_ENTITY_ID) != null) {

            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(SELECT_ORG_ENTITY_ID);
            // Each row's oid is parsed as a long, so a non-numeric oid throws
            // NumberFormatException here.
            Set<Long> collect = entryEntity.stream().map(entity -> Long.parseLong(entity.getString("oid"))).collect(Collectors.toSet());

            // 查询选中组织中自定义属性
            List<DynamicObject> definedDynamicObjects = QueryMemberDetailsHelper.getDefinedPropertyByIds(collect);
            // Collectors.toMap throws IllegalStateException if two returned records share an id.
            Map<String, String> id2PidMap = definedDynamicObjects.stream()
                    .collect(Collectors.toMap(dy -> dy.getString("id"), dy -> dy.getString("propertyid.id")));

            // 设置自定义属性
            for (int i = 0; i < entryEntity.size(); i++) {
                String pid = id2PidMap.get(entryEntity.get(i).getString("oid"));
                // Rows whose oid has no record in the map keep whatever pid they already had.
                if (null != pid)
                    this.getModel().setValue("pid", pid, i);
            }

            // Read from storage for the current model, independent of what was bound to the form.
            DynamicObject cm018Info = getCM018Info();
            this.getModel().setValue(CHECK_REPORT, cm018Info.getBoolean("config"));
            this.getModel().setValue(PROCESS_SELECTION, getProcessSelection(cm018Info));
            // processselection is editable only while the switch is on; propertyChanged keeps this
            // in step afterwards.
            this.getView().setEnable(cm018Info.getBoolean("config"), PROCESS_SELECTION);
            // The values above come from storage rather than the user, so the dirty flag is
            // cleared after setting them.
            getModel().setDataChanged(false);
        }

        // View status hides the save button and disables the whole panel.
        if (OperationStatus.VIEW.equals(this.getView().getFormShowParameter().getStatus())) {
            this.getView().setVisible(false, "btnsave");
            this.getView().setEnable(false, "flexpanelap");
        }

        this.getView().setVisible(false, "scenario", "initperiodstatus");
        // In edit mode the identifying fields and the model stay fixed.
        if (OperationStatus.EDIT.equals(this.getView().getFormShowParameter().getStatus())) {
            this.getView().setEnable(false, "number");
            this.getView().setEnable(false, "name");
            this.getView().setEnable(false, "description");
            this.getView().setEnable(false, "model");
        }

        Object description = getModel().getValue("description");
        // A null description compares as an empty string, so it is also replaced by the CM018
        // description.
        if (!StringUtils.equals(ConfigEnum.CM018.getDescription(), Objects.nonNull(description) ? description.toString() : "")) {
            getModel().setValue("description", ConfigEnum.CM018.getDescription());
        }
    }

    /**
     * Returns processselection from the row's json text. It falls back to the report-commit value
     * when the row has no json field, the text parses to null, or the key is absent. For example,
     * {"processselection":"x"} gives "x", and {} gives the default.
     */
    private String getProcessSelection(DynamicObject cm018Info) {
        // Guards getString against a row type that lacks the json field.
        if (cm018Info.getDataEntityType().getProperties().containsKey("json")) {
            JSONObject json = JSONObjectUtil.parseObjectOrder(cm018Info.getString("json"));
            if (json != null && json.get(PROCESS_SELECTION) != null){
                return json.get(PROCESS_SELECTION).toString();
            }
        }
        return ProcessSelectionEnum.REPORTCOMMIT.getValue();
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // A new record takes its number, name and description from the CM018 enum entry, and its
        // model from the current model id.
        ConfigEnum CM018 = ConfigEnum.getConfigDataByNumber("CM018");
        this.getModel().setValue("number", CM018.getNumber());
        this.getModel().setValue("name", CM018.getName());
        this.getModel().setValue("description", CM018.getDescription());

        this.getModel().setValue("model", Long.valueOf(getModelId()));
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only these three controls reach click.
        this.addClickListeners("addrow", "deleterow", "btnsave");// 新增行、删除行、保存
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        super.beforeF7Select(beforeF7SelectEvent);
        // Applies to every F7 on the form: it restricts to the model id found in the form's custom
        // parameters and excludes the scenario dimension by number.
        Long modelId = (Long) this.getFormCustomParam("KEY_MODEL_ID");
        QFilter qFilter = new QFilter("model", "=", modelId);
        qFilter.and("number", "!=", SysDimensionEnum.Scenario.getNumber());
        beforeF7SelectEvent.getCustomQFilters().add(qFilter);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();
        if (propertyName.equalsIgnoreCase(CHECK_REPORT)) {
            // Only the first change-set entry is read; its Boolean new value toggles
            // processselection.
            Boolean newValue = (Boolean) e.getChangeSet()[0].getNewValue();
            this.getView().setEnable(newValue, PROCESS_SELECTION);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            case "btnsave":
                this.save();
                break;
            case "addrow":
                this.showSelectOrgView();
                break;
            case "deleterow":
                this.deleteOrgMember();
                break;
            default:

        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        // Read before the switch, so selectOrgMember compares against the rows present when the
        // picker closed.
        DynamicObjectCollection olddoc = getModel().getEntryEntity(SELECT_ORG_ENTITY_ID);
        switch (actionId) {
            case "selectmember":
                // A null return leaves the grid unchanged.
                if (e.getReturnData() != null) {
                    DynamicObjectCollection newdoc = (DynamicObjectCollection) e.getReturnData();
                    this.selectOrgMember(olddoc, newdoc);
                }
                break;
            default:
        }
    }

    /**
     * Appends each picked member not already in the grid, then selects the new rows together with
     * those selected before. Picker rows are read by position: 2 num, 3 entity, 4 oid, 5 range, 6
     * pid. A member exists only when both oid and range match, so the same organisation with
     * another range adds a second row. Example: rows 0 and 1 exist with row 1 selected, and the
     * picker returns two new members; rows 2 and 3 are added and the selection becomes {1,2,3}.
     */
    private void selectOrgMember(DynamicObjectCollection olddoc, DynamicObjectCollection newdoc) {
        IDataModel model = getModel();
        boolean isexist = false;
        Set<Integer> list = new HashSet<>(16);// 新增行
        EntryGrid eg = (EntryGrid) this.getControl(SELECT_ORG_ENTITY_ID);
        // Captured before any row is added, so this holds only the prior selection.
        int[] rows = eg.getSelectRows();// 被选中的行
        // 循环查询当前的选中成员是否在原来的分录中存在，不存在，则新增
        for (DynamicObject newdy : newdoc) {// newdoc=f7表单返回的值
            isexist = false;
            for (DynamicObject olddy : olddoc) {
                // equals is called on the picker's values, so a null oid or range there throws
                // NullPointerException.
                if (newdy.get(4).equals(olddy.get("oid")) && newdy.get(5).equals(olddy.get(RANGE_VALUE))) {
                    isexist = true;
                    break;
                }
            }
            if (!isexist) {
                int index = model.createNewEntryRow(SELECT_ORG_ENTITY_ID);
                model.setValue(ENTITY, newdy.get(3), index);// 组织
                model.setValue(RANGE_VALUE, newdy.get(5), index);// 范围
                model.setValue("oid", newdy.get(4), index); // OID编码
                model.setValue("pid", newdy.get(6), index); // 自定义属性
                model.setValue("num", newdy.get(2), index);
                list.add(index);
            }

        }
        // 选择原选中的行
        for (int t : rows) {
            list.add(t);
        }
        // With nothing added and nothing selected before, the selection is left as it is.
        if (list.size() == 0) {
            return;
        }

        rows = new int[list.size()];
        int index = 0;
        for (Integer row : list) {
            rows[index++] = row.intValue();
        }
        // The focus row is the first element in HashSet iteration order, which is not necessarily
        // the lowest index.
        eg.selectRows(rows, rows[0]);

    }

    private void showSelectOrgView() {
        long modelId = getModelId();
        // Stores the model id in the page cache under KEY_MODEL_ID.
        this.getPageCache().put("KEY_MODEL_ID", String.valueOf(modelId));
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("bcm_mulmemberf7base_dis");// 组织
        formShowParameter.setCustomParam("dimension", "1");
        formShowParameter.setCaption(ResManager.loadKDString("成员选择 - 组织", "RptParamConfigPlugin_0", "fi-bcm-formplugin"));
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        // Closing the picker calls closedCallBack with action id selectmember, which merges its
        // rows into the grid.
        CloseCallBack closeCallBack = new CloseCallBack(this, "selectmember");
        formShowParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(formShowParameter);
    }

    private void deleteOrgMember() {
        EntryGrid eg = (EntryGrid) this.getControl(SELECT_ORG_ENTITY_ID);
        // Selection is taken from the entry state; with none selected, a tip is shown and nothing
        // is deleted.
        int[] row = eg.getEntryState().getSelectedRows();
        if (row.length < 1) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择操作数据行。", "RptParamConfigPlugin_1", "fi-bcm-formplugin"));
            return;
        }
        this.getModel().deleteEntryRows(SELECT_ORG_ENTITY_ID, row);
    }

    private void save() {
        // A failing check throws KDBizException before the configuration row is loaded or written.
        this.beforeSaveCheck();
        Boolean checkReport = (Boolean) getModel().getValue(CHECK_REPORT);
        String processSelection = (String) getModel().getValue(PROCESS_SELECTION);
        // The JSON holds only processselection, so any other keys in the stored json text are
        // replaced.
        Map<String, Object> json = new HashMap<>(1);
        json.put(PROCESS_SELECTION, processSelection);
        String modifier = "modifier";
        String modifytime = "modifytime";

        QFBuilder qfBuilder = new QFBuilder("number", "=", "CM018").add("model", "=", this.getModelId());

        // Loads the editable configuration row for CM018 in this model; config is then written as
        // the text "1" or "0".
        DynamicObject dy = BusinessDataServiceHelper.loadSingle("bcm_configsetting", "id,config,number," + modifytime + "," + modifier + ",json", qfBuilder.toArray());

        // The Boolean is unboxed here.
        if (checkReport) {
            dy.set("config", "1");
        } else {
            dy.set("config", "0");
        }
        dy.set("json", new JSONObject(json).toJSONString());
        dy.set(modifytime, TimeServiceHelper.now());
        dy.set(modifier, getUserId());
        SaveServiceHelper.update(dy);
        // Removes the cached CM018 entry for this model, so later reads load the updated row.
        ConfigServiceHelper.remove(this.getModelId(), "CM018");// 刷新缓存
        this.getModel().setDataChanged(false);
        this.getView().invokeOperation("save");
        // Success is reported on the parent view because this view closes on the next line.
        this.getView().getParentView().showSuccessNotification(ResManager.loadKDString("保存成功", "RptParamConfigPlugin_7", "fi-bcm-formplugin"));
        this.getView().close();
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Runs for every operation, including the "save" that save() invokes after it has already
        // written the config row; save() runs the same check before that update and cache
        // removal.
        this.beforeSaveCheck();
    }

    /**
     * 校验
     */
    private void beforeSaveCheck() {
        // Walks the grid rows in order. The first row that has a non-blank pid and a range of
        // "110" or "90" throws, with the 1-based row number and the entity in the message. For
        // example, a failure at index 2 reports row 3.
        DynamicObjectCollection dentity = this.getModel().getEntryEntity(SELECT_ORG_ENTITY_ID);

        for (int i = 0; i < dentity.size(); i++) {

            // 自定义属性下仅明细成员和仅非明细成员范围不能单独选择
            if (!getModel().getValue("pid", i).toString().trim().isEmpty()) {
                if (getModel().getValue(RANGE_VALUE, i).equals("110") || getModel().getValue(RANGE_VALUE, i).equals("90")) {
                    throw new KDBizException(String.format(ResManager.loadKDString("第%1$s行，组织【%2$s】为自定义属性，不能选择【所有_仅明细成员】或【所有_仅非明细成员】范围",
                                    "RptParamConfigPlugin_2", "fi-bcm-formplugin"), i + 1, getModel().getValue(ENTITY, i)));
                }
            }

        }
    }

    /**
     * queryOne returns a plain row with only these four fields; getProcessSelection reads json
     * from it and afterBindData reads config.
     */
    private DynamicObject getCM018Info() {
        QFilter qFilter = new QFilter("model", "=", this.getModelId()).and("number", "=", "CM018");
        return QueryServiceHelper.queryOne("bcm_configsetting", "id, number, config, json", qFilter.toArray());
    }
}
