package kd.fi.bcm.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.AbstractFormView;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** The members of a model's dimensions: the dimension manager (DimensionDisplayList) and the member edit pages. */
public class DimensionMemberJobTest {
    private JobHost host;
    private Object modelId;

    @Before
    public void signIn() {
        host = new JobHost().signIn();
        modelId = host.newModel();
    }

    @After
    public void restore() {
        host.restore();
        kd.fi.bcm.business.serviceHelper.ConfigServiceHelper.remove((Long) modelId, "isOpenNewEnum");
    }

    /** The manager's new enum settings (newenum), which it shows on a dimension once the model's setting isOpenNewEnum is on. */
    private AbstractFormView newEnums() {
        return host.run("open bcm_configsetting", "set model " + modelId, "set number isOpenNewEnum", "set name NewEnum", "set config \"1\"", "op save",
                "close", "open bcm_dimensionmanager KEY_MODEL_ID=\"" + modelId + "\"", "node treeviewap 科目(A)", "item toolbarap newenum");
    }

    /**
     * The extended model list's import (btn_import -> bcm_extendsmodelimport) refuses an OK before a file is uploaded, then keeps
     * the models of launcher/data/ext-models.json (its group renamed to this model's), told on bcm_extmodel_import_info.
     */
    @Test
    public void extendedModelListImportsTheModelsOfAFile() throws IOException {
        long model = (Long) modelId;
        InvestTemplateJobTest.extendedModel(host, model, "3", "EQ01", null, new String[] { "LTI", "Investment", "1" });
        File file = folder.newFile("models.json");
        java.nio.file.Files.write(file.toPath(), new String(java.nio.file.Files.readAllBytes(new File("src/main/resources/launcher/data/ext-models.json").toPath()),
                "UTF-8").replace("\"INV\"", "\"GEQ01\"").getBytes("UTF-8"));
        AbstractFormView imports = host.run("open bcm_dimensionmanager KEY_MODEL_ID=\"" + model + "\"", "item toolbarap extendsmodel", "item toolbarap btn_import",
                "click btnok");
        assertTrue(host.printed(), imports.getMessages().toString().contains("请先上传导入数据。"));
        AbstractFormView info = host.run("upload " + file + " attachmentpanelap", "click btnok");
        assertEquals(host.printed(), "bcm_extmodel_import_info 拓展数据模型导入成功2条，导入失败 0条。", info.getFormId() + " " + info.getModel().getValue("message"));
        assertEquals(3, QueryServiceHelper.query("bcm_extendsmodel", "id", new QFilter("model", "=", model).toArray()).size());
    }

    /** An account's offset flag ticked on its page is not kept when the save is refused (its name emptied). */
    @Test
    public void offsetFlagOfARefusedSaveIsNotKept() {
        host.run("open bcm_dimensionmanager KEY_MODEL_ID=\"" + modelId + "\"", "node treeviewap 科目(A)", "row treeentryentity 0",
                "item toolbarap baritemaddsub", "set number 1501", "set name LTI", "op save", "close", "link number 2 treeentryentity",
                "set isaccountoffset true", "set name \"\"", "op save");
        assertTrue(host.printed(), host.printed().contains("save: failed 名称 不能为空"));
        assertTrue(host.printed(), QueryServiceHelper.query("bcm_accountmembertree", "id", new QFilter[] { new QFilter("model", "=", modelId),
                new QFilter("accountpart.isaccountoffset", "=", true) }).isEmpty());
    }

    /**
     * Two fields picked at once on a new extended model's page (field -> bcm_extmodelfieldsetting) with its first row selected:
     * the first takes that row, the second a new last row; the next row keeps its field.
     */
    @Test
    public void fieldsPickedOnTheFirstRowKeepTheNextRow() {
        long model = (Long) modelId;
        InvestTemplateJobTest.extendedModel(host, model, "2", "DM01", "InternalCompany", new String[] { "F1", "One", "3" }, new String[] { "F2", "Two", "1" });
        List<Object> ids = new ArrayList<>();
        for (String number : new String[] { "GDM01", "F1", "F2" }) {
            ids.add(QueryServiceHelper.queryOne("bcm_structofextend", "id", new QFilter[] { new QFilter("model", "=", model),
                    new QFilter("number", "=", number) }).get("id"));
        }
        AbstractFormView page = host.run("open bcm_dimensionmanager KEY_MODEL_ID=\"" + model + "\"", "item toolbarap extendsmodel", "item toolbarap btn_add",
                "f7 extendgroup " + ids.get(0), "f7 extendfield " + ids.get(1) + "," + ids.get(2), "click confirm", "row entryentity 0", "click field",
                "row entryentity 0 1", "click btn_confirm", "use bcm_extendsmodel");
        List<Object> fields = new ArrayList<>();
        page.getModel().getEntryEntity("entryentity").forEach(row -> fields.add(row.get("fieldnumber")));
        assertEquals(host.printed(), "[Account, F2, InternalCompany]", fields.toString());
    }

    /**
     * On a model made through the model form, a member added under the root of its Account dimension is listed by the manager;
     * a child added under it takes its long number, and the member is no longer a leaf.
     */
    @Test
    public void memberAddedUnderTheRootIsListed() {
        AbstractFormView manager = host.run("open bcm_dimensionmanager KEY_MODEL_ID=\"" + modelId + "\"", "node treeviewap 科目(A)",
                "row treeentryentity 0");
        AbstractFormView edit = host.run("item toolbarap baritemaddsub", "set number 1001", "set name Cash", "op save");
        assertEquals("bcm_accountmembertree", edit.getFormId());
        assertEquals(host.printed(), "[]", JobHost.errors(edit).toString());
        host.run("close");
        assertEquals(host.printed(), "[]", JobHost.errors(manager).toString());
        assertEquals("[Account, Account!ExchangeRate, Account!1001]", longNumbers(manager).toString());

        host.run("row treeentryentity 2", "item toolbarap baritemaddsub", "set number 1002", "set name Bank", "op save", "close");
        assertEquals(host.printed(), "[]", JobHost.errors(manager).toString());
        assertEquals("Account!1001!1002", QueryServiceHelper.queryOne("bcm_accountmembertree", "longnumber",
                new QFilter[] { new QFilter("model", "=", modelId), new QFilter("number", "=", "1002") }).getString("longnumber"));
        assertEquals(false, QueryServiceHelper.queryOne("bcm_accountmembertree", "isleaf",
                new QFilter[] { new QFilter("model", "=", modelId), new QFilter("number", "=", "1001") }).getBoolean("isleaf"));
    }

    /** The model form's save gives the dimensions their preset members; the root takes no member beside it. */
    @Test
    public void presetMembersAreListedAndTheRootTakesNoSibling() {
        AbstractFormView manager = host.run("open bcm_dimensionmanager KEY_MODEL_ID=\"" + modelId + "\"", "node treeviewap 过程(BP)");
        assertEquals("[Process, Process!CCTotal, Process!CCTotal!CC, Process!CCTotal!CC!PRPT, Process!CCTotal!CC!PRPT!ARPT, Process!CCTotal!CC!PRPT!ARPT!Rpt, "
                + "Process!CCTotal!CC!PRPT!ARPT!Rpt!IRpt, Process!CCTotal!CC!PRPT!ARPT!Rpt!RAdj, Process!CCTotal!CC!PRPT!ARPT!ADJ, Process!CCTotal!CC!PRPT!ARPT!PADJ, "
                + "Process!CCTotal!CC!PRPT!CADJ, Process!CCTotal!CCADJ, Process!CCTotal!ERpt, Process!CCTotal!ERpt!EIRpt, "
                + "Process!CCTotal!ERpt!ERAdj, Process!CCTotal!ERpt!EADJ, Process!CS, Process!CT, Process!CT!CSTE, Process!CT!SRPT, Process!CT!ADJT, "
                + "Process!CT!ADJT!SADJ, Process!CT!ADJT!SCADJ, Process!CT!ADJT!SCCADJ, Process!CT!ADJT!DADJ, Process!CT!EJET, "
                + "Process!CT!EJET!SEJE, Process!CT!EJET!SEJE!EJE, Process!CT!EJET!SEJE!EIT, Process!CT!EJET!SEJE!EICA, Process!CT!EJET!SEJE!EOE, "
                + "Process!CT!EJET!SEJE!ECF, Process!CT!EJET!SEJE!EOther, Process!CT!EJET!DEJE, Process!CT!SEIC, Process!CT!SEIT, "
                + "Process!CT!SEOE, Process!CT!SECF, Process!CT!SEOther, Process!CT!SIRpt, Process!CT!ACCADJ, Process!TCF, "
                + "Process!BPNone, Process!TARPT]", longNumbers(manager).toString());

        host.run("node treeviewap 科目(A)", "row treeentryentity 0", "item toolbarap baritemaddlevel");
        assertEquals("[[tip] 不可创建与根成员平级的成员。]", manager.getMessages().toString());
        assertEquals("bcm_dimensionmanager", host.current().getFormId());
    }

    /**
     * A new model's ChangeType holds the preset members the code names, as system members: FYChanges, CPChanges and BBOY
     * with theirs. The member page refuses a child under EndingBalance and opens the member form for one under FYChanges.
     */
    @Test
    public void changeTypePresetMembersTakeChildrenWhereTheCodeAllows() {
        List<String> members = new ArrayList<>();
        for (DynamicObject member : QueryServiceHelper.query("bcm_changetypemembertree", "longnumber,issysmember",
                new QFilter("model", "=", modelId).toArray(), "longnumber")) {
            members.add(member.getString("longnumber") + (member.getBoolean("issysmember") ? "" : " (user)"));
        }
        assertEquals("[ChangeType, ChangeType!BBOY, ChangeType!BBOY!BBOY01, ChangeType!BBOY!BBOY02, ChangeType!BBOY!BBOY03, "
                + "ChangeType!BBOY!BBOY04, ChangeType!BFLY, ChangeType!BOP, ChangeType!CPChanges, ChangeType!CPChanges!CPDecrease, "
                + "ChangeType!CPChanges!CPIncrease, ChangeType!CPChanges!CPTraDif, ChangeType!CurrentPeriod, ChangeType!EndingBalance, "
                + "ChangeType!FYChanges, ChangeType!FYChanges!FYDecrease, ChangeType!FYChanges!FYIncrease, ChangeType!FYChanges!FYTraDif, "
                + "ChangeType!YTD]", members.toString());
        AbstractFormView manager = host.run("open bcm_dimensionmanager KEY_MODEL_ID=\"" + modelId + "\"", "node treeviewap 变动类型(CT)",
                "row treeentryentity 1", "item toolbarap baritemaddsub");
        assertEquals("[[tip] 该成员不可新增下级或新增共享。]", manager.getMessages().toString());
        assertEquals("bcm_dimensionmanager", host.current().getFormId());
        host.run("row treeentryentity 5", "item toolbarap baritemaddsub");
        assertEquals(host.printed(), "FYChanges", host.current().getModel().getValue("parentname"));
    }

