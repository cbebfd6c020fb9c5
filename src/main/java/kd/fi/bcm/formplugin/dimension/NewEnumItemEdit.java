/*
 * Handles the form for creating or editing an enum item record ("bcm_enumitem_new") inside one
 * model. afterBindData and propertyChanged decide which fields can be edited, while click does the
 * saving. On any button other than cancel, click checks the number format (new items only), then
 * number and name uniqueness within the model. It then inserts a new item with the next dseq, or
 * updates the existing item and copies its datatype and name onto the item's enum values. After
 * that it writes an operation log, clears the model's extended-dimension cache and closes the
 * form.
 */
package kd.fi.bcm.formplugin.dimension;

import java.util.Arrays;
import java.util.EventObject;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.dimension.helper.ExtDimensionHelper;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.common.enums.status.ResultStatusEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.dimension.util.DimensionUtil;

public class NewEnumItemEdit extends AbstractFormPlugin implements ClickListener {

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // In edit mode the caller must pass "enumitemKeyID" as a numeric string, because
        // Long.parseLong throws on null or non-numeric text.
        if (OperationStatus.EDIT.equals(getView().getFormShowParameter().getStatus())) {
            String enumItemId = (String) getView().getFormShowParameter().getCustomParam("enumitemKeyID");
            if (QueryServiceHelper.exists("bcm_enumvalue_new", new QFilter("enumitemid", "=",
                    Long.parseLong(enumItemId)).toArray())) {
                // Once any enum value points at this item, its datatype is locked so the item and
                // its existing values keep the same type.
                getView().setEnable(false, "datatype");
            }
            String number = (String) getModel().getValue("number");
            // A number that is already set cannot be changed; only an empty number stays editable.
            getView().setEnable(StringUtils.isEmpty(number), "number");
        }
        // The cast unboxes, so the model must hold a non-null Boolean here; the separator field is
        // usable only while multi-select is allowed.
        boolean isAllowMulti = (Boolean) getModel().getValue("isallowmulti");
        getView().setEnable(isAllowMulti,"multiseparator");

    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only these two buttons are registered, so click runs for cancel or add.
        this.addClickListeners("bar_cancel","bar_add");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        if(evt.getSource() instanceof Button){
            if("bar_cancel".equals(((Control)evt.getSource()).getKey())){
                // Cancel closes the form only when nothing has changed; with pending changes it
                // returns and the form stays open.
                if (!this.getModel().getDataChanged())
                {
                    getView().close();
                }
                return;
            }
            OperationStatus status = getView().getFormShowParameter().getStatus();
            long modelId = LongUtil.toLong(getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID"));
            Long enumItemId = LongUtil.toLong(getModel().getValue("id"));
            OrmLocaleValue newName = (OrmLocaleValue) getModel().getValue("name");
            // String.valueOf turns a null number into the text "null", which is what checkNumber
            // then receives.
            String number = String.valueOf(getModel().getValue("number"));
            String message = DimensionUtil.checkNumber(number);
            // The format check applies only to new items; in edit mode the number goes straight to
            // the uniqueness checks.
            if (OperationStatus.ADDNEW == status && StringUtils.isNotEmpty(message)) {
                getView().showTipNotification(message);
                return;
            }
            QFilter mFilter = new QFilter("model", "=", modelId);
            // This excludes the record being edited, so its own unchanged number or name does not
            // count as a duplicate.
            QFilter idFilter = new QFilter("id", "!=", enumItemId);
            QFilter nameFilter = new QFilter("name", "=", newName.getLocaleValue());
            QFilter numberFilter = new QFilter("number", "=", number);
            // Number is checked before name; the first clash shows a tip and stops without saving.
            if (QueryServiceHelper.exists("bcm_enumitem_new", new QFilter[]{mFilter, idFilter, numberFilter})) {
                getView().showTipNotification(ResManager.loadKDString("编码不能重复。", "EnumItemEdit_9", "fi-bcm-formplugin", new Object[0]));
                return;
            }
            if (QueryServiceHelper.exists("bcm_enumitem_new", new QFilter[]{mFilter, idFilter, nameFilter})) {
                getView().showTipNotification(ResManager.loadKDString("名称不能重复。", "EnumItemEdit_8", "fi-bcm-formplugin", new Object[0]));
                return;
            }
            String datatype = String.valueOf(getModel().getValue("datatype"));
            DynamicObjectCollection docs = QueryServiceHelper.query("bcm_enumitem_new", "dseq", mFilter.toArray(), "dseq desc");
            // The result is the highest dseq in the model plus one, so existing 1, 2 and 5 give 6,
            // and no items give 1. Only the add branch uses it.
            int maxSeq = docs.size() > 0 ? docs.get(0).getInt("dseq") : 0;
            if (OperationStatus.ADDNEW == status) {
                DynamicObject enumItem = BusinessDataServiceHelper.newDynamicObject("bcm_enumitem_new");
                enumItem.set("number", getModel().getValue("number"));
                enumItem.set("name", newName);
                enumItem.set("datatype", datatype);
                enumItem.set("model", modelId);
                enumItem.set("dseq", maxSeq + 1);
                enumItem.set("isonlyleaf", getModel().getValue("isonlyleaf"));
                enumItem.set("isallowmulti", getModel().getValue("isallowmulti"));
                enumItem.set("multiseparator", getModel().getValue("multiseparator"));
                enumItem.set("remark", getModel().getValue("remark"));
                SaveServiceHelper.save(new DynamicObject[]{enumItem});
                OperationLogUtil.writeOperationLog(OpItemEnum.ENUMITEM.getName() + "-" + OpItemEnum.ADD.getName(),
                        newName.getLocaleValue() + " " + OpItemEnum.ADD.getName() + ResultStatusEnum.SUCCESS.getName(), Long.valueOf(modelId), "bcm_enumitem_new");
                getView().showSuccessNotification(ResManager.loadKDString("保存成功", "EnumItemEdit_2", "fi-bcm-formplugin", new Object[0]));
            } else if (OperationStatus.EDIT == status) {
                DynamicObject enumItem = BusinessDataServiceHelper.loadSingle(enumItemId, "bcm_enumitem_new");
                // The old name is read before it is overwritten, so the edit log can show the old
                // and new names.
                String name = enumItem.getString("name");
                Object dataType = getModel().getValue("datatype");
                enumItem.set("number", getModel().getValue("number"));
                enumItem.set("name", getModel().getValue("name"));
                enumItem.set("datatype", dataType);
                enumItem.set("isonlyleaf", getModel().getValue("isonlyleaf"));
                enumItem.set("isallowmulti", getModel().getValue("isallowmulti"));
                enumItem.set("multiseparator", getModel().getValue("multiseparator"));
                enumItem.set("remark", getModel().getValue("remark"));
                SaveServiceHelper.save(new DynamicObject[]{enumItem});
                // Every enum value under this item is loaded with just name and datatype, then
                // overwritten with the item's saved values, so the values follow the item.
                DynamicObject[] enumValue = BusinessDataServiceHelper.load("bcm_enumvalue_new", "name,datatype",
                        new QFilter("enumitemid", "=", enumItem.getLong("id")).toArray());
                Arrays.stream(enumValue).forEach(v -> {
                    v.set("datatype", enumItem.getString("datatype"));
                    v.set("name", enumItem.getString("name"));
                });
                SaveServiceHelper.save(enumValue);

                OperationLogUtil.writeOperationLog(OpItemEnum.ENUMITEM.getName()+OpItemEnum.EDIT.getName(), OpItemEnum.NAME.getName()+name+
                        OpItemEnum.CHANGETO.getName()+newName
                                +" "+OpItemEnum.EDIT.getName()+ ResultStatusEnum.SUCCESS.getName(), (Long)enumItem.getLong("model.id"), "bcm_enumitem_new");
                getView().showSuccessNotification(ResManager.loadKDString("修改成功。", "EnumItemEdit_3", "fi-bcm-formplugin", new Object[0]));
            }
            // The cache is cleared after either branch, so later reads of enum item data types are
            // reloaded.
            ExtDimensionHelper.clearCommonCacheForExtendDimEnumItemDataType(modelId);
            // Clearing the changed flag before close means the form is not treated as holding
            // unsaved edits.
            getModel().setDataChanged(false);
            getView().close();
        }
    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        if ("isallowmulti".equals(e.getProperty().getName())) {
            // The multi-separator field tracks the new value of isallowmulti, the same rule
            // afterBindData applies when the form opens.
            if ((Boolean) e.getChangeSet()[0].getNewValue()) {
                getView().setEnable(true, "multiseparator");
            } else {
                getView().setEnable(false, "multiseparator");
            }
        }

    }
}
