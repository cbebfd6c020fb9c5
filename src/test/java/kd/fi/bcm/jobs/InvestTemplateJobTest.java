package kd.fi.bcm.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.After;
import org.junit.Test;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.AbstractFormView;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.mvc.form.ClientViewProxy;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Elimination templates exported from the paper template list and imported through its import page
 * (PaperTemplateListPlugin, PaperTmplImportPlugin, InvTmplImportExportHelper).
 */
public class InvestTemplateJobTest {
    private final JobHost host = new JobHost().signIn();

    @After
    public void restore() {
        host.restore();
    }

    /**
     * The elimination template editor opened from the list's new template lays its sheet out on the layout page it opens
     * on a selected cell (InvSheetTemplateEditPlugin btn_dimsetting, InvSheetRankPlugin): the page offers the float
     * fields in their order and the layout types; a model without an equity extended model is told to add one.
     */
    @Test
    public void templateEditorOpensItsLayoutPageOnASelectedCell() {
        openList(host, host.newModel());
        host.run("item toolbarap btn_addtemplate", "set number T01", "set name Elim", "op confirm", "close", "item toolbarap btn_dimsetting");
        assertTrue(host.printed(), host.printed().contains("请先选中单元格。"));
        host.run("spread template_spread selectedSpread sel=0,0", "item toolbarap btn_dimsetting");
        assertEquals("bcm_invsheet_rank", host.current().getFormShowParameter().getFormId());
        assertEquals(4, host.current().getModel().getEntryEntity("orderList").size());
        assertEquals("1", host.current().getModel().getValue("spreadtype"));
        assertTrue(host.printed(), host.printed().contains("获取拓展维信息失败"));
    }

    /**
     * An elimination template laid out on its layout page and saved from its editor (InvSheetRankPlugin,
     * InvSheetTemplateEditPlugin): the model's equity extended model made through the dimension forms, a relation type
     * on the relation type list's new page; the page offers the equity model, hands the layout back and the editor's
     * save keeps it with the template, which the list then shows and opens again.
     */
    @Test
    public void templateLaidOutOnItsLayoutPageIsSaved() {
        long modelId = host.newModel();
        long[] made = laidOutTemplate(host, modelId);
        long extModel = made[0];
        long relation = made[1];
        DynamicObject template = QueryServiceHelper.queryOne("bcm_papertemplate", "id,extdimid,spreadtype,showtype,floatfieldorder",
                new QFilter[] { new QFilter("model", "=", modelId), new QFilter("number", "=", "T01") });
        assertTrue(host.printed(), template != null);
        assertEquals(extModel + " 1 1 {\"relationtype\":true,\"unitorg\":false,\"shareholder\":false,\"investeecompany\":false}",
                template.getLong("extdimid") + " " + template.getString("spreadtype") + " " + template.getString("showtype") + " "
                        + template.getString("floatfieldorder"));
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(template.get("id"), "bcm_papertemplate");
        assertEquals(relation, stored.getDynamicObjectCollection("invrelationtype").get(0).getDynamicObject("fbasedataid").getLong("id"));
        // the list's elimination catalog shows it on its scenario, and its number opens it in the editor again
        AbstractFormView editor = host.run("close", "node templatecatalog 投资抵消模板", "select 0", "link number 0");
        assertEquals(host.printed(), "编辑模板-Elim V1.0", editor.getFormShowParameter().getCaption());
    }

    /**
     * The formula picker the sheet's f(x) opens lists a text of two functions one a row on its formula list (btnformula ->
     * bcm_invrptformulaedit, InvestRptFormulaListPlugin); OK with none picked asks for one, the row picked goes back to the
     * picker, which opens that function's guide (bcm_formulaparam_wide, seven parameters) filled in from it; its OK hands the
     * edited function back into the picker's text, without the must-input fetch type it is refused.
     */
    @Test
    public void pickersFormulaListHandsTheRowPickedBack() {
        laidOutTemplate(host, host.newModel());
        String share = "Getinvper(\"\",\"\",\"ShareScale\",\"\",\"\",\"\",\"\")";
        String amount = "Getinvper(\"\",\"\",\"InvestAmount\",\"\",\"\",\"\",\"\")";
        AbstractFormView list = host.run("spread template_spread selectedSpread sel=4,1", "spread template_spread showFormulaPanel r=4 c=1",
                "set txtadvance_tag " + share + "*1000+" + amount, "click btnformula");
        assertEquals("bcm_invrptformulaedit", list.getFormShowParameter().getFormId());
        assertEquals(share + " " + amount, list.getModel().getValue("formula", 0) + " " + list.getModel().getValue("formula", 1));
        host.run("click btnok");
        assertEquals("[tip] 请选择公式", list.getMessages().get(list.getMessages().size() - 1));
        AbstractFormView guide = host.run("row formulalist 1", "click btnok");
        assertEquals("bcm_formulaparam_wide", guide.getFormShowParameter().getFormId());
        assertEquals(host.printed(), "InvestAmount", guide.getModel().getValue("fetchtype"));
        host.run("set fetchtype \"\"", "click btn_confirm");
        assertEquals("[tip] 取数类型不能为空。", guide.getMessages().get(guide.getMessages().size() - 1));
        AbstractFormView picker = host.run("set fetchtype InvestAmount", "set holder E01", "click btn_confirm", "use bcm_formulapicker_invest");
        assertEquals(host.printed(), share + "*1000+getinvper(\"\",\"\",\"InvestAmount\",\"E01\",\"\",\"\",\"\")", picker.getModel().getValue("txtadvance_tag"));
    }

    /**
     * The Esp guide (bcm_espfunctionset, EspFunctionSettingPlugin) the picker opens on an Esp row of its formula list: the
     * relation type emptied is refused, each of two functions edited in turn goes back into the picker's text.
     */
    @Test
    public void espGuideHandsEachEditedFunctionBack() {
        laidOutTemplate(host, host.newModel());
        AbstractFormView guide = host.run("spread template_spread selectedSpread sel=4,1", "spread template_spread showFormulaPanel r=4 c=1",
                "set txtadvance_tag Esp(\"1\",\"3\",\"\",\"\",\"\",\"\",\"\")+Esp(\"2\",\"3\",\"\",\"\",\"\",\"\",\"\")",
                "click btnformula", "row formulalist 0", "click btnok");
        assertEquals("bcm_espfunctionset", guide.getFormShowParameter().getFormId());
        host.run("set sharescaletype null", "click confirm");
        assertTrue(host.printed(), host.printed().contains("请选择持股比例类型。"));
        AbstractFormView picker = host.run("set sharescaletype \"3\"", "click confirm", "use bcm_formulapicker_invest", "click btnformula",
                "row formulalist 1", "click btnok", "set sharescaletype \"5\"", "click confirm", "use bcm_formulapicker_invest");
        assertEquals(host.printed(), "esp(\"3\",\"4\",\"\",\"\",\"\",\"\",\"\")+esp(\"5\",\"2\",\"\",\"\",\"\",\"\",\"\")",
                picker.getModel().getValue("txtadvance_tag"));
    }

