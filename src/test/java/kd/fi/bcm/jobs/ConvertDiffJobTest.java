package kd.fi.bcm.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.AbstractFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Conversion differences from their list (bcm_convertdifflist): the new row's basic information opens the main page
 * bcm_convertdiffmainpage with its range page bcm_convertdiffrange and formula page bcm_convertdiffformula, which save it together.
 */
public class ConvertDiffJobTest {
    private final JobHost host = new JobHost().signIn();

    @After
    public void restore() {
        host.restore();
    }

    /**
     * The main page's save asks the formula page for its text: without an equals sign it is refused; with one the conversion
     * difference is kept with the range picked on the range page (Account, its root member) and the formula's two sides. The
     * list exports it (bar_export): its row of the sheet.
     */
    @Test
    public void mainPageSavesTheRangeAndTheFormula() throws java.io.IOException {
        long modelId = monthlyModel();
        long scenario = QueryServiceHelper.queryOne("bcm_scenemembertree", "id", new QFilter[] {new QFilter("model", "=", modelId),
                new QFilter("number", "=", "MRpt")}).getLong("id");
        long account = QueryServiceHelper.queryOne("bcm_accountmembertree", "id", new QFilter[] {new QFilter("model", "=", modelId),
                new QFilter("number", "=", "Account")}).getLong("id");
        AbstractFormView main = host.run("use bcm_apphome", "open bcm_convertdifflist KEY_MODEL_ID=" + modelId, "set scenario " + scenario,
                "node treeviewap NOTEMPLATEID123456", "item toolbarap bar_new", "set number CD01", "set name Diff1", "set priority \"1\"",
                "click btn_confirm", "use bcm_convertdiffmainpage");
        assertEquals(host.printed(), "bcm_convertdiffmainpage", main.getFormId());
        host.run("use bcm_convertdiffrange", "item toolbarap bar_adddim", "select 1", "click btnok", "use bcm_convertdiffrange",
                "click mapdimaccount", "node membertreeap " + account, "click addoneb", "click btnok",
                "use bcm_convertdiffmainpage", "item toolbarap bar_save", "use bcm_convertdiffformula", "custom cvtformulasettingtext getText 1");
        assertTrue(host.printed(), main.getMessages().contains("[error] 公式中必须有等号。"));
        assertEquals(host.printed(), "bcm_convertdiffformula", host.run("use bcm_convertdiffmainpage", "item toolbarap bar_save",
                "use bcm_convertdiffformula", "custom cvtformulasettingtext getText V(\"A.1001\")=V(\"A.1002\")").getFormId());
        assertTrue(host.printed(), main.getMessages().contains("[success] 保存成功。"));
        DynamicObject stored = QueryServiceHelper.queryOne("bcm_convertdiffentity", "name, priority, leftformula, rightformula, entryentity.memberid",
                new QFilter("number", "=", "CD01").toArray());
        assertEquals(host.printed(), "Diff1 1 " + account, stored.getString("name") + " " + stored.getString("priority") + " "
                + stored.getString("entryentity.memberid"));
        assertTrue(stored.toString(), stored.getString("leftformula").contains("1001") && stored.getString("rightformula").contains("1002"));
        java.io.File file = java.io.File.createTempFile("convertdiff", ".xlsx");
        file.deleteOnExit();
        host.run("use bcm_convertdiffmainpage", "close", "use bcm_convertdifflist", "close", "use bcm_apphome", "open bcm_convertdifflist KEY_MODEL_ID=" + modelId,
                "set scenario " + scenario, "node treeviewap NOTEMPLATEID123456", "select 0", "item toolbarap bar_export", "download " + file);
        assertEquals(host.printed(), "[CD01 Diff1 V(\"A.1001\")=V(\"A.1002\")]", PermJobTest.sheetRows(file, "number", "name", "vformula").toString());
    }

