package kd.fi.bcm.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Date;

import org.junit.After;
import org.junit.Test;

import kd.bos.base.BaseShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.AbstractFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.allinone.service.thread.ThreadPoolService;
import kd.fi.bcm.common.mq.MQCommonPublisher;
import kd.fi.bcm.common.oplog.OpLogs;

/** The start's answers that jobs of the launcher rest on: the data sources of the models and the key transaction log search. */
public class HostStartJobTest {
    private final JobHost host = new JobHost().signIn();

    @After
    public void restore() {
        host.restore();
    }

    /**
     * The list keeps the data source of a model from deletion; its connection test reaches the store's server
     * only.
     */
    @Test
    public void aModelsDataSourceIsKept() {
        host.newModel();
        long used = QueryServiceHelper.queryOne("bcm_datasourceedit", "id", new QFilter("number", "=", "DS01").toArray()).getLong("id");
        AbstractFormView list = host.run("open bcm_datasourcelist", "select 0", "item toolbarap baritemdelete");
        assertTrue(host.printed(), QueryServiceHelper.exists("bcm_datasourceedit", new QFilter("id", "=", used).toArray()));
        assertEquals(host.printed(), "bcm_dimensiontips", list.getFormId());

        BaseShowParameter open = new BaseShowParameter();
        open.setFormId("bcm_datasourceedit");
        host.current().showForm(open);
        AbstractFormView source = host.run("use bcm_datasourceedit", "set number DS02", "set name DS02", "set serveraddress localhost",
                "set port 8090", "op save", "click baritemtest");
        // an untouched user and password read empty: the test refuses them
        assertTrue(host.printed(), source.getMessages().toString().contains("必录项不能为空"));
        host.run("set username admin", "set password secret", "click baritemtest");
        assertTrue(host.printed(), source.getMessages().toString().contains("连接成功"));
        host.run("set serveraddress otherhost", "op save", "click baritemtest");
        assertTrue(host.printed(), source.getMessages().toString().contains("连接失败"));
    }

    /**
     * An untouched text field reads empty, as the platform's text field does, so the pages' own checks refuse it: the model
     * import's number and name, a custom property's number, a configured rule's name.
     */
    @Test
    public void untouchedTextFieldsAreRefusedByThePages() {
        host.newModel();
        AbstractFormView upload = host.run("open bcm_model_upload", "click confirm", "set number M01", "click confirm");
        assertEquals(host.printed(), "[[tip] 请输入体系编码。, [tip] 请输入体系名称。]", upload.getMessages().toString());
        AbstractFormView property = host.run("close", "open bcm_dimensionmanager", "node treeviewap 科目(A)", "item toolbarap definedproperty",
                "click btnadd", "set name Color", "click bar_add");
        assertEquals(host.printed(), "[[tip] 必录项不能为空。]", property.getMessages().toString());
        AbstractFormView rule = host.run("use bcm_apphome", "open bcm_bizrulelist appId=bcm", "node bizrulecatalog 个别报表(IRpt)", "item toolbarap bar_add",
                "set config_type \"0\"", "click btn_ok", "set number C001", "item toolbarap btn_add");
        assertEquals(host.printed(), "[[tip] 规则必录项不能为空。]", rule.getMessages().toString());
    }

    /**
     * The save of base data refuses an empty number or name, and a number that another data source or model holds (neither
     * is kept per model); a member of a model, whose numbers its own checks keep, no empty number either.
     */
    @Test
    public void baseDataIsRefusedWithoutNumberOrNameOrWithATakenNumber() {
        host.newModel();
        AbstractFormView source = host.run("open bcm_datasourceedit", "set name Cube2", "op save", "set number DS01", "op save",
                "set number DS02", "set name null", "op save");
        assertEquals(host.printed(), "[[error] 编码 不能为空, [error] 编码 DS01 已存在, [error] 名称 不能为空]", JobHost.errors(source).toString());
        AbstractFormView model = host.run("close", "open bcm_modellist", "item toolbarap tblnew", "set shownumber M001", "set number M001",
                "set name Other", "op save");
        assertEquals(host.printed(), "[[error] 编码 M001 已存在]", JobHost.errors(model).toString());
        assertEquals(1, QueryServiceHelper.query("bcm_model", "id", null).size());
        AbstractFormView account = host.run("close", "close", "open bcm_dimensionmanager", "node treeviewap 科目(A)", "row treeentryentity 0",
                "item toolbarap baritemaddsub", "set name Cash", "op save");
        assertEquals(host.printed(), "[[error] 编码 不能为空]", JobHost.errors(account).toString());
        assertEquals(8, QueryServiceHelper.query("bcm_accountmembertree", "id", new QFilter("longnumber", "like", "Account%").toArray()).size());
    }

