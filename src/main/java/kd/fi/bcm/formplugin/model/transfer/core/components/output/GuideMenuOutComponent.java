/*
 * Guide menu component: besides the guide menus it exports their permission settings. The menu
 * keys come from basicEntityPks, and they are passed as the values for the id field of
 * bcm_guidemenuperm.
 */
package kd.fi.bcm.formplugin.model.transfer.core.components.output;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.fi.bcm.formplugin.model.transfer.core.AbstractModelOutComponent;
import kd.fi.bcm.formplugin.model.transfer.core.EntityName;
import kd.fi.bcm.formplugin.model.transfer.core.TransferComponent;
import kd.fi.bcm.formplugin.model.transfer.core.TransferContext;

/***
 * 引导菜单业务组件, 负责引导菜单的导入导出工作
 * 
 *
 */
@TransferComponent(entityNumber = "bcm_guidemenu", isOptional = false)
public class GuideMenuOutComponent extends AbstractModelOutComponent {

    public GuideMenuOutComponent(TransferContext context) {
        super(context);
    }

    @Override
    public List<String> listRelativeMainEntityNames() {
        return Collections.singletonList("bcm_guidemenu");
    }

    @Override
    protected Map<EntityName, Set<Object>> fillExtraEntityPks(Set<Object> filterPks,
            Map<EntityName, Set<Object>> basicEntityPks) {
        Map<EntityName, Set<Object>> result = new HashMap<>(8);

        // 根据引导菜单导出菜单权限设置

        Set<Object> menuIds = basicEntityPks.getOrDefault(new EntityName("bcm_guidemenu"), Collections.emptySet());
        // When no guide menu keys were collected, no permission entry is added at all.
        if (!menuIds.isEmpty()) {
            Set<Object> perms = quickLoadAllPks("bcm_guidemenuperm", "id", menuIds);
            result.put(new EntityName("bcm_guidemenuperm"), perms);
        }
        return result;
    }
}
