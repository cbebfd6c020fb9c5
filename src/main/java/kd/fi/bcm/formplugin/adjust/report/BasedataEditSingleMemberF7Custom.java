/*
 * Single-member selector that reuses BasedataEditSingleMemberF7 but opens the
 * bcm_singlemember_custom form.
 */
package kd.fi.bcm.formplugin.adjust.report;

import kd.fi.bcm.formplugin.database.BasedataEditSingleMemberF7;

public class BasedataEditSingleMemberF7Custom extends BasedataEditSingleMemberF7 {

    @Override
    public String getFormId() {
        return "bcm_singlemember_custom";
    }
}
