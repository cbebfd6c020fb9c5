/*
 * Hooks IntellScheduleSaveValidator into this operation by adding a new instance whenever the
 * platform asks the plugin for its validators.
 */
package kd.fi.bcm.formplugin.schedule;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;

/**
 * bcm 操作  IntellScheduleSaveValidator 校验器
 */
public class IntellScheduleSaveOp extends AbstractOperationServicePlugIn {
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new IntellScheduleSaveValidator());
    }
}