    /** A save with the formula editor empty is refused, and the editor's next text (a display refresh) saves nothing. */
    @Test
    public void saveRefusedOnAnEmptyFormulaIsNotTakenUpByTheNextText() {
        long modelId = monthlyModel();
        AbstractFormView main = host.run("use bcm_apphome", "open bcm_convertdifflist KEY_MODEL_ID=" + modelId, "set scenario "
                + member("bcm_scenemembertree", modelId, "MRpt"), "node treeviewap NOTEMPLATEID123456", "item toolbarap bar_new",
                "set number CD01", "set name Diff1", "set priority \"1\"", "click btn_confirm", "use bcm_convertdiffmainpage");
        host.run("item toolbarap bar_save", "use bcm_convertdiffformula").customEvent("cvtformulasettingtext", "getText", "");
        assertTrue(host.printed(), main.getMessages().contains("[error] 请填写公式。"));
        host.run("custom cvtformulasettingtext getText V(\"A.1001\")=V(\"A.1002\")");
        assertFalse(host.printed(), QueryServiceHelper.exists("bcm_convertdiffentity", new QFilter("number", "=", "CD01").toArray()));
    }

    /**
     * A conversion difference exported from the list imports back as an override on the list's bar_import: while the
     * model lacks the accounts its formula names, the rows are refused; with them, the exported right side comes back.
     */
    @Test
    public void exportedFileImportsBackAsAnOverride() throws java.io.IOException {
        long modelId = monthlyModel();
        long scenario = member("bcm_scenemembertree", modelId, "MRpt");
        String side = "\",\"CT.EndingBalance\",\"DT.DataType\",\"MG.PRCGAAP\")";
        String[] list = {"use bcm_apphome", "open bcm_convertdifflist KEY_MODEL_ID=" + modelId, "set scenario " + scenario, "node treeviewap NOTEMPLATEID123456"};
        host.run(list);
        host.run("item toolbarap bar_new", "set number CD01", "set name Diff1", "set priority \"1\"", "click btn_confirm", "use bcm_convertdiffmainpage",
                "item toolbarap bar_save", "use bcm_convertdiffformula", "custom cvtformulasettingtext getText V(\"A.1001" + side + "=V(\"A.1002" + side,
                "use bcm_convertdiffmainpage", "close", "close");
        java.io.File file = java.io.File.createTempFile("convertdiff", ".xlsx");
        file.deleteOnExit();
        host.run(list);
        host.run("select 0", "item toolbarap bar_export", "download " + file, "link number 0", "use bcm_convertdiffmainpage", "item toolbarap bar_save",
                "use bcm_convertdiffformula", "custom cvtformulasettingtext getText V(\"A.1001" + side + "=V(\"A.1001" + side, "use bcm_convertdiffmainpage", "close",
                "use bcm_convertdifflist", "import kd.fi.bcm.formplugin.convertdifference.ConvertDiffImportPlugin bcm_convertdiffentity " + file + " importtype=override");
        assertTrue(host.printed(), host.printed().contains("维度A的成员1001不存在。"));
        host.run("close", "open bcm_dimensionmanager KEY_MODEL_ID=\"" + modelId + "\"", "node treeviewap 科目(A)", "row treeentryentity 0",
                "item toolbarap baritemaddsub", "set number 1001", "set name Cash", "op save", "close", "row treeentryentity 0",
                "item toolbarap baritemaddsub", "set number 1002", "set name Bank", "op save", "close", "close");
        host.run(list);
        host.run("item toolbarap bar_import", "set importtype override", "set keyfields id", "upload " + file, "click btnok");
        String right = QueryServiceHelper.queryOne("bcm_convertdiffentity", "rightformula", new QFilter("number", "=", "CD01").toArray()).getString("rightformula");
        assertTrue(host.printed(), right.startsWith("V(\"A.1002\",\"CT.EndingBalance\""));
    }

