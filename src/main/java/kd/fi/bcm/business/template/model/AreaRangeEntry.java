/*
 * Keeps an area's range, start cell and seq in the entry's own field map, and its row, column and
 * working paper column settings in lists. load reads an area row of the template entity, and fill
 * writes the same fields back into a row. For the detail entries, load hands the rows to
 * RowDimensionEntry and ColDimensionEntry, and fill hands each setting the matching collection.
 * The working paper column list is filled only through addColDimEntryExt: load and fill never read
 * or write it.
 */
package kd.fi.bcm.business.template.model;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * A data area of a template: its cell range (e.g. "B3:F20"), the cell where the member headers
 * start, and its row and column dimensions (plus the working paper columns).
 */
public class AreaRangeEntry extends DynaEntryObject {

    private static final long serialVersionUID = 1L;

    public static final String ENTRY = "areapositionentry";

    /**
     * Transient, so an area that has been serialized and read back has no template until it is
     * rebuilt.
     */
    private transient TemplateModel template;

    private final List<RowDimensionEntry> rowDimEntries = new ArrayList<>();

    private final List<ColDimensionEntry> colDimEntries = new ArrayList<>();

    private final List<ColDimensionEntryExt> colDimEntriesExt = new ArrayList<>();

    public AreaRangeEntry(TemplateModel template) {
        this.template = template;
    }

    public TemplateModel getTemplate() {
        return template;
    }

    public String getAreaRange() {
        return getString("arearange");
    }

    public void setAreaRange(String areaRange) {
        put("arearange", areaRange);
    }

    public String getStartPosition() {
        return getString("startposition");
    }

    public void setStartPosition(String startPosition) {
        put("startposition", startPosition);
    }

    public List<RowDimensionEntry> getRowDimEntries() {
        return rowDimEntries;
    }

    public List<ColDimensionEntry> getColDimEntries() {
        return colDimEntries;
    }

    public List<ColDimensionEntryExt> getColDimEntriesExt() {
        return colDimEntriesExt;
    }

    public void addRowDimEntry(RowDimensionEntry entry) {
        rowDimEntries.add(entry);
    }

    public void addColDimEntry(ColDimensionEntry entry) {
        colDimEntries.add(entry);
    }

    public void addColDimEntryExt(ColDimensionEntryExt entry) {
        colDimEntriesExt.add(entry);
    }

    /** Reads an area row of the template entity with its row and column detail entries. */
    AreaRangeEntry load(DynamicObject row) {
        setAreaRange(row.getString("arearange"));
        // Each field is read only when the row's entity type has it; if a field is missing, the
        // value already held stays as it was.
        if (row.getDataEntityType().getProperty("startposition") != null) {
            setStartPosition(row.getString("startposition"));
        }
        if (row.getDataEntityType().getProperty(SEQ) != null) {
            setSeq(row.getInt(SEQ));
        }
        if (row.getDataEntityType().getProperty(RowDimensionEntry.ENTRY) != null) {
            // The supplier hands this area to each setting made while grouping, so each row
            // setting can point back to its own area.
            rowDimEntries.addAll(new RowDimensionEntry(this).loadDynaObject(
                    row.getDynamicObjectCollection(RowDimensionEntry.ENTRY), () -> this));
        }
        if (row.getDataEntityType().getProperty(ColDimensionEntry.ENTRY) != null) {
            // The ColDimensionEntry built here is used only to call loadDynaObject; the settings
            // it returns are new objects, one per dimension. Because these are added, calling load
            // twice on one area doubles its settings.
            colDimEntries.addAll(new ColDimensionEntry(this).loadDynaObject(
                    row.getDynamicObjectCollection(ColDimensionEntry.ENTRY), () -> this));
        }
        return this;
    }

    void fill(DynamicObject row) {
        // Unlike load, fill writes startposition and seq without checking the row's type, so the
        // row must have those fields.
        row.set("arearange", getAreaRange());
        row.set("startposition", getStartPosition());
        row.set(SEQ, getSeq());
        // Details are appended to the row's existing collection, which is not cleared first.
        // Filling a row that already holds details adds to them.
        DynamicObjectCollection rows = row.getDynamicObjectCollection(RowDimensionEntry.ENTRY);
        for (RowDimensionEntry e : rowDimEntries) {
            e.fill(rows);
        }
        DynamicObjectCollection cols = row.getDynamicObjectCollection(ColDimensionEntry.ENTRY);
        for (ColDimensionEntry e : colDimEntries) {
            e.fill(cols);
        }
    }

    /** A new row of an area's detail entry (row or column members) with seq set. */
    static DynamicObject newDetailRow(String detailEntry, int seq) {
        // A new template object is built only to reach the detail entry's row type. The row that
        // is returned belongs to that object's collection, not to any stored template.
        DynamicObject template = BusinessDataServiceHelper.newDynamicObject(TemplateModel.ENTITY);
        DynamicObject area = template.getDynamicObjectCollection(ENTRY).addNew();
        DynamicObject row = area.getDynamicObjectCollection(detailEntry).addNew();
        row.set(SEQ, seq);
        return row;
    }
}
