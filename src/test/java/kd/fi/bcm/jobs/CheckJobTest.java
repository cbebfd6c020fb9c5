package kd.fi.bcm.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.AbstractFormView;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.bos.olap.common.CellSet;
import kd.fi.bcm.business.check.CheckContext;
import kd.fi.bcm.business.check.CheckParam;
import kd.fi.bcm.business.check.CheckResult;
import kd.fi.bcm.business.check.helper.CheckRecordHelper;
import kd.fi.bcm.business.check.helper.CheckServiceHelper;
import kd.fi.bcm.business.check.sum.CheckSumHelper;
import kd.fi.bcm.business.chkcheck.model.ChkFormulaModel;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.DiffModeEnum;
import kd.fi.bcm.common.enums.EntrySourceEnum;
import kd.fi.bcm.business.chkcheck.serviceHelper.ChkCheckServiceHelper;
import kd.fi.bcm.business.formula.calculate.ctx.CalContext;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.common.enums.chkcheck.CHKFormulaStatusEnum;
import kd.fi.bcm.common.enums.chkcheck.CheckResultenum;

/** Reconciliation checks: the template list (CheckTmplListPlugin) with its catalog page (CheckTmplCatalogEditPlugin), template
 *  page (CheckTmplEditPlugin) with its member pickers (CheckTmplAccountF7Plugin, bcm_mulmemberf7base_tem) and order page
 *  (CheckTmplOrderPlugin); the assignment detail (bcm_checktmplasgn_detail, CheckTmplAssDetailPlugin). */
public class CheckJobTest {
    private final JobHost host = new JobHost().signIn();

    @After
    public void restore() {
        host.restore();
    }

    /** Each entity an assignment's range covers is listed with the templates assigned to it. */
    @Test
    public void assignmentDetailListsTheTemplatesOfEachEntity() {
        DynamicObject model = save(BusinessDataServiceHelper.newDynamicObject("bcm_model"), "MK01", "Group", null);
        DynamicObject group = member(model, "E0", "Group", null, "E0", 1);
        member(model, "E1", "North", group, "E0!E1", 2);
        DynamicObject south = member(model, "E2", "South", group, "E0!E2", 3);
        DynamicObject catalog = save(BusinessDataServiceHelper.newDynamicObject("bcm_checktmplcatalog"), "K", "Checks", null);
        Object a1 = assign(template("CT1", "Intercompany", catalog), group, 30);
        Object a2 = assign(template("CT2", "Equity", catalog), south, 10);

        FormShowParameter open = new FormShowParameter();
        open.setFormId("bcm_checktmplasgn_detail");
        open.setCustomParam("ids", SerializationUtils.toJsonString(new Object[] { a1, a2 }));
        open.setCustomParam("modelid", String.valueOf(model.getPkValue()));
        host.current().showForm(open);
        List<IFormView> views = SessionManager.getCurrent().getViews();
        AbstractFormView page = (AbstractFormView) views.get(views.size() - 1);
        assertEquals(host.printed(), "[]", JobHost.errors(page).toString());

        List<String> byEntity = new ArrayList<>();
        for (int i = 0; i < page.getModel().getEntryRowCount("entryentity2"); i++) {
            DynamicObject row = page.getModel().getEntryRowEntity("entryentity2", i);
            byEntity.add(row.getString("entity2") + ":" + row.getString("tempnumber2"));
        }
        assertEquals("[Group:CT1, North:CT1, South:CT1, South:CT2]", byEntity.toString());
        assertEquals(4, page.getModel().getEntryRowCount("entryentity1"));
    }

    /** A new model's template tree has the root and a default catalog a elimination type; a catalog made under
     *  one through the catalog form (bcm_checktmplcatalog) takes the template list's "new", which the root refuses. */
    @Test
    public void newTemplateOpensTheTemplatePageUnderACatalogNotUnderTheRoot() {
        long modelId = host.newModel();
        host.run("open bcm_checktmpllist appId=bcm", "item toolbarap btn_addnew");
        assertTrue(String.valueOf(host.messages()), host.messages().contains("[tip] 根节点下不能新增模板。"));
        host.run("print");
        assertTrue(host.printed(), host.printed().contains("nodes=6,"));
        host.run("node templatecatalog 内部往来抵销", "click btn_delgroup");
        assertTrue(String.valueOf(host.messages()), host.messages().contains("[tip] 默认分类节点不能删除。"));
        host.run("click btn_addgroup", "set number IC", "set name Intercompany", "op save", "use bcm_checktmpllist");
        DynamicObject catalog = QueryServiceHelper.queryOne("bcm_checktmplcatalog", "id, parent.number",
                new QFilter("model", "=", modelId).and("number", "=", "IC").toArray());
        assertEquals("EICA", catalog.getString("parent.number"));
        AbstractFormView page = host.run("node templatecatalog Intercompany", "item toolbarap btn_addnew", "pages");
        assertTrue(host.printed(), host.printed().endsWith(" bcm_checktmpl (current)\n"));
        assertEquals("[]", JobHost.errors(page).toString());
        assertEquals(catalog.getLong("id"), ((DynamicObject) page.getModel().getValue("templatecatalog")).getPkValue());
        assertEquals(modelId, ((DynamicObject) page.getModel().getValue("model")).getPkValue());
    }

    /**
     * The elimination intercompany picker (bcm_mulmemberf7_tem_ic) opens with the row's intercompany members picked; a
     * member added beside them comes back refused, as a custom elimination takes one detail member of its own range only.
     */
    @Test
    public void eliminationCompanyPickerTakesOneDetailMemberOnly() {
        host.newModel();
        AbstractFormView page = host.run("open bcm_checktmpllist appId=bcm", "node templatecatalog 内部往来抵销", "item toolbarap btn_addnew",
                "newrow entryentity", "row entryentity 0", "click company", "select 2", "click addoneb", "click btnok", "use bcm_checktmpl",
                "click elimcompany", "select 1", "click addoneb", "click btnok", "use bcm_checktmpl");
        assertEquals(host.printed(), "ICTotal ICTotal", page.getModel().getValue("company", 0) + " " + page.getModel().getValue("elimcompany", 0));
        assertTrue(host.printed(), JobHost.errors(page).toString().endsWith(",elimcompany: KDBizException: 自定义抵销“往来组织”时，只能选择一个范围仅自己的明细成员。]"));
    }

    /**
     * The elimination change type picker lists the model's leaf change types only (the page's filters): FYChanges, which has
     * members under it, is refused and sets nothing; its leaf FYIncrease is set.
     */
    @Test
    public void eliminationChangeTypePickerOffersTheLeafChangeTypesOnly() {
        long modelId = host.newModel();
        long changes = idOf("bcm_changetypemembertree", modelId, "FYChanges");
        AbstractFormView page = host.run("open bcm_checktmpllist appId=bcm", "node templatecatalog 内部往来抵销", "item toolbarap btn_addnew",
                "newrow entryentity", "f7 elim_changetype " + changes + " 0");
        assertTrue(host.printed(), page.getModel().getValue("elim_changetype", 0) == null && JobHost.errors(page).toString()
                .equals("[[error] f7 elim_changetype: " + changes + " is not in the list its pick shows]"));
        host.run("f7 elim_changetype " + idOf("bcm_changetypemembertree", modelId, "FYIncrease") + " 0");
        assertEquals(host.printed(), "FYIncrease", ((DynamicObject) page.getModel().getValue("elim_changetype", 0)).getString("number"));
    }

    /**
     * A linkage mapping's edit page (bcm_linkagemappingconfig, LinkageMappingAddPlugin) opens from the mapping list's new
     * on the node of mappings of no template, through its base information page (LinkageBaseInfoSet: a name and the
     * scenarios it applies to asked for; an effective row's year picked through its list of the model's leaf fiscal years,
     * the root Year refused), with that information; its save with no group of rows is refused.
     */
    @Test
    public void linkageMappingEditPageOpensFromTheListsNewWithItsBaseInformation() {
        long modelId = InnerTradeJobTest.newModelWithMonths(host); // MRpt: the scenario rows' picker offers the leaf scenarios
        long scenario = QueryServiceHelper.queryOne("bcm_scenemembertree", "id",
                new QFilter("model", "=", modelId).and("number", "=", "MRpt").toArray()).getLong("id");
        linkageListOnNoTemplate(host, modelId);
        AbstractFormView info = host.run("item toolbarap bar_add", "click btnok");
        assertEquals("[tip] 请输入名称。", info.getMessages().get(info.getMessages().size() - 1));
        host.run("set name Map1", "click btnok");
        assertEquals("[tip] 请输入适用情景。", info.getMessages().get(info.getMessages().size() - 1));
        long root = idOf("bcm_fymembertree", modelId, "Year");
        host.run("click scenarioset", "newrow entryentity", "f7 scenario " + scenario + " 0", "set scope 10 0", "click btn_confirm",
                "use bcm_linkagebaseinfoset", "newrow entryentity", "f7 yearcol " + root + " 0", "f7 yearcol", "select 0", "click btnok",
                "use bcm_linkagebaseinfoset");
        assertEquals("[[error] f7 yearcol: " + root + " is not in the list its pick shows]", JobHost.errors(info).toString());
        AbstractFormView page = host.run("click btnok", "use bcm_linkagemappingconfig");
        assertEquals("[]", JobHost.errors(page).toString());
        Map<?, ?> baseInfo = (Map<?, ?>) page.getFormShowParameter().getCustomParam("baseInfo");
        assertEquals("Map1", baseInfo.get("name"));
        assertEquals("[0@" + idOf("bcm_fymembertree", modelId, "FY2026") + "@1@2]", String.valueOf(((Map<?, ?>) baseInfo.get("effective")).keySet()));
        host.run("item toolbar bar_save");
        assertEquals("[tip] 请至少配置两组有效的数据。", page.getMessages().get(page.getMessages().size() - 1));
        assertEquals(0, QueryServiceHelper.query("bcm_linkagemapping", "id", new QFilter("model", "=", modelId).toArray()).size());
    }

    /**
     * The import and export pages no code here opens as pages, opened as an app menu would (the model id only); the template
     * list's btn_import, the formula list's btn_import and the mapping list's bar_import run their import plug-ins on the host's
     * import start page over the list's entity.
     */
    @Test
    public void importPagesOpenAsTheMenuAndTheListsImportsOnTheHostsStartPage() {
        long modelId = host.newModel();
        for (String number : new String[] { "bcm_checktmplexport", "bcm_checktmplimport", "bcm_chkformulasettingimport", "bcm_linkagemappingimport", "bcm_linkagemappingimp" }) {
            assertEquals(number, host.run("open " + number + " KEY_MODEL_ID=\"" + modelId + "\"", "print").getFormId());
        }
        AbstractFormView start = host.run("open bcm_checktmpllist appId=bcm", "item toolbarap btn_import");
        assertEquals("bos_importstart bcm_checktmpl", start.getFormId() + " " + start.getFormShowParameter().getCustomParam("BillFormId"));
        start = host.run("open bcm_checkuplist KEY_MODEL_ID=\"" + modelId + "\"", "item toolbarap btn_import");
        assertEquals("bcm_batch_bos_importstart bcm_chkformulasetting", start.getFormId() + " " + start.getFormShowParameter().getCustomParam("BillFormId"));
        start = host.run("open bcm_linkagemappinglist KEY_MODEL_ID=\"" + modelId + "\"", "item toolbarap bar_import");
        assertEquals("bos_importstart bcm_linkagemapping", start.getFormId() + " " + start.getFormShowParameter().getCustomParam("BillFormId"));
    }

