package kd.fi.bcm.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import org.apache.commons.io.IOUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.AbstractFormView;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.form.ClientViewProxy;
import kd.bos.olap.common.CellSet;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.report.AbstractMultiReportPlugin;
import kd.fi.bcm.formplugin.report.postman.AbstractReportPostman;
import kd.fi.bcm.formplugin.report.postman.ReportPostmanByEntity;
import kd.fi.bcm.formplugin.template.multiview.MultiViewTemplateProcess;
import kd.fi.bcm.spread.datacollect.DCContext;
import kd.fi.bcm.spread.datacollect.DataCollectService;
import kd.fi.bcm.spread.domain.ColumnDimDomain;
import kd.fi.bcm.spread.domain.RowDimDomain;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.model.DimMember;
import kd.fi.bcm.spread.model.Dimension;
import kd.fi.bcm.spread.util.GZIPUtils;

/**
 * Jobs of the report page that the licensed report list opens (bcm_cslreportprocess, opened with the list's
 * parameters): a report on a template made through the template forms (accounts 1001 and 1002 on its rows, a
 * formula in D2) for the organisation ER1 in CNY, saved, its formulas collected, exported.
 */
public class ReportPageJobTest {
    private static final String[] DIMS = {"Entity", "Year", "Period", "Scenario", "Account"};
    private final JobHost host = new JobHost().signIn();
    private long modelId;
    private long templateId;

    @Before
    public void modelAndTemplate() {
        modelId = host.newModel();
        AbstractFormView sheet = TemplateJobTest.newTemplateSheet(host, modelId, "BS01", "Balance");
        SpreadManager sm = editor(sheet).getSpreadModel();
        RowDimDomain rows = new RowDimDomain();
        Dimension account = new Dimension("Account", "Account", null);
        account.addMember(new DimMember("Cash", "1001", null, account));
        account.addMember(new DimMember("Bank", "1002", null, account));
        rows.addDimension(account);
        sm.getAreaManager().addArea(new PositionInfo("A1", "A1:B3"), rows, new ColumnDimDomain());
        sm.getBook().getSheet(0).getCell(1, 3).setFormula("=100+50");
        editor(sheet).cacheSpreadModel();
        host.run("spread template_spread invokePluginMethod invokemethod=actionSave data={\"sheets\":{\"Balance\":{\"name\":\"Balance\",\"data\":{\"dataTable\":{\"1\":{\"0\":{\"value\":\"Cash\"},\"3\":{\"formula\":\"=100+50\"}}}}}}}", "close", "close");
        templateId = id("bcm_templateentity", "BS01");
        cube("1001", new BigDecimal("100"));
        // the platform's currency CNY (host data) and the model's currency member of that number, through the dimension manager
        DynamicObject cny = BusinessDataServiceHelper.newDynamicObject("bd_currency");
        cny.set("number", "CNY");
        cny.set("name", "Yuan");
        SaveServiceHelper.save(new DynamicObject[] { cny });
        cnyId = cny.getLong("id");
        // The dimension manager's organisation and currency nodes do not open on the stand-in yet (an organisation view,
        // a currency property): the organisation ER1 and the currency CNY are stored as their saves store members.
        DynamicObject org = member("bcm_entitymembertree", "Entity", "ER1");
        org.set("currency", member("bcm_currencymembertree", "Currency", "CNY").getLong("id"));
        SaveServiceHelper.save(new DynamicObject[] {org});
    }
    private long cnyId;

    @After
    public void restore() {
        host.restore();
    }

    /** A value typed into a report cell and saved is written to the cube cell of the cell's account and the page's members. */
    @Test
    public void savedReportCellIsWrittenToTheCube() {
        AbstractFormView page = open();
        host.run("spread report updateCellValue cell=1,1,300", "item toolbarap btn_save", "spread report invokePluginMethod invokemethod=invokeSaveEvent");
        assertTrue(host.printed(), page.getMessages().contains("[success] 保存成功。"));
        assertEquals("{1001=300.00}", OlapServiceHelper.queryData(select(), "M001").toString());
    }