    /**
     * The change type page keeps the data source fields locked on the change types that take none (BOP, BFLY, BBOY and its
     * members); a member added under CPChanges has them open until it is merged.
     */
    @Test
    public void changeTypesWithoutDataSourceKeepItLocked() {
        AbstractFormView bop = host.run("open bcm_dimensionmanager KEY_MODEL_ID=\"" + modelId + "\"", "node treeviewap 变动类型(CT)",
                "link number 4 treeentryentity");
        assertEquals(host.printed(), "BOP false false", bop.getModel().getValue("number") + " " + bop.getEnableStates().get("datafrom") + " "
                + bop.getEnableStates().get("datafromnum"));
        AbstractFormView added = host.run("close", "row treeentryentity 6", "item toolbarap baritemaddsub", "set number CT01", "set name Dividends",
                "op save");
        assertEquals(host.printed(), "CT01 true", added.getModel().getValue("number") + " " + added.getEnableStates().get("datafrom"));
        host.run("set ismerge true");
        assertEquals("false 0", added.getEnableStates().get("datafrom") + " " + added.getModel().getValue("datafrom"));
    }

    /**
     * The manager's delete asks first (bcm_dimensiondeltip, DimensionDelTipPlugin, lists the member and its children); confirmed, the member
     * leaves the store. A preset member is refused before the question.
     */
    @Test
    public void memberIsDeletedOnConfirmAndAPresetMemberIsKept() {
        AbstractFormView manager = host.run("open bcm_dimensionmanager KEY_MODEL_ID=\"" + modelId + "\"", "node treeviewap 科目(A)",
                "row treeentryentity 0", "item toolbarap baritemaddsub", "set number 1001", "set name Cash", "op save", "close",
                "row treeentryentity 2");
        AbstractFormView tip = host.run("item toolbarap baritemdel", "print");
        assertEquals("bcm_dimensiondeltip", tip.getFormId());
        assertTrue(host.printed(), host.printed().contains("control Html[fcontent] content=1001 Cash"));
        host.run("click btn_ok");
        assertEquals(host.printed(), "[[success] 删除成功。]", manager.getMessages().subList(manager.getMessages().size() - 1,
                manager.getMessages().size()).toString());
        assertEquals(false, QueryServiceHelper.exists("bcm_accountmembertree",
                new QFilter[] { new QFilter("model", "=", modelId), new QFilter("number", "=", "1001") }));

        host.run("use bcm_dimensionmanager", "node treeviewap 币种(C)", "row treeentryentity 1", "item toolbarap baritemdel");
        assertEquals("bcm_dimensionmanager", host.current().getFormId());
        assertTrue(host.printed(), host.printed().endsWith("[tip] 不可删除预置成员。\n"));
    }

    /**
     * The manager's enum button opens the dimension's enum page (bcm_enumedit, EnumList); an enum item added through its
     * form (EnumItemEdit) is listed in the page's tree; a second item of the same name in the dimension is refused.
     */
    @Test
    public void enumItemIsAddedOncePerName() {
        AbstractFormView enums = host.run("open bcm_dimensionmanager KEY_MODEL_ID=\"" + modelId + "\"", "node treeviewap 科目(A)",
                "item toolbarap newenumtype");
        assertEquals("bcm_enumedit", enums.getFormId());
        AbstractFormView item = host.run("click btnadd", "set name Color", "set datatype 1", "click bar_add");
        assertTrue(host.printed(), item.isClosed());
        host.run("use bcm_enumedit", "print");
        assertTrue(host.printed(), host.printed().contains("<- root: Color\n"));

        AbstractFormView again = host.run("click btnadd", "set name Color", "set datatype 1", "click bar_add");
        assertEquals("[[tip] 在维度内存在重复的枚举项。]", again.getMessages().toString());
        assertEquals(1, QueryServiceHelper.query("bcm_enumitem", "id", new QFilter("model", "=", modelId).toArray()).size());
    }

    /**
     * The manager's import (AccountDimensionBatchImport through the batch import pages BcmBatchImportStartPlugin and
     * BcmBatchImportingPlugin; the sheet read by BcmBatchImportSheetHandler, the failed row written by
     * BatchImportFailedSheetHandler) adds the members of a sheet in
     * the import template's layout under their parents, a child after the parent it names in the same sheet; a member
     * whose parent is neither stored nor imported fails.
     */
    @Test
    public void importedMembersAreAddedUnderTheirParents() throws IOException {
        File sheet = sheet(new String[] { "x # bcm_accountmemberimp # bcm" }, new String[] { "" },
                new String[] { "dimension.number", "parent.number", "number", "name", "storagetype", "exchange", "entryrate" },
                new String[] { "Dimension", "Parent", "Number", "Name", "Storage type", "Rate type", "Entry rate" },
                new String[] { "Account", "Account", "1001", "Cash", "2" },
                new String[] { "Account", "1001", "1002", "Bank", "2" },
                new String[] { "Account", "9999", "1003", "Lost", "2" });
        host.run("open bcm_dimensionmanager KEY_MODEL_ID=\"" + modelId + "\"", "node treeviewap 科目(A)", "row treeentryentity 0",
                "item toolbarap barimportcc");
        host.run("upload " + sheet, "click btnok", "print");
        assertTrue(host.printed(), host.printed().contains("control Label[handlecount] text=3"));
        assertTrue(host.printed(), host.printed().contains("control Label[failed] text=1"));
        List<String> stored = new ArrayList<>();
        for (DynamicObject member : QueryServiceHelper.query("bcm_accountmembertree", "longnumber",
                new QFilter("model", "=", modelId).toArray(), "level,dseq")) {
            stored.add(member.getString("longnumber"));
        }
        assertEquals(host.printed(), "[Account, Account!ExchangeRate, Account!1001, Account!1001!1002, Account!ExchangeRate!ClosingRate, "
                + "Account!ExchangeRate!AverageRate, Account!ExchangeRate!UserdefinedRate, Account!ExchangeRate!BOYRate, Account!ExchangeRate!BOYAverageRate, "
                + "Account!ExchangeRate!BOYUserdefinedRate]", stored.toString());
    }

    /** An account row with no parent fails with its reason (直接上级编码为空。); the row beside it is imported. */
    @Test
    public void importedAccountWithoutParentFailsWithItsReason() throws IOException {
        File sheet = sheet(new String[] { "x # bcm_accountmemberimp # bcm" }, new String[] { "" },
                new String[] { "dimension.number", "parent.number", "number", "name", "storagetype", "exchange", "entryrate" },
                new String[] { "Dimension", "Parent", "Number", "Name", "Storage type", "Rate type", "Entry rate" },
                new String[] { "Account", "", "1545", "Loans", "2" }, new String[] { "Account", "Account", "1546", "Notes", "2" });
        AbstractFormView importing = host.run("open bcm_dimensionmanager KEY_MODEL_ID=\"" + modelId + "\"", "node treeviewap 科目(A)",
                "row treeentryentity 0", "item toolbarap barimportcc", "upload " + sheet, "click btnok", "print");
        String log = kd.bos.orm.EntityStore.load("bos_importlog", Long.valueOf(importing.getPageCache().get("IMPORT_PROGRESS_ID"))).getString("data");
        assertTrue(log, log.contains("直接上级编码为空。"));
        assertEquals("[1546]", QueryServiceHelper.query("bcm_accountmembertree", "number", new QFilter("model", "=", modelId)
                .and("number", "in", new String[] { "1545", "1546" }).toArray()).stream().map(member -> member.getString("number")).toList().toString());
    }

    /**
     * The account import's rate type and entry rate take the values the account page lists for the rate accounts
     * (ExportUtil.createMappingOfAccount as AccountMemberAddPlugin: 平均汇率 2, 期末汇率 1): 1541 imported at 2 with the entry rate 1
     * opens from the manager with exchange 2 and entryrate 1, values its combos list.
     */
    @Test
    public void importedRateTypesAreTheValuesTheAccountPageLists() throws IOException {
        File sheet = sheet(new String[] { "x # bcm_accountmemberimp # bcm" }, new String[] { "" },
                new String[] { "dimension.number", "parent.number", "number", "name", "storagetype", "exchange", "entryrate" },
                new String[] { "Dimension", "Parent", "Number", "Name", "Storage type", "Rate type", "Entry rate" },
                new String[] { "Account", "Account", "1541", "Deposits", "2", "2", "1" });
        host.run("open bcm_dimensionmanager KEY_MODEL_ID=\"" + modelId + "\"", "node treeviewap 科目(A)", "row treeentryentity 0",
                "item toolbarap barimportcc", "upload " + sheet, "click btnok", "print", "close", "close");
        assertTrue(host.printed(), host.printed().contains("control Label[successall] text=1"));
        AbstractFormView page = host.run("use bcm_dimensionmanager", "node treeviewap 科目(A)", "link number 2 treeentryentity");
        List<String> listed = new ArrayList<>();
        for (kd.bos.form.field.ComboItem item : ((kd.bos.form.field.ComboEdit) page.getControl("entryrate")).shownItems()) {
            listed.add(item.getValue());
        }
        assertEquals(host.printed(), "1541 2 1", page.getModel().getValue("number") + " " + page.getModel().getValue("exchange") + " "
                + page.getModel().getValue("entryrate"));
        assertTrue(listed.toString(), listed.contains("2") && listed.contains("1"));
    }

    /**
     * The account import fails a row whose rate type its column does not list (the stand-in checks a combo cell against its
     * column's items, as the host does), with its reason in the run's import log (bos_importlog); the row beside it is imported.
     */
    @Test
    public void importedRateTypeItsColumnDoesNotListFailsTheRow() throws IOException {
        File sheet = sheet(new String[] { "x # bcm_accountmemberimp # bcm" }, new String[] { "" },
                new String[] { "dimension.number", "parent.number", "number", "name", "storagetype", "exchange", "entryrate" },
                new String[] { "Dimension", "Parent", "Number", "Name", "Storage type", "Rate type", "Entry rate" },
                new String[] { "Account", "Account", "1542", "Bonds", "2", "NoSuchRate" }, new String[] { "Account", "Account", "1544", "Equity", "2", "3" });
        AbstractFormView importing = host.run("open bcm_dimensionmanager KEY_MODEL_ID=\"" + modelId + "\"", "node treeviewap 科目(A)",
                "row treeentryentity 0", "item toolbarap barimportcc", "upload " + sheet, "click btnok", "print");
        assertTrue(host.printed(), host.printed().contains("control Label[failed] text=1"));
        String log = kd.bos.orm.EntityStore.load("bos_importlog", Long.valueOf(importing.getPageCache().get("IMPORT_PROGRESS_ID"))).getString("data");
        assertTrue(log, log.contains("exchange: NoSuchRate is not among the items its column lists"));
        assertEquals("[1544]", QueryServiceHelper.query("bcm_accountmembertree", "number", new QFilter("model", "=", modelId)
                .and("number", "in", new String[] { "1542", "1544" }).toArray()).stream().map(member -> member.getString("number")).toList().toString());
    }

