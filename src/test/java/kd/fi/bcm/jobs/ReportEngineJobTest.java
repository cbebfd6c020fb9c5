package kd.fi.bcm.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.math.BigDecimal;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import kd.bos.base.BaseShowParameter;
import kd.bos.form.AbstractFormView;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.olap.common.CellSet;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.olap.verify.VerifyResult;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.OlapSourceEnum;
import kd.fi.bcm.formplugin.excel.ExcelSerivce;
import kd.fi.bcm.formplugin.report.util.ReportDataUtil;
import kd.fi.bcm.formplugin.template.multiview.MultiViewTemplateProcess;
import kd.fi.bcm.spread.domain.ColumnDimDomain;
import kd.fi.bcm.spread.domain.RowDimDomain;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.model.DimMember;
import kd.fi.bcm.spread.model.Dimension;

/**
 * Report engines: a report on a template made through the template forms (its save builds the report sheet), read
 * from the cube by the Excel client's report service (behind the licence check of its web API), and cleared back
 * into the cube.
 */
public class ReportEngineJobTest {
    private static final String[] DIMS = {"Entity", "Year", "Period", "Scenario", "Account"};
    private JobHost host;
    private long modelId;
    private long templateId;

    /** The model through its form; a template B2:B3 (accounts A001, A002 on its rows) through the template forms. */
    @Before
    public void modelAndTemplate() {
        host = new JobHost().signIn();
        BaseShowParameter source = new BaseShowParameter();
        source.setFormId("bcm_datasourceedit");
        host.current().showForm(source);
        host.run("use bcm_datasourceedit", "set number DS01", "set name Cube1", "set serveraddress 127.0.0.1", "set port 8080", "op save", "close");
        host.run("open bcm_modellist", "item toolbarap tblnew", "set shownumber RE01", "set number RE01", "set name Reports", "set reporttype 1", "op save");
        modelId = QueryServiceHelper.queryOne("bcm_model", "id", new QFilter("shownumber", "=", "RE01").toArray()).getLong("id");

        long root = TemplateJobTest.rootCatalog(modelId);
        host.run("open bcm_templatelist KEY_MODEL_ID=" + modelId, "node templatecatalog " + root, "click btn_addnew",
                "set number C01", "set name Balance", "op save", "use bcm_templatelist");
        long catalog = QueryServiceHelper.queryOne("bcm_templatecatalog", "id", new QFilter("number", "=", "C01").toArray()).getLong("id");
        AbstractFormView sheet = host.run("node templatecatalog " + catalog, "item toolbarap btn_addcustomtemplate",
                "set number BS01", "set name Balance", "op confirm");
        // The data area and its members are put on the sheet editor's spread, as its area and member settings do.
        SpreadManager sm = editor(sheet).getSpreadModel();
        page(sm, "Entity", "Entity");
        page(sm, "Year", "FY2026");
        page(sm, "Period", "Period");
        page(sm, "Scenario", "Scenario");
        RowDimDomain rows = new RowDimDomain();
        Dimension account = new Dimension("Account", "Account", null);
        account.addMember(new DimMember("Cash", "A001", null, account));
        account.addMember(new DimMember("Bank", "A002", null, account));
        rows.addDimension(account);
        sm.getAreaManager().addArea(new PositionInfo("A1", "A1:B3"), rows, new ColumnDimDomain());
        editor(sheet).cacheSpreadModel();
        host.run("spread template_spread invokePluginMethod invokemethod=actionSave data={\"sheets\":{\"Balance\":{}}}");
        assertEquals("[]", JobHost.errors(sheet).toString());
        templateId = QueryServiceHelper.queryOne("bcm_templateentity", "id", new QFilter("number", "=", "BS01").toArray()).getLong("id");
        cube("A001", new BigDecimal("100"));
        cube("A002", new BigDecimal("250.5"));
    }

    @After
    public void restore() {
        host.restore();
    }

