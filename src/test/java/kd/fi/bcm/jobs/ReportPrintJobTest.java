package kd.fi.bcm.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;

import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.AbstractFormView;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The report list's print (bcm_reportlistmultiprint, opened with the licensed list's parameters) with its PDF preview ticked
 * (ispreview) shows the printed reports on the preview page bcm_printpreview (PrintPreviewPlugin).
 */
public class ReportPrintJobTest {
    private final JobHost host = new JobHost().signIn();

    @After
    public void restore() {
        host.restore();
    }

    /**
     * Nothing picked on the list, the print is refused (模板不可为空。); BS01 and BS02, laid out on the template forms and
     * distributed to E01, printed with the preview ticked: the preview page's frame shows the stored PDF of both reports, at
     * the address the host's preview service answers for the page's preview address.
     */
    @Test
    public void printPreviewShowsThePrintedReports() throws Exception {
        long modelId = ReportPageJobTest.reportModel(host);
        long bs01 = ReportPageJobTest.laidOutTemplate(host, modelId, "BS01", "Balance", "\"1\":{\"0\":{\"value\":\"Cash\"}}", ReportPageJobTest.HEADERS, "EC");
        long bs02 = ReportPageJobTest.laidOutTemplate(host, modelId, "BS02", "Income", "\"1\":{\"0\":{\"value\":\"Bank\"}}", ReportPageJobTest.HEADERS, "EC");
        host.run("open bcm_templatelist KEY_MODEL_ID=" + modelId, "node templatecatalog 模板分类", "select 0 1", "item toolbarap btn_distribution",
                "click selectorg", "node membertreeap " + id(modelId, "bcm_entitymembertree", "E01"), "click addoneb", "click btnok",
                "use bcm_template_distribution", "item toolbarap btn_distribute", "close", "close", "use bcm_apphome");
        AbstractFormView refused = host.run("use " + print(modelId, 0L).getPageId(), "set ispreview true", "item toolbarap bar_confirm");
        assertTrue(JobHost.errors(refused).toString(), JobHost.errors(refused).get(0).endsWith("模板不可为空。"));

        AbstractFormView preview = host.run("use " + print(modelId, bs01, bs02).getPageId(), "set ispreview true", "item toolbarap bar_confirm", "print");
        assertEquals(host.printed(), "bcm_printpreview", preview.getFormShowParameter().getFormId());
        java.util.regex.Matcher frame = java.util.regex.Pattern.compile("IFrame\\[iframeap\\] src=(\\S*/attachment/download\\.do\\?path=(\\S*/preview\\.pdf))\n")
                .matcher(host.printed());
        assertTrue(host.printed(), frame.find());
        try (InputStream in = FileServiceFactory.getAttachmentFileService().getInputStream(frame.group(2));
                org.apache.pdfbox.pdmodel.PDDocument pdf = org.apache.pdfbox.pdmodel.PDDocument.load(in)) {
            String text = new org.apache.pdfbox.text.PDFTextStripper().getText(pdf);
            assertTrue(text, pdf.getNumberOfPages() == 2 && text.contains("Cash") && text.contains("Bank"));
        }
    }

    /** The print page opened as the report list's btn_batchprint opens it: model, ACT, FY2026, M_M01, CNY, E01 and the templates. */
    private IFormView print(long modelId, Long... templates) {
        FormShowParameter show = new FormShowParameter();
        show.setFormId("bcm_reportlistmultiprint");
        show.setParentFormId("bcm_report_list");
        show.setCustomParam("KEY_MODEL_ID", String.valueOf(modelId));
        show.setCustomParam("KEY_MODEL_NUMBER", "M001");
        show.setCustomParam("cslscheme", 0L);
        show.setCustomParam("scenario", id(modelId, "bcm_scenemembertree", "ACT"));
        show.setCustomParam("year", id(modelId, "bcm_fymembertree", "FY2026"));
        show.setCustomParam("period", id(modelId, "bcm_periodmembertree", "M_M01"));
        show.setCustomParam("currency", QueryServiceHelper.queryOne("bd_currency", "id", new QFilter("number", "=", "CNY").toArray()).getLong("id"));
        show.setCustomParam("selecttemplate", new com.alibaba.fastjson.JSONArray(Arrays.asList((Object[]) templates)));
        show.setCustomParam("org", new com.alibaba.fastjson.JSONArray(Arrays.asList((Object) id(modelId, "bcm_entitymembertree", "E01"))));
        host.current().showForm(show);
        List<IFormView> views = SessionManager.getCurrent().getViews();
        return views.get(views.size() - 1);
    }

    private static long id(long modelId, String entity, String number) {
        return QueryServiceHelper.queryOne(entity, "id", new QFilter("model", "=", modelId).and("number", "=", number).toArray()).getLong("id");
    }
}
