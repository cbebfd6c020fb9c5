package kd.fi.bcm.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.adjust.model.AdjustModel;
import kd.fi.bcm.common.util.ObjectSerialUtil;

/**
 * The adjustment entry page (bcm_adjustoffset_entry, RptAdjustOffsetPlugin) opened behind the licence
 * check as the licensed entry list opens it (the stored adjustment serialised into adjust_model, the
 * list's scenario, year and period): its flow buttons change the stored adjustment.
 */
public class AdjustEntryJobTest {
    private final JobHost host = new JobHost().signIn();
    private DynamicObject adjust;

    @Before
    public void storedAdjustment() {
        long modelId = host.newModel();
        QFilter ofModel = new QFilter("model", "=", modelId);
        adjust = BusinessDataServiceHelper.newDynamicObject("bcm_rptadjust");
        adjust.set("model", modelId);
        adjust.set("scenario", QueryServiceHelper.queryOne("bcm_scenemembertree", "id", ofModel.toArray()).getLong("id"));
        adjust.set("year", QueryServiceHelper.queryOne("bcm_fymembertree", "id", new QFilter[] {ofModel, new QFilter("number", "=", "FY2026")}).getLong("id"));
        adjust.set("period", QueryServiceHelper.queryOne("bcm_periodmembertree", "id", new QFilter[] {ofModel, new QFilter("number", "=", "Period")}).getLong("id"));
        adjust.set("entity", QueryServiceHelper.queryOne("bcm_entitymembertree", "id", new QFilter[] {ofModel, new QFilter("number", "=", "Entity")}).getLong("id"));
        adjust.set("number", "ADJ-001");
        adjust.set("name", "Lower level");
        adjust.set("process", "ADJ");
        adjust.set("entrysource", "1");
        adjust.set("bussnesstype", "ADJUSTSUBLEVEL");
        adjust.set("balancetype", "1");
        adjust.set("journaltype", "1");
        adjust.set("status", "C");
        SaveServiceHelper.save(new DynamicObject[] {adjust});
    }

    @After
    public void restore() {
        host.restore();
    }

    private IFormView openEntry() {
        AdjustModel am = new AdjustModel();
        am.loadDynaObj2Model(BusinessDataServiceHelper.loadSingle(adjust.getPkValue(), "bcm_rptadjust"));
        FormShowParameter param = new FormShowParameter();
        param.setFormId("bcm_adjustoffset_entry");
        param.setCustomParam("KEY_MODEL_ID", String.valueOf(adjust.getLong("model")));
        param.setCustomParam("KEY_SCENARIO_ID", am.getScenarioId());
        param.setCustomParam("opentype", "adjust");
        param.setCustomParam("model", adjust.getLong("model"));
        param.setCustomParam("process", "ADJ");
        param.setCustomParam("inputMode", "summoney");
        param.setCustomParam("op_scene", am.getScenarioId());
        param.setCustomParam("op_year", am.getYearId());
        param.setCustomParam("op_period", am.getPeriodId());
        param.setStatus(kd.bos.bill.OperationStatus.EDIT);
        param.setCustomParam("cslscheme", 0L);
        param.setCustomParam("adjust_model", ObjectSerialUtil.toByteSerialized(am));
        host.current().showForm(param);
        return host.run("use bcm_adjustoffset_entry", "print");
    }

    /** A submitted adjustment is audited from its entry page: the stored status becomes audited, with its reviewer. */
    @Test
    public void auditOnTheEntryPageAuditsTheStoredAdjustment() {
        IFormView page = openEntry();
        assertEquals(host.printed(), "bcm_adjustoffset_entry", page.getFormShowParameter().getFormId());
        host.run("item toolbarap btn_audit");
        assertTrue(host.printed(), ((kd.bos.form.AbstractFormView) page).getMessages().toString().contains("已审核成功。"));
        assertEquals("a submitted adjustment is not edited on its page", Boolean.FALSE, ((kd.bos.form.AbstractFormView) page).getEnableStates().get("btn_save"));
        DynamicObject stored = QueryServiceHelper.queryOne("bcm_rptadjust", "status, reviewer", new QFilter("id", "=", adjust.getPkValue()).toArray());
        assertEquals(host.printed(), "D", stored.getString("status"));
        assertTrue(stored.getLong("reviewer") != 0L);
    }

    /** A saved adjustment that was never submitted cannot be audited: it stays saved (the page collects the refusal for its error view). */
    @Test
    public void auditOfAnUnsubmittedAdjustmentIsRefused() {
        adjust.set("status", "B");
        SaveServiceHelper.save(new DynamicObject[] {adjust});
        IFormView page = openEntry();
        assertEquals(Boolean.TRUE, ((kd.bos.form.AbstractFormView) page).getEnableStates().get("btn_save"));
        host.run("item toolbarap btn_audit", "print");
        assertEquals("B", QueryServiceHelper.queryOne("bcm_rptadjust", "status", new QFilter("id", "=", adjust.getPkValue()).toArray()).getString("status"));
        assertTrue(host.printed(), !((kd.bos.form.AbstractFormView) page).getMessages().toString().contains("已审核成功。"));
    }

