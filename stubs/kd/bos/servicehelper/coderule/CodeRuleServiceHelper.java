// Stand-in for the host platform: numbers by the entity's numbering rule.
package kd.bos.servicehelper.coderule;

import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.service.ServiceFactory;

public class CodeRuleServiceHelper {

    public static String[] getBatchNumber(String entityNumber, DynamicObject dataEntity, String orgId, int count) {
        return ServiceFactory.getService(ICodeRuleService.class).getBatchNumber(entityNumber, dataEntity, orgId, count);
    }
}
