package kd.fi.bcm.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.AbstractFormView;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.serviceHelper.AppCacheServiceHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;

/** Models: editing a stored model from its view (ModelDetailsViewEditPlugin -> ModelEdit), the OLAP operation logs of the model list,
 *  the OLAP data import (HBLDataImportPlugin), copy and clear (ModelOlapOperationPlugin, its task ModelOlapOperationTask). */
public class ModelConfigJobTest {
    private final InvestJobTest invest = new InvestJobTest();
    private final JobHost host = invest.host;
    @org.junit.Rule
    public final org.junit.rules.TemporaryFolder folder = new org.junit.rules.TemporaryFolder();

    @After
    public void restore() {
        host.restore();
    }

    /**
     * The model's view opens its form; the edit button saves the new name and description and the view shows the name. The
     * name emptied is refused as the platform refuses a base data's empty name (the button's operation is validated as a save).
     */
    @Test
    public void editingAStoredModelSavesItAndTheViewShowsIt() {
        long modelId = host.newModel();
        AbstractFormView edit = host.run("open bcm_modelview KEY_MODEL_ID=" + modelId, "click model", "set name \"\"", "click btn_edit");
        assertTrue(host.printed(), edit.getMessages().contains("[error] 名称 不能为空"));
        assertEquals("Group", BusinessDataServiceHelper.loadSingle(modelId, "bcm_model").getString("name"));
        host.run("set name Group2", "set description Main",
                "click btn_edit", "use bcm_modelview", "print");
        assertTrue(host.printed(), host.printed().contains("Label[mnumber] text=M001 Group2"));
        assertEquals("Main", BusinessDataServiceHelper.loadSingle(modelId, "bcm_model").getString("description"));
    }

    /** The model list's log buttons open the data operation log and the OLAP operation log on the selected model (none selected is refused); its clear page lists the clear schemes. */
    @Test
    public void olapLogsOpenOnTheSelectedModel() {
        long modelId = host.newModel();
        AbstractFormView list = host.run("open bcm_modelpermlist", "item toolbarap btn_olapopelog");
        assertTrue(list.getMessages().toString(), list.getMessages().contains("[tip] 请选中一行再进行操作。"));
        AbstractFormView log = host.run("select 0", "item toolbarap btn_olapopelog");
        assertEquals("bcm_olapdata_list", log.getFormId());
        assertEquals("[]", JobHost.errors(log).toString());
        assertEquals(modelId, ((Number) log.getFormShowParameter().getCustomParam("model")).longValue());
        AbstractFormView records = host.run("use bcm_modelpermlist", "item toolbarap btn_log");
        assertEquals("bcm_modelolap_recordpage", records.getFormId());
        assertEquals("[]", JobHost.errors(records).toString());
        // the clear page's scheme button opens the saved clear schemes of the model
        AbstractFormView schemes = host.run("use bcm_modelpermlist", "item toolbarap btn_clear", "click btn_change");
        assertEquals("bcm_modelolap_temp", schemes.getFormId());
        assertEquals("[]", JobHost.errors(schemes).toString());
        // a dimension's clear field opens the member picker on that dimension of the model
        AbstractFormView picker = host.run("close", "click clear_account");
        assertEquals("bcm_mulmemberf7base_tem", picker.getFormId());
        assertEquals("[]", JobHost.errors(picker).toString());
        assertEquals("Account", picker.getPageCache().get("mnumber"));
    }

    /** The my-task card's done count opens the task list in the app's menu tab on its status, its pending count the task execution page. */
    @Test
    public void taskCardCountOpensTheMenuPageOfTheTaskList() {
        host.newModel();
        AbstractFormView list = host.run("open bcm_card_mytask", "click donenum");
        assertEquals("bcm_mytask", list.getFormId());
        assertEquals("[]", JobHost.errors(list).toString());
        assertTrue(list.getPageId(), list.getPageId().startsWith("mytask"));
        assertEquals(Boolean.TRUE, list.getModel().getValue("finish"));
        // the pending count opens the task execution page on the user's task tree
        AbstractFormView execute = host.run("use bcm_card_mytask", "click pendingnum", "print");
        assertEquals("bcm_executetask", execute.getFormId());
        assertEquals("[]", JobHost.errors(execute).toString());
        assertTrue(host.printed(), host.printed().contains("control Label[label_tips] text=(0个任务/0张报表)"));
    }

