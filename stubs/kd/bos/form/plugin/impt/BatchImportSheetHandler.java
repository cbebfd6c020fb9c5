// Stand-in for the host platform: the sheet handler of the standard import; puts each row's values into a bill of the import.
package kd.bos.form.plugin.impt;

import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.MainEntityType;
import kd.bos.impt.SheetHandler;

public class BatchImportSheetHandler extends SheetHandler {
    protected ImportContext ctx;
    protected MainEntityType mainEntityType;
    protected String url;
    protected Map<String, Object> option = new LinkedHashMap<>();
    protected HeartBeat heartbeat;
    protected Map<Integer, String> nameRow = new LinkedHashMap<>();
    /** The bill being read: handed on once its entry rows are read, as the importing thread may take it at once. */
    private ImportBillData lastBillData;
    /** Row 1 holds only a title that names no field: the export writer's layout, whose keys are on row 2, data from row 5. */
    private boolean titled;
    /** The row of the keys of a titled sheet: 1, or 2 where the title is an import template's tag "name # entity # app". */
    private int keyRow;

    public BatchImportSheetHandler(ImportContext ctx, MainEntityType mainEntityType, String url, HeartBeat heartbeat) {
        this.ctx = ctx;
        this.mainEntityType = mainEntityType;
        this.url = url;
        this.heartbeat = heartbeat;
    }

    public BatchImportSheetHandler(ImportContext ctx, MainEntityType mainEntityType, String url,
            Map<String, Object> option, HeartBeat heartbeat) {
        this(ctx, mainEntityType, url, heartbeat);
        if (option != null) {
            this.option = option;
        }
    }

    /**
     * The first row names the fields ("model.number" names a property of a reference field); each later row becomes one bill.
     * A sheet of the export writer's layout (a title alone on row 1) has its field keys on row 2 and its data from row 5; one
     * of an import template's layout (row 1 tagged "name # entity # app") its keys on row 3 and its data from row 5, and a
     * tag of another entity refuses the sheet.
     */
    @Override
    public void handleRow(ParsedRow row) {
        if (heartbeat != null) {
            heartbeat.refresh();
        }
        if (row.getRowNum() == 0) {
            nameRow = new LinkedHashMap<>(row.getData());
            String title = nameRow.size() == 1 ? nameRow.values().iterator().next() : null;
            titled = title != null && mainEntityType != null && mainEntityType.getProperties().get(title.split("\\.")[0]) == null;
            keyRow = titled && title.contains(" # ") ? 2 : 1;
            if (keyRow == 2 && !mainEntityType.getName().equalsIgnoreCase(title.split(" # ", -1)[1])) {
                throw new kd.bos.exception.KDBizException("The sheet is of the import template of " + title.split(" # ", -1)[1] + ", not of "
                        + mainEntityType.getName() + ".");
            }
            return;
        }
        if (titled && row.getRowNum() < 4) {
            if (row.getRowNum() == keyRow) {
                nameRow = new LinkedHashMap<>(row.getData());
            }
            return;
        }
        if (row.isEmpty() || ctx == null) {
            return;
        }
        JSONObject data = new JSONObject();
        boolean continued = lastBillData != null;
        for (Map.Entry<Integer, String> name : nameRow.entrySet()) {
            Object value = row.get(name.getKey());
            continued &= value == null || value.toString().isEmpty() || isEntryColumn(name.getValue());
        }
        for (Map.Entry<Integer, String> name : nameRow.entrySet()) {
            String[] path = name.getValue().split("\\.", 2);
            JSONObject bill = data;
            if (path.length == 2 && mainEntityType != null && mainEntityType.getProperties().get(path[0]) instanceof kd.bos.dataentity.metadata.ICollectionProperty) {
                // "entry.field" names a field of the bill's entry: the row gives one entry row
                if (!data.containsKey(path[0])) {
                    com.alibaba.fastjson.JSONArray rows = new com.alibaba.fastjson.JSONArray();
                    rows.add(new JSONObject());
                    data.put(path[0], rows);
                }
                data = data.getJSONArray(path[0]).getJSONObject(0);
                path = path[1].split("\\.", 2);
            }
            if (path.length == 2 && !hasValue(row.get(name.getKey()))) {
                // an empty cell of a reference names none
            } else if (path.length == 2) {
                JSONObject reference = data.getJSONObject(path[0]);
                if (reference == null) {
                    reference = new JSONObject();
                    data.put(path[0], reference);
                }
                reference.put(path[1], row.get(name.getKey()));
            } else if (data == bill && mainEntityType != null && mainEntityType.getProperties().get(path[0]) instanceof kd.bos.entity.property.BooleanProp
                    && hasValue(row.get(name.getKey()))) { // a check box's cell: true or false (1 or 0)
                String value = row.get(name.getKey()).toString();
                data.put(path[0], "true".equalsIgnoreCase(value) || "1".equals(value));
            } else if (data == bill && mainEntityType != null && mainEntityType.getProperties().get(path[0]) instanceof kd.bos.entity.property.MuliLangTextProp
                    && hasValue(row.get(name.getKey()))) { // a multi-language text's cell: its text per language (the current one's)
                data.put(path[0], new kd.bos.dataentity.entity.LocaleString(row.get(name.getKey()).toString()));
            } else {
                data.put(path[0], row.get(name.getKey()));
            }
            data = bill;
        }
        if (continued) { // a row that leaves the bill's own columns empty gives its entries one more row each
            for (String entry : data.keySet()) {
                Object entryRows = data.get(entry);
                JSONObject entryRow = entryRows instanceof com.alibaba.fastjson.JSONArray ? ((com.alibaba.fastjson.JSONArray) entryRows).getJSONObject(0) : null;
                if (entryRow != null && hasValue(entryRow)) {
                    JSONObject lastBill = lastBillData.getData();
                    if (!lastBill.containsKey(entry)) {
                        lastBill.put(entry, new com.alibaba.fastjson.JSONArray());
                    }
                    lastBill.getJSONArray(entry).add(entryRow);
                }
            }
            return;
        }
        for (Object entryRows : data.values()) { // an entry with no value on the bill's first row starts with no row
            if (entryRows instanceof com.alibaba.fastjson.JSONArray && !hasValue(((com.alibaba.fastjson.JSONArray) entryRows).getJSONObject(0))) {
                ((com.alibaba.fastjson.JSONArray) entryRows).clear();
            }
        }
        if (lastBillData != null) {
            ctx.addBillData(url, lastBillData);
        }
        lastBillData = new ImportBillData(data, row.getRowNum(), row.getRowNum());
    }

    private static boolean hasValue(Object value) {
        return value instanceof JSONObject ? ((JSONObject) value).values().stream().anyMatch(BatchImportSheetHandler::hasValue)
                : value != null && !value.toString().isEmpty();
    }

    private boolean isEntryColumn(String name) {
        String[] path = name.split("\\.", 2);
        return path.length == 2 && mainEntityType != null && mainEntityType.getProperties().get(path[0]) instanceof kd.bos.dataentity.metadata.ICollectionProperty;
    }

    @Override
    public void endDocument() {
        if (ctx != null) {
            if (lastBillData != null) {
                ctx.addBillData(url, lastBillData);
                lastBillData = null;
            }
            ctx.setResolveComplete(url);
        }
    }
}
