/*
 * Drives the edit page for members stored as bcm_audittrialmember, with their tree in
 * bcm_audittrialmembertree. After binding, it looks for members below the current one that are
 * numbered EntityInput or DataCollection, and caches their numbers under the page-cache key
 * special_numbers. The assostoremem picker listener, registered in registerListener, reads that
 * key each time the picker opens, so it offers only those members. The field is disabled when none
 * exist. Loading and each later operation also read and write the member's permission class for
 * the model given in the KEY_MODEL_ID parameter, and root members get several fields locked.
 */
package kd.fi.bcm.formplugin.dimensionnew;

import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.formplugin.dimensionnew.prpertychangeaction.PropertyChangeTips;

import org.apache.commons.lang.StringUtils;

/**
 * new 维度成员编辑页面--审计维度类型
 *
 */
public class AudittrialMemberEdit extends DimensionMemberBaseEdit {

    /**
     * Only a member with exactly this number keeps the isdatacollect control visible; see
     * hideDataCollection.
     */
    private static String KEYNUMBER = "DataCollection";
    private static String ctl_isdatacollect = "isdatacollect";

    @Override
    protected String getModelType() {
        return "bcm_audittrialmember";
    }

    @Override
    protected String getTreeModelType() {
        return "bcm_audittrialmembertree";
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        setEnableOfAsso();
        setRootMemberProp();
        PropertyChangeTips.afterOpenPage(this.getModel(), getView());
    }

    /**
     * Level 1 marks the root member, whose shielddim, permclass and use fields are locked.
     */
    private void setRootMemberProp() {
        Integer level = (Integer) this.getModel().getValue("level");
        if (level == 1) {
            getView().setEnable(false, "shielddim", "permclass","use");
        }
    }

    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        IDataModel iDataModel = this.getModel();
        hideDataCollection(iDataModel);
        // Clears the changed flag so the freshly loaded page does not start out as modified.
        iDataModel.setDataChanged(false);
        // The third argument tells the helper whether the member's storage type is SHARE; shared
        // members also get permclass disabled just below.
        PermClassEntityHelper.loadPermClass(this.getModel(),
                this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID"),
                StorageTypeEnum.SHARE.index.equals(this.getModel().getValue("storagetype")));
        if (StorageTypeEnum.SHARE.index.equals(this.getModel().getValue("storagetype"))) {
            getView().setEnable(false, "permclass");
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Limits the permclass picker to the model passed in KEY_MODEL_ID.
        PermClassEntityHelper.setPermClassFilter((BasedataEdit)getControl("permclass"),getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID"));
        addAssoBeforeF7SelectListenerNoDatatype(e);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // 隐藏数据收集
        IDataModel iDataModel = this.getModel();
        hideDataCollection(iDataModel);
        iDataModel.setDataChanged(false);
    }

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        // Runs after every operation on the page, passing the form status along with the model id.
        PermClassEntityHelper.savePermClass(this.getModel(),
                this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID"),
                this.getView().getFormShowParameter().getStatus());
    }

    private void hideDataCollection(IDataModel iDataModel) {
        Object number = iDataModel.getValue("number");
        // Any other number, null included, hides the control; for example "EntityInput" hides it
        // and "DataCollection" shows it.
        if (!KEYNUMBER.equals(number)) {
            this.getView().setVisible(Boolean.valueOf(false), new String[]{ctl_isdatacollect});
        }
    }

    @Override
    protected void setEnableOfAsso() {
        super.setEnableOfAsso();
        String longnumber = (String) this.getModel().getValue("longnumber");
        QFilter qf = new QFilter("model", "=", this.getModelId());
        // Appending "!" and "%" matches only members below the current one: for longnumber "A!B"
        // the pattern "A!B!%" matches "A!B!DataCollection" but not "A!B" itself or "A!BC".
        qf.and("longnumber", "like", (new StringBuilder()).append(longnumber).append('!').append('%').toString());
        qf.and("number", "in", Arrays.asList(new String[]{"EntityInput", "DataCollection"}));
        DynamicObjectCollection nums = QueryServiceHelper.query("bcm_audittrialmembertree", "number", qf.toArray());
        // When matches exist, their numbers are cached as JSON for the picker listener; when none
        // exist the cache is left untouched and the field is disabled.
        if(nums.size()>0){
            Set<String> auNums=nums.stream().map(x->x.getString("number")).collect(Collectors.toSet());
            this.getPageCache().put("special_numbers", SerializationUtils.toJsonString(auNums));
        }else{
            this.getView().setEnable(false, "assostoremem");
        }

    }

    @Override
    protected void addAssoBeforeF7SelectListenerNoDatatype(EventObject e) {
        BasedataEdit assostoremem = (BasedataEdit) this.getControl("assostoremem");
        assostoremem.addBeforeF7SelectListener( event ->{
            List<QFilter> customQFilters = event.getCustomQFilters();
            // 限定当前模型
            String modelId = (String) this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
            // The model filter is added on every open; KEY_MODEL_ID must parse as a long or the
            // listener throws.
            customQFilters.add( new QFilter("model", "=", Long.parseLong( modelId)));

            String specialNumbers = this.getPageCache().get("special_numbers");
            if(StringUtils.isNotEmpty(specialNumbers)){
                Set<String> numbers = SerializationUtils.fromJsonString(specialNumbers, Set.class);
                // Repeats the descendant and number filters used in setEnableOfAsso, so the picker
                // offers the same members that query found.
                customQFilters.add( new QFilter("longnumber", "like", (new StringBuilder()).append(getModel().getValue("longnumber").toString()).append('!').append('%').toString()));
                customQFilters.add(new QFilter("number", "in", numbers));
            }else{
                // Without cached numbers, the picker is restricted to members whose number equals
                // the empty string instead.
                customQFilters.add(new QFilter("number", "=", ""));
            }

        });
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        // A storage type change re-applies the disabled state of assostoremem when setEnableOfAsso
        // cached no numbers.
        if("storagetype".equals(name)){
            String specialNumbers = this.getPageCache().get("special_numbers");
            if(StringUtils.isEmpty(specialNumbers)){
                this.getView().setEnable(false, "assostoremem");
            }
        }
    }
}
