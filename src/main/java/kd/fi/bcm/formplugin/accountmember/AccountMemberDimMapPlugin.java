/*
 * Drives an entry grid that maps one account member to selected members of each dimension of the
 * current model. A dimension is included when its number is in AccountMemberUtil.dimMapNumbers or
 * its fieldmapped is non-empty, and rows follow dseq order. Each row keeps the chosen members as a
 * JSON list of maps in dm_val and a comma-joined label in dm_valstr. Clicking the label or
 * double-clicking a row opens a modal member selector, and its close callback writes both fields
 * back to the current row. After loading and after a successful save, doLoad rebuilds labels, adds
 * rows for unlisted dimensions and renumbers seq.
 */
package kd.fi.bcm.formplugin.accountmember;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.TextEdit;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.dimension.util.AccountMemberUtil;
import kd.fi.bcm.business.upgrade.DimNodeType;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.formplugin.AbstractBaseBasicPlugIn;

/**
 * Implements RowClickEventListener so that entryRowDoubleClick receives double clicks on the grid
 * rows.
 */
public class AccountMemberDimMapPlugin extends AbstractBaseBasicPlugIn implements RowClickEventListener {

    /**
     * dm_val holds the serialized member list, and dm_valstr holds only the label built from it.
     */
    private static final String DM_VAL = "dm_val";
    private static final String DM_VAL_STR = "dm_valstr";
    private static final String DM_DIM = "dm_dim";
    private static final String DM_ENTRY = "dm_entry";

    @Override
    public void registerListener(EventObject e) {
        // Clicks on the dm_valstr text field reach click(), and row events on the grid reach
        // entryRowDoubleClick.
        addClickListeners(DM_VAL_STR);
        EntryGrid entryGrid = this.getControl(DM_ENTRY);
        entryGrid.addRowClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        DynamicObjectCollection dync = this.getDimension();
        TableValueSetter vs = new TableValueSetter();
        vs.addField(DM_DIM);
        vs.addField(DM_VAL);
        for (DynamicObject dyn : dync) {
            vs.addRow(new Object[] { dyn.getLong("id"), null });
        }
        // Old rows are removed before the batch insert, so a new record holds one row per queried
        // dimension, each with dm_val null.
        model.deleteEntryData(AccountMemberDimMapPlugin.DM_ENTRY);
        model.batchCreateNewEntryRow(DM_ENTRY, vs);
        this.getView().updateView(DM_ENTRY);
    }

    /**
     * The two filters are ANDed, and typeFilter is itself an OR: the model must match, and then
     * either the number is in the list or fieldmapped is non-empty.
     */
    private DynamicObjectCollection getDimension() {
        QFilter modelFilter = new QFilter("model", "=", this.getModelId());
        QFilter typeFilter = new QFilter("number", "in", AccountMemberUtil.dimMapNumbers);
        typeFilter.or(new QFilter("fieldmapped", "!=", ""));
        return QueryServiceHelper.query("bcm_dimension", "id,number", new QFilter[] { modelFilter, typeFilter }, "dseq");
    }

    @Override
    public void afterLoadData(EventObject e) {
        doLoad(true);
    }

    private void doLoad(boolean isLoad) {
        IDataModel model = this.getModel();
        DynamicObjectCollection dync = model.getEntryEntity(DM_ENTRY);
        List<Long> oldDimIds = new ArrayList<>(10);
        for (int i = 0; i < dync.size(); i++) {
            DynamicObject dyn = dync.get(i);
            if (isLoad) {
                String valStr = dyn.getString(DM_VAL);
                if (!StringUtils.isEmpty(valStr)) {
                    List<?> list = SerializationUtils.fromJsonStringToList(valStr, Map.class);
                    StringBuilder sb = new StringBuilder();
                    for (Object o : list) {
                        @SuppressWarnings("unchecked")
                        Map<String, String> map = (Map<String, String>) o;
                        buildPageViewShowName(sb, map);
                    }
                    // Every label ends with a comma, so the last character is dropped; for
                    // example, "A,B," becomes "A,B".
                    model.setValue("dm_valstr", sb.substring(0, (sb.length() - 1)), i);
                }
            }
            // These ids let the next loop detect which dimensions still lack a row.
            oldDimIds.add(dyn.getLong("dm_dim_id"));
        }

        // insert rows for dimensions that have no entry row yet
        DynamicObjectType objectType = dync.getDynamicObjectType();
        // Full dimension objects are loaded here because the new rows need them as the dm_dim
        // reference.
        DynamicObject[] dimensions = this.loadDimension();
        for (int i = 0; i < dimensions.length; i++) {
            DynamicObject dim = dimensions[i];
            long dimId = dim.getLong("id");
            if (!oldDimIds.contains(dimId)) {
                DynamicObject dd = new DynamicObject(objectType);
                dd.set("dm_dim", dim);
                // Inserting at index i places the dimension at its dseq position, provided the
                // existing rows already follow that order.
                dync.add(i, dd);
            }
        }

        // Rows are renumbered from 1 after the inserts so that seq stays contiguous.
        int seq = 1;
        for (DynamicObject dyn : dync)
            dyn.set("seq", seq++);
        // Under shared storage, dm_valstr is disabled on every row, so no selector can be opened
        // from the label.
        if (StorageTypeEnum.SHARE.index.equals(this.getModel().getValue("storagetype"))) {
            for (int i = 0; i < dync.size(); i++) {
                this.getView().setEnable(Boolean.FALSE, i, "dm_valstr");
            }
        }
        // After a save the grid must be redrawn explicitly; during a load the view renders the
        // model anyway.
        if (!isLoad) {
            this.getView().updateView(DM_ENTRY);
        }
        // The label rebuild and the row inserts would otherwise mark the record as changed.
        this.getModel().setDataChanged(false);
    }
    