    /**
     * The formula page's f(x) opens bcm_cvtdiffvformula on the dimensions outside the range: an OK with a required member
     * empty is refused; with ChangeType and DataType picked it hands the V formula, ending in the currency combo's value, back.
     */
    @Test
    public void memberPageHandsTheVFormulaBack() {
        long modelId = monthlyModel();
        String changeType = "f7 bcm_changetypemembertree " + member("bcm_changetypemembertree", modelId, "ChangeType");
        String dataType = "f7 bcm_userdefinedmembertree_datatype " + member("bcm_userdefinedmembertree", modelId, "DataType");
        AbstractFormView page = host.run("use bcm_apphome", "open bcm_convertdifflist KEY_MODEL_ID=" + modelId, "node treeviewap NOTEMPLATEID123456",
                "item toolbarap bar_new", "set number CD01", "set name Diff1", "set priority \"1\"", "click btn_confirm", "use bcm_convertdiffrange",
                "item toolbarap bar_adddim", "select 1", "click btnok", "use bcm_convertdiffrange", "click mapdimaccount", "node membertreeap "
                + member("bcm_accountmembertree", modelId, "Account"), "click addoneb", "click btnok", "use bcm_convertdiffformula",
                "custom cvtformulasettingtext f(x)", "op confirm"); // Account, in the range, is left out of the formula
        assertEquals(host.printed(), "bcm_cvtdiffvformula", page.getFormId());
        assertTrue(host.printed(), host.printed().contains("维度【数据类型】不允许为空。")); // ChangeType starts on EndingBalance
        for (String currency : new String[] {"CvtAfter", "CvtBefore"}) {
            AbstractFormView formula = host.run("use bcm_convertdiffformula", "custom cvtformulasettingtext f(x)", changeType, dataType,
                    "set cvtdiffcurrency " + currency, "op confirm", "use bcm_convertdiffformula");
            String text = formula.getControl("cvtformulasettingtext").toString();
            String sign = text.substring(text.lastIndexOf("formula_fx_"), text.lastIndexOf("formula_fx_") + 16);
            String vformula = formula.getPageCache().get(sign);
            assertTrue(vformula, vformula.startsWith("V(") && vformula.contains("\"CT.ChangeType\"") && vformula.contains("\"DT.DataType\"")
                    && vformula.endsWith(",\"C." + currency + "\")"));
        }
    }

    /**
     * The basic information's effective rows take several periods each (periodcol a multi-select): FY2026 with M_M01 and M_M02
     * and FY2027 (added under AllYear) with M_M06 are confirmed and saved, and the basic information opened again from the
     * saved difference's main page (bar_base) shows both rows with their periods.
     */
    @Test
    public void basicInformationKeepsTwoRowsOfSeveralPeriods() {
        long modelId = monthlyModel();
        host.run("open bcm_dimensionmanager KEY_MODEL_ID=\"" + modelId + "\"", "node treeviewap 财年(Y)", "row treeentryentity 1",
                "item toolbarap baritemaddsub", "op save", "close", "close");
        String[] list = {"use bcm_apphome", "open bcm_convertdifflist KEY_MODEL_ID=" + modelId, "set scenario " + member("bcm_scenemembertree", modelId, "MRpt"),
                "node treeviewap NOTEMPLATEID123456"};
        String periods = member("bcm_periodmembertree", modelId, "M_M01") + "," + member("bcm_periodmembertree", modelId, "M_M02");
        host.run(list);
        host.run("item toolbarap bar_new", "set number CD01", "set name Diff1", "set priority \"1\"", "newrow entryentity", "newrow entryentity",
                "f7 yearcol " + member("bcm_fymembertree", modelId, "FY2026") + " 0", "f7 periodcol " + periods + " 0",
                "f7 yearcol " + member("bcm_fymembertree", modelId, "FY2027") + " 1", "f7 periodcol " + member("bcm_periodmembertree", modelId, "M_M06") + " 1",
                "click btn_confirm", "use bcm_convertdiffmainpage", "item toolbarap bar_save", "use bcm_convertdiffformula",
                "custom cvtformulasettingtext getText V(\"A.1001\")=V(\"A.1002\")", "use bcm_convertdiffmainpage", "close", "close");
        host.run(list);
        AbstractFormView info = host.run("link number 0", "use bcm_convertdiffmainpage", "item toolbarap bar_base");
        StringBuilder rows = new StringBuilder();
        for (DynamicObject row : info.getModel().getEntryEntity("entryentity")) {
            rows.append(row.getDynamicObject("yearcol").getString("number"));
            row.getDynamicObjectCollection("periodcol").forEach(period -> rows.append(' ').append(period.getDynamicObject("fbasedataid").getString("number")));
            rows.append(';');
        }
        assertEquals(host.printed(), "FY2026 M_M01 M_M02;FY2027 M_M06;", rows.toString());
    }

