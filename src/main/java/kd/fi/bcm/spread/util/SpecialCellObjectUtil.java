package kd.fi.bcm.spread.util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.model.DimMember;
import kd.fi.bcm.spread.model.IDimMember;

/**
 * Special objects kept on cells. Hidden members of a float area ("hidemems") sit on the area's
 * first row or column cell: one member per hidden dimension.
 */
public class SpecialCellObjectUtil implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final String HIDE_MEMBERS = "hidemems";

    /** Keeps the member among the cell's hidden members, replacing the one of the same dimension. */
    public static void addHideMembers(Cell cell, DimMember member) {
        if (cell == null || member == null) {
            return;
        }
        List<IDimMember> members = getHideMembers(cell);
        List<IDimMember> updated = members == null ? new ArrayList<>(4) : new ArrayList<>(members);
        String dimNumber = member.getDimension() == null ? null : member.getDimension().getNumber();
        updated.removeIf(m -> m.getDimension() != null && dimNumber != null && dimNumber.equals(m.getDimension().getNumber()));
        updated.add(member);
        cell.setUserObject(HIDE_MEMBERS, updated);
    }

    /** The cell's hidden members; null when it keeps none. */
    @SuppressWarnings("unchecked")
    public static List<IDimMember> getHideMembers(Cell cell) {
        if (cell == null) {
            return null;
        }
        Object value = cell.getUserObject(HIDE_MEMBERS);
        return value instanceof List ? (List<IDimMember>) value : null;
    }
}
