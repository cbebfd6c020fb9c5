/*
 * Export component registered for bcm_analysishelper. It names two main entities to export with
 * it: the analysis helper and its catalog.
 */
package kd.fi.bcm.formplugin.model.transfer.core.components.output;

import java.util.Arrays;
import java.util.List;

import kd.fi.bcm.formplugin.model.transfer.core.AbstractModelOutComponent;
import kd.fi.bcm.formplugin.model.transfer.core.TransferComponent;
import kd.fi.bcm.formplugin.model.transfer.core.TransferContext;

@TransferComponent(entityNumber = "bcm_analysishelper")
public class AnalysisHelperOutComponent extends AbstractModelOutComponent {


    public AnalysisHelperOutComponent(TransferContext context) {
        super(context);
    }

    @Override
    public List<String> listRelativeMainEntityNames() {
        return Arrays.asList("bcm_analysishelper","bcm_anaysiscatalog");
    }
}