    /**
     * The range's dimensions removed one by one (bar_deldim; the last through a null value, which leaves the
     * multi-select empty) leave no dimension and an empty panel, with no error: saved, the difference keeps no range.
     */
    @Test
    public void lastRangeDimensionRemovedLeavesNoRange() {
        long modelId = monthlyModel();
        AbstractFormView range = host.run("use bcm_apphome", "open bcm_convertdifflist KEY_MODEL_ID=" + modelId, "set scenario "
                + member("bcm_scenemembertree", modelId, "MRpt"), "node treeviewap NOTEMPLATEID123456", "item toolbarap bar_new", "set number CD01",
                "set name Diff1", "set priority \"1\"", "click btn_confirm", "use bcm_convertdiffrange", "item toolbarap bar_adddim", "select 1 3 5",
                "click btnok", "use bcm_convertdiffrange", "item toolbarap bar_deldim", "item toolbarap bar_deldim",
                "item toolbarap bar_deldim"); // Account, AuditTrail and ChangeType added, then removed
        assertEquals(host.printed(), "[] 0", JobHost.errors(range) + " " + range.getModel().getDataEntity().getDynamicObjectCollection("dimension").size());
        AbstractFormView main = host.run("use bcm_convertdiffmainpage", "item toolbarap bar_save", "use bcm_convertdiffformula",
                "custom cvtformulasettingtext getText V(\"A.1001\")=V(\"A.1002\")", "use bcm_convertdiffmainpage");
        assertTrue(host.printed(), main.getMessages().contains("[success] 保存成功。")); // no box of Account left to fill
        assertEquals(host.printed(), null, QueryServiceHelper.queryOne("bcm_convertdiffentity", "entryentity.memberid",
                new QFilter("number", "=", "CD01").toArray()).get("entryentity.memberid"));
    }

    /**
     * On a saved difference's main page a new level (bar_itemaddlevel) opens the basic information with its box
     * untemp unticked; confirmed so, the level saves as a difference of its own beside the first, which keeps its range. The
     * box ticked with no template is refused.
     */
    @Test
    public void newLevelIsConfirmedAndSavedBesideTheFirst() {
        long modelId = monthlyModel();
        long account = member("bcm_accountmembertree", modelId, "Account");
        String[] level = {"use bcm_convertdiffmainpage", "item toolbarap bar_itemaddlevel", "use bcm_convertdiffformula",
                "custom cvtformulasettingtext getText V(\"A.1001\")=V(\"A.1002\")"};
        host.run("use bcm_apphome", "open bcm_convertdifflist KEY_MODEL_ID=" + modelId, "set scenario " + member("bcm_scenemembertree", modelId, "MRpt"),
                "node treeviewap NOTEMPLATEID123456", "item toolbarap bar_new", "set number CD01", "set name Diff1", "set priority \"1\"",
                "click btn_confirm", "use bcm_convertdiffrange", "item toolbarap bar_adddim", "select 1", "click btnok", "use bcm_convertdiffrange",
                "click mapdimaccount", "node membertreeap " + account, "click addoneb", "click btnok", "use bcm_convertdiffmainpage",
                "item toolbarap bar_save", level[2], level[3]);
        AbstractFormView info = host.run(level);
        host.run("set number CD02", "set name Diff2", "set priority \"8\"", "click btn_confirm");
        assertEquals(host.printed(), "[]", JobHost.errors(info).toString());
        AbstractFormView main = host.run("use bcm_convertdiffmainpage", "item toolbarap bar_save", level[2], level[3], "use bcm_convertdiffmainpage");
        assertTrue(host.printed(), main.getMessages().stream().filter("[success] 保存成功。"::equals).count() == 2);
        StringBuilder stored = new StringBuilder();
        QueryServiceHelper.query("bcm_convertdiffentity", "number, priority, entryentity.memberid", new QFilter("model", "=", modelId).toArray(), "number")
                .forEach(row -> stored.append(row.getString("number")).append(' ').append(row.getString("priority")).append(' ')
                        .append(row.get("entryentity.memberid")).append(';'));
        assertEquals(host.printed(), "CD01 1 " + account + ";CD02 8 null;", stored.toString());
        info = host.run(level);
        assertTrue(host.printed(), host.run("set number CD03", "set name Diff3", "set untemp true", "click btn_confirm").getMessages()
                .contains("[tip] 请选择模板。") && "bcm_convertdiffinfo".equals(info.getFormId()));
    }

