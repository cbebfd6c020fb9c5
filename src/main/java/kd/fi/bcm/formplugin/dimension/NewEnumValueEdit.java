/*
 * Handles the form for adding or editing one enum value ("bcm_enumvalue_new") under an enum item,
 * reusing the inherited getEnumValue and changeType. Values form a tree through parent, longnumber
 * (ancestor numbers joined by '!'), level and isleaf. afterCreateNewData fills a new record from
 * the show parameters, and afterBindData locks fields when editing. beforeF7Select limits the
 * parent picker to the same model and item and excludes the value itself and its descendants.
 * click validates the input, checks uniqueness, and saves the record together with any affected
 * parent, old parent and descendants. It then returns "refreshEntry" to the calling form and
 * closes.
 */
package kd.fi.bcm.formplugin.dimension;

import java.util.EventObject;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.common.enums.status.ResultStatusEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.util.RegexUtils;

public class NewEnumValueEdit extends EnumValueEdit implements ClickListener, BeforeF7SelectListener {

    @Override
    public void registerListener(EventObject e) {
        // After the inherited listeners are registered, this plugin also hooks the parent field's
        // picker so beforeF7Select can filter it.
        super.registerListener(e);
        BasedataEdit parent = (BasedataEdit) this.getControl("parent");
        parent.addBeforeF7SelectListener(this);
    }