    /**
     * The import's preview (btnpreview, a dry run) stores nothing; the manager's last imports (lastImportView -> bcm_lastdimcomplist)
     * list it, and its row's link opens the comparison (bcm_dimensioncomp) with the members read as new.
     */
    @Test
    public void previewedImportIsListedAndCompared() throws IOException {
        File sheet = sheet(new String[] { "x # bcm_accountmemberimp # bcm" }, new String[] { "" },
                new String[] { "dimension.number", "parent.number", "number", "name", "storagetype", "exchange", "entryrate" },
                new String[] { "Dimension", "Parent", "Number", "Name", "Storage type", "Rate type", "Entry rate" },
                new String[] { "Account", "Account", "1001", "Cash", "2" }, new String[] { "Account", "1001", "1002", "Bank", "2" });
        host.run("open bcm_dimensionmanager KEY_MODEL_ID=\"" + modelId + "\"", "node treeviewap 科目(A)", "row treeentryentity 0",
                "item toolbarap barimportcc", "upload " + sheet, "click btnpreview", "close", "close");
        assertEquals(8, QueryServiceHelper.query("bcm_accountmembertree", "id", new QFilter("model", "=", modelId).toArray()).size());
        AbstractFormView list = host.run("use bcm_dimensionmanager", "item toolbarap lastImportView");
        assertEquals(host.printed(), "bcm_lastdimcomplist members.xlsx", list.getFormId() + " " + list.getModel().getValue("excelname", 0));
        AbstractFormView compare = host.run("link excelname 0 entryentity");
        assertEquals(host.printed(), "[]", JobHost.errors(compare).toString());
        List<String> rows = new ArrayList<>();
        for (DynamicObject row : compare.getModel().getEntryEntity("treeentryentity")) {
            rows.add(row.getString("number") + "=" + row.getString("diffstatus"));
        }
        assertEquals("[Account=none, 1001=newstore, 1002=newstore]", rows.toString());
    }

    /**
     * The organisations' custom property values (customproimp -> bcm_custompro_imp): Region added on the Entity dimension's page, the
     * import refused before a sheet is uploaded, then a sheet's values kept for E01 and E02.
     */
    @Test
    public void organisationPropertyValuesAreImported() throws IOException {
        long e01 = host.newOrg((Long) modelId, "E01", "Org1");
        long e02 = host.newOrg((Long) modelId, "E02", "Org2");
        host.run("open bcm_dimensionmanager KEY_MODEL_ID=\"" + modelId + "\"", "node treeviewap 组织(E)", "click btnedit", "newrow entryentity",
                "set entrynumber Region 0", "set entryname Region 0", "click bar_confirm", "op save", "click bar_confirm", "use bcm_dimensionmanager");
        AbstractFormView page = host.run("item toolbarap customproimp", "click import");
        assertEquals(host.printed(), "bcm_custompro_imp [[tip] 请先上传文件]", page.getFormId() + " " + page.getMessages());
        File sheet = JobHost.workbook(folder.newFile("properties.xlsx"), new String[] { "dimension.number", "dimension.name", "member.number",
            "member.name", "Region" }, new String[] { "", "", "", "", "" }, new String[] { "Entity", "组织", "E01", "Org1", "East" },
                new String[] { "Entity", "组织", "E02", "Org2", "West" });
        host.run("upload " + sheet + " attachmentpanelap", "click import");
        List<String> values = new ArrayList<>();
        for (DynamicObject value : QueryServiceHelper.query("bcm_dimcustompro_value", "member,value", new QFilter("model", "=", modelId).toArray())) {
            values.add((value.getLong("member") == e01 ? "E01=" : value.getLong("member") == e02 ? "E02=" : "?=") + value.getString("value"));
        }
        assertEquals(host.printed(), "[E01=East, E02=West]", values.toString());
    }

    /** A blank row between the custom property values' rows is passed over; the rows after it are kept too. */
    @Test
    public void organisationPropertyValuesAfterABlankRowAreImported() throws IOException {
        host.newOrg((Long) modelId, "E01", "Org1");
        long e02 = host.newOrg((Long) modelId, "E02", "Org2");
        host.run("open bcm_dimensionmanager KEY_MODEL_ID=\"" + modelId + "\"", "node treeviewap 组织(E)", "click btnedit", "newrow entryentity",
                "set entrynumber Region 0", "set entryname Region 0", "click bar_confirm", "op save", "click bar_confirm", "use bcm_dimensionmanager");
        File sheet = JobHost.workbook(folder.newFile("properties.xlsx"), new String[] { "dimension.number", "dimension.name", "member.number",
            "member.name", "Region" }, new String[] { "", "", "", "", "" }, new String[] { "Entity", "组织", "E01", "Org1", "East" }, null,
                new String[] { "Entity", "组织", "E02", "Org2", "West" });
        host.run("item toolbarap customproimp", "upload " + sheet + " attachmentpanelap", "click import");
        DynamicObject value = QueryServiceHelper.queryOne("bcm_dimcustompro_value", "value", new QFilter("member", "=", e02).toArray());
        assertEquals(host.printed(), "West", value == null ? null : value.getString("value"));
    }

    /**
     * A member deleted with its six children: the delete's question lists five, its btn_more the full list (bcm_dimensiondelmore); once
     * confirmed the seven are gone.
     */
    @Test
    public void deleteListsEveryMemberItTakes() throws IOException {
        List<String[]> rows = new ArrayList<>();
        rows.add(new String[] { "x # bcm_accountmemberimp # bcm" });
        rows.add(new String[] { "" });
        rows.add(new String[] { "dimension.number", "parent.number", "number", "name", "storagetype", "exchange", "entryrate" });
        rows.add(new String[] { "Dimension", "Parent", "Number", "Name", "Storage type", "Rate type", "Entry rate" });
        rows.add(new String[] { "Account", "Account", "2001", "Payables", "2" });
        for (int child = 2; child <= 7; child++) {
            rows.add(new String[] { "Account", "2001", "200" + child, "P" + child, "2" });
        }
        host.run("open bcm_dimensionmanager KEY_MODEL_ID=\"" + modelId + "\"", "node treeviewap 科目(A)", "row treeentryentity 0",
                "item toolbarap barimportcc", "upload " + sheet(rows.toArray(new String[0][])), "click btnok", "close", "close");
        AbstractFormView more = host.run("use bcm_dimensionmanager", "node treeviewap 科目(A)", "row treeentryentity 2", "item toolbarap baritemdel",
                "click btn_more");
        assertEquals(host.printed(), "bcm_dimensiondelmore 7", more.getFormId() + " " + more.getModel().getEntryRowCount("listresults"));
        host.run("click btn_ok", "use bcm_dimensiondeltip", "click btn_ok");
        assertEquals(8, QueryServiceHelper.query("bcm_accountmembertree", "id", new QFilter("model", "=", modelId).toArray()).size());
    }

    /**
     * Preset members renamed on their member pages, opened by the manager's number link: the currency page (bcm_currencymembertree)
     * refuses an empty name; the data sort (bcm_datasortmembertree) and fiscal year (bcm_fymembertree) pages save theirs.
     */
    @Test
    public void presetMembersAreRenamedOnTheirPages() {
        AbstractFormView currency = host.run("open bcm_dimensionmanager KEY_MODEL_ID=\"" + modelId + "\"", "node treeviewap 币种(C)",
                "link number 1 treeentryentity", "set name \"\"", "op save");
        assertEquals(host.printed(), "bcm_currencymembertree [error] 名称 不能为空", currency.getFormId() + " " + currency.getMessages().get(0));
        AbstractFormView dataSort = host.run("set name Local", "op save", "close", "node treeviewap 数据分类(DS)", "link number 1 treeentryentity",
                "set name Real", "op save");
        AbstractFormView year = host.run("close", "node treeviewap 财年(Y)", "link number 2 treeentryentity", "set name Y2026", "op save");
        assertEquals("bcm_datasortmembertree bcm_fymembertree", dataSort.getFormId() + " " + year.getFormId());
        List<String> names = new ArrayList<>();
        for (String[] member : new String[][] { { "bcm_currencymembertree", "EC" }, { "bcm_datasortmembertree", "Actual" }, { "bcm_fymembertree", "FY2026" } }) {
            names.add(QueryServiceHelper.queryOne(member[0], "name", new QFilter("model", "=", modelId).and("number", "=", member[1]).toArray()).getString("name"));
        }
        assertEquals(host.printed(), "[Local, Real, Y2026]", names.toString());
    }

    /**
     * An account made on its page, opened again by the manager's number link, renamed and saved with the page's save button
     * (bar_save, its confirm answered ok) shows its new name when opened again: the member's name is a multi-language text, as
     * DimensionMemberBaseEdit.confirmCallBack reads it.
     */
    @Test
    public void memberRenamedAndSavedWithTheSaveButtonKeepsItsNewName() {
        host.run("open bcm_dimensionmanager KEY_MODEL_ID=\"" + modelId + "\"", "node treeviewap 科目(A)", "row treeentryentity 0",
                "item toolbarap baritemaddsub", "set number 1001", "set name Cash", "op save", "close");
        AbstractFormView page = host.run("link number 2 treeentryentity", "set name Money", "item toolbarap bar_save", "confirm ok");
        assertEquals(host.printed(), "[]", JobHost.errors(page).toString());
        AbstractFormView reopened = host.run("close", "link number 2 treeentryentity");
        assertEquals(host.printed(), "1001 Money", reopened.getModel().getValue("number") + " " + reopened.getModel().getValue("name"));
    }

    /**
     * The same on the budget dimensions of a model holding them (launcher/data/M001-budget.zip imported as M003): a Version and a
     * Project member made on their pages, renamed and saved with the save button, show their new names when opened again; the
     * two trees' names are multi-language texts too.
     */
    @Test
    public void budgetMembersRenamedAndSavedWithTheSaveButtonKeepTheirNewNames() {
        long dataSource = QueryServiceHelper.queryOne("bcm_datasourceedit", "id", new QFilter("number", "=", "DS01").toArray()).getLong("id");
        host.run("open bcm_modelpermlist", "item toolbarap import", "upload src/main/resources/launcher/data/M001-budget.zip attachment",
                "set number M003", "set name Budget", "f7 datasource " + dataSource, "click confirm", "confirm yes", "close", "close");
        long budget = QueryServiceHelper.queryOne("bcm_model", "id", new QFilter("shownumber", "=", "M003").toArray()).getLong("id");
        host.run("open bcm_dimensionmanager KEY_MODEL_ID=\"" + budget + "\"");
        List<String> names = new ArrayList<>();
        for (String dimension : new String[] { "版本(V)", "项目(PJ)" }) {
            AbstractFormView page = host.run("node treeviewap " + dimension, "row treeentryentity 0", "item toolbarap baritemaddsub", "set number N1",
                    "set name N1", "op save", "close", "link number 1 treeentryentity", "set name Renamed", "item toolbarap bar_save", "confirm ok");
            names.addAll(JobHost.errors(page));
            names.add(page.getFormId() + " " + host.run("close", "link number 1 treeentryentity").getModel().getValue("name"));
            host.run("close");
        }
        assertEquals(host.printed(), "[bcm_eb_versionmembertree Renamed, bcm_eb_projectmembertree Renamed]", names.toString());
    }

    /**
     * The account member page (AccountMemberAddPlugin over AccountMemberEdit), opened by the manager under the root, has
     * the parent filled; a save with the parent's name cleared is refused.
     */
    @Test
    public void accountMemberPageNeedsItsParent() {
        host.run("open bcm_dimensionmanager KEY_MODEL_ID=\"" + modelId + "\"", "node treeviewap 科目(A)", "row treeentryentity 0");
        AbstractFormView page = host.run("item toolbarap baritemaddsub", "set number 1001", "set name Cash");
        assertEquals("科目", page.getModel().getValue("parentname"));
        host.run("set parentname \"\"", "op save");
        assertTrue(host.printed(), page.getMessages().contains("[tip] 父级名称不能为空。"));
        assertEquals(false, QueryServiceHelper.exists("bcm_accountmembertree",
                new QFilter[] { new QFilter("model", "=", modelId), new QFilter("number", "=", "1001") }));
    }

