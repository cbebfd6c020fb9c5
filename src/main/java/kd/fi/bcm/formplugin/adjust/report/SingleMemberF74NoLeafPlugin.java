/*
 * Member picker that returns the current tree row only when it is not a leaf and throws a business
 * exception for a leaf; with no current row it just closes.
 */
package kd.fi.bcm.formplugin.adjust.report;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.fi.bcm.formplugin.dimension.SingleMemberF7Plugin;

/** 维度成员选择：只允许选择非明细成员
*
*/
public class SingleMemberF74NoLeafPlugin extends SingleMemberF7Plugin {

    @Override
    protected void exitAndReturn(IDataModel iDataModel) {
        int row = iDataModel.getEntryCurrentRowIndex("treeentryentity");
        DynamicObject selectedRow = iDataModel.getEntryRowEntity("treeentryentity", row);
        if (selectedRow == null) {
            getView().close();
            return;
        }
        boolean isLeaf = selectedRow.getBoolean("isleaf");
        // Throwing before super.exitAndReturn means no selection is returned to the caller.
        if(isLeaf) {
            throw new KDBizException(ResManager.loadKDString("请选择非明细成员。", "SingleMemberF74NoLeafPlugin_0",
                "fi-bcm-formplugin", new Object[0]));
        }
        super.exitAndReturn(iDataModel);
    }

  

    

    
}
