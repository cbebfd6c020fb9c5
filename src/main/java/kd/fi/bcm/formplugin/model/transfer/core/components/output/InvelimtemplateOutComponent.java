/*
 * Inter-company elimination template component: it lists the templates, their sheet entities,
 * adjustment settings and assignment records as main entities, with no extra key loading.
 */
package kd.fi.bcm.formplugin.model.transfer.core.components.output;

import java.util.Arrays;
import java.util.List;

import kd.fi.bcm.formplugin.model.transfer.core.AbstractModelOutComponent;
import kd.fi.bcm.formplugin.model.transfer.core.TransferComponent;
import kd.fi.bcm.formplugin.model.transfer.core.TransferContext;

/***
 * 内部交易方案
 *
 */
@TransferComponent(entityNumber = "bcm_invelimtemplate")
public class InvelimtemplateOutComponent extends AbstractModelOutComponent {

    public InvelimtemplateOutComponent(TransferContext context) {
        super(context);
    }

    @Override
    public List<String> listRelativeMainEntityNames() {
        return Arrays.asList("bcm_invelimtemplate", "bcm_invlimsheetentity", "bcm_adjsetting", "bcm_templateassignrecord", "bcm_invelimtplassign");
    }
}