    /**
     * A report of a scenario put in year-to-date (dchangetype 1) saved in its second month: the profit-and-loss
     * account's current-period value is generated in the cube, its year-to-date value less the first month's; the
     * month's opening carry takes the balance account's ending balance of the first month.
     */
    @Test
    public void savedYearToDateReportGeneratesTheCurrentPeriod() {
        DynamicObject scenario = member("bcm_scenemembertree", "Scenario", "MRpt");
        scenario.set("dchangetype", "1");
        SaveServiceHelper.save(new DynamicObject[] {scenario});
        DynamicObject sales = member("bcm_accountmembertree", "Account", "6001");
        sales.set("accounttype", "4");
        SaveServiceHelper.save(new DynamicObject[] {sales});
        member("bcm_periodmembertree", "Period", "M_M01");
        DynamicObject org = BusinessDataServiceHelper.loadSingle(id("bcm_entitymembertree", "ER1"), "bcm_entitymembertree");
        org.set("currency", cnyId); // the organisation's currency is the platform's (bd_currency)
        SaveServiceHelper.save(new DynamicObject[] {org});
        long february = member("bcm_periodmembertree", "Period", "M_M02").getLong("id");
        String[] dims = {"Entity", "Year", "Period", "Scenario", "Currency", "ChangeType", "Account"};
        CellSet cells = new CellSet(dims, new String[] {"FMONEY"});
        cells.set(new String[] {"ER1", "FY2026", "M_M01", "MRpt", "CNY", "YTD", "6001"}, "FMONEY", new BigDecimal("100"));
        cells.set(new String[] {"ER1", "FY2026", "M_M02", "MRpt", "CNY", "YTD", "6001"}, "FMONEY", new BigDecimal("250"));
        SaveCommandInfo info = new SaveCommandInfo();
        info.setDimensions(dims);
        info.setMeasures("FMONEY");
        OlapServiceHelper.saveData(info, cells, "M001");
        AbstractFormView page = open(scenario.getLong("id"), february);
        host.run("spread report updateCellValue cell=1,1,300", "item toolbarap btn_save", "spread report invokePluginMethod invokemethod=invokeSaveEvent");
        assertTrue(host.printed(), page.getMessages().contains("[success] 保存成功。"));
        kd.bos.olap.dataSources.SelectCommandInfo select = new kd.bos.olap.dataSources.SelectCommandInfo();
        select.addDims("Period", "ChangeType");
        select.addMeasures("FMONEY");
        select.setFilter("Account", new String[] {"6001"});
        select.setFilter("ChangeType", new String[] {"CurrentPeriod"});
        assertEquals("{M_M02|CurrentPeriod=150}", OlapServiceHelper.queryData(select, "M001").toString());

        DynamicObject balance = member("bcm_accountmembertree", "Account", "1122");
        balance.set("accounttype", "1");
        SaveServiceHelper.save(new DynamicObject[] {balance});
        cells = new CellSet(dims, new String[] {"FMONEY"});
        cells.set(new String[] {"ER1", "FY2026", "M_M01", "MRpt", "CNY", "EndingBalance", "1122"}, "FMONEY", new BigDecimal("80"));
        OlapServiceHelper.saveData(info, cells, "M001");
        assertTrue(kd.fi.bcm.business.convert.util.ConvertServiceHelper.generateBeginPeriodCarry(null, Pair.onePair(modelId, "M001"),
                Pair.onePair(id("bcm_entitymembertree", "ER1"), "ER1"), Pair.onePair(id("bcm_fymembertree", "FY2026"), "FY2026"),
                Pair.onePair(february, "M_M02"), Pair.onePair(scenario.getLong("id"), "MRpt"), Pair.onePair(cnyId, "CNY")));
        select.setFilter("Account", new String[] {"1122"});
        select.setFilter("ChangeType", new String[] {"BOP"});
        assertEquals("{M_M02|BOP=80}", OlapServiceHelper.queryData(select, "M001").toString());
        kd.bos.olap.dataSources.OlapCube.get("M001").delete(java.util.Collections.singletonMap("ChangeType",
                java.util.Arrays.asList("YTD", "CurrentPeriod", "EndingBalance", "BOP")));
    }

