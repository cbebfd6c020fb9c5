/*
 * Lookup plugin for single members. It accepts a confirmation only when the selected tree row is a
 * leaf; with no row selected it just closes. It also adds the name and number of dpropertyid1 to
 * the fields that are loaded, echoed and returned.
 */
package kd.fi.bcm.formplugin.invest.sheet;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.fi.bcm.formplugin.dimension.SingleMemberF7Plugin;

public class SingleMemberF7ExtDimPlugin extends SingleMemberF7Plugin{

    /**
     * 服务端退出时调用的方法
     * @param iDataModel
     */
    @Override
    protected void exitAndReturn(IDataModel iDataModel) {
        // Reads the current row of treeentryentity. If there is no row entity, the dialog closes
        // without returning data. A non-leaf row throws KDBizException, so the parent's
        // exitAndReturn is reached only for leaves.
        int row = iDataModel.getEntryCurrentRowIndex("treeentryentity");
        DynamicObject selectedRow = iDataModel.getEntryRowEntity("treeentryentity", row);
        if (selectedRow == null) {// 节点数据不存在
            this.getView().close();
            return;
        }
        if (!selectedRow.getBoolean("isleaf")) {
            throw new KDBizException(ResManager.loadKDString("请选择明细节点。", "SingleMemberF7ExtDimPlugin_0", "fi-bcm-formplugin", new Object[0]));
        }
        super.exitAndReturn(iDataModel);
    }
    @Override
    protected String getFieldsFromSubClass() {
        // Aliases the name as dpropertyid1name and the number as dpropertyid1, the keys that
        // settingFromSubClass registers.
        return "dpropertyid1.name dpropertyid1name,dpropertyid1.number dpropertyid1";
    }

    @Override
    protected void settingFromSubClass(List<String> propertyList, List<String> dynamicObjectPropertyList) {
        //用于勾选回显控制字段dpropertyid1
        propertyList.add("dpropertyid1");
        dynamicObjectPropertyList.add("dpropertyid1");
        //用于最终返回时分离出name
        propertyList.add("dpropertyid1name");
        dynamicObjectPropertyList.add("dpropertyid1name");
    }
}
