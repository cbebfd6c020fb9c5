package kd.fi.bcm.business.invest.componet;

import java.util.List;
import kd.bos.form.IFormView;


public class OrgF7Com {

    public Object addModelFilter(String text) {
        // PENDING formplugin/invest/InvRelationSearchPlugin.java:276
        return null;
    }

    public OrgF7Com(IFormView view, List<String> otherRltInvStedCompany) {
        // PENDING ctor formplugin/invest/InvRelationSearchPlugin.java:2166
    }

}
