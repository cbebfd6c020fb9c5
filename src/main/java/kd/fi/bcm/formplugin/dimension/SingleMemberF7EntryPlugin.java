/*
 * Stops the single-member picker from returning the root member: before exitAndReturn passes the
 * choice on to the parent, the current row of treeentryentity is checked, and a row numbered
 * "Entity" raises a KDBizException.
 */
package kd.fi.bcm.formplugin.dimension;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;

public class SingleMemberF7EntryPlugin extends SingleMemberF7Plugin {

    @Override
    protected void exitAndReturn(IDataModel iDataModel) {
        int row= iDataModel.getEntryCurrentRowIndex("treeentryentity");
        DynamicObject entity = iDataModel.getEntryRowEntity("treeentryentity", row);
        // With no current row the check is skipped and the parent handles the return.
        if (entity != null) {
            String number = entity.getString("number");
            if ("Entity".equals(number)) {
                throw new KDBizException(ResManager.loadKDString("不能选择根节点。", "SingleMemberF7EntryPlugin_0", "fi-bcm-formplugin", new Object[0]));
            }
        }
        super.exitAndReturn(iDataModel);
    }
}
