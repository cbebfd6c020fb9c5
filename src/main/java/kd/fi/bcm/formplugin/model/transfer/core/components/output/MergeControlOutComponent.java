/*
 * Merge control component: it exports merge control statuses, entity controls and flow tasks. It
 * also adds the flow tasks whose bizid matches a merge control status key already collected in
 * basicEntityPks.
 */
package kd.fi.bcm.formplugin.model.transfer.core.components.output;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.fi.bcm.formplugin.model.transfer.core.AbstractModelOutComponent;
import kd.fi.bcm.formplugin.model.transfer.core.EntityName;
import kd.fi.bcm.formplugin.model.transfer.core.TransferComponent;
import kd.fi.bcm.formplugin.model.transfer.core.TransferContext;

@TransferComponent(entityNumber = "bcm_mergecontrolstatus")
public class MergeControlOutComponent extends AbstractModelOutComponent {

    public MergeControlOutComponent(TransferContext context) {
        super(context);
    }

    @Override
    public List<String> listRelativeMainEntityNames() {
        return Arrays.asList("bcm_mergecontrolstatus", "bcm_mergeentitycontrol", "bcm_flowtask");
    }

    @Override
    protected Map<EntityName, Set<Object>> fillExtraEntityPks(Set<Object> filterPks,
            Map<EntityName, Set<Object>> basicEntityPks) {
        Map<EntityName, Set<Object>> result = new HashMap<>(8);

        // 加载合并控制关联的流程任务
        Set<Object> mergecontrolPks =
                basicEntityPks.getOrDefault(new EntityName("bcm_mergecontrolstatus"), new HashSet<>());

        // Without any merge control status keys, the flow task query is skipped and the result
        // stays empty.
        if (!mergecontrolPks.isEmpty()) {
            Set<Object> entityCtrlPks = quickLoadAllPks("bcm_flowtask", "bizid", mergecontrolPks);
            result.put(new EntityName("bcm_flowtask"), entityCtrlPks);
        }

        return result;
    }
}
