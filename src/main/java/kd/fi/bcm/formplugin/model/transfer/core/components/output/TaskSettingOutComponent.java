/*
 * Export component for task settings, marked non-optional in its annotation, that lists task
 * catalogs and task configs as main entities. Its extra-key step loads the keys of task parameters
 * whose taskcatalog.id is among the catalog keys already collected.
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

/**
 * @className: TaskSettingOutComponent
 * @description: 任务配置
 */
@TransferComponent(entityNumber = "bcm_taskconfig",isOptional = false)
public class TaskSettingOutComponent extends AbstractModelOutComponent {

    public TaskSettingOutComponent(TransferContext context) {
        super(context);
    }

    @Override
    public List<String> listRelativeMainEntityNames() {

        return Arrays.asList(
                "bcm_taskcatalog",
                "bcm_taskconfig"
        );
    }

    @Override
    protected Map<EntityName, Set<Object>> fillExtraEntityPks(Set<Object> filterPks, Map<EntityName, Set<Object>> basicEntityPks) {
        Map<EntityName,Set<Object>> result = new HashMap<>(8);

        // A missing catalog entry is treated like an empty set through getOrDefault.
        Set<Object> catalogPks = basicEntityPks.getOrDefault(new EntityName("bcm_taskcatalog"), Collections.EMPTY_SET);

        // With no catalog keys the map comes back empty, and this step exports no task parameters.
        if(!catalogPks.isEmpty()){
            Set<Object> taskParamPks =  quickLoadAllPks("bcm_taskparam", "taskcatalog.id", catalogPks);
            result.put(new EntityName("bcm_taskparam"),taskParamPks);
        }

        return result;
    }
}