    /**
     * The formula collection calculates the report's formula cell for the organisation, marks the template collected
     * (bcm_datacollect) and tells the count; a batch run passes a collected template unless it is collected again.
     */
    @Test
    public void formulaCollectionCalculatesTheFormulaCells() {
        AbstractFormView page = open();
        host.run("item toolbarap btn_datacollect");
        assertTrue(host.printed(), page.getMessages().contains("[confirm OK datacollectlog] Balance公式取数成功。 / [点击此处]"));
        assertEquals(new BigDecimal("150"), report(page).getSpreadModel().getBook().getSheet(0).getCell(1, 3).getValue());
        long org = id("bcm_entitymembertree", "ER1");
        DynamicObject record = QueryServiceHelper.queryOne("bcm_datacollect", "collectstatus", new QFilter("org", "=", org).and("template", "=", templateId).toArray());
        assertEquals("3", record.getString("collectstatus"));

        assertEquals("0!0!0", batch(org, false));
        assertEquals("1!0!0", batch(org, true));
    }

    /** The report exported as PDF: the sheet the client sends back becomes a PDF file offered for download. */
    @Test
    public void reportExportedAsPdf() throws Exception {
        AbstractFormView page = open();
        String sheet = "{\"sheets\":{\"Balance\":{\"name\":\"Balance\",\"data\":{\"dataTable\":{\"1\":{\"1\":{\"value\":300}}}}}}}";
        String sent = "base64" + Base64.getEncoder().encodeToString(GZIPUtils.compress(sheet));
        host.run("item toolbarap export_pdf", "spread report invokePluginMethod invokemethod=exportPDF data=" + sent);
        String download = null;
        for (String action : ((ClientViewProxy) page.getService(IClientViewProxy.class)).getActions()) {
            download = action.startsWith("download: ") ? action.substring(10) : download;
        }
        assertTrue(host.printed(), download != null);
        try (InputStream pdf = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(download)) {
            assertEquals("%PDF", new String(Arrays.copyOf(IOUtils.toByteArray(pdf), 4), StandardCharsets.US_ASCII));
        }
    }

    /** The report list's print (bcm_reportlistmultiprint_rpt, opened with the list's parameters) prints the chosen report as a PDF. */
    @Test
    public void reportListPrintsTheChosenReports() throws Exception {
        FormShowParameter show = new FormShowParameter();
        show.setFormId("bcm_reportlistmultiprint_rpt");
        show.setParentFormId("bcm_report_list");
        show.setCustomParam("KEY_MODEL_ID", String.valueOf(modelId));
        show.setCustomParam("KEY_MODEL_NUMBER", "M001");
        show.setCustomParam("cslscheme", 0L);
        DynamicObject month = member("bcm_periodmembertree", "Period", "M_M01");
        DynamicObject actual = member("bcm_scenemembertree", "Scenario", "MRpt");
        actual.getDynamicObjectCollection("sceneperiod").addNew().set("fbasedataid", month);
        SaveServiceHelper.save(new DynamicObject[] {actual});
        // the template distributed to the organisation, as the distribution list stores it
        DynamicObject distribution = BusinessDataServiceHelper.newDynamicObject("bcm_distributionentity");
        distribution.set("model", modelId);
        distribution.set("template", templateId);
        distribution.set("entity", id("bcm_entitymembertree", "ER1"));
        distribution.set("memrangdecombo", "10");
        SaveServiceHelper.save(new DynamicObject[] {distribution});
        show.setCustomParam("scenario", actual.getLong("id"));
        show.setCustomParam("year", id("bcm_fymembertree", "FY2026"));
        show.setCustomParam("period", month.getLong("id"));
        show.setCustomParam("currency", cnyId);
        show.setCustomParam("selecttemplate", new com.alibaba.fastjson.JSONArray(Arrays.asList((Object) templateId)));
        show.setCustomParam("org", new com.alibaba.fastjson.JSONArray(Arrays.asList((Object) id("bcm_entitymembertree", "ER1"))));
        host.current().showForm(show);
        List<IFormView> views = SessionManager.getCurrent().getViews();
        AbstractFormView page = (AbstractFormView) views.get(views.size() - 1);
        host.run("use " + page.getPageId(), "item toolbarap bar_confirm");
        String download = null;
        for (String action : ((ClientViewProxy) page.getService(IClientViewProxy.class)).getActions()) {
            download = action.startsWith("download: ") ? action.substring(10) : download;
        }
        assertTrue(host.printed(), download != null && !download.isEmpty());
        try (InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(download);
                org.apache.pdfbox.pdmodel.PDDocument pdf = org.apache.pdfbox.pdmodel.PDDocument.load(in)) {
            assertTrue(new org.apache.pdfbox.text.PDFTextStripper().getText(pdf).contains("Cash"));
        }
    }

