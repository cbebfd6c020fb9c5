/*
 * Confirmation dialog for cancelling archiving, which copies the integer chosen in radiogroupfield
 * into the merge condition's check condition.
 */
package kd.fi.bcm.formplugin.mergecontrol;

import kd.fi.bcm.business.mergecontrol.MergeCondition;

/**
* 
* <p>
* function: 取消归档确认界面
* </P>
*
*/

public class CanCancelArchiveConfirmPlugin extends MergeConfirmBasePlugin {

    @Override
    protected void fillConfirmData(MergeCondition condition) {
        condition.setCheckCondition(this.getModel().getDataEntity().getInt("radiogroupfield"));
    }
}