    /**
     * The Desp guide (bcm_despfunctionset, DespFunctionSettingPlugin) the picker's desp node opens: the enabled change type and
     * fetch type picked go into the cell and the guide reopens on them; a Desp of six parameters is refused.
     */
    @Test
    public void despGuideKeepsItsChangeTypeInTheCell() {
        long modelId = host.newModel();
        host.run("open bcm_invchangetypelist model=\"" + modelId + "\"", "item toolbarap tblnew new", "set number ZZ01", "set name Buyin",
                "item tbmain bar_save save", "close", "close", "open bcm_invchangetypelist model=\"" + modelId + "\"", "select 0", "op enable", "close");
        long changeType = member("bcm_invchangetype", modelId, "ZZ01");
        laidOutTemplate(host, modelId);
        AbstractFormView guide = host.run("spread template_spread selectedSpread sel=4,1", "spread template_spread showFormulaPanel r=4 c=1",
                "click btnremove", "node formulatree desp", "click btnconfirm");
        assertEquals("bcm_despfunctionset", guide.getFormShowParameter().getFormId());
        guide = host.run("set invchangetype " + changeType, "set numbertype \"4\"", "click confirm", "use bcm_invsheettemplateedit",
                "spread template_spread showFormulaPanel r=4 c=1");
        assertEquals(host.printed(), changeType, ((DynamicObject) guide.getModel().getValue("invchangetype")).getLong("id"));
        assertEquals("4", guide.getModel().getValue("numbertype"));
        host.run("use bcm_invsheettemplateedit", "spread template_spread selectedSpread sel=4,2", "spread template_spread showFormulaPanel r=4 c=2",
                "set txtadvance_tag Desp(\"ZZ01\",\"ShareScale\",\"\",\"\",\"\",\"\")", "click btnconfirm", "use bcm_invsheettemplateedit",
                "spread template_spread showFormulaPanel r=4 c=2");
        assertTrue(host.printed(), host.printed().contains("公式个数不符合规范。"));
    }

    /**
     * The Getinvper guide (bcm_invperformula, GetInvPerFormulaPlugin) a cell holding one Getinvper opens: without a share case
     * refused; on the default case the date picked on bcm_datepick (DatePickFormPlugin) and the start date BeginYear are kept in
     * the cell by name, as the guide reads them back; the Getinvact guide keeps the change type picked on its list.
     */
    @Test
    public void getinvperGuideKeepsItsDatesInTheCell() {
        long modelId = host.newModel();
        host.run("open bcm_invsharerelalist model=" + modelId, "item toolbarap btn_case", "item toolbarap tblnew new", "set number defaultInvest",
                "set name Default", "op save", "close", "close", "close", "open bcm_invchangetypelist model=\"" + modelId + "\"", "item toolbarap tblnew new",
                "set number ZZ01", "set name Buyin", "item tbmain bar_save save", "close", "close", "open bcm_invchangetypelist model=\"" + modelId + "\"",
                "select 0", "op enable", "close");
        laidOutTemplate(host, modelId);
        host.run("spread template_spread selectedSpread sel=4,3", "spread template_spread showFormulaPanel r=4 c=3",
                "set txtadvance_tag Getinvper(\"\",\"\",\"ShareScale\",\"\",\"\",\"\",\"\")", "click btnconfirm", "use bcm_invsheettemplateedit",
                "spread template_spread showFormulaPanel r=4 c=3");
        assertTrue(host.printed(), host.printed().contains("方案不存在。"));
        host.run("close", "spread template_spread selectedSpread sel=4,4", "spread template_spread showFormulaPanel r=4 c=4",
                "set txtadvance_tag Getinvper(\"defaultInvest\",\"\",\"ShareScale\",\"\",\"\",\"\",\"\")", "click btnconfirm",
                "use bcm_invsheettemplateedit", "spread template_spread showFormulaPanel r=4 c=4");
        AbstractFormView datePick = host.run("set enddate \"4\"");
        assertEquals("bcm_datepick", datePick.getFormId());
        AbstractFormView guide = host.run("set datepick 2026-06-30T00:00:00", "click btnok", "use bcm_invperformula", "set startdate \"3\"", "click btn_ok",
                "use bcm_invsheettemplateedit", "spread template_spread showFormulaPanel r=4 c=4");
        assertEquals("bcm_invperformula", guide.getFormId());
        assertEquals(host.printed(), "3", guide.getModel().getValue("startdate"));
        assertEquals("2026-06-30", guide.getModel().getValue("enddate"));
        // the Getinvact guide (bcm_invactformula, GetInvActFormulaPlugin): the change type picked on its list is kept
        AbstractFormView picker = host.run("use bcm_invsheettemplateedit", "spread template_spread selectedSpread sel=4,5",
                "spread template_spread showFormulaPanel r=4 c=5", "set txtadvance_tag Getinvact(\"defaultInvest\",\"\",\"InvestAmount\",\"\",\"\",\"\",\"\",\"\")",
                "click btnconfirm", "use bcm_invsheettemplateedit", "spread template_spread showFormulaPanel r=4 c=5", "set invchangetype \"2\"");
        assertEquals("bos_listf7", picker.getFormId());
        guide = host.run("select 0", "click btnok", "use bcm_invactformula", "click btn_ok", "use bcm_invsheettemplateedit",
                "spread template_spread showFormulaPanel r=4 c=5");
        assertEquals(host.printed(), "bcm_invactformula ZZ01", guide.getFormId() + " " + guide.getModel().getValue("invchangetype"));
    }

    /** The Getinvact guide opened on a cell's Getinvact shows the formula's currency argument, so its OK keeps it. */
    @Test
    public void getinvactGuideShowsTheFormulasCurrency() {
        long modelId = host.newModel();
        host.run("open bcm_invsharerelalist model=" + modelId, "item toolbarap btn_case", "item toolbarap tblnew new", "set number defaultInvest",
                "set name Default", "op save", "close", "close", "close");
        laidOutTemplate(host, modelId);
        AbstractFormView guide = host.run("spread template_spread selectedSpread sel=4,5", "spread template_spread showFormulaPanel r=4 c=5",
                "set txtadvance_tag Getinvact(\"defaultInvest\",\"\",\"InvestAmount\",\"\",\"\",\"2\",\"\",\"\")", "click btnconfirm",
                "use bcm_invsheettemplateedit", "spread template_spread showFormulaPanel r=4 c=5");
        assertEquals(host.printed(), "bcm_invactformula 2", guide.getFormId() + " " + guide.getModel().getValue("cur"));
    }

    /** The layout page refuses a layout without a relation type: it stays open and hands nothing back. */
    @Test
    public void layoutWithoutARelationTypeIsRefused() {
        long modelId = host.newModel();
        extendedModel(host, modelId, "3", "EQ01", null, new String[] { "LTI", "Investment", "1" });
        openList(host, modelId);
        host.run("item toolbarap btn_addtemplate", "set number T01", "set name Elim", "op confirm", "close",
                "spread template_spread selectedSpread sel=0,0", "item toolbarap btn_dimsetting", "set showtype \"1\"", "click btn_confirm");
        assertEquals("bcm_invsheet_rank", host.current().getFormShowParameter().getFormId());
        assertTrue(host.printed(), host.messages().toString().contains("持股比例类型不能为空。"));
    }

