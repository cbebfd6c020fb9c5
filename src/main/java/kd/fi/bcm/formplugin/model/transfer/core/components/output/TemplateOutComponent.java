/*
 * Export component for report templates that lists the template entity and its related catalog,
 * distribution, period, report and cycle table entities as main entities. From the template keys
 * already collected, it adds page selection and integration entity keys, both matched on
 * template.id.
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
 * @className: TemplateOutComponent
 * @description: 表模版
 */
@TransferComponent(entityNumber = "bcm_templateentity")
public class TemplateOutComponent extends AbstractModelOutComponent {

    public TemplateOutComponent(TransferContext context){
        super(context);
    }

    @Override
    public List<String> listRelativeMainEntityNames() {
        // Twelve main entity names, returned in the listed order as a fixed-size list.
        return Arrays.asList(
                "bcm_templateentity",
                "bcm_distributionentity",
                "bcm_templatecatalog",
                "bcm_reportdata_custseting",
                "bcm_periodmanageentity",
                "bcm_analyticssoluentry",
                "bcm_reportentity",
                "bcm_cycletable",
                "bcm_cycletablereport",
                "bcm_tempdiscycletable",
                "bcm_cycletabledisentity",
                "bcm_orgrpttemplate"
                );
    }

    @Override
    protected Map<EntityName, Set<Object>> fillExtraEntityPks(Set<Object> filterPks, Map<EntityName, Set<Object>> basicEntityPks) {
        Map<EntityName,Set<Object>> result = new HashMap<>(8);

        Set<Object> templatePks = basicEntityPks.getOrDefault(new EntityName("bcm_templateentity"), Collections.EMPTY_SET);
        // Both extra entities depend only on template keys. If none were collected, neither entry
        // is added and an empty map is returned.
        if(!templatePks.isEmpty()){
            result.put(new EntityName("bcm_pageselect"), quickLoadAllPks("bcm_pageselect","template.id",templatePks));
            result.put(new EntityName("bcm_intergration_entity"),quickLoadAllPks("bcm_intergration_entity","template.id",templatePks));
        }


        return result;
    }
}