    /** An earlier start year set on the stored model adds the fiscal years before the old first one; a later one is refused. */
    @Test
    public void anEarlierStartYearAddsItsFiscalYears() {
        long modelId = host.newModel();
        AbstractFormView form = host.run("open bcm_modelview KEY_MODEL_ID=" + modelId, "click model");
        int first = Integer.parseInt((String) form.getModel().getValue("startfy"));
        host.run("set startfy \"" + (first + 1) + "\"");
        assertTrue(form.getMessages().toString(), form.getMessages().contains("[tip] 不允许选择比原本大的财年。"));
        host.run("set startfy \"" + (first - 2) + "\"", "click btn_edit");
        assertTrue(form.getMessages().toString(), form.getMessages().contains("[success] 保存成功。"));
        int year = 1996 + first;
        QFilter years = new QFilter("model", "=", modelId).and("number", "in", new String[] { "FY" + (year - 2), "FY" + (year - 1) });
        assertEquals(2, QueryServiceHelper.query("bcm_fymembertree", "id", years.toArray()).size());
        assertEquals(String.valueOf(first - 2), BusinessDataServiceHelper.loadSingle(modelId, "bcm_model").getString("startfy"));
    }

    /** The model list's import (bcm_dataimport) writes a text file's cells to the cube, refused whole for a member the model lacks; its
     *  copy copies the cells of the source members picked in the member picker (Account 6001 to 6401 on the account tree) once the
     *  target period is open (refused before, periods managed: CM012); its clear clears the cells of the picked members (refused with none picked). */
    @Test
    public void olapCopyAndClearWorkOnTheImportedCellsOfThePickedMembers() throws java.io.IOException {
        long modelId = InnerTradeJobTest.newModelWithMonths(host);
        InnerTradeJobTest.legalOrg(host, modelId);
        for (String account : new String[] { "6001", "6401" }) {
            host.run("node treeviewap 科目(A)", "row treeentryentity 0", "item toolbarap baritemaddsub", "set number " + account, "set name A" + account, "op save", "close");
        }
        String row = ";M_M01;FY2026;MRpt;EC;IRpt;EntityInput;ICNone;ChangeType;Actual;MultiGAAP;DataType;";
        AbstractFormView tips = importCells("E01;6001" + row + "100\nE01;9999" + row + "5");
        assertEquals("成员“9999”不存在。", tips.getModel().getEntryEntity("listresults").get(0).getString("error"));
        importCells("E01;6001" + row + "100\nE01;6401" + row + "40");
        host.run("close");
        invest.periodsManaged(modelId);
        AbstractFormView copy = host.run("use bcm_modelpermlist", "item toolbarap btn_copy");
        String[][] picks = { { "account", "bcm_accountmembertree", "6001", "6401" }, { "entity", "bcm_entitymembertree", "E01", "E01" },
                { "scenario", "bcm_scenemembertree", "MRpt", "MRpt" }, { "year", "bcm_fymembertree", "FY2026", "FY2026" }, { "period", "bcm_periodmembertree", "M_M01", "M_M01" } };
        for (String[] pick : picks) {
            pick("from_" + pick[0], memberId(pick[1], modelId, pick[2]));
            pick("to_" + pick[0], memberId(pick[1], modelId, pick[3]));
        }
        host.run("click btn_copy");
        assertTrue(copy.getMessages().toString(), copy.getMessages().contains("[tip] 维度组合校验失败，具体请查看体系变动记录"));
        invest.openPeriod(modelId, "M_M01", "E01");
        host.run("use bcm_model_olap", "click btn_copy");
        SelectCommandInfo select = new SelectCommandInfo();
        select.addDims(new String[] { "Entity", "Currency", "Account" });
        select.addMeasures("FMONEY");
        assertEquals(host.printed(), "{E01|CNY|6001=100, E01|CNY|6401=100}", new java.util.TreeMap<>(OlapServiceHelper.queryData(select, "M001")).toString());

        AbstractFormView clear = host.run("close", "use bcm_modelpermlist", "item toolbarap btn_clear", "click btn_clear");
        assertEquals("[[error] ModelOlapOperationPlugin: KDBizException: 方案不能为空。]", JobHost.errors(clear).toString());
        pick("clear_account", memberId("bcm_accountmembertree", modelId, "6001"));
        host.run("click btn_clear", "confirm yes");
        assertEquals(host.printed(), "{E01|CNY|6401=100}", OlapServiceHelper.queryData(select, "M001").toString());
        // the model list's OLAP operation log lists the refused copy and the copy (run model 0) and the clear (1)
        AbstractFormView log = host.run("close", "use bcm_modelpermlist", "select 0", "item toolbarap btn_log");
        List<Object> runModels = new java.util.ArrayList<>();
        ((kd.bos.list.BillList) log.getControl("billlistap")).getCurrentListAllRowCollection().forEach(r -> runModels.add(r.get("runmodel")));
        assertEquals(host.printed(), "[0, 0, 1]", runModels.toString());
    }

