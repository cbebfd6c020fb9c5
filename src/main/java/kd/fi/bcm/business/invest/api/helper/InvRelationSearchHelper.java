package kd.fi.bcm.business.invest.api.helper;

import kd.fi.bcm.business.invest.function.TripleConsumer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.bcm.common.Pair;

import com.google.common.collect.Table;
import java.util.Collection;

public class InvRelationSearchHelper {

    /**
     * Shows the effective templates of the collection: the display text "number name" joined by
     * ";", the configuration and the numbers joined by ",", handed to the consumer. Rows may be
     * templates (number, name) or effect-template entry rows (template in "temp"/"tempnew", with
     * "isexcept"). The configuration lists "templateId:isExcept" per row, joined by ";", as
     * analysisEachRow reads it back.
     */
    public static void buildShowTxtAndConfig(Collection collection, TripleConsumer<String, String, String> consumer) {
        buildTxt(collection, "temp", consumer);
    }

    /** As buildShowTxtAndConfig, for the new-style sheet templates (entry field "tempnew"). */
    public static void buildShowTxtAndConfigNew(Collection collection, TripleConsumer<String, String, String> consumer) {
        buildTxt(collection, "tempnew", consumer);
    }

    private static void buildTxt(Collection<?> rows, String tempField, TripleConsumer<String, String, String> consumer) {
        java.util.StringJoiner txt = new java.util.StringJoiner(";");
        java.util.StringJoiner cfg = new java.util.StringJoiner(";");
        java.util.StringJoiner numbers = new java.util.StringJoiner(",");
        if (rows != null) {
            for (Object o : rows) {
                if (!(o instanceof DynamicObject)) {
                    continue;
                }
                DynamicObject dy = (DynamicObject) o;
                DynamicObject tpl = dy;
                String isExcept = "0";
                if (dy.getDataEntityType().getProperty(tempField) != null) {
                    Object t = dy.get(tempField);
                    if (!(t instanceof DynamicObject)) {
                        continue;
                    }
                    tpl = (DynamicObject) t;
                    Object e = dy.getDataEntityType().getProperty("isexcept") != null ? dy.get("isexcept")
                            : dy.getDataEntityType().getProperty("isexceptnew") != null ? dy.get("isexceptnew") : null;
                    isExcept = e == null ? "0" : e.toString();
                }
                txt.add(tpl.getString("number") + " " + tpl.getString("name"));
                cfg.add(tpl.getPkValue() + ":" + isExcept);
                numbers.add(tpl.getString("number"));
            }
        }
        consumer.accept(txt.toString(), cfg.toString(), numbers.toString());
    }

    /** Reads a configuration of buildShowTxtAndConfig: row index -> template id -> isExcept, in order. */
    public static Table<Integer, Long, String> analysisEachRow(String tmpConfig) {
        Table<Integer, Long, String> table = com.google.common.collect.TreeBasedTable.create();
        if (tmpConfig == null || tmpConfig.trim().isEmpty()) {
            return table;
        }
        int row = 0;
        for (String item : tmpConfig.split(";")) {
            String t = item.trim();
            if (t.isEmpty()) {
                continue;
            }
            String[] parts = t.split(":", 2);
            try {
                table.put(row++, Long.parseLong(parts[0].trim()), parts.length > 1 ? parts[1].trim() : "0");
            } catch (NumberFormatException e) {
                // not a template id: skipped
            }
        }
        return table;
    }