    /**
     * The mapping list's column choice (bcm_linkagemappinglistcontrol), a menu page no code here opens, opened as its caller
     * would: the columns' hidden flags (COLUMN_VISIBLE_MAP) and the custom dimensions' names (USER_DEFINED_DIM) serialized,
     * the flags kept in the app cache (stored in code: no form here puts them there). A custom dimension with no name gets
     * no row; btnok keeps the rows' flags back as hidden ones.
     */
    @Test
    public void linkageMappingColumnChoiceKeepsTheHiddenFlags() {
        java.util.LinkedHashMap<String, Boolean> hidden = new java.util.LinkedHashMap<>();
        hidden.put("template", false);
        hidden.put("accountname", true);
        hidden.put("usedefineddim1", false);
        hidden.put("usedefineddim2", false);
        java.util.LinkedHashMap<String, String> dims = new java.util.LinkedHashMap<>();
        dims.put("usedefineddim1", "Product");
        kd.fi.bcm.business.serviceHelper.AppCacheServiceHelper.put("LINKAGE_MAPPING_COLUMN_VISIBLE_MAP", new java.util.HashMap<>(hidden));
        FormShowParameter open = new FormShowParameter();
        open.setFormId("bcm_linkagemappinglistcontrol");
        open.setCustomParam("COLUMN_VISIBLE_MAP", kd.fi.bcm.common.util.ObjectSerialUtil.toByteSerialized(hidden));
        open.setCustomParam("USER_DEFINED_DIM", kd.fi.bcm.common.util.ObjectSerialUtil.toByteSerialized(dims));
        host.current().showForm(open);
        AbstractFormView page = host.run("use bcm_linkagemappinglistcontrol");
        List<String> rows = new ArrayList<>();
        page.getModel().getEntryEntity("entryentity").forEach(row -> rows.add(row.getString("number") + " " + row.getString("name") + " " + row.getBoolean("visible")));
        assertEquals(host.printed(), "bcm_linkagemappinglistcontrol [template 报表模板 true, accountname 科目名称 false, usedefineddim1 Product true]",
                page.getFormId() + " " + rows);
        host.run("set visible true 1", "set visible false 2", "click btnok");
        assertEquals(host.printed(), "{accountname=false, template=false, usedefineddim1=true, usedefineddim2=false}",
                new java.util.TreeMap<>((Map<?, ?>) kd.fi.bcm.business.serviceHelper.AppCacheServiceHelper.get("LINKAGE_MAPPING_COLUMN_VISIBLE_MAP")).toString());
    }

    /**
     * The mapping list's column choice: its show-all (allshow on advcontoolbarap) ticks every row, so btnok keeps no
     * column hidden.
     */
    @Test
    public void linkageMappingColumnChoiceShowsAllColumns() {
        java.util.LinkedHashMap<String, Boolean> hidden = new java.util.LinkedHashMap<>();
        hidden.put("template", false);
        hidden.put("accountname", true);
        kd.fi.bcm.business.serviceHelper.AppCacheServiceHelper.put("LINKAGE_MAPPING_COLUMN_VISIBLE_MAP", new java.util.HashMap<>(hidden));
        FormShowParameter open = new FormShowParameter();
        open.setFormId("bcm_linkagemappinglistcontrol");
        open.setCustomParam("COLUMN_VISIBLE_MAP", kd.fi.bcm.common.util.ObjectSerialUtil.toByteSerialized(hidden));
        open.setCustomParam("USER_DEFINED_DIM", kd.fi.bcm.common.util.ObjectSerialUtil.toByteSerialized(new java.util.LinkedHashMap<String, String>()));
        host.current().showForm(open);
        host.run("use bcm_linkagemappinglistcontrol", "item advcontoolbarap allshow", "click btnok");
        assertEquals(host.printed(), "{accountname=false, template=false}",
                new java.util.TreeMap<>((Map<?, ?>) kd.fi.bcm.business.serviceHelper.AppCacheServiceHelper.get("LINKAGE_MAPPING_COLUMN_VISIBLE_MAP")).toString());
    }

    /**
     * A linkage mapping of two groups saved on its edit page: each group's row comes from a cell picked on the template shown in
     * the page's bottom panel (AdjustTemplateBottomPlugin's returnEntry); each group renamed on bcm_modifygroupname (bar_modifygroupname,
     * an empty name refused); its save wants each row's linkage type, then keeps
     * the mapping, which the mapping list reopens under the template and the linkage page (bcm_showlinkageentry) shows with its two rows.
     * The template, saved by dimension on MRpt (the scenario of the mapping and of the adjustment whose entry page's template tree
     * offers it), gives the list's 不区分模板 node with includenomapping ticked.
     */
    @Test
    public void linkageMappingOfTwoGroupsIsSavedFromTemplateCells() throws IOException {
        long modelId = ReportPageJobTest.reportModel(host);
        host.run("use bcm_apphome", "open bcm_dimensionmanager KEY_MODEL_ID=\"" + modelId + "\"", "node treeviewap 变动类型(CT)", "row treeentryentity 0",
                "item toolbarap baritemaddsub", "set number CT01", "set name Change", "op save", "close", "close");
        long templateId = ReportPageJobTest.laidOutTemplateOn("MRpt", "A1:B3", host, modelId, "BS01", "Balance", "", new String[][] { { "1", "0", "1001" }, { "2", "0", "1002" },
                { "0", "1", "CT01" } }, "EC", "set issavebydim true");
        long scenario = QueryServiceHelper.queryOne("bcm_scenemembertree", "id", new QFilter("model", "=", modelId).and("number", "=", "MRpt").toArray()).getLong("id");
        AbstractFormView page = host.run("open bcm_linkagemappinglist KEY_MODEL_ID=\"" + modelId + "\"", "set includenomapping true",
                "node treeviewap NOTEMPLATEID123456", "item toolbarap bar_add",
                "set name Map1", "click scenarioset", "newrow entryentity", "f7 scenario " + scenario + " 0", "set scope 10 0", "click btn_confirm",
                "use bcm_linkagebaseinfoset", "click btnok", "use bcm_templatetree", "node treeview_template " + templateId, "use bcm_adjusttemplate_tmp",
                "spread report selectedSpread sel=1,1", "use bcm_linkagemappingconfig", "tab tabap tabpageap2", "use bcm_adjusttemplate_tmp",
                "spread report selectedSpread sel=2,1", "use bcm_linkagemappingconfig", "item toolbar bar_save");
        assertEquals(host.printed(), "[tip] 请选择分组“组一“第 1行联动类型。", page.getMessages().get(page.getMessages().size() - 1));
        AbstractFormView rename = host.run("tab tabap tabpageap1", "row entity1 0", "set linkagetype1 \"1\" 0", "tab tabap tabpageap2", "row entity2 0",
                "set linkagetype2 \"2\" 0", "item toolbar bar_modifygroupname", "set groupname \"\"", "click btnok");
        assertEquals(host.printed(), "bcm_modifygroupname [tip] 请输入分组名称。", rename.getFormId() + " " + rename.getMessages().get(0));
        host.run("set groupname Targets", "click btnok", "use bcm_linkagemappingconfig", "tab tabap tabpageap1", "item toolbar bar_modifygroupname",
                "set groupname Sources", "click btnok", "use bcm_linkagemappingconfig", "item toolbar bar_save");
        assertEquals(host.printed(), "[success] 保存成功。", page.getMessages().get(page.getMessages().size() - 1));
        DynamicObject mapping = QueryServiceHelper.queryOne("bcm_linkagemapping", "id", new QFilter("model", "=", modelId).toArray());
        List<String> rows = new java.util.ArrayList<>();
        QueryServiceHelper.query("bcm_linkagemapping", "entryentity.groupnum, entryentity.groupname, entryentity.account.number, entryentity.weight", new QFilter("id", "=", mapping.get("id")).toArray(),
                "entryentity.groupnum").forEach(row -> rows.add(row.getString("entryentity.groupname") + " " + row.getString("entryentity.account.number") + "/" + row.getInt("entryentity.weight")));
        assertEquals(host.printed(), "[Sources 1001/0, Targets 1002/100]", rows.toString());
        // the mappings' data list view (bcm_linkagemappingdatalist), a menu page no code here opens, opened as a menu opens a list view
        AbstractFormView dataList = host.run("list bcm_linkagemapping bcm_linkagemappingdatalist");
        assertEquals(host.printed(), "bcm_linkagemappingdatalist 1", dataList.getFormId() + " " + ((kd.bos.list.BillList) dataList.getControl("billlistap")).getCurrentListAllRowCollection().size());
        host.run("close", "use bcm_linkagemappingconfig");
        AbstractFormView reopened = host.run("close", "use bcm_apphome", "open bcm_linkagemappinglist KEY_MODEL_ID=\"" + modelId + "\"", "node treeviewap " + templateId,
                "dblclick 0", "use bcm_linkagemappingconfig");
        assertEquals(host.printed(), "1 1", reopened.getModel().getEntryRowCount("entity1") + " " + reopened.getModel().getEntryRowCount("entity2"));
        // a row's members re-picked on bcm_linkagedimselect (a double click on its showtext1): refused while a dimension has none
        AbstractFormView dims = host.run("tab tabap tabpageap1", "row entity1 0", "row entity1 0 dblclick showtext1", "click btnok");
        assertEquals(host.printed(), "bcm_linkagedimselect [[tip] 请选择数据类型。]", dims.getFormId() + " " + dims.getMessages());
        host.run("f7 bcm_userdefinedmembertree_datatype " + idOf("bcm_userdefinedmembertree", modelId, "DataType"),
                "f7 bcm_accountmembertree_account " + idOf("bcm_accountmembertree", modelId, "1002"), "click btnok");
        assertEquals(host.printed(), idOf("bcm_accountmembertree", modelId, "1002"), reopened.getModel().getEntryRowEntity("entity1", 0).getDynamicObject("account1").getLong("id"));
        // the dimensions its rows show, picked on bcm_linkagedimshowselect (bar_selectdim): InternalCompany's name and ChangeType's number unticked, kept when reopened
        AbstractFormView display = host.run("use bcm_linkagemappingconfig", "item toolbar bar_selectdim", "set selectnames false 1", "set selectnumbers false 2", "click btnok",
                "use bcm_linkagemappingconfig", "item toolbar bar_selectdim");
        List<String> ticks = new ArrayList<>();
        display.getModel().getEntryEntity("entryentity").forEach(row -> ticks.add(row.getString("dimnumber") + " " + row.getBoolean("selectnames") + " " + row.getBoolean("selectnumbers")));
        assertEquals(host.printed(), "bcm_linkagedimshowselect [Account true true, InternalCompany false true, ChangeType true false]",
                display.getFormShowParameter().getFormId() + " " + ticks);
        host.run("close", "use bcm_linkagemappingconfig");
        // Map1 enabled and ADJ-401 imported on 1001 and 1002: the cells of its entry page's sheet (queryLinkageEntry) list Map1's rows
        host.run("close", "use bcm_linkagemappinglist", "select 0", "item toolbarap bar_enable", "confirm yes", "use bcm_apphome",
                "open bcm_dimensionmanager KEY_MODEL_ID=\"" + modelId + "\"", "node treeviewap 审计线索(AT)", "row treeentryentity 5", "item toolbarap baritemaddsub",
                "set number AJ01", "set name Entry", "set datasource 3", "op save", "close", "close");
        host.run("use bcm_apphome", "open bcm_templatelist KEY_MODEL_ID=\"" + modelId + "\"", "select 0", "item toolbarap btn_distribution", "click selectorg",
                "node membertreeap " + idOf("bcm_entitymembertree", modelId, "E01"), "click addoneb", "click btnok", "use bcm_template_distribution",
                "row dentity 0", "node temcatalogtree " + templateId, "item toolbarap btn_distribute", "close", "close");
        AdjustJobTest.importAdjustment(host, folder.getRoot(), "ADJ-401", new String[] {"AJ01", "1001", "50", ""}, new String[] {"AJ01", "1002", "", "50"});
        String query = "open bcm_rptadjustquery_edit KEY_MODEL_ID=\"" + modelId + "\" opentype=adjust f7Cache={\"scenario\":" + idOf("bcm_scenemembertree", modelId, "MRpt")
                + ",\"year\":" + idOf("bcm_fymembertree", modelId, "FY2026") + ",\"period\":" + idOf("bcm_periodmembertree", modelId, "M_M01") + "}";
        List<String> shown = new ArrayList<>();
        for (int row = 1; row <= 3; row++) {
            AbstractFormView cell = host.run("use bcm_apphome", query, "use bcm_rptadjustquery_edit", "item toolbarap btn_query", "use bcm_rptadjustquery_edit",
                    "link number 0", "use bcm_adjusttree_bottom",
                    "node treeview_template " + templateId, "use bcm_adjustoffset_bottom", "spread report selectedSpread sel=" + row + ",1",
                    "spread report invokePluginMethod invokemethod=queryLinkageEntry");
            shown.add(cell.getFormId() + ("bcm_showlinkageentry".equals(cell.getFormId())
                    ? " " + ((kd.bos.list.BillList) cell.getControl("billlistap")).getCurrentListAllRowCollection().size() : " " + cell.getMessages().get(cell.getMessages().size() - 1)));
            host.run("close");
        }
        assertEquals(host.printed(), "[bcm_showlinkageentry 2, bcm_showlinkageentry 2, bcm_adjustoffset_bottom [tip] 此单元格无主附联动信息]", shown.toString());
    }

