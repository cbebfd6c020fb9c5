/*
 * Permission editor for guide menus. The user, user-group and menu pickers share one before-F7
 * hook. It sets a close callback keyed by the field name, flags the user pickers for separate rows
 * and the org-admin setting, and limits the menu list to the model the caller passed. Users or
 * groups picked are appended to the guidepermentry entry, skipping ids already present. Changing
 * the selected menus clears that entry and, when exactly one menu is chosen, copies that menu's
 * stored permission rows into it. On the Donothing operation the entry rows replace the entries of
 * every permission record collected from the selected menus; the records are saved and "true" goes
 * back to the parent before the form closes.
 */
package kd.fi.bcm.formplugin.guidemenu;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Donothing;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.spread.common.util.StringUtil;

/**
 * 菜单向导添加权限插件
 */

public class GuideMenuPermEditPlugin extends AbstractBasePlugIn {

    private static final String BASE_USER = "baseuser";
    private static final String BASE_USER_GROUP = "baseusergroup";
    /**
     * Key of the entry that holds one row per user or user group, with its type in etype and its
     * id in eusers.
     */
    private static final String disEntry_ID = "guidepermentry";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addItemClickListeners("advcontoolbarap");
        //添加人员过滤
        BasedataEdit user = (BasedataEdit) getControl(BASE_USER);
        user.addBeforeF7SelectListener(evt -> beforeF7Select(evt));
        //添加人员组过滤
        BasedataEdit usergroup = (BasedataEdit) getControl(BASE_USER_GROUP);
        usergroup.addBeforeF7SelectListener(evt -> beforeF7Select(evt));
        //菜单向导列表过滤
        MulBasedataEdit guidemenuids = (MulBasedataEdit) getControl("guidemenuids");
        guidemenuids.addBeforeF7SelectListener(evt -> beforeF7Select(evt));
    }

    private void beforeF7Select(BeforeF7SelectEvent evt) {
        // The callback's action id is the field name, which closedCallBack switches on to decide
        // where the picked rows go.
        CloseCallBack callBack = new CloseCallBack(this, evt.getProperty().getName());
        evt.getFormShowParameter().setCloseCallBack(callBack);
        evt.getFormShowParameter().setHasRight(true);
        //添加过滤条件
        String name = evt.getProperty().getName();
        if (Objects.equals(BASE_USER, name) || Objects.equals(BASE_USER_GROUP, name)) {
            //制定是分开选择的人员
            evt.getFormShowParameter().setCustomParam("ismergerows", Boolean.TRUE);

            //设置用户是否有组织的所有者或管理员权限
            evt.getFormShowParameter().setCustomParam("isOrgBaseAdmin", ConfigServiceHelper.getGlobalBoolParam("P006"));
        }
        String key = ((Control) evt.getSource()).getKey();
        if (StringUtil.equals(key, "guidemenuids")) {
            List<QFilter> qFilterList = new ArrayList<>();
            // Only menus whose model equals the "model" custom parameter from the caller are
            // listed.
            qFilterList.add(new QFilter("model", "=", getView().getFormShowParameter().getCustomParam("model")));
            ((ListShowParameter) evt.getFormShowParameter()).setListFilterParameter(
                    new ListFilterParameter(qFilterList, null)
            );
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // Resets the model's changed flag before the data is bound.
        this.getModel().setDataChanged(false);
    }

    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        // Preselects the menu the form was opened for, given by the caller as the "entryid" custom
        // parameter.
        this.getModel().setValue("guidemenuids", new Object[]{getView().getFormShowParameter().getCustomParam("entryid")});
    }

    /**
     * 添加人员或人员组
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            case "addusergroup":
                // The toolbar buttons click the user-group and user fields to open their pickers;
                // the choice comes back through closedCallBack.
                MulBasedataEdit userGroup = (MulBasedataEdit) getControl(BASE_USER_GROUP);
                userGroup.click();
                break;
            case "adduser":
                MulBasedataEdit user = (MulBasedataEdit) getControl(BASE_USER);
                user.click();
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        ListSelectedRowCollection rows = (ListSelectedRowCollection) evt.getReturnData();
        // Null when the picker closes without a selection.
        if (rows == null) {
            return;
        }
        // The ids already in the entry are gathered once, before any rows are added.
        ArrayList<Object> oids = getOldDisIds();
        String actionId = evt.getActionId();
        switch (actionId) {
            case BASE_USER:
                setData2Entry(rows, oids, "bos_user");
                break;
            case BASE_USER_GROUP:
                setData2Entry(rows, oids, "bos_usergroup");
                break;
            case "guidemenuids":
                getModel().setValue("guidemenuids", rows.getPrimaryKeyValues());
                break;
        }
    }

    /**
     * Adds one row per picked id not already in the entry, typed with baseType. If the entry holds
     * user 100 and users 100 and 200 are picked, only 200 is added, as bos_user.
     */
    private void setData2Entry(ListSelectedRowCollection rows, ArrayList<Object> oids, String baseType) {
        rows.forEach(row -> {
            if (!oids.contains(row.getPrimaryKeyValue())) {
                int rowIndex = this.getModel().createNewEntryRow(disEntry_ID);
                this.getModel().setValue("etype", baseType, rowIndex);
                this.getModel().setValue("eusers", row.getPrimaryKeyValue(), rowIndex);
            }
        });
    }

    private ArrayList<Object> getOldDisIds() {
        ArrayList<Object> ids = new ArrayList<>();
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(disEntry_ID);
        // A missing or empty entry gives an empty list, so every picked row is added.
        if (entryEntity != null && entryEntity.size() > 0) {
            entryEntity.forEach(entry -> {
                DynamicObject eusers = entry.getDynamicObject("eusers");
                if (eusers != null) {
                    ids.add(eusers.getPkValue());
                }
            });
        }
        return ids;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        if (StringUtil.equals(key, "guidemenuids")) {
            // Any change to the menu selection clears the entry. With zero menus or with two or
            // more menus, it stays empty to be filled by hand.
            this.getModel().deleteEntryData(disEntry_ID);
            DynamicObjectCollection guidemenuids = (DynamicObjectCollection) e.getChangeSet()[0].getNewValue();
            //如果选择两个权限，不走下面
            if (guidemenuids != null && guidemenuids.size() == 1) {
                // Loads the bcm_guidemenuperm record whose id equals the selected menu's id.
                DynamicObject dy = BusinessDataServiceHelper.loadSingle(guidemenuids.get(0).getLong("fbasedataid.id"), "bcm_guidemenuperm");
                DynamicObjectCollection details = dy.getDynamicObjectCollection(disEntry_ID);
                if (details.size() > 0) {
                    // The entry was just cleared, so the new rows sit at indexes 0 to size-1 and
                    // can be filled by the loop index.
                    this.getModel().batchCreateNewEntryRow(disEntry_ID, details.size());
                    for (int i = 0; i < details.size(); i++) {
                        this.getModel().setValue("etype", details.get(i).get("etype"), i);
                        this.getModel().setValue("eusers", details.get(i).get("eusers"), i);
                    }
                }
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // The standard operation is cancelled and this custom save runs in its place.
        if (args.getSource() instanceof Donothing) {
            args.setCancel(true);
            DynamicObjectType allChildtype = BusinessDataServiceHelper.newDynamicObject("bcm_guidemenuperm").getDynamicObjectType();
            //其下所有子菜单一致
            DynamicObjectCollection menus = (DynamicObjectCollection) this.getModel().getValue("guidemenuids");
            if(menus.size()==0){
                // Nothing can be saved without at least one menu, so an empty selection stops the
                // operation with an error.
                throw new KDBizException(ResManager.loadKDString("菜单向导不能为空。", "GuideMenuPermEditPlugin_0", "fi-bcm-formplugin", new Object[0]));
            }
            Set<Object> allChildId = new HashSet<>();
            // GuidePageUtils.getAllChildMenus fills allChildId from the selected menu ids; those
            // ids are then loaded as bcm_guidemenuperm records.
            GuidePageUtils.getAllChildMenus(menus.stream().map(menu -> menu.getDynamicObject("fbasedataid").get("id")).collect(Collectors.toList()), allChildId);
            DynamicObject[] allChildPerms = BusinessDataServiceHelper.load(allChildId.toArray(), allChildtype);
            for (DynamicObject childPermDyn : allChildPerms) {
                DynamicObjectCollection permEntryCollTemp = childPermDyn.getDynamicObjectCollection(disEntry_ID);
                DynamicObjectCollection dynamicObjects = this.getModel().getEntryEntity(disEntry_ID);
                // Each record's entry is emptied, then rebuilt from the form's rows, so every
                // record ends with the same rows in the same order.
                permEntryCollTemp.clear();
                //设置单据体的数据
                int i = 0;
                for (DynamicObject dynamicObject : dynamicObjects) {
                    DynamicObject guidmenupermtype = permEntryCollTemp.addNew();
                    guidmenupermtype.set("etype", dynamicObject.get("etype"));
                    guidmenupermtype.set("eusers", dynamicObject.get("eusers"));
                    // seq restarts at 1 for every record, and each new row gets its own global id.
                    guidmenupermtype.set("seq", ++i);
                    //在后台为分录行生成全局ID
                    guidmenupermtype.set("id", GlobalIdUtil.genGlobalLongId());
                }
            }
            //保存
            SaveServiceHelper.save(allChildPerms);
            //关闭后刷新
            this.getView().returnDataToParent("true");
            // Resets the changed flag before the form closes.
            this.getModel().setDataChanged(false);
            this.getView().close();
        }
    }
}