    /**
     * With the new link switched on in the settings, a data cell of a template saved by dimension (accounts on rows,
     * the process on columns, the organisation and period on its viewpoint) traced from the report lists the source
     * rows the integration collection wrote the cell from.
     */
    @Test
    public void tracedCellListsItsCollectedSourceRows() {
        long scenario = member("bcm_scenemembertree", "Scenario", "MRpt").getLong("id");
        long period = member("bcm_periodmembertree", "Period", "M_M01").getLong("id");
        member("bcm_accountmembertree", "Account", "1001");
        host.run("close", "open bcm_configsetting", "set number isSupportNewLink", "set name NewLink", "set config \"1\"", "op save", "close");
        AbstractFormView sheet = host.run("open bcm_templatelist KEY_MODEL_ID=" + modelId, "node templatecatalog " + id("bcm_templatecatalog", "root"),
                "item toolbarap btn_addcustomtemplate", "set number BS02", "set name Trace", "set issavebydim true", "op confirm");
        SpreadManager sm = editor(sheet).getSpreadModel();
        for (String member : "Entity:ER1 Year:FY2026 Period:M_M01 Scenario:MRpt".split(" ")) {
            Dimension dim = new Dimension(member.split(":")[0], member.split(":")[0], null);
            dim.addMember(new DimMember(member.split(":")[1], member.split(":")[1], null, dim));
            sm.getFilter().getViewPointDomain().addDimension(dim);
        }
        RowDimDomain rows = new RowDimDomain();
        Dimension account = new Dimension("Account", "Account", null);
        account.addMember(new DimMember("Cash", "1001", null, account));
        rows.addDimension(account);
        ColumnDimDomain columns = new ColumnDimDomain();
        Dimension process = new Dimension("Process", "Process", null);
        process.addMember(new DimMember("IRpt", "IRpt", null, process));
        columns.addDimension(process);
        sm.getAreaManager().addArea(new PositionInfo("A1", "A1:B2"), rows, columns);
        editor(sheet).cacheSpreadModel();
        host.run("spread template_spread invokePluginMethod invokemethod=actionSave data={\"sheets\":{\"Trace\":{\"name\":\"Trace\"}}}", "close", "close");
        templateId = id("bcm_templateentity", "BS02");
        // the log row of a collection that wrote the cell, as IntegrateServiceHelper writes it (IntegrationSchemeJobTest runs one)
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("bcm_isschemecollectlog");
        log.set("model", modelId);
        log.set("collectorstate", 3);
        log.set("dimmembers", "Entity:ER1|Year:FY2026|Period:M_M01|Account:1001|Process:IRpt");
        log.set("datafrom", "{\"org\":\"ER1\",\"bd_accountview\":\"1001\",\"amount\":100}");
        log.set("result", "100");
        SaveServiceHelper.save(new DynamicObject[] {log});
        open(scenario, period);
        try {
            host.run("spread report selectedSpread sel=1,1", "item toolbarap linkquery");
        } finally {
            ConfigServiceHelper.remove(0L, "isSupportNewLink");
        }
        AbstractFormView link = (AbstractFormView) host.run();
        assertEquals(host.printed(), "bcm_formulalist", link.getFormId());
        assertEquals(JobHost.errors(link).toString(), 1, link.getModel().getEntryRowCount("formulalist"));
        assertTrue(link.getModel().getEntryEntity("formulalist").get(0).getString("detail").endsWith("{\"org\":\"ER1\",\"bd_accountview\":\"1001\",\"amount\":100}"));
    }

