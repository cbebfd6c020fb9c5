// Stand-in for the host platform: the sheet handler of the standard import; puts each row's values into a bill of the import.
package kd.bos.form.plugin.impt;

import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.impt.SheetHandler;

public class BatchImportSheetHandler extends SheetHandler {
    protected ImportContext ctx;
    protected String url;
    protected Map<Integer, String> nameRow = new LinkedHashMap<>();

    public BatchImportSheetHandler() {
    }

    public BatchImportSheetHandler(ImportContext ctx, String url) {
        this.ctx = ctx;
        this.url = url;
    }

    /** The first row names the fields; each later row becomes one bill. */
    @Override
    public void handleRow(ParsedRow row) {
        if (row.getRowNum() == 0) {
            nameRow = new LinkedHashMap<>(row.getData());
            return;
        }
        if (row.isEmpty() || ctx == null) {
            return;
        }
        JSONObject data = new JSONObject();
        for (Map.Entry<Integer, String> name : nameRow.entrySet()) {
            data.put(name.getValue(), row.get(name.getKey()));
        }
        ctx.addBillData(url, new ImportBillData(data, row.getRowNum(), row.getRowNum()));
    }

    @Override
    public void endDocument() {
        if (ctx != null) {
            ctx.setResolveComplete(url);
        }
    }
}
