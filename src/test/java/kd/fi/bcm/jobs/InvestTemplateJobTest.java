package kd.fi.bcm.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Test;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.AbstractFormView;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.mvc.form.ClientViewProxy;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.papertemplate.PaperTemplateHelper;
import kd.fi.bcm.common.enums.papertemplate.PaperTemplateTypeEnum;

/**
 * Elimination templates exported from the paper template list and imported through its import page
 * (PaperTemplateListPlugin, PaperTmplImportPlugin, InvTmplImportExportHelper).
 */
public class InvestTemplateJobTest {
    private final JobHost host = new JobHost().signIn();

    @After
    public void restore() {
        host.restore();
    }

    /**
     * The elimination template editor opened from the list's new template lays its sheet out on the layout page it opens
     * on a selected cell (InvSheetTemplateEditPlugin btn_dimsetting, InvSheetRankPlugin): the page offers the float
     * fields in their order and the layout types; a model without an equity extended model is told to add one.
     */
    @Test
    public void templateEditorOpensItsLayoutPageOnASelectedCell() {
        openList(host.newModel());
        host.run("item toolbarap btn_addtemplate", "set number T01", "set name Elim", "op confirm", "close", "item toolbarap btn_dimsetting");
        assertTrue(host.printed(), host.printed().contains("请先选中单元格。"));
        host.run("spread template_spread selectedSpread sel=0,0", "item toolbarap btn_dimsetting");
        assertEquals("bcm_invsheet_rank", host.current().getFormShowParameter().getFormId());
        assertEquals(4, host.current().getModel().getEntryEntity("orderList").size());
        assertEquals("1", host.current().getModel().getValue("spreadtype"));
        assertTrue(host.printed(), host.printed().contains("获取拓展维信息失败"));
    }

    /**
     * A template of model M001 exported and imported into model M002 comes in with its content and its process found
     * by number in M002; imported into M001 again, its version is refused as one the model has.
     */
    @Test
    public void templateExportedAndImportedIntoAnotherModel() throws Exception {
        long first = host.newModel();
        host.run("open bcm_modellist", "item toolbarap tblnew", "set shownumber M002", "set number M002", "set name Other", "op save",
                "close", "close");
        long second = QueryServiceHelper.queryOne("bcm_model", "id", new QFilter("shownumber", "=", "M002").toArray()).getLong("id");
        openList(first);
        // the base information page of a new template (the sheet editor it leads to saves only a layout chosen in the sheet client)
        host.run("item toolbarap btn_addtemplate", "set number T01", "set name Elim", "op confirm", "close");
        DynamicObject template = BusinessDataServiceHelper.newDynamicObject("bcm_papertemplate");
        IFormView list = host.run("use bcm_papertemplatelist");
        long catalog = Long.parseLong(list.getPageCache().get("focusnodeid"));
        template.set("model", first);
        template.set("templatecatalog", catalog);
        template.set("number", "T01");
        template.set("name", "Elim");
        template.set("versionnumber", BigDecimal.ONE);
        template.set("group", 77L);
        template.set("spreadtype", "1");
        template.set("status", "0");
        template.set("templatetype", PaperTemplateTypeEnum.INVELIM.getCode());
        template.set("data", "sheet");
        template.set("process", member("bcm_processmembertree", first, "EIRpt"));
        SaveServiceHelper.save(new DynamicObject[] { template });
        Map<String, Object> scene = new HashMap<>();
        scene.put("id", member("bcm_scenemembertree", first, "Scenario"));
        PaperTemplateHelper.saveTmplScene(first, PaperTemplateTypeEnum.INVELIM, 77L, Collections.singletonList(scene));

        host.run("node templatecatalog 投资抵消模板", "select 0", "item toolbarap btn_invstexport");
        String download = null;
        for (String action : ((ClientViewProxy) list.getService(IClientViewProxy.class)).getActions()) {
            download = action.startsWith("download: ") ? action.substring(10) : download;
        }
        assertTrue(host.printed(), download != null);
        File file = File.createTempFile("invelim", ".json");
        try (InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(download)) {
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }

        host.run("close");
        openList(second);
        host.run("item toolbarap btn_invstimport", "upload " + file + " attachmentpanelap", "click btnok");
        DynamicObject imported = QueryServiceHelper.queryOne("bcm_papertemplate", "name,data,spreadtype,process,templatecatalog,group",
                new QFilter[] { new QFilter("model", "=", second), new QFilter("number", "=", "T01") });
        assertTrue(host.printed(), imported != null);
        assertEquals("sheet", imported.getString("data"));
        assertEquals(member("bcm_processmembertree", second, "EIRpt"), imported.getLong("process"));
        assertTrue(QueryServiceHelper.exists("bcm_tmplscenario", new QFilter("groupid", "=", imported.getLong("group")).toArray()));

        host.run("close");
        openList(first);
        AbstractFormView importPage = host.run("item toolbarap btn_invstimport");
        host.run("upload " + file + " attachmentpanelap", "click btnok");
        assertTrue(importPage.getMessages().toString(), importPage.getMessages().toString().contains("T01-V1.0"));
        assertEquals(1, QueryServiceHelper.query("bcm_papertemplate", "id", new QFilter("model", "=", first).toArray()).size());
        file.delete();
    }

    private void openList(long modelId) {
        host.run("use bcm_apphome", "open bcm_papertemplatelist", "set model " + modelId,
                "f7 scenario " + member("bcm_scenemembertree", modelId, "Scenario"), "node templatecatalog 投资抵消模板");
    }

    private static long member(String entity, long modelId, String number) {
        return QueryServiceHelper.queryOne(entity, "id", new QFilter[] { new QFilter("model", "=", modelId),
                new QFilter("number", "=", number) }).getLong("id");
    }
}
