/*
 * Exchange rate component: it names its rate entities and adds the keys of the bcm_rateplanscenes
 * rows whose scene.id belongs to a scene member of the current model.
 */
package kd.fi.bcm.formplugin.model.transfer.core.components.output;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.formplugin.model.transfer.core.AbstractModelOutComponent;
import kd.fi.bcm.formplugin.model.transfer.core.EntityName;
import kd.fi.bcm.formplugin.model.transfer.core.TransferComponent;
import kd.fi.bcm.formplugin.model.transfer.core.TransferContext;

/***
 * 汇率业务组件
 *
 */
@TransferComponent(entityNumber = "bcm_exchagerate")
public class ExchangeOutComponent extends AbstractModelOutComponent {

    public ExchangeOutComponent(TransferContext context) {
        super(context);
    }

    @Override
    public List<String> listRelativeMainEntityNames() {
        return Arrays.asList("bcm_exchagerate", "bcm_specialrate", "bcm_trianglebaseinfo", "bcm_rateplanscenes");
    }

    @Override
    protected Map<EntityName, Set<Object>> fillExtraEntityPks(Set<Object> filterPks,
            Map<EntityName, Set<Object>> basicEntityPks) {
        Map<EntityName, Set<Object>> result = new HashMap<>(8);
        // 加载跟模型关联的多汇率设置
        DynamicObjectCollection sceneDys = QueryServiceHelper.query("bcm_scenemembertree", "id", new QFilter("model.id", "=", this.context.getModelId()).toArray());
        // If the model has no scene members, no bcm_rateplanscenes entry is added to the result.
        if (sceneDys.size() > 0) {
            // The scene ids are taken with get("id") as raw objects and passed as the values for
            // the scene.id filter.
            Set<Object> scenePks = sceneDys.stream().map(x -> x.get("id")).collect(Collectors.toSet());
            result.put(new EntityName("bcm_rateplanscenes"), quickLoadAllPks("bcm_rateplanscenes", "scene.id", scenePks));
        }
        return result;
    }

}
