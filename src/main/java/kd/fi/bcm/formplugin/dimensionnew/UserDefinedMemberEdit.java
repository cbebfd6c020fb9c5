/*
 * Adjusts the edit form of a user-defined dimension member, on top of the shared member-edit base,
 * by naming its entity and tree entity and reacting to form lifecycle events. Load, new-data and
 * bind handlers decide which fields are visible, enabled or required: root members, list-page
 * edits, shared storage, the original-currency flag and the sequence-number fields. seqlogic
 * stores the lowest allowed cusseq in the page cache, and propertyChanged checks edits against it.
 * A rejected edit sets a cache_cancel flag that beforeDoOperation uses once to cancel the next
 * save. afterDoOperation refreshes the cached bound after a successful save and saves the
 * permission class.
 */
package kd.fi.bcm.formplugin.dimensionnew;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.form.IFormView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DecimalEdit;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.formplugin.dimension.util.ModelUtil;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.dimension.DimMemTypeEnum;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.dimensionnew.prpertychangeaction.PropertyChangeTips;

/**
 * @Scene 自定义成员编辑界面
 */
public class UserDefinedMemberEdit extends MemberSomeCommonFunEdit {
    /**
     * Page-cache key for the lowest value cusseq may take; seqlogic and a successful save write
     * it, and the cusseq branch of propertyChanged reads it.
     */
    private static final String CACHE_CUSSEQ = "cusSeq";


