/*
 * Selection popup for picking one field of an extension model: a combo lists the allowed extension
 * models and a grid lists the chosen model's fields. On creation, loadExtendmodel fills the combo
 * and sets a default model, then refreshList fills the grid. Each later change of the combo
 * rebuilds the grid. The OK button checks that a model and a row are chosen, then returns the
 * model id, the selected row's reference id and the caller's controlKey to the parent form.
 * Callers steer the content through custom parameters, such as extra serialized filters and a
 * previously chosen field to preselect.
 */
package kd.fi.bcm.formplugin.papertemplate.innertrade;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.innertrade.model.IntrField;
import kd.fi.bcm.business.papertemplate.ExtDimHelper;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;

import org.apache.commons.collections4.CollectionUtils;

public class IntrFieldF7Plugin extends AbstractBaseFormPlugin {

    /**
     * Key of the combo holding the extension model; its item values are ids as strings, so readers
     * convert them back to Long.
     */
    private static final String CONTROL_MODEL = "extendmodel";

    /**
     * Key of the grid listing the chosen model's fields; its rows are rebuilt from scratch on
     * every refresh.
     */
    private static final String ENTRY_ENTITY = "entryentity";

    private static final String BTN_OK = "btnok";// 确定按钮

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registering the OK button is what routes its clicks to click().
        this.addClickListeners(BTN_OK);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The combo must be filled and given a value first, since refreshList reads the model from
        // it.
        this.loadExtendmodel();
        this.refreshList();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String keyName = e.getProperty().getName();
        switch (keyName) {
            // Any change of model discards the rows and loads the fields of the new model; changes
            // to other properties are ignored.
            case CONTROL_MODEL:
                this.refreshList();
                break;
            default:
                break;
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            case BTN_OK:
                // On failed validation a tip is shown and the form stays open; data is returned
                // only from a valid state.
                if (validate()) {
                    btnOk();
                }
                break;
            default:
                break;
        }
    }

    /**
     * 填充表格
     */
    private void refreshList() {
        // Old rows are removed first so repeated refreshes don't pile up rows of earlier models.
        getModel().deleteEntryData(ENTRY_ENTITY);
        getModel().beginInit();

        // Id of the field chosen last time, passed by the caller; used only to preselect its row.
        Long selectedFieldId = (Long) this.getFormCustomParam("field");
        Long extModelId = LongUtil.toLong(getModel().getValue(CONTROL_MODEL));
        // No model selected (the value converts to 0): the grid stays empty, and endInit still
        // closes the init block opened above.
        if (extModelId == 0) {
            getModel().endInit();
            return;
        }
        // 拓展字段
        QFilter extFieldFilter = new QFilter("extmodelid", "=", extModelId);
        // 拓展维度字段
        QFilter dimFieldFilter = new QFilter("extmodelid", "=", extModelId);
        // Optional caller filters arrive as serialized strings, are deserialized back into QFilter
        // and are ANDed onto the model filter; an empty string leaves only the model filter.
        String extFieldQfStr = (String) this.getFormCustomParam("extFieldQfStr");
        if (StringUtils.isNotEmpty(extFieldQfStr)) {
            QFilter extFieldQFilter = (QFilter) ObjectSerialUtil.deSerializedBytes(extFieldQfStr);
            extFieldFilter.and(extFieldQFilter);
        }
        String dimFieldQfStr = (String) this.getFormCustomParam("dimFieldQfStr");
        if (StringUtils.isNotEmpty(dimFieldQfStr)) {
            QFilter dimFieldQFilter = (QFilter) ObjectSerialUtil.deSerializedBytes(dimFieldQfStr);
            dimFieldFilter.and(dimFieldQFilter);
        }
        Integer selectedRowIndex = null;
        Integer rowIndex = 0;
        // Extension fields and extension dimension fields are fetched with their own filter arrays
        // and come back as one list, one grid row per element.
        List<IntrField> tmpFields = ExtDimHelper.getTmpFields(new QFilter[] {extFieldFilter}, new QFilter[] {dimFieldFilter});
        // Rows are created in one batch of the list size, so rowIndex 0..size-1 always points at
        // an existing row.
        getModel().batchCreateNewEntryRow(ENTRY_ENTITY, tmpFields.size());
        for (IntrField field : tmpFields) {
            DynamicObject dyn = getModel().getEntryRowEntity(ENTRY_ENTITY, rowIndex);
            dyn.set("id", field.getExtFieldRefId()); // 拓展字段引用id
            dyn.set("number", field.getNumber());
            dyn.set("name", field.getName());
            // Preselection compares the field's own id with the parameter, while the row stores
            // the reference id. E.g. with three fields where the second matches, selectedRowIndex
            // ends as 1.
            if (field.getId().equals(selectedFieldId)) {
                selectedRowIndex = rowIndex;
            }
            rowIndex++;
        }
        getModel().endInit();
        getView().updateView(ENTRY_ENTITY);
        // Selection is applied after updateView so it targets the rebuilt rows; when no row
        // matched, nothing is selected.
        if (selectedRowIndex != null) {
            // 选中上次选过的行
            EntryGrid grid = (EntryGrid) getView().getControl(ENTRY_ENTITY);
            grid.selectRows(selectedRowIndex, true);
        }
    }

    private void loadExtendmodel() {
        // 获取当前模型
        Long modelId = (Long) this.getFormCustomParam("KEY_MODEL_ID");
        // 传入的拓展模型
        Long extendModelId = (Long) this.getFormCustomParam("model");
        // 某些场景下，需要只用过滤出某些拓展模型，而不是全部的
        Set<Long> modelIds = new HashSet<>();
        // An explicit filterModelId takes precedence and alone restricts the list. Otherwise the
        // seller, purchaser and mergenode ids are collected, each only when passed as a Long. The
        // set drops duplicates, e.g. equal seller and purchaser ids give one entry.
        Object filterModelId = this.getFormCustomParam("filterModelId");
        if (filterModelId != null) {
            modelIds.add(Long.valueOf(filterModelId.toString()));
        } else {
            Object seller = this.getFormCustomParam("seller");
            Object purchaser = this.getFormCustomParam("purchaser");
            Object mergenode = this.getFormCustomParam("mergenode");
            if (Objects.nonNull(seller) && seller instanceof Long) {
                modelIds.add((Long) seller);
            }
            if (Objects.nonNull(purchaser) && purchaser instanceof Long) {
                modelIds.add((Long) purchaser);
            }
            if (Objects.nonNull(mergenode) && mergenode instanceof Long) {
                modelIds.add((Long) mergenode);
            }
        }
        // Only audited (status C) extension models of the current model are offered, limited to the
        // collected id set when it is not empty, sorted by number.
        QFilter filter = new QFilter("model", "=", modelId);
        filter.and("status", "=", "C");
        if (!modelIds.isEmpty()) {
            filter.and("id", "in", modelIds);
        }
        DynamicObjectCollection extendsModelList = QueryServiceHelper.query("bcm_extendsmodel", "id,number,name", new QFilter[] {filter}, "number");
        ComboEdit comboEdit = (ComboEdit) this.getControl(CONTROL_MODEL);
        List<ComboItem> data = new ArrayList<>(extendsModelList.size());
        for (DynamicObject obj : extendsModelList) {
            // The item value is the id as a string, which is why validate and btnOk read the combo
            // value as a String.
            data.add(new ComboItem(new LocaleString(obj.getString("name")), obj.getString("id")));
        }
        comboEdit.setComboItems(data);
        // Without a passed model, the first entry by number becomes the default; if the query
        // found nothing, the value set stays null.
        if (Objects.isNull(extendModelId) && CollectionUtils.isNotEmpty(extendsModelList)) {
            extendModelId = extendsModelList.get(0).getLong("id");
        }
        getModel().setValue(CONTROL_MODEL, extendModelId);
    }

    private void btnOk() {
        // 选中的业务模型Id
        Long extendModelId = null;
        // An empty combo value leaves the model id null in the returned tuple.
        String extendModelIdStr = (String) getModel().getValue(CONTROL_MODEL);
        if (StringUtils.isNotEmpty(extendModelIdStr)) {
            extendModelId = Long.valueOf(extendModelIdStr);
        }

        // 选中的拓展维度成员Id
        Long extendFieldId = null;
        EntryGrid grid = (EntryGrid) this.getControl(ENTRY_ENTITY);
        if (grid.getSelectRows().length > 0) {
            // Only the first selected row counts; its id column holds the field's reference id set
            // in refreshList.
            extendFieldId = (Long) this.getModel().getValue("id", grid.getSelectRows()[0]);
        }
        // 回到父页面的参数
        Tuple returnData = new Tuple(extendModelId, extendFieldId, this.getFormCustomParam("controlKey"));
        this.getView().returnDataToParent(returnData);
        this.getView().close();
    }

    /**
     * Checks in order that a model is chosen, then that at least one grid row is selected; the
     * first failure shows its tip and returns false.
     */
    private boolean validate() {
        String extendModelId = (String) getModel().getValue(CONTROL_MODEL);
        if (StringUtils.isEmpty(extendModelId)) {
            // “业务模型”
            getView().showTipNotification(ResManager.loadKDString("请选择“业务模型”。", "ExtDimMemberF7Plugin_0", "fi-bcm-formplugin", new Object[0]));
            return false;
        }
        EntryGrid grid = (EntryGrid) getControl(ENTRY_ENTITY);
        if (grid.getSelectRows().length <= 0) {
            // “拓展维度成员”
            getView().showTipNotification(ResManager.loadKDString("请选择“拓展维度成员”。", "ExtDimMemberF7Plugin_1", "fi-bcm-formplugin", new Object[0]));
            return false;
        }
        return true;
    }

}