    /** The OLAP operation log of a model lists that model's records only: a clear run on M001 is not listed on M002's log. */
    @Test
    public void olapLogListsTheRecordsOfItsModelOnly() {
        long modelId = host.newModel();
        host.run("open bcm_modellist", "item toolbarap tblnew", "set shownumber M002", "set number M002", "set name Second", "op save", "close", "close",
                "open bcm_modelpermlist", "select 0", "item toolbarap btn_clear");
        pick("clear_account", memberId("bcm_accountmembertree", modelId, "Account"));
        host.run("click btn_clear", "confirm yes");
        AbstractFormView log = host.run("close", "use bcm_modelpermlist", "unselect 0", "select 1", "item toolbarap btn_log");
        assertEquals(host.printed(), 0, ((kd.bos.list.BillList) log.getControl("billlistap")).getCurrentListAllRowCollection().size());
        log = host.run("close", "use bcm_modelpermlist", "unselect 1", "select 0", "item toolbarap btn_log");
        assertEquals(host.printed(), 1, ((kd.bos.list.BillList) log.getControl("billlistap")).getCurrentListAllRowCollection().size());
    }

    /** The financial card's set-values page (report_dashboard_setvalue, its btn_setvalues) is refused with the model cleared; the rates saved show again when it reopens. */
    @Test
    public void financialCardKeepsItsStandardRates() {
        long modelId = host.newModel();
        AbstractFormView card = host.run("use bcm_apphome", "open bcm_card_financial", "set model null", "click btn_setvalues");
        assertTrue(card.getMessages().toString(), card.getMessages().contains("[error] CardFinancial: KDBizException: 请先选择体系。"));
        try {
            host.run("set model " + modelId, "click btn_setvalues", "set tbxzcfzbl 60", "set tbxldbl 1.5", "set tbxcqbl 0.8", "set tbxxsmll 30",
                    "set tbxxsjll 10", "click btnok");
            AbstractFormView again = host.run("use bcm_card_financial", "click btn_setvalues");
            assertEquals(host.printed(), "report_dashboard_setvalue", again.getFormId());
            assertEquals(60d, ((Number) again.getModel().getValue("tbxzcfzbl")).doubleValue(), 0);
        } finally {
            AppCacheServiceHelper.remove("DASHBOARD_FORMLUA_VALUES_CACHE_NAME");
        }
    }

    /** The financial card's add (btn_add) opens the dimension choice (bcm_dimensionselect), whose OK is refused while a dimension is empty;
     *  account 6001 chosen with the data type Actual (imported) shows its imported amount on the card, and the card's edit of it in
     *  thousands replaces the saved choice. */
    @Test
    public void financialCardShowsTheAmountOfTheChosenDimensions() throws java.io.IOException {
        long modelId = InnerTradeJobTest.newModelWithMonths(host);
        InnerTradeJobTest.legalOrg(host, modelId);
        host.run("node treeviewap 科目(A)", "row treeentryentity 0", "item toolbarap baritemaddsub", "set number 6001", "set name A6001", "op save", "close");
        DataTypeImportJobTest.importDataTypes(host, modelId, "Actual");
        importCells("E01;6001;M_M01;FY2026;Scenario;EC;IRpt;EntityInput;ICNone;ChangeType;Actual;MultiGAAP;Actual;100");
        AbstractFormView card = host.run("use bcm_apphome", "open bcm_card_financial", "set model " + modelId,
                "f7 entity " + memberId("bcm_entitymembertree", modelId, "E01"), "f7 year " + memberId("bcm_fymembertree", modelId, "FY2026"),
                "f7 period " + memberId("bcm_periodmembertree", modelId, "M_M01"), "f7 currency " + memberId("bcm_currencymembertree", modelId, "EC"));
        AbstractFormView choice = host.run("click btn_add", "click buttonok");
        assertEquals(host.printed(), "bcm_dimensionselect", choice.getFormId());
        assertTrue(host.printed(), choice.getMessages().contains("[tip] 必录项不能为空。"));
        String[][] picks = { { "scenario", "bcm_scenemembertree", "Scenario" }, { "changetype", "bcm_changetypemembertree", "ChangeType" },
                { "datasort", "bcm_datasortmembertree", "Actual" }, { "multigaap", "bcm_rulemembertree", "MultiGAAP" },
                { "datatype", "bcm_userdefinedmembertree", "Actual" }, { "account", "bcm_accountmembertree", "6001" } };
        for (String[] pick : picks) {
            host.run("f7 " + pick[0] + " " + memberId(pick[1], modelId, pick[2]));
        }
        host.run("click buttonok");
        assertEquals(host.printed(), "100.00", card.getModel().getValue("value", 0));
        host.run("use bcm_card_financial", "row menuentry_fi 0", "click btn_edit", "set unit 2", "click buttonok");
        assertEquals(host.printed(), "0.10 (千元)", card.getModel().getValue("value", 0) + " " + card.getModel().getValue("unit", 0));
    }