    /** The key transaction log list shows the kept operation records of the chosen model, not those of another. */
    @Test
    public void transactionLogListShowsTheModelsRecords() {
        long model = host.newModel();
        publish("M001", OpLogs.OpCategory.ADD.getCode());
        publish("M002", OpLogs.OpCategory.DELETE.getCode());
        AbstractFormView page = host.run("open bcm_transaction_loglist", "set model " + model, "item toolbarap baritemshowlog");
        assertEquals(host.printed(), "[]", JobHost.errors(page).toString());
        DynamicObjectCollection rows = page.getModel().getEntryEntity("entryentity");
        assertEquals(host.printed(), 1, rows.size());
        assertEquals(OpLogs.OpCategory.ADD.getText(), rows.get(0).getString("op"));
    }

    /**
     * Lists of the shared registry and lists that stopped on the stand-in open on the new model, bare or with what
     * their openers pass: the app home's app (merge control, roles, disclosure data permission), base-data fields
     * kept as ids, a scenario not chosen, an inner-trade template's entry settings; values set while the page makes
     * its data raise no change event (the carry and collect lists cache their pickers' map after setting the model);
     * the analysis helper presets its analyses on the year total and all years; the batch data permission page
     * after the data permission page made the model's approval steps; the detail list of an adjustment list with
     * nothing selected; my templates over the organisations of no org view (their scheme 0, as the column holds it).
     */
    @Test
    public void registryListsOpenOnTheNewModel() {
        long model = host.newModel();
        DynamicObject template = BusinessDataServiceHelper.newDynamicObject("bcm_papertemplate");
        template.set("model", model);
        template.set("number", "IT01");
        SaveServiceHelper.save(new DynamicObject[] { template });
        for (String list : new String[] { "bcm_mergecontrollist", "bcm_perm_rolelist", "bcm_dm_dataauth",
                "bcm_checktmpl_order", "bcm_carrylist",
                "bcm_isschemecollectlist2", "bcm_approvalauthorityview", "bcm_analysishelper_list", "bcm_mytemplate", "bcm_intrtmpl_order KEY_MODEL_ID=" + model + " KEY_SCENARIO_ID=0",
                "bcm_adjsettinglist KEY_MODEL_ID=\"" + model + "\" templateid=\"" + template.getPkValue() + "\" templatenumber=IT01",
                "bcm_isbizrulesetting KEY_MODEL_ID=\"" + model + "\"", "bcm_datapermissionassig model=" + model,
                "bcm_rptadjust_list_dt KEY_MODEL_ID=" + model
                        + " cslscheme=0 scenario=0 year=0 period=0 orgId=0 key=btn_detailed isnewopen=btn_detailed" }) {
            AbstractFormView page = host.run("use bcm_apphome", "open " + list, "use " + list.split(" ")[0]);
            assertEquals(host.printed(), list.split(" ")[0], page.getFormId());
            assertEquals(host.printed(), "[]", JobHost.errors(page).toString());
        }
    }

    /** A new model has the root catalog of its org views, under which an org view is made through its form and listed. */
    @Test
    public void orgViewMadeThroughItsForm() {
        long model = host.newModel();
        long view = host.newOrgView(model, "V01");
        AbstractFormView list = host.run("open bcm_cslschemelist");
        assertEquals(host.printed(), "[]", JobHost.errors(list).toString());
        assertTrue(list.toString() + host.printed(), ((kd.bos.form.control.TreeView) list.getControl("templatecatalog")).toString()
                .contains(String.valueOf(view)));
    }

