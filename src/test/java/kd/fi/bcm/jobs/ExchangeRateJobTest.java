package kd.fi.bcm.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.AbstractFormView;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;

/** Exchange rates: the rate maintenance (bcm_exchangerate_maintain, ExchangeRateMaintainPlugin). */
public class ExchangeRateJobTest {
    private final JobHost host = new JobHost().signIn();

    @After
    public void restore() {
        host.restore();
    }

    /**
     * A rate plan added from the maintenance (bcm_exchangerateplan_edit), a rate row added to its table and saved: the
     * rate is stored (bcm_exchagerate) and written to the cube as the plan's closing rate from USD to CNY; while the
     * plan's data period is not open the table refuses to add a row. The rate plans' root RateEntity is the new model's.
     */
    @Test
    public void aRateIsAddedToAPlansTableAndSaved() {
        long modelId = host.newModel();
        long scenarioId = newMember(modelId, "bcm_scenemembertree", "Scenario", "MRPT");
        long periodId = newMember(modelId, "bcm_periodmembertree", "Period", "M_M01");
        long yearId = member(modelId, "bcm_fymembertree", "FY2026");
        long usd = newMember(modelId, "bcm_currencymembertree", "Currency", "USD");
        long cny = newMember(modelId, "bcm_currencymembertree", "Currency", "CNY");
        AbstractFormView page = host.run("open bcm_exchangerate_maintain KEY_MODEL_ID=\"" + modelId + "\"", "click btnadd",
                "set number RP01", "set name Plan1", "op save", "close", "f7 scenario " + scenarioId, "f7 year " + yearId,
                "f7 period " + periodId, "item toolbarap_entryentity bar_addrow");
        assertTrue(host.printed(), page.getMessages().toString().contains("当前组织数据期间已关闭或未开启"));
        assertEquals(0, page.getModel().getEntryRowCount("entryentity"));
        // the plug-in's own single-member picker of leaf members serves the scenario, year and period
        assertTrue(page.getControl("period") instanceof kd.fi.bcm.formplugin.exchangeRate.BasedataEditSingleMemberF7Ext);

        // the plan's data period opened (the period management is the adjustment part's page)
        DynamicObject open = BusinessDataServiceHelper.newDynamicObject("bcm_periodmanageentity");
        open.set("model", modelId);
        open.set("scenario", scenarioId);
        open.set("year", yearId);
        open.set("period", periodId);
        open.set("orgnumber", "RP01");
        open.set("datastatus", "A");
        SaveServiceHelper.save(new DynamicObject[] { open });
        host.run("item toolbarap_entryentity bar_addrow", "set source " + usd + " 0", "set target " + cny + " 0", "set periodend 7.0 0",
                "set average 6.9 0", "set userdefine 0.0 0", "set precision 4 0", "item toolbarap save");
        assertTrue(host.printed(), page.getMessages().contains("[success] 保存成功，已重新计算三角汇率。"));
        DynamicObject rate = QueryServiceHelper.queryOne("bcm_exchagerate", "entity.number,source.number,target.number,periodend",
                new QFilter("scene", "=", scenarioId).toArray());
        assertEquals("RP01 USD CNY 7", rate.getString("entity.number") + " " + rate.getString("source.number") + " "
                + rate.getString("target.number") + " " + rate.getBigDecimal("periodend").stripTrailingZeros().toPlainString());
        SelectCommandInfo select = new SelectCommandInfo();
        select.addDims("Entity", "Account", "Currency", "InternalCompany");
        select.addFilter("Account", new String[] { "ClosingRate" });
        select.addMeasures("FMONEY");
        assertEquals("{RP01|ClosingRate|USD|CNY=7}", OlapServiceHelper.queryData(select, "M001").toString());

        // a rate formula set on the formula page (bcm_rateformulasetting, ExchangeRateFormulaPlugin) and calculated:
        // the average rate becomes the closing rate less 1 %; a formula reading a rate not kept is told
        long average = newMember(modelId, "bcm_accountmembertree", "Account", "AverageRate");
        host.run("item toolbarap btn_configformula", "newrow rateformulaentry", "set account " + average + " 0",
                "set formula CVT(\"exchange@ClosingRate\")*0.99 0", "set formulatext x 0", "set status 1 0", "click btnok", "use bcm_exchangerate_maintain",
                "item toolbarap btn_calculateformula");
        DynamicObject calculated = QueryServiceHelper.queryOne("bcm_exchagerate", "average", new QFilter("scene", "=", scenarioId).toArray());
        assertEquals("6.93", calculated.getBigDecimal("average").stripTrailingZeros().toPlainString());
        assertTrue(host.printed(), page.getMessages().contains("[success] 汇率公式计算已完成。"));
        host.run("item toolbarap btn_configformula", "set formula CVT(\"preexchange@preClosingRate\") 0", "click btnok", "use bcm_exchangerate_maintain",
                "item toolbarap btn_calculateformula");
        assertEquals("6.93", QueryServiceHelper.queryOne("bcm_exchagerate", "average", new QFilter("scene", "=", scenarioId).toArray())
                .getBigDecimal("average").stripTrailingZeros().toPlainString());
        java.util.List<kd.bos.log.api.AppLogInfo> logs = ((kd.bos.log.api.LocalLogService) kd.bos.service.ServiceFactory
                .getService(kd.bos.log.api.ILogService.class)).getEntries();
        assertTrue(logs.get(logs.size() - 1).getOpDescription().contains("USD -> CNY: 没有preexchange@preClosingRate的汇率"));
    }

    /** The scenario picked on the rate picker page (bcm_singlemember_rate) that the maintenance's scenario field opens. */
    @Test
    public void aScenarioIsPickedOnTheRatePicker() {
        long modelId = host.newModel();
        long scenarioId = newMember(modelId, "bcm_scenemembertree", "Scenario", "MRPT");
        AbstractFormView page = host.run("open bcm_exchangerate_maintain KEY_MODEL_ID=\"" + modelId + "\"", "click btnadd",
                "set number RP01", "set name Plan1", "op save", "close");
        AbstractFormView picker = host.run("f7 scenario");
        assertEquals("bcm_singlemember_rate", picker.getFormId());
        java.util.List<String> numbers = new java.util.ArrayList<>();
        picker.getModel().getEntryEntity("treeentryentity").forEach(r -> numbers.add(r.getString("number")));
        host.run("row treeentryentity " + numbers.indexOf("MRPT"), "click btnok");
        assertTrue(host.printed(), picker.isClosed());
        assertEquals(scenarioId, ((DynamicObject) page.getModel().getValue("scenario")).getLong("id"));
    }

    private static long newMember(long modelId, String entity, String root, String number) {
        DynamicObject member = BusinessDataServiceHelper.newDynamicObject(entity);
        member.set("model", modelId);
        member.set("number", number);
        member.set("name", number);
        member.set("parent", member(modelId, entity, root));
        member.set("dimension", QueryServiceHelper.queryOne("bcm_dimension", "id", new QFilter[] { new QFilter("model", "=", modelId),
                new QFilter("number", "=", root) }).getLong("id"));
        member.set("longnumber", root + "!" + number);
        member.set("isleaf", true);
        member.set("level", 2);
        SaveServiceHelper.save(new DynamicObject[] { member });
        return member.getLong("id");
    }

    private static long member(long modelId, String entity, String number) {
        return QueryServiceHelper.queryOne(entity, "id", new QFilter[] { new QFilter("model", "=", modelId), new QFilter("number", "=", number) }).getLong("id");
    }
}
