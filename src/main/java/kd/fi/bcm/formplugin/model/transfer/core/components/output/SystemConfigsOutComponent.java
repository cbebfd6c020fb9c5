/*
 * Export component for system settings that only names five main entities: check ledger,
 * adjustment business type, initial period, config setting and adjustment balance settings. It
 * does not override the extra-key step.
 */
package kd.fi.bcm.formplugin.model.transfer.core.components.output;

import java.util.Arrays;
import java.util.List;

import kd.fi.bcm.formplugin.model.transfer.core.AbstractModelOutComponent;
import kd.fi.bcm.formplugin.model.transfer.core.TransferComponent;
import kd.fi.bcm.formplugin.model.transfer.core.TransferContext;

/**
 * @className: SystemConfigsOutComponent
 * @description: 系统设置
 */
@TransferComponent(entityNumber = "bcm_configsetting")
public class SystemConfigsOutComponent extends AbstractModelOutComponent {

    public SystemConfigsOutComponent(TransferContext context) {
        super(context);
    }

    @Override
    public List<String> listRelativeMainEntityNames() {

        return Arrays.asList(
                "bcm_checkledgersetting",
                "bcm_adjustbiztypeconfig",
                "bcm_initperiod",
                "bcm_configsetting",
                "bcm_adjustbalanceset"
        );
    }

}
