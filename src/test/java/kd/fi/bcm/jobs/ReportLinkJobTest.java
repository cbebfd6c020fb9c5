/*
 * Drives the integration-rows page through the JobHost script runner for one freshly made model.
 * The listing test sets hwModelType on the parameter page, saves two comparison rows for FY2025
 * and FY2026, and opens the page filtered to FY2026. It then checks the listed rows, the first
 * column caption and the exported workbook. The refusal test opens the same page without the
 * parameter. Both tests go through open(), and restore() runs after each.
 */
package kd.fi.bcm.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.util.Collections;

import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.After;
import org.junit.Test;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.form.AbstractFormView;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.list.BillList;
import kd.bos.mvc.form.ClientViewProxy;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;

/**
 * The integrated rows of a traced cell (bcm_link_integration, LinkIntegrationPlugin), opened as the data trace opens
 * it (modelId, view, resultMap); the model's customer parameter hwModelType set through the parameter page.
 */
public class ReportLinkJobTest {
    private final JobHost host = new JobHost().signIn();
    private final long modelId = host.newModel();

    @After
    public void restore() {
        // Dropping the parameter after each test means the refusal test never sees a value left
        // behind by the listing test.
        ConfigServiceHelper.remove(modelId, "hwModelType");
        host.restore();
    }

    /** A FIN model lists the cell's rows under the FIN captions and exports them with the FIN header. */
    @Test
    public void integratedRowsOfTheCellAreListedAndExported() throws Exception {
        host.run("open bcm_configsetting", "set model " + modelId, "set number hwModelType", "set name ModelType", "set config FIN", "op save", "close");
        for (String fy : new String[] { "FY2026", "FY2025" }) { // the comparison rows an outside integration writes (no code here does)
            DynamicObject row = BusinessDataServiceHelper.newDynamicObject("bcm_datacomparisontable");
            row.set("modelid", modelId);
            row.set("fy", fy);
            SaveServiceHelper.save(new DynamicObject[] { row });
        }
        AbstractFormView list = open();
        BillList rows = list.getControl("billlistap");
        assertEquals(host.printed(), "[]", JobHost.errors(list).toString());
        // Two rows are saved but one is expected: only the FY2026 row matches the resultMap
        // filter. getData(0, 10) reads the first page of up to ten rows.
        assertEquals(host.printed(), 1, rows.getListModel().getProvider().getData(0, 10).size());
        assertEquals("Batchname", rows.getShowListColumns().get(0).getCaption().toString());

        host.run("item toolbarap btn_export");
        String download = null;
        // Keeps the last download action seen, stripping its 10-character "download: " prefix to
        // leave the temp-file key.
        for (String action : ((ClientViewProxy) list.getService(IClientViewProxy.class)).getActions()) {
            download = action.startsWith("download: ") ? action.substring(10) : download;
        }
        assertTrue(host.printed(), download != null);
        try (InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(download);
                XSSFWorkbook book = new XSSFWorkbook(in)) {
            XSSFSheet sheet = book.getSheetAt(0);
            assertEquals("Batchname", sheet.getRow(0).getCell(0).getStringCellValue());
            // getLastRowNum is zero-based, so 1 means the header in row 0 plus one data row.
            assertEquals("one row of the cell", 1, sheet.getLastRowNum());
        }
    }

    /** Without the model type parameter the list tells where to set it. */
    @Test
    public void modelWithoutTheModelTypeParameterIsRefused() {
        KDBizException refused = assertThrows(KDBizException.class, this::open);
        // Only the message's start is compared; the model-specific text after it is ignored.
        assertTrue(refused.getMessage(), refused.getMessage().startsWith("获取“体系类型”参数失败"));
    }

    private AbstractFormView open() {
        FormShowParameter link = new FormShowParameter();
        link.setFormId("bcm_link_integration");
        link.setCustomParam("modelId", modelId);
        link.setCustomParam("view", "1");
        link.setCustomParam("resultMap", Collections.singletonMap("fy", "FY2026"));
        // The page is shown from the app home as its parent. The host then switches to the new
        // page, so later commands act on it.
        host.run("use bcm_apphome").showForm(link);
        return host.run("use bcm_link_integration");
    }
}
