/*
 * Member picker that, unless isAll is passed as true, rejects two kinds of selection before
 * returning it through SingleMemberF7Plugin: non-leaf members in the account and change-type
 * trees, and label-stored members in any tree.
 */
package kd.fi.bcm.formplugin.adjust.report;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.formplugin.dimension.SingleMemberF7Plugin;

public class SingleMemberF74CustomPlugin extends SingleMemberF7Plugin {

    @Override
    protected void exitAndReturn(IDataModel iDataModel) {
        // With no current row, the picker closes without returning anything.
        int row = iDataModel.getEntryCurrentRowIndex("treeentryentity");
        DynamicObject selectedRow = iDataModel.getEntryRowEntity("treeentryentity", row);
        if (selectedRow == null) {
            getView().close();
            return;
        }
        // isAll defaults to false; when true, every check below is skipped.
        boolean isAll =  (boolean) getFormCustomParam("isAll",Boolean.valueOf(false));
        if(isAll) {
            super.exitAndReturn(iDataModel);
            return;
        }

        String entity = (String) getView().getFormShowParameter().getCustomParam("entity");
        // The leaf check applies only to these two tree entities; other trees still allow parent
        // members.
        if (("bcm_accountmembertree".equals(entity) || "bcm_changetypemembertree".equals(entity))  && !selectedRow.getBoolean("isleaf")) {
            throw new KDBizException(ResManager.loadKDString("请选择明细节点。", "SingleMemberF74CustomPlugin_0",
                    "fi-bcm-formplugin", new Object[0]));
        }
        // Members stored as labels are refused in every tree, leaves included.
        if (StorageTypeEnum.getLABELStr().equals(selectedRow.getString("storagetype"))) {
            throw new KDBizException(ResManager.loadKDString("请选择非标签成员。", "SingleMemberF74CustomPlugin_1",
                    "fi-bcm-formplugin", new Object[0]));
        }
        super.exitAndReturn(iDataModel);
    }
    
}
