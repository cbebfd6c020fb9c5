/*
 * Internal transaction component: it lists the share relations, change entries, merge structures
 * and control settings as main entities. It also adds the status rows of bcm_invchangestatus for
 * the current model, which it finds through that entity's modelid field.
 */
package kd.fi.bcm.formplugin.model.transfer.core.components.output;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.fi.bcm.formplugin.model.transfer.core.AbstractModelOutComponent;
import kd.fi.bcm.formplugin.model.transfer.core.EntityName;
import kd.fi.bcm.formplugin.model.transfer.core.TransferComponent;
import kd.fi.bcm.formplugin.model.transfer.core.TransferContext;

/***
 * 内部往来业务组件, 负责内部往来的导入导出工作
 * 
 *
 */
@TransferComponent(entityNumber = "bcm_invsharerela")
public class InvestigateOutComponent extends AbstractModelOutComponent {

    public InvestigateOutComponent(TransferContext context) {
        super(context);
    }

    @Override
    public List<String> listRelativeMainEntityNames() {
        return Arrays.asList("bcm_invsharerela", "bcm_invchangeentry", "bcm_invchangeacct", "bcm_invelimtemplatebase",
                "bcm_invsharerela", "bcm_invrelation", "bcm_mergemethod", "bcm_mergestructinfo", "bcm_offsetctrlconf",
                "bcm_mergestructinfo", "bcm_invtemplatecatalog", "bcm_invchangecaseentity", "bcm_invchangecaseentry",
                "bcm_invcasepagedim", "bcm_ctrlorgsetting", "bcm_dynamicstockratio");
    }

    @Override
    protected Map<EntityName, Set<Object>> fillExtraEntityPks(Set<Object> filterPks,
            Map<EntityName, Set<Object>> basicEntityPks) {
        // Only one extra entry is produced: the model id is wrapped in a one-element HashSet and
        // used as the modelid filter value for bcm_invchangestatus.
        Map<EntityName, Set<Object>> result = new HashMap<>(8);

        // 内部往来状态 根据模型ID过滤
        result.put(new EntityName("bcm_invchangestatus"), quickLoadAllPks("bcm_invchangestatus", "modelid",
                new HashSet<>(Collections.singletonList(this.context.getModelId()))));

        return result;
    }
}