    /** An amount of three decimals (1234.567) chosen on the dimension choice goes back to the card rounded to two (1,234.57). */
    @Test
    public void financialCardShowsAnAmountOfThreeDecimalsRounded() throws java.io.IOException {
        long modelId = InnerTradeJobTest.newModelWithMonths(host);
        InnerTradeJobTest.legalOrg(host, modelId);
        host.run("node treeviewap 科目(A)", "row treeentryentity 0", "item toolbarap baritemaddsub", "set number 6001", "set name A6001", "op save", "close");
        DataTypeImportJobTest.importDataTypes(host, modelId, "Actual");
        importCells("E01;6001;M_M01;FY2026;Scenario;EC;IRpt;EntityInput;ICNone;ChangeType;Actual;MultiGAAP;Actual;1234.567");
        AbstractFormView card = host.run("use bcm_apphome", "open bcm_card_financial", "set model " + modelId,
                "f7 entity " + memberId("bcm_entitymembertree", modelId, "E01"), "f7 year " + memberId("bcm_fymembertree", modelId, "FY2026"),
                "f7 period " + memberId("bcm_periodmembertree", modelId, "M_M01"), "f7 currency " + memberId("bcm_currencymembertree", modelId, "EC"));
        host.run("click btn_add");
        String[][] picks = { { "scenario", "bcm_scenemembertree", "Scenario" }, { "changetype", "bcm_changetypemembertree", "ChangeType" },
                { "datasort", "bcm_datasortmembertree", "Actual" }, { "multigaap", "bcm_rulemembertree", "MultiGAAP" },
                { "datatype", "bcm_userdefinedmembertree", "Actual" }, { "account", "bcm_accountmembertree", "6001" } };
        for (String[] pick : picks) {
            host.run("f7 " + pick[0] + " " + memberId(pick[1], modelId, pick[2]));
        }
        host.run("click buttonok");
        assertEquals(host.printed(), "1 1,234.57", card.getModel().getEntryRowCount("menuentry_fi") + " " + card.getModel().getValue("value", 0));
    }

    /** A clear of a scenario's period not open for data (periods managed) is refused on the check page (bcm_olapclear_check), which names the period. */
    @Test
    public void olapClearOfAPeriodNotOpenShowsTheCheckPage() {
        long modelId = InnerTradeJobTest.newModelWithMonths(host);
        InnerTradeJobTest.legalOrg(host, modelId);
        host.run("node treeviewap 情景(S)", "row treeentryentity 0", "item toolbarap baritemaddsub", "set number ACT", "set name Actual",
                "f7 sceneperiod " + memberId("bcm_periodmembertree", modelId, "M_M01"), "op save", "close");
        invest.periodsManaged(modelId);
        host.run("open bcm_modelpermlist", "select 0", "item toolbarap btn_clear");
        String[][] picks = { { "entity", "bcm_entitymembertree", "E01" }, { "scenario", "bcm_scenemembertree", "ACT" }, { "year", "bcm_fymembertree", "FY2026" },
                { "period", "bcm_periodmembertree", "M_M01" } };
        for (String[] pick : picks) {
            pick("clear_" + pick[0], memberId(pick[1], modelId, pick[2]));
        }
        AbstractFormView check = host.run("click btn_clear", "confirm yes");
        assertEquals(host.printed(), "bcm_olapclear_check", check.getFormId());
        assertTrue(String.valueOf(check.getModel().getValue("largetextfield")),
                String.valueOf(check.getModel().getValue("largetextfield")).contains("组织：E01,情景：ACT,财年：FY2026,期间：M_M01"));
    }

