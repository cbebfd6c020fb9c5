/*
 * Customises the edit page for inter-company dimension members on top of the shared member edit
 * base, bound to the bcm_intercompanymember entity and the bcm_icmembertree tree entity. At
 * registration it limits the permission-class picker to the model passed as KEY_MODEL_ID and adds
 * the association F7 listener. After load it locks the name of certain system members, loads the
 * permission class and locks it for shared storage. After bind it locks root fields and the short
 * name under ICEntity. After a save it writes the permission class back using the same
 * KEY_MODEL_ID parameter.
 */
package kd.fi.bcm.formplugin.dimensionnew;

import java.util.EventObject;

import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.formplugin.dimensionnew.prpertychangeaction.PropertyChangeTips;

/**
 * 内部单位成员编辑页面
 */
public class InterCompanyMemberEdit extends DimensionMemberBaseEdit {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        PermClassEntityHelper.setPermClassFilter((BasedataEdit)getControl("permclass"),
                getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID"));
        this.addAssoBeforeF7SelectListenerNoDatatype(e);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        setEnableOfAsso();
        setRootMemberProp();
        Object parent = getModel().getValue("parent");
        // Members whose direct parent is numbered ICEntity cannot edit their short name; the null
        // check covers members with no parent.
        if(parent != null && "ICEntity".equals( ((DynamicObject)parent).getString("number") )){
            getView().setEnable(false, "simplename");
        }
        PropertyChangeTips.afterOpenPage(this.getModel(), this.getView());
    }

    private void setRootMemberProp(){
        Integer level = (Integer) getModel().getValue("level");
        // Level 1 is the tree root, whose permission class, shielded dimension and aggregation
        // operator are made read-only.
        if(level == 1){ //根节点
            getView().setEnable(false, "permclass", "shielddim", "aggoprt");
        }

        return;
    }

    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        String id = (String)this.getView().getFormShowParameter().getCustomParam("id");
        // A blank tree object is built only to get the tree entity's type name, and the member
        // with the id custom parameter is then loaded from that type.
        DynamicObject dyTree = BusinessDataServiceHelper.newDynamicObject(getTreeModelType());
        dyTree = BusinessDataReader.loadSingle(id, EntityMetadataCache.getDataEntityType(dyTree.getDynamicObjectType().getName()));
        // Only system members flagged 2 whose long number lies under
        // InternalCompany!ICTotal!ICEntity! get a locked name: for example
        // InternalCompany!ICTotal!ICEntity!X matches, while InternalCompany!ICTotal!X does not.
        if (dyTree.getInt("issysmember") == 2
                && dyTree.getString("longnumber").startsWith("InternalCompany!ICTotal!ICEntity!")) {
            this.getView().setEnable(Boolean.FALSE, "name");
        }
        // The third argument tells the helper whether the member uses shared storage; the same
        // test then disables the permission class field.
        PermClassEntityHelper.loadPermClass(this.getModel(),
                this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID"),
                StorageTypeEnum.SHARE.index.equals(getModel().getValue("storagetype")));
        if (StorageTypeEnum.SHARE.index.equals(getModel().getValue("storagetype"))) {
            getView().setEnable(false,"permclass");
        }
        IDataModel iDataModel = this.getModel();
        // Clears the changed flag so the values set while loading are not treated as unsaved user
        // edits.
        iDataModel.setDataChanged(false);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String key = e.getOperateKey();
        // Only the save operation writes the permission class, passing the page status along with
        // the model id.
        if("save".equals(key)) {
            PermClassEntityHelper.savePermClass(this.getModel(),
                    this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID"),
                    this.getView().getFormShowParameter().getStatus());
        }
    }

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    protected String getModelType() {
        return "bcm_intercompanymember";
    }

    @Override
    protected String getTreeModelType() {
        return "bcm_icmembertree";
    }
}
