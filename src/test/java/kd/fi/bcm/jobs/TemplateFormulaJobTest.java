package kd.fi.bcm.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.AbstractFormView;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.formplugin.template.multiview.MultiViewTemplateProcess;
import kd.fi.bcm.spread.domain.ColumnDimDomain;
import kd.fi.bcm.spread.domain.RowDimDomain;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInnerLineInfo;
import kd.fi.bcm.spread.model.DimMember;
import kd.fi.bcm.spread.model.Dimension;
import kd.fi.bcm.spread.util.AnalysisFormulaUtil;

/**
 * The formula view of a report (bcm_tempformula_view opened with the report's parameters, as the report page's
 * showFormulaView opens it) on a template made through the template forms whose rows float on the account: the float
 * line's formula, written with "@", is filled into each floated row with that row's account.
 */
public class TemplateFormulaJobTest {
    private final JobHost host = new JobHost().signIn();
    private long modelId;
    private long templateId;
    private SpreadManager sm;

    @Before
    public void floatingTemplate() {
        modelId = host.newModel();
        AbstractFormView sheet = TemplateJobTest.newTemplateSheet(host, modelId, "FT01", "Float");
        // the report's sheet as the report page hands it to the formula view: rows 2-3 float on the account (1001, 1002), the float
        // line's formula in D2 and D3 (kept in code: no test here yet drives a float laid out on the sheet editor to the report page)
        sm = editor(sheet).getSpreadModel();
        host.run("spread template_spread invokePluginMethod invokemethod=actionSave data={\"sheets\":{\"Float\":{\"name\":\"Float\"}}}", "close", "close");
        templateId = QueryServiceHelper.queryOne("bcm_templateentity", "id",
                new QFilter("model", "=", modelId).and("number", "=", "FT01").toArray()).getLong("id");
        Dimension account = new Dimension("Account", "Account", null);
        PositionInfo area = new PositionInfo("A2", "A2:D3");
        BasePointInfo base = new BasePointInfo("A2:D3", 0);
        base.addBasePointInnerLineInfo(new BasePointInnerLineInfo(base, account, true));
        area.getBasePoints().add(base);
        sm.getAreaManager().addArea(area, new RowDimDomain(), new ColumnDimDomain());
        for (int row = 1; row <= 2; row++) {
            String number = row == 1 ? "1001" : "1002";
            sm.getBook().getSheet(0).getCell(row, 3).getMemberFromUserObject().add(new DimMember(number, number, null, account));
            sm.getBook().getSheet(0).getCell(row, 3).setFormula("V(\"@\",\"EB\")");
            sm.getBook().getSheet(0).getCell(row, 3).setMdDataDomain(true);
        }
    }

    @After
    public void restore() {
        host.restore();
    }

    /** Each floated row's cell takes the float line's formula with its own account in place of "@". */
    @Test
    public void reportFormulaViewFillsTheFloatedRows() {
        FormShowParameter show = new FormShowParameter();
        show.setFormId("bcm_tempformula_view");
        show.setCustomParam("sm", JsonSerializerUtil.toJson(sm));
        show.setCustomParam("tmpid", String.valueOf(templateId));
        show.setCustomParam("isreport", true);
        show.setCustomParam("KEY_MODEL_ID", modelId);
        host.current().showForm(show);
        List<IFormView> views = SessionManager.getCurrent().getViews();
        AbstractFormView view = (AbstractFormView) views.get(views.size() - 1);
        assertEquals(host.printed(), "bcm_tempformula_view", view.getFormId());
        SpreadManager shown = null;
        for (IFormPlugin plugin : view.getPlugins()) {
            if (plugin instanceof kd.fi.bcm.formplugin.template.multiview.TemplateFormulaViewPlugin) {
                shown = ((kd.fi.bcm.formplugin.template.multiview.TemplateFormulaViewPlugin) plugin).getSpreadModel();
            }
        }
        assertNotNull(shown);
        assertEquals("V(\"1001\",\"EB\")", shown.getBook().getSheet(0).getCell(1, 3).getFormula());
        assertEquals("V(\"1002\",\"EB\")", shown.getBook().getSheet(0).getCell(2, 3).getFormula());
    }

    /** A float row carries its area and place, the float dimension's member as "@"; a cell outside the floats none. */
    @Test
    public void formulaRowsMarkTheFloatDimension() {
        sm.getBook().getSheet(0).getCell(5, 3).getMemberFromUserObject().add(new DimMember("Cash", "1001", null, new Dimension("Account", "Account", null)));
        sm.getBook().getSheet(0).getCell(5, 3).setFormula("100+50");
        List<DynamicObject> rows = AnalysisFormulaUtil.getFormulaDyo(sm, templateId, "", false);
        assertEquals(3, rows.size());
        assertEquals("=V(\"@\",\"EB\") Account| @| A2:D3 3", line(rows.get(0)));
        assertEquals("=100+50 Account| 1001|    ", line(rows.get(2)));
        assertEquals(2, AnalysisFormulaUtil.getFormulaDyo(sm, templateId, "", true).size());
        DynamicObject cell = AnalysisFormulaUtil.getCellFormulaDyo(sm, "V(\"@\",\"EB\")", templateId, "", false);
        assertEquals("V(\"@\",\"EB\") Account| @| A2:D3 3", line(cell));
    }

