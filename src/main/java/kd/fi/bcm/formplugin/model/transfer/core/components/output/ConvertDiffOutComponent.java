/*
 * Export component registered for bcm_convertdiffentity. It lists the conversion difference entity
 * and bcm_beginperioddims as the main entities exported with it.
 */
package kd.fi.bcm.formplugin.model.transfer.core.components.output;

import java.util.Arrays;
import java.util.List;

import kd.fi.bcm.formplugin.model.transfer.core.AbstractModelOutComponent;
import kd.fi.bcm.formplugin.model.transfer.core.TransferComponent;
import kd.fi.bcm.formplugin.model.transfer.core.TransferContext;

@TransferComponent(entityNumber = "bcm_convertdiffentity")

public class ConvertDiffOutComponent extends AbstractModelOutComponent {


    public ConvertDiffOutComponent(TransferContext context) {
        super(context);
    }

    @Override
    public List<String> listRelativeMainEntityNames() {
        return Arrays.asList("bcm_convertdiffentity", "bcm_beginperioddims");
    }
}