    /**
     * The task context card (bcm_card_taskcontextf7, TaskContextF7Plugin; a card of the app home's layout): the period cleared
     * clears the organisation; the context picked is saved, and the card opened again shows it, as does the base task card
     * bcm_card_taskchart, whose own chart stays empty. A setting kept per organisation (bcm_configsetting_exceptorg, opened as
     * the settings list would) refuses deleting with no row and lists the organisation picked. The org view upgrade page
     * (bcm_updateorgview, on the model as UpgradeServiceHelper opens it) closes on OK.
     */
    @Test
    public void taskContextCardKeepsTheContextPicked() {
        long modelId = InnerTradeJobTest.newModelWithMonths(host);
        InnerTradeJobTest.legalOrg(host, modelId);
        host.run("node treeviewap 情景(S)", "row treeentryentity 0", "item toolbarap baritemaddsub", "set number ACT", "set name Actual",
                "op save", "close", "close");
        String[][] picks = { { "scenario", "bcm_scenemembertree", "ACT" }, { "year", "bcm_fymembertree", "FY2026" },
                { "period", "bcm_periodmembertree", "M_M01" }, { "entity", "bcm_entitymembertree", "E01" } };
        AbstractFormView card = host.run("use bcm_apphome", "open bcm_card_taskcontextf7", "set model " + modelId);
        for (String[] pick : picks) {
            host.run("set " + pick[0] + " " + memberId(pick[1], modelId, pick[2]));
        }
        host.run("set period null");
        assertEquals(host.printed(), "bcm_card_taskcontextf7 null", card.getFormId() + " " + card.getModel().getValue("entity"));
        host.run("set period " + memberId("bcm_periodmembertree", modelId, "M_M01"), "set entity " + memberId("bcm_entitymembertree", modelId, "E01"),
                "close");
        card = host.run("use bcm_apphome", "open bcm_card_taskcontextf7");
        List<String> context = new ArrayList<>();
        for (String[] pick : picks) {
            context.add(((DynamicObject) card.getModel().getValue(pick[0])).getString("number"));
        }
        assertEquals(host.printed(), "[ACT, FY2026, M_M01, E01]", context.toString());
        card = host.run("use bcm_apphome", "open bcm_card_taskchart");
        assertEquals("bcm_card_taskchart E01 drawn=0", card.getFormId() + " " + ((DynamicObject) card.getModel().getValue("entity")).getString("number")
                + (card.getControl("piechartap").toString().contains("drawn=0") ? " drawn=0" : ""));
        AbstractFormView except = host.run("use bcm_apphome", "open bcm_configsetting_exceptorg isExceptOrg=true KEY_MODEL_ID=" + modelId, "click deleterow",
                "click addrow", "node membertreeap " + memberId("bcm_entitymembertree", modelId, "E01"), "click addoneb", "click btnok", "use bcm_configsetting_exceptorg");
        assertEquals(host.printed(), "bcm_configsetting_exceptorg [tip] 请先选择操作数据行。 E01", except.getFormId() + " " + except.getMessages().get(0) + " "
                + except.getModel().getEntryEntity("orgentity").get(0).getDynamicObject("entity").getString("number"));
        AbstractFormView upgrade = host.run("use bcm_apphome", "open bcm_updateorgview modelId=" + modelId);
        assertEquals("bcm_updateorgview", upgrade.getFormId());
        host.run("set radiogroupfield \"2\"", "click btn_ok");
        assertTrue(host.printed(), upgrade.isClosed());
    }

    /**
     * The multi-member picker bcm_multif7 (MultiF7Plugin, opened as an analysis control's hierarchy filter opens it, with the
     * dimension's id): an unknown dimension opens no picker; the two accounts picked on the Account dimension's member picker
     * go back to its caller as their names and ids, and it closes.
     */
    @Test
    public void multiMemberPickerHandsBackTheMembersPicked() {
        long modelId = host.newModel();
        host.run("open bcm_dimensionmanager KEY_MODEL_ID=\"" + modelId + "\"", "node treeviewap 科目(A)", "row treeentryentity 0",
                "item toolbarap baritemaddsub", "set number 6001", "set name Revenue", "op save", "close", "row treeentryentity 0",
                "item toolbarap baritemaddsub", "set number 6401", "set name Cost", "op save", "close", "close");
        AbstractFormView none = host.run("use bcm_apphome", "open bcm_multif7 dimId=999");
        assertEquals(host.printed(), "bcm_multif7", none.getFormId());
        long account = QueryServiceHelper.queryOne("bcm_dimension", "id", new QFilter[] { new QFilter("model", "=", modelId),
                new QFilter("number", "=", "Account") }).getLong("id");
        AbstractFormView picker = host.run("close", "use bcm_apphome", "open bcm_multif7 dimId=" + account);
        AbstractFormView multi = (AbstractFormView) picker.getParentView();
        host.run("node membertreeap " + memberId("bcm_accountmembertree", modelId, "6001"), "click addoneb",
                "node membertreeap " + memberId("bcm_accountmembertree", modelId, "6401"), "click addoneb", "click btnok");
        java.util.Map<?, ?> back = (java.util.Map<?, ?>) multi.getReturnData();
        assertEquals(host.printed(), "bcm_mulmemberf7base_tem true", picker.getFormId() + " " + multi.isClosed());
        assertTrue(String.valueOf(back), String.valueOf(back.get("value")).contains(memberId("bcm_accountmembertree", modelId, "6001") + ";10,"
                + memberId("bcm_accountmembertree", modelId, "6401") + ";10"));
        assertEquals(String.valueOf(back), "Revenue,Cost", String.valueOf(back.get("text")));
    }

