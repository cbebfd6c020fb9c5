/*
 * Export component registered for bcm_checktmpl. It lists the check template, its catalog and
 * assignment entries, and the check record link and summary entities as its main entities.
 */
package kd.fi.bcm.formplugin.model.transfer.core.components.output;

import java.util.Arrays;
import java.util.List;

import kd.fi.bcm.formplugin.model.transfer.core.AbstractModelOutComponent;
import kd.fi.bcm.formplugin.model.transfer.core.TransferComponent;
import kd.fi.bcm.formplugin.model.transfer.core.TransferContext;

@TransferComponent(entityNumber = "bcm_checktmpl")
public class CheckrecordOutComponent extends AbstractModelOutComponent {

    public CheckrecordOutComponent(TransferContext context) {
        super(context);
    }

    @Override
    public List<String> listRelativeMainEntityNames() {
        return Arrays.asList("bcm_checktmplcatalog","bcm_checktmplassignentry", "bcm_checktmpl", "bcm_checkrecord_link", "bcm_checkrecordsum");
    }
}
