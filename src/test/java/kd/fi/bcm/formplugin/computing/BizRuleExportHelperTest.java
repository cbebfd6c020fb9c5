/*
 * Builds unsaved bcm_bizrule_logic objects and checks how BizRuleExportHelper.getRuleInfoBean
 * copies them into a BizRuleConfigImportAndExport bean. Plain fields are copied or mapped to
 * words. The condition string is split into ConfigCondition entries, and the scope string into
 * include and except lists.
 */
package kd.fi.bcm.formplugin.computing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BizRuleExportHelperTest {

    /**
     * Every property but the condition and the scope is fixed, so each test varies only those two
     * strings.
     */
    private static DynamicObject logic(String condition, String scope) {
        DynamicObject d = BusinessDataServiceHelper.newDynamicObject("bcm_bizrule_logic");
        d.set("logic_number", "L01");
        d.set("logic_name", "first branch");
        d.set("logic_log", "1");
        d.set("logic_condition", condition);
        d.set("logic_scope", scope);
        d.set("logic_expression", "A=B");
        d.set("copysource", "L00");
        d.set("logic_type", "2");
        return d;
    }

    // ---- getRuleInfoBean: the plain properties of a rule branch

    @Test
    public void plainPropertiesAreCarriedOver() {
        // Null condition and scope give empty lists, not null.
        BizRuleConfigImportAndExport bean = BizRuleExportHelper.getRuleInfoBean(logic(null, null));
        assertEquals("L01", bean.getLogicCode());
        assertEquals("first branch", bean.getLogicName());
        // The stored log "1" is exported as "all", and the logic type "2" as "elseif".
        assertEquals("all", bean.getLogTag());
        assertEquals("elseif", bean.getLogicType());
        assertEquals("A=B", bean.getExps());
        assertEquals("L00", bean.getCopySource());
        assertTrue(bean.getCondition().isEmpty());
        assertTrue(bean.getInclude().isEmpty());
    }

    // ---- conditions: an optional link symbol shifts the fields by one

    @Test
    public void conditionsWithAndWithoutLinkSymbol() {
        // Conditions are split on ";" and fields on "|". The first condition has five fields:
        // member tree, type, method, member and prior. The second starts with an extra link field
        // "2", so its other fields move one place right.
        BizRuleConfigImportAndExport bean = BizRuleExportHelper.getRuleInfoBean(logic(
                "bcm_accountmembertree|member|1|A01|1;2|bcm_entitymembertree|member|3|E1,E2|2", null));
        BizRuleConfigImportAndExport.ConfigCondition first = bean.getCondition().get(0);
        // The first condition has no link, so its connector is empty.
        assertEquals("", first.getConn());
        // The member tree is exported as a word: bcm_accountmembertree as "Account" and
        // bcm_entitymembertree as "Entity".
        assertEquals("Account", first.getDim());
        assertEquals("member", first.getType());
        // Method "1" becomes "=", and its single member A01 fills value while values stays empty.
        assertEquals("=", first.getMethod());
        assertEquals("A01", first.getValue());
        assertEquals("", first.getValues());
        assertEquals("1", first.getPrior());

        BizRuleConfigImportAndExport.ConfigCondition second = bean.getCondition().get(1);
        assertEquals("or", second.getConn());
        assertEquals("Entity", second.getDim());
        // Method "3" becomes "not in", and the member list E1,E2 goes to values, with value left
        // empty.
        assertEquals("not in", second.getMethod());
        assertEquals("", second.getValue());
        assertEquals("E1,E2", second.getValues());
        assertEquals("2", second.getPrior());
    }

    // ---- scope: one segment feeds both the include and the except list

    @Test
    public void scopeSegmentsGiveIncludedAndExceptedMembers() {
        // Each ";" segment reads tree|included|excepted, so two segments give two include entries
        // and two except entries.
        BizRuleConfigImportAndExport bean = BizRuleExportHelper.getRuleInfoBean(logic(null,
                "bcm_accountmembertree|A1,A2|A3;bcm_entitymembertree|E1|E9,E8"));
        assertEquals(2, bean.getInclude().size());
        assertEquals(2, bean.getExcept().size());
        // The scope keeps the tree name as it is, unlike conditions, which map it to a word.
        assertEquals("bcm_accountmembertree", bean.getInclude().get(0).getDim());
        assertEquals("A1,A2", bean.getInclude().get(0).getMember());
        assertEquals("A3", bean.getExcept().get(0).getMember());
        assertEquals("bcm_entitymembertree", bean.getExcept().get(1).getDim());
        assertEquals("E9,E8", bean.getExcept().get(1).getMember());
    }
}