    /**
     * Fills an entry from a configuration table: runs clear, then for each row (in order) hands
     * addRow the row index, the template row of the entity (id, number, name) and its isExcept
     * flag; templates no longer found are skipped.
     */
    public static void loadTemp(Table<Integer, Long, String> table, String templateEntity, Runnable clear,
            TripleConsumer<Integer, DynamicObject, String> addRow) {
        clear.run();
        if (table == null || table.isEmpty()) {
            return;
        }
        Map<Object, DynamicObject> templates = kd.bos.servicehelper.BusinessDataServiceHelper.loadFromCache(templateEntity,
                "id,number,name", new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("id", "in", table.columnKeySet())});
        int index = 0;
        for (Table.Cell<Integer, Long, String> cell : table.cellSet()) {
            DynamicObject tpl = templates.get(cell.getColumnKey());
            if (tpl != null) {
                addRow.accept(index++, tpl, cell.getValue());
            }
        }
    }

    /** The elimination templates (bcm_invelimtemplate) named by the rows' "invelimtemplates" ids, by id. */
    public static Map<Object, DynamicObject> getNewTempId2Dy(ArrayList<DynamicObject> rows) {
        return loadTempId2Dy(rows);
    }

    private static Map<Object, DynamicObject> loadTempId2Dy(Collection<DynamicObject> rows) {
        java.util.Set<Long> ids = new java.util.HashSet<>(16);
        for (DynamicObject row : rows) {
            if (row == null || row.getDataEntityType().getProperty("invelimtemplates") == null) {
                continue;
            }
            String text = row.getString("invelimtemplates");
            if (text == null) {
                continue;
            }
            for (String id : text.split(",")) {
                if (!id.trim().isEmpty()) {
                    ids.add(Long.valueOf(id.trim()));
                }
            }
        }
        Map<Object, DynamicObject> result = new java.util.HashMap<>(16);
        if (ids.isEmpty()) {
            return result;
        }
        DynamicObject[] temps = kd.bos.servicehelper.BusinessDataServiceHelper.load("bcm_invelimtemplate", "*",
                new kd.bos.orm.query.QFilter("id", "in", ids).toArray());
        for (DynamicObject temp : temps) {
            result.put(temp.getLong("id"), temp);
        }
        return result;
    }

    /**
     * The elimination templates of the row's investment relation (its "invelimtemplate" ids and its
     * "effectnewtemp" numbers), the latter found by number and group through finder.
     */
    public static Pair<DynamicObjectCollection, DynamicObjectCollection> getTempAndTempNewPair(DynamicObject row,
            Map<Object, DynamicObject> templatesById, java.util.function.BiFunction<Long, String, DynamicObject> finder) {
        DynamicObjectCollection temps = new DynamicObjectCollection();
        DynamicObjectCollection newTemps = new DynamicObjectCollection();
        String ids = row.getDataEntityType().getProperty("invelimtemplates") != null ? row.getString("invelimtemplates") : null;
        if (ids != null) {
            for (String id : ids.split(",")) {
                DynamicObject t = id.trim().isEmpty() ? null : templatesById.get(Long.valueOf(id.trim()));
                if (t != null) {
                    temps.add(t);
                }
            }
        }
        String numbers = row.getDataEntityType().getProperty("effectnewtempnumbers") != null
                ? row.getString("effectnewtempnumbers") : null;
        if (numbers != null) {
            for (String number : numbers.split(",")) {
                DynamicObject t = number.trim().isEmpty() ? null : finder.apply(0L, number.trim());
                if (t != null) {
                    newTemps.add(t);
                }
            }
        }
        return Pair.onePair(temps, newTemps);
    }

    /**
     * Loads, in one query each, the elimination templates (bcm_invelimtemplatebase) of tempIds and the
     * sheet-template entries (bcm_invsheetttplentrys) of tempNewIds with their sheet templates
     * (bcm_papertemplate), then runs the collected fill actions on them. Returns the entries by id.
     */
    public static Object queryDataAndDoFillRowAction(List<Long> tempIds, List<Consumer<Map<Object,DynamicObject>>> fillRowActions, List<Long> tempNewIds, List<BiConsumer<Map<Object,DynamicObject>,Map<Object,DynamicObject>>> fillRowNewActions) {
        Map<Object, DynamicObject> temps = new java.util.HashMap<>(16);
        if (tempIds != null && !tempIds.isEmpty()) {
            temps = kd.bos.servicehelper.BusinessDataServiceHelper.loadFromCache("bcm_invelimtemplatebase", "id,number,name",
                    new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("id", "in", new java.util.HashSet<>(tempIds))});
        }
        if (fillRowActions != null) {
            for (Consumer<Map<Object, DynamicObject>> action : fillRowActions) {
                action.accept(temps);
            }
        }
        Map<Object, DynamicObject> entries = new java.util.HashMap<>(16);
        Map<Object, DynamicObject> sheets = new java.util.HashMap<>(16);
        if (tempNewIds != null && !tempNewIds.isEmpty()) {
            entries = kd.bos.servicehelper.BusinessDataServiceHelper.loadFromCache("bcm_invsheetttplentrys", "id,number,sheettemplate",
                    new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("id", "in", new java.util.HashSet<>(tempNewIds))});
            java.util.Set<Long> sheetIds = new java.util.HashSet<>(16);
            for (DynamicObject entry : entries.values()) {
                Long sheetId = refId(entry.get("sheettemplate"));
                if (sheetId != null) {
                    sheetIds.add(sheetId);
                }
            }
            if (!sheetIds.isEmpty()) {
                sheets = kd.bos.servicehelper.BusinessDataServiceHelper.loadFromCache("bcm_papertemplate", "id,number,group",
                        new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("id", "in", sheetIds)});
            }
        }
        if (fillRowNewActions != null) {
            for (BiConsumer<Map<Object, DynamicObject>, Map<Object, DynamicObject>> action : fillRowNewActions) {
                action.accept(entries, sheets);
            }
        }
        return entries;
    }

    /** The id of a reference value: the id of a DynamicObject, or the value itself as a number; null when empty. */
    private static Long refId(Object ref) {
        if (ref instanceof DynamicObject) {
            return ((DynamicObject) ref).getLong("id");
        }
        if (ref == null || ref.toString().trim().isEmpty()) {
            return null;
        }
        try {
            return Long.valueOf(ref.toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Reads the link-template configuration ("id:isexcept;...") of a row, records its template ids in
     * tempIds and adds an action that, given the loaded templates by id, appends one effecttemp row per
     * found template (temtype bcm_invelimtemplatebase, temp, isexcept).
     */
    public static void collectTempAndFillRowAction(String tmpConfig, DynamicObjectCollection effectTemp, List<Long> tempIds, List<Consumer<Map<Object,DynamicObject>>> fillRowActions) {
        final Table<Integer, Long, String> table = analysisEachRow(tmpConfig);
        if (table.isEmpty()) {
            return;
        }
        tempIds.addAll(table.columnKeySet());
        fillRowActions.add(temps -> {
            for (Table.Cell<Integer, Long, String> cell : table.cellSet()) {
                if (temps.get(cell.getColumnKey()) == null) {
                    continue;
                }
                DynamicObject configRow = effectTemp.addNew();
                configRow.set("temtype", "bcm_invelimtemplatebase");
                configRow.set("temp", cell.getColumnKey());
                configRow.set("isexcept", cell.getValue());
            }
        });
    }

    /**
     * As collectTempAndFillRowAction, for the sheet-template entries (temtype bcm_invsheetttplentrys):
     * each effecttemp row also gets the entry number and the group of the entry's sheet template.
     */
    public static void collectTempNewAndFillRowAction(String tmpNewConfig, DynamicObjectCollection effectTemp, List<Long> tempNewIds, List<BiConsumer<Map<Object,DynamicObject>,Map<Object,DynamicObject>>> fillRowNewActions) {
        final Table<Integer, Long, String> table = analysisEachRow(tmpNewConfig);
        if (table.isEmpty()) {
            return;
        }
        tempNewIds.addAll(table.columnKeySet());
        fillRowNewActions.add((entries, sheets) -> {
            for (Table.Cell<Integer, Long, String> cell : table.cellSet()) {
                DynamicObject entry = entries.get(cell.getColumnKey());
                if (entry == null) {
                    continue;
                }
                Long sheetId = refId(entry.get("sheettemplate"));
                DynamicObject sheet = sheetId == null ? null : sheets.get(sheetId);
                Long group = sheet == null ? null : refId(sheet.get("group"));
                DynamicObject configRow = effectTemp.addNew();
                configRow.set("temtype", "bcm_invsheetttplentrys");
                configRow.set("temp", cell.getColumnKey());
                configRow.set("isexcept", cell.getValue());
                configRow.set("group", group == null ? 0L : group);
                configRow.set("number", entry.getString("number"));
            }
        });
    }

    /** The elimination templates (bcm_invelimtemplate) named by the rows' "invelimtemplates" ids, by id. */
    public static Map<Object, DynamicObject> getNewTempId2Dy(DynamicObjectCollection doc) {
        return loadTempId2Dy(doc);
    }


}
