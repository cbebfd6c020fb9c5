package kd.fi.bcm.business.invest.sheet;

import java.util.LinkedHashSet;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** Which templates are assigned to an organisation (assignment rows hold the org's base member). */
public class InvTemplateDistributionService {

    /** The numbers (billno) of the templates assigned, in the assignment entity, to the organisation (by its base member). */
    public static Set<String> queryTemplateByEntityId(Long model, Long orgId, String entityName) {
        Set<String> numbers = new LinkedHashSet<>();
        if (orgId == null) {
            return numbers;
        }
        DynamicObject org = QueryServiceHelper.queryOne("bcm_entitymembertree", "id,copyfrom.id",
                new QFilter[]{new QFilter("id", "=", orgId)});
        long baseId = org == null || org.getLong("copyfrom.id") == 0L ? orgId : org.getLong("copyfrom.id");
        for (DynamicObject row : QueryServiceHelper.query(entityName, "template.billno",
                new QFilter[]{new QFilter("model", "=", model), new QFilter("entity", "=", baseId)})) {
            numbers.add(row.getString("template.billno"));
        }
        return numbers;
    }
}