    /**
     * Uses the same filter as getDimension, but it loads DynamicObject instances that can be set
     * as references, not query rows.
     */
    private DynamicObject[] loadDimension() {
        QFilter modelFilter = new QFilter("model", "=", this.getModelId());
        QFilter typeFilter = new QFilter("number", "in", AccountMemberUtil.dimMapNumbers);
        typeFilter.or(new QFilter("fieldmapped", "!=", ""));
        return BusinessDataServiceHelper.load("bcm_dimension", "id", new QFilter[] { modelFilter, typeFilter }, "dseq");
    }

    @Override
    public void beforeFieldPostBack(BeforeFieldPostBackEvent e) {
        Object source = e.getSource();
        if (source instanceof TextEdit) {
            TextEdit edit = (TextEdit) source;
            String fieldKey = edit.getFieldKey();
            // When the label is cleared, dm_val is also nulled, so the stored member list does not
            // outlive its visible text.
            if ("dm_valstr".equals(fieldKey)) {
                Object value = e.getValue();
                if (value == null || value.toString().equals("")) {
                    int rowIndex = e.getRowIndex();
                    this.getModel().setValue(DM_VAL, null, rowIndex);
                }
            }
        }
    }

    @Override
    public void entryRowDoubleClick(RowClickEvent evt) {
        // A double click opens the selector for the current row, just as a click on the label
        // does.
        clickHelper();
    }

    @Override
    public void click(EventObject evt) {
        Object source = evt.getSource();
        if (source instanceof TextEdit) {
            TextEdit edit = (TextEdit) source;
            String key = edit.getKey();
            if ("dm_valstr".equals(key))
                clickHelper();
        }
    }

    /**
     * Get DimNodeType from page Parameter
     */
    protected DimNodeType getNodeType() {
        String dimnodetype = (String) this.getView().getFormShowParameter().getCustomParam("dimnodetype");
        return DimNodeType.getType(dimnodetype);
    }

    private void clickHelper() {
        DimNodeType nodeType = getNodeType();
        // The selector opens only for a STORE node, or when the parameter resolves to no node
        // type.
        if (nodeType == DimNodeType.STORE || nodeType == null) {
            IDataModel model = this.getModel();
            int currentRowIndex = model.getEntryCurrentRowIndex(DM_ENTRY);
            DynamicObject dimDyn = (DynamicObject) model.getValue(DM_DIM, currentRowIndex);
            showDimValF7(dimDyn, (String) model.getValue(DM_VAL, currentRowIndex));
        }
    }

