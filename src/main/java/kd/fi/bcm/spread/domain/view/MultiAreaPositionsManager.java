package kd.fi.bcm.spread.domain.view;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;

import kd.fi.bcm.spread.domain.ColumnDimDomain;
import kd.fi.bcm.spread.domain.RowDimDomain;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.model.dao.Tuple;

/**
 * The data areas of a spread, each with the dimensions along its rows and its columns, plus the
 * floating members deleted from the areas (kept until the next save).
 */
public class MultiAreaPositionsManager implements Serializable {

    private static final long serialVersionUID = 1L;

    private final LinkedHashMap<PositionInfo, Tuple<RowDimDomain, ColumnDimDomain>> areas = new LinkedHashMap<>();
    private final List<Object[]> dynaDelVals = new ArrayList<>();
    private SpreadManager sm;

    public void setSm(SpreadManager sm) {
        this.sm = sm;
    }

    public SpreadManager getSm() {
        return sm;
    }

    /** Adds a data area; missing domains are made empty. */
    public void addArea(PositionInfo position, RowDimDomain rowDomain, ColumnDimDomain colDomain) {
        areas.put(position, new Tuple<>(rowDomain == null ? new RowDimDomain() : rowDomain,
            colDomain == null ? new ColumnDimDomain() : colDomain));
    }

    /** Removes the areas that start where the given one starts (or have its range). */
    public void removeArea(PositionInfo position) {
        areas.keySet().removeIf(p -> p == position || sameArea(p, position));
    }

    private static boolean sameArea(PositionInfo a, PositionInfo b) {
        return Objects.equals(a.getStartPosition(), b.getStartPosition())
            || a.getAreaRange() != null && a.getAreaRange().equals(b.getAreaRange());
    }

    /** The areas, in the order added (a live view). */
    public Set<PositionInfo> getPostionInfoSet() {
        return areas.keySet();
    }

    public Iterator<Map.Entry<PositionInfo, Tuple<RowDimDomain, ColumnDimDomain>>> iterator() {
        return areas.entrySet().iterator();
    }

    public void forEach(Consumer<Map.Entry<PositionInfo, Tuple<RowDimDomain, ColumnDimDomain>>> action) {
        for (Map.Entry<PositionInfo, Tuple<RowDimDomain, ColumnDimDomain>> e : new ArrayList<>(areas.entrySet())) {
            action.accept(e);
        }
    }

    private Tuple<RowDimDomain, ColumnDimDomain> domains(PositionInfo position) {
        Tuple<RowDimDomain, ColumnDimDomain> t = areas.get(position);
        if (t == null && position != null) {
            PositionInfo stored = searchStorePositionInfo(position);
            t = stored == null ? null : areas.get(stored);
        }
        return t;
    }

    public Tuple<RowDimDomain, ColumnDimDomain> getRowAndColDomainByPosition(PositionInfo position) {
        return domains(position);
    }

    public RowDimDomain getRowDimDoman(PositionInfo position) {
        Tuple<RowDimDomain, ColumnDimDomain> t = domains(position);
        return t == null ? null : t.k;
    }

    public ColumnDimDomain getColDimDomain(PositionInfo position) {
        Tuple<RowDimDomain, ColumnDimDomain> t = domains(position);
        return t == null ? null : t.v;
    }

    /** Empties the row and column dimensions of every area. */
    public void reSetRowColDimDomain() {
        for (Map.Entry<PositionInfo, Tuple<RowDimDomain, ColumnDimDomain>> e : areas.entrySet()) {
            e.setValue(new Tuple<>(new RowDimDomain(), new ColumnDimDomain()));
        }
    }

    /** The stored area with the start and range of the given one (the same area after a round trip). */
    public PositionInfo searchStorePositionInfo(PositionInfo position) {
        if (position == null) {
            return null;
        }
        if (areas.containsKey(position)) {
            return position;
        }
        for (PositionInfo p : areas.keySet()) {
            if (Objects.equals(p.getAreaRange(), position.getAreaRange())
                && Objects.equals(p.getStartPosition(), position.getStartPosition())) {
                return p;
            }
        }
        return null;
    }

    /** The stored area with the range. */
    public PositionInfo searchStorePositionInfo(String areaRange) {
        for (PositionInfo p : areas.keySet()) {
            if (Objects.equals(p.getAreaRange(), areaRange)) {
                return p;
            }
        }
        return null;
    }

    /** Like {@link #searchStorePositionInfo(PositionInfo)}, also matching an area that only shares the start. */
    public PositionInfo searchStorePositionInfodev(PositionInfo position) {
        PositionInfo p = searchStorePositionInfo(position);
        if (p == null && position != null) {
            for (PositionInfo s : areas.keySet()) {
                if (Objects.equals(s.getStartPosition(), position.getStartPosition())) {
                    return s;
                }
            }
        }
        return p;
    }

    public PositionInfo findPositionInfo(String startPosition, String areaRange) {
        for (PositionInfo p : areas.keySet()) {
            if (Objects.equals(p.getStartPosition(), startPosition) && Objects.equals(p.getAreaRange(), areaRange)) {
                return p;
            }
        }
        return null;
    }

    /**
     * Keeps floating members deleted from an area: the area, the member numbers (in dimension order),
     * a value, and whether the delete is to be saved.
     */
    public void putDynaDelVal(PositionInfo position, String[] memberNumbers, Object value, boolean save) {
        dynaDelVals.add(new Object[] {position, memberNumbers, value, save});
    }

    public List<Object[]> getDynaDelVal() {
        return dynaDelVals;
    }

    public void clearDynaDelVals() {
        dynaDelVals.clear();
    }
}
