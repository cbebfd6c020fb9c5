/*
 * Customises the edit page for my-company dimension members on the shared member edit base, using
 * the bcm_mycompanymember and bcm_mycompanymembertree entities. After load it locks the name of
 * system members flagged 2 and clears the changed flag. After bind it hides permadv, locks the
 * short name, and locks the shielded dimension for the root. Its own association F7 listener
 * limits the assostoremem picker to the RELATE_ENTITY system member and to the MCNone member of
 * the current model.
 */
package kd.fi.bcm.formplugin.dimensionnew;

import java.util.EventObject;
import java.util.List;

import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.common.enums.dimension.SystemVarsEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.dimensionnew.prpertychangeaction.PropertyChangeTips;

/**
 * 我公司单位成员编辑页面
 */
public class MyCompanyMemberEdit extends DimensionMemberBaseEdit {

    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        String id = (String)this.getView().getFormShowParameter().getCustomParam("id");
        DynamicObject dyTree = BusinessDataServiceHelper.newDynamicObject(getTreeModelType());
        // A blank tree object supplies only the tree entity's type name; the member named by the
        // id custom parameter is then loaded from that type.
        dyTree = BusinessDataReader.loadSingle(id, EntityMetadataCache.getDataEntityType(dyTree.getDynamicObjectType().getName()));
        // Any system member flagged 2 gets a locked name, whatever its long number, unlike the
        // inter-company page, which also checks the long number.
        if (dyTree.getInt("issysmember") == 2) {
            this.getView().setEnable(Boolean.FALSE, "name");
        }
        IDataModel iDataModel = this.getModel();
        // Clears the changed flag so the values set while loading are not treated as unsaved user
        // edits.
        iDataModel.setDataChanged(false);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        this.getView().setVisible(Boolean.FALSE, "permadv");
        this.getView().setEnable(Boolean.FALSE, "simplename");
        setEnableOfAsso();

        setRootMemberProp();
        PropertyChangeTips.afterOpenPage(this.getModel(), this.getView());
    }

    private void setRootMemberProp(){
        Integer level = (Integer) getModel().getValue("level");
        // Level 1 is the root, for which only the shielded dimension is locked.
        if(level == 1){ //根节点
            getView().setEnable(false, "shielddim");
        }
        return;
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
    }

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    protected String getModelType() {
        return "bcm_mycompanymember";
    }

    @Override
    protected String getTreeModelType() {
        return "bcm_mycompanymembertree";
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addAssoBeforeF7SelectListenerNoDatatype(e);
    }

    /**
     * Replaces the base listener; each time the picker opens, it adds the filter number =
     * RELATE_ENTITY's number OR (number = MCNone AND model = current model) to the picker's custom
     * filters.
     */
    @Override
    protected void addAssoBeforeF7SelectListenerNoDatatype(EventObject e) {
        BasedataEdit basedataEdit = (BasedataEdit) this.getControl("assostoremem");
        // The model id is read once at registration and captured by the lambda for every later
        // picker opening.
        String modelId = (String)this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
        basedataEdit.addBeforeF7SelectListener(event -> {
            List<QFilter> customQFilters = event.getCustomQFilters();
            QFilter filter = new QFilter("number", QCP.equals, SystemVarsEnum.RELATE_ENTITY.getNumber());
            QFilter numFilter = new QFilter("number", QCP.equals, "MCNone");
            // The model limit applies only to MCNone; the RELATE_ENTITY branch of the OR matches
            // that number in any model.
            numFilter.and(new QFilter("model", QCP.equals, LongUtil.toLong(modelId)));
            filter.or(numFilter);
            customQFilters.add(filter);
        });
    }
}