    /** The report's cells show the cube's values by their members; its Excel copy is an xlsx that poi reads back. */
    @Test
    public void reportOnTheTemplateShowsTheCubeValues() throws Exception {
        Map<String, Object> report = (Map<String, Object>) new ExcelSerivce().getReportTabInfo(param());
        assertEquals(String.valueOf(report.get("msg")), "{1|1=100, 2|1=250.5}", String.valueOf(report.get("mddData")));
        try (Workbook excel = WorkbookFactory.create(new ByteArrayInputStream(Base64.getDecoder().decode((String) report.get("exceldata"))))) {
            assertEquals("Balance", excel.getSheetName(0));
        }
    }

    /** Clearing the report writes its emptied cells back: the cube no longer holds them, and the report shows none. */
    @Test
    public void clearedReportIsSavedBackToTheCube() {
        Map<String, Pair<Long, String>> common = new HashMap<>();
        common.put("Entity", Pair.onePair(member("bcm_entitymembertree", "Entity"), "Entity"));
        common.put("Scenario", Pair.onePair(member("bcm_scenemembertree", "Scenario"), "Scenario"));
        common.put("Year", Pair.onePair(member("bcm_fymembertree", "FY2026"), "FY2026"));
        common.put("Period", Pair.onePair(member("bcm_periodmembertree", "Period"), "Period"));
        common.put("Currency", Pair.onePair(member("bcm_currencymembertree", "OC"), "OC"));
        VerifyResult result = ReportDataUtil.cleanAllData(templateId, common, new HashMap<>(), OlapSourceEnum.I1);
        assertTrue(result.toString(), result.isEmpty());
        assertEquals("{}", OlapServiceHelper.queryData(select(), "RE01").toString());
        Map<String, Object> report = (Map<String, Object>) new ExcelSerivce().getReportTabInfo(param());
        assertEquals("{}", String.valueOf(report.get("mddData")));
    }

    private Map<String, Object> param() {
        Map<String, Object> param = new HashMap<>();
        param.put("modelId", modelId);
        param.put("templateId", templateId);
        param.put("entityId", member("bcm_entitymembertree", "Entity"));
        param.put("entityNumber", "Entity");
        param.put("yearId", member("bcm_fymembertree", "FY2026"));
        param.put("yearNumber", "FY2026");
        param.put("periodId", member("bcm_periodmembertree", "Period"));
        param.put("periodNumber", "Period");
        param.put("scenarioId", member("bcm_scenemembertree", "Scenario"));
        param.put("scenarioNmber", "Scenario");
        param.put("currencyId", member("bcm_currencymembertree", "OC"));
        param.put("currencyNumber", "OC");
        return param;
    }

    private static kd.bos.olap.dataSources.SelectCommandInfo select() {
        kd.bos.olap.dataSources.SelectCommandInfo select = new kd.bos.olap.dataSources.SelectCommandInfo();
        select.addDims("Account");
        select.addMeasures("FMONEY");
        return select;
    }

    private static MultiViewTemplateProcess editor(AbstractFormView sheet) {
        for (IFormPlugin plugin : sheet.getPlugins()) {
            if (plugin instanceof MultiViewTemplateProcess) {
                return (MultiViewTemplateProcess) plugin;
            }
        }
        throw new AssertionError("no sheet editor on " + sheet.getFormId());
    }

    private long member(String entity, String number) {
        return QueryServiceHelper.queryOne(entity, "id", new QFilter[] {new QFilter("model", "=", modelId), new QFilter("number", "=", number)}).getLong("id");
    }

    private static void cube(String account, BigDecimal value) {
        SaveCommandInfo info = new SaveCommandInfo();
        info.setDimensions(DIMS);
        info.setMeasures("FMONEY");
        CellSet cells = new CellSet(DIMS, new String[] {"FMONEY"});
        cells.set(new String[] {"Entity", "FY2026", "Period", "Scenario", account}, "FMONEY", value);
        OlapServiceHelper.saveData(info, cells, "RE01");
    }

    private static void page(SpreadManager sm, String dim, String member) {
        Dimension d = new Dimension(dim, dim, null);
        d.addMember(new DimMember(member, member, null, d));
        sm.getFilter().getPageDomain().addDimension(d);
    }
}