    private void showDimValF7(DynamicObject dimDyn, String dimVal) {
        String name = dimDyn.getString("name");
        String memberNum = dimDyn.getString("membermodel");
        String dseq = dimDyn.getString("dseq");

        FormShowParameter para = new FormShowParameter();
        // A membermodel containing bcm_icmembertree gets a separate selector form; all others use
        // the adjustment multi-member form.
        if (!memberNum.contains("bcm_icmembertree"))
            para.setFormId("bcm_multiplememberf7_adj");
        else
            para.setFormId("bcm_mulmemberf7_tem_ic");
        para.getOpenStyle().setShowType(ShowType.Modal);

        Map<String, Object> params = new HashMap<>();
        // For example, membermodel "bcm_icmembertree" with dseq "5" gives "bcm_icmembertree_5".
        // The key serves as the sign parameter, the callback action id and the page-cache key.
        String key = String.join("_", memberNum, dseq);
        params.put("dimension", dseq);
        params.put("sign", key);
        para.setCustomParams(params);
        para.setCaption(String.format(ResManager.loadKDString("成员选择 - %s", "AccountMemberDimMapPlugin_0", "fi-bcm-formplugin", new Object[0]), name));

        CloseCallBack closeCallBack = new CloseCallBack(this, key);
        para.setCloseCallBack(closeCallBack);

        IFormView view = this.getView();
        // The model id is cached only when absent. The row's current value is written under the
        // key, and an empty value stores null, so the previous selection for that dimension is
        // overwritten.
        IPageCache pageCache = view.getService(IPageCache.class);
        String modelId = pageCache.get("KEY_MODEL_ID");
        if (StringUtils.isEmpty(modelId)) {
            pageCache.put("KEY_MODEL_ID", String.valueOf(this.getModelId()));
        }
        if (!StringUtils.isEmpty(dimVal)) {
            pageCache.put(key, dimVal);
        } else {
            pageCache.put(key, null);
        }

        view.showForm(para);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        String key = evt.getActionId();
        // Only action ids starting with "bcm_" are handled, and keys built in showDimValF7 meet
        // this only when membermodel has that prefix.
        if (key.startsWith("bcm_")) {
            final Object returnData = evt.getReturnData();

            // A null return, such as when the selector is closed without confirming, leaves the
            // row unchanged.
            if (returnData != null) {

                DynamicObjectCollection doc = (DynamicObjectCollection) evt.getReturnData();

                StringBuilder sb = new StringBuilder();
                List<Map<String, String>> list = new ArrayList<>(doc.size());
                for (DynamicObject dynamicObject : doc) {
                    Map<String, String> map = new HashMap<>();
                    // Columns are read by position: 2 is number, 3 is name, 4 is id, 5 is scope
                    // and 6 is pid.
                    map.put("id", dynamicObject.get(4).toString());
                    map.put("scope", dynamicObject.get(5).toString());
                    map.put("number", dynamicObject.get(2).toString());
                    map.put("name", dynamicObject.get(3).toString());
                    map.put("pid", dynamicObject.get(6).toString());
                    buildPageViewShowName(sb, map);
                    list.add(map);
                }
                IDataModel model = this.getModel();
                // The result goes to whatever row is current now, which is assumed to be the row
                // that opened the selector.
                int currentRowIndex = model.getEntryCurrentRowIndex(DM_ENTRY);
                // An empty selection clears both fields, so no empty label is produced and nothing
                // is left to trim.
                if (doc.isEmpty()) {
                    model.setValue(DM_VAL_STR, null, currentRowIndex);
                    model.setValue(DM_VAL, null, currentRowIndex);
                } else {
                    model.setValue(DM_VAL_STR, sb.substring(0, sb.length() - 1), currentRowIndex);
                    model.setValue(DM_VAL, SerializationUtils.toJsonString(list), currentRowIndex);
                }
            }

        }
    }

    private void buildPageViewShowName(StringBuilder sb, Map<String, String> map) {
        String name = map.get("name");
        // Scope is stored as text and parsed as an int, so a non-numeric value throws
        // NumberFormatException.
        int val = Integer.parseInt(map.get("scope"));
        // VALUE_10 shows the bare name. Any other range appends the localized connector and the
        // range name, so the entry reads as "name + connector + range name". Each entry ends with
        // a comma that the callers trim.
        if (RangeEnum.getRangeByVal(val) == RangeEnum.VALUE_10) {
            sb.append(name).append(',');
        } else {
            sb.append(name).append(ResManager.loadKDString("的", "AccountMemberDimMapPlugin_1", "fi-bcm-formplugin", new Object[0])).append(RangeEnum.getRangeByVal(val).getName()).append(',');
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        String operateKey = args.getOperateKey();
        OperationResult operationResult = args.getOperationResult();
        // Both the validation and the operation must succeed, so a partial failure skips the
        // refresh and the cache removal.
        boolean issuccess = operationResult.getValidateResult().isSuccess() && operationResult.isSuccess();
        if ("save".equals(operateKey) && issuccess) {
            this.doLoad(false);
            List<Object> successPkIds = operationResult.getSuccessPkIds();
            long modelId = this.getModelId();
            for (Object successPkId : successPkIds) {
                // Each saved primary key is cast to Long and removed from the global mapping cache
                // for this model.
                AccountMemberUtil.rmvAccDimValMapGlobalCache((Long) successPkId, modelId);
            }
        }

    }
}
