/*
 * Single-member selector that reuses BasedataEditSingleMemberF7 but opens the
 * bcm_singlemember_noleaf form.
 */
package kd.fi.bcm.formplugin.adjust.report;

import kd.fi.bcm.formplugin.database.BasedataEditSingleMemberF7;

public class BasedataEditSingleMemberF74NoLeaf extends BasedataEditSingleMemberF7 {
	public String getFormId() {
		return "bcm_singlemember_noleaf";
	}
}
