package kd.fi.bcm.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.AbstractFormView;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Adjustments: the attachment panel of an adjustment (AdjustAttachmentPlugin). */
public class AdjustJobTest {
    private final JobHost host = new JobHost().signIn();

    @After
    public void restore() {
        host.restore();
    }

    /** A file uploaded onto the panel is kept as an attachment of the adjustment after OK. */
    @Test
    public void uploadedFileBecomesAnAttachmentOfTheAdjustment() {
        DynamicObject adjust = BusinessDataServiceHelper.newDynamicObject("bcm_rptadjust");
        adjust.set("number", "ADJ-001");
        SaveServiceHelper.save(new DynamicObject[] { adjust });

        AbstractFormView page = host.run("open bcm_adjustattachment pkId=" + adjust.getPkValue());
        assertEquals(host.printed(), "bcm_adjustattachment", page.getFormId());
        Map<String, Object> file = new HashMap<>();
        file.put("uid", "rc-upload-1");
        file.put("name", "elimination-memo.pdf");
        file.put("url", "tempfile/download.do?id=1");
        file.put("size", 1024);
        List<Map<String, Object>> files = new ArrayList<>();
        files.add(file);
        ((AttachmentPanel) page.getControl("attachmentpanelap")).upload(files);
        host.run("click btnok");

        List<Map<String, Object>> stored = AttachmentServiceHelper.getAttachments("bcm_rptadjust", adjust.getPkValue(), null);
        assertEquals(host.printed(), 1, stored.size());
        assertEquals("rc-upload-1", stored.get(0).get("uid"));
        assertEquals("elimination-memo.pdf", stored.get(0).get("name"));
        assertEquals(page.getMessages().toString(), 1, page.getMessages().size());
        assertTrue(page.getMessages().get(0).startsWith("[success] "));
    }

    /** The adjustment entry lists (RptAdjustdListPlugin) sit behind the licence: from the launcher they stay refused. */
    @Test
    public void adjustmentEntryListsAreRefusedWithoutALicence() {
        kd.bos.form.IFormView home = host.current();
        host.run("open bcm_rptadjustentry_merge", "open bcm_rptadjustentry_offset");
        assertTrue("no entry list opened", host.current() == home);
        assertTrue(JobHost.errors(home).toString(), JobHost.errors(home).contains("[error] No licence is installed on the stand-in platform."));
    }
}