    /**
     * The model's extended dimension (numbered Extends) made on the dimension manager's new-dimension choice (bcm_newdim choice 2 ->
     * bcm_extdimedit), a business group of the type under its root and its fields (number, name, data type) under the
     * group, and the extended model of the group over the fields made on the extended model list (bcm_addextendsmodel ->
     * bcm_extendsmodel), with the dimension, if one is named, added on its field page (bcm_extmodelfieldsetting) and
     * required with the first field; the extended model's id.
     */
    static long extendedModel(JobHost host, long modelId, String groupType, String number, String dimension, String[]... fields) {
        host.run("use bcm_apphome", "open bcm_dimensionmanager KEY_MODEL_ID=\"" + modelId + "\"", "click btnadd", "set dimchoice 2",
                "click btnok", "set number Extends", "set name Ext", "set shortnumber ED", "set model " + modelId, "op save", "close",
                "node treeviewap Ext(ED)", "item toolbarap baritemaddsub", "set number G" + number, "set name Group",
                "set grouptype \"" + groupType + "\"", "item toolbarap bar_save", "item toolbarap bar_close");
        StringBuilder ids = new StringBuilder();
        for (String[] field : fields) {
            if ("6".equals(field[2])) {
                // an enum field: its enum item (text, named as the field) with the values after its type, made on the manager's enum page
                host.run("use bcm_dimensionmanager", "item toolbarap newenumtype", "click btnadd", "set name " + field[1], "set datatype 3", "click bar_add",
                        "use bcm_enumedit", "node treeviewap " + field[1]);
                for (int i = 3; i < field.length; i++) {
                    host.run("use bcm_enumedit", "item toolbarap baritemadd", "set enumvalue " + field[i], "click bar_add");
                }
                host.run("use bcm_enumedit", "close");
            }
            host.run("use bcm_dimensionmanager", "node extdimtreeview Group（G" + number + "）", "item toolbarap baritemaddsub", "set number " + field[0],
                    "set name " + field[1], "set datatype \"" + field[2] + "\"", "item toolbarap bar_save", "item toolbarap bar_close");
            ids.append(ids.length() == 0 ? "" : ",").append(member("bcm_structofextend", modelId, field[0]));
        }
        // the manager shows its extended model list once the model has an extended dimension: opened again on the model
        host.run("use bcm_dimensionmanager", "close", "open bcm_dimensionmanager KEY_MODEL_ID=\"" + modelId + "\"", "item toolbarap extendsmodel", "item toolbarap btn_add", "f7 extendgroup " + member("bcm_structofextend", modelId, "G" + number),
                "f7 extendfield " + ids, "click confirm", "set number " + number, "set name Data" + number);
        if (dimension != null) {
            IFormView page = host.run("item tbfield addrow", "click field");
            int row = 0;
            while (!dimension.equals(page.getModel().getValue("number", row))) {
                row++;
            }
            host.run("row entryentity " + row, "click btn_confirm", "use bcm_extendsmodel", "row entryentity " + fields.length,
                    "set isnecessary true " + fields.length, "row entryentity 0", "set isnecessary true 0");
        }
        host.run("item tbmain bar_save", "item tbmain bar_close", "close", "close", "use bcm_apphome");
        return member("bcm_extendsmodel", modelId, number);
    }

    /**
     * T01 made from the list's new template and laid out on the layout page its editor opens on a selected cell (the
     * layout page offering the equity extended model EQ01, made through the dimension forms; show type 1, the relation
     * type CON made on its list's page), saved from the editor, which stays open; the extended model's and relation type's ids.
     */
    static long[] laidOutTemplate(JobHost host, long modelId) {
        long extModel = extendedModel(host, modelId, "3", "EQ01", null, new String[] { "LTI", "Investment", "1" });
        long relation = relationType(host, modelId);
        openList(host, modelId);
        host.run("item toolbarap btn_addtemplate", "set number T01", "set name Elim", "op confirm", "close",
                "spread template_spread selectedSpread sel=0,0", "item toolbarap btn_dimsetting");
        assertEquals(host.printed(), String.valueOf(extModel), host.current().getModel().getValue("extendsmodel"));
        host.run("set showtype \"1\"", "f7 invrelationtype " + relation, "click btn_confirm", "use bcm_invsheettemplateedit", "item toolbarap btn_save",
                "spread template_spread invokePluginMethod invokemethod=actionSave data={\"sheets\":{\"S\":{}}}");
        return new long[] { extModel, relation };
    }

    /** The relation type CON of the model, made on the relation type list's new page; its id. */
    private static long relationType(JobHost host, long modelId) {
        host.run("use bcm_apphome", "open bcm_invrelatypelist model=" + modelId, "item toolbarap tblnew new", "set number CON",
                "set name Control", "set model " + modelId, "set status \"1\"", "set categorized \"1\"", "op save", "close", "close");
        return member("bcm_invrelatype", modelId, "CON");
    }

    /**
     * A template of model M001 laid out and saved from its editor, exported and imported into model M002, comes in with its
     * content, its process and its relation type found by number in M002 (refused while M002 lacks the relation type CON);
     * imported into M001 again, its version is refused as one the model has.
     */
    @Test
    public void templateExportedAndImportedIntoAnotherModel() throws Exception {
        long first = host.newModel();
        host.run("open bcm_modellist", "item toolbarap tblnew", "set shownumber M002", "set number M002", "set name Other", "op save",
                "close", "close");
        long second = QueryServiceHelper.queryOne("bcm_model", "id", new QFilter("shownumber", "=", "M002").toArray()).getLong("id");
        laidOutTemplate(host, first);
        IFormView list = host.run("close", "use bcm_papertemplatelist");
        DynamicObject template = QueryServiceHelper.queryOne("bcm_papertemplate", "data,process.number", new QFilter("model", "=", first).toArray());
        host.run("node templatecatalog 投资抵消模板", "select 0", "item toolbarap btn_invstexport");
        String download = null;
        for (String action : ((ClientViewProxy) list.getService(IClientViewProxy.class)).getActions()) {
            download = action.startsWith("download: ") ? action.substring(10) : download;
        }
        assertTrue(host.printed(), download != null);
        File file = File.createTempFile("invelim", ".json");
        try (InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(download)) {
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }

        host.run("close");
        extendedModel(host, second, "3", "EQ01", null, new String[] { "LTI", "Investment", "1" }); // the extended model the template names
        openList(host, second);
        AbstractFormView refused = host.run("item toolbarap btn_invstimport");
        host.run("upload " + file + " attachmentpanelap", "click btnok", "close");
        assertTrue(refused.getMessages().toString(), refused.getMessages().toString().contains("体系中没有模板引用的invrelationtype[CON]。"));
        assertTrue(!QueryServiceHelper.exists("bcm_papertemplate", new QFilter("model", "=", second).toArray()));
        long relation = relationType(host, second); // the relation type the template names, made in M002
        openList(host, second);
        host.run("item toolbarap btn_invstimport", "upload " + file + " attachmentpanelap", "click btnok");
        DynamicObject imported = QueryServiceHelper.queryOne("bcm_papertemplate", "name,data,spreadtype,process,templatecatalog,group,"
                + "invrelationtype.fbasedataid", new QFilter[] { new QFilter("model", "=", second), new QFilter("number", "=", "T01") });
        assertTrue(host.printed(), imported != null);
        assertEquals(relation, imported.getLong("invrelationtype.fbasedataid"));
        assertEquals(template.getString("data"), imported.getString("data"));
        assertEquals(member("bcm_processmembertree", second, template.getString("process.number")), imported.getLong("process"));
        assertTrue(QueryServiceHelper.exists("bcm_tmplscenario", new QFilter("groupid", "=", imported.getLong("group")).toArray()));

        host.run("close");
        openList(host, first);
        AbstractFormView importPage = host.run("item toolbarap btn_invstimport");
        host.run("upload " + file + " attachmentpanelap", "click btnok");
        assertTrue(importPage.getMessages().toString(), importPage.getMessages().toString().contains("T01-V1.0"));
        assertEquals(1, QueryServiceHelper.query("bcm_papertemplate", "id", new QFilter("model", "=", first).toArray()).size());
        file.delete();
    }