    /** The upgrade page opens on the newest delivered upgrade content, as the upgrade manager passes it. */
    @Test
    public void upgradeLogOpensOnTheDeliveredContent() {
        long model = host.newModel();
        // an upgrade content as a release delivers it (no form of the application makes one)
        DynamicObject content = BusinessDataServiceHelper.newDynamicObject("bcm_upgradecontent");
        content.set("content", "dynamic calculation");
        content.set("delevertime", new Date());
        SaveServiceHelper.save(new DynamicObject[] { content });
        AbstractFormView page = host.run("open bcm_upgrademanage KEY_MODEL_ID=" + model, "item toolbarap bar_upgrade");
        assertEquals(host.printed(), "bcm_upgradelog", page.getFormId());
        assertEquals(host.printed(), "[]", JobHost.errors(page).toString());
    }

    private static void publish(String modelNumber, int category) {
        OpLogs.OpEventLog log = new OpLogs.OpEventLog("E" + modelNumber, "MethodOpProxy", new Date(), RequestContext.get());
        log.setModelNumber(modelNumber);
        log.setOpCategory(category);
        log.setStatus(OpLogs.OpStatus.DONE);
        log.setEndTime(new Date());
        MQCommonPublisher.publishOpEventLog(log);
    }

    /**
     * After a close the current page is one still open: the data source list, whose opener (the model list) was closed
     * first, leaves the app home current.
     */
    @Test
    public void aCloseLeavesAnOpenPageCurrent() {
        AbstractFormView current = host.run("open bcm_modellist", "open bcm_datasourcelist", "use bcm_modellist", "close",
                "use bcm_datasourcelist", "close");
        assertEquals(host.printed(), "bcm_apphome false", current.getFormId() + " " + current.isClosed());
    }

    /**
     * After two pages close the nearest page above them still open is current: the data source page opened from the
     * data source list, opened from the model list; the list closed first, then the data source page leaves the model list current.
     */
    @Test
    public void aCloseLeavesTheNearestOpenPageAboveCurrent() {
        AbstractFormView current = host.run("open bcm_modellist", "open bcm_datasourcelist", "open bcm_datasourceedit", "use bcm_datasourcelist",
                "close", "use bcm_datasourceedit", "close");
        assertEquals(host.printed(), "bcm_modellist false", current.getFormId() + " " + current.isClosed());
    }

    /**
     * A step on what isn't there is refused with the launcher's words, and an item's operation prints its result as op does:
     * the closed model list's use (the app home stays current), its M001 list's link on row 1, the relation search's delete of
     * the holding grid (delentry2) with no row chosen.
     */
    @Test
    public void aStepOnAPageOrRowNotThereIsRefusedAndAnItemPrintsItsOperation() {
        long modelId = host.newModel();
        AbstractFormView home = host.run("use bcm_modellist");
        AbstractFormView list = host.run("open bcm_modellist", "link number 1");
        host.run("use bcm_apphome", "open bcm_invrelation_search KEY_MODEL_ID=\"" + modelId + "\"", "item advcontoolbarap2 delentry2 delentry2");
        assertEquals(host.printed(), "bcm_apphome", home.getFormId());
        assertTrue(host.printed(), host.printed().contains("> use bcm_modellist\n  [error] use bcm_modellist: no such page is open\n"));
        assertEquals(host.printed(), "[[error] link number 1: the list has no such row]", JobHost.errors(list).toString());
        assertTrue(host.printed(), host.printed().contains("> item advcontoolbarap2 delentry2 delentry2\n  delentry2: failed no row selected\n"));
    }

    /**
     * A step on a row, field, grid or upload control the page has not is refused with the launcher's words:
     * on the conversion setting, two special rate rows added, a set and a pick of their plan in row 3, a set of a special
     * formula's description1 in row 1 (its entry has no row), of a field the page holds nowhere in row 1, a link in row 5 of
     * the grid and in a grid the page has not, a click in a grid it has not, rows 0-2 ticked on the two rows, and an upload (the
     * page has no upload control); a formula row added, a description set in row 1 goes into the special rate row 1, the field's
     * own entry.
     */
    @Test
    public void aStepOnARowGridOrUploadControlThePageHasNotIsRefused() {
        long modelId = host.newModel();
        AbstractFormView setting = host.run("open bcm_convert_setting KEY_MODEL_ID=\"" + modelId + "\"", "item toolbarap bar_specialrate",
                "op newentry", "op newentry", "set plan 1 3", "set description1 z 1", "set nosuchfield 5 1", "f7 plan 1 3", "link plan 5 planentry",
                "link plan 0 entryentity99", "row entryentity9 0", "row planentry 0 1 2", "upload pom.xml", "op newentry2", "set description Golf 1");
        assertEquals(host.printed(), "[[error] set plan: its entry planentry has no row 3, "
                + "[error] set description1: its entry convertformulaentry has no row, [error] set nosuchfield: the page holds no such field, "
                + "[error] f7 plan: its entry planentry has no row 3, "
                + "[error] link plan 5 planentry: the grid has no such row, [error] link plan 0 entryentity99: the page has no such grid, "
                + "[error] row entryentity9 0: the page has no such grid, [error] row planentry 0 1 2: the grid has no such row, "
                + "[error] upload pom.xml: the page has no such upload control]", JobHost.errors(setting).toString());
        assertEquals(host.printed(), "Golf null", setting.getModel().getEntryRowEntity("planentry", 1).get("description") + " "
                + setting.getModel().getEntryRowEntity("convertformulaentry", 0).get("description"));
    }

