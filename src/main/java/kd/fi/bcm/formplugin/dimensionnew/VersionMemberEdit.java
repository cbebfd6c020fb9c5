/*
 * Adjusts the version-member edit form on top of the shared dimension-member base, naming its
 * entity and tree entity. For the BGBD, EB and BGMD applications, it trims the
 * aggregation-operator combo when data is bound. The load and new-data handlers only reset the
 * dirty flag. beforeDoOperation, afterDoOperation and initialize only call the base.
 */
package kd.fi.bcm.formplugin.dimensionnew;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.formplugin.dimension.util.ModelUtil;

/**
 * @Scene 版本成员编辑界面
 */
public class VersionMemberEdit extends DimensionMemberBaseEdit {

    /**
     * Localized captions for plus, minus, multiply, divide and ignore; index i maps to combo value
     * i+1.
     */
    private static String[] getAggoprtList() {
        return new String[] { ResManager.loadKDString("加（+）","VersionMemberEdit_0","fi-bcm-formplugin", new Object[0]),
                              ResManager.loadKDString("减（-）","VersionMemberEdit_1","fi-bcm-formplugin", new Object[0]),
                              ResManager.loadKDString("乘（*）","VersionMemberEdit_2","fi-bcm-formplugin", new Object[0]),
                              ResManager.loadKDString("除（/）","VersionMemberEdit_3","fi-bcm-formplugin", new Object[0]),
                              ResManager.loadKDString("忽略（~）","VersionMemberEdit_4","fi-bcm-formplugin", new Object[0])
        };
    }

    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        IDataModel iDataModel = getModel();
        // Marks loaded data as unchanged so opening the form does not count as an edit.
        iDataModel.setDataChanged(false);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        IDataModel iDataModel = getModel();
        // Defaults set by the base for a new member are not counted as user edits.
        iDataModel.setDataChanged(false);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        String appNum = ModelUtil.queryApp(this.getView()).getAppnum();
        // For these applications, values "3" and "4" (multiply and divide) are removed, leaving 1,
        // 2 and 5.
        if (appNum.equals(ApplicationTypeEnum.BGBD.getAppnum()) || appNum.equals(ApplicationTypeEnum.EB.getAppnum())||appNum.equals(ApplicationTypeEnum.BGMD.getAppnum())) {
            ComboEdit comb = (ComboEdit) this.getControl("aggoprt");
            List<String> removeNums = Arrays.asList("3", "4");
            comb.setComboItems(createAggoprtList(removeNums));
        }
    }


    /**
     * 过滤 聚合计算方式 下拉列表
     */
    public List<ComboItem> createAggoprtList(List<String> removeNums) {
        // Builds one item per caption whose value i+1 is not in removeNums. For example, ["3","4"]
        // gives plus=1, minus=2 and ignore=5, so kept items keep their original values.
        List<ComboItem> items = new ArrayList<>();
        for (int i = 0; i < getAggoprtList().length; i++) {
            if (!removeNums.contains(String.valueOf(i + 1))) {
                ComboItem item = new ComboItem();
                item.setCaption(new LocaleString(getAggoprtList()[i]));
                item.setValue(String.valueOf(i + 1));
                items.add(item);
            }
        }
        return items;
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
        return  "bcm_eb_versionmember";
    }

    @Override
    protected String getTreeModelType() {
        return  "bcm_eb_versionmembertree";
    }

}