    /**
     * The account page's parent picker (click parentname -> the hidden base-data field basedatafield, AccountMemberAddPlugin)
     * lists the model's accounts alone: another model's account (M002's 9901, made through the forms) picked by its id is
     * refused; the model's 1001 picked fills parent and parentname, and the save puts the new account under it.
     */
    @Test
    public void accountParentIsPickedFromTheModelsAccounts() {
        host.run("open bcm_modellist", "item toolbarap tblnew", "set shownumber M002", "set number M002", "set name Branch", "op save", "close", "close");
        long other = QueryServiceHelper.queryOne("bcm_model", "id", new QFilter("shownumber", "=", "M002").toArray()).getLong("id");
        host.run("open bcm_dimensionmanager KEY_MODEL_ID=\"" + other + "\"", "node treeviewap 科目(A)", "row treeentryentity 0",
                "item toolbarap baritemaddsub", "set number 9901", "set name Suspense", "op save", "close", "close");
        Object foreign = QueryServiceHelper.queryOne("bcm_accountmembertree", "id", new QFilter("model", "=", other).and("number", "=", "9901").toArray()).get("id");
        host.run("open bcm_dimensionmanager KEY_MODEL_ID=\"" + modelId + "\"", "node treeviewap 科目(A)", "row treeentryentity 0",
                "item toolbarap baritemaddsub", "set number 1001", "set name Cash", "op save", "close");
        AbstractFormView list = host.run("row treeentryentity 0", "item toolbarap baritemaddsub", "set number 1002", "set name Bank", "click parentname");
        List<String> shown = new ArrayList<>();
        for (kd.bos.entity.datamodel.ListSelectedRow row : ((kd.bos.list.BillList) list.getControl("billlistap")).getCurrentListAllRowCollection()) {
            shown.add(row.getNumber() + " " + row.getName());
        }
        assertEquals(host.printed(), "[Account 科目, ExchangeRate 汇率, ClosingRate 期末汇率, AverageRate 平均汇率, UserdefinedRate 自定义汇率, BOYRate 年初汇率, "
                + "BOYAverageRate 年初平均汇率, BOYUserdefinedRate 年初自定义汇率, 1001 Cash]", shown.toString());
        AbstractFormView page = host.run("close", "f7 basedatafield " + foreign);
        assertTrue(host.printed(), page.getMessages().contains("[error] f7 basedatafield: " + foreign + " is not in the list its pick shows"));
        assertEquals("科目", page.getModel().getValue("parentname"));
        host.run("click parentname", "select 8", "click btnok", "use " + page.getPageId());
        assertEquals(host.printed(), "Cash", page.getModel().getValue("parentname"));
        host.run("op save");
        assertEquals(host.printed(), "Account!1001!1002", QueryServiceHelper.queryOne("bcm_accountmembertree", "longnumber",
                new QFilter("model", "=", modelId).and("number", "=", "1002").toArray()).getString("longnumber"));
    }

    /**
     * A member moved on its page takes its place under the new parent, and its children follow: 1003 (under 1001, with 1004
     * under it, each put there by a pick in the parent's list) opened from the manager and given 1002 as its parent is saved at
     * Account!1002!1003, level 3, 1004 at Account!1002!1003!1004, level 4; 1001, left without children, is a leaf again.
     * Expanded to in the manager, 1003 and 1004 are stored nodes (1003 a group node): 1004 opens for editing and is deleted.
     */
    @Test
    public void movedMemberTakesItsChildrenUnderItsNewParent() {
        AbstractFormView manager = host.run("open bcm_dimensionmanager KEY_MODEL_ID=\"" + modelId + "\"", "node treeviewap 科目(A)");
        for (String[] account : new String[][] { { "1001", "Account" }, { "1002", "Account" }, { "1003", "1001" }, { "1004", "1003" } }) {
            host.run("row treeentryentity 0", "item toolbarap baritemaddsub", "set number " + account[0], "set name A" + account[0]);
            pickParent(account[1]);
            host.run("op save", "close");
        }
        assertEquals(host.printed(), "Account!1001!1003!1004 4", account("1004").getString("longnumber") + " " + account("1004").getInt("level"));
        AbstractFormView page = host.run("row treeentryentity 2 expand", "link number 3 treeentryentity");
        assertEquals(host.printed(), "1003", page.getModel().getValue("number"));
        pickParent("1002");
        host.run("op save");
        assertEquals(host.printed(), "Account!1002!1003 3, Account!1002!1003!1004 4", account("1003").getString("longnumber") + " "
                + account("1003").getInt("level") + ", " + account("1004").getString("longnumber") + " " + account("1004").getInt("level"));
        assertEquals(host.printed(), "true false", account("1001").getBoolean("isleaf") + " " + account("1002").getBoolean("isleaf"));

        host.run("close", "row treeentryentity 3 expand", "row treeentryentity 4 expand");
        assertEquals(host.printed(), "[Account, Account!ExchangeRate, Account!1001, Account!1002, Account!1002!1003, Account!1002!1003!1004]", longNumbers(manager).toString());
        DynamicObject row = manager.getModel().getEntryRowEntity("treeentryentity", 4);
        assertEquals(host.printed(), "store true store", row.getString("nodetype") + " " + row.getBoolean("isgroupnode") + " "
                + manager.getModel().getEntryRowEntity("treeentryentity", 5).getString("nodetype"));
        page = host.run("link number 5 treeentryentity");
        assertEquals(host.printed(), "1004 EDIT", page.getModel().getValue("number") + " " + page.getFormShowParameter().getStatus());
        AbstractFormView tip = host.run("close", "row treeentryentity 3 expand", "row treeentryentity 4 expand", "row treeentryentity 5", "item toolbarap baritemdel");
        assertEquals(host.printed(), "bcm_dimensiondeltip", tip.getFormId());
        host.run("click btn_ok");
        assertEquals(host.printed(), false, QueryServiceHelper.exists("bcm_accountmembertree",
                new QFilter[] { new QFilter("model", "=", modelId), new QFilter("number", "=", "1004") }));
    }

    /** Clicks the member page's parentname and picks the account of the number in its list. */
    private void pickParent(String number) {
        IFormView page = host.current();
        AbstractFormView list = host.run("click parentname");
        int row = 0;
        for (kd.bos.entity.datamodel.ListSelectedRow shown : ((kd.bos.list.BillList) list.getControl("billlistap")).getCurrentListAllRowCollection()) {
            if (number.equals(shown.getNumber())) {
                break;
            }
            row++;
        }
        host.run("select " + row, "click btnok", "use " + page.getPageId());
    }

    /**
     * The account a loss is carried to (losscarryto, AccountMemberEdit) is picked from the model's accounts that carry losses:
     * 1002, which does not, is refused; 1001 (islosscarry set on its page) is the one its list shows, and is kept by the save.
     */
    @Test
    public void lossIsCarriedToAnAccountThatCarriesLosses() {
        AbstractFormView list = host.run("open bcm_dimensionmanager KEY_MODEL_ID=\"" + modelId + "\"", "node treeviewap 科目(A)",
                "row treeentryentity 0", "item toolbarap baritemaddsub", "set number 1001", "set name Cash", "set islosscarry true", "op save", "close",
                "row treeentryentity 0", "item toolbarap baritemaddsub", "set number 1002", "set name Bank", "op save", "close",
                "row treeentryentity 0", "item toolbarap baritemaddsub", "set number 1003", "set name Loss", "f7 losscarryto");
        assertEquals(host.printed(), "1", String.valueOf(((kd.bos.list.BillList) list.getControl("billlistap")).getCurrentListAllRowCollection().size()));
        AbstractFormView page = host.run("close", "f7 losscarryto " + account("1002").get("id"));
        assertTrue(host.printed(), page.getMessages().contains("[error] f7 losscarryto: " + account("1002").get("id") + " is not in the list its pick shows"));
        host.run("f7 losscarryto " + account("1001").get("id"), "op save");
        assertEquals(host.printed(), "1001", QueryServiceHelper.queryOne("bcm_accountmembertree", "losscarryto.number",
                new QFilter("model", "=", modelId).and("number", "=", "1003").toArray()).getString("losscarryto.number"));
    }

    private DynamicObject account(String number) {
        return QueryServiceHelper.queryOne("bcm_accountmembertree", "id,longnumber,level,isleaf", new QFilter("model", "=", modelId).and("number", "=", number).toArray());
    }

    /**
     * With versioned scenarios switched on (the global setting isOpenSceneVersion made on the settings form), the scenario
     * page (SceneMemberEdit) refuses a versioned member without the scenario it references.
     */
    @Test
    public void versionedScenarioNeedsItsReference() {
        host.run("open bcm_configsetting", "set number isOpenSceneVersion", "set name SceneVersion", "set config \"true\"", "op save", "close");
        AbstractFormView page = host.run("open bcm_dimensionmanager KEY_MODEL_ID=\"" + modelId + "\"", "node treeviewap 情景(S)",
                "row treeentryentity 0", "item toolbarap baritemaddsub", "set number V1", "set name Version", "set isversioned true", "op save");
        assertEquals(host.printed(), "[[tip] 请选择情景引用成员。]", page.getMessages().toString());
        assertEquals(false, QueryServiceHelper.exists("bcm_scenemembertree",
                new QFilter[] { new QFilter("model", "=", modelId), new QFilter("number", "=", "V1") }));
    }

    /**
     * The Period root of a model made through the forms opens from the manager (its start and end month and day 0,
     * as Period.xml's root gives them: a period without a start date) and saves its description.
     */
    @Test
    public void periodRootOpensAndSavesItsDescription() {
        AbstractFormView root = host.run("open bcm_dimensionmanager KEY_MODEL_ID=\"" + modelId + "\"", "node treeviewap 期间(P)", "link number 0 treeentryentity",
                "set description Periods", "item toolbarap bar_save", "confirm ok");
        assertEquals(host.printed(), "[]", JobHost.errors(root).toString());
        root = host.run("close", "link number 0 treeentryentity");
        assertEquals(host.printed(), "Period 0 Periods", root.getModel().getValue("number") + " " + root.getModel().getValue("effmonth") + " "
                + root.getModel().getValue("description"));
    }

    /**
     * A versioned scenario saved with its reference, whose periods its page takes (SceneMemberEdit), is saved
     * without an error and opens again with both.
     */
    @Test
    public void versionedScenarioSavedWithItsReferenceOpensWithIt() {
        Object total = QueryServiceHelper.queryOne("bcm_periodmembertree", "id", new QFilter("model", "=", modelId).and("number", "=", "M_YearTotal").toArray()).get("id");
        host.run("open bcm_configsetting", "set number isOpenSceneVersion", "set name SceneVersion", "set config \"true\"", "op save", "close",
                "open bcm_dimensionmanager KEY_MODEL_ID=\"" + modelId + "\"", "node treeviewap 情景(S)", "row treeentryentity 0",
                "item toolbarap baritemaddsub", "set number SB91", "set name Base", "f7 sceneperiod " + total, "op save", "close");
        Object base = QueryServiceHelper.queryOne("bcm_scenemembertree", "id", new QFilter("model", "=", modelId).and("number", "=", "SB91").toArray()).get("id");
        AbstractFormView page = host.run("row treeentryentity 0", "item toolbarap baritemaddsub", "set number SV92", "set name Ver",
                "set isversioned true", "f7 scenequote " + base, "op save");
        assertEquals(host.printed(), "[]", JobHost.errors(page).toString());
        page = host.run("close", "link number 2 treeentryentity");
        assertEquals(host.printed(), "SV92 SB91 " + total, page.getModel().getValue("number") + " " + ((DynamicObject) page.getModel().getValue("scenequote"))
                .getString("number") + " " + page.getModel().getEntryEntity("sceneperiod").get(0).getDynamicObject("fbasedataid").getPkValue());
    }