    /**
     * Invested-company templates made on their list (InvLimListPlugin, InvelimTemplatePlugin) in a model with data sort and
     * multi-GAAP, on offset accounts, an audit trail and a change type made in the dimension manager, are exported (none
     * selected is refused, one without a relation type too) and imported on another model's list through the host's import
     * page (InvElimTemplatetImportPlugin): the export as it is is refused there; completed by its user with that model's
     * number and the data type member, which the template page sets none of (no form makes that edit: the test writes it),
     * it comes in with its rule rows on the other model's members.
     */
    @Test
    public void investedCompanyTemplatesMoveToAnotherModelThroughTheirList() throws Exception {
        host.run("open bcm_datasourceedit", "set number DS01", "set name Cube1", "set serveraddress 127.0.0.1", "set port 8080", "op save", "close");
        long first = eliminationModel("M001");
        long second = eliminationModel("M002");
        host.run("use bcm_apphome", "open bcm_invelimlist KEY_MODEL_ID=\"" + first + "\"", "set model " + first,
                "f7 scenario " + member("bcm_scenemembertree", first, "ACT"), "node templatecatalog 模板分类",
                "item toolbarap tblnew new", "set billno IT11", "set name Holding11", "f7 invrelatypebase " + member("bcm_invrelatype", first, "1"));
        for (int row = 0; row < 2; row++) {
            host.run("newrow invelimtplentry", "row invelimtplentry " + row, "set account " + member("bcm_accountmembertree", first, "150" + row) + " " + row,
                    "set audittrail " + member("bcm_audittrialmembertree", first, "AJ01") + " " + row,
                    "set changetype " + member("bcm_changetypemembertree", first, "CT01") + " " + row);
        }
        host.run("row invelimtplentry 0", "click ruleexpr", "custom invchangeformulatext getText Getinvper(\"\",\"\",\"ShareScale\",\"\",\"\",\"\",\"\")*1000",
                "use bcm_invelimtemplate", "set ruleexprdept bn 1", "op save", "close",
                "use bcm_invelimlist", "item toolbarap tblnew new", "set billno IT12", "set name Minority12", "op save", "close");
        IFormView list = host.run("use bcm_invelimlist", "node templatecatalog 模板分类", "item toolbarap btn_export");
        assertTrue(host.printed(), host.printed().contains("请选择记录。"));
        host.run("select 0", "item toolbarap btn_export");
        String download = null;
        for (String action : ((ClientViewProxy) list.getService(IClientViewProxy.class)).getActions()) {
            download = action.startsWith("download: ") ? action.substring(10) : download;
        }
        assertTrue(host.printed(), download != null);
        host.run("select 1", "item toolbarap btn_export");
        assertTrue(host.printed(), host.printed().contains("模板“IT12”的持股比例类型不存在。"));

        File file = File.createTempFile("invelim", ".xlsx");
        try (InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(download)) {
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        host.run("close", "use bcm_apphome", "open bcm_invelimlist KEY_MODEL_ID=\"" + second + "\"",
                "set model " + second, "f7 scenario " + member("bcm_scenemembertree", second, "ACT"), "item toolbarap btn_import", "upload " + file, "click btnok");
        assertTrue(host.printed(), host.printed().contains("请确认录入体系编码为当前体系。"));
        try (InputStream in = new java.io.FileInputStream(file);
                org.apache.poi.ss.usermodel.Workbook book = new org.apache.poi.xssf.usermodel.XSSFWorkbook(in)) {
            org.apache.poi.ss.usermodel.Sheet sheet = book.getSheetAt(0);
            java.util.List<String> keys = new java.util.ArrayList<>();
            sheet.getRow(1).forEach(cell -> keys.add(cell.getStringCellValue()));
            sheet.getRow(1).createCell(keys.size()).setCellValue("invelimtplentry.datatype.number");
            for (int row = 4; row < 6; row++) {
                sheet.getRow(row).createCell(keys.size()).setCellValue("DataType");
            }
            sheet.getRow(4).removeCell(sheet.getRow(4).getCell(keys.indexOf("model.number")));
            sheet.getRow(4).createCell(keys.indexOf("model.number")).setCellValue("M002");
            try (java.io.OutputStream out = new java.io.FileOutputStream(file)) {
                book.write(out);
            }
        }
        host.run("use bcm_invelimlist", "item toolbarap btn_import", "upload " + file, "click btnok");
        assertTrue(host.printed(), host.printed().contains("1 read, 0 failed"));
        DynamicObject imported = BusinessDataServiceHelper.load("bcm_invelimtemplate", "billno,invelimtplentry.account",
                new QFilter("model", "=", second).toArray())[0];
        assertEquals("IT11", imported.getString("billno"));
        assertEquals(member("bcm_accountmembertree", second, "1501"),
                imported.getDynamicObjectCollection("invelimtplentry").get(1).getDynamicObject("account").getLong("id"));
        file.delete();
    }

    /**
     * An invested-company template exported from its list (InvLimListPlugin) and imported again into its own model
     * (InvElimTemplatetImportPlugin) as an override, completed with the data type member and renamed in the file to the name
     * of another template of the model, is refused (“名称”、“体系”的组合值与其他表单重复。): the two templates keep their own names.
     */
    @Test
    public void templateImportedUnderAnotherTemplatesNameIsRefused() throws Exception {
        host.run("open bcm_datasourceedit", "set number DS01", "set name Cube1", "set serveraddress 127.0.0.1", "set port 8080", "op save", "close");
        long modelId = eliminationModel("M001");
        host.run("use bcm_apphome", "open bcm_invelimlist KEY_MODEL_ID=\"" + modelId + "\"", "set model " + modelId,
                "f7 scenario " + member("bcm_scenemembertree", modelId, "ACT"), "node templatecatalog 模板分类",
                "item toolbarap tblnew new", "set billno IT11", "set name Holding11", "f7 invrelatypebase " + member("bcm_invrelatype", modelId, "1"));
        for (int row = 0; row < 2; row++) {
            host.run("newrow invelimtplentry", "row invelimtplentry " + row, "set account " + member("bcm_accountmembertree", modelId, "150" + row) + " " + row,
                    "set audittrail " + member("bcm_audittrialmembertree", modelId, "AJ01") + " " + row,
                    "set changetype " + member("bcm_changetypemembertree", modelId, "CT01") + " " + row);
        }
        host.run("row invelimtplentry 0", "click ruleexpr", "custom invchangeformulatext getText Getinvper(\"\",\"\",\"ShareScale\",\"\",\"\",\"\",\"\")*1000",
                "use bcm_invelimtemplate", "set ruleexprdept bn 1", "op save", "close",
                "use bcm_invelimlist", "item toolbarap tblnew new", "set billno IT12", "set name Minority12", "op save", "close");
        IFormView list = host.run("use bcm_invelimlist", "node templatecatalog 模板分类", "select 0", "item toolbarap btn_export");
        String download = null;
        for (String action : ((ClientViewProxy) list.getService(IClientViewProxy.class)).getActions()) {
            download = action.startsWith("download: ") ? action.substring(10) : download;
        }
        assertTrue(host.printed(), download != null);
        File file = File.createTempFile("invelim", ".xlsx");
        try (InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(download)) {
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        try (InputStream in = new java.io.FileInputStream(file);
                org.apache.poi.ss.usermodel.Workbook book = new org.apache.poi.xssf.usermodel.XSSFWorkbook(in)) {
            org.apache.poi.ss.usermodel.Sheet sheet = book.getSheetAt(0);
            java.util.List<String> keys = new java.util.ArrayList<>();
            sheet.getRow(1).forEach(cell -> keys.add(cell.getStringCellValue()));
            sheet.getRow(1).createCell(keys.size()).setCellValue("invelimtplentry.datatype.number");
            for (int row = 4; row < 6; row++) {
                sheet.getRow(row).createCell(keys.size()).setCellValue("DataType");
            }
            sheet.getRow(4).removeCell(sheet.getRow(4).getCell(keys.indexOf("name")));
            sheet.getRow(4).createCell(keys.indexOf("name")).setCellValue("Minority12");
            try (java.io.OutputStream out = new java.io.FileOutputStream(file)) {
                book.write(out);
            }
        }
        host.run("use bcm_invelimlist", "item toolbarap btn_import", "upload " + file, "set importtype override", "click btnok");
        assertTrue(host.printed(), host.printed().contains("“名称”、“体系”的组合值与其他表单重复。"));
        assertEquals("Holding11", QueryServiceHelper.queryOne("bcm_invelimtemplate", "name", new QFilter("billno", "=", "IT11").toArray()).getString("name"));
        file.delete();
    }

    /**
     * A rule row's description (bcm_largertextedit, BcmLargeTextEditPlugin) typed on an invested-company template is kept;
     * once the template is audited it opens read-only, its OK hidden.
     */
    @Test
    public void descriptionOpensReadOnlyOnAnAuditedTemplate() {
        host.run("open bcm_datasourceedit", "set number DS01", "set name Cube1", "set serveraddress 127.0.0.1", "set port 8080", "op save", "close");
        long modelId = eliminationModel("M001");
        host.run("use bcm_apphome", "open bcm_invelimlist KEY_MODEL_ID=\"" + modelId + "\"", "set model " + modelId,
                "f7 scenario " + member("bcm_scenemembertree", modelId, "ACT"), "item toolbarap tblnew new", "set billno IT11", "set name Holding11",
                "newrow invelimtplentry", "newrow invelimtplentry", "row invelimtplentry 1", "click description", "set textareafield Minority",
                "click btnok", "use bcm_invelimtemplate", "op save", "op audit");
        AbstractFormView text = host.run("row invelimtplentry 1", "click description", "print");
        assertEquals("bcm_largertextedit Minority", text.getFormId() + " " + text.getModel().getValue("textareafield"));
        assertTrue(host.printed(), host.printed().contains("visible: {btnok=false}") && host.printed().contains("enabled: {textareafield=false}"));
    }

    /**
     * A model (data sort and multi-GAAP on) made on the model list, with the accounts 1500 and 1501 that take part in
     * eliminations, the audit trail AJ01 (data source 3) and the change type CT01 added in its dimension manager; its id.
     */
    /**
     * The Inv guide (the change formula page's inv -> bcm_invfunctionset, InvFunctionSettingPlugin) on an invested-company
     * template's rule row: refused without an account; an account (of the change account setting) and change type go into the formula editor named by
     * their names, the dates locked on the new function; the function reopened from the editor (its f(x) event) has them
     * open: one date alone is refused, both go into the function.
     */
    @Test
    public void invGuideHandsItsFunctionToTheFormulaEditor() {
        host.run("open bcm_datasourceedit", "set number DS01", "set name Cube1", "set serveraddress 127.0.0.1", "set port 8080", "op save", "close");
        long modelId = eliminationModel("M001");
        // 1500 a change account on the shareholding list's change account setting (btn_conf): the guide's account list offers those
        host.run("use bcm_apphome", "open bcm_invsharerelalist model=" + modelId, "item toolbarap btn_conf",
                "f7 invchangeacct " + member("bcm_accountmembertree", modelId, "1500"), "close", "close");
        AbstractFormView guide = host.run("use bcm_apphome", "open bcm_invelimlist KEY_MODEL_ID=\"" + modelId + "\"", "set model " + modelId,
                "f7 scenario " + member("bcm_scenemembertree", modelId, "ACT"), "item toolbarap tblnew new", "newrow invelimtplentry",
                "row invelimtplentry 0", "click ruleexpr", "click inv", "click confirm");
        assertEquals("bcm_invfunctionset", guide.getFormId());
        assertTrue(host.printed(), host.printed().contains("请选择科目。"));
        AbstractFormView editor = host.run("f7 account " + member("bcm_accountmembertree", modelId, "1500"),
                "f7 changetype " + member("bcm_changetypemembertree", modelId, "CT01"), "set startdate 2026-01-01T00:00:00", "click confirm",
                "use bcm_invchangeformula");
        assertTrue(host.printed(), host.printed().contains("set startdate: the page locked it"));
        String text = editor.getControl("invchangeformulatext").toString();
        assertTrue(text, text.contains("Acc1500|Change"));
        String sign = text.substring(text.indexOf("invformulacb"), text.indexOf("invformulacb") + 17);
        host.run("custom invchangeformulatext f(x) " + sign, "set startdate 2026-01-01T00:00:00", "click confirm");
        assertTrue(host.printed(), host.printed().contains("开始日期只能都填写或者都不填写。"));
        host.run("set enddate 2026-06-30T00:00:00", "click confirm", "use bcm_invchangeformula");
        assertEquals(host.printed(), "Inv(\"\",\"1500\",\"CT01\",\"\",\"\",\"2026-01-01\",\"2026-06-30\")", editor.getPageCache().get(sign));
    }

    /**
     * The V guide (the change formula page's v -> bcm_invvformula, InvVFormulaPlugin) and the entries guide (getjlentry ->
     * bcm_getjlentryformula_inv, InvGetJLEntryFormulaPlugin) on an invested-company template's rule row: each refused
     * without an account; with the members picked each function goes into the formula editor.
     */
    @Test
    public void vAndEntriesGuidesHandTheirFunctionsToTheFormulaEditor() {
        host.run("open bcm_datasourceedit", "set number DS01", "set name Cube1", "set serveraddress 127.0.0.1", "set port 8080", "op save", "close");
        long modelId = eliminationModel("M001");
        String[] picks = { "account 1500", "audittrail ATNone", "datasort Actual", "changetype ChangeType" };
        AbstractFormView guide = host.run("use bcm_apphome", "open bcm_invelimlist KEY_MODEL_ID=\"" + modelId + "\"", "set model " + modelId,
                "f7 scenario " + member("bcm_scenemembertree", modelId, "ACT"), "item toolbarap tblnew new", "newrow invelimtplentry",
                "row invelimtplentry 0", "click ruleexpr", "click v", "op confirm");
        assertEquals("bcm_invvformula", guide.getFormId());
        assertTrue(host.printed(), host.printed().contains("请检查公式，维度【科目】不允许为空。"));
        for (String pick : picks) {
            String[] dim = pick.split(" ");
            String entity = "bcm_" + dim[0].replace("audittrail", "audittrial") + "membertree";
            host.run("f7 " + entity + " " + member(entity, modelId, dim[1]));
        }
        host.run("f7 bcm_rulemembertree " + member("bcm_rulemembertree", modelId, "PRCGAAP"),
                "f7 bcm_userdefinedmembertree_datatype " + member("bcm_userdefinedmembertree", modelId, "DataType"), "set combo_org \"2\"", "op confirm");
        AbstractFormView editor = host.run("use bcm_invchangeformula");
        assertTrue(host.printed(), editor.getControl("invchangeformulatext").toString().contains(
                "V(\\\"A.1500\\\",\\\"AT.ATNone\\\",\\\"CT.ChangeType\\\",\\\"DS.Actual\\\",\\\"MG.PRCGAAP\\\",\\\"DT.DataType\\\",\\\"E.InvestOrg\\\""));
        guide = host.run("click getjlentry", "set entity \"1\"", "set internalcompany \"2\"", "op confirm");
        assertEquals("bcm_getjlentryformula_inv", guide.getFormId());
        assertTrue(host.printed(), host.printed().contains("科目维度不能为空"));
        host.run("set currency \"1\"", "set mergescope \"10\"", "f7 bcm_process " + member("bcm_processmembertree", modelId, "EIRpt"),
                "f7 bcm_multigaap " + member("bcm_rulemembertree", modelId, "PRCGAAP"),
                "f7 bcm_datatype " + member("bcm_userdefinedmembertree", modelId, "DataType"));
        for (String pick : picks) {
            String[] dim = pick.split(" ");
            host.run("f7 bcm_" + dim[0] + " " + member("bcm_" + dim[0].replace("audittrail", "audittrial") + "membertree", modelId, dim[1]));
        }
        editor = host.run("op confirm", "use bcm_invchangeformula");
        String text = editor.getControl("invchangeformulatext").toString();
        String sign = text.substring(text.indexOf("getjlentryformulacb"), text.indexOf("getjlentryformulacb") + 24);
        assertEquals(host.printed(), "GETJLENTRY(\"\",\"10\",\"E.$HolderOrg,A.1500,C.$HOLDERORGEC,BP.EIRpt,AT.ATNone,IC.$InvestOrg,CT.ChangeType,DS.Actual,MG.PRCGAAP,DT.DataType\",\"\")", editor.getPageCache().get(sign));
    }

    /** The entries guide with the invested organisation's own currency (被投资方本位币) picked hands that currency's token on. */
    @Test
    public void entriesGuideHandsThePickedCurrencyOn() {
        host.run("open bcm_datasourceedit", "set number DS01", "set name Cube1", "set serveraddress 127.0.0.1", "set port 8080", "op save", "close");
        long modelId = eliminationModel("M001");
        host.run("use bcm_apphome", "open bcm_invelimlist KEY_MODEL_ID=\"" + modelId + "\"", "set model " + modelId,
                "f7 scenario " + member("bcm_scenemembertree", modelId, "ACT"), "item toolbarap tblnew new", "newrow invelimtplentry",
                "row invelimtplentry 0", "click ruleexpr", "click getjlentry", "set entity \"1\"", "set internalcompany \"2\"", "set currency \"3\"",
                "set mergescope \"10\"", "f7 bcm_process " + member("bcm_processmembertree", modelId, "EIRpt"),
                "f7 bcm_multigaap " + member("bcm_rulemembertree", modelId, "PRCGAAP"), "f7 bcm_datatype " + member("bcm_userdefinedmembertree", modelId, "DataType"));
        for (String pick : new String[] { "account 1500", "audittrail ATNone", "datasort Actual", "changetype ChangeType" }) {
            String[] dim = pick.split(" ");
            host.run("f7 bcm_" + dim[0] + " " + member("bcm_" + dim[0].replace("audittrail", "audittrial") + "membertree", modelId, dim[1]));
        }
        AbstractFormView editor = host.run("op confirm", "use bcm_invchangeformula");
        String text = editor.getControl("invchangeformulatext").toString();
        String sign = text.substring(text.indexOf("getjlentryformulacb"), text.indexOf("getjlentryformulacb") + 24);
        assertTrue(host.printed(), String.valueOf(editor.getPageCache().get(sign)).contains("C.$INVESTORGEC,"));
    }

    /**
     * The template editor's field picker (a cell's F7 -> bcm_singlemember_extend, SingleMemberF7ExtDimPlugin): outside the
     * field column refused; on A6 it lists the extended model's field, which A5 holds, so its pick is refused naming A5.
     */
    @Test
    public void fieldPickerListsTheExtendedModelsFields() {
        laidOutTemplate(host, host.newModel());
        host.run("spread template_spread f7Click r=4 c=1");
        assertTrue(host.printed(), host.printed().contains("无效的F7选择"));
        AbstractFormView picker = host.run("spread template_spread f7Click r=5 c=0");
        assertEquals("bcm_singlemember_extend", picker.getFormId());
        assertEquals("LTI Investment", picker.getModel().getValue("number", 0) + " " + picker.getModel().getValue("name", 0));
        host.run("row treeentryentity 0", "click btnok");
        assertTrue(host.printed(), host.printed().contains("A5已选择项目“LTI Investment”，不能重复。"));
    }

    /**
     * The invested-company template list (bcm_invelimtemplatelist, InvelimTemplateListPlugin; a menu list, opened as the platform lists the
     * entity under it): two templates saved on bcm_invelimlist picked and deleted.
     */
    @Test
    public void templateListDeletesThePickedTemplates() {
        host.run("open bcm_datasourceedit", "set number DS01", "set name Cube1", "set serveraddress 127.0.0.1", "set port 8080", "op save", "close");
        long modelId = eliminationModel("M001");
        host.run("use bcm_apphome", "open bcm_invelimlist KEY_MODEL_ID=\"" + modelId + "\"", "set model " + modelId,
                "f7 scenario " + member("bcm_scenemembertree", modelId, "ACT"), "node templatecatalog 模板分类", "item toolbarap tblnew new",
                "set billno IT21", "set name First", "op save", "close", "use bcm_invelimlist", "item toolbarap tblnew new", "set billno IT22",
                "set name Second", "op save", "close");
        assertEquals(2, QueryServiceHelper.query("bcm_invelimtemplate", "id", null).size());
        IFormView list = host.run("use bcm_apphome", "list bcm_invelimtemplate bcm_invelimtemplatelist", "select 0 1", "op delete");
        assertEquals("bcm_invelimtemplatelist", list.getFormShowParameter().getFormId());
        assertTrue(host.printed(), host.printed().contains("delete: success") && QueryServiceHelper.query("bcm_invelimtemplate", "id", null).isEmpty());
    }

    /**
     * The organisations a linkage mapping applies to (its base information page's applyentity -> bcm_applyentity_f7,
     * ApplyEntityPlugin): a removal without a row picked is refused; two organisations picked go back as the page's text.
     */
    @Test
    public void applyEntityPageHandsItsOrganisationsBack() {
        long modelId = host.newModel();
        long first = host.newOrg(modelId, "E01", "First");
        long second = host.newOrg(modelId, "E02", "Second");
        CheckJobTest.linkageListOnNoTemplate(host, modelId);
        AbstractFormView page = host.run("item toolbarap bar_add", "click applyentity", "click btn_delentity");
        assertEquals("bcm_applyentity_f7", page.getFormId());
        assertTrue(host.printed(), page.getMessages().contains("[tip] 请选择要移除记录的数据行。"));
        AbstractFormView base = host.run("click btn_selectentity", "node membertreeap " + first, "click addoneb", "node membertreeap " + second,
                "click addoneb", "click btnok", "use bcm_applyentity_f7", "click btn_confirm", "use bcm_linkagebaseinfoset");
        assertEquals(host.printed(), "E01 First,E02 Second", base.getModel().getValue("applyentity"));
    }

    /**
     * The loss carry setting bcm_invelimannacc (InvAnnualAccountPlugin) opened from the licensed entry list's btn_invannacc (behind its
     * check, on the platform's list of bcm_rptadjust given the list's model, scenario, year, period and org view): two open rows applying
     * to the same organisation (picked on bcm_applyentity_f7) are refused, the second closed they are kept and the page reopens on them.
     */
    @Test
    public void lossCarrySettingFromTheEntryListKeepsItsRows() {
        long modelId = AdjustJobTest.modelWithEntryMembers(host);
        // the account carried to is a loss carry account, marked on its own page (the manager's row 3: 1002, below ExchangeRate)
        host.run("use bcm_apphome", "open bcm_dimensionmanager KEY_MODEL_ID=\"" + modelId + "\"", "node treeviewap 科目(A)",
                "link number 3 treeentryentity", "set islosscarry true", "op save", "close", "close");
        assertEquals(host.printed(), "1002 true", QueryServiceHelper.queryOne("bcm_accountmembertree", "number,islosscarry",
                new QFilter("model", "=", modelId).and("islosscarry", "=", true).toArray()).getString("number") + " true");
        host.enableOrgView(modelId, member("bcm_cslscheme", modelId, "VE01")); // the view picker offers enabled views
        AbstractFormView list = host.run("use bcm_apphome", "list bcm_rptadjust", "set model " + modelId, "set scenario "
                + member("bcm_scenemembertree", modelId, "MRpt"), "set year " + member("bcm_fymembertree", modelId, "FY2026"), "set period "
                + member("bcm_periodmembertree", modelId, "M_M01"), "f7 cslscheme " + QueryServiceHelper.queryOne("bcm_cslscheme", "id",
                new QFilter("number", "=", "VE01").toArray()).getLong("id"));
        kd.fi.bcm.formplugin.adjust.report.RptAdjustdListPlugin plugin = new kd.fi.bcm.formplugin.adjust.report.RptAdjustdListPlugin();
        plugin.setView(list);
        plugin.itemClick(new kd.bos.form.control.events.ItemClickEvent(list, "btn_invannacc", "btn_invannacc"));
        long org = QueryServiceHelper.queryOne("bcm_entitymembertree", "id", new QFilter("number", "=", "E01").toArray()).getLong("id");
        AbstractFormView page = host.run("use bcm_invelimannacc");
        assertEquals(host.printed(), "bcm_invelimannacc", page.getFormId());
        for (int row = 0; row < 2; row++) {
            host.run("newrow entryentity", "set isopen true " + row, "row entryentity " + row, "click applyentity", "click btn_selectentity",
                    "node membertreeap " + org, "click addoneb", "click btnok", "use bcm_applyentity_f7", "click btn_confirm", "use bcm_invelimannacc");
        }
        host.run("click btn_save");
        assertTrue(host.printed(), page.getMessages().contains("[error] 第1行和第2行存在相同的分录结转前维度组合。"));
        host.run("set isopen false 1", "click btn_save", "close");
        assertEquals(host.printed(), "[bcm_annualaccount[1, true], bcm_annualaccount[2, false]]",
                QueryServiceHelper.query("bcm_annualaccount", "dseq, isopen", new QFilter("model", "=", modelId).toArray(), "dseq").toString());
        plugin.itemClick(new kd.bos.form.control.events.ItemClickEvent(list, "btn_invannacc", "btn_invannacc"));
        page = host.run("use bcm_invelimannacc");
        assertEquals(host.printed(), "true E01 Org1 / false E01 Org1", page.getModel().getValue("isopen", 0) + " " + page.getModel().getValue("applyentity", 0)
                + " / " + page.getModel().getValue("isopen", 1) + " " + page.getModel().getValue("applyentity", 1));
    }

    /**
     * The loss carry setting's btn_import (bcm_invelimannacc opened as above) opens the host's import start page over
     * bcm_annaccount_import (InvAnnualAccountImportPlugin): a sheet of two schemes, their before scopes and organisations on
     * follow-on rows, one carrying to an account the model lacks (refused at its row); the other replaces the model's schemes.
     */
    @Test
    public void lossCarryImportFromTheSettingReplacesTheSchemes() throws java.io.IOException {
        long modelId = AdjustJobTest.modelWithEntryMembers(host);
        // the account carried to is a loss carry account, marked on its own page (the manager's row 3: 1002, below ExchangeRate)
        host.run("use bcm_apphome", "open bcm_dimensionmanager KEY_MODEL_ID=\"" + modelId + "\"", "node treeviewap 科目(A)",
                "link number 3 treeentryentity", "set islosscarry true", "op save", "close", "close");
        assertEquals(host.printed(), "1002 true", QueryServiceHelper.queryOne("bcm_accountmembertree", "number,islosscarry",
                new QFilter("model", "=", modelId).and("islosscarry", "=", true).toArray()).getString("number") + " true");
        host.enableOrgView(modelId, member("bcm_cslscheme", modelId, "VE01")); // the view picker offers enabled views
        AbstractFormView list = host.run("use bcm_apphome", "list bcm_rptadjust", "set model " + modelId, "set scenario "
                + member("bcm_scenemembertree", modelId, "MRpt"), "set year " + member("bcm_fymembertree", modelId, "FY2026"), "set period "
                + member("bcm_periodmembertree", modelId, "M_M01"), "f7 cslscheme " + QueryServiceHelper.queryOne("bcm_cslscheme", "id",
                new QFilter("number", "=", "VE01").toArray()).getLong("id"));
        kd.fi.bcm.formplugin.adjust.report.RptAdjustdListPlugin plugin = new kd.fi.bcm.formplugin.adjust.report.RptAdjustdListPlugin();
        plugin.setView(list);
        plugin.itemClick(new kd.bos.form.control.events.ItemClickEvent(list, "btn_invannacc", "btn_invannacc"));
        File sheet = JobHost.workbook(new File(System.getProperty("java.io.tmpdir"), "annaccount-" + modelId + ".xlsx"),
                new String[] {"model.shownumber", "dseq", "isopen", "annualaccountafter.account.number", "annualaccountbefore.dimension.number",
                        "annualaccountbefore.dimmembernum", "annualaccountbefore.scope", "applyentityentry.entitynumber", "applyentityentry.entityscope", "applyentityentry.entityapplytype"},
                new String[] {"M001", "1", "true", "1002", "Account", "1001", "10", "E01", "10", "0"},
                new String[] {"", "", "", "", "Account", "1002", "10", "", "", ""},
                new String[] {"M001", "2", "true", "9999", "Account", "1001", "10", "E01", "10", "0"});
        host.run("use bcm_invelimannacc", "item toolbarap btn_import", "use bos_importstart", "upload " + sheet, "click btnok");
        assertTrue(host.printed(), host.printed().contains("2 read, 1 failed: {1=[导入失败，失败原因如下：维度：科目 下编码为 9999 的成员不存在。]}"));
        DynamicObject scheme = BusinessDataServiceHelper.loadSingle(QueryServiceHelper.queryOne("bcm_annualaccount", "id", new QFilter("model", "=", modelId).toArray()).get("id"), "bcm_annualaccount");
        StringBuilder before = new StringBuilder();
        for (DynamicObject row : scheme.getDynamicObjectCollection("annualaccountbefore")) {
            before.append(row.getString("dimmembernum")).append(' ');
        }
        assertEquals(host.printed(), "1 true 1002 / 1001 1002 E01 ", scheme.getInt("dseq") + " " + scheme.getBoolean("isopen") + " "
                + scheme.getDynamicObject("account").getString("number") + " / " + before);
        AbstractFormView page = host.run("use bcm_invelimannacc", "close", "use bcm_rptadjust");
        plugin.itemClick(new kd.bos.form.control.events.ItemClickEvent(list, "btn_invannacc", "btn_invannacc"));
        page = host.run("use bcm_invelimannacc");
        assertEquals(host.printed(), "1 E01 Org1", page.getModel().getEntryEntity("entryentity").size() + " " + page.getModel().getValue("applyentity", 0));
    }

    /**
     * The loss carry import (bcm_annaccount_import, InvAnnualAccountImportPlugin, through the launcher's import) of two schemes
     * the sheet gives the same dseq: both are saved, numbered 1 and 2 in the sheet's order, as the two rows it reports saved.
     */
    @Test
    public void lossCarryImportKeepsSchemesOfTheSameSequence() throws java.io.IOException {
        long modelId = AdjustJobTest.modelWithEntryMembers(host);
        File sheet = JobHost.workbook(new File(System.getProperty("java.io.tmpdir"), "annaccount-seq-" + modelId + ".xlsx"),
                new String[] {"model.shownumber", "dseq", "isopen", "annualaccountbefore.dimension.number", "annualaccountbefore.dimmembernum", "annualaccountbefore.scope"},
                new String[] {"M001", "1", "false", "Account", "1001", "10"},
                new String[] {"M001", "1", "false", "Account", "1002", "10"});
        host.run("use bcm_apphome", "import kd.fi.bcm.formplugin.adjust.report.InvAnnualAccountImportPlugin bcm_annaccount_import " + sheet.getPath() + " importtype=new");
        assertTrue(host.printed(), host.printed().contains("2 read, 0 failed"));
        StringBuilder schemes = new StringBuilder();
        for (DynamicObject row : QueryServiceHelper.query("bcm_annualaccount", "dseq,annualaccountbefore.dimmembernum", new QFilter("model", "=", modelId).toArray(), "dseq")) {
            schemes.append(row.getInt("dseq")).append(' ').append(row.getString("annualaccountbefore.dimmembernum")).append("; ");
        }
        assertEquals(host.printed(), "1 1001; 2 1002; ", schemes.toString());
    }

    private long eliminationModel(String number) {
        host.run("use bcm_apphome", "open bcm_modellist appId=cm", "item toolbarap tblnew", "set shownumber " + number, "set number " + number,
                "set name " + number, "set isspptdatasort true", "set isspptmultrule true", "op save", "close", "close");
        long modelId = QueryServiceHelper.queryOne("bcm_model", "id", new QFilter("shownumber", "=", number).toArray()).getLong("id");
        host.run("use bcm_apphome", "open bcm_dimensionmanager KEY_MODEL_ID=\"" + modelId + "\" appId=cm", "node treeviewap 科目(A)");
        for (String account : new String[] { "1500", "1501" }) {
            host.run("row treeentryentity 0", "item toolbarap baritemaddsub", "set number " + account, "set name Acc" + account,
                    "set isaccountoffset true", "op save", "close");
        }
        host.run("node treeviewap 审计线索(AT)", "row treeentryentity 5", "item toolbarap baritemaddsub", "set number AJ01", "set name Entry",
                "set datasource 3", "op save", "close", "node treeviewap 变动类型(CT)", "row treeentryentity 0", "item toolbarap baritemaddsub",
                "set number CT01", "set name Change", "op save", "close", "close");
        actual(host, modelId);
        return modelId;
    }

    /** The paper template list on the model, its scenario a leaf its picker offers (a model with none gets ACT under its root). */
    static void openList(JobHost host, long modelId) {
        QFilter leaves = new QFilter("model", "=", modelId).and("isleaf", "=", true);
        if (QueryServiceHelper.queryOne("bcm_scenemembertree", "id", leaves.toArray()) == null) {
            actual(host, modelId);
        }
        host.run("use bcm_apphome", "open bcm_papertemplatelist", "set model " + modelId,
                "f7 scenario " + QueryServiceHelper.queryOne("bcm_scenemembertree", "id", leaves.toArray()).getLong("id"), "node templatecatalog 投资抵消模板");
    }

    /** The scenario ACT made under the model's Scenario root in the dimension manager, back on the app home. */
    private static void actual(JobHost host, long modelId) {
        host.run("use bcm_apphome", "open bcm_dimensionmanager KEY_MODEL_ID=\"" + modelId + "\"", "node treeviewap 情景(S)", "row treeentryentity 0",
                "item toolbarap baritemaddsub", "set number ACT", "set name Actual", "op save", "close", "close");
    }

    private static long member(String entity, long modelId, String number) {
        return QueryServiceHelper.queryOne(entity, "id", new QFilter[] { new QFilter("model", "=", modelId),
                new QFilter("number", "=", number) }).getLong("id");
    }
}
