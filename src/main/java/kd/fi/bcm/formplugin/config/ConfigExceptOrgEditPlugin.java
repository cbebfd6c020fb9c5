/*
 * Edits a configuration entry whose behaviour depends on the isExceptOrg custom parameter that
 * ConfigListPlugin.openView passes in. When it is true, the orgentity grid becomes an editable
 * list of excluded organisation members; when it is false, panel flexpanelap3 is hidden. The add
 * button opens a modal multi-member picker, and its closed callback merges the picked members into
 * the grid, skipping ones already present. It then selects the new rows together with the rows
 * already selected. Loaded rows get orgname filled from the linked entity with the name cell
 * locked, and the delete button removes the selected rows.
 */
package kd.fi.bcm.formplugin.config;

import com.google.common.collect.Sets;

import java.util.EventObject;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.fi.bcm.common.util.LongUtil;

public class ConfigExceptOrgEditPlugin extends ConfigEditPlugin {
    private static final String ORG_ENTITY = "orgentity";
    private static final String ADD_ROW = "addrow";
    private static final String DELETE_ROW = "deleterow";
    private static final String ENTITY = "entity";
    private static final String RANGE_VALUE = "rangevalue";
    private static final String BASE_TYPE = "basedatatype";
    private static final String ORG_NAME = "orgname";
    private static final String SELECT_MEMBER = "selectmember";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        checkIsExceptOrgAndRun(() -> {
                    // Click and F7 listeners are registered only when isExceptOrg is true, so the
                    // add and delete branches of click can only be reached in that mode.
                    addClickListeners(new String[]{ADD_ROW, DELETE_ROW});
                    // 建立集合f7过滤
                    EntryGrid eg = this.getControl(ORG_ENTITY);
                    // The grid's first control is the organisation base-data field; its F7 list is
                    // limited to enabled members of the current model.
                    BasedataEdit orgEdit = (BasedataEdit) eg.getControls().get(0);
                    orgEdit.addBeforeF7SelectListener(evt -> {
                        ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
                        QFilter qf = new QFilter("model", "=", getModelId());
                        qf.and("enable", "=", "1");
                        listShowParameter.getListFilterParameter().setFilter(qf);
                    });
                }
                , Boolean.TRUE);

    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Runs only when isExceptOrg is explicitly false; when the parameter is missing, the panel
        // stays visible.
        checkIsExceptOrgAndRun(() ->
                        getView().setVisible(Boolean.FALSE, "flexpanelap3")
                , Boolean.FALSE);

    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            case ADD_ROW:
                showSelectOrgView();
                break;
            case DELETE_ROW:
                deleteOrgMember();
                break;
            default:
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        DynamicObjectCollection oldDoc = getModel().getEntryEntity(ORG_ENTITY);
        // Only the picker opened by showSelectOrgView closes with SELECT_MEMBER; a null return
        // changes nothing.
        if (SELECT_MEMBER.equals(actionId) && Objects.nonNull(e.getReturnData())) {
            DynamicObjectCollection newDoc = (DynamicObjectCollection) e.getReturnData();
            selectOrgMember(oldDoc, newDoc);
        }

    }

    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        checkIsExceptOrgAndRun(() -> {
            DynamicObjectCollection originData = getModel().getEntryEntity(ORG_ENTITY);
            EntryGrid eg = (EntryGrid) getControl(ORG_ENTITY);
            // Item 1 is the name column; each loaded row's cell is disabled by its row index, so
            // the shown name comes only from the linked entity.
            TextEdit te = (TextEdit) eg.getItems().get(1);
            int i = 0;
            for (DynamicObject data : originData) {
                te.setEnable("", Boolean.FALSE, i++);
                data.set(ORG_NAME, data.getLocaleString("entity.name"));
            }
            // Writing the collection back and then clearing the changed flag keeps the filled-in
            // names from marking the form as modified when it opens.
            getModel().setValue(ORG_ENTITY, originData);
            getModel().setDataChanged(Boolean.FALSE);
        }, Boolean.TRUE);
    }

    /**
     * Runs r only when the isExceptOrg custom parameter is present and equals flag; when it is
     * absent, neither the true nor the false branch runs.
     */
    private void checkIsExceptOrgAndRun(Runnable r, boolean flag) {
        // 检查可定制的参数中是否是排除组织的控制参数
        Boolean isExceptOrg = (Boolean) getView().getFormShowParameter().getCustomParam("isExceptOrg");
        if (Objects.nonNull(isExceptOrg) && Objects.equals(flag, isExceptOrg)) {
            r.run();
        }
    }

    private void showSelectOrgView() {
        long modelId = this.getModelId();
        getPageCache().put("KEY_MODEL_ID", String.valueOf(modelId));
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("bcm_mulmemberf7base_dis");
        formShowParameter.setCustomParam("dimension", "1");
        formShowParameter.setCaption(ResManager.loadKDString("成员选择 - 组织", "ConfigExceptOrgEditPlugin_1", "fi-bcm-formplugin", new Object[0]));
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        // The SELECT_MEMBER action id is what closedCallBack checks before merging the returned
        // rows.
        CloseCallBack closeCallBack = new CloseCallBack(this, SELECT_MEMBER);
        formShowParameter.setCloseCallBack(closeCallBack);
        getView().showForm(formShowParameter);
    }

    /**
     * Rows of newDoc are read by position: 3 goes to orgname, 5 to rangevalue, and 4 or 6 is the
     * member id, whichever holds a valid long, with 4 preferred.
     */
    private void selectOrgMember(DynamicObjectCollection oldDoc, DynamicObjectCollection newDoc) {
        IDataModel model = getModel();
        Set<Integer> list = Sets.newHashSetWithExpectedSize(16);
        EntryGrid eg = (EntryGrid) getControl(ORG_ENTITY);
        TextEdit te = (TextEdit) eg.getItems().get(1);
        int[] rows = eg.getSelectRows();
        for (DynamicObject newOne : newDoc) {
            boolean isExist = Boolean.FALSE;
            for (DynamicObject oldOne : oldDoc) {
                // A picked member counts as existing when its id matches a row's entity.id and its
                // position-5 value equals that row's rangevalue; e.g. id 100 with range 1 is still
                // added when the only row with id 100 has range 2.
                Object id = LongUtil.isvalidLong(newOne.get(4)) ? newOne.get(4) : newOne.get(6);
                if (LongUtil.isvalidLong(id) && (Objects.equals(id.toString(), oldOne.getString("entity.id")) &&
                        (Objects.equals(newOne.get(5), oldOne.get(RANGE_VALUE))))) {
                    isExist = Boolean.TRUE;
                    break;
                }
            }
            if (!isExist) {
                int index = model.createNewEntryRow(ORG_ENTITY);
                model.setValue(RANGE_VALUE, newOne.get(5), index);
                model.setValue(ORG_NAME, newOne.get(3), index);
                model.setValue(RANGE_VALUE, newOne.get(5), index);
                model.setValue(ORG_NAME, newOne.get(3), index);
                te.setEnable("", Boolean.FALSE, index);
                // A valid id at position 4 is stored as an entity-tree member, and one at position
                // 6 as a user-defined tree member; basedatatype records which tree the id in
                // entity comes from.
                if (LongUtil.isvalidLong(newOne.get(4))) {
                    model.setValue(BASE_TYPE, "bcm_entitymembertree", index);
                    model.setValue(ENTITY, newOne.get(4), index);
                } else if (LongUtil.isvalidLong(newOne.get(6))) {
                    model.setValue(BASE_TYPE, "bcm_userdefinedmembertree", index);
                    model.setValue(ENTITY, newOne.get(6), index);
                }
                list.add(index);
            }

        }
//      Selected Added Rows
        for (int t : rows) {
            list.add(t);
        }
        // With nothing added and nothing selected the method returns here, since rows[0] below
        // needs at least one element.
        if (Objects.equals(list.size(), 0)) {
            return;
        }
        rows = new int[list.size()];
        int index = 0;
        for (Integer row : list) {
            rows[index++] = row;
        }
        // The first index the hash set yields becomes the focus row.
        eg.selectRows(rows, rows[0]);
    }

    private void deleteOrgMember() {
        EntryGrid eg = getControl(ORG_ENTITY);
        int[] row = eg.getEntryState().getSelectedRows();
        // An empty selection shows a tip and deletes nothing.
        if (row.length < 1) {
            getView().showTipNotification(ResManager.loadKDString("请先选择操作数据行。", "ConfigExceptOrgEditPlugin_2", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        getModel().deleteEntryRows(ORG_ENTITY, row);
    }


}