    @Override
    public void click(EventObject evt) {
        // Cancel closes only when no data changed; otherwise it returns and leaves the form open.
        if("bar_cancel".equals(((Control)evt.getSource()).getKey())){
            if (!this.getModel().getDataChanged())
            {
                getView().close();
            }
            return;
        }
        final String number = String.valueOf(this.getModel().getValue("number"));
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        // New values must have a digits-only number; edited values skip this check.
        if(OperationStatus.ADDNEW==status && !RegexUtils.isOnlyNumber(number)){
            this.getView().showTipNotification(ResManager.loadKDString("编码只能为数字。", "EnumList_30", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        // The cast unboxes, so the caller must pass KEY_MODEL_ID as a non-null Long.
        final long modelId = (Long)this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
        final String datatype = (String) this.getModel().getValue("datatype");
        final Long enumValueId = LongUtil.toLong(getModel().getValue("id"));

        // Text values are compared and stored through the multilingual enumvalue field; other
        // types use the string from getEnumValue.
        boolean isText = DataTypeEnum.TXT.index.equals(datatype);
        final String enumName = getEnumValue();
        if (StringUtils.isEmpty(enumName)) {
            this.getView().showTipNotification(ResManager.loadKDString("请按照数据类型，输入枚举值信息。", "EnumValueEdit_0", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        // "enumitemKey" must be a numeric string, because it is parsed with Long.parseLong for
        // each filter below.
        String enumItemID = (String)this.getView().getFormShowParameter().getCustomParam("enumitemKey");

        QFilter mFilter = new QFilter("model", "=", modelId);
        QFilter idFilter = new QFilter("id", "!=", enumValueId);
        QFilter numberFilter = new QFilter("number", "=", number);
        QFilter itemFilter = new QFilter("enumitemid", "=", Long.parseLong(enumItemID));

        // Numbers must be unique among values of the same model and item, excluding this record.
        if (QueryServiceHelper.exists("bcm_enumvalue_new", new QFilter[]{mFilter, idFilter, numberFilter,itemFilter})) {
            this.getView().showTipNotification(ResManager.loadKDString("编码不能重复。", "EnumItemEdit_9", "fi-bcm-formplugin", new Object[0]));
            return;
        }

        final QFilter filter = new QFilter("enumitemid", "=", Long.parseLong(enumItemID));
        filter.and(idFilter);
        // The value's text must be unique within the item; text types compare the current-locale
        // value, others the getEnumValue string.
        filter.and(new QFilter("enumvalue", "=", (isText ? ((OrmLocaleValue)this.getModel().getValue("enumvalue")).getLocaleValue() : enumName)));

        if (QueryServiceHelper.exists("bcm_enumvalue_new", filter.toArray())) {
            this.getView().showTipNotification(ResManager.loadKDString("名称不能重复。", "EnumValueEdit_5", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        // A parentId of 0 means the value sits at the top of the tree.
        long parentId = (this.getModel().getValue("parent") != null ? ((DynamicObject) this.getModel().getValue("parent")).getLong("id") : 0L);
        DynamicObject parent = null;
        if (parentId != 0) {
            parent = BusinessDataServiceHelper.loadSingle(parentId, "bcm_enumvalue_new");
        }
        if (OperationStatus.ADDNEW == status) {
            // The new value copies the item's name, so its name field mirrors the item.
            final DynamicObject enumItem = BusinessDataServiceHelper.loadSingle("bcm_enumitem_new", "name", new QFilter[]{new QFilter("id", "=", Long.parseLong(enumItemID))});
            final DynamicObject enumValueObj = ORM.create().newDynamicObject("bcm_enumvalue_new");
            enumValueObj.set("enumvalue", (isText ? this.getModel().getValue("enumvalue") : new LocaleString(enumName)));
            enumValueObj.set("name",enumItem.get("name"));
            enumValueObj.set("parent", parentId);
            // A new value is always a leaf when it is created.
            enumValueObj.set("isleaf", 1);
            enumValueObj.set("number", number);
            enumValueObj.set("datatype", this.getModel().getValue("datatype"));
            enumValueObj.set("enumitemid", Long.parseLong(enumItemID));
            enumValueObj.set("model", modelId);
            DynamicObjectCollection docs = QueryServiceHelper.query("bcm_enumvalue_new", "dseq",
                    new QFilter("parent", "=", parentId).toArray(), "dseq desc");
            // dseq continues after the highest dseq among values with the same parent id; siblings
            // at 1 to 3 give 4.
            int maxSeq = docs.size() > 0 ? docs.get(0).getInt("dseq") : 0;
            enumValueObj.set("dseq", maxSeq + 1);
            if (parent != null) {
                // The parent gets a child, so it is marked non-leaf and saved before the new
                // value.
                parent.set("isleaf", 0);
                // For a parent longnumber "01!02" and number "05", the result is "01!02!05" at the
                // parent's level plus one.
                enumValueObj.set("longnumber", parent.getString("longnumber") + '!' + number);
                enumValueObj.set("level", parent.getInt("level") + 1);
                SaveServiceHelper.save(new DynamicObject[]{parent});
            } else {
                enumValueObj.set("level", 1);
                enumValueObj.set("longnumber", number);
            }
            SaveServiceHelper.save(new DynamicObject[]{enumValueObj});
            OperationLogUtil.writeOperationLog(OpItemEnum.ENUM.getName() + "-" + OpItemEnum.ADD.getName(), OpItemEnum.ENUMITEM.getName() + enumItem.getString("name")
                    + " "+ OpItemEnum.ENUMVALUE.getName()+enumName+","+ OpItemEnum.ADD.getName()+ ResultStatusEnum.SUCCESS.getName(), modelId, "bcm_enumvalue_new");
            this.getView().showSuccessNotification(ResManager.loadKDString("保存成功", "EnumValueEdit_2", "fi-bcm-formplugin", new Object[0]));
        } else if (OperationStatus.EDIT == status) {
            // The stored record is reloaded to capture the old parent, longnumber and level before
            // they are overwritten.
            final DynamicObject enumValueObj = BusinessDataServiceHelper.loadSingle(this.getModel().getValue("id"), "bcm_enumvalue_new");
            final long oldPid = enumValueObj.getLong("parent.id");
            final String oldLongNumber = enumValueObj.getString("longnumber");
            final int oldLevel = enumValueObj.getInt("level");
            enumValueObj.set("number",getModel().getValue("number"));
            enumValueObj.set("enumvalue", (isText ? getModel().getValue("enumvalue") : new LocaleString(enumName)));
            // longnumber and level are rebuilt from the chosen parent on every edit, not only when
            // the parent changes.
            enumValueObj.set("parent", parentId);
            if (parent != null) {
                enumValueObj.set("longnumber", parent.getString("longnumber") + '!' + number);
                enumValueObj.set("level", parent.getInt("level") + 1);
                parent.set("isleaf", 0);
                SaveServiceHelper.save(new DynamicObject[]{parent});
            } else {
                enumValueObj.set("level", 1);
                enumValueObj.set("longnumber", number);
            }
            // The remaining steps run only when the value moves to a different parent.
            if (parentId != oldPid) {
                QFilter oFilter = new QFilter("parent", "=",oldPid);
                oFilter.and( new QFilter("id", "!=",enumValueObj.getLong("id")));
                // If the old parent has no other child left, it becomes a leaf again.
                if(!QueryServiceHelper.exists("bcm_enumvalue_new", oFilter.toArray())) {
                    final DynamicObject oldParent = BusinessDataServiceHelper.loadSingle(oldPid, "bcm_enumvalue_new");
                    oldParent.set("isleaf", 1);
                    SaveServiceHelper.save(new DynamicObject[]{oldParent});
                }
                DynamicObjectCollection docs2 = QueryServiceHelper.query("bcm_enumvalue_new", "dseq",
                        new QFilter("parent", "=", parentId).toArray(), "dseq desc");
                int maxSeq2 = docs2.size() > 0 ? docs2.get(0).getInt("dseq") : 0;
                // A moved value is placed after its new siblings by taking their highest dseq plus
                // one.
                enumValueObj.set("dseq", maxSeq2 + 1);
                // Descendants are found by the old longnumber prefix plus '!', within the same
                // model and item.
                QFilter lFilter = new QFilter("longnumber","like", oldLongNumber + "!%");
                DynamicObject[] child = BusinessDataServiceHelper.load("bcm_enumvalue_new", "longnumber,level", new QFilter[]{mFilter, itemFilter, lFilter});
                // Moving a level-3 value under a level-1 parent gives levelDiff -2, so a level-4
                // child becomes 4 - 2 + 1 = 3. At the top level, the moved value becomes level 1
                // and a child at oldLevel + 1 becomes 2.
                int levelDiff = parent == null ? -oldLevel : parent.getInt("level") - oldLevel;
                for (DynamicObject c : child) {
                    // replaceFirst treats oldLongNumber as a regular expression; it matches
                    // literally when the text holds only digits and '!'.
                    c.set("longnumber", c.getString("longnumber").replaceFirst(oldLongNumber, enumValueObj.getString("longnumber")));
                    c.set("level", c.getInt("level") + levelDiff + 1);
                }
                SaveServiceHelper.save(child);
            }
            SaveServiceHelper.save(new DynamicObject[]{enumValueObj});
            OperationLogUtil.writeOperationLog(OpItemEnum.ENUM.getName()+"-" + OpItemEnum.EDIT.getName(), OpItemEnum.ENUMITEM.getName()+enumValueObj.getString("name")+
                    " "+ OpItemEnum.ENUMVALUE.getName()+enumName+"," +OpItemEnum.EDIT.getName()+ ResultStatusEnum.SUCCESS.getName(), modelId, "bcm_enumvalue_new");
            this.getView().showSuccessNotification(ResManager.loadKDString("修改成功。", "EnumValueEdit_4", "fi-bcm-formplugin", new Object[0]));
        }
        // The "refreshEntry" return data tells the calling form to reload its list before this
        // form closes.
        this.getView().returnDataToParent("refreshEntry");
        this.getModel().setDataChanged(false);
        getView().close();

    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Both the number and date inputs are hidden first; changeType is then given the datatype,
        // but only for new records.
        getView().setVisible(false, new String[]{"enumvalue_double"});
        getView().setVisible(false, new String[]{"enumvalue_date"});
        if (OperationStatus.ADDNEW.equals(getView().getFormShowParameter().getStatus())) {
            String enumItemId = (String) getView().getFormShowParameter().getCustomParam("enumitemKey");
            // The enum item id is also kept in the page cache under "enumitemID".
            getPageCache().put("enumitemID", enumItemId);
            String enumItemName =(String) getView().getFormShowParameter().getCustomParam("enumitemname");
            getModel().setValue("name", enumItemName);
            // Item name and datatype come from the caller for new values and are locked, so a
            // value always matches its item.
            getView().setEnable(false,"name");
            String datatype = (String) getView().getFormShowParameter().getCustomParam("datatype");
            getModel().setValue("datatype", datatype);
            getView().setEnable(false,"datatype");
            changeType(datatype);
        }
    }


    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        if (OperationStatus.EDIT.equals(getView().getFormShowParameter().getStatus())) {
            String number = (String) getModel().getValue("number");
            getView().setEnable(StringUtils.isEmpty(number), "number");
            Object issysenumvalue =getModel().getValue("issysenumvalue");
            // A null issysenumvalue leaves the value fields as they are; 0 enables them and any
            // other number locks them.
            if(issysenumvalue!=null){
                getView().setEnable((Integer)issysenumvalue==0, "enumvalue","enumvalue_date","enumvalue_double");
            }
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        // Only the parent field is filtered; the model and item ids are passed on to the picker
        // list.
        if (e.getProperty().getName().equals("parent")) {
            long modelId = (Long)getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
            long enumItemId = LongUtil.toLong(getView().getFormShowParameter().getCustomParam("enumitemKey"));
            long id = LongUtil.toLong(getModel().getValue("id"));
            e.getFormShowParameter().setCustomParam("KEY_MODEL_ID", modelId);
            e.getFormShowParameter().setCustomParam("enumitemKey", enumItemId);
            QFilter qf = new QFilter("model", "=", modelId);
            qf.and(new QFilter("enumitemid", "=", enumItemId));
            // The value itself is excluded, so it cannot be chosen as its own parent.
            qf.and(new QFilter("id", "!=", getModel().getValue("id")));
            if (id != 0) {
                String longNumber = QueryServiceHelper.queryOne("bcm_enumvalue_new", "longnumber", new QFilter("id", "=", id).toArray()).getString("longnumber");
                // For a saved value, its descendants are excluded by longnumber prefix, so it
                // cannot be moved under its own subtree.
                qf.and(new QFilter("longnumber", "not like", longNumber + "!%"));
                e.getFormShowParameter().setCustomParam("longNumber", longNumber);
                e.getFormShowParameter().setCustomParam("pkid", id);
            }
            ListShowParameter param = (ListShowParameter) e.getFormShowParameter();
            param.getListFilterParameter().setFilter(qf);
        }
    }
}
