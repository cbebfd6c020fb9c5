/*
 * Adds a MemberMappingSaveValidator whenever validators are collected for the operation this
 * plugin is bound to.
 */
package kd.fi.bcm.formplugin.intergration;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;

/**
 * 成员映射保存校验
 *
 */
public class MemberMappingSaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new MemberMappingSaveValidator());
    }
}
