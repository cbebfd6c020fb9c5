/*
 * Linkage mapping component: it exports only bcm_linkagemapping as a main entity and adds no extra
 * keys.
 */
package kd.fi.bcm.formplugin.model.transfer.core.components.output;

import java.util.Collections;
import java.util.List;

import kd.fi.bcm.formplugin.model.transfer.core.AbstractModelOutComponent;
import kd.fi.bcm.formplugin.model.transfer.core.TransferComponent;
import kd.fi.bcm.formplugin.model.transfer.core.TransferContext;

@TransferComponent(entityNumber = "bcm_linkagemapping")
public class LinkageMappingOutComponent extends AbstractModelOutComponent{

    public LinkageMappingOutComponent(TransferContext context) {
        super(context);
    }

    @Override
    public List<String> listRelativeMainEntityNames() {
        return Collections.singletonList("bcm_linkagemapping");
    }

}