    /**
     * Work that background work hands on is awaited with the rest, so its failure is reported as theirs is. Made here, as
     * no form hands on work that fails (the scripts' hand-ons go through BatchProcessHelper.handleAsync, which logs its work's
     * exception): work on one of the application's pools hands a report export that fails to another.
     */
    @Test
    public void aFailureOfWorkHandedOnByBackgroundWorkIsReported() {
        ThreadPoolService.runRulesAsyncThread(() -> ThreadPoolService.runInReportExportThread(() -> {
            throw new IllegalStateException("the export failed");
        }));
        host.run("pages");
        assertTrue(host.printed(), host.printed().contains("  background work failed: java.lang.IllegalStateException: the export failed\n"));
    }

    /**
     * The launcher takes a step only on what the page shows: on the dimension manager a node of no tree node and a row
     * its Scenario grid hasn't are refused with its words; the grid's row 0 is taken.
     */
    @Test
    public void aStepOnANodeOrRowThePageDoesNotShowIsRefused() {
        long modelId = host.newModel();
        AbstractFormView manager = host.run("open bcm_dimensionmanager KEY_MODEL_ID=\"" + modelId + "\"", "node treeviewap 1",
                "node treeviewap 情景(S)", "row treeentryentity 7", "row treeentryentity 0");
        assertEquals(host.printed(), "[[error] node treeviewap 1: the tree has no such node, [error] row treeentryentity 7: the grid has no such row]",
                JobHost.errors(manager).toString());
    }

    /**
     * Each entry operation of a page with two grids acts on its own grid, as the page's code reads it: on the
     * conversion setting, the special formulas' row 0 clicked and then the special rate row, the formulas' copy and insert
     * (copyentryrow1, insertentry1) add formula rows, none of the special rates.
     */
    @Test
    public void entryOperationsOfAPageWithTwoGridsActOnTheirOwnGrid() {
        long modelId = host.newModel();
        AbstractFormView setting = host.run("open bcm_convert_setting KEY_MODEL_ID=\"" + modelId + "\"", "item toolbarap bar_specialrate",
                "op newentry", "op newentry2", "row convertformulaentry 0", "row planentry 0", "op copyentryrow1", "op insertentry1");
        assertEquals(host.printed(), "1 3", setting.getModel().getEntryRowCount("planentry") + " " + setting.getModel().getEntryRowCount("convertformulaentry"));
    }

    /**
     * A field of the page's header set with a row index is set in the header: on a new relation search, its grids
     * empty, the period M_YearTotal set with row 0 and the org view with row 2; the period's picker is clicked after.
     */
    @Test
    public void headerFieldsSetWithARowIndexAreSetInTheHeader() {
        long modelId = host.newModel();
        long view = host.newOrgView(modelId, "V01");
        long period = MyTaskJobTest.member("bcm_periodmembertree", modelId, "M_YearTotal").getLong("id");
        AbstractFormView search = host.run("open bcm_invrelation_search KEY_MODEL_ID=\"" + modelId + "\"", "set period " + period + " 0",
                "set cslscheme " + view + " 2", "f7 period");
        assertEquals(host.printed(), period + " " + view, ((DynamicObject) search.getModel().getValue("period")).getPkValue() + " "
                + ((DynamicObject) search.getModel().getValue("cslscheme")).getPkValue());
    }
}
