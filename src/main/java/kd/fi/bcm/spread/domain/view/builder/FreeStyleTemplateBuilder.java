package kd.fi.bcm.spread.domain.view.builder;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.ColumnDimDomain;
import kd.fi.bcm.spread.domain.RowDimDomain;
import kd.fi.bcm.spread.domain.view.FilterView;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInfo;
import kd.fi.bcm.spread.model.IDimMember;
import kd.fi.bcm.spread.model.IDimension;

/**
 * Builds one data area of a free-style template: the area's start row and start column are its header
 * cells (left as they are); every cell after them whose row and column name a member of each dimension
 * placed on the area's rows and columns becomes a data cell that carries the page and view
 * point members, the members of the row dimensions placed on its row (the i-th member of each row
 * dimension on the i-th row after the header row) and those of the column dimensions placed on its
 * column, or the members picked on its row's and its column's header cells. Each floating part of the area fixes the
 * header members of the lines across it (see {@link #fixMembersOfFloatingParts}).
 */
public class FreeStyleTemplateBuilder extends AbstractBuilder {

    private final Sheet sheet;
    private final FilterView filter;
    private final RowDimDomain rowDomain;
    private final ColumnDimDomain colDomain;
    private final PositionInfo position;

    public FreeStyleTemplateBuilder(Sheet sheet, FilterView filter, RowDimDomain rowDomain, ColumnDimDomain colDomain,
            PositionInfo position) {
        this.sheet = sheet;
        this.filter = filter;
        this.rowDomain = rowDomain;
        this.colDomain = colDomain;
        this.position = position;
    }

    @Override
    public void doBuild() {
        if (position == null || position.getAreaRange() == null) {
            return;
        }
        RangeModel area = new RangeModel(position.getAreaRange());
        Set<String> rowDims = dimNumbers(rowDomain == null ? null : rowDomain.getDimensions());
        Set<String> colDims = dimNumbers(colDomain == null ? null : colDomain.getDimensions());
        sheet.iteratorRangeCells(area, true, cell -> {
            if (cell.getRow() == area.getY_start() && cell.getCol() != area.getX_start()) {
                colDims.addAll(cell.getMemberFromUserObjectDimNumbers().keySet());
            } else if (cell.getCol() == area.getX_start() && cell.getRow() != area.getY_start()) {
                rowDims.addAll(cell.getMemberFromUserObjectDimNumbers().keySet());
            }
        });
        sheet.iteratorRangeCells(area, true, cell -> {
            if (cell.getRow() == area.getY_start() || cell.getCol() == area.getX_start()) {
                return;
            }
            // a cell whose row or column leaves out a dimension placed on the area's rows or columns is no data cell
            cell.setMdDataDomain(names(sheet.getCell(cell.getRow(), area.getX_start()), rowDomain == null ? null : rowDomain.getDimensions(),
                    cell.getRow() - area.getY_start() - 1, rowDims) && names(sheet.getCell(area.getY_start(), cell.getCol()),
                    colDomain == null ? null : colDomain.getDimensions(), cell.getCol() - area.getX_start() - 1, colDims));
            cell.clearMembersOfUserObject();
            if (!cell.isMdDataDomain()) {
                return;
            }
            if (filter != null) {
                cell.addDims2UserObject(filter.getViewPointDomain().getAllMembers());
                cell.addDims2UserObject(filter.getPageDomain().getAllMembers());
            }
            addNth(cell, rowDomain == null ? null : rowDomain.getDimensions(), cell.getRow() - area.getY_start() - 1);
            addNth(cell, colDomain == null ? null : colDomain.getDimensions(), cell.getCol() - area.getX_start() - 1);
            cell.addDims2UserObject(sheet.getCell(cell.getRow(), area.getX_start()).getMemberFromUserObject());
            cell.addDims2UserObject(sheet.getCell(area.getY_start(), cell.getCol()).getMemberFromUserObject());
        });
        fixMembersOfFloatingParts(area);
    }

    /**
     * Each floating part of the area holds, for each line across it outside its floating range (a column of a part that
     * floats top to bottom, a row of one that floats left to right), the members of that line's header cell, keyed by the
     * line's offset from the area's start position.
     */
    private void fixMembersOfFloatingParts(RangeModel area) {
        String start = position.getStartPosition() == null ? ExcelUtils.xy2Pos(area.getX_start(), area.getY_start()) : position.getStartPosition();
        for (BasePointInfo point : position.getBasePoints()) {
            if (point.getDynaRange() == null) {
                continue;
            }
            RangeModel dyna = new RangeModel(point.getDynaRange());
            boolean horiz = point.isDirectHoriz();
            int first = horiz ? ExcelUtils.pos2Y(start) : ExcelUtils.pos2X(start);
            point.getFixMemberPosition().clear();
            for (int line = horiz ? area.getY_start() : area.getX_start(); line <= (horiz ? area.getY_end() : area.getX_end()); line++) {
                if (horiz ? dyna.isRowInArea(line) : dyna.isColInArea(line)) {
                    continue;
                }
                Cell header = horiz ? sheet.getCell(line, area.getX_start()) : sheet.getCell(area.getY_start(), line);
                if (header != null && !header.getMemberFromUserObject().isEmpty()) {
                    point.getFixMemberPosition().put(line - first, new java.util.ArrayList<>(header.getMemberFromUserObject()));
                }
            }
        }
    }

    private static Set<String> dimNumbers(List<IDimension> dims) {
        Set<String> numbers = new HashSet<>();
        if (dims != null) {
            dims.forEach(dim -> numbers.add(dim.getNumber()));
        }
        return numbers;
    }

    /** Whether the header cell and the index-th members of the dimensions name each of the placed dimensions. */
    private static boolean names(Cell header, List<IDimension> dims, int index, Set<String> placed) {
        Set<String> named = new HashSet<>(header.getMemberFromUserObjectDimNumbers().keySet());
        if (dims != null) {
            for (IDimension dim : dims) {
                if (index >= 0 && index < dim.getMembers().size()) {
                    named.add(dim.getNumber());
                }
            }
        }
        return named.containsAll(placed);
    }

    private static void addNth(Cell cell, List<IDimension> dims, int index) {
        if (dims == null) {
            return;
        }
        for (IDimension dim : dims) {
            List<IDimMember> members = dim.getMembers();
            if (index >= 0 && index < members.size()) {
                cell.addDim2UserObject(members.get(index));
            }
        }
    }
}
