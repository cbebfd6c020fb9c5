/*
 * Picker that lets the user choose an extension model from a combo and then one of that model's
 * fields from an entry grid, and returns both to the parent view. afterCreateNewData fills the
 * combo and sets its value before the first grid load. Changing the combo clears the search text
 * and reloads the grid, and a search reloads it with a text filter. The OK button first checks
 * that a model and a row are selected; a row double-click returns without that check. The returned
 * tuple holds the model id, a tuple of field id, number and name (or null), and the caller's
 * controlKey parameter.
 */
package kd.fi.bcm.formplugin.dimensionnew;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.innertrade.model.IntrField;
import kd.fi.bcm.business.papertemplate.ExtDimHelper;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;

import org.apache.commons.collections4.CollectionUtils;

/**
 * description: 拓展维度成员F7表单
 *
 */
public class ExtDimMemberF7Plugin extends AbstractBaseListPlugin implements SearchEnterListener, RowClickEventListener {

    private static Log log = LogFactory.getLog(ExtDimMemberF7Plugin.class);
    private static final String CONTROL_MODEL = "extendmodel";
    private static final String CONTROL_FIELD_ENTRY = "fieldentry";
    private static final String BTN_OK = "btnok";
    private static final String CONTROL_SEARCH = "searchap";

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The search control gets a click listener here and an enter listener below. click only
        // acts on the OK button, so only the enter event reloads the grid.
        addClickListeners(BTN_OK, CONTROL_SEARCH);
        Search search = this.getControl(CONTROL_SEARCH);
        search.addEnterListener(this);
        EntryGrid grid = this.getControl(CONTROL_FIELD_ENTRY);
        grid.addRowClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        loadExtendmodel();
        refreshGrid(null);
    }

    @Override
    public void search(SearchEnterEvent evt) {
        refreshGrid(evt.getText());
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String keyName = e.getProperty().getName();
        switch (keyName) {
            case CONTROL_MODEL:
                ((Search) this.getControl(CONTROL_SEARCH)).setSearchKey("");
                this.getView().updateView(CONTROL_SEARCH);
                refreshGrid(null);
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
                if (validate()) {
                    btnOk();
                }
                break;
            default:
                break;
        }
    }

    /**
     * A filterModelId parameter pins the combo to that single model and makes it the default.
     * Otherwise the seller, purchaser and mergenode parameters narrow the list, but only when they
     * are Long values. With none of them set, the combo lists every matching model.
     */
    private void loadExtendmodel() {
        Long modelId = (Long) this.getFormCustomParam("KEY_MODEL_ID");
        Long extendModelId = (Long) this.getFormCustomParam("model");
        Set<Long> modelIds = new HashSet<>();
        Object filterModelId = this.getFormCustomParam("filterModelId");
        if(Objects.nonNull(filterModelId)){
            Long selectModelId = Long.valueOf(filterModelId.toString());
            modelIds.add(selectModelId);
            extendModelId = selectModelId;
        }else{
            Object seller = this.getFormCustomParam("seller");
            Object purchaser = this.getFormCustomParam("purchaser");
            Object mergenode = this.getFormCustomParam("mergenode");
            // Values of any other type are ignored, so an id passed as a String does not narrow
            // the list.
            if(Objects.nonNull(seller) && seller instanceof Long){
                modelIds.add((Long)seller);
            }
            if(Objects.nonNull(purchaser) && purchaser instanceof Long){
                modelIds.add((Long)purchaser);
            }
            if(Objects.nonNull(mergenode) && mergenode instanceof Long){
                modelIds.add((Long)mergenode);
            }
        }

        // Only models under the current model whose status is "C" are listed, limited to the
        // collected ids when there are any, sorted by number.
        QFilter filter = new QFilter("model", "=", modelId);
        filter.and("status", "=", "C");
        if (!modelIds.isEmpty()) {
            filter.and("id", "in", modelIds);
        }

        DynamicObjectCollection extendsModelList = QueryServiceHelper.query("bcm_extendsmodel",
                "id,number,name",new QFilter[]{filter}, "number");
        ComboEdit comboEdit = (ComboEdit) this.getControl(CONTROL_MODEL);
        List<ComboItem> data = new ArrayList<>(extendsModelList.size());
        for (DynamicObject obj : extendsModelList) {
            // Combo values are the model id written as a string, which is why refreshGrid, btnOk
            // and validate read the value back as a String and btnOk parses it.
            data.add(new ComboItem(new LocaleString(obj.getString("name")), obj.getString("id")));
        }
        comboEdit.setComboItems(data);
        // Without a model or filter parameter, the first model by number is preselected. If the
        // query finds nothing, the value set is null and refreshGrid leaves the grid empty.
        if(Objects.isNull(extendModelId)&&CollectionUtils.isNotEmpty(extendsModelList)){
            extendModelId= extendsModelList.get(0).getLong("id");
        }
        this.getModel().setValue(CONTROL_MODEL, extendModelId);
    }

    private void refreshGrid(String search) {
        // Rows are cleared first so that every reload, including one that returns early with no
        // fields, leaves no rows from the previous list.
        this.getModel().deleteEntryData(CONTROL_FIELD_ENTRY);

        EntryGrid grid = (EntryGrid) this.getControl(CONTROL_FIELD_ENTRY);
        String extendModelId = (String) this.getValue(CONTROL_MODEL);
        if (!StringUtils.isEmpty(extendModelId)) {
            Long selectedFieldId = (Long) this.getFormCustomParam("field");
            Integer selectedRow = null;
            Boolean isShowBuySellField = (Boolean) this.getFormCustomParam("isShowBuySellField");
            if (isShowBuySellField == null) {
                isShowBuySellField = false;
            }
            List<IntrField> fields = ExtDimHelper.getTmpFields4Tmpl(Long.valueOf(extendModelId), isShowBuySellField);
            // 按传入的数据类型过滤字段
            Object dataTypes = this.getFormCustomParam("filterDatatype");
            if(dataTypes != null){
                // filterDatatype is a comma-separated list matched exactly against each field's
                // data type. Parts are not trimmed, so a space after a comma keeps that type from
                // matching.
                Set<String> filterDataTypes = Arrays.stream(dataTypes.toString().split(",")).collect(Collectors.toSet());
                fields.removeIf(e -> !filterDataTypes.contains(e.getDataType()));
            }

            if (StringUtils.isNotEmpty(search)) {
                // A field is kept if its number or its name contains the search text as a
                // case-sensitive substring.
                fields.removeIf(e -> !e.getNumber().contains(search) && !e.getName().contains(search));
            }
            if (fields.size() <= 0) {
                return;
            }

            grid.getModel().batchCreateNewEntryRow(CONTROL_FIELD_ENTRY, fields.size());
            // row is the entry index of each field in the filtered list, so the preselected field
            // is found at its position after filtering.
            int row = 0;

            this.getModel().beginInit();
            for (IntrField field : fields) {
                DynamicObject rowObj = this.getModel().getEntryRowEntity(CONTROL_FIELD_ENTRY, row);
                rowObj.set("fieldid", field.getId());
                rowObj.set("listnumber", field.getNumber());
                rowObj.set("listname", field.getName());
                // selectedFieldId comes from the field parameter. If filtering removed that field,
                // or the parameter is absent, no row is selected.
                if (field.getId().equals(selectedFieldId)) {
                    selectedRow = row;
                }
                row++;
            }
            this.getModel().endInit();

            // The grid is reset to its first page and redrawn before the preselected row is
            // marked.
            grid.setPageIndex(1);
            this.getView().updateView(CONTROL_FIELD_ENTRY);

            if (selectedRow != null) {
                grid.selectRows(selectedRow, true);
            }
        }
    }

    /**
     * An empty combo value gives a null model id, and an empty selection gives a null field tuple.
     * When several rows are selected, only the first one is used.
     */
    private void btnOk() {
        Long extendModelId = null;
        String extendModelIdStr = (String) this.getModel().getValue(CONTROL_MODEL);
        if (StringUtils.isNotEmpty(extendModelIdStr)) {
            extendModelId = Long.valueOf(extendModelIdStr);
        }
        Tuple<Long, String, String> extendField = null;

        EntryGrid grid =  (EntryGrid) this.getControl(CONTROL_FIELD_ENTRY);
        if (grid.getSelectRows().length > 0) {
            DynamicObject rowObj = this.getModel().getEntryRowEntity(CONTROL_FIELD_ENTRY, grid.getSelectRows()[0]);
            extendField = new Tuple<>(rowObj.getLong("fieldid"), rowObj.getString("listnumber"), rowObj.getString("listname"));
        }
        // The controlKey parameter is passed back unchanged, so the parent can tell which of its
        // controls opened the picker.
        Tuple<Long, Tuple, Object> returnData = new Tuple<>(extendModelId, extendField, this.getFormCustomParam("controlKey"));
        this.getView().returnDataToParent(returnData);
        this.getView().close();
    }

    /**
     * Checks the model first, so with neither a model nor a row chosen only the model tip appears.
     */
    private boolean validate() {
        String extendModelId = (String) this.getValue(CONTROL_MODEL);
        if (StringUtils.isEmpty(extendModelId)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择“业务模型”。", "ExtDimMemberF7Plugin_0", "fi-bcm-formplugin", new Object[0]));
            return false;
        }

        EntryGrid grid = (EntryGrid) this.getControl(CONTROL_FIELD_ENTRY);
        if (0 == grid.getSelectRows().length) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择“拓展维度成员”。", "ExtDimMemberF7Plugin_1", "fi-bcm-formplugin", new Object[0]));
            return false;
        }

        return true;
    }

    @Override
    public void entryRowDoubleClick(RowClickEvent evt) {
        this.btnOk();
    }
}