    /**
     * The template's add line adds to its account rows, not to the effective rows or the scenarios the page fills itself: with
     * two effective rows set first, two adds give two account rows, the second a copy of the first (its change type kept).
     */
    @Test
    public void addLineAddsAnAccountRowCopyingTheRowAbove() {
        long modelId = InnerTradeJobTest.newModelWithMonths(host);
        long fy26 = idOf("bcm_fymembertree", modelId, "FY2026");
        AbstractFormView page = host.run("open bcm_checktmpllist appId=bcm", "node templatecatalog 内部往来抵销", "item toolbarap btn_addnew",
                "click effectivetext", "newrow entryentity", "newrow entryentity", "f7 yearcol " + fy26 + " 0",
                "f7 periodcol " + idOf("bcm_periodmembertree", modelId, "M_M09") + " 0", "f7 yearcol " + fy26 + " 1",
                "f7 periodcol " + idOf("bcm_periodmembertree", modelId, "M_M10") + " 1", "click btn_confirm", "use bcm_checktmpl");
        int scenarios = page.getModel().getEntryRowCount("scenarios");
        host.run("op newentry", "f7 changetype " + idOf("bcm_changetypemembertree", modelId, "EndingBalance") + " 0", "op newentry");
        assertEquals(host.printed(), 2, page.getModel().getEntryRowCount("entryentity"));
        assertEquals(host.printed(), "EndingBalance 2 " + scenarios, page.getModel().getEntryRowEntity("entryentity", 1).getDynamicObject("changetype")
                .getString("number") + " " + page.getModel().getEntryRowCount("effective") + " " + page.getModel().getEntryRowCount("scenarios"));
    }

    /**
     * A row the add line copies holds its own picks (its sub-entries): row 0 picked (Debtors / Creditors / AJ01), row 1 added
     * as its copy and picked apart (Loans / Debtors / ADJE in place of its copied AJ01), saved and reopened, each row shows its
     * own picks.
     */
    @Test
    public void copiedRowKeepsItsOwnPicksOnceSavedAndReopened() throws IOException {
        long modelId = InnerTradeJobTest.newModelWithMonths(host);
        importMembers(modelId, "科目(A)", "bcm_accountmemberimp", "isaccountoffset", new String[] { "Account", "Account", "1122", "Debtors", "2", "true" },
                new String[] { "Account", "Account", "2202", "Creditors", "2", "true" }, new String[] { "Account", "Account", "2501", "Loans", "2", "true" });
        importMembers(modelId, "审计线索(AT)", "bcm_audittrialmemberimp", "datasource", new String[] { "AuditTrail", "ADJE", "AJ01", "Elimination", "2", "3" });
        long auditTrail = idOf("bcm_audittrialmembertree", modelId, "AJ01");
        host.run("open bcm_checktmpllist appId=bcm", "node templatecatalog 内部往来抵销", "item toolbarap btn_addnew", "set number CT05", "set name Copies",
                "click mulscenariotext", "newrow entryentity", "f7 scenario " + idOf("bcm_scenemembertree", modelId, "MRpt") + " 0", "set scope 10 0",
                "click btn_confirm", "use bcm_checktmpl", "op newentry", "row entryentity 0", "click accounttree", "select 0", "click addoneb", "click btnok",
                "use bcm_checktmpl", "f7 changetype " + idOf("bcm_changetypemembertree", modelId, "EndingBalance") + " 0", "click elimaccounttree", "select 1",
                "click addoneb", "click btnok", "use bcm_checktmpl", "click company", "select 2", "click addoneb", "click btnok", "use bcm_checktmpl");
        for (String picker : new String[] { "audittrail", "elimaudittrail" }) {
            host.run("click " + picker, "node membertreeap " + auditTrail, "click addoneb", "click btnok", "use bcm_checktmpl");
        }
        host.run("op newentry", "row entryentity 1", "click accounttree", "select 2", "click addoneb", "click btnok", "use bcm_checktmpl", "click elimaccounttree",
                "select 0", "click addoneb", "click btnok", "use bcm_checktmpl", "click audittrail", "row entryentity1 0", "click deloneb",
                "node membertreeap " + idOf("bcm_audittrialmembertree", modelId, "ADJE"), "set memrangdecombo 90", "click addoneb", "click btnok", "use bcm_checktmpl", "set diffitem true 1", "item toolbarap btn_confirm");
        assertEquals(host.printed(), "[]", JobHost.errors(host.current()).toString());
        AbstractFormView page = host.run("close", "use bcm_checktmpllist", "dblclick 0");
        List<String> rows = new ArrayList<>();
        for (DynamicObject row : page.getModel().getEntryEntity("entryentity")) {
            rows.add(row.getString("accounttree") + "/" + row.getString("elimaccounttree") + "/" + row.getString("audittrail"));
        }
        assertEquals(host.printed(), "[Debtors/Creditors/Elimination, Loans/Debtors/ADJE,所有下级明细]", rows.toString());
    }

    /**
     * A row's audit trail picker (bcm_mulmemberf7base_tem, run by its template plug-in MultipleMemberF7TemPlugin) takes one
     * trail and the ranges the page allows it: AJ01 and ADJE picked, OK is refused (只能选择一条数据。) and the row has none;
     * AJ01 removed and ADJE given 90, it comes back on the row.
     */
    @Test
    public void auditTrailPickerTakesOneTrail() throws IOException {
        long modelId = InnerTradeJobTest.newModelWithMonths(host);
        importMembers(modelId, "审计线索(AT)", "bcm_audittrialmemberimp", "datasource", new String[] { "AuditTrail", "ADJE", "AJ01", "Elimination", "2", "3" });
        AbstractFormView picker = host.run("open bcm_checktmpllist appId=bcm", "node templatecatalog 内部往来抵销", "item toolbarap btn_addnew", "op newentry",
                "row entryentity 0", "click audittrail", "node membertreeap " + idOf("bcm_audittrialmembertree", modelId, "AJ01"), "click addoneb",
                "node membertreeap " + idOf("bcm_audittrialmembertree", modelId, "ADJE"), "click addoneb", "click btnok");
        assertEquals(host.printed(), "[[error] MultipleMemberF7TemPlugin: KDBizException: 只能选择一条数据。]", JobHost.errors(picker).toString());
        assertEquals(host.printed(), null, host.run("use bcm_checktmpl").getModel().getEntryEntity("entryentity").get(0).getString("audittrail"));
        AbstractFormView page = host.run("use " + picker.getPageId(), "row entryentity1 0", "click deloneb", "set filltypevalue1 90 0", "click btnok", "use bcm_checktmpl");
        assertEquals(host.printed(), "ADJE,所有下级明细", page.getModel().getEntryEntity("entryentity").get(0).getString("audittrail"));
    }

    /**
     * Copy on a saved template's page makes the page a new template holding its values, without ids: saved under its
     * source's number it is refused; saved as CT06 it stands beside CT05 and, reopened, holds CT05's rows (rows of its own); CT05 is unchanged.
     */
    @Test
    public void templateCopiedOnItsPageIsSavedBesideItsSource() throws IOException {
        long modelId = InnerTradeJobTest.newModelWithMonths(host);
        importMembers(modelId, "科目(A)", "bcm_accountmemberimp", "isaccountoffset", new String[] { "Account", "Account", "1122", "Debtors", "2", "true" },
                new String[] { "Account", "Account", "2202", "Creditors", "2", "true" });
        importMembers(modelId, "审计线索(AT)", "bcm_audittrialmemberimp", "datasource", new String[] { "AuditTrail", "ADJE", "AJ01", "Elimination", "2", "3" });
        host.run("open bcm_checktmpllist appId=bcm", "node templatecatalog 内部往来抵销", "item toolbarap btn_addnew", "set number CT05", "set name Copies",
                "click mulscenariotext", "newrow entryentity", "f7 scenario " + idOf("bcm_scenemembertree", modelId, "MRpt") + " 0", "set scope 10 0",
                "click btn_confirm", "use bcm_checktmpl", "op newentry", "row entryentity 0", "click accounttree", "select 0", "click addoneb", "click btnok",
                "use bcm_checktmpl", "click elimaccounttree", "select 1", "click addoneb", "click btnok", "use bcm_checktmpl", "click company", "select 2",
                "click addoneb", "click btnok", "use bcm_checktmpl", "f7 changetype " + idOf("bcm_changetypemembertree", modelId, "EndingBalance") + " 0");
        for (String picker : new String[] { "audittrail", "elimaudittrail" }) {
            host.run("click " + picker, "node membertreeap " + idOf("bcm_audittrialmembertree", modelId, "AJ01"), "click addoneb", "click btnok", "use bcm_checktmpl");
        }
        host.run("op newentry", "row entryentity 1", "click accounttree", "select 1", "click addoneb", "click btnok", "use bcm_checktmpl", "click elimaccounttree",
                "select 0", "click addoneb", "click btnok", "use bcm_checktmpl", "set diffitem true 1", "item toolbarap btn_confirm", "close",
                "use bcm_checktmpllist", "dblclick 0", "op copy", "item toolbarap btn_confirm");
        assertEquals(host.printed(), "[[error] “编码”重复。]", JobHost.errors(host.current()).toString());
        AbstractFormView page = host.run("set number CT06", "set name Copied", "item toolbarap btn_confirm", "close", "use bcm_checktmpllist", "dblclick 1");
        List<String> rows = new ArrayList<>();
        for (DynamicObject row : page.getModel().getEntryEntity("entryentity")) {
            rows.add(row.getString("accounttree") + "/" + row.getString("elimaccounttree") + "/" + row.getString("company") + "/" + row.getString("audittrail"));
        }
        assertEquals(host.printed(), "CT06 [Debtors/Creditors/ICTotal/Elimination, Creditors/Debtors/ICTotal/Elimination]", page.getModel().getValue("number") + " " + rows);
        List<String> stored = new ArrayList<>();
        java.util.Set<Long> rowIds = new java.util.HashSet<>();
        for (DynamicObject row : QueryServiceHelper.query("bcm_checktmpl", "number, entryentity.id, entryentity.accounttree",
                new QFilter("model", "=", modelId).toArray(), "number, entryentity.seq")) {
            stored.add(row.getString("number") + ":" + row.getString("entryentity.accounttree"));
            rowIds.add(row.getLong("entryentity.id"));
        }
        assertEquals("[CT05:Debtors, CT05:Creditors, CT06:Debtors, CT06:Creditors] 4", stored + " " + rowIds.size());
    }

    /** The template page checks its applicable scenarios, then its rows, before saving; the order page opens on the list's model. */
    @Test
    public void templateSaveWantsScenariosAndRowsAndTheOrderPageOpensOnTheModel() {
        long modelId = InnerTradeJobTest.newModelWithMonths(host); // MRpt: the scenario rows' picker offers the leaf scenarios
        long scenario = QueryServiceHelper.queryOne("bcm_scenemembertree", "id",
                new QFilter("model", "=", modelId).and("number", "=", "MRpt").toArray()).getLong("id");
        host.run("open bcm_checktmpllist appId=bcm", "node templatecatalog 内部往来抵销", "item toolbarap btn_addnew",
                "set number CT01", "set name Receivables", "item toolbarap btn_confirm");
        assertEquals("[[error] “适用情景”不能为空。]", JobHost.errors(host.current()).toString());
        AbstractFormView page = host.run("click mulscenariotext", "newrow entryentity", "f7 scenario " + scenario + " 0",
                "set scope 10 0", "click btn_confirm", "use bcm_checktmpl", "item toolbarap btn_confirm");
        assertEquals(1, page.getModel().getEntryRowCount("scenarios"));
        assertTrue(String.valueOf(page.getMessages()), page.getMessages().contains("[error] 请填充分录数据。"));
        page = host.run("close", "item toolbarap btn_order");
        assertEquals("bcm_checktmpl_order", page.getFormShowParameter().getFormId());
        assertEquals("[]", JobHost.errors(page).toString());
        assertEquals(modelId, ((DynamicObject) page.getModel().getValue("model")).getPkValue());
    }