    /** An ACCT float assist ("1122|D1|@") names its assist dimension once; its members map through the member mapping, else stand for themselves. */
    @Test
    public void acctFloatAssistsAndTheirMappedMembers() {
        Pair<List<String>, List<String>> assists = Pair.onePair(new java.util.ArrayList<>(), new java.util.ArrayList<>());
        AnalysisFormulaUtil.generateFloatAcctDy("ACCT(\"\",\"\",\"1122|D1|@\",\"EB\")+ACCT(\"\",\"\",\"2202|D1|@\",\"EB\")", assists);
        assertEquals("[D1|@] [D1]", assists.p1 + " " + assists.p2);
        mapToC01("Entity", "E01");
        java.util.Map<String, java.util.Set<String>> members = new java.util.HashMap<>();
        members.put("D1", new java.util.TreeSet<>(java.util.Arrays.asList("E01", "E02")));
        assertEquals("{D1_-E01=[C01], D1_-E02=[E02]}", new java.util.TreeMap<>(AnalysisFormulaUtil.getAssgrpMapValue(members, modelId).asMap()).toString());
        assertEquals("[D1]", AnalysisFormulaUtil.getFormulaDimPairByCache("ACCT(\"\",\"\",\"1122|D1|@\",\"EB\")").p2.toString());
    }

    /**
     * A float line's ACCT float assist in the report's float analysis: the assist type D1 mapped to the account on the dimension
     * mapping page, the account 1001 mapped to the assist member C01 (stored); the float line's formula is filled per account, 1001 as C01.
     */
    @Test
    public void acctFloatAssistTakesTheMappedDimension() {
        // the assist type is the host's base data, stored as the host holds it
        DynamicObject type = BusinessDataServiceHelper.newDynamicObject("bd_asstacttype");
        type.set("number", "D1");
        type.set("name", "Customer");
        SaveServiceHelper.save(new DynamicObject[] {type});
        long account = QueryServiceHelper.queryOne("bcm_dimension", "id",
                new QFilter("model", "=", modelId).and("number", "=", "Account").toArray()).getLong("id");
        host.run("open bcm_datacollection KEY_MODEL_ID=\"" + modelId + "\"", "item toolbarap baritemap_dim_reflect", "tab tabap float", "newrow entryentity",
                "f7 owndim " + account + " 0", "f7 otherdim " + type.getPkValue() + " 0", "click btn_save", "close");
        // 1001 -> C01 stored as the member mapping page keeps its rows: no form here makes it, as the page's dimension
        // picker (bcmdim) offers the Period and Entity dimensions only
        DynamicObject mapping = BusinessDataServiceHelper.newDynamicObject("bcm_membermapentity");
        mapping.set("model", modelId);
        mapping.set("bcmdim", account);
        mapping.set("bcmmember", "1001");
        mapping.set("assttype", "D1");
        mapping.set("asstmember", "C01");
        mapping.set("formula", "acct,acctcf,acctage");
        SaveServiceHelper.save(new DynamicObject[] {mapping});
        sm.getBook().getSheet(0).getCell(1, 3).setFormula("ACCT(\"\",\"\",\"1122|D1|@\",\"EB\")");
        List<DynamicObject> lines = AnalysisFormulaUtil.getFormulaDyo(sm, templateId, "", true).subList(0, 1);
        List<DynamicObject> filled = kd.fi.bcm.formplugin.template.util.TemplateFloatUtil.analysisFloat(lines,
                java.util.Arrays.asList(java.util.Arrays.asList("1001"), java.util.Arrays.asList("1002")), java.util.Arrays.asList("Account"), modelId);
        assertEquals(host.printed(), 2, filled.size());
        assertEquals("=ACCT(\"\",\"\",\"1122|D1|C01\",\"EB\") 1001|", filled.get(0).getString("datafrom") + " " + filled.get(0).getString("membkey"));
        assertEquals("=ACCT(\"\",\"\",\"1122|D1|1002\",\"EB\") 1002|", filled.get(1).getString("datafrom") + " " + filled.get(1).getString("membkey"));
        // the float cell's link formula starts from the float area the cell lies in
        assertEquals("A2:D3", kd.fi.bcm.formplugin.template.util.TemplateFloatUtil.getBasePointInfoByMdCell(sm, 1, 3).getDynaRange());
    }

    /** The member (of the dimension) mapped to the assist member C01 of the assist type D1 on the member mapping page (bcm_membermap);
     *  the row's member is refused before its dimension is chosen. */
    private void mapToC01(String dimension, String member) {
        long dim = QueryServiceHelper.queryOne("bcm_dimension", "id", new QFilter("model", "=", modelId).and("number", "=", dimension).toArray()).getLong("id");
        AbstractFormView page = host.run("use bcm_apphome", "open bcm_membermap modelId=" + modelId, "newrow entryentity", "click bcmmember");
        assertEquals("[[error] 当前行的维度不能为空。]", JobHost.errors(page).toString());
        host.run("f7 bcmdim " + dim + " 0", "set bcmmember " + member + " 0", "set assttype D1 0", "set asstmember C01 0", "op donothing");
        assertTrue(host.printed(), page.getMessages().contains("[success] 保存成功。"));
        host.run("close");
    }

    private static String line(DynamicObject row) {
        return row.getString("datafrom") + " " + row.getString("dimkey") + " " + row.getString("membkey") + " "
                + row.getString("floatarea") + " " + row.getString("floatindex");
    }

    private static MultiViewTemplateProcess editor(AbstractFormView sheet) {
        for (IFormPlugin plugin : sheet.getPlugins()) {
            if (plugin instanceof MultiViewTemplateProcess) {
                return (MultiViewTemplateProcess) plugin;
            }
        }
        throw new AssertionError("no sheet editor on " + sheet.getFormId());
    }
}
