/*
 * Model permission component: it exports only bcm_modelperm as a main entity and adds no extra
 * keys.
 */
package kd.fi.bcm.formplugin.model.transfer.core.components.output;

import java.util.Collections;
import java.util.List;

import kd.fi.bcm.formplugin.model.transfer.core.AbstractModelOutComponent;
import kd.fi.bcm.formplugin.model.transfer.core.TransferComponent;
import kd.fi.bcm.formplugin.model.transfer.core.TransferContext;

/***
 * 模型权限业务组件, 负责模型权限的导入导出工作
 * 
 *
 */
@TransferComponent(entityNumber = "bcm_modelperm", isOptional = false)
public class ModelPermissionOutComponent extends AbstractModelOutComponent {

    public ModelPermissionOutComponent(TransferContext context) {
        super(context);
    }

    @Override
    public List<String> listRelativeMainEntityNames() {
       return Collections.singletonList("bcm_modelperm");
    }
}
