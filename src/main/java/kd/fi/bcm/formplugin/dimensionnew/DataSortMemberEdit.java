/*
 * Form plugin for data-sort members that gives the base edit form the bcm_datasortmember entity
 * and its tree entity. It clears the dirty flag once loading or creation is done, so the page
 * opens unmodified. It locks shielddim and datatype on level-1 members after binding. A datatype
 * edit caches the old value before the change, and the new value is then passed to
 * setAggoprtStatus unless a resetdatatype flag in the page cache says to skip it once.
 */
package kd.fi.bcm.formplugin.dimensionnew;

import java.util.EventObject;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;

public class DataSortMemberEdit extends DimensionMemberBaseEdit {

    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        // 初始化完成之后数据变更为 false
        IDataModel iDataModel = getModel();
        iDataModel.setDataChanged(false);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // 初始化完成之后数据变更为 false
        IDataModel iDataModel = getModel();
        iDataModel.setDataChanged(false);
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
        // Returned to the base class as the member entity name; 52 gives the matching tree entity.
        return "bcm_datasortmember";
    }

    @Override
    protected String getTreeModelType() {
        return "bcm_datasortmembertree";
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        setRootMemberProp();
    }

    private void setRootMemberProp() {
        final Integer level = (Integer) getModel().getValue("level");
        if (level.intValue() == 1) {// level=1 时 shielddim, datatype 不可改
            getView().setEnable(Boolean.valueOf(false), new String[]{"shielddim", "datatype"});
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        final String propName = e.getProperty().getName();
        final ChangeData[] changeSet = e.getChangeSet();

        // Only the first change-set entry is read, so when several rows change at once only that
        // row's new value reaches setAggoprtStatus.
        final Object propValue = changeSet[0].getNewValue();
        switch (propName) {

            case "datatype":
                // 存在重置标记时只清除标记，不处理本次变更
                if (getPageCache().get("resetdatatype") != null) {
                    getPageCache().remove("resetdatatype");
                    return;
                }
                setAggoprtStatus(propValue.toString());

                break;

            default:
                break;
        }
    }

    @Override
    public void beforePropertyChanged(PropertyChangedArgs e) {
        super.beforePropertyChanged(e);
        String propName = e.getProperty().getName();

        if ("datatype".equals(propName)) {
            String oldvalue = (String) getModel().getValue("datatype");
            // Stored under the plain datatype key, apart from the resetdatatype flag that
            // propertyChanged consumes; the value is read before the edit lands.
            getPageCache().put("datatype", oldvalue);
        }
    }

}
