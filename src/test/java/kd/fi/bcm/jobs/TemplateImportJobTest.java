package kd.fi.bcm.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.QueryServiceHelper;

/** The template distribution's import (DistributionImport) and the adjustment entry settings' import (AdjSettingBatchImportPlugin),
 *  through the launcher's import way in. */
public class TemplateImportJobTest {
    private final JobHost host = new JobHost().signIn();

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @After
    public void restore() {
        host.restore();
    }

    /**
     * A row naming a template made through the template forms and the model's organisation becomes a distribution
     * record; a row naming a template the model lacks is refused.
     */
    @Test
    public void distributionRowsImportedAndUnknownTemplateRefused() throws Exception {
        long modelId = host.newModel();
        TemplateJobTest.newTemplateSheet(host, modelId, "BS01", "BalanceSheet");
        host.run("spread template_spread invokePluginMethod invokemethod=actionSave data={\"sheets\":{\"S\":{}}}", "close", "use bcm_apphome");
        java.io.File sheet = JobHost.workbook(folder.newFile("distribution.xlsx"),
                new String[] { "template.number", "memrangdecombo", "effectway", "entity.number" },
                new String[] { "BS01", "10", "1", "Entity" }, new String[] { "NOPE", "10", "1", "Entity" });

        host.run("import kd.fi.bcm.formplugin.template.DistributionImport bcm_distributionentity " + sheet.getPath()
                + " importtype=overridenew BcmModelId=" + modelId);

        assertTrue(host.printed(), host.printed().contains("编码为NOPE模板在当前体系不存在。"));
        DynamicObject record = QueryServiceHelper.queryOne("bcm_distributionentity", "template.number,entity.number,memrangdecombo", null);
        assertTrue(host.printed(), record != null);
        assertEquals("BS01", record.getString("template.number"));
        assertEquals("Entity", record.getString("entity.number"));
    }

    /** Adjustment entry settings without a status, or with one that is neither 1 nor 0, are refused row by row. */
    @Test
    public void adjustmentSettingRowsWithoutAValidStatusAreRefused() throws Exception {
        host.newModel();
        java.io.File sheet = JobHost.workbook(folder.newFile("adjsetting.xlsx"), new String[] { "number", "name", "status" },
                new String[] { "AS01", "Setting", "" }, new String[] { "AS02", "Setting2", "9" });
        host.run("import kd.fi.bcm.formplugin.papertemplate.adjust.AdjSettingBatchImportPlugin bcm_adjsetting " + sheet.getPath() + " importtype=new");
        assertTrue(host.printed(), host.printed().contains("2 read, 2 failed"));
        assertTrue(host.printed(), host.printed().contains("row 0: [状态字段不能为空。]") && host.printed().contains("row 1: [状态字段填写错误。]"));
    }

    /**
     * An elimination template of M001 exported from the paper template list and imported into M001 again under other numbers set
     * on the page the import page's changenum opens (bcm_invimpnumsetting, PaperTemplateNumSettingPlugin): a number the numbering
     * rule refuses is not taken, T01A and then T01B are, and the import files the template under T01B beside T01.
     */
    @Test
    public void importedPaperTemplateTakesTheNumberSetOnItsNumberPage() throws Exception {
        long modelId = host.newModel();
        InvestTemplateJobTest.laidOutTemplate(host, modelId);
        kd.bos.form.IFormView list = host.run("close", "use bcm_papertemplatelist", "node templatecatalog 投资抵消模板", "select 0",
                "item toolbarap btn_invstexport");
        String download = null;
        for (String action : ((kd.bos.mvc.form.ClientViewProxy) list.getService(kd.bos.form.IClientViewProxy.class)).getActions()) {
            download = action.startsWith("download: ") ? action.substring(10) : download;
        }
        java.io.File file = folder.newFile("invelim.json");
        try (java.io.InputStream in = kd.bos.cache.CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(download)) {
            java.nio.file.Files.copy(in, file.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        }
        kd.bos.form.AbstractFormView numbers = host.run("item toolbarap btn_invstimport", "upload " + file + " attachmentpanelap", "click changenum");
        assertEquals(host.printed(), "bcm_invimpnumsetting T01 1.0 T01", numbers.getFormId() + " " + numbers.getModel().getValue("oldtmpnum", 0)
                + " " + numbers.getModel().getValue("version", 0) + " " + numbers.getModel().getValue("importnum", 0));
        host.run("set importnum _T01 0", "click btnok");
        assertTrue(host.printed(), numbers.getMessages().toString().contains("第1行“导入模板编码”不可包含"));
        assertTrue(host.printed(), !numbers.isClosed());
        host.run("set importnum T01A 0", "click btnok", "use bcm_invtmplimport", "click changenum");
        assertEquals(host.printed(), "T01A", host.current().getModel().getValue("importnum", 0)); // the numbers set are offered again
        host.run("set importnum T01B 0", "click btnok", "use bcm_invtmplimport", "click btnok");
        java.util.List<String> numbersKept = new java.util.ArrayList<>();
        QueryServiceHelper.query("bcm_papertemplate", "number", new kd.bos.orm.query.QFilter("model", "=", modelId).toArray(), "number")
                .forEach(t -> numbersKept.add(t.getString("number")));
        assertEquals(host.printed(), "[T01, T01B]", numbersKept.toString());
    }

    /**
     * M001's exported elimination template renumbered T02 imports; renumbered T03 and carrying a value of a class that no
     * export holds (a URI), the file is refused (导入失败。) and files nothing.
     */
    @Test
    public void paperTemplateFileHoldingAnotherClassIsRefused() throws Exception {
        long modelId = host.newModel();
        InvestTemplateJobTest.laidOutTemplate(host, modelId);
        kd.bos.form.IFormView list = host.run("close", "use bcm_papertemplatelist", "node templatecatalog 投资抵消模板", "select 0",
                "item toolbarap btn_invstexport");
        String download = null;
        for (String action : ((kd.bos.mvc.form.ClientViewProxy) list.getService(kd.bos.form.IClientViewProxy.class)).getActions()) {
            download = action.startsWith("download: ") ? action.substring(10) : download;
        }
        java.util.List<kd.fi.bcm.business.invest.model.InvTemplate> templates;
        try (java.io.InputStream in = kd.bos.cache.CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(download)) {
            templates = kd.fi.bcm.common.util.ObjectSerialUtil.deSerializedBytes(new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8));
        }
        java.io.File file = folder.newFile("invelim.json");
        kd.bos.form.AbstractFormView page = null;
        for (String number : new String[] { "T02", "T03" }) {
            templates.get(0).setNumber(number);
            if ("T03".equals(number)) {
                templates.get(0).getValues().put("note", java.net.URI.create("http://localhost/"));
            }
            java.nio.file.Files.write(file.toPath(), kd.fi.bcm.common.util.ObjectSerialUtil.toByteSerialized(templates).getBytes(java.nio.charset.StandardCharsets.UTF_8));
            page = host.run("use bcm_papertemplatelist", "item toolbarap btn_invstimport", "upload " + file + " attachmentpanelap", "click btnok");
        }
        assertTrue(host.printed(), "bcm_invtmplimport".equals(page.getFormId()) && JobHost.errors(page).toString().contains("导入失败。"));
        java.util.List<String> numbersKept = new java.util.ArrayList<>();
        QueryServiceHelper.query("bcm_papertemplate", "number", new kd.bos.orm.query.QFilter("model", "=", modelId).toArray(), "number")
                .forEach(t -> numbersKept.add(t.getString("number")));
        assertEquals(host.printed(), "[T01, T02]", numbersKept.toString());
    }
}
