// Stand-in for the host platform: gives out entity numbers by the entity's numbering rule.
package kd.bos.coderule.api;

import kd.bos.dataentity.entity.DynamicObject;

public interface ICodeRuleService {
    CodeRuleInfo getCodeRule(String entityNumber, DynamicObject dataEntity, String orgId);

    String getNumber(String entityNumber, DynamicObject dataEntity, String orgId);

    /** The same, with the org given as any value (its text). */
    default String getNumber(String entityNumber, DynamicObject dataEntity, Object orgId) {
        return getNumber(entityNumber, dataEntity, orgId == null ? null : orgId.toString());
    }

    String[] getBatchNumber(String entityNumber, DynamicObject dataEntity, String orgId, int count);

    String readNumber(String entityNumber, DynamicObject dataEntity, String orgId);

    boolean recycleNumber(CodeRuleInfo rule, DynamicObject dataEntity, String number);

    void recycleBatchNumber(String entityNumber, DynamicObject[] dataEntities, String orgId, String[] numbers);
}
