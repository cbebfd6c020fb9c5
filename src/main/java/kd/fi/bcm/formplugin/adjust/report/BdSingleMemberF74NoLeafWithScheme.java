/*
 * Variant of the no-leaf selector that opens bcm_simemberwische_noleaf and always puts scheme=true
 * into the inherited custom data. The map is created first if it is still null.
 */
package kd.fi.bcm.formplugin.adjust.report;

import java.util.HashMap;
import java.util.Map;

public class BdSingleMemberF74NoLeafWithScheme extends BasedataEditSingleMemberF74NoLeaf {

    @Override
    public String getFormId() {
        return "bcm_simemberwische_noleaf";
    }


    @Override
    public Map<String, Object> getCustomData() {
        if (customData == null) {
            customData = new HashMap<>(16);
        }
        customData.put("scheme", true);
        return customData;
    }
}