    /**
     * Templates TD1 and TD2 made on the template list; a difference made on TD1's node of the list with TD1
     * picked (untemp ticked, multitemplate a multi-select) and its new level with both are confirmed and saved; TD2's node
     * lists the level alone, TD1's both, and the level reopened (bar_base) shows its two templates.
     */
    @Test
    public void differenceAndItsLevelWithTemplatesAreSavedUnderTheirNodes() {
        long modelId = monthlyModel();
        for (String number : new String[] {"TD1", "TD2"}) {
            host.run("use bcm_apphome", "open bcm_templatelist KEY_MODEL_ID=" + modelId, "node templatecatalog 模板分类", "item toolbarap btn_addcustomtemplate",
                    "set number " + number, "set name " + number, "op confirm",
                    "spread template_spread invokePluginMethod invokemethod=actionSave data={\"sheets\":{\"S\":{}}}", "close", "use bcm_templatelist", "close");
        }
        long td1 = member("bcm_templateentity", modelId, "TD1");
        long td2 = member("bcm_templateentity", modelId, "TD2");
        String[] list = {"use bcm_apphome", "open bcm_convertdifflist KEY_MODEL_ID=" + modelId, "set scenario " + member("bcm_scenemembertree", modelId, "MRpt")};
        String[] save = {"use bcm_convertdiffmainpage", "item toolbarap bar_save", "use bcm_convertdiffformula", "custom cvtformulasettingtext getText V(\"A.1001\")=V(\"A.1002\")"};
        host.run(list);
        AbstractFormView info = host.run("node treeviewap " + td1, "item toolbarap bar_new", "set number CD01", "set name Diff1", "set priority \"1\"",
                "set untemp true", "f7 multitemplate " + td1, "click btn_confirm");
        host.run(save);
        host.run(save[0], "item toolbarap bar_itemaddlevel", save[2], save[3]);
        AbstractFormView level = host.run("set number CD02", "set name Diff2", "set priority \"2\"", "set untemp true", "f7 multitemplate " + td1 + "," + td2,
                "click btn_confirm");
        host.run(save);
        AbstractFormView main = host.run(save[0]);
        assertEquals(host.printed(), "[] [] 2", JobHost.errors(info) + " " + JobHost.errors(level) + " "
                + main.getMessages().stream().filter("[success] 保存成功。"::equals).count());
        host.run("use bcm_convertdiffmainpage", "close", "use bcm_convertdifflist", "close");
        host.run(list);
        StringBuilder nodes = new StringBuilder();
        for (long template : new long[] {td1, td2}) {
            ((kd.bos.list.BillList) host.run("node treeviewap " + template).getControl("billlistap")).getCurrentListAllRowCollection()
                    .forEach(row -> nodes.append(row.getNumber()).append(' '));
            nodes.append(';');
        }
        assertEquals(host.printed(), "CD01 CD02 ;CD02 ;", nodes.toString());
        AbstractFormView reopened = host.run("link number 0", "use bcm_convertdiffmainpage", "item toolbarap bar_base");
        StringBuilder shown = new StringBuilder();
        reopened.getModel().getDataEntity().getDynamicObjectCollection("multitemplate").forEach(row -> shown.append(row.getDynamicObject("fbasedataid").getString("number")));
        assertEquals(host.printed(), "TD1TD2", shown.toString());
    }

