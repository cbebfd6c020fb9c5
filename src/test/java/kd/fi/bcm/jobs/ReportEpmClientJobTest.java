package kd.fi.bcm.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.AbstractFormView;
import kd.bos.form.IClientViewProxy;
import kd.bos.mvc.form.ClientViewProxy;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** A version of the EPM (Excel) client with its installer (bcm_epmclient_info, EPMClientEditPlugin). */
public class ReportEpmClientJobTest {
    private final JobHost host = new JobHost().signIn();

    @After
    public void restore() {
        host.restore();
    }

    /** Without its installer the version is refused; with one it is saved under the version number written as "V..." and the page closes. */
    @Test
    public void clientVersionIsSavedWithItsInstaller() {
        AbstractFormView page = host.run("open bcm_epmclient_info", "set version 1.2", "op save");
        assertTrue(page.getMessages().toString(), page.getMessages().contains("[error] 请上传附件！"));
        assertFalse(page.isClosed());

        DynamicObject installer = BusinessDataServiceHelper.newDynamicObject("bd_attachment");
        installer.set("name", "EPMClient.zip");
        SaveServiceHelper.save(new DynamicObject[] { installer });
        page.getModel().setValue("attach", new Object[] { installer.getPkValue() });
        host.run("op save");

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
