package kd.fi.bcm.jobs;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.formplugin.excel.ExcelSerivce;

/**
 * Report engines: a report on a template made through the template forms (its save builds the report sheet), read
 * from the cube by the Excel client's report service (behind the licence check of its web API).
 */
public class ReportEngineJobTest {
    private JobHost host;
    private long modelId;
    private long templateId;

    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    /** The model, its organisation E01, accounts 1001 and 1002 and scenario ACT made on the model list and the dimension manager; a template
     *  laid out on the template forms (the accounts on its rows); the accounts' cells imported on the model list's import page. */
    @Before
    public void modelAndTemplate() throws java.io.IOException {
        host = new JobHost().signIn();
        modelId = ReportPageJobTest.reportModel(host);
        templateId = ReportPageJobTest.laidOutTemplate(host, modelId, "BS01", "Balance", "", ReportPageJobTest.HEADERS, "CNY");
        String row = ";M_M01;FY2026;ACT;EC;IRpt;EntityInput;ICNone;ChangeType;Actual;PRCGAAP;DataType;";
        ModelConfigJobTest.importCells(host, folder.getRoot(), "E01;1001" + row + "100\nE01;1002" + row + "250.5");
        host.run("close", "close");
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

    /** Clearing the template's data (as a scheme's data collection does before it writes) empties its cells in the cube, and the report shows none. */
    @Test
    public void clearedReportIsSavedBackToTheCube() {
        Map<String, kd.fi.bcm.common.Pair<Long, String>> common = new HashMap<>();
        for (String[] dim : new String[][] { { "Entity", "bcm_entitymembertree", "E01" }, { "Scenario", "bcm_scenemembertree", "ACT" },
                { "Year", "bcm_fymembertree", "FY2026" }, { "Period", "bcm_periodmembertree", "M_M01" }, { "Currency", "bcm_currencymembertree", "CNY" } }) {
            common.put(dim[0], kd.fi.bcm.common.Pair.onePair(member(dim[1], dim[2]), dim[2]));
        }
        kd.fi.bcm.business.olap.verify.VerifyResult result = kd.fi.bcm.formplugin.report.util.ReportDataUtil.cleanAllData(templateId, common, new HashMap<>(),
                kd.fi.bcm.common.enums.OlapSourceEnum.I1);
        assertEquals(result.toString(), true, result.isEmpty());
        Map<String, Object> report = (Map<String, Object>) new ExcelSerivce().getReportTabInfo(param());
        assertEquals("{}", String.valueOf(report.get("mddData")));
    }

    /** A value the Excel client's SV formula submits on the placeholder EC is saved under the organisation's own currency, CNY. */
    @Test
    public void valueSubmittedOnECIsSavedUnderTheOrganisationsCurrency() {
        Map<String, String> dims = new java.util.LinkedHashMap<>();
        for (String member : ("Entity=E01 Account=1001 Period=M_M01 Year=FY2026 Scenario=ACT Currency=EC Process=IRpt AuditTrail=EntityInput "
                + "InternalCompany=ICNone ChangeType=ChangeType DataSort=Actual MultiGAAP=PRCGAAP DataType=DataType").split(" ")) {
            dims.put(member.split("=")[0], member.split("=")[1]);
        }
        Map<String, Object> param = new HashMap<>();
        param.put("ModelId", modelId);
        param.put("DimsInfo", dims);
        param.put("Value", new java.math.BigDecimal("30"));
        new ExcelSerivce().saveOlapData(param);
        SelectCommandInfo select = new SelectCommandInfo();
        select.addDims("Account", "Currency");
        select.addFilter("Account", new String[] { "1001" });
        select.addMeasures("FMONEY");
        assertEquals("{1001|CNY=30}", OlapServiceHelper.queryData(select, "M001").toString());
    }

    private Map<String, Object> param() {
        Map<String, Object> param = new HashMap<>();
        param.put("modelId", modelId);
        param.put("templateId", templateId);
        param.put("entityId", member("bcm_entitymembertree", "E01"));
        param.put("entityNumber", "E01");
        param.put("yearId", member("bcm_fymembertree", "FY2026"));
        param.put("yearNumber", "FY2026");
        param.put("periodId", member("bcm_periodmembertree", "M_M01"));
        param.put("periodNumber", "M_M01");
        param.put("scenarioId", member("bcm_scenemembertree", "ACT"));
        param.put("scenarioNmber", "ACT");
        param.put("currencyId", member("bcm_currencymembertree", "EC"));
        param.put("currencyNumber", "EC");
        return param;
    }

    private long member(String entity, String number) {
        return QueryServiceHelper.queryOne(entity, "id", new QFilter[] {new QFilter("model", "=", modelId), new QFilter("number", "=", number)}).getLong("id");
    }
}
