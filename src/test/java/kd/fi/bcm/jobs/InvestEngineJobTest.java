package kd.fi.bcm.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** Investment engines: the shareholding ratio recalculation, the change-case data processing, the structure table. */
public class InvestEngineJobTest {
    private final InvestJobTest invest = new InvestJobTest();
    private final JobHost host = invest.host;

    @After
    public void restore() {
        invest.restore();
    }

    /**
     * The relation search's recalculation (InvRelationSearchPlugin -> bcm_recalculateform -> InvCalculateShareRelaService) on
     * P01 holding 60 % of C01 from 2026-01-01 (saved on C01's shareholding page): refused while the period of its organisations
     * is not open; then the direct ratio is kept where the page reads it (bcm_invrelation, entryentity1) and the
     * January change as a dynamic ratio. Stored as no form here makes them: the model's relation types (the relation
     * search settings save only presets that no form makes), P01's holding company and the opened data period.
     */
    @Test
    public void relationSearchRecalculatesTheShareRatios() {
        long modelId = invest.addShareholding();
        for (String number : new String[] { "1", "2", "3" }) {
            kd.bos.dataentity.entity.DynamicObject type = kd.bos.servicehelper.BusinessDataServiceHelper.newDynamicObject("bcm_invrelatype");
            type.set("model", modelId);
            type.set("number", number);
            type.set("name", number);
            type.set("status", "1");
            type.set("categorized", "1");
            kd.bos.servicehelper.operation.SaveServiceHelper.save(new kd.bos.dataentity.entity.DynamicObject[] { type });
        }
        kd.bos.dataentity.entity.DynamicObject parent = kd.bos.servicehelper.BusinessDataServiceHelper.loadSingle(member(modelId, "bcm_entitymembertree", "P01"), "bcm_entitymembertree");
        parent.set("ctrlorg", parent.getLong("id"));
        kd.bos.servicehelper.operation.SaveServiceHelper.save(new kd.bos.dataentity.entity.DynamicObject[] { parent });
        host.run("use bcm_apphome", "open bcm_invrelation_search KEY_MODEL_ID=\"" + modelId + "\"",
                "set scenario " + member(modelId, "bcm_scenemembertree", "Scenario"), "set year " + member(modelId, "bcm_fymembertree", "FY2026"),
                "set period " + member(modelId, "bcm_periodmembertree", "M_M01"), "node tree_org " + member(modelId, "bcm_entitymembertree", "P01"),
                "item toolbarap btn_recalculate", "print", "set staticstock true", "set dynamicstock true", "set caltype \"0\"", "set calcrange \"0\"", "click btn_ok", "use bcm_invrelation_search");
        assertTrue(host.printed(), host.printed().contains("[tip] 没有可重算的组织（无权限或期间未开启）。"));
        for (String org : new String[] { "P01", "C01" }) {
            kd.bos.dataentity.entity.DynamicObject open = kd.bos.servicehelper.BusinessDataServiceHelper.newDynamicObject("bcm_periodmanageentity");
            open.set("model", modelId);
            open.set("scenario", member(modelId, "bcm_scenemembertree", "Scenario"));
            open.set("year", member(modelId, "bcm_fymembertree", "FY2026"));
            open.set("period", member(modelId, "bcm_periodmembertree", "M_M01"));
            open.set("orgnumber", org);
            open.set("datastatus", "A");
            kd.bos.servicehelper.operation.SaveServiceHelper.save(new kd.bos.dataentity.entity.DynamicObject[] { open });
        }
        host.run("item toolbarap btn_recalculate", "set staticstock true", "set dynamicstock true", "set caltype \"0\"", "set calcrange \"0\"", "click btn_ok", "use bcm_invrelation_search");
        assertTrue(host.printed(), host.printed().contains("[success] P01：静态股比1条，动态股比1条。"));
        kd.bos.dataentity.entity.DynamicObject direct = host.current().getModel().getEntryEntity("entryentity1").get(0);
        assertEquals("60 40", direct.getBigDecimal("confirmscale1").stripTrailingZeros().toPlainString() + " "
                + direct.getBigDecimal("minconfirmscale1").stripTrailingZeros().toPlainString());
        kd.bos.dataentity.entity.DynamicObject dynamic = QueryServiceHelper.queryOne("bcm_dynamicstockratio", "openscale,sharescale,merge", new QFilter[0]);
        assertEquals(0, new java.math.BigDecimal("60").compareTo(dynamic.getBigDecimal("sharescale")));
        assertEquals(member(modelId, "bcm_entitymembertree", "P01"), dynamic.getLong("merge"));
    }

    private static long member(long modelId, String entity, String number) {
        return QueryServiceHelper.queryOne(entity, "id", new QFilter[] { new QFilter("model", "=", modelId), new QFilter("number", "=", number) }).getLong("id");
    }
}