    /**
     * The analysis helper opened from the report page's toolbar on a selected cell runs the model's preset
     * period-on-period plan (CMP-by-Period) over the cell's cube values of the months of the year total: each
     * month's amount, its change from the month before and that change's rate.
     */
    @Test
    public void analysisHelperComparesTheSelectedCellByPeriod() {
        DynamicObject february = member("bcm_periodmembertree", "M_YearTotal", "M_M02");
        february.set("dseq", 2);
        SaveServiceHelper.save(new DynamicObject[] {february});
        member("bcm_periodmembertree", "M_YearTotal", "M_M01");
        String[] dims = {"Entity", "Year", "Period", "Scenario", "Currency", "Account"};
        CellSet cells = new CellSet(dims, new String[] {"FMONEY"});
        cells.set(new String[] {"ER1", "FY2026", "M_M01", "Scenario", "CNY", "1001"}, "FMONEY", new BigDecimal("40"));
        cells.set(new String[] {"ER1", "FY2026", "M_M02", "Scenario", "CNY", "1001"}, "FMONEY", new BigDecimal("50"));
        SaveCommandInfo info = new SaveCommandInfo();
        info.setDimensions(dims);
        info.setMeasures("FMONEY");
        OlapServiceHelper.saveData(info, cells, "M001");
        open();
        host.run("spread report selectedSpread sel=1,1", "item toolbarap btn_analysishelper"); // the helper presets the model's plans
        AbstractFormView helper = host.run("set analysis_scheme " + id("bcm_analysishelper", "CMP-by-Period"));
        assertEquals(host.printed(), "bcm_analysis_helper []", helper.getFormId() + " " + JobHost.errors(helper));
        StringBuilder rows = new StringBuilder();
        for (DynamicObject row : helper.getModel().getEntryEntity("compared_datatable")) {
            rows.append(row.getString("analysismember")).append(' ').append(row.getString("fmoneydata")).append(' ')
                    .append(row.getString("balancedata")).append(' ').append(row.getString("percentagedata")).append(';');
        }
        kd.bos.olap.dataSources.OlapCube.get("M001").delete(java.util.Collections.singletonMap("Period", Arrays.asList("M_M01", "M_M02")));
        assertEquals("M_M01 40 - -;M_M02 50 10.00 25.00%;", rows.toString());
    }

    /** A selected cell outside the report's dimension area opens no helper: the page tells that it has no valid dimension combination. */
    @Test
    public void analysisHelperRefusesACellWithoutDimensions() {
        AbstractFormView page = open();
        host.run("spread report selectedSpread sel=0,0", "item toolbarap btn_analysishelper");
        assertEquals(host.printed(), "bcm_cslreportprocess", host.current().getFormId());
        assertTrue(host.printed(), page.getMessages().toString().contains("所选单元格无有效维度组合。"));
    }

    /** The batch collection of the organisation's template, collected again or not; its counts "success!fail!tip". */
    private String batch(long org, boolean again) {
        Multimap<Long, Long> rows = HashMultimap.create();
        rows.put(org, templateId);
        DCContext context = new DCContext(SimpleItem.newOne(modelId, "M001"), SimpleItem.newOne(id("bcm_scenemembertree", "Scenario"), "Scenario"),
                SimpleItem.newOne(id("bcm_fymembertree", "FY2026"), "FY2026"), SimpleItem.newOne(id("bcm_periodmembertree", "Period"), "Period"), rows);
        context.setRealSelectRow(HashMultimap.create());
        context.setReCollect(again);
        DataCollectService service = new DataCollectService(context);
        service.excute();
        return service.getCounts();
    }

