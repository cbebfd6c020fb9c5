/*
 * Drives the data source edit form and the data source list through a signed-in JobHost that
 * replays scripted form commands, then checks the stored rows and the entries of the local log
 * service. Each edit test opens the form with a BaseShowParameter shown from the current view,
 * switches to it with "use", and then sets fields and runs operations on it. Log entries are
 * counted before an action, so each assertion measures only what that action added.
 */
package kd.fi.bcm.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.After;
import org.junit.Test;

import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.AbstractFormView;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.log.api.LocalLogService;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** Configuration: a new multidimensional data source (bcm_datasourceedit, DataSourceEdit). */
public class DataSourceJobTest {
    private final JobHost host = new JobHost().signIn();

    @After
    public void restore() {
        // JUnit runs this after every test, including failed ones.
        host.restore();
    }

    /** Saving builds the connection address from server and port, stores the source and logs the save. */
    @Test
    public void savingANewDataSourceStoresItsConnectionAndLogsIt() {
        // The baseline is taken before the form opens, so exactly one more entry is expected after
        // the save, whatever was logged earlier.
        int logged = ((LocalLogService) ServiceFactory.getService(ILogService.class)).getEntries().size();
        BaseShowParameter open = new BaseShowParameter();
        open.setFormId("bcm_datasourceedit");
        // The form is shown from the current view, not by an "open" command, so the next step must
        // "use" it by its form id.
        host.current().showForm(open);
        AbstractFormView page = host.run("use bcm_datasourceedit", "set number DS01", "set name Cube1",
                "set serveraddress 10.0.0.8", "set port 8080", "op save");
        assertEquals(host.printed(), "[]", JobHost.errors(page).toString());

        DynamicObject saved = BusinessDataServiceHelper.loadSingle("bcm_datasourceedit", "number,dataconnect",
                new QFilter[] { new QFilter("number", "=", "DS01") });
        assertEquals("http://10.0.0.8:8080/bos-olap-webserver/services/httpolap", saved.getString("dataconnect"));
        List<AppLogInfo> logs = ((LocalLogService) ServiceFactory.getService(ILogService.class)).getEntries();
        assertEquals(logged + 1, logs.size());
        // The save's own entry is the newest one, so it is read from the end of the list.
        AppLogInfo log = logs.get(logs.size() - 1);
        assertEquals("bcm_datasourceedit", log.getBizObjID());
        assertTrue(log.getOpDescription(), log.getOpDescription().contains("DS01") && log.getOpDescription().contains("Cube1"));
    }

    /** The connection test (baritemtest) logs a verification only when it connects: refused or failed, it logs none. */
    @Test
    public void connectionTestLogsItsVerificationOnlyWhenItConnects() {
        BaseShowParameter open = new BaseShowParameter();
        open.setFormId("bcm_datasourceedit");
        host.current().showForm(open);
        AbstractFormView page = host.run("use bcm_datasourceedit", "set number DS01", "set name Cube1", "set serveraddress 10.0.0.8",
                "set port 8080", "op save");
        LocalLogService log = (LocalLogService) ServiceFactory.getService(ILogService.class);
        // Counting after the save keeps the save's own log entry out of the comparison.
        int logged = log.getEntries().size();
        host.run("click baritemtest", "set username admin", "set password secret", "click baritemtest");
        assertTrue(host.printed(), page.getMessages().toString().contains("必录项不能为空") && page.getMessages().toString().contains("连接失败"));
        assertEquals(logged, log.getEntries().size());

        // The changed address is saved again before the test click, and this time the success
        // message is expected.
        host.run("set serveraddress localhost", "set port 8090", "op save", "click baritemtest");
        assertTrue(host.printed(), page.getMessages().toString().contains("连接成功"));
        List<AppLogInfo> logs = log.getEntries();
        assertTrue(logs.get(logs.size() - 1).getOpDescription(), logs.get(logs.size() - 1).getOpDescription().endsWith("验证成功。"));
    }

    /** The data source list (DataSourceList) adds a source through its form and deletes it; the model's own source is kept and the reason shown. */
    @Test
    public void listDeletesAnUnusedSourceAndKeepsTheModelsOne() {
        // The new model owns DS01, the source that the list must keep.
        host.newModel();
        // Row 1 is DS02, just added through the list's own form, so deleting it leaves only DS01.
        AbstractFormView list = host.run("open bcm_datasourcelist", "item toolbarap baritemadd", "set number DS02", "set name Cube2",
                "set serveraddress 127.0.0.1", "set port 8080", "op save", "close", "select 1", "item toolbarap baritemdelete");
        assertEquals("[DS01]", kd.bos.servicehelper.QueryServiceHelper.query("bcm_datasourceedit", "number", null).stream()
                .map(row -> row.getString("number")).collect(java.util.stream.Collectors.toList()).toString());
        // Deleting DS01, the model's source, shows bcm_dimensiontips with the reason instead of
        // removing the row.
        AbstractFormView reason = host.run("use bcm_datasourcelist", "select 0", "item toolbarap baritemdelete");
        assertEquals("bcm_dimensiontips", reason.getFormId());
        assertEquals(1, kd.bos.servicehelper.QueryServiceHelper.query("bcm_datasourceedit", "id", null).size());
        assertEquals("[]", JobHost.errors(list).toString());
    }
}
