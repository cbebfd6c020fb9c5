/*
 * Export component registered for bcm_permissionclass. It lists the authorization info, permission
 * class and permission class entity records as the main entities exported together.
 */
package kd.fi.bcm.formplugin.model.transfer.core.components.output;

import java.util.Arrays;
import java.util.List;

import kd.fi.bcm.formplugin.model.transfer.core.AbstractModelOutComponent;
import kd.fi.bcm.formplugin.model.transfer.core.TransferComponent;
import kd.fi.bcm.formplugin.model.transfer.core.TransferContext;

@TransferComponent(entityNumber = "bcm_permissionclass")

public class DataPermOutComponent extends AbstractModelOutComponent {


    public DataPermOutComponent(TransferContext context) {
        super(context);
    }

    @Override
    public List<String> listRelativeMainEntityNames() {
        return Arrays.asList("bcm_auth_info", "bcm_permissionclass", "bcm_permclass_entity");
    }
}