    private static AbstractMultiReportPlugin report(AbstractFormView page) {
        for (IFormPlugin plugin : page.getPlugins()) {
            if (plugin instanceof AbstractMultiReportPlugin) {
                return (AbstractMultiReportPlugin) plugin;
            }
        }
        throw new AssertionError("no report plug-in on " + page.getFormId());
    }

    private AbstractFormView open() {
        return open(id("bcm_scenemembertree", "Scenario"), id("bcm_periodmembertree", "Period"));
    }

    private AbstractFormView open(long scenario, long period) {
        AbstractReportPostman postman = new ReportPostmanByEntity(id("bcm_entitymembertree", "ER1"), scenario,
                id("bcm_fymembertree", "FY2026"), period, cnyId, modelId);
        postman.addPair(templateId, null);
        FormShowParameter show = new FormShowParameter();
        show.setFormId("bcm_cslreportprocess");
        show.setCustomParam("KEY_MODEL_ID", String.valueOf(modelId));
        show.setCustomParam("model_number", "M001");
        show.setCustomParam("processtype", "rpt");
        show.setCustomParam("menutype", "report");
        show.setCustomParam("isonlyquery", "false");
        show.setCustomParam("reportpostman", ObjectSerialUtil.toByteSerialized(postman));
        host.current().showForm(show);
        List<IFormView> views = SessionManager.getCurrent().getViews();
        AbstractFormView page = (AbstractFormView) views.get(views.size() - 1);
        host.run("use " + page.getPageId());
        return page;
    }

    private DynamicObject member(String entity, String parent, String number) {
        DynamicObject root = QueryServiceHelper.queryOne(entity, "id,longnumber,dimension", new QFilter("model", "=", modelId).and("number", "=", parent).toArray());
        DynamicObject member = BusinessDataServiceHelper.newDynamicObject(entity);
        member.set("model", modelId);
        member.set("dimension", root.getLong("dimension"));
        member.set("parent", root.getLong("id"));
        member.set("longnumber", root.getString("longnumber") + "!" + number);
        member.set("number", number);
        member.set("name", number);
        member.set("storagetype", "2");
        member.set("isleaf", true);
        member.set("dseq", 1);
        SaveServiceHelper.save(new DynamicObject[] {member});
        return member;
    }

    private long id(String entity, String number) {
        return QueryServiceHelper.queryOne(entity, "id", new QFilter("model", "=", modelId).and("number", "=", number).toArray()).getLong("id");
    }

    private static MultiViewTemplateProcess editor(AbstractFormView sheet) {
        for (IFormPlugin plugin : sheet.getPlugins()) {
            if (plugin instanceof MultiViewTemplateProcess) {
                return (MultiViewTemplateProcess) plugin;
            }
        }
        throw new AssertionError("no sheet editor on " + sheet.getFormId());
    }

    private static kd.bos.olap.dataSources.SelectCommandInfo select() {
        kd.bos.olap.dataSources.SelectCommandInfo select = new kd.bos.olap.dataSources.SelectCommandInfo();
        select.addDims("Account");
        select.addMeasures("FMONEY");
        select.setFilter("Entity", new String[] {"ER1"});
        select.setFilter("Account", new String[] {"1001"});
        return select;
    }

    private static void cube(String account, BigDecimal value) {
        SaveCommandInfo info = new SaveCommandInfo();
        info.setDimensions(DIMS);
        info.setMeasures("FMONEY");
        CellSet cells = new CellSet(DIMS, new String[] {"FMONEY"});
        cells.set(new String[] {"ER1", "FY2026", "Period", "Scenario", account}, "FMONEY", value);
        OlapServiceHelper.saveData(info, cells, "M001");
    }
}