    /**
     * Field key of the original-currency checkbox, whose visibility and enablement
     * judgeStatusOfOriginalCur decides.
     */
    private static final String IS_ORIGINAL_CURRENCY="isoriginalcur";


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Passes the permission-class base-data control and the KEY_MODEL_ID custom parameter from
        // the opener to PermClassEntityHelper to filter what can be picked.
        PermClassEntityHelper.setPermClassFilter((BasedataEdit) this.getControl("permclass"), this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID"));
        addAssoBeforeF7SelectListener(e);
    }
    
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        setEnableOfListPage();
        setEnableOfAsso();
        // Runs after the list-page and association settings, so root-member locks are applied on
        // top of them.
        setRootMemberProp();
        setBalDirection();
        PropertyChangeTips.afterOpenPage(this.getModel(),this.getView());
    }

    private void setRootMemberProp() {
        // Level 1 marks a root member: its data type is cleared and datatype, shielddim, aggoprt
        // and permclass are locked.
        Integer level = (Integer) this.getModel().getValue("level");
        if (level == 1) {
            this.getModel().setValue("datatype", "");
            // Clearing datatype marks the model dirty; resetting the flag keeps a plain open from
            // counting as an edit.
            this.getModel().setDataChanged(false);
            this.getView().setEnable(false, new String[]{"datatype", "shielddim", "aggoprt", "permclass"});
        }

    }

    @Override
    protected String getModelType() {
        return "bcm_userdefinedmember";
    }

    @Override
    protected String getTreeModelType() {
        return "bcm_userdefinedmembertree";
    }


    @Override
    protected void checkConfigPerm() {
        super.checkConfigPerm();
        // Shows isseq only when model parameter CM007 is true; KEY_MODEL_ID arrives as a String
        // and must parse as a long.
        boolean isShowSeq = ConfigServiceHelper.getBoolParam(Long.parseLong((String)this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID")), "CM007");
        this.getView().setVisible(isShowSeq, new String[]{"isseq"});
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // New members start with the enum value field hidden and locked; a later datatype change
        // decides what happens to it.
        this.getView().setEnable(Boolean.FALSE, new String[]{"value"});
        this.getView().setVisible(Boolean.FALSE, new String[]{"value"});
        // Any non-null "open" custom parameter gives a new member the default data type.
        if (getView().getFormShowParameter().getCustomParam("open") != null) {
            this.getModel().setValue("datatype", DataTypeEnum.DEFAULT.getOIndex());
        }
        this.judgeStatusOfOriginalCur();
        seqlogic();
    }


    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        String storagetypeAccout = (String)this.getView().getFormShowParameter().getCustomParam("isstorage");
        // When the opener flags storage with the localized "shared" text, the data type cannot be
        // changed.
        if (ResManager.loadKDString("共享", "UserDefinedMemberEdit_0", "fi-bcm-formplugin", new Object[0]).equals(storagetypeAccout)) {
            this.getView().setEnable(Boolean.FALSE, new String[]{"datatype"});
        }
        this.judgeStatusOfOriginalCur();
        seqlogic();
        String dataTypeValue = (String)this.getModel().getValue("datatype");
        this.setAggoprtStatus(dataTypeValue);
        // The last argument tells the helper whether storage is shared; shared members also have
        // permclass locked below.
        PermClassEntityHelper.loadPermClass(this.getModel(), this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID"), StorageTypeEnum.SHARE.index.equals(this.getModel().getValue("storagetype")));
        if (StorageTypeEnum.SHARE.index.equals(this.getModel().getValue("storagetype"))) {
            this.getView().setEnable(false, new String[]{"permclass"});
        }

        // The setup above writes values (seqlogic sets cusseq), so the dirty flag is reset to keep
        // unedited records clean.
        this.getModel().setDataChanged(false);
    }

    /**
     * Once isseq is on, the checkbox is locked. Otherwise it is enabled only if no member of the
     * same model has isseq on, this member is a leaf and it is not a system member. cusseq is
     * shown and required only with isseq, and takes the count of direct children, at least 1. For
     * example, 3 children give 3 and no children give 1. That number is cached as the lowest value
     * cusseq may take.
     */
    private void seqlogic() {
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        String isSeq = "isseq";
        boolean value = (boolean) model.getValue(isSeq);
        if (value) {
            view.setEnable(Boolean.FALSE, new String[]{isSeq});
        } else {
            DynamicObject modelValue = (DynamicObject) model.getValue("model");
            // A missing model is treated as id 0 so the count still runs.
            Long modelId = modelValue == null ? 0L : modelValue.getLong("id");
            int seqNum = ORM.create().count(this.getClass().getName(), model.getDataEntityType().getName(), new QFilter[]{new QFilter("model", "=", modelId), new QFilter(isSeq, "=", Boolean.TRUE)});
            int issysmember = (int) model.getValue("issysmember");
            view.setEnable((seqNum <= 0 && (boolean) model.getValue("isleaf")) && issysmember != DimMemTypeEnum.SYSMEM.getIndex(), new String[]{isSeq});
        }
        String cusSeq = "cusseq";
        DecimalEdit decimalEdit = (DecimalEdit) this.getControl(cusSeq);
        int cusSeqInt = 1;
        if (value) {
            // Counts rows whose parent is this member, i.e. its direct children.
            cusSeqInt = ORM.create().count(this.getClass().getName(), model.getDataEntityType().getName(), new QFilter[]{new QFilter("parent.id", "=", model.getValue("id"))});
            // A member with no children still gets 1, so the bound is never below 1.
            if (cusSeqInt == 0) {
                cusSeqInt = 1;
            }
            decimalEdit.setMustInput(true);
        } else {
            decimalEdit.setMustInput(false);
        }
        getPageCache().put("cusSeq", String.valueOf(cusSeqInt));
        model.setValue(cusSeq, cusSeqInt);
        view.setVisible(value, new String[]{cusSeq});
        //父节点已开启序号时，该面板不可编辑
        DynamicObject parent = (DynamicObject) model.getValue("parent");
        if (parent != null && parent.getBoolean(isSeq)) {
            // A parent with isseq on locks the whole flexpanelap4 panel.
            view.setEnable(Boolean.FALSE, new String[]{"flexpanelap4"});
        }
    }

    @Override
    public void beforePropertyChanged(PropertyChangedArgs e) {
        super.beforePropertyChanged(e);
        String propName = e.getProperty().getName();
        // Keeps the data type from before the change in the page cache under "datatype".
        if ("datatype".equals(propName)) {
            String oldvalue = (String)this.getModel().getValue("datatype");
            getPageCache().put("datatype", oldvalue);
        }

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        ChangeData[] changeSet = e.getChangeSet();
        Object propValue = changeSet[0].getNewValue();
        switch (propName) {
            case "value":
                this.getModel().setValue("enumitem", this.getModel().getValue("value"));
                break;
            case "datatype":
                // A "resetdatatype" marker skips handling of one datatype change; it is removed so
                // the next change is handled again.
                if (getPageCache().get("resetdatatype") != null) {
                    getPageCache().remove("resetdatatype");
                    return;
                }
                // Type "6" goes to enum selection. Any other type clears value and enumitem
                // between beginInit and endInit, so those writes raise no change events of their
                // own. It then locks value and updates aggoprt for the new type.
                if (propValue.toString().equals("6")) {
                    dataTypeSelectEnum(e);
                } else {
                    getModel().beginInit();
                    this.getModel().setValue("value", "");
                    this.getModel().setValue("enumitem", "");
                    getModel().endInit();
                    getView().setEnable(Boolean.FALSE, "value");
                    setAggoprtStatus(propValue.toString());
                }
                break;
            case "isseq":
                DecimalEdit comboEdit = (DecimalEdit) this.getControl("cusseq");
                comboEdit.setMustInput((boolean) propValue);
                this.getView().setVisible((boolean) propValue, new String[]{"cusseq"});
                // The model field must be filled, since its id is read without a null check.
                Long modelId = (Long)((DynamicObject)this.getModel().getValue("model")).get("id");
                // Checks the tree entity for any member of this model with isseq on; turning isseq
                // on while one exists reverts it with a tip. The revert re-enters this handler
                // with false, hiding cusseq again and making it optional.
                boolean existsSeq = QueryServiceHelper.exists("bcm_userdefinedmembertree", new QFilter[]{new QFilter("model", "=", modelId), new QFilter("isseq", "=", true)});
                if ((boolean) propValue && existsSeq) {
                    getModel().setValue("isseq", false);
                    getView().showTipNotification(ResManager.loadKDString("一个体系只允许一个自定义成员开启序号。", "UserDefinedMemberEdit_4", "fi-bcm-formplugin", new Object[0]));
                }
                break;
            case "cusseq":
                // Compares the new value with the cached bound. For example, with bound 3 an entry
                // of 2 is set back to 3, a tip is shown and cache_cancel becomes "1".
                Integer oldValue = Integer.valueOf(getPageCache().get(CACHE_CUSSEQ));
                Integer newValue =  (Integer) changeSet[0].getNewValue();
                if(newValue < oldValue){
                    getView().showTipNotification(ResManager.loadKDString("序号不允许修改为比已存在序号数量小。", "UserDefinedMemberEdit_2", "fi-bcm-formplugin", new Object[0]));
                    getModel().setValue("cusseq",oldValue);
                    getPageCache().put("cache_cancel","1");
                    //不允许改,点击保存的时候cancel掉
                }
                break;
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        //如果存在序号不允许修改成比序号数量小
        if (args.getSource() instanceof Save) {
            String cacheCancel = getPageCache().get("cache_cancel");
            if ("1".equals(cacheCancel)) {
                getPageCache().put("cache_cancel", "0");
                args.setCancel(true);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String operateKey = e.getOperateKey();
        // After a successful save with isseq on, the checkbox is locked and the saved cusseq
        // becomes the new cached bound. The permission class is saved on any save outcome,
        // together with the form's status.
        if ("save".equals(operateKey)) {
            if (e.getOperationResult().isSuccess()) {
                String isSeq = "isseq";
                IDataModel model = getModel();
                boolean value = (boolean) model.getValue(isSeq);
                if (value) {
                    this.getView().setEnable(!value, new String[]{isSeq});
                    getPageCache().put("cusSeq", String.valueOf(model.getValue("cusseq")));
                }
            }
            PermClassEntityHelper.savePermClass(this.getModel(), this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID"), this.getView().getFormShowParameter().getStatus());
        }
    }

    /**
     * 设置原币字段的显示及可编辑状态
     */
    private void judgeStatusOfOriginalCur() {

        // Model parameter CM031 decides whether the original-currency field is shown at all.
        boolean isShowSeq = ConfigServiceHelper.getBoolParam((Long) ((DynamicObject) this.getModel().getValue("model")).get("id"), "CM031");

        if (!isShowSeq) {
            this.getView().setVisible(Boolean.FALSE, new String[]{IS_ORIGINAL_CURRENCY});
        } else {
            boolean flag = (boolean) this.getModel().getValue("isoriginalcur");
            Long modelId = (Long) ((DynamicObject) this.getModel().getValue("model")).get("id");
            String longNum = (String) this.getModel().getValue("longnumber");
            String modelNum = (String) ((DynamicObject) this.getModel().getValue("model")).get("number");
            String dimNum = (String) ((DynamicObject) this.getModel().getValue("dimension")).get("number");
            Long dimId = (Long) ((DynamicObject) this.getModel().getValue("dimension")).get("id");
            DynamicObject dynamicObject = (DynamicObject) this.getModel().getValue("member");
            String memNum = "";
            if (dynamicObject != null) {
                memNum = dynamicObject.getString("number");
            }
            // 该成员非最小明细成员或者已创建数据，币种字段即为置灰
            if (flag) {
                QFilter qFilter1 = new QFilter("model", "=", modelId);
                QFilter qFilter3 = new QFilter("dimension", "=", dimId);
                QFilter qFilter4 = new QFilter("longnumber", "=", longNum);
                DynamicObject dy = QueryServiceHelper.queryOne("bcm_userdefinedmembertree", "id,isleaf", new QFilter[]{qFilter1, qFilter3, qFilter4});

                // With no matching tree row, the leaf check is skipped and the field stays
                // enabled.
                if (dy != null) {
                    if (!(Boolean) dy.get("isleaf")) {
                        this.getView().setEnable(Boolean.FALSE, new String[]{IS_ORIGINAL_CURRENCY});
                    }
                }

                // Without a linked member number, there is no data check.
                if (StringUtils.isNotEmpty(memNum)) {
                    List<String> list = new ArrayList<>();
                    list.add(memNum);
                    if (checkHasDataOlapMemb(modelNum, dimNum, list)) {
                        this.getView().setEnable(Boolean.FALSE, new String[]{IS_ORIGINAL_CURRENCY});
                    }
                }

            }


        }
    }


    /**
     * 判断是否存在数据
     */
    private boolean checkHasDataOlapMemb(String modelNum, String dimensionNum, List<String> memberNums) {

        // BGBD应用下不做限制
        if (ModelUtil.queryApp(this.getView()) == ApplicationTypeEnum.BGBD) {
            return false;
        } else {
            // Members missing from the OLAP store are removed from the caller's list, which is
            // changed in place.
            Set<String> notExistMem = OlapServiceHelper.batCheckMemberIsExistOlap(dimensionNum, memberNums.toArray(new String[0]), modelNum);
            for (Object m : notExistMem) {
                memberNums.remove(m);
            }
            // If no member remains, nothing can hold data.
            if (memberNums.isEmpty()) {
                return false;
            }
            Set<String> members = new HashSet<>(memberNums);
            Map<String, Boolean> queryData = OlapServiceHelper.judgeExistMDDataByMember(modelNum, dimensionNum, members);
            for (String member : members) {
                // Returns true as soon as any remaining member is reported to hold data.
                if (queryData.get(member)) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * 列表界面直接编辑, 设置相关字段为不可编辑
     */
    private void setEnableOfListPage() {
        String pageItem = (String) this.getView().getFormShowParameter().getCustomParam("pageItem");
        // When the opener passes pageItem "show_table", the form hides parentname, shielddim,
        // permclass and advconap. It also locks number, name, storagetype and datatype.
        if ("show_table".equals(pageItem)) {
            getView().setVisible(false, "parentname", "shielddim", "permclass", "advconap");
            getView().setEnable(false, "number", "name", "storagetype", "datatype");
        }
    }

}
