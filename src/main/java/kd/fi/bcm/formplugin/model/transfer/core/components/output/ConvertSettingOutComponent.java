/*
 * Export component registered for bcm_convert_setting. It lists six conversion related entities as
 * main entities. It then adds bcm_convertpath keys tied to the exported conversion schemes through
 * convertscheme.id.
 */
package kd.fi.bcm.formplugin.model.transfer.core.components.output;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.fi.bcm.formplugin.model.transfer.core.AbstractModelOutComponent;
import kd.fi.bcm.formplugin.model.transfer.core.EntityName;
import kd.fi.bcm.formplugin.model.transfer.core.TransferComponent;
import kd.fi.bcm.formplugin.model.transfer.core.TransferContext;

@TransferComponent(entityNumber = "bcm_convert_setting")
public class ConvertSettingOutComponent extends AbstractModelOutComponent {


    public ConvertSettingOutComponent(TransferContext context) {
        super(context);
    }

    @Override
    public List<String> listRelativeMainEntityNames() {
        return Arrays.asList("bcm_basecvtformula", "bcm_convertscheme", "bcm_convertstatus", "bcm_exchagerate", "bcm_specialrate", "bcm_userdefcvtformula");
    }

    @Override
    protected Map<EntityName, Set<Object>> fillExtraEntityPks(Set<Object> filterPks, Map<EntityName, Set<Object>> basicEntityPks) {
        Map<EntityName, Set<Object>> result = new HashMap<>(8);
        // A missing scheme entry gives an empty set, so the result stays empty and no path keys
        // are added.
        Set<Object> schemePks = basicEntityPks.getOrDefault(new EntityName("bcm_convertscheme"), Collections.EMPTY_SET);
        if (!schemePks.isEmpty()) {
            final EntityName entityName = new EntityName("bcm_convertpath");
            // quickLoadAllPks is asked for bcm_convertpath keys, filtered on convertscheme.id
            // against the scheme keys.
            Set<Object> leftPks = quickLoadAllPks("bcm_convertpath", "convertscheme.id", schemePks);
            result.put(entityName, leftPks);
        }
        return result;
    }
}
