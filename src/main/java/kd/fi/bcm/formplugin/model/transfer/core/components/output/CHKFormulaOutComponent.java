/*
 * Export component registered for bcm_chkformulasetting. It lists check formula, display and note
 * entities as main entities. It then adds the allocate-check records linked through chksetting.id
 * to the check formula settings already collected.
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

@TransferComponent(entityNumber = "bcm_chkformulasetting")
public class CHKFormulaOutComponent extends AbstractModelOutComponent {

    public CHKFormulaOutComponent(TransferContext context) {
        super(context);
    }

    @Override
    public List<String> listRelativeMainEntityNames() {
        return Arrays.asList("bcm_chkformulasetting", "bcm_chkdisplaysetting", "bcm_chknoteinfo");
    }

    /**
     * 按照关联关系，补充关联实体的数据PKS
     *
     * @param filterPks         指定的过滤数据
     * @param basicEntityPks 主要实体的数据PKS
     * @return Map<EntityName, Set < Object>>
     */
    @Override
    protected Map<EntityName, Set<Object>> fillExtraEntityPks(Set<Object> filterPks, Map<EntityName, Set<Object>> basicEntityPks) {
        Map<EntityName, Set<Object>> result = new HashMap<>(8);
        // If the basic keys hold no entry for bcm_chkformulasetting, an empty set is used, which
        // skips the lookup below.
        Set<Object> chkPks = basicEntityPks.getOrDefault(new EntityName("bcm_chkformulasetting"), Collections.EMPTY_SET);
        if (!chkPks.isEmpty()) {
            final EntityName entityName = new EntityName("bcm_allocatechkentity");
            // quickLoadAllPks is asked for bcm_allocatechkentity keys, filtered on chksetting.id
            // against the check setting keys.
            Set<Object> rulePks = quickLoadAllPks("bcm_allocatechkentity", "chksetting.id", chkPks);
            result.put(entityName, rulePks);
        }
        return result;
    }
}
