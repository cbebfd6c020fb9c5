/*
 * Maintains a config form's grid of organisation members along with a "sync report commit" flag.
 * The add button opens a modal member picker. When the picker closes, `closedCallBack` merges the
 * returned rows into the grid, skipping duplicates, and the delete button removes the selected
 * rows. After load, each row's name is refilled from its entity and locked. If the form has the
 * flag property, the flag is seeded from the resolved config value when no json is stored, and its
 * enabled state follows that value. Before any operation, the flag is serialized into the json
 * field.
 */
package kd.fi.bcm.formplugin.config;

import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.util.LongUtil;

public class ConfigCM021EditPlugin extends ConfigEditPlugin {


    private final static String ADD_ROW = "addrow";


    private final static String DELETE_ROW = "deleterow";


    private final static String ORGENTITY = "orgentity";


    private final static String ENTITY = "entity";

    private static final String RANGE_VALUE = "rangevalue";

    private static final String BASETYPE = "basedatatype";

    private static final String ORGNAME = "orgname";

    private static final String SYNCRPTCOMMIT = "syncrptcommit";
    private static final String JSON = "json";



    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registers the add and delete buttons so that `click` receives them and routes to the
        // picker or to row deletion.
        addClickListeners(ADD_ROW, DELETE_ROW);
        //F7事件过滤模型
        EntryGrid eg = (EntryGrid) this.getControl(ORGENTITY);
        // Treats the grid's first control as the entity base-data field and limits its F7 list to
        // members of the current model whose enable value is "1".
        BasedataEdit orgedit = (BasedataEdit) eg.getControls().get(0);
        orgedit.addBeforeF7SelectListener(evt -> {
            ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
            // The filter is built inside the listener, so `getModelId` is read each time the F7
            // opens rather than once at registration.
            QFilter qf = new QFilter("model", "=", getModelId());
            qf.and(new QFilter("enable", "=", "1"));
            listShowParameter.getListFilterParameter().setFilter(qf);
        });

    }


    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            case ADD_ROW://添加成员
                showSelectOrgView();
                break;
            case DELETE_ROW://删除成员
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
        DynamicObjectCollection olddoc = this.getModel().getEntryEntity(ORGENTITY);
        // Only the "selectmember" action set in `showSelectOrgView` is handled. A null return,
        // when the picker closes without data, leaves the grid unchanged.
        switch (actionId) {
            case "selectmember":
                if (e.getReturnData() != null) {
                    DynamicObjectCollection newdoc = (DynamicObjectCollection) e.getReturnData();
                    this.selectOrgMember(olddoc, newdoc);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        DynamicObjectCollection origindata = getModel().getEntryEntity(ORGENTITY);
        EntryGrid eg = (EntryGrid) this.getControl(ORGENTITY);
        // The grid's second item is the name text field. It is disabled per row so the name
        // changes only through the entity field.
        TextEdit te = (TextEdit) eg.getItems().get(1);
        int i = 0;
        for (DynamicObject data : origindata) {
            te.setEnable("", false, i++);
            // Rebuilds each row's display name from the localized name of its referenced entity.
            data.set(ORGNAME, data.getLocaleString("entity.name"));

        }

        // Writes the collection back so the grid shows the refreshed names.
        this.getModel().setValue(ORGENTITY, origindata);

        setParamVisiable();

        if (this.getModel().getDataEntityType().getProperties().containsKey(SYNCRPTCOMMIT)) {
            // A null json means no saved flag, so the flag defaults to the resolved config value.
            // `beginInit`/`endInit` keep this set from raising `propertyChanged`.
            if (getModel().getValue(JSON) == null) {
                getModel().beginInit();
                getModel().setValue(SYNCRPTCOMMIT, ConfigServiceHelper.resolverConfigParam(getModel().getValue("config")));
                getModel().endInit();
            }

            getView().setEnable(ConfigServiceHelper.resolverConfigParam(getModel().getValue("config")), new String[]{SYNCRPTCOMMIT});
            getView().updateView(SYNCRPTCOMMIT);
        }
        // Clears the dirty state so the name refresh and flag seeding do not count as user edits.
        getModel().setDataChanged(Boolean.FALSE);
    }

    private void setParamVisiable() {
        Control control = this.getView().getControl(SYNCRPTCOMMIT);
        if (Objects.nonNull(control)) {
            // Config numbers CM043 and CM004 hide the flag. Other numbers leave its visibility
            // unchanged.
            if ("CM043".equals(this.getModel().getValue("number")) || "CM004".equals(this.getModel().getValue("number"))) {
                this.getView().setVisible(Boolean.FALSE, SYNCRPTCOMMIT);
            }
        }
    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        String key = e.getProperty().getName();
        // Only the first entry of the change set is read, so its row index decides which row's
        // name is updated.
        ChangeData data = e.getChangeSet()[0];
        if (key.equalsIgnoreCase(ENTITY)) {
            IDataModel model = this.getModel();
            // Clearing the entity also clears the name in the same row, keeping the two columns in
            // step.
            if (Objects.nonNull(data.getNewValue())) {
                DynamicObject entity = (DynamicObject) data.getNewValue();
                model.setValue(ORGNAME, entity.getLocaleString("name"), data.getRowIndex());
            } else {
                model.setValue(ORGNAME, "", data.getRowIndex());
            }
        } else if (key.equalsIgnoreCase("config")) {

            // Any config change overwrites the flag with the resolved config value, discarding a
            // manual choice, and its enabled state follows the same value.
            if (this.getModel().getDataEntityType().getProperties().containsKey(SYNCRPTCOMMIT)) {
                getModel().beginInit();
                getModel().setValue(SYNCRPTCOMMIT, ConfigServiceHelper.resolverConfigParam(getModel().getValue("config")));
                getModel().endInit();
            }

            getView().setEnable(ConfigServiceHelper.resolverConfigParam(getModel().getValue("config")), new String[]{SYNCRPTCOMMIT});
            getView().updateView(SYNCRPTCOMMIT);
        }
    }

    /**
     * 添加成员
     */
    private void showSelectOrgView() {
        long modelId = getModelId();
        // Caches the model id in the page cache under KEY_MODEL_ID before the picker opens.
        this.getPageCache().put("KEY_MODEL_ID", String.valueOf(modelId));
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("bcm_mulmemberf7base_dis");
        formShowParameter.setCustomParam("dimension", "1");//维度
        formShowParameter.setCaption(ResManager.loadKDString("成员选择 - 组织", "RptParamConfigPlugin_0", "fi-bcm-formplugin", new Object[0]));
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        // The action id "selectmember" links this picker's close to the matching case in
        // `closedCallBack`.
        CloseCallBack closeCallBack = new CloseCallBack(this, "selectmember");
        formShowParameter.setCloseCallBack(closeCallBack);
        formShowParameter.setCustomParam("isHiddenLocalradio", Boolean.TRUE.toString()); //是否隐藏本地显示

        this.getView().showForm(formShowParameter);
    }

    /**
     * 选择成员
     */
    private void selectOrgMember(DynamicObjectCollection olddoc, DynamicObjectCollection newdoc) {
        IDataModel model = getModel();
        boolean isexist = false;
        Set<Integer> list = new HashSet<Integer>(16);

        EntryGrid eg = (EntryGrid) this.getControl(ORGENTITY);
        TextEdit te = (TextEdit) eg.getItems().get(1);
        // Captures the selected rows before new rows are appended, so they can stay selected along
        // with the added rows.
        int[] rows = eg.getSelectRows();

        for (DynamicObject newone : newdoc) {
            isexist = false;
            int i = -1;
            for (DynamicObject oldone : olddoc) {
                i++;
                // Returned rows are read by position. Index 4 holds an entity member id, 6 a
                // user-defined member id, 5 the range value and 3 the name. The id comes from
                // index 4 when valid, otherwise from index 6.
                Object id = LongUtil.isvalidLong(newone.get(4)) ? newone.get(4) : newone.get(6);
                if (LongUtil.isvalidLong(id)) {
                    //去重
                    if (Objects.equals(id.toString(), oldone.getString("entity.id")) && Objects.equals(newone.get(5), oldone.get(RANGE_VALUE))) {
                        isexist = true;
                        break;
                    }
                }
            }
            if (!isexist) {//新增成员
                int index = model.createNewEntryRow(ORGENTITY);
                model.setValue(RANGE_VALUE, newone.get(5), index);
                model.setValue(ORGNAME, newone.get(3), index);
                model.setValue(RANGE_VALUE, newone.get(5), index);
                model.setValue(ORGNAME, newone.get(3), index);
                te.setEnable("", false, index);
                // The valid id decides the base data type, so the entity field resolves against
                // either the entity member tree or the user-defined member tree.
                if (LongUtil.isvalidLong(newone.get(4))) {
                    model.setValue(BASETYPE, "bcm_entitymembertree", index);
                    model.setValue(ENTITY, newone.get(4), index);
                } else if (LongUtil.isvalidLong(newone.get(6))) {
                    model.setValue(BASETYPE, "bcm_userdefinedmembertree", index);
                    model.setValue(ENTITY, newone.get(6), index);
                }
                list.add(index);
            }
        }

        // Merges the previously selected rows with the new row indexes. The HashSet drops repeats,
        // and its iteration order decides which row becomes `rows[0]`, the focus passed to
        // `selectRows`.
        for (int t : rows) { //追加已选中的行
            list.add(t);
        }
        // With no new rows and no prior selection, the grid selection is left as it is.
        if (list.size() == 0) {
            return;
        }
        rows = new int[list.size()];

        int index = 0;
        for (Integer row : list) {
            rows[index++] = row;
        }
        eg.selectRows(rows, rows[0]);

    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        //将同步报表参数注入 json
        if (this.getModel().getDataEntityType().getProperties().containsKey(SYNCRPTCOMMIT)) {
            // Before any operation, stores the flag as a one-key JSON object in the json field,
            // for example {"syncrptcommit":true}.
            Map<String,Object> json = new HashMap<>(16);
            json.put(SYNCRPTCOMMIT,getModel().getValue(SYNCRPTCOMMIT));
            getModel().setValue(JSON, SerializationUtils.toJsonString(json));
        }
    }

    @Override
    protected Map<String,Object> getjsonDATA(String configNumber) {
        Map<String,Object> json = new HashMap<>(16);
        if (this.getModel().getDataEntityType().getProperties().containsKey(SYNCRPTCOMMIT)) {
            json.put(SYNCRPTCOMMIT,getModel().getValue(SYNCRPTCOMMIT));
            getModel().setValue(JSON, SerializationUtils.toJsonString(json));
        }

        return json;
    }

    @Override
    protected void setControlValue(Map<String,Object> additionfieldMap) {
        super.setControlValue(additionfieldMap);
        // Each addition-field entry is set on the model property with the same key. Init mode
        // keeps these sets from firing change events.
        getModel().beginInit();
        if(additionfieldMap!=null&&additionfieldMap.size()>0) {
            for (Map.Entry<String, Object> entry : additionfieldMap.entrySet()) {
                this.getModel().setValue(entry.getKey(),entry.getValue());
            }
        }
        getModel().endInit();
    }

    /**
     * 删除成员
     */
    private void deleteOrgMember() {
        EntryGrid eg = (EntryGrid) this.getControl(ORGENTITY);
        // With no selected rows, a tip is shown and nothing is deleted.
        int[] row = eg.getEntryState().getSelectedRows();
        if (row.length < 1) {
            getView().showTipNotification(ResManager.loadKDString("请先选择操作数据行。", "RptParamConfigPlugin_1", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        this.getModel().deleteEntryRows(ORGENTITY, row);
    }
}
