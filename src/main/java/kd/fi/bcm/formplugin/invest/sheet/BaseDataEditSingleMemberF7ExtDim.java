/*
 * Single-member F7 editor that keeps the base editor's behaviour but opens the
 * "bcm_singlemember_extend" form.
 */
package kd.fi.bcm.formplugin.invest.sheet;

import kd.fi.bcm.formplugin.database.BasedataEditSingleMemberF7;

public class BaseDataEditSingleMemberF7ExtDim extends BasedataEditSingleMemberF7 {

    @Override
    public String getFormId() {
        return  "bcm_singlemember_extend";
    }

}