    /**
     * The document page (bcm_doc_manage, DocumentManagePlugin): its btn_add opens the folder page (bcm_docmodel,
     * UploadDocumentPlugin), which saves F1 and F2 under the root and refuses a second F1 and an empty name; its btn_edit
     * reopens F2 there and renames it; a folder added under F1 is stored in its table.
     */
    @Test
    public void documentFoldersAddedAndRenamedOnTheFolderPage() {
        long modelId = host.newModel();
        AbstractFormView folder = host.run("open bcm_doc_manage KEY_MODEL_ID=\"" + modelId + "\"", "click btn_add");
        assertEquals("bcm_docmodel", folder.getFormId());
        host.run("set name F1", "click confirm", "use bcm_doc_manage", "node doc_tree 0", "click btn_add", "set name F1", "click confirm");
        assertTrue(host.printed(), host.messages().contains("[tip] 文件夹名称已存在，不能重复。"));
        host.run("set name \"\"", "click confirm");
        assertTrue(host.printed(), host.messages().contains("[tip] 文件夹名称不能为空。"));
        host.run("set name F2", "click confirm", "use bcm_doc_manage", "click btn_edit", "set name F3", "click confirm");
        List<String> folders = new java.util.ArrayList<>();
        QueryServiceHelper.query("bcm_docmodel", "name", new QFilter[] { new QFilter("model", "=", modelId), new QFilter("name", "in", new String[] { "F1", "F2", "F3" }) }, "name")
                .forEach(row -> folders.add(row.getString("name")));
        assertEquals(host.printed(), "[F1, F3]", folders.toString());
        // F4 added under F1 is stored in the folders' table under F1's id (a long)
        long f1 = QueryServiceHelper.queryOne("bcm_docmodel", "id", new QFilter[] { new QFilter("model", "=", modelId), new QFilter("name", "=", "F1") }).getLong("id");
        host.run("use bcm_doc_manage", "node doc_tree " + f1, "click btn_add", "set name F4", "click confirm");
        assertEquals(host.printed(), Long.valueOf(f1), kd.bos.db.DB.query(kd.fi.bcm.common.BCMConstant.DBROUTE,
                "select fparentid from t_bcm_docmodel where fname = ?", new Object[] { "F4" }, rs -> rs.next() ? rs.getLong(1) : null));
    }

    /**
     * Links uploaded into folders on the document page's upload (bcm_doc_uploads): its recipient page (bcm_docuser) refuses a
     * delete with no row and hands back the two users picked; two links moved to F2 on bcm_doc_moveto, a third refused there,
     * as F2 holds a link of its name.
     */
    @Test
    public void documentsUploadedAndMovedToAnotherFolder() {
        long modelId = host.newModel();
        host.run("open bcm_doc_manage KEY_MODEL_ID=\"" + modelId + "\"", "click btn_add", "set name F1", "click confirm", "use bcm_doc_manage",
                "node doc_tree 0", "click btn_add", "set name F2", "click confirm");
        long f1 = QueryServiceHelper.queryOne("bcm_docmodel", "id", new QFilter("model", "=", modelId).and("name", "=", "F1").toArray()).getLong("id");
        long f2 = QueryServiceHelper.queryOne("bcm_docmodel", "id", new QFilter("model", "=", modelId).and("name", "=", "F2").toArray()).getLong("id");
        AbstractFormView users = host.run("use bcm_doc_manage", "node doc_tree " + f1, "item toolbarap baritemap_upload", "set type \"2\"",
                "set name D1", "set address http://127.0.0.1/d1", "set sendmsg true", "click user", "item advcontoolbarap deluser");
        assertEquals("bcm_docuser", users.getFormId());
        assertTrue(host.printed(), host.messages().contains("[tip] 请先选择操作数据行。"));
        AbstractFormView upload = host.run("item advcontoolbarap adduser", "select 0 1", "click btnok", "use bcm_docuser", "click btnok", "use bcm_doc_uploads");
        assertEquals(host.printed(), "administrator;auditor", upload.getModel().getValue("user"));
        host.run("click confirm");
        for (String link : new String[] { f1 + " D2", f1 + " D3", f2 + " D1" }) {
            host.run("use bcm_doc_manage", "node doc_tree " + link.split(" ")[0], "item toolbarap baritemap_upload", "set type \"2\"",
                    "set name " + link.split(" ")[1], "set address http://127.0.0.1/" + link.split(" ")[1], "click confirm");
        }
        AbstractFormView move = host.run("use bcm_doc_manage", "node doc_tree " + f1, "row entryentity 1 2", "item toolbarap baritemap_move");
        assertEquals("bcm_doc_moveto", move.getFormId());
        host.run("node treeviewap " + f2, "click btn_confirm", "use bcm_doc_manage", "node doc_tree " + f1, "row entryentity 0",
                "item toolbarap baritemap_move", "node treeviewap " + f2, "click btn_confirm");
        assertTrue(host.printed(), host.messages().contains("[tip] 文件【D1】已存在"));
        List<String> inF2 = new java.util.ArrayList<>();
        QueryServiceHelper.query("bcm_docmodel", "name", new QFilter("parentid", "=", f2).toArray(), "name").forEach(row -> inF2.add(row.getString("name")));
        assertEquals(host.printed(), "[D1, D2, D3]", inF2.toString());
    }