    /**
     * A template's rows are picked in the member pickers (accounts and the audit trail imported through the dimension
     * manager) and the change type pickers (the elimination one another leaf), and it is saved with its custom difference formula, which the formula editor sends back as its text.
     */
    @Test
    public void templateIsSavedWithItsPickedRowsAndItsDifferenceFormula() throws IOException {
        long modelId = InnerTradeJobTest.newModelWithMonths(host); // MRpt: the scenario rows' picker offers the leaf scenarios
        importMembers(modelId, "科目(A)", "bcm_accountmemberimp", "isaccountoffset",
                new String[] { "Account", "Account", "1122", "Receivable", "2", "true" },
                new String[] { "Account", "Account", "2202", "Payable", "2", "true" });
        importMembers(modelId, "审计线索(AT)", "bcm_audittrialmemberimp", "datasource", new String[] { "AuditTrail", "ADJE", "AJ01", "Elimination", "2", "3" });
        long auditTrail = idOf("bcm_audittrialmembertree", modelId, "AJ01");
        long changeType = idOf("bcm_changetypemembertree", modelId, "EndingBalance"); // a leaf: the rows' picker offers the leaves
        long elimChangeType = idOf("bcm_changetypemembertree", modelId, "YTD"); // another leaf, picked for the elimination side
        host.run("open bcm_checktmpllist appId=bcm", "node templatecatalog 内部往来抵销", "item toolbarap btn_addnew", "set number CT01",
                "set name Receivables");
        for (int row = 0; row < 2; row++) {
            host.run("newrow entryentity", "row entryentity " + row, "click accounttree", "select " + row, "click addoneb", "click btnok",
                    "use bcm_checktmpl", "f7 changetype " + changeType + " " + row, "click elimaccounttree", "select " + row,
                    "click addoneb", "click btnok", "use bcm_checktmpl", "f7 elim_changetype " + elimChangeType + " " + row);
            for (String picker : new String[] { "audittrail", "elimaudittrail" }) {
                host.run("click " + picker, "node membertreeap " + auditTrail, "click addoneb", "click btnok", "use bcm_checktmpl");
            }
            host.run("click company", "select 2", "click addoneb", "click btnok", "use bcm_checktmpl");
        }
        long scenario = idOf("bcm_scenemembertree", modelId, "MRpt");
        AbstractFormView page = host.run("set diffitem true 1", "click mulscenariotext", "newrow entryentity", "f7 scenario " + scenario + " 0",
                "set scope 10 0", "click btn_confirm", "use bcm_checktmpl", "set diffmode \"4\"", "set formulatmpl \"1\"", "print");
        String shown = host.printed().substring(host.printed().indexOf("data={") + 5);
        String text = JSON.parseObject(shown.substring(0, shown.indexOf('\n'))).getString("data");
        host.run("item toolbarap btn_confirm");
        // the editor sends its text back with each item by its sign only: {"sign"}
        page.customEvent("cvtformulasettingtext", "getText", text.replaceAll(",\"[^\"]*\"\\}", "}"));
        assertEquals(String.valueOf(page.getMessages()), "[]", JobHost.errors(page).toString());
        DynamicObject saved = QueryServiceHelper.queryOne("bcm_checktmpl", "diffmodeformula",
                new QFilter("model", "=", modelId).and("number", "=", "CT01").toArray());
        assertTrue(saved.getString("diffmodeformula"), saved.getString("diffmodeformula")
                .startsWith("if(abs(CVT(\"check@diff\"))>100,CVT(\"diffmodetype@2\"),"));
        List<String> rows = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("bcm_checktmpl", "entryentity.accounttree, entryentity.diffitem, entryentity.elim_changetype.number",
                new QFilter("number", "=", "CT01").toArray(), "entryentity.seq")) {
            rows.add(row.getString("entryentity.accounttree") + ":" + row.getBoolean("entryentity.diffitem") + ":" + row.getString("entryentity.elim_changetype.number"));
        }
        assertEquals("[Receivable:false:YTD, Payable:true:YTD]", rows.toString());
    }

    /**
     * A check formula (Receivable = Payable) made on its pages runs over the cube cells of an organisation's period when a
     * schedule's step checks the organisation: cells that differ (beyond the allowed amount) leave an unpassed check
     * report, and the merge control list reports the organisation not passed (B). A check on a page of the process ERAdj
     * in the parent's currency keeps its own report under that process and the organisation's parent, beside the first.
     */
    @Test
    public void checkFormulaRunsOverTheCubeAndTheMergeControlListReportsItNotPassed() throws IOException {
        long modelId = CheckRunJobTest.modelWithMonths(host);
        long org = failedCheck(modelId);
        DynamicObject report = QueryServiceHelper.queryOne("bcm_chkreport", "id, chkresulttype, leftresult, rightresult, calcresultexpr",
                new QFilter("org", "=", org).toArray());
        assertEquals("2 100 80 20", report.getString("chkresulttype") + " " + report.getString("leftresult") + " "
                + report.getString("rightresult") + " " + report.getString("calcresultexpr"));
        assertEquals("B", mergeControlCheckStatus(modelId, org));
        assertEquals("[EIRpt 0]", processAndParent(org));
        // a check on a page of the process ERAdj in the parent's currency: kept under that process and E01's parent, the first report kept
        CalContext page = new CalContext("M001", "E01", "FY2026", "M_M01", "MRpt", "PC");
        page.setProperty("filter", java.util.Collections.singletonMap("Process", "ERAdj"));
        ChkCheckServiceHelper.check(page);
        assertEquals("[EIRpt 0, ERAdj " + idOf("bcm_entitymembertree", modelId, "Entity") + "]", processAndParent(org));
    }

    /**
     * The merge control list's check (chkcheck) runs the organisation's check formulas as a schedule's step does: on E01, which no
     * check has run on, RecPay fails (100 against 80), its report is kept and the list reports E01 not passed (B).
     */
    @Test
    public void mergeControlListChecksTheOrganisation() throws IOException {
        long modelId = CheckRunJobTest.modelWithMonths(host);
        long org = enabledFormula(modelId);
        assertEquals("B", mergeControlCheckStatus(modelId, org));
        assertEquals("[RecPay M_M01 2]", reports(org));
    }

    /**
     * A check formula is checked in its effective periods only: Eff, effective in FY2026 M_M02 alone (its basic page's row), made
     * and enabled beside RecPay; the schedule's step in M_M01 checks RecPay only, the merge control list's check in M_M02 both.
     */
    @Test
    public void checkFormulaRunsInItsEffectivePeriodsOnly() throws IOException {
        long modelId = CheckRunJobTest.modelWithMonths(host);
        long org = failedCheck(modelId);
        host.run("use bcm_apphome", "open bcm_checkuplist KEY_MODEL_ID=\"" + modelId + "\"", "node treeview_entity " + org, "item toolbarap bar_new",
                "set name Eff", "set allowamount 1", "set chkeffecttype \"0\"", "set untemp false", "newrow entryentity",
                "f7 yearcol " + idOf("bcm_fymembertree", modelId, "FY2026") + " 0", "f7 periodcol " + idOf("bcm_periodmembertree", modelId, "M_M02") + " 0",
                "click btn_confirm", "use bcm_checkedmainpage", "item toolbarap bar_save", "use bcm_checkedformula", "custom formulasettingtext getText V(\"A.1122\","
                + PAGE_MEMBERS + ")=V(\"A.2202\"," + PAGE_MEMBERS + ")", "use bcm_checkedmainpage", "close", "select 1", "item toolbarap bar_enable", "close",
                "use bcm_apphome", "open bcm_intelschedulelist KEY_MODEL_ID=\"" + modelId + "\"", "task schedule id=Checks", "close");
        assertEquals(host.printed(), "[RecPay M_M01 2]", reports(org));
        mergeControlCheckStatus(modelId, org, "M_M02");
        assertEquals(host.printed(), "[Eff M_M02 1, RecPay M_M01 2, RecPay M_M02 1]", reports(org));
    }

    /** The organisation's check reports, each as its formula's name, its period and its result type. */
    private static String reports(long org) {
        List<String> reports = new ArrayList<>();
        QueryServiceHelper.query("bcm_chkreport", "chkformula.name, period.number, chkresulttype", new QFilter("org", "=", org).toArray())
                .forEach(r -> reports.add(r.getString("chkformula.name") + " " + r.getString("period.number") + " " + r.getString("chkresulttype")));
        java.util.Collections.sort(reports);
        return reports.toString();
    }

    private static String processAndParent(long org) {
        List<String> reports = new ArrayList<>();
        QueryServiceHelper.query("bcm_chkreport", "process.number, orgparent", new QFilter("org", "=", org).toArray())
                .forEach(r -> reports.add(r.getString("process.number") + " " + r.getLong("orgparent")));
        java.util.Collections.sort(reports);
        return reports.toString();
    }

    /**
     * The organisation's cells in MRpt FY2026 M_M01 written by a business rule (its number and the script's saves, each an
     * account and value: on the members a check formula made on its pages names) run from its page.
     */
    private void writeByRule(long modelId, long org, String number, String... accountValues) {
        StringBuilder script = new StringBuilder();
        for (int i = 0; i < accountValues.length; i += 2) {
            script.append("save(\"A@").append(accountValues[i]).append(",").append(PAGE_MEMBERS.replace('.', '@').replace("\"", ""))
                    .append("\", ").append(accountValues[i + 1]).append(");");
        }
        AdjustCarryJobTest.runRule(host, number, script.toString(), org, idOf("bcm_scenemembertree", modelId, "MRpt"),
                idOf("bcm_fymembertree", modelId, "FY2026"), idOf("bcm_periodmembertree", modelId, "M_M01"));
    }

    /** The members a formula's V(...) names besides its account: each dimension a formula made on its pages must name. */
    private static final String PAGE_MEMBERS = "\"IC.ICNone\",\"CT.ChangeType\",\"DS.DSNone\",\"MG.MultiGAAP\",\"DT.DataType\"";

    /**
     * Receivable 100 and Payable 80 (accounts imported through the manager) of E01 (made in the dimension manager) in M_M01 of
     * MRpt, written by a business rule: the check formula Receivable = Payable (1 allowed), made on the formula list's pages
     * (a formula that leaves out a dimension refused) and enabled there, run by a schedule's step checking E01, fails and
     * leaves an unpassed check report; E01's id.
     */
    private long failedCheck(long modelId, String... orgFields) throws IOException {
        long org = enabledFormula(modelId, orgFields);
        host.run("use bcm_apphome", "open bcm_intelschedulelist KEY_MODEL_ID=\"" + modelId + "\"", "item toolbarap1 btn_addnew", "set number C01",
                "set name Checks", "f7 executor 1", "click execplan", "set plan \"0 0 2 * * ?\"", "op save", "use bcm_intelschedule", "click addlabel",
                "set name Check", "set dispatchtype mergetask", "set laststatus \"0\"", "set resulttype \"1\"", "set sendtype \"1\"", "click entity",
                "node membertreeap " + org, "click addoneb", "click btnok", "use bcm_dispatchparam", "f7 scenario " + idOf("bcm_scenemembertree", modelId, "MRpt"),
                "f7 year " + idOf("bcm_fymembertree", modelId, "FY2026"), "f7 period " + idOf("bcm_periodmembertree", modelId, "M_M01"), "click btn_ok",
                "use bcm_intelschedule", "op save", "close", "use bcm_intelschedulelist", "select 0", "item toolbarap1 btn_enable", "task schedule id=Checks", "close");
        return org;
    }

    /** E01 with its receivable 100 and payable 80 in M_M01 and the check formula RecPay made and enabled as above, not run yet; E01's id. */
    private long enabledFormula(long modelId, String... orgFields) throws IOException {
        importMembers(modelId, "科目(A)", "bcm_accountmemberimp", "isaccountoffset",
                new String[] { "Account", "Account", "1122", "Receivable", "2", "true" },
                new String[] { "Account", "Account", "2202", "Payable", "2", "true" });
        long org = host.newOrg(modelId, "E01", "E01", orgFields);
        AbstractFormView info = host.run("use bcm_apphome", "open bcm_checkuplist KEY_MODEL_ID=\"" + modelId + "\"", "node treeview_entity " + org,
                "item toolbarap bar_new", "set allowamount 1", "set chkeffecttype \"0\"", "set untemp false", "click btn_confirm");
        assertEquals("[[tip] 请填写名称。]", info.getMessages().toString());
        AbstractFormView formula = host.run("set name RecPay", "click btn_confirm", "use bcm_checkedmainpage", "item toolbarap bar_save",
                "use bcm_checkedformula", "custom formulasettingtext getText V(\"A.1122\")=V(\"A.2202\")");
        assertEquals("[[error] CheckedFormulaPlugin: KDBizException: 请检查公式，维度【多准则】不允许为空。]", JobHost.errors(formula).toString());
        // the main page's report panel (bcm_chksettingrpt, MultiTabReportProcess4TemplateStyleShowPlugin) shows the model's template tree
        AbstractFormView panel = host.run("use bcm_chksettingrpt");
        assertEquals("[]", JobHost.errors(panel).toString());
        assertEquals("root", ((kd.bos.form.control.TreeView) panel.getControl("treeview_tmp")).getTreeState().getFocusNodeId());
        AbstractFormView main = host.run("use bcm_checkedmainpage", "item toolbarap bar_save", "use bcm_checkedformula", "custom formulasettingtext getText V(\"A.1122\","
                + PAGE_MEMBERS + ")=V(\"A.2202\"," + PAGE_MEMBERS + ")", "use bcm_checkedmainpage");
        assertEquals("[success] 保存成功。", main.getMessages().get(main.getMessages().size() - 1));
        host.run("close", "select 0", "item toolbarap bar_enable", "close");
        writeByRule(modelId, org, "R1", "1122", "100", "2202", "80");
        assertEquals("1", QueryServiceHelper.queryOne("bcm_chkformulasetting", "status", new QFilter("model", "=", modelId).toArray()).getString("status"));
        return org;
    }

    /**
     * A check formula of a report template (BS01, made on the template list) whose effective rows each keep several periods:
     * FY2026 with M_M03 and M_M04, and FY2027 (added in the dimension manager) with M_M06; the confirm takes both rows, the
     * save keeps them and the basic page reopened shows its template and both rows again.
     */
    @Test
    public void checkFormulaKeepsTwoEffectiveRowsWithTheirPeriods() throws IOException {
        long modelId = CheckRunJobTest.modelWithMonths(host);
        long org = host.newOrg(modelId, "E01", "E01");
        host.run("open bcm_dimensionmanager KEY_MODEL_ID=\"" + modelId + "\" appId=cm", "node treeviewap 财年(Y)", "row treeentryentity 1",
                "item toolbarap baritemaddsub", "op save", "close", "close");
        TemplateJobTest.newTemplateSheet(host, modelId, "BS01", "Balance");
        host.run("spread template_spread invokePluginMethod invokemethod=actionSave data={\"sheets\":{\"S\":{}}}", "close", "close");
        long template = idOf("bcm_templateentity", modelId, "BS01");
        long fy26 = idOf("bcm_fymembertree", modelId, "FY2026"), fy27 = idOf("bcm_fymembertree", modelId, "FY2027");
        long m3 = idOf("bcm_periodmembertree", modelId, "M_M03"), m4 = idOf("bcm_periodmembertree", modelId, "M_M04");
        long m6 = idOf("bcm_periodmembertree", modelId, "M_M06");
        AbstractFormView main = host.run("use bcm_apphome", "open bcm_checkuplist KEY_MODEL_ID=\"" + modelId + "\"", "node treeview_entity " + org,
                "item toolbarap bar_new", "set name Eff2", "set allowamount 1", "set chkeffecttype \"0\"", "newrow entryentity",
                "newrow entryentity", "f7 yearcol " + fy26 + " 0", "f7 periodcol " + m3 + "," + m4 + " 0", "f7 yearcol " + fy27 + " 1",
                "f7 periodcol " + m6 + " 1", "f7 multitemplate " + template, "click btn_confirm", "use bcm_checkedmainpage", "item toolbarap bar_save", "use bcm_checkedformula",
                "custom formulasettingtext getText V(\"A.Account\"," + PAGE_MEMBERS + ")=V(\"A.Account\"," + PAGE_MEMBERS + ")", "use bcm_checkedmainpage");
        assertEquals(host.printed(), "[success] 保存成功。", main.getMessages().get(main.getMessages().size() - 1));
        AbstractFormView info = host.run("close", "link number 0", "use bcm_checkedmainpage", "item toolbarap bar_base");
        List<String> rows = new ArrayList<>();
        for (DynamicObject row : info.getModel().getEntryEntity("entryentity")) {
            List<Object> periods = new ArrayList<>();
            row.getDynamicObjectCollection("periodcol").forEach(period -> periods.add(period.getDynamicObject("fbasedataid").getPkValue()));
            rows.add(row.getDynamicObject("yearcol").getPkValue() + " " + periods);
        }
        assertEquals(host.printed(), "[" + fy26 + " [" + m3 + ", " + m4 + "], " + fy27 + " [" + m6 + "]]", rows.toString());
        assertEquals(host.printed(), template, ((DynamicObjectCollection) info.getModel().getValue("multitemplate")).get(0).getDynamicObject("fbasedataid").getPkValue());
    }

    /**
     * Two effective rows of different years with the same period (FY2026 and FY2027, each M_M06) are no duplicates: a row
     * of one year counts as that year (year scope 2, EffectiveYearPeriodUtil.getRowMap), so the confirm opens the formula's
     * main page and the save keeps both rows; two rows of FY2026 with M_M06 are refused.
     */
    @Test
    public void effectiveRowsOfTwoYearsMayNameTheSamePeriod() {
        long modelId = CheckRunJobTest.modelWithMonths(host);
        long org = host.newOrg(modelId, "E01", "E01");
        host.run("open bcm_dimensionmanager KEY_MODEL_ID=\"" + modelId + "\" appId=cm", "node treeviewap 财年(Y)", "row treeentryentity 1",
                "item toolbarap baritemaddsub", "op save", "close", "close");
        long fy26 = idOf("bcm_fymembertree", modelId, "FY2026"), fy27 = idOf("bcm_fymembertree", modelId, "FY2027");
        long m6 = idOf("bcm_periodmembertree", modelId, "M_M06");
        AbstractFormView main = newFormula(modelId, org, "f7 yearcol " + fy26 + " 0", "f7 periodcol " + m6 + " 0", "newrow entryentity",
                "f7 yearcol " + fy26 + " 1", "f7 periodcol " + m6 + " 1", "click btn_confirm", "f7 yearcol " + fy27 + " 1");
        assertTrue(host.printed(), host.printed().contains("bcm_chkinfosubpage [tip] 财年期间组合存在重复行，请检查。\n> f7 yearcol " + fy27));
        assertEquals(host.printed(), "[success] 保存成功。", main.getMessages().get(main.getMessages().size() - 1));
        assertEquals(host.printed(), "[" + fy26 + " " + m6 + " 2, " + fy27 + " " + m6 + " 2]", effectiveRows(modelId));
    }

    /**
     * A check formula reopened from the list and saved again without its basic page keeps its effective row once: the page's
     * save copies the stored rows into the record (CheckedSetMainPlugin.saveEffectiveInfo), which holds none of its own.
     */
    @Test
    public void formulaSavedAgainWithoutItsBasicPageKeepsItsEffectiveRowsOnce() {
        long modelId = CheckRunJobTest.modelWithMonths(host);
        long org = host.newOrg(modelId, "E01", "E01");
        long fy26 = idOf("bcm_fymembertree", modelId, "FY2026"), m2 = idOf("bcm_periodmembertree", modelId, "M_M02");
        newFormula(modelId, org, "f7 yearcol " + fy26 + " 0", "f7 periodcol " + m2 + " 0");
        AbstractFormView main = host.run("close", "link number 0", "use bcm_checkedmainpage", "item toolbarap bar_save", "use bcm_checkedformula",
                "custom formulasettingtext getText V(\"A.Account\"," + PAGE_MEMBERS + ")>=V(\"A.Account\"," + PAGE_MEMBERS + ")", "use bcm_checkedmainpage");
        assertEquals(host.printed(), "[success] " + MODIFIED, main.getMessages().get(main.getMessages().size() - 1));
        assertEquals(host.printed(), "[" + fy26 + " " + m2 + " 2]", effectiveRows(modelId));
    }

    /** What the formula's main page shows once a stored formula is saved again (修改保存). */
    private static final String MODIFIED = "勾稽公式设置已更新，需要重新执行勾稽检查才能更新检查结果。";

    /**
     * A formula reopened from the list is edited as that formula: its editor shows its text, its save is a modification, and
     * reopened and closed unsaved it keeps its number, which the list's new then does not offer again.
     */
    @Test
    public void formulaReopenedFromTheListIsEditedAsThatFormula() {
        long modelId = CheckRunJobTest.modelWithMonths(host);
        long org = host.newOrg(modelId, "E01", "E01");
        newFormula(modelId, org, "f7 yearcol " + idOf("bcm_fymembertree", modelId, "FY2026") + " 0");
        AbstractFormView editor = host.run("close", "link number 0");
        assertEquals(host.printed(), "bcm_checkedformula", editor.getFormId());
        String text = String.valueOf(((kd.bos.ext.form.control.CustomControl) editor.getControl("formulasettingtext")).getData());
        assertTrue(text, text.contains("V(科目,ICNone,变动类型,DSNone,多准则,数据类型)\\\"}={"));
        AbstractFormView main = host.run("use bcm_checkedmainpage", "item toolbarap bar_save", "use bcm_checkedformula", "custom formulasettingtext getText V(\"A.Account\","
                + PAGE_MEMBERS + ")>=V(\"A.Account\"," + PAGE_MEMBERS + ")", "use bcm_checkedmainpage");
        assertEquals(host.printed(), "[success] " + MODIFIED, main.getMessages().get(main.getMessages().size() - 1));
        AbstractFormView info = host.run("close", "link number 0", "use bcm_checkedmainpage", "close", "use bcm_checkuplist", "item toolbarap bar_new");
        String number = QueryServiceHelper.queryOne("bcm_chkformulasetting", "number", new QFilter("model", "=", modelId).toArray()).getString("number");
        assertTrue(host.printed(), !number.equals(info.getModel().getValue("number")));
    }

    /**
     * A row added on the basic page of a formula reopened from the list (a formula of a template, whose basic page shows its
     * rows) is saved with its rows: the main page's plug-ins start each request anew, so its save reads the model the basic
     * page handed back.
     */
    @Test
    public void rowAddedOnAReopenedFormulasBasicPageIsSaved() {
        long modelId = CheckRunJobTest.modelWithMonths(host);
        long org = host.newOrg(modelId, "E01", "E01");
        TemplateJobTest.newTemplateSheet(host, modelId, "BS01", "Balance");
        host.run("spread template_spread invokePluginMethod invokemethod=actionSave data={\"sheets\":{\"S\":{}}}", "close", "close");
        long fy26 = idOf("bcm_fymembertree", modelId, "FY2026");
        long m2 = idOf("bcm_periodmembertree", modelId, "M_M02"), m11 = idOf("bcm_periodmembertree", modelId, "M_M11");
        String save = "custom formulasettingtext getText V(\"A.Account\"," + PAGE_MEMBERS + ")=V(\"A.Account\"," + PAGE_MEMBERS + ")";
        host.run("use bcm_apphome", "open bcm_checkuplist KEY_MODEL_ID=\"" + modelId + "\"", "node treeview_entity " + org, "item toolbarap bar_new",
                "set name Finch", "set allowamount 1", "set chkeffecttype \"0\"", "newrow entryentity", "f7 yearcol " + fy26 + " 0", "f7 periodcol " + m2 + " 0",
                "f7 multitemplate " + idOf("bcm_templateentity", modelId, "BS01"), "click btn_confirm", "use bcm_checkedmainpage", "item toolbarap bar_save",
                "use bcm_checkedformula", save, "use bcm_checkedmainpage", "close");
        host.run("link number 0", "use bcm_checkedmainpage", "item toolbarap bar_base", "newrow entryentity", "f7 yearcol " + fy26 + " 1",
                "f7 periodcol " + m11 + " 1", "click btn_confirm", "use bcm_checkedmainpage", "item toolbarap bar_save", "use bcm_checkedformula", save);
        assertEquals(host.printed(), "[" + fy26 + " " + m2 + " 2, " + fy26 + " " + m11 + " 2]", effectiveRows(modelId));
    }

    /**
     * A formula of no template reopened from the list shows its stored effective row on its basic page, so confirming that
     * page and saving the formula keep the row.
     */
    @Test
    public void formulaWithoutTemplatesKeepsItsEffectiveRowWhenItsBasicPageIsConfirmed() {
        long modelId = CheckRunJobTest.modelWithMonths(host);
        long org = host.newOrg(modelId, "E01", "E01");
        long fy26 = idOf("bcm_fymembertree", modelId, "FY2026"), m2 = idOf("bcm_periodmembertree", modelId, "M_M02");
        newFormula(modelId, org, "f7 yearcol " + fy26 + " 0", "f7 periodcol " + m2 + " 0");
        host.run("close", "link number 0", "use bcm_checkedmainpage", "item toolbarap bar_base", "click btn_confirm", "use bcm_checkedmainpage",
                "item toolbarap bar_save", "use bcm_checkedformula", "custom formulasettingtext getText V(\"A.Account\"," + PAGE_MEMBERS + ")>=V(\"A.Account\","
                + PAGE_MEMBERS + ")");
        assertEquals(host.printed(), "[" + fy26 + " " + m2 + " 2]", effectiveRows(modelId));
    }

    /**
     * A row of all years (its scope 1, which empties its year) applies in its period of each year: Eff, of all years in M_M02,
     * enabled, is checked by the merge control list's check in FY2026 M_M02.
     */
    @Test
    public void rowOfAllYearsAppliesInItsPeriod() {
        long modelId = CheckRunJobTest.modelWithMonths(host);
        long org = host.newOrg(modelId, "E01", "E01");
        newFormula(modelId, org, "f7 yearcol " + idOf("bcm_fymembertree", modelId, "FY2026") + " 0", "f7 periodcol "
                + idOf("bcm_periodmembertree", modelId, "M_M02") + " 0", "set yearscopecol \"1\" 0");
        host.run("close", "select 0", "item toolbarap bar_enable", "close");
        mergeControlCheckStatus(modelId, org, "M_M02");
        assertEquals(host.printed(), "[Eff M_M02 1]", reports(org));
    }

    /**
     * A formula imported with year scope 3 (its year and the years before it, as the import's text reads it) on FY2027 M_M09
     * (FY2027 added in the dimension manager) is checked in FY2026 M_M09 too.
     */
    @Test
    public void importedScopeOfAYearAndTheYearsBeforeItAppliesInAnEarlierYear() throws IOException {
        long modelId = CheckRunJobTest.modelWithMonths(host);
        long org = host.newOrg(modelId, "E01", "E01");
        host.run("open bcm_dimensionmanager KEY_MODEL_ID=\"" + modelId + "\" appId=cm", "node treeviewap 财年(Y)", "row treeentryentity 1",
                "item toolbarap baritemaddsub", "op save", "close", "close");
        String side = "V(\"A.Account\"," + PAGE_MEMBERS + ")";
        File sheet = JobHost.workbook(folder.newFile("scopes.xlsx"),
                new String[] { "number", "name", "chkeffecttype", "org.number", "org.cslscheme", "lformulatemp", "rformulatemp", "comparetype",
                        "allowamount", "vrangetxt", "effective.applytype", "effective.yearscope", "effective.effectiveyear.number",
                        "effective.effectiveperiod.number" },
                new String[] { "YC", "YearCap", "0", "E01", "VE01", side, side, "0", "0", "S:[MRpt];ValidEntities:[E01]", "1", "3", "FY2027", "M_M09" });
        host.run("use bcm_apphome", "open bcm_checkuplist KEY_MODEL_ID=\"" + modelId + "\"", "node treeview_entity " + org, "item toolbarap btn_import",
                "upload " + sheet, "click btnok", "close", "close", "close");
        mergeControlCheckStatus(modelId, org, "M_M09");
        assertEquals(host.printed(), "[YearCap M_M09 1]", reports(org));
    }

    /**
     * A formula Eff of no template made on the formula list's pages for the organisation, its first effective row and further
     * rows given by the commands, saved with Account equal to itself; its main page.
     */
    private AbstractFormView newFormula(long modelId, long org, String... rows) {
        host.run("use bcm_apphome", "open bcm_checkuplist KEY_MODEL_ID=\"" + modelId + "\"", "node treeview_entity " + org, "item toolbarap bar_new",
                "set name Eff", "set allowamount 1", "set chkeffecttype \"0\"", "set untemp false", "newrow entryentity");
        host.run(rows);
        return host.run("click btn_confirm", "use bcm_checkedmainpage", "item toolbarap bar_save", "use bcm_checkedformula", "custom formulasettingtext getText V(\"A.Account\","
                + PAGE_MEMBERS + ")=V(\"A.Account\"," + PAGE_MEMBERS + ")", "use bcm_checkedmainpage");
    }

    /** The stored effective rows of the model's check formulas, each as its year, period and year scope. */
    private static String effectiveRows(long modelId) {
        List<String> rows = new ArrayList<>();
        QueryServiceHelper.query("bcm_chkformulasetting", "effective.effectiveyear, effective.effectiveperiod, effective.yearscope",
                new QFilter("model", "=", modelId).toArray()).forEach(r -> rows.add(r.getLong("effective.effectiveyear") + " "
                + r.getLong("effective.effectiveperiod") + " " + r.getString("effective.yearscope")));
        java.util.Collections.sort(rows);
        return rows.toString();
    }

    /**
     * The merge control list's check status link (chkstatus -> bcm_mergecheckshowbybp, MergeCheckShowByBpPlugin) on E01 in CNY:
     * the process group rpt shows nothing for an organisation under the Entity root; with no group (erpt) RecPay is listed failed (2) on EIRpt,
     * and its result's link opens the check reports (bcm_chkspeechlist) on EIRpt.
     */
    @Test
    public void checkStatusLinkListsTheFormulasResultsPerProcess() throws IOException {
        long modelId = CheckRunJobTest.modelWithMonths(host);
        host.run("open bcm_dimensionmanager KEY_MODEL_ID=\"" + modelId + "\"", "node treeviewap 币种(C)", "item toolbarap baritemsysimp", "select 0",
                "click btnok", "close", "close"); // CNY (bd_currency 1) brought into the model
        long org = failedCheck(modelId, "f7 currency 1");
        AbstractFormView shown = host.run("use bcm_apphome", "open bcm_mergecontrollist appId=bcm", "f7 scenario " + idOf("bcm_scenemembertree", modelId, "MRpt"),
                "f7 year " + idOf("bcm_fymembertree", modelId, "FY2026"), "f7 period " + idOf("bcm_periodmembertree", modelId, "M_M01"), "f7 entity " + org,
                "set process rpt", "link chkstatus 0 treeentryentity");
        assertEquals("bcm_mergecheckshowbybp", shown.getFormId());
        assertEquals(0, shown.getModel().getEntryRowCount("entryentity"));
        shown = host.run("close", "use bcm_mergecontrollist", "set process null", "link chkstatus 0 treeentryentity"); // no group: erpt
        assertEquals(host.printed(), "RecPay 2", shown.getModel().getValue("chkname", 0) + " " + shown.getModel().getValue("eirpt", 0));
        // the result's link hands back its process (EIRpt, under CCTotal) and the list opens the formula's check reports on it
        AbstractFormView reports = host.run("row entryentity 0", "link eirpt 0 entryentity");
        assertEquals(host.printed(), "bcm_chkspeechlist", reports.getFormId());
        assertEquals(host.printed(), String.valueOf(idOf("bcm_processmembertree", modelId, "EIRpt")),
                String.valueOf((Object) reports.getFormShowParameter().getCustomParam("processId")));
    }

    /** The organisation's check status on the merge control list in MRpt FY2026 M_M01 once its check results are reported (chkcheck, refresh). */
    private String mergeControlCheckStatus(long modelId, long org) {
        return mergeControlCheckStatus(modelId, org, "M_M01");
    }

    private String mergeControlCheckStatus(long modelId, long org, String period) {
        AbstractFormView list = host.run("use bcm_apphome", "open bcm_mergecontrollist appId=bcm", "f7 scenario " + idOf("bcm_scenemembertree", modelId, "MRpt"),
                "f7 year " + idOf("bcm_fymembertree", modelId, "FY2026"), "f7 period " + idOf("bcm_periodmembertree", modelId, period), "f7 entity " + org,
                "row treeentryentity 0", "item mergetoolbarap chkcheck", "item mergetoolbarap refresh");
        String status = String.valueOf(list.getModel().getValue("checkstatus", 0));
        host.run("close");
        return status;
    }

    /**
     * The merge control list's complete check (btn_completecheck) on a merge node asks on bcm_confirm_copyhis whether to take its
     * children: closed, nothing runs; the node alone, then with its child, each skipped as not checked.
     */
    @Test
    public void completeCheckOnAMergeNodeAsksWhetherToTakeItsChildren() {
        long modelId = CheckRunJobTest.modelWithMonths(host);
        long merge = host.newOrg(modelId, "P1", "Trade");
        host.run("open bcm_dimensionmanager KEY_MODEL_ID=\"" + modelId + "\"", "node treeviewap 组织(E)", "node cslschemetree VP1",
                "row treeentryentity 0", "item toolbarap baritemaddsub", "set number E1", "set name E1", "op save", "close", "close");
        // the list shows its complete check with the model's setting CM044 (check results shown) on
        host.run("use bcm_apphome", "open bcm_configsetting", "set model " + modelId, "set number CM044", "set name CheckResult", "set config \"1\"",
                "op save", "close");
        AbstractFormView confirm = host.run("use bcm_apphome", "open bcm_mergecontrollist appId=bcm", "f7 scenario " + idOf("bcm_scenemembertree", modelId, "MRpt"),
                "f7 year " + idOf("bcm_fymembertree", modelId, "FY2026"), "f7 period " + idOf("bcm_periodmembertree", modelId, "M_M01"), "f7 entity " + merge,
                "row treeentryentity 0", "item mergetoolbarap btn_completecheck");
        assertEquals("bcm_confirm_copyhis", confirm.getFormId());
        AbstractFormView list = host.run("click btn_close", "use bcm_mergecontrollist", "item mergetoolbarap btn_completecheck", "set radiogroupfield 1",
                "click btn_ok", "use bcm_mergecontrollist", "item mergetoolbarap btn_completecheck", "set radiogroupfield 2", "click btn_ok",
                "use bcm_mergecontrollist");
        assertEquals(host.printed(), "[[message] [执行完整性检查]存在跳过的记录 / 组织 P1 未检查。, [message] [执行完整性检查]存在跳过的记录 / 组织 P1 未检查。\n组织 E1 未检查。]",
                list.getMessages().stream().filter(m -> m.startsWith("[message]")).collect(java.util.stream.Collectors.toList()).toString());
    }

    /**
     * The check report list (bcm_chkspeechlist, CheckUpChkReportPlugin), opened from the merge control list's showchkrecord on
     * its scenario, year, period and organisation, rechecks the picked report from its page, its process
     * filter (a multi-select of the page's own model) on the model's EIRpt, ERAdj and ERpt, which shows the report of a check
     * run (kept under EIRpt, of no parent, with the scheme the merge control list passes): with no row picked it asks
     * for one; once the cells agree the report passes, and the merge control list reports the organisation passed (C).
     */
    @Test
    public void recheckFromTheReportListPassesThePickedReport() throws IOException {
        long modelId = CheckRunJobTest.modelWithMonths(host);
        long org = failedCheck(modelId);
        writeByRule(modelId, org, "R2", "2202", "99.5");
        AbstractFormView list = host.run("use bcm_apphome", "open bcm_mergecontrollist appId=bcm", "f7 scenario "
                + idOf("bcm_scenemembertree", modelId, "MRpt"), "f7 year " + idOf("bcm_fymembertree", modelId, "FY2026"), "f7 period "
                + idOf("bcm_periodmembertree", modelId, "M_M01"), "f7 entity " + org, "row treeentryentity 0", "item mergetoolbarap showchkrecord",
                "node treeview_entity " + org, "item toolbarap bar_recheck");
        assertEquals("bcm_chkspeechlist", list.getFormShowParameter().getFormId());
        assertEquals(host.printed(), "[[tip] 请先选择操作数据行。]", list.getMessages().toString());
        host.run("select 0", "item toolbarap bar_recheck");
        assertEquals(host.printed(), "[[tip] 请先选择操作数据行。, [success] 勾稽检查完成。]", list.getMessages().toString());
        assertEquals("1", QueryServiceHelper.queryOne("bcm_chkreport", "chkresulttype", new QFilter("org", "=", org).toArray())
                .getString("chkresulttype"));
        assertEquals("C", mergeControlCheckStatus(modelId, org));
    }

    /**
     * The note editor (bcm_chknoteedit, CheckedNoteEditPlugin) opened by the check report list's note link on the failed report:
     * there is none before it (已经到达第一条。); a new note saved is kept on the report.
     */
    @Test
    public void noteEditorKeepsTheNoteOfTheReport() throws IOException {
        long modelId = CheckRunJobTest.modelWithMonths(host);
        long org = failedCheck(modelId);
        AbstractFormView notes = host.run("use bcm_apphome", "open bcm_mergecontrollist appId=bcm", "f7 scenario "
                + idOf("bcm_scenemembertree", modelId, "MRpt"), "f7 year " + idOf("bcm_fymembertree", modelId, "FY2026"), "f7 period "
                + idOf("bcm_periodmembertree", modelId, "M_M01"), "f7 entity " + org, "row treeentryentity 0", "item mergetoolbarap showchkrecord",
                "node treeview_entity " + org, "select 0", "link note 0", "item toolbarap bar_per");
        assertEquals(host.printed(), "bcm_chknoteedit RecPay [tip] 已经到达第一条。", notes.getFormId() + " " + notes.getModel().getValue("name") + " "
                + notes.getMessages().get(0));
        host.run("set newnote \"Confirmed with E01\"", "item toolbarap bar_save");
        assertEquals(host.printed(), "Confirmed with E01", QueryServiceHelper.queryOne("bcm_chkreport", "note", new QFilter("org", "=", org).toArray())
                .getString("note"));
    }

    /**
     * Force pass (the check report list's bar_pass -> bcm_chkforcepassnote) of the failed report refuses an empty note and keeps
     * the note given; the report's formula number link opens its read-only view (bcm_chknoteedit_inh) showing it.
     */
    @Test
    public void forcePassNeedsANoteWhichTheReadOnlyViewShows() throws IOException {
        long modelId = CheckRunJobTest.modelWithMonths(host);
        long org = failedCheck(modelId);
        AbstractFormView note = host.run("use bcm_apphome", "open bcm_mergecontrollist appId=bcm", "f7 scenario "
                + idOf("bcm_scenemembertree", modelId, "MRpt"), "f7 year " + idOf("bcm_fymembertree", modelId, "FY2026"), "f7 period "
                + idOf("bcm_periodmembertree", modelId, "M_M01"), "f7 entity " + org, "row treeentryentity 0", "item mergetoolbarap showchkrecord",
                "node treeview_entity " + org, "select 0", "item toolbarap bar_pass", "click btnok");
        assertEquals(host.printed(), "bcm_chkforcepassnote [[tip] 请输入批注。]", note.getFormId() + " " + note.getMessages());
        AbstractFormView view = host.run("set note \"Payable to be reversed\"", "click btnok", "use bcm_chkspeechlist", "link chkformula_number 0");
        assertEquals("3", QueryServiceHelper.queryOne("bcm_chkreport", "chkresulttype", new QFilter("org", "=", org).toArray()).getString("chkresulttype"));
        assertEquals(host.printed(), "bcm_chknoteedit_inh Payable to be reversed", view.getFormId() + " " + view.getModel().getValue("note"));
    }

    /**
     * The formula list's import (btn_import, its import plug-in CheckUpChkImportPlugin) keeps a sheet's formula of an
     * organisation of the model, enabled, with its range and effective year, and refuses the row of an organisation that
     * does not exist.
     */
    @Test
    public void formulaListImportKeepsAFormulaAndRefusesAnUnknownOrganisation() throws IOException {
        long modelId = CheckRunJobTest.modelWithMonths(host);
        long org = importFormulas(modelId);
        assertTrue(host.printed(), host.printed().contains("control Label[success] text=1\n  control Label[failed] text=1"));
        DynamicObject kept = QueryServiceHelper.queryOne("bcm_chkformulasetting", "number, status, org, comparetype, lformulatemp, effective.effectiveyear.number",
                new QFilter("model", "=", modelId).toArray());
        assertEquals("CF02 1 true 3 FY2026", kept.getString("number") + " " + kept.getString("status") + " " + (kept.getLong("org") == org) + " "
                + kept.getString("comparetype") + " " + kept.getString("effective.effectiveyear.number"));
        assertEquals("V(\"A.1122\"," + PAGE_MEMBERS + ")", kept.getString("lformulatemp"));
    }

    /** A formula imported from a sheet without effective columns is kept, without effective rows. */
    @Test
    public void formulaImportedWithoutEffectiveRowsIsKept() throws IOException {
        long modelId = CheckRunJobTest.modelWithMonths(host);
        long org = host.newOrg(modelId, "E01", "E01");
        String side = "V(\"A.Account\"," + PAGE_MEMBERS + ")";
        File sheet = JobHost.workbook(folder.newFile("noscope.xlsx"),
                new String[] { "number", "name", "chkeffecttype", "org.number", "org.cslscheme", "lformulatemp", "rformulatemp", "comparetype",
                        "allowamount", "vrangetxt" },
                new String[] { "NS", "NoScope", "0", "E01", "VE01", side, side, "0", "0", "S:[MRpt];ValidEntities:[E01]" });
        host.run("use bcm_apphome", "open bcm_checkuplist KEY_MODEL_ID=\"" + modelId + "\"", "node treeview_entity " + org, "item toolbarap btn_import",
                "upload " + sheet, "click btnok", "print");
        assertTrue(host.printed(), host.printed().contains("control Label[successall] text=1\n"));
        assertEquals(host.printed(), "NS [0 0 null]", QueryServiceHelper.queryOne("bcm_chkformulasetting", "number", new QFilter("model", "=", modelId).toArray())
                .getString("number") + " " + effectiveRows(modelId));
    }

    /**
     * The formula list's batch edit (bar_batchedit -> bcm_chkbatchedit) refuses an overwrite with no content and adds the process
     * picked (bcm_mulmemberf7base_tem) to the formula's range.
     */
    @Test
    public void formulaListBatchEditAddsAProcessToTheRange() throws IOException {
        long modelId = CheckRunJobTest.modelWithMonths(host);
        importFormulas(modelId);
        AbstractFormView edit = host.run("close", "close", "select 0", "item toolbarap bar_batchedit", "set batcheditfield \"4\"",
                "set radiogroup \"2\"", "click btn_ok");
        assertEquals(host.printed(), "bcm_chkbatchedit [tip] 未设置批量编辑的内容。", edit.getFormId() + " " + edit.getMessages().get(0));
        host.run("click fieldcontent", "node membertreeap " + idOf("bcm_processmembertree", modelId, "CADJ"), "click addoneb", "click btnok",
                "use bcm_chkbatchedit", "set radiogroup \"1\"", "click btn_ok");
        assertEquals(host.printed(), "情景:月报; 组织适用范围:E01; 过程:合并调整; ", QueryServiceHelper.queryOne("bcm_chkformulasetting", "rangetxt",
                new QFilter("model", "=", modelId).toArray()).getString("rangetxt"));
    }

    /**
     * The check display setting (bcm_chkdisplaysetting, opened as its menu opens it) rebuilds the model's formulas with the
     * dimensions ticked on each side: the change type moved from the value side to the name side (each V call as written).
     */
    @Test
    public void displaySettingRebuildsTheFormulasWithTheDimensionsTicked() throws IOException {
        long modelId = CheckRunJobTest.modelWithMonths(host);
        importFormulas(modelId);
        host.run("use bcm_apphome", "open bcm_chkdisplaysetting KEY_MODEL_ID=\"" + modelId + "\"", "set changetypeleft true", "set changetyperight false",
                "click save");
        DynamicObject formula = QueryServiceHelper.queryOne("bcm_chkformulasetting", "vformula, chineseformula", new QFilter("model", "=", modelId).toArray());
        assertEquals(host.printed(), "V(1122)>=V(2202) V(Receivable,变动类型)>=V(Payable,变动类型)", formula.getString("vformula") + " "
                + formula.getString("chineseformula"));
    }

    /**
     * The linkage mapping list on its node of mappings of no template (不区分模板), which its tree shows under the catalog of the
     * templates saved by dimension once includenomapping is ticked: a template LM01 saved by dimension made first on the template list.
     */
    static void linkageListOnNoTemplate(JobHost host, long modelId) {
        host.run("use bcm_apphome", "open bcm_templatelist KEY_MODEL_ID=" + modelId, "node templatecatalog " + TemplateJobTest.rootCatalog(modelId),
                "item toolbarap btn_addcustomtemplate", "set number LM01", "set name Linkage", "set issavebydim true", "op confirm",
                "spread template_spread invokePluginMethod invokemethod=actionSave data={\"sheets\":{\"S\":{}}}", "close", "use bcm_templatelist", "close",
                "open bcm_linkagemappinglist KEY_MODEL_ID=\"" + modelId + "\"", "set includenomapping true", "node treeviewap NOTEMPLATEID123456");
    }

    /** Imports CF02 (of E01) and the refused CF03 (of E99) on the formula list; answers E01's id. */
    private long importFormulas(long modelId) throws IOException {
        importMembers(modelId, "科目(A)", "bcm_accountmemberimp", "isaccountoffset",
                new String[] { "Account", "Account", "1122", "Receivable", "2", "true" },
                new String[] { "Account", "Account", "2202", "Payable", "2", "true" });
        long org = host.newOrg(modelId, "E01", "E01");
        String left = "V(\"A.1122\"," + PAGE_MEMBERS + ")";
        String right = "V(\"A.2202\"," + PAGE_MEMBERS + ")";
        File sheet = JobHost.workbook(folder.newFile("formulas.xlsx"),
                new String[] { "number", "name", "chkeffecttype", "org.number", "org.cslscheme", "lformulatemp", "rformulatemp", "comparetype",
                        "allowamount", "vrangetxt", "effective.applytype", "effective.yearscope", "effective.effectiveyear.number" },
                new String[] { "CF02", "RecCover", "0", "E01", "VE01", left, right, "3", "0", "S:[MRpt];ValidEntities:[E01]", "1", "2", "FY2026" },
                new String[] { "CF03", "BadOrg", "0", "E99", "VE01", left, right, "0", "0", "S:[MRpt];ValidEntities:[E01]", "1", "2", "FY2026" });
        host.run("use bcm_apphome", "open bcm_checkuplist KEY_MODEL_ID=\"" + modelId + "\"", "node treeview_entity " + org, "item toolbarap btn_import",
                "upload " + sheet, "click btnok", "print");
        return org;
    }

    /** A judge formula (IF, no right side) passes while the branch its condition takes is not zero. */
    @Test
    public void judgeFormulaPassesOnTheBranchItsConditionTakes() {
        long modelId = host.newModel();
        newMember(modelId, "bcm_entitymembertree", "Entity", "E01");
        newMember(modelId, "bcm_scenemembertree", "Scenario", "MRpt");
        newMember(modelId, "bcm_periodmembertree", "Period", "M_M01");
        ChkFormulaModel formula = new ChkFormulaModel();
        formula.setModelId(modelId);
        formula.setNumber("CF02");
        formula.setName("Receivable covers payable");
        formula.setStatus(CHKFormulaStatusEnum.enable.getIndex());
        String judge = "IF(V(\"A.1122\")>=V(\"A.2202\")+10,1,0)";
        formula.setLeftformula(judge);
        formula.setLformulatemp(judge);
        formula.setRightformula("");
        formula.setRformulatemp("");
        SaveServiceHelper.save(new DynamicObject[] { formula.genDynamicObject() });
        cell("1122", new java.math.BigDecimal("100"));
        cell("2202", new java.math.BigDecimal("80"));
        assertEquals(CheckResultenum.SUCCESS, ChkCheckServiceHelper.check(new CalContext("M001", "E01", "FY2026", "M_M01", "MRpt", null)));
        cell("2202", new java.math.BigDecimal("95"));
        assertEquals(CheckResultenum.FAIL, ChkCheckServiceHelper.check(new CalContext("M001", "E01", "FY2026", "M_M01", "MRpt", null)));
        assertEquals("0", QueryServiceHelper.queryOne("bcm_chkreport", "leftresult", new QFilter("model", "=", modelId).toArray()).getString("leftresult"));
    }

    /**
     * Difference processing of check records (CheckServiceHelper): the records of an enabled template take the mode and
     * are confirmed, one of a disabled template is reported by its entity; the sum report (CheckSumHelper) sums a
     * consolidation entity's records by template and entities, takes their confirmation back and gives it again; a
     * summary record, or a check record of it, deleted meanwhile stops the batch.
     */
    @Test
    public void checkRecordsAreConfirmedSummedAndTakenBack() {
        long modelId = host.newModel();
        DynamicObject entity = BusinessDataServiceHelper.loadSingle(idOf("bcm_entitymembertree", modelId, "Entity"), "bcm_entitymembertree");
        DynamicObject enabled = template("CT1", "Receivables", null);
        DynamicObject disabled = template("CT2", "Loans", null);
        disabled.set("isenable", false);
        SaveServiceHelper.save(new DynamicObject[] { disabled });
        long waiting = record(modelId, entity, enabled, 1, "30");
        long confirmed = record(modelId, entity, enabled, 2, "12.5");
        long ofDisabled = record(modelId, entity, disabled, 1, "7");
        Pair<Long, String> one = Pair.onePair(1L, "x");
        CheckParam param = new CheckParam(Pair.onePair(modelId, "M001"), one, one, one, null, null, false, false, null, "0",
                Pair.onePair(new Long[] { enabled.getLong("id"), disabled.getLong("id") }, ""), null);
        param.put("checkRecordIds", new java.util.HashSet<>(java.util.Arrays.asList(waiting, ofDisabled)));
        CheckResult result = CheckServiceHelper.check(new CheckContext(param), DiffModeEnum.DEBIT);
        assertEquals("{Entity=[-3]}", String.valueOf(result.getData()));
        assertEquals("2 7", statusOf("bcm_checkrecord", waiting));
        assertEquals("1 null", statusOf("bcm_checkrecord", ofDisabled));

        param.setMergeEntityIds(java.util.Collections.singletonList(entity.getLong("id")));
        CheckServiceHelper.sumCheckRecord(param);
        List<String> sums = new ArrayList<>();
        for (DynamicObject sum : QueryServiceHelper.query("bcm_checkrecordsum", "id, checktmpl.number, status, isautoelim, cvtdifmoney",
                new QFilter("model", "=", modelId).toArray(), "checktmpl.number")) {
            sums.add(sum.getString("checktmpl.number") + " " + sum.getInt("status") + " " + sum.getString("isautoelim") + " "
                    + sum.getBigDecimal("cvtdifmoney").stripTrailingZeros().toPlainString());
        }
        assertEquals("[CT1 2 0 42.5, CT2 1 2 7]", sums.toString());
        long summed = QueryServiceHelper.queryOne("bcm_checkrecordsum", "id", new QFilter("checktmpl", "=", enabled.getLong("id")).toArray())
                .getLong("id");
        assertEquals("1条成功，0条已跳过。", CheckSumHelper.unAudit(java.util.Collections.singleton(summed), param).getData());
        assertEquals("1 7 1", statusOf("bcm_checkrecord", waiting) + " " + statusOf("bcm_checkrecord", confirmed).charAt(0));
        CheckSumHelper.doAudit(java.util.Collections.singleton(summed), param, DiffModeEnum.ZERO);
        assertEquals("2 " + DiffModeEnum.ZERO.getValue(), statusOf("bcm_checkrecord", confirmed));
        assertEquals("对账记录已删除，请刷新后重试。", CheckSumHelper.unAudit(new java.util.HashSet<>(java.util.Arrays.asList(summed, 42L)), param)
                .getMessage());
        // a check record of the summary deleted meanwhile stops it too, the summary left confirmed
        kd.bos.servicehelper.operation.DeleteServiceHelper.delete("bcm_checkrecord", new QFilter("id", "=", waiting).toArray());
        assertEquals("对账记录已删除，请刷新后重试。", CheckSumHelper.unAudit(java.util.Collections.singleton(summed), param).getMessage());
        assertEquals('2', statusOf("bcm_checkrecordsum", summed).charAt(0));
    }

    /**
     * A confirmed check record becomes its elimination entry as the check balance page's confirm builds it
     * (CheckRecordHelper): one data row for each record row with an elimination amount, the entry balanced when its
     * debits meet its credits, each data row linked back to its record row (bcm_linkadjust_mapping).
     */
    @Test
    public void confirmedCheckRecordBecomesAnEliminationEntryWithItsRows() {
        long modelId = host.newModel();
        long entity = idOf("bcm_entitymembertree", modelId, "Entity");
        long account = idOf("bcm_accountmembertree", modelId, "Account");
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject("bcm_checkrecord");
        record.set("model", modelId);
        record.set("number", "R01");
        record.set("entity", entity);
        String[][] amounts = { { "entrydebitaccout", "40", "0" }, { "entrycreditaccout", "0", "40" }, { "entrydebitaccout", "0", "0" } };
        for (String[] amount : amounts) {
            DynamicObject row = record.getDynamicObjectCollection("entryentity").addNew();
            row.set("entryorg", entity);
            row.set(amount[0], account);
            row.set("entrydebelimval", new java.math.BigDecimal(amount[1]));
            row.set("entrycreelimval", new java.math.BigDecimal(amount[2]));
        }
        SaveServiceHelper.save(new DynamicObject[] { record });
        Pair<Long, String> scene = Pair.onePair(idOf("bcm_scenemembertree", modelId, "Scenario"), "Scenario");
        CheckContext ctx = new CheckContext(new CheckParam(Pair.onePair(modelId, "M001"), scene, Pair.onePair(2L, "FY"), Pair.onePair(3L, "P"),
                null, null, false, true, null, "0", null, null));

        DynamicObject elim = CheckRecordHelper.buildElimDynamicObject(ctx, record);
        DynamicObjectCollection data = CheckRecordHelper.buildElimDataDynamicObject(record, elim, EntrySourceEnum.CHECKAUTOCREATE, ctx);
        CheckRecordHelper.resetAdjustBalance(modelId, new ArrayList<>(java.util.Collections.singletonList(elim)), data);
        SaveServiceHelper.save(elim.getDynamicObjectType(), new Object[] { elim });
        SaveServiceHelper.save(data.getDynamicObjectType(), data.toArray(new Object[0]));
        CheckRecordHelper.saveAdjustMapping(data);

        DynamicObject saved = QueryServiceHelper.queryOne("bcm_rptadjust", "checkrecord, entity, scenario, status, balancetype, entrysource",
                new QFilter("id", "=", elim.getLong("id")).toArray());
        assertEquals(record.getLong("id") + " " + entity + " " + scene.p1 + " A 1 1", saved.getLong("checkrecord") + " " + saved.getLong("entity")
                + " " + saved.getLong("scenario") + " " + saved.getString("status") + " " + saved.getString("balancetype") + " " + saved.getString("entrysource"));
        List<String> rows = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("bcm_rptadjustdata", "dseq, account, entity, debit, credit, summoney",
                new QFilter("adjust", "=", elim.getLong("id")).toArray(), "dseq")) {
            rows.add(row.getString("dseq") + " " + (row.getLong("account") == account) + " " + (row.getLong("entity") == entity) + " "
                    + row.getBigDecimal("debit").intValue() + "/" + row.getBigDecimal("credit").intValue() + "=" + row.getBigDecimal("summoney").intValue());
        }
        // the net amount by the account's direction (debit plus, credit minus: debit less credit), as the entry sheet and the adjustment import (AdjustInputMemberReader) make it
        assertEquals("[01 true true 40/0=40, 02 true true 0/40=-40]", rows.toString());
        List<Long> linked = new ArrayList<>();
        for (DynamicObject mapping : QueryServiceHelper.query("bcm_linkadjust_mapping", "elim.id, elimentry.groupnum, linkid",
                new QFilter("biztype", "=", "checkrecord").and("elim.id", "=", elim.getLong("id")).toArray())) {
            assertEquals("G1", mapping.getString("elimentry.groupnum"));
            linked.add(mapping.getLong("linkid"));
        }
        DynamicObjectCollection recordRows = record.getDynamicObjectCollection("entryentity");
        assertEquals(java.util.Arrays.asList(recordRows.get(0).getLong("id"), recordRows.get(1).getLong("id")), linked);

        data.get(1).set("credit", new java.math.BigDecimal("30"));
        CheckRecordHelper.resetAdjustBalance(modelId, new ArrayList<>(java.util.Collections.singletonList(elim)), data);
        assertEquals("0", elim.getString("balancetype"));
    }

    private static long record(long modelId, DynamicObject entity, DynamicObject template, int status, String difference) {
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject("bcm_checkrecord");
        record.set("model", modelId);
        for (String period : new String[] { "scene", "year", "period" }) {
            record.set(period, 1L);
        }
        record.set("entity", entity);
        record.set("checktmpl", template);
        record.set("status", status);
        record.set("cvtdifmoney", new java.math.BigDecimal(difference));
        SaveServiceHelper.save(new DynamicObject[] { record });
        return record.getLong("id");
    }

    private static String statusOf(String entity, long recordId) {
        DynamicObject record = QueryServiceHelper.queryOne(entity, "status, diffmode", new QFilter("id", "=", recordId).toArray());
        return record.getInt("status") + " " + record.getString("diffmode");
    }

    private static long newMember(long modelId, String entity, String root, String number) {
        DynamicObject member = BusinessDataServiceHelper.newDynamicObject(entity);
        member.set("model", modelId);
        member.set("number", number);
        member.set("name", number);
        member.set("parent", idOf(entity, modelId, root));
        member.set("longnumber", root + "!" + number);
        member.set("isleaf", true);
        SaveServiceHelper.save(new DynamicObject[] { member });
        return member.getLong("id");
    }

    /** Writes an account's cell of E01's period M_M01 in the cube of M001. */
    private static void cell(String account, Object value) {
        SaveCommandInfo save = new SaveCommandInfo();
        String[] context = { "Entity", "E01", "Scenario", "MRpt", "Year", "FY2026", "Period", "M_M01" };
        for (int i = 0; i < context.length; i += 2) {
            save.addfixedDimension(context[i], context[i + 1]);
        }
        save.setDimensions("Account");
        save.setMeasures("FMONEY");
        CellSet cells = new CellSet(new String[] { "Account" }, new String[] { "FMONEY" });
        cells.set(new String[] { account }, "FMONEY", value);
        OlapServiceHelper.saveData(save, cells, "M001");
    }

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Members imported under the dimension's root node through the dimension manager's import, from a sheet of the rows. */
    private void importMembers(long modelId, String dimensionNode, String importEntity, String extraField, String[]... rows) throws IOException {
        String[][] sheet = new String[rows.length + 4][];
        sheet[0] = new String[] { "x # " + importEntity + " # bcm" };
        sheet[1] = new String[] { "" };
        // an account sheet holds its template's rate type and entry rate columns, whose items the import sets
        String[] rates = "bcm_accountmemberimp".equals(importEntity) ? new String[] { "exchange", "entryrate" } : new String[] { "", "" };
        sheet[2] = new String[] { "dimension.number", "parent.number", "number", "name", "storagetype", extraField, rates[0], rates[1] };
        sheet[3] = new String[] { "Dimension", "Parent", "Number", "Name", "Storage type", extraField, rates[0], rates[1] };
        System.arraycopy(rows, 0, sheet, 4, rows.length);
        File file = JobHost.workbook(folder.newFile(importEntity + ".xlsx"), sheet);
        host.run("open bcm_dimensionmanager KEY_MODEL_ID=\"" + modelId + "\"", "node treeviewap " + dimensionNode,
                "row treeentryentity 0", "item toolbarap barimportcc", "upload " + file, "click btnok", "close", "close", "close");
    }

    private static long idOf(String entity, long modelId, String number) {
        return QueryServiceHelper.queryOne(entity, "id", new QFilter("model", "=", modelId).and("number", "=", number).toArray())
                .getLong("id");
    }

    private static DynamicObject member(DynamicObject model, String number, String name, DynamicObject parent,
            String longNumber, int seq) {
        DynamicObject m = BusinessDataServiceHelper.newDynamicObject("bcm_entitymembertree");
        m.set("model", model);
        m.set("parent", parent);
        m.set("longnumber", longNumber);
        m.set("dseq", seq);
        m.set("isleaf", parent != null);
        return save(m, number, name, null);
    }

    private static DynamicObject template(String number, String name, DynamicObject catalog) {
        return save(BusinessDataServiceHelper.newDynamicObject("bcm_checktmpl"), number, name, catalog);
    }

    private static Object assign(DynamicObject template, DynamicObject entity, int range) {
        DynamicObject a = BusinessDataServiceHelper.newDynamicObject("bcm_checktmplassignentry");
        a.set("template", template);
        a.set("entity", entity);
        a.set("range", range);
        SaveServiceHelper.save(new DynamicObject[] { a });
        return a.getPkValue();
    }

    private static DynamicObject save(DynamicObject o, String number, String name, DynamicObject catalog) {
        o.set("number", number);
        o.set("name", name);
        if (catalog != null) {
            o.set("templatecatalog", catalog);
        }
        SaveServiceHelper.save(new DynamicObject[] { o });
        return o;
    }
}