    /**
     * A catalog made on the template list with templates TQ301 and TQ302 in it; a difference given both, made on
     * TQ301's node, is listed once on the catalog's node, and counted once.
     */
    @Test
    public void differenceWithTwoTemplatesOfACatalogIsListedOnceOnItsNode() {
        long modelId = monthlyModel();
        host.run("use bcm_apphome", "open bcm_templatelist KEY_MODEL_ID=" + modelId, "node templatecatalog 模板分类", "click btn_addnew", "set number TQ300",
                "set name TplCat", "op save", "close");
        for (String number : new String[] {"TQ301", "TQ302"}) {
            host.run("use bcm_templatelist", "node templatecatalog TplCat", "item toolbarap btn_addcustomtemplate", "set number " + number, "set name " + number,
                    "op confirm", "spread template_spread invokePluginMethod invokemethod=actionSave data={\"sheets\":{\"S\":{}}}", "close");
        }
        long tq301 = member("bcm_templateentity", modelId, "TQ301");
        host.run("use bcm_templatelist", "close", "open bcm_convertdifflist KEY_MODEL_ID=" + modelId, "set scenario " + member("bcm_scenemembertree", modelId, "MRpt"),
                "node treeviewap " + tq301, "item toolbarap bar_new", "set number CD01", "set name Diff1", "set priority \"1\"", "set untemp true",
                "f7 multitemplate " + tq301 + "," + member("bcm_templateentity", modelId, "TQ302"), "click btn_confirm", "use bcm_convertdiffmainpage",
                "item toolbarap bar_save", "use bcm_convertdiffformula", "custom cvtformulasettingtext getText V(\"A.1001\")=V(\"A.1002\")",
                "use bcm_convertdiffmainpage", "close", "use bcm_convertdifflist");
        kd.bos.list.BillList list = (kd.bos.list.BillList) host.run("node treeviewap " + member("bcm_templatecatalog", modelId, "TQ300")).getControl("billlistap");
        StringBuilder rows = new StringBuilder();
        list.getCurrentListAllRowCollection().forEach(row -> rows.append(row.getNumber()).append(' '));
        assertEquals(host.printed(), "CD01 of 1", rows + "of " + list.getRealCount());
    }

    /**
     * The main page closed with its formula changed and Yes answered saves, then closes; a save refused there asks again on the next close.
     */
    @Test
    public void closeAnsweredYesSavesThenCloses() {
        long modelId = monthlyModel();
        String[] text = {"use bcm_convertdiffformula", "custom cvtformulasettingtext getText V(\"A.1001\")=V(\"A.1002\")"};
        AbstractFormView main = host.run("use bcm_apphome", "open bcm_convertdifflist KEY_MODEL_ID=" + modelId, "set scenario "
                + member("bcm_scenemembertree", modelId, "MRpt"), "node treeviewap NOTEMPLATEID123456", "item toolbarap bar_new", "set number CD01",
                "set name Diff1", "set priority \"1\"", "click btn_confirm", "use bcm_convertdiffmainpage", "close", "use bcm_convertdiffformula",
                "custom cvtformulasettingtext getText 1", "use bcm_convertdiffmainpage", "confirm yes", "use bcm_convertdiffformula",
                "custom cvtformulasettingtext getText 1", "use bcm_convertdiffmainpage", "close");
        host.run(text);
        assertEquals(host.printed(), "false 1", main.isClosed() + " " + main.getPendingConfirms().size());
        host.run("use bcm_convertdiffmainpage", "confirm yes");
        host.run(text);
        assertTrue(host.printed(), main.isClosed() && main.getMessages().contains("[success] 保存成功。"));
    }

    /** DS01 and the model M001 made through their forms, with month periods (its scenario MRpt reports monthly); its id. */
    private long monthlyModel() {
        host.run("open bcm_datasourceedit", "set number DS01", "set name Cube1", "set serveraddress 127.0.0.1", "set port 8080", "op save", "close",
                "open bcm_modellist", "item toolbarap tblnew", "set shownumber M001", "set number M001", "set name Group", "set isdetailtomonth true",
                "op save", "close", "close");
        return QueryServiceHelper.queryOne("bcm_model", "id", new QFilter("shownumber", "=", "M001").toArray()).getLong("id");
    }

    private static long member(String entity, long modelId, String number) {
        return QueryServiceHelper.queryOne(entity, "id", new QFilter[] {new QFilter("model", "=", modelId), new QFilter("number", "=", number)}).getLong("id");
    }
}