    /**
     * A link and a folder chosen together on the document page and deleted: the link is deleted, the folder refused (请选择文件进行
     * 删除。), and the page's list no longer shows the deleted link.
     */
    @Test
    public void documentsDeletedWithAFolderLeaveTheListCurrent() {
        long modelId = host.newModel();
        host.run("open bcm_doc_manage KEY_MODEL_ID=\"" + modelId + "\"", "click btn_add", "set name F1", "click confirm", "use bcm_doc_manage",
                "node doc_tree 0", "item toolbarap baritemap_upload", "set type \"2\"", "set name D1", "set address http://127.0.0.1/d1",
                "click confirm");
        AbstractFormView page = host.run("use bcm_doc_manage", "node doc_tree 0");
        assertEquals(host.printed(), "D1", page.getModel().getValue("name", 2));
        host.run("row entryentity 1 2", "item toolbarap baritemap_delete", "confirm ok");
        assertTrue(host.printed(), page.getMessages().contains("[tip] 请选择文件进行删除。"));
        assertFalse(host.printed(), QueryServiceHelper.exists("bcm_docmodel", new QFilter("model", "=", modelId).and("name", "=", "D1").toArray()));
        List<String> shown = new ArrayList<>();
        page.getModel().getEntryEntity("entryentity").forEach(row -> shown.add(row.getString("name")));
        assertFalse(host.printed(), shown.contains("D1"));
    }

    /** The rows (all dimensions of the model, then the amount) imported from a text file on the model list's import page; the page shown after. */
    private AbstractFormView importCells(String rows) throws java.io.IOException {
        return importCells(host, folder.getRoot(), rows);
    }

    static AbstractFormView importCells(JobHost host, java.io.File folder, String rows) throws java.io.IOException {
        java.io.File file = java.io.File.createTempFile("cells", ".txt", folder);
        java.nio.file.Files.write(file.toPath(), ("!DATA!;!false\n" + rows + "\n").getBytes(java.nio.charset.StandardCharsets.UTF_8));
        return host.run("use bcm_apphome", "open bcm_modelpermlist", "select 0", "item toolbarap btn_olapimport", "upload " + file.getPath() + " attachmentpanelap",
                "item toolbarap btn_import");
    }

    /** Picks the member on the member picker that the OLAP page's field opens. */
    private void pick(String field, long memberId) {
        host.run("click " + field, "node membertreeap " + memberId, "click addoneb", "click btnok", "use bcm_model_olap");
    }

