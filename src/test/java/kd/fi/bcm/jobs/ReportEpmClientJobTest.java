package kd.fi.bcm.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import kd.bos.form.AbstractFormView;
import kd.bos.form.IClientViewProxy;
import kd.bos.mvc.form.ClientViewProxy;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** A version of the EPM (Excel) client with its installer (bcm_epmclient_info, EPMClientEditPlugin). */
public class ReportEpmClientJobTest {
    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();
    private final JobHost host = new JobHost().signIn();

    @After
    public void restore() {
        host.restore();
    }

    /** Without its installer the version is refused; with one uploaded into its installer field it is saved under the version number written as "V..." and the page closes. */
    @Test
    public void clientVersionIsSavedWithItsInstaller() throws java.io.IOException {
        AbstractFormView page = host.run("open bcm_epmclient_info", "set version 1.2", "op save");
        assertTrue(page.getMessages().toString(), page.getMessages().contains("[error] 请上传附件！"));
        assertFalse(page.isClosed());

        host.run("upload " + folder.newFile("EPMClient.zip") + " attach", "op save");

        assertEquals(host.printed(), "[[error] 请上传附件！]", JobHost.errors(page).toString());
        assertTrue(host.printed(), page.isClosed());
        assertEquals("V1.2", QueryServiceHelper.queryOne("bcm_epmclient_info", "version", new QFilter("version", "=", "V1.2").toArray()).getString("version"));

        // the list (EPMClientListPlugin): a chosen version is disabled and its installer downloaded; nothing chosen is refused
        AbstractFormView list = host.run("use bcm_apphome", "open bcm_epmclient_list", "item toolbarap disable");
        assertEquals("[[error] 请选择数据。]", JobHost.errors(list).toString());
        host.run("select 0", "item toolbarap enable", "select 0", "item toolbarap disable", "select 0", "item toolbarap down");
        assertTrue(host.printed(), list.getMessages().contains("[success] 禁用成功。"));
        assertFalse(QueryServiceHelper.queryOne("bcm_epmclient_info", "status", new QFilter("version", "=", "V1.2").toArray()).getBoolean("status"));
        assertTrue(host.printed(), ((ClientViewProxy) list.getService(IClientViewProxy.class)).getActions().toString().contains("attachment/download.do?path="));
    }
}