    /**
     * A scenario saved with other periods gives them to the versioned scenario that references it (SceneMemberSaveOp), told by
     * the page's notice; the versioned scenario, whose page locks its periods, opens again with them.
     */
    @Test
    public void versionedScenarioFollowsItsReferencesPeriods() {
        host.run("open bcm_modellist", "item toolbarap tblnew", "set shownumber M002", "set number M002", "set name Months", "set isdetailtomonth true",
                "op save", "close", "close", "open bcm_configsetting", "set number isOpenSceneVersion", "set name SceneVersion", "set config \"true\"", "op save", "close");
        Object model = QueryServiceHelper.queryOne("bcm_model", "id", new QFilter("shownumber", "=", "M002").toArray()).get("id");
        Object march = QueryServiceHelper.queryOne("bcm_periodmembertree", "id", new QFilter("model", "=", model).and("number", "=", "M_M03").toArray()).get("id");
        Object may = QueryServiceHelper.queryOne("bcm_periodmembertree", "id", new QFilter("model", "=", model).and("number", "=", "M_M05").toArray()).get("id");
        host.run("open bcm_dimensionmanager KEY_MODEL_ID=\"" + model + "\"", "node treeviewap 情景(S)", "row treeentryentity 0", "item toolbarap baritemaddsub",
                "set number SB94", "set name Base", "f7 sceneperiod " + march, "op save", "close");
        Object base = QueryServiceHelper.queryOne("bcm_scenemembertree", "id", new QFilter("model", "=", model).and("number", "=", "SB94").toArray()).get("id");
        host.run("row treeentryentity 0", "item toolbarap baritemaddsub", "set number SV95", "set name Ver", "set isversioned true", "f7 scenequote " + base,
                "op save", "close");
        AbstractFormView page = host.run("link number 2 treeentryentity", "f7 sceneperiod " + march + "," + may, "op save");
        assertTrue(host.printed(), page.getMessages().contains("[success] 保存成功，引用了该情景的版本化情景成员同步更新。"));
        page = host.run("close", "link number 3 treeentryentity");
        assertEquals(host.printed(), "SV95 [" + march + ", " + may + "]", page.getModel().getValue("number") + " " + page.getModel().getEntryEntity("sceneperiod")
                .stream().map(row -> row.getDynamicObject("fbasedataid").getPkValue()).collect(java.util.stream.Collectors.toList()));
    }

    /**
     * The manager's share opens the sharing tree (bcm_sharinglist, NewExtSharingTree over NewSharingTree) with the
     * dimension's members on the left and its tree on the right; a member shared under the root, which is not shared by
     * storage, is refused; shared under another member and saved, it is stored there as a share of the member.
     */
    @Test
    public void memberIsSharedUnderAnotherMember() {
        host.run("open bcm_dimensionmanager KEY_MODEL_ID=\"" + modelId + "\"", "node treeviewap 科目(A)", "row treeentryentity 0",
                "item toolbarap baritemaddsub", "set number 1001", "set name Cash", "op save", "close", "row treeentryentity 0",
                "item toolbarap baritemaddsub", "set number 1002", "set name Bank", "op save", "close", "row treeentryentity 0");
        AbstractFormView share = host.run("item toolbarap baritemaddshare");
        assertEquals(host.printed(), "bcm_sharinglist", share.getFormId());
        assertEquals(host.printed(), "[]", JobHost.errors(share).toString());
        assertEquals(4, share.getModel().getEntryEntity("treeentryentity").size());
        host.run("row treeentryentity 2", "click btngo"); // 1001, below the root and ExchangeRate
        assertTrue(host.printed(), share.getMessages().contains("[tip] 存储类型为不共享，不可新增共享成员。"));

        String bank = QueryServiceHelper.queryOne("bcm_accountmembertree", "id", new QFilter[] { new QFilter("model", "=", modelId),
                new QFilter("number", "=", "1002") }).getString("id");
        host.run("node treeright " + bank, "click btngo", "click bar_add");
        assertTrue(host.printed(), share.isClosed());
        DynamicObject shared = QueryServiceHelper.queryOne("bcm_accountmembertree", "longnumber,storagetype,copyfrom.number",
                new QFilter[] { new QFilter("model", "=", modelId), new QFilter("parent", "=", Long.valueOf(bank)) });
        assertEquals("Account!1002!1001 3 1001", shared.getString("longnumber") + " " + shared.getString("storagetype") + " "
                + shared.getString("copyfrom.number"));
    }

