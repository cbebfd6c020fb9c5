/*
 * Flow setting component: it exports flow steps and the auth info records related to them and adds
 * no extra keys.
 */
package kd.fi.bcm.formplugin.model.transfer.core.components.output;

import java.util.Arrays;
import java.util.List;

import kd.fi.bcm.formplugin.model.transfer.core.AbstractModelOutComponent;
import kd.fi.bcm.formplugin.model.transfer.core.TransferComponent;
import kd.fi.bcm.formplugin.model.transfer.core.TransferContext;

/***
 * 流程设置
 *
 */
@TransferComponent(entityNumber = "bcm_flowstep")
public class FlowStepSettingOutComponent extends AbstractModelOutComponent {

    public FlowStepSettingOutComponent(TransferContext context) {
        super(context);
    }

    @Override
    public List<String> listRelativeMainEntityNames() {
        // Both entities are handled as main entities by the base component.
        return Arrays.asList("bcm_flowstep", "bcm_auth_info");
    }
}
