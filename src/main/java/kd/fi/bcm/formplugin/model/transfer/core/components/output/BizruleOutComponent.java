/*
 * Export component registered for bcm_bizruleentity. It lists seven business rule related
 * entities, including allocation processes, catalogs, collection order and both dimension maps, as
 * its main entities.
 */
package kd.fi.bcm.formplugin.model.transfer.core.components.output;

import java.util.Arrays;
import java.util.List;

import kd.fi.bcm.formplugin.model.transfer.core.AbstractModelOutComponent;
import kd.fi.bcm.formplugin.model.transfer.core.TransferComponent;
import kd.fi.bcm.formplugin.model.transfer.core.TransferContext;

/**
 * @description 业务规则
 **/
@TransferComponent(entityNumber = "bcm_bizruleentity")
public class BizruleOutComponent extends AbstractModelOutComponent {

    public BizruleOutComponent(TransferContext context) {
        super(context);
    }

    @Override
    public List<String> listRelativeMainEntityNames() {
        return Arrays.asList("bcm_bizrulealloprocess","bcm_bizruleentity", "bcm_bizrulescatalog", "bcm_brallocateentity","bcm_datacollectorder","bcm_dimensionmap","bcm_dimensionmapnew");
    }
}