    /**
     * The member multiple picker (bcm_multiplememberf7, MultipleMemberF7DimPlugin; its opener passes the dimension's
     * sequence) shows the dimension's tree, asks for a member before adding one, and a range of 1000 and above lists
     * the members of the model's member list of that number.
     */
    @Test
    public void multiplePickerListsAMemberListsMembers() {
        DynamicObject actual = QueryServiceHelper.queryOne("bcm_datasortmembertree", "id", new QFilter("model", "=", modelId)
                .and(new QFilter("number", "=", "Actual")).toArray());
        DynamicObject list = kd.bos.servicehelper.BusinessDataServiceHelper.newDynamicObject("bcm_memberlist");
        list.set("model", modelId);
        list.set("number", "1001");
        list.getDynamicObjectCollection("bcmstaticlist").addNew().set("memberid", actual.getLong("id"));
        kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[] { list });
        AbstractFormView picker = host.run("open bcm_multiplememberf7 KEY_MODEL_ID=\"" + modelId + "\" dimension=\"11\"", "click addoneb");
        assertEquals(host.printed(), "[[tip] 请先选择需要操作的成员。]", picker.getMessages().toString());
        host.run("set memrangdecombo \"1001\"");
        assertEquals(host.printed(), "[]", JobHost.errors(picker).toString());
        assertEquals("Actual", picker.getModel().getEntryEntity("entryentity").get(0).getString("number"));
    }

    /**
     * The manager's enum settings (bcm_enum_manager, EnumDisplayList) open on its model; the default values page
     * (bcm_memberdefaultval, MemberDefaultValuePlugin) refuses a save without its menu; the mapping list
     * (bcm_bdmappinglist, SetMappingListPlugin) opens a new scheme (bcm_bdmapping, SetMappingEditPlugin) of the app.
     */
    @Test
    public void settingsPagesOpenOnTheModel() {
        AbstractFormView enums = newEnums();
        assertEquals("bcm_enum_manager", enums.getFormId());
        assertEquals(host.printed(), "[]", JobHost.errors(enums).toString());
        assertEquals(modelId, ((DynamicObject) enums.getModel().getValue("model")).getPkValue());

        AbstractFormView defaults = host.run("use bcm_apphome", "open bcm_memberdefaultval KEY_MODEL_ID=\"" + modelId + "\"",
                "item toolbarap bar_save");
        assertEquals(host.printed(), "[[tip] 体系或适用功能菜单为空，请检查]", defaults.getMessages().toString());

        AbstractFormView mapping = host.run("use bcm_apphome", "open bcm_bdmappinglist", "op new");
        assertEquals(host.printed(), "bcm_bdmapping", mapping.getFormId());
        assertEquals("1", mapping.getModel().getValue("reporttype"));
    }

    /**
     * A default values row given a dimension but no member: its export and its save are refused (存在没有录入的信息。), and the
     * close then asks to save.
     */
    @Test
    public void defaultValueRowWithoutAMemberIsRefusedAndTheCloseAsksToSave() {
        AbstractFormView page = host.run("open bcm_memberdefaultval KEY_MODEL_ID=\"" + modelId + "\"", "set usedinmenu bcm_adjustoffset_entry",
                "newrow entryentity", "row entryentity 0", "set dimension DataSort 0", "item toolbarap bar_export", "item toolbarap bar_save",
                "item toolbarap bar_close");
        assertEquals(host.printed(), "[[tip] 存在没有录入的信息。, [tip] 存在没有录入的信息。, [confirm YesNo CallBack_bar_close] 数据发生了变化，是否进行保存？]",
                page.getMessages().toString());
    }

    /**
     * The pickers of the part: the left-tree picker (LTreeRListPlugin) refuses an empty choice; the import comparison
     * (ComparePlugin) tells that no preview is kept; the organisation picker (SingleMemberF7EntryPlugin, with the int
     * f7Value its openers pass), the enum value and period lists (EnumValueF7Plugin, PeriodMemberList) open.
     */
    @Test
    public void pickersOfThePart() {
        String entityDim = QueryServiceHelper.queryOne("bcm_dimension", "id", new QFilter("model", "=", modelId)
                .and(new QFilter("number", "=", "Entity")).toArray()).getString("id");
        kd.bos.form.FormShowParameter picker = new kd.bos.form.FormShowParameter();
        picker.setFormId("bcm_singlemember_entity");
        picker.setCustomParam("entity", "bcm_entitymembertree");
        picker.setCustomParam("modelId", modelId.toString());
        picker.setCustomParam("dimId", Long.valueOf(entityDim));
        picker.setCustomParam("f7Value", -1);
        host.current().showForm(picker);
        AbstractFormView entity = host.run("use bcm_singlemember_entity");
        assertEquals(host.printed(), "[]", JobHost.errors(entity).toString());

        AbstractFormView tree = host.run("use bcm_apphome", "open bcm_ltreerlistf7 entity=bcm_icmembertree KEY_MODEL_ID=\"" + modelId + "\"",
                "click btnok");
        assertEquals(host.printed(), "[[tip] 请选择一行数据。]", tree.getMessages().toString());

        AbstractFormView compare = host.run("use bcm_apphome", "open bcm_dimensioncomp dimensionId=\"" + entityDim
                + "\" entityName=bcm_entitymembertree time=\"1\"");
        assertTrue(host.printed(), compare.getMessages().toString().contains("预览导入数据正在生成或已经过期"));

        AbstractFormView values = host.run("use bcm_apphome", "open bcm_enumvalue_f7 KEY_MODEL_ID=" + modelId + " enumitemKey=\"1\"");
        AbstractFormView periods = host.run("use bcm_apphome", "open bcm_periodmemberlist");
        assertEquals(host.printed(), "[][]", JobHost.errors(values).toString() + JobHost.errors(periods));
    }

    /** A data source that a model uses is kept; the reason page (DimensionUnDelReasionPlugin) lists the model. */
    @Test
    public void reasonPageListsTheModelsOfASource() {
        AbstractFormView reason = host.run("open bcm_datasourcelist", "select 0", "item toolbarap baritemdelete");
        assertEquals("bcm_dimensiontips", reason.getFormId());
        assertEquals(host.printed(), "[]", JobHost.errors(reason).toString());
        assertEquals("M001", reason.getModel().getEntryEntity("tip").get(0).getString("number"));
    }

    /**
     * The default values page's import (DimDefaultValueBatchImport on the batch import pages, its rows checked by
     * DefaultValueImportValidator) stores a dimension's default member for a menu; a row naming no dimension of the
     * model fails.
     */
    @Test
    public void defaultValuesAreImported() throws IOException {
        File sheet = JobHost.workbook(folder.newFile("defaults.xlsx"), new String[] { "x # bcm_defaultvalue_imp # bcm" }, new String[] { "" },
                new String[] { "usedinmenu", "dimensionnum", "defaultnumber" },
                new String[] { "Menu", "Dimension", "Default" },
                new String[] { "bcm_adjustoffset_entry", "DataSort", "Actual" },
                new String[] { "bcm_adjustoffset_entry", "Nothing", "Actual" });
        host.run("open bcm_memberdefaultval KEY_MODEL_ID=\"" + modelId + "\"", "item toolbarap bar_import");
        host.run("upload " + sheet, "click btnok", "print");
        assertTrue(host.printed(), host.printed().contains("control Label[failed] text=1"));
        DynamicObject stored = QueryServiceHelper.queryOne("bcm_defaultvalue", "dimension,defaultnumber,usedinmenu",
                new QFilter("model", "=", modelId).toArray());
        assertEquals(host.printed(), "DataSort Actual bcm_adjustoffset_entry", stored.getString("dimension") + " "
                + stored.getString("defaultnumber") + " " + stored.getString("usedinmenu"));
    }

    /** Root enum values imported together take an order number each, in the sheet's order. */
    @Test
    public void rootEnumValuesOfOneImportTakeAnOrderNumberEach() throws IOException {
        AbstractFormView enums = newEnums();
        host.run("click btnadd", "set number EI01", "set name Color", "set datatype \"3\"", "click bar_add");
        File sheet = JobHost.workbook(folder.newFile("enums.xlsx"), new String[] { "x # bcm_enum_new_import # bcm" }, new String[] { "" },
                new String[] { "enumitemid.number", "number", "enumvalue", "datatype" }, new String[] { "Item", "Number", "Value", "Type" },
                new String[] { "EI01", "1", "Red", "3" }, new String[] { "EI01", "2", "Green", "3" }, new String[] { "EI01", "3", "Blue", "3" });
        host.run("use " + enums.getPageId(), "node treeviewap Color", "item toolbarap importenum", "upload " + sheet, "click btnok");
        List<DynamicObject> values = QueryServiceHelper.query("bcm_enumvalue_new", "enumvalue,dseq", new QFilter("model", "=", modelId).toArray(), "dseq");
        assertEquals("[Red, Green, Blue] 3", values.stream().map(value -> value.getString("enumvalue")).toList() + " "
                + values.stream().map(value -> value.getInt("dseq")).distinct().count());
    }

    /** An enum value overridden with a new name and a parent given by name alone (no parent number) moves under that parent. */
    @Test
    public void enumValueUpdatedWithAParentNameIsMovedUnderIt() throws IOException {
        AbstractFormView enums = newEnums();
        host.run("click btnadd", "set number EI01", "set name Color", "set datatype \"3\"", "click bar_add");
        String[][] head = { { "x # bcm_enum_new_import # bcm" }, { "" }, { "enumitemid.number", "number", "enumvalue", "datatype", "parent.enumvalue" },
            { "Item", "Number", "Value", "Type", "Parent" } };
        host.run("use " + enums.getPageId(), "node treeviewap Color", "item toolbarap importenum", "upload " + JobHost.workbook(folder.newFile(), head[0], head[1],
                head[2], head[3], new String[] { "EI01", "1", "Red", "3" }, new String[] { "EI01", "2", "Green", "3" }), "click btnok", "close", "close");
        host.run("use " + enums.getPageId(), "node treeviewap Color", "item toolbarap importenum", "upload " + JobHost.workbook(folder.newFile(), head[0], head[1],
                head[2], head[3], new String[] { "EI01", "2", "Lime", "3", "Red" }), "set importtype override", "click btnok", "print");
        assertEquals(host.printed(), "Red", QueryServiceHelper.queryOne("bcm_enumvalue_new", "parent.enumvalue", new QFilter("model", "=", modelId)
                .and("number", "=", "2").toArray()).getString("parent.enumvalue"));
    }

    /**
     * The enum settings add an enum item (NewEnumItemEdit) and import its values (DimensionEnumNewImport on the batch
     * import pages, rows checked by EnumNewValueValidator); a value of another data type than its item's fails.
     */
    @Test
    public void enumValuesAreImportedIntoTheirItem() throws IOException {
        AbstractFormView enums = newEnums();
        AbstractFormView item = host.run("click btnadd", "set number EI01", "set name Color", "set datatype \"3\"", "click bar_add");
        assertEquals(host.printed(), "[]", JobHost.errors(item).toString());
        File sheet = JobHost.workbook(folder.newFile("enums.xlsx"), new String[] { "x # bcm_enum_new_import # bcm" }, new String[] { "" },
                new String[] { "enumitemid.number", "number", "enumvalue", "datatype" },
                new String[] { "Item", "Number", "Value", "Type" },
                new String[] { "EI01", "1", "Red", "3" },
                new String[] { "EI01", "3", "Green", "3" },
                new String[] { "EI01", "2", "Blue", "1" });
        host.run("use " + enums.getPageId(), "node treeviewap Color", "item toolbarap importenum", "upload " + sheet, "click btnok", "print");
        assertTrue(host.printed(), host.printed().contains("control Label[failed] text=1"));
        assertEquals(host.printed(), 2, QueryServiceHelper.query("bcm_enumvalue_new", "enumvalue",
                new QFilter("model", "=", modelId).toArray()).size());
        // the values' order numbers reach the table that the code's SQL reads
        assertEquals(Integer.valueOf(2), kd.bos.db.DB.query(kd.fi.bcm.common.BCMConstant.DBROUTE,
                "select count(*) from t_bcm_enumvalue_new where fdseq > 0", rs -> rs.next() ? rs.getInt(1) : 0));
    }

    /** An enum value deleted on the enum settings takes its item's children only; another item's child of the same long number stays. */
    @Test
    public void enumValueIsDeletedWithItsOwnItemsChildren() throws IOException {
        AbstractFormView enums = newEnums();
        for (String item : new String[] { "EI01", "EI02" }) {
            host.run("use " + enums.getPageId(), "click btnadd", "set number " + item, "set name " + item, "set datatype \"3\"", "click bar_add");
            File sheet = JobHost.workbook(folder.newFile(item + ".xlsx"), new String[] { "x # bcm_enum_new_import # bcm" }, new String[] { "" },
                    new String[] { "enumitemid.number", "number", "enumvalue", "datatype", "parent.number", "parent.enumvalue" },
                    new String[] { "Item", "Number", "Value", "Type", "Parent", "Parent value" }, new String[] { item, "1", item + "Top", "3" },
                    new String[] { item, "2", item + "Child", "3", "1", item + "Top" });
            host.run("use " + enums.getPageId(), "node treeviewap " + item, "item toolbarap importenum", "upload " + sheet, "click btnok");
        }
        host.run("use " + enums.getPageId(), "node treeviewap EI01", "row treeentryentity 0", "item toolbarap baritemdel", "confirm yes");
        List<String> left = new ArrayList<>();
        for (DynamicObject value : QueryServiceHelper.query("bcm_enumvalue_new", "enumvalue,longnumber", new QFilter("model", "=", modelId).toArray())) {
            left.add(value.getString("enumvalue") + "=" + value.getString("longnumber"));
        }
        assertEquals(host.printed(), "[EI02Top=1, EI02Child=1!2]", left.toString());
    }

    /**
     * The manager's custom properties (bcm_definedpropertyedit, DefinedPropertyList): a property added on its form
     * (DefinedPropertyEdit), then its values imported from a sheet (UserDefinedPropertyImport on the batch import pages) under the
     * property's root value (its long number under the root's, a level below it); a value whose parent is not in the property fails.
     */
    @Test
    public void customPropertyValuesAreImported() throws IOException {
        AbstractFormView properties = host.run("open bcm_dimensionmanager KEY_MODEL_ID=\"" + modelId + "\"", "node treeviewap 科目(A)",
                "item toolbarap definedproperty");
        AbstractFormView property = host.run("click btnadd", "set number P01", "set name Color", "click bar_add");
        assertTrue(host.printed(), property.isClosed());
        File sheet = JobHost.workbook(folder.newFile("values.xlsx"), new String[] { "x # bcm_dimension_userdefined # bcm" }, new String[] { "" },
                new String[] { "dimension", "userdefinedkindnumber", "parentnumber", "number", "name" },
                new String[] { "Dimension", "Property", "Parent", "Number", "Name" },
                new String[] { "Account", "P01", "P01", "V1", "Red" },
                new String[] { "Account", "P01", "ZZ", "V2", "Blue" });
        host.run("use " + properties.getPageId(), "click input", "upload " + sheet, "click btnok", "print");
        assertTrue(host.printed(), host.printed().contains("control Label[failed] text=1"));
        DynamicObject value = QueryServiceHelper.queryOne("bcm_definedpropertyvalue", "longnumber,name,level,propertyid",
                new QFilter("number", "=", "V1").toArray());
        assertEquals(host.printed(), "P01!V1 Red 1 " + QueryServiceHelper.queryOne("bcm_definedproperty", "id", new QFilter("number", "=", "P01")
                .toArray()).getString("id"), String.join(" ", value.getString("longnumber"), value.getString("name"), value.getString("level"),
                value.getString("propertyid")));
    }

    /** A value's parent must be a value of its own property, not of one whose number begins with it (V1 of P10 under P1). */
    @Test
    public void customPropertyValueUnderAnotherPropertysValueFails() throws IOException {
        AbstractFormView properties = host.run("open bcm_dimensionmanager KEY_MODEL_ID=\"" + modelId + "\"", "node treeviewap 科目(A)",
                "item toolbarap definedproperty");
        host.run("click btnadd", "set number P1", "set name Color", "click bar_add", "use " + properties.getPageId(), "click btnadd",
                "set number P10", "set name Size", "click bar_add");
        String[] keys = { "dimension", "userdefinedkindnumber", "parentnumber", "number", "name" };
        File sheet = JobHost.workbook(folder.newFile("values.xlsx"), new String[] { "x # bcm_dimension_userdefined # bcm" }, new String[] { "" }, keys, keys,
                new String[] { "Account", "P10", "P10", "V1", "Large" });
        File under = JobHost.workbook(folder.newFile("under.xlsx"), new String[] { "x # bcm_dimension_userdefined # bcm" }, new String[] { "" }, keys, keys,
                new String[] { "Account", "P1", "V1", "V2", "Red" });
        host.run("use " + properties.getPageId(), "click input", "upload " + sheet, "click btnok", "close", "use " + properties.getPageId(), "click input",
                "upload " + under, "click btnok", "print");
        assertTrue(host.printed(), host.printed().contains("control Label[failed] text=1"));
        assertEquals(host.printed(), null, QueryServiceHelper.queryOne("bcm_definedpropertyvalue", "longnumber", new QFilter("number", "=", "V2").toArray()));
    }

    /** A custom property value with no name fails alone; the value beside it is imported. */
    @Test
    public void customPropertyValueWithoutNameFailsAlone() throws IOException {
        host.run("open bcm_dimensionmanager KEY_MODEL_ID=\"" + modelId + "\"", "node treeviewap 科目(A)", "item toolbarap definedproperty",
                "click btnadd", "set number P01", "set name Color", "click bar_add");
        File sheet = JobHost.workbook(folder.newFile("values.xlsx"), new String[] { "x # bcm_dimension_userdefined # bcm" }, new String[] { "" },
                new String[] { "dimension", "userdefinedkindnumber", "parentnumber", "number", "name" },
                new String[] { "Dimension", "Property", "Parent", "Number", "Name" },
                new String[] { "Account", "P01", "P01", "V1", "Red" }, new String[] { "Account", "P01", "P01", "V3", "" });
        host.run("use bcm_definedpropertyedit", "click input", "upload " + sheet, "click btnok", "print");
        assertTrue(host.printed(), host.printed().contains("control Label[failed] text=1"));
        assertEquals(host.printed(), "Red", QueryServiceHelper.queryOne("bcm_definedpropertyvalue", "name", new QFilter("number", "=", "V1").toArray()).getString("name"));
    }

    /** A custom property value moved under another value by an override import takes its new level. */
    @Test
    public void customPropertyValueMovedByOverrideTakesItsNewLevel() throws IOException {
        host.run("open bcm_dimensionmanager KEY_MODEL_ID=\"" + modelId + "\"", "node treeviewap 科目(A)", "item toolbarap definedproperty",
                "click btnadd", "set number P01", "set name Color", "click bar_add");
        String[] keys = { "dimension", "userdefinedkindnumber", "parentnumber", "number", "name" };
        File sheet = JobHost.workbook(folder.newFile("values.xlsx"), new String[] { "x # bcm_dimension_userdefined # bcm" }, new String[] { "" }, keys, keys,
                new String[] { "Account", "P01", "P01", "V1", "Red" }, new String[] { "Account", "P01", "P01", "V2", "Blue" });
        File moved = JobHost.workbook(folder.newFile("moved.xlsx"), new String[] { "x # bcm_dimension_userdefined # bcm" }, new String[] { "" }, keys, keys,
                new String[] { "Account", "P01", "V1", "V2", "Blue" });
        host.run("use bcm_definedpropertyedit", "click input", "upload " + sheet, "click btnok", "close", "use bcm_definedpropertyedit", "click input",
                "upload " + moved, "set importtype override", "set keyfields number", "click btnok", "print");
        DynamicObject value = QueryServiceHelper.queryOne("bcm_definedpropertyvalue", "longnumber,level", new QFilter("number", "=", "V2").toArray());
        assertEquals(host.printed(), "P01!V1!V2 2", value.getString("longnumber") + " " + value.getString("level"));
    }

    /**
     * The manager's export (barexportcc) writes a dimension's members in its import template's layout (the platform's preset
     * template of bcm_accountmemberimp) to a download, the members selected in its tree; the manager opening on the exchange-rate org view refuses to export it.
     */
    @Test
    public void membersAreExportedInTheImportLayout() throws IOException {
        AbstractFormView manager = host.run("open bcm_dimensionmanager KEY_MODEL_ID=\"" + modelId + "\"", "item toolbarap barexportcc");
        assertEquals(host.printed(), "[[tip] 汇率组织视图不支持导出。]", manager.getMessages().toString());
        host.run("node treeviewap 科目(A)", "row treeentryentity 0", "item toolbarap baritemaddsub", "set number 1001", "set name Cash",
                "op save", "close", "row treeentryentity 2", "item toolbarap barexportcc");
        List<String> cells = downloadedCells(manager);
        assertTrue(cells.toString(), cells.contains("Account!1001") && cells.contains("Cash"));
    }

    /**
     * A second import template of the account import (the platform's bos_importtemplate, which no form of the project makes,
     * entered on its plain page) makes the manager's export open the choice of template (bcm_selectexporttemplate,
     * ExportTemplatePlugin), whose OK exports the ticked accounts in the layout of the template picked.
     */
    @Test
    public void exportOfTwoTemplatesPicksOne() throws IOException {
        host.run("open bcm_dimensionmanager KEY_MODEL_ID=\"" + modelId + "\"", "node treeviewap 科目(A)", "row treeentryentity 0", "item toolbarap baritemaddsub",
                "set number 1001", "set name Cash", "op save", "close", "row treeentryentity 0", "item toolbarap baritemaddsub", "set number 1002",
                "set name Bank", "op save", "close", "item toolbarap barexportcc", "close", "open bos_importtemplate", "set number bcm_accountmemberimp_IMPT_2",
                "set name Accounts2", "set templatetype IMPT", "set bizobject bcm_accountmemberimp", "op save", "close");
        AbstractFormView choice = host.run("open bcm_dimensionmanager KEY_MODEL_ID=\"" + modelId + "\"", "node treeviewap 科目(A)", "row treeentryentity 0 expand",
                "row treeentryentity 2 3", "item toolbarap barexportcc");
        assertEquals(host.printed(), "bcm_selectexporttemplate", choice.getFormId());
        host.run("select 1", "click btnok");
        List<String> cells = downloadedCells(choice);
        assertTrue(cells.toString(), cells.contains("Account!1001") && cells.contains("Account!1002") && cells.contains("Bank"));
    }

    /**
     * The accounts exported (barexportcc, in the layout of the account import's template: BcmBatchImportSheetHandler reads it)
     * are imported on another model's manager (barimportcc) with their values: the rate types 4 and UserdefinedRate1 (a rate
     * account added under ExchangeRate on each model), a liability's entry rate 2. The same sheet on the currency import, of
     * another entity's template, is refused as a whole and shown as failed.
     */
    @Test
    public void exportedAccountsAreImportedIntoAnotherModel() throws IOException {
        File sheet = folder.newFile("accounts.xlsx");
        host.run("open bcm_dimensionmanager KEY_MODEL_ID=\"" + modelId + "\"", "node treeviewap 科目(A)", "row treeentryentity 1", "item toolbarap baritemaddsub",
                "op save", "close", "row treeentryentity 0", "item toolbarap baritemaddsub", "set number 1133", "set name Custom", "set accounttype \"1\"",
                "set exchange \"4\"", "op save", "close", "row treeentryentity 0", "item toolbarap baritemaddsub", "set number 1136", "set name OwnRate",
                "set accounttype \"2\"", "set exchange \"UserdefinedRate1\"", "set entryrate \"2\"", "op save", "close", "row treeentryentity 2 3",
                "item toolbarap barexportcc", "download " + sheet, "close", "open bcm_modellist", "item toolbarap tblnew", "set shownumber M002",
                "set number M002", "set name Group2", "op save", "close", "close");
        Object other = QueryServiceHelper.queryOne("bcm_model", "id", new QFilter("shownumber", "=", "M002").toArray()).get("id");
        host.run("open bcm_dimensionmanager KEY_MODEL_ID=\"" + other + "\"", "node treeviewap 科目(A)", "row treeentryentity 1", "item toolbarap baritemaddsub",
                "op save", "close", "row treeentryentity 0", "item toolbarap barimportcc", "upload " + sheet, "click btnok", "print");
        assertTrue(host.printed(), host.printed().contains("control Label[successall] text=2"));
        List<String> accounts = new ArrayList<>();
        for (Object model : new Object[] { modelId, other }) {
            accounts.add(QueryServiceHelper.query("bcm_accountmembertree", "number,name,accounttype,drcrdirect,exchange,entryrate", new QFilter("model", "=", model)
                    .and("number", "in", new String[] { "1133", "1136" }).toArray(), "number").toString());
        }
        assertEquals(host.printed(), "[bcm_accountmembertree[1133, Custom, 1, 1, 4, 1], "
                + "bcm_accountmembertree[1136, OwnRate, 2, 2, UserdefinedRate1, 2]]", accounts.get(1));
        assertEquals(accounts.get(0), accounts.get(1));
        host.run("close", "close", "node treeviewap 币种(C)", "row treeentryentity 0", "item toolbarap barimportcc", "upload " + sheet, "click btnok", "print");
        assertTrue(host.printed(), host.printed().contains("control Label[failed] text=1"));
    }

    /**
     * A sheet of another import's template (a user's file) on the currency import is refused as a whole: one failed row on the
     * page and in the run's stored import log (bos_importlog), whose row 0 holds the refusal's words. The server log holds the
     * reading back where it logs the refusal until the import has ended (at most 5 s), so a file marked read before its failure
     * is counted would be written as 0 of 0.
     */
    @Test
    public void aSheetRefusedAsAWholeCountsOneFailedRowWithItsReason() throws IOException {
        File sheet = JobHost.workbook(folder.newFile("accounts.xlsx"), new String[] { "Accounts # bcm_accountmemberimp # cm" }, new String[] { "" },
                new String[] { "number" }, new String[] { "Number" }, new String[] { "1001" });
        java.io.PrintStream err = System.err;
        System.setErr(new java.io.PrintStream(err, true) {
            private boolean ended;

            @Override
            public synchronized void println(String line) {
                super.println(line);
                ended |= line.contains("BatchImportPlugin--end");
                notifyAll();
                long until = System.currentTimeMillis() + 5000;
                while (line.contains("ERROR") && line.contains("数据模板与单据不匹配") && !ended && System.currentTimeMillis() < until) {
                    try {
                        wait(Math.max(1, until - System.currentTimeMillis()));
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        return;
                    }
                }
            }
        });
        try {
            host.run("open bcm_dimensionmanager KEY_MODEL_ID=\"" + modelId + "\"", "node treeviewap 币种(C)", "row treeentryentity 0", "item toolbarap barimportcc",
                    "upload " + sheet, "click btnok", "print");
        } finally {
            System.setErr(err);
        }
        assertTrue(host.printed(), host.printed().contains("control Label[failed] text=1"));
        DynamicObject log = QueryServiceHelper.queryOne("bos_importlog", "total,failed,data", new QFilter("name", "=", "币种").toArray());
        assertEquals(log.toString(), "1 1", log.getInt("total") + " " + log.getInt("failed"));
        assertTrue(log.getString("data"), log.getString("data").contains("{0:[{\"message\":\"数据模板与单据不匹配，引入失败，数据：“Accounts # bcm_accountmemberimp # cm”。\"}]}"));
    }

    /**
     * The organisations exported from the manager (barexportcc, in the layout of the organisation import's template) are imported
     * on another model's manager with their values: the check boxes, which the sheet gives as true or false, read as such
     * (isinnerorg, isindependentorg, isouterorg, isclearorg), the view, the parent and the currency; the dimension's own roots are
     * refused (组织视图编码为空。). The other model holds the change type its business records name.
     */
    @Test
    public void exportedOrganisationsAreImportedIntoAnotherModel() throws IOException {
        File sheet = folder.newFile("orgs.xlsx");
        Object other = otherModelAndViewsVX();
        host.run("open bcm_dimensionmanager KEY_MODEL_ID=\"" + modelId + "\"", "node treeviewap 组织(E)", "node cslschemetree VX", "item toolbarap baritemaddsub",
                "set number X70", "set name Top", "f7 currency 1", "item toolbarap bar_save", "close", "row treeentryentity 0", "item toolbarap baritemaddsub", "set number X71",
                "set name Left", "f7 currency 1", "set isclearorg true", "item toolbarap bar_save", "close", "row treeentryentity 0 expand", "row treeentryentity 0 1",
                "item toolbarap barexportcc", "download " + sheet, "close");
        initNewlyAddedType(other);
        host.run("open bcm_dimensionmanager KEY_MODEL_ID=\"" + other + "\"", "node treeviewap 组织(E)",
                "node cslschemetree VX", "item toolbarap barimportcc", "upload " + sheet, "click btnok", "print");
        assertTrue(host.printed(), host.printed().contains("control Label[success] text=2"));
        List<String> orgs = new ArrayList<>();
        for (Object model : new Object[] { modelId, other }) {
            orgs.add(QueryServiceHelper.query("bcm_entitymembertree", "number,name,parent.number,cslscheme.number,currency.number,isinnerorg,isindependentorg,isclearorg",
                    new QFilter("model", "=", model).and("number", "in", new String[] { "X70", "X71" }).toArray(), "number").toString());
        }
        assertTrue(orgs.get(1), orgs.get(1).contains("[X71, Left, X70, VX, CNY, false, false, true]"));
        assertEquals(orgs.get(0), orgs.get(1));
    }

    /**
     * Organisations with a short name and a description, made on the manager's member page and exported, come back with them on
     * another model (the import's sheet declares them multi-language texts, as OrgNullFieldValidator reads them); a short name
     * over 50 characters is refused (简称长度不得超过50。). The change type import reads its merge flag as a check box
     * (DataFromValidator): its sheet is typed here, as the manager's export gives none of a new change type.
     */
    @Test
    public void organisationsComeBackWithShortNamesAndDescriptions() throws IOException {
        File sheet = folder.newFile("orgs.xlsx");
        Object other = otherModelAndViewsVX();
        host.run("open bcm_dimensionmanager KEY_MODEL_ID=\"" + modelId + "\"", "node treeviewap 组织(E)", "node cslschemetree VX", "item toolbarap baritemaddsub",
                "set number X73", "set name Hrn", "set simplename Hrn40", "set description \"North office\"", "f7 currency 1", "item toolbarap bar_save", "close",
                "row treeentryentity 0", "item toolbarap baritemaddsub", "set number X75", "set name Wst", "set simplename \"West office of the group, its short name typed far too long\"",
                "f7 currency 1", "item toolbarap bar_save", "close", "row treeentryentity 0 expand", "row treeentryentity 0 1", "item toolbarap barexportcc",
                "download " + sheet, "close");
        initNewlyAddedType(other);
        host.run("open bcm_dimensionmanager KEY_MODEL_ID=\"" + other + "\"", "node treeviewap 组织(E)", "node cslschemetree VX", "item toolbarap barimportcc",
                "upload " + sheet, "click btnok", "print");
        assertTrue(host.printed(), host.printed().contains("control Label[success] text=1"));
        assertEquals("[bcm_entitymembertree[X73, Hrn40, North office]]", QueryServiceHelper.query("bcm_entitymembertree",
                "number,simplename,description", new QFilter("model", "=", other).and("number", "like", "X7%").toArray()).toString());
        assertTrue(QueryServiceHelper.queryOne("bos_importlog", "data", new QFilter("name", "=", "组织").toArray()).getString("data").contains("简称长度不得超过50。"));

        File types = sheet(new String[] { "x # bcm_changetypememberimp # cm" }, new String[] { "" },
                new String[] { "dimension.number", "parent.number", "number", "name", "storagetype", "datafrom", "ismerge" }, new String[] { "D", "P", "N", "M", "S", "F", "I" },
                new String[] { "ChangeType", "CPChanges", "CT07", "Seven", "2", "0", "true" });
        host.run("close", "close", "close", "open bcm_dimensionmanager KEY_MODEL_ID=\"" + modelId + "\"", "node treeviewap 变动类型(CT)", "row treeentryentity 0",
                "item toolbarap barimportcc", "upload " + types, "click btnok");
        assertEquals(host.printed(), "[bcm_changetypemembertree[CT07, true]]", QueryServiceHelper.query("bcm_changetypemembertree", "number,ismerge",
                new QFilter("model", "=", modelId).and("number", "=", "CT07").toArray()).toString());
    }

    /**
     * The manager's organisation sheet imports over the organisations it came from (override, key field number): its rows carry
     * their change records as the texts the import reads (the name records it asks of a row matching an organisation), so a
     * description changed since the export is set back.
     */
    @Test
    public void exportedOrganisationsAreImportedOverThemWithOverride() throws IOException {
        File sheet = folder.newFile("orgs.xlsx");
        host.run("open bcm_cslscheme model=" + modelId + " isScheme=true", "set number VX", "set name VX", "set islegalorgview true", "op save", "close");
        initNewlyAddedType(modelId);
        host.run("open bcm_dimensionmanager KEY_MODEL_ID=\"" + modelId + "\"", "node treeviewap 组织(E)", "node cslschemetree VX", "item toolbarap baritemaddsub",
                "set number X74", "set name Egt", "set simplename Egt41", "set description \"East office\"", "f7 currency 1", "item toolbarap bar_save", "close",
                "row treeentryentity 0", "item toolbarap barexportcc", "download " + sheet, "link number 0 treeentryentity", "set description Moved", "op save", "close",
                "item toolbarap barimportcc", "upload " + sheet, "set importtype override", "set keyfields number", "click btnok", "print");
        assertTrue(host.printed(), host.printed().contains("control Label[success] text=1"));
        DynamicObject org = QueryServiceHelper.queryOne("bcm_entitymembertree", "description,namechangerds.namerds,namechangerds.simplenamerds",
                new QFilter("model", "=", modelId).and("number", "=", "X74").toArray());
        assertEquals("East office Egt Egt41", org.getString("description") + " " + org.getString("namechangerds.namerds") + " "
                + org.getString("namechangerds.simplenamerds"));
    }

    /** A model M002 made on the model list, and a legal view VX on this model and on M002; gives M002's id. */
    private Object otherModelAndViewsVX() {
        host.run("open bcm_modellist", "item toolbarap tblnew", "set shownumber M002", "set number M002", "set name Group2", "op save", "close", "close");
        Object other = QueryServiceHelper.queryOne("bcm_model", "id", new QFilter("shownumber", "=", "M002").toArray()).get("id");
        for (Object model : new Object[] { modelId, other }) {
            host.run("use bcm_apphome", "open bcm_cslscheme model=" + model + " isScheme=true", "set number VX", "set name VX", "set islegalorgview true", "op save",
                    "close", "use bcm_apphome");
        }
        return other;
    }

    /** The change type initNewlyAdded made and enabled on the model's change type list, as the organisations' business records name it. */
    private void initNewlyAddedType(Object model) {
        host.run("use bcm_apphome", "open bcm_invchangetypelist model=\"" + model + "\"", "item toolbarap tblnew new", "set number initNewlyAdded", "set name 期初新增",
                "item tbmain bar_save save", "close", "close", "open bcm_invchangetypelist model=\"" + model + "\"", "select 0", "op enable", "close");
    }

    private static List<String> downloadedCells(AbstractFormView page) throws IOException {
        String download = null;
        for (String action : ((kd.bos.mvc.form.ClientViewProxy) page.getService(kd.bos.form.IClientViewProxy.class)).getActions()) {
            download = action.startsWith("download: ") ? action.substring(10) : download;
        }
        assertTrue(String.valueOf(download), download != null);
        List<String> cells = new ArrayList<>();
        try (java.io.InputStream in = kd.bos.cache.CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(download);
                org.apache.poi.ss.usermodel.Workbook book = org.apache.poi.ss.usermodel.WorkbookFactory.create(in)) {
            for (org.apache.poi.ss.usermodel.Row row : book.getSheetAt(0)) {
                for (org.apache.poi.ss.usermodel.Cell cell : row) {
                    cells.add(cell.toString());
                }
            }
        }
        return cells;
    }

    /**
     * In the manager opened with isstate 1, a DataType member (DT01, imported) takes a sibling on the user-defined member
     * form (UserDefinedMemberEdit): a member not numbered (isseq), saved under DataType and listed.
     */
    @Test
    public void dataTypeSiblingIsSavedOnTheMemberForm() throws IOException {
        File sheet = sheet(new String[] { "x # bcm_userdefinedmemberimp # bcm" }, new String[] { "" },
                new String[] { "dimension.number", "parent.number", "number", "name", "storagetype", "exchange", "entryrate" }, new String[] { "D", "P", "N", "M", "S" },
                new String[] { "DataType", "DataType", "DT01", "Amount", "2" });
        AbstractFormView manager = host.run("open bcm_dimensionmanager KEY_MODEL_ID=\"" + modelId + "\" isstate=\"1\"", "node treeviewap 数据类型(DT)",
                "row treeentryentity 0", "item toolbarap barimportcc", "upload " + sheet, "click btnok", "close", "close", "node treeviewap 数据类型(DT)");
        AbstractFormView edit = host.run("row treeentryentity 1", "item toolbarap baritemaddlevel", "set number DT02", "set name Amount2", "op save");
        assertEquals("bcm_userdefinedmembertree", edit.getFormId());
        assertEquals(host.printed(), "[]", JobHost.errors(edit).toString());
        host.run("close", "node treeviewap 数据类型(DT)");
        assertEquals("[DataType, DataType!DT01, DataType!DT02]", longNumbers(manager).toString());
        DynamicObject saved = QueryServiceHelper.queryOne("bcm_userdefinedmembertree", "name, parent.number, isseq",
                new QFilter[] { new QFilter("model", "=", modelId), new QFilter("number", "=", "DT02") });
        assertEquals("Amount2 DataType false", saved.getString("name") + " " + saved.getString("parent.number") + " " + saved.getBoolean("isseq"));
    }

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** A workbook of one sheet with the rows given. */
    private File sheet(String[]... rows) throws IOException {
        return JobHost.workbook(folder.newFile("members.xlsx"), rows);
    }

    private static List<String> longNumbers(AbstractFormView manager) {
        List<String> rows = new ArrayList<>();
        for (DynamicObject row : manager.getModel().getEntryEntity("treeentryentity")) {
            rows.add(row.getString("longnumber"));
        }
        return rows;
    }

    /**
     * A new model's Account root, opened from the manager, holds an account type its page lists (非财务类 9, the type a member
     * added under the root gets), and the rate accounts under ExchangeRate the type 汇率类 8.
     */
    @Test
    public void accountRootHoldsATypeItsPageLists() {
        AbstractFormView root = host.run("open bcm_dimensionmanager KEY_MODEL_ID=\"" + modelId + "\"", "node treeviewap 科目(A)",
                "link number 0 treeentryentity");
        List<String> listed = new ArrayList<>();
        for (kd.bos.form.field.ComboItem item : ((kd.bos.form.field.ComboEdit) root.getControl("accounttype")).shownItems()) {
            listed.add(item.getValue());
        }
        assertEquals(listed.toString(), "Account 9", root.getModel().getValue("number") + " " + root.getModel().getValue("accounttype"));
        assertTrue(listed.toString(), listed.contains("9"));
        assertEquals(host.printed(), 7, QueryServiceHelper.query("bcm_accountmembertree", "id", new QFilter("model", "=", modelId)
                .and("accounttype", "=", "8").and("longnumber", "like", "Account!ExchangeRate%").toArray()).size());
    }
}