    private static long memberId(String entity, long modelId, String number) {
        return QueryServiceHelper.queryOne(entity, "id", new QFilter[] { new QFilter("model", "=", modelId), new QFilter("number", "=", number) }).getLong("id");
    }
    /**
     * The third-party data centre page (bcm_tdp_datacenter, from its list's bariteadd; the app's peer secret read from the app's
     * resource bcm/cm.properties) saves DC1 and DC2 on this platform's own site, where the peer app is registered (host_thirdapp, on
     * its plain page): a number with a dash is refused. The list (the app's menu opens it) deletes the picked centres after its
     * question; a delete with no row picked is refused.
     */
    @Test
    public void dataCentreListDeletesThePickedCentres() {
        host.run("open host_thirdapp", "set number bcm_peer", "set name Peer", "set secret APP_SECRET_PREFIXchosen-peer-secret", "op save", "close");
        for (String number : new String[] {"DC-1", "DC1", "DC2"}) {
            AbstractFormView centre = host.run("use bcm_apphome", "open bcm_tdp_datacenterlist", "item toolbarap bariteadd", "set number " + number,
                    "set name " + number, "set address http://127.0.0.1/ierp", "set datasource \"1\"", "click baritesave");
            assertTrue(host.printed(), centre.getMessages().contains(number.contains("-") ? "[tip] 编码不可包含数字，字母和下划线以外的字符。" : "[success] 保存成功"));
            host.run("use bcm_tdp_datacenterlist", "close");
        }
        assertEquals(2, QueryServiceHelper.query("bcm_tdp_datacenter", "id", new QFilter("teststatus", "=", "0").toArray()).size());
        AbstractFormView list = host.run("open bcm_tdp_datacenterlist", "item toolbarap baritedel");
        assertTrue(host.printed(), list.getMessages().contains("[tip] 请选择行"));
        host.run("select 0 1", "item toolbarap baritedel", "confirm yes");
        assertTrue(host.printed(), list.getMessages().contains("[success] 删除成功"));
        assertEquals(0, QueryServiceHelper.query("bcm_tdp_datacenter", "id", null).size());
    }
    /**
     * The template catalog tree with search (bcm_filelist_moveto; no code opens it: a template move would, with the model) finds the two
     * catalogs made on the template list and steps to the second; a step past the last is refused.
     */
    @Test
    public void catalogTreeSearchStepsThroughTheMatches() {
        long modelId = host.newModel();
        for (String number : new String[] {"C01", "C02"}) {
            host.run("use bcm_apphome", "open bcm_templatelist KEY_MODEL_ID=" + modelId, "node templatecatalog 模板分类", "click btn_addnew",
                    "set number " + number, "set name Balance" + number, "op save");
        }
        AbstractFormView tree = host.run("use bcm_apphome", "open bcm_filelist_moveto KEY_MODEL_ID=" + modelId, "search searchap bal", "click searchnext");
        assertEquals("bcm_filelist_moveto", tree.getFormId());
        long second = QueryServiceHelper.queryOne("bcm_templatecatalog", "id", new QFilter[] {new QFilter("model", "=", modelId),
                new QFilter("number", "=", "C02")}).getLong("id");
        host.run("print");
        assertTrue(host.printed(), host.printed().contains("focus=" + second));
        host.run("click searchnext");
        assertTrue(host.printed(), tree.getMessages().contains("[tip] 当前选中的是最后一条内容。"));
    }

    /**
     * The model list's upgrade (tblupgrade) of an old model (launcher/data/M004-old.zip: level-2 organisations E01 and E02
     * without an org view, no MyCompany dimension), come in by the model list's import: with no row picked it is refused;
     * picked, it adds the MyCompany dimension and opens the org view upgrade page, whose mode "2" writes a view for each.
     */
    @Test
    public void oldModelUpgradeWritesItsOrgViews() {
        host.newModel();
        long dataSource = QueryServiceHelper.queryOne("bcm_datasourceedit", "id", new QFilter("number", "=", "DS01").toArray()).getLong("id");
        AbstractFormView list = host.run("open bcm_modelpermlist", "item toolbarap tblupgrade");
        assertTrue(host.printed(), list.getMessages().contains("[tip] 请选择数据。"));
        host.run("item toolbarap import", "upload src/main/resources/launcher/data/M004-old.zip attachment", "set number M004", "set name Old",
                "f7 datasource " + dataSource, "click confirm", "confirm yes", "close");
        long modelId = QueryServiceHelper.queryOne("bcm_model", "id", new QFilter("shownumber", "=", "M004").toArray()).getLong("id");
        AbstractFormView upgrade = host.run("select 1", "item toolbarap tblupgrade");
        assertTrue(host.printed(), list.getMessages().contains("[success] 升级完成。"));
        host.run("set radiogroupfield \"2\"", "click btn_ok");
        assertEquals("bcm_updateorgview true", upgrade.getFormId() + " " + upgrade.isClosed());
        assertTrue(QueryServiceHelper.exists("bcm_dimension", new QFilter[] { new QFilter("model", "=", modelId), new QFilter("number", "=", "MyCompany") }));
        List<String> views = new ArrayList<>();
        for (String org : new String[] { "E01", "E02" }) {
            DynamicObject member = QueryServiceHelper.queryOne("bcm_entitymembertree", "cslscheme.number,cslscheme.parent.number",
                    new QFilter[] { new QFilter("model", "=", modelId), new QFilter("number", "=", org) });
            views.add(member.getString("cslscheme.parent.number") + "." + member.getString("cslscheme.number"));
        }
        assertEquals(host.printed(), "[root.E01, root.E02]", views.toString());
    }
}
