/*
 * Confirmation dialog for check configuration items, which copies the integer selected in
 * radiogroupfield into the merge condition's check condition.
 */
package kd.fi.bcm.formplugin.mergecontrol;

import kd.fi.bcm.business.mergecontrol.MergeCondition;

/**
 * 
 *       <p>
 *       function:检查配置项提示页面
 *       </P>
 *  
 */

public class CheckConfirmPlugin extends MergeConfirmBasePlugin {

    
    @Override
    protected void fillConfirmData(MergeCondition condition) {
        condition.setCheckCondition(this.getModel().getDataEntity().getInt("radiogroupfield"));
    }



}