    /** Copy on the entry page makes a temporarily saved copy of the stored adjustment with its entry rows. */
    @Test
    public void copyOnTheEntryPageCopiesTheAdjustmentWithItsRows() {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject("bcm_rptadjustdata");
        row.set("adjust", adjust.getPkValue());
        row.set("debit", new java.math.BigDecimal("50"));
        row.set("groupnum", "G1");
        SaveServiceHelper.save(new DynamicObject[] {row});
        openEntry();
        host.run("item toolbarap btn_copy", "print");
        DynamicObject copy = QueryServiceHelper.queryOne("bcm_rptadjust", "id, status, number", new QFilter("id", "!=", adjust.getPkValue()).toArray());
        assertEquals(host.printed(), "A", copy.getString("status"));
        assertEquals(host.printed(), 1, QueryServiceHelper.query("bcm_rptadjustdata", "debit", new QFilter("adjust", "=", copy.get("id")).toArray()).size());
    }

    /** The entry page's linkage repeat check (btn_checkTarLinkRepeat) names the adjustment whose two linkage rows come from one source row. */
    @Test
    public void linkageRepeatCheckOnTheEntryPageNamesTheAdjustment() {
        for (int seq = 1; seq <= 2; seq++) {
            DynamicObject row = BusinessDataServiceHelper.newDynamicObject("bcm_rptadjustdata");
            row.set("adjust", adjust.getPkValue());
            row.set("linksource", 500L);
            row.set("dseq", String.valueOf(seq));
            SaveServiceHelper.save(new DynamicObject[] {row});
        }
        IFormView page = openEntry();
        host.run("item toolbarap btn_checkTarLinkRepeat", "print");
        assertTrue(host.printed(), host.printed().contains("分录ADJ-001的第1,2行联动目标重复。"));
    }

    /**
     * The entry sheet's shortcut showVervsionView opens the version view (bcm_version_view), whose query shows the name of
     * the instance and the manifest of the jar on the class path whose name is given, with the jar's path; no message for a jar
     * that neither it nor the platform's service finds.
     */
    @Test
    public void versionViewFromTheEntrySheetShowsTheJarsManifest() {
        openEntry();
        IFormView view = host.run("spread adjustreport invokePluginMethod invokemethod=showVervsionView", "use bcm_version_view");
        assertEquals(host.printed(), "bcm_version_view", view.getFormShowParameter().getFormId());
        String jar = null;
        for (String entry : System.getProperty("java.class.path").split(java.io.File.pathSeparator)) {
            jar = jar == null && entry.endsWith(".jar") ? entry : jar;
        }
        String name = new java.io.File(jar).getName();
        host.run("set jarname " + name.substring(0, name.length() - ".jar".length()), "item toolbarap query");
        String version = (String) view.getModel().getValue("version");
        assertTrue(version, version.startsWith(kd.bos.instance.Instance.getAppName() + ":\nManifest-Version:"));
        assertTrue(version, version.endsWith("p:" + jar + "<br>"));
        host.run("set jarname nosuchjar", "item toolbarap query"); // found neither on the page's class path nor by the platform's service
        assertEquals(host.printed(), "no message", view.getModel().getValue("version"));
        assertEquals(host.printed(), "[]", JobHost.errors(view).toString());
    }

    /** An elimination written to the cube (AdjustCheckServiceHelper.doSysToMdd, as the check run calls it) lands in its row's cell once, however often it is written. */
    @Test
    public void eliminationRowsAreWrittenToTheirCubeCellOnce() {
        long modelId = adjust.getLong("model");
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject("bcm_rptadjustdata");
        row.set("adjust", adjust.getPkValue());
        row.set("entity", adjust.get("entity"));
        row.set("account", QueryServiceHelper.queryOne("bcm_accountmembertree", "id", new QFilter[] {new QFilter("model", "=", modelId), new QFilter("number", "=", "Account")}).getLong("id"));
        row.set("summoney", new java.math.BigDecimal("50"));
        SaveServiceHelper.save(new DynamicObject[] {row});
        for (int written = 0; written < 2; written++) {
            kd.fi.bcm.business.adjust.check.AdjustCheckServiceHelper.doSysToMdd(modelId, adjust.getLong("scenario"), adjust.getLong("year"), adjust.getLong("period"),
                    java.util.Collections.singletonList(adjust.getLong("id")), true);
        }
        kd.bos.olap.dataSources.SelectCommandInfo select = new kd.bos.olap.dataSources.SelectCommandInfo();
        select.addDims("Entity", "Account", "Process", "Year");
        select.addMeasures("FMONEY");
        select.addFilter("Process", new String[] {"ADJ"});
        java.util.Map<String, Object> cells = kd.fi.bcm.business.serviceHelper.OlapServiceHelper.queryData(select, "M001");
        assertEquals(cells.toString(), "{Entity|Account|ADJ|FY2026=50}", cells.toString());
    }
}
