package kd.fi.bcm.spread.domain.view.builder;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.fi.bcm.business.olap.IRelaMembSupplier;
import kd.fi.bcm.business.olap.OrgECTranSupplier;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;
import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.model.dao.MDDataHandleService;

/**
 * Reads the values of a report's data cells from the model's cube, each by the members of its row,
 * column, page and view point (see {@link MDDataHandleService#getCellMembers}), EC as the
 * organisation's currency, as the save writes it.
 */
public class ReportDataRefleshService implements Serializable {

    private static final long serialVersionUID = 1L;

    /** Every data cell of the first sheet gets the cube's value of its members (null when the cube has none). */
    public void reflesh(SpreadManager spreadManager, String cube, Object orgSupplier, IRelaMembSupplier periodSupplier) {
        spreadManager.getBook().getSheet(0).iteratorCells(cell -> {
            if (cell.isMdDataDomain()) {
                read(spreadManager, cell, cube, orgSupplier, periodSupplier);
            }
        });
    }

    /**
     * The data cells that hold a value stored in the cube, as {"r", "c"} of each, for the corner
     * marks of a report opened as a source.
     */
    public List<Map<String, Object>> getStyleCells(SpreadManager spreadManager, String cube, Object orgSupplier, IRelaMembSupplier periodSupplier) {
        List<Map<String, Object>> marks = new ArrayList<>();
        spreadManager.getBook().getSheet(0).iteratorCells(cell -> {
            if (cell.isMdDataDomain() && query(spreadManager, cell, cube, orgSupplier, periodSupplier) != null) {
                Map<String, Object> mark = new LinkedHashMap<>(2);
                mark.put("r", cell.getRow());
                mark.put("c", cell.getCol());
                marks.add(mark);
            }
        });
        return marks;
    }

    /**
     * Reads the data cells of the area inside the range (the rows just loaded of a floating area;
     * the whole area when no range is given). Returns how many cells were read.
     */
    public Object refleshByPosition(SpreadManager spreadManager, PositionInfo position, Object range, String cube, Object orgSupplier,
            IRelaMembSupplier periodSupplier) {
        if (position == null || position.getAreaRange() == null) {
            return 0;
        }
        RangeModel area = range instanceof RangeModel ? (RangeModel) range
            : new RangeModel(range instanceof String ? (String) range : position.getAreaRange());
        int[] read = {0};
        spreadManager.getBook().getSheet(0).iteratorRangeCells(area, cell -> {
            if (cell.isMdDataDomain()) {
                read(spreadManager, cell, cube, orgSupplier, periodSupplier);
                read[0]++;
            }
        });
        return read[0];
    }

    private static void read(SpreadManager spreadManager, Cell cell, String cube, Object orgSupplier, IRelaMembSupplier periodSupplier) {
        cell.setValue(query(spreadManager, cell, cube, orgSupplier, periodSupplier));
        cell.setChangeVal(false);
    }

    @SuppressWarnings("unchecked")
    private static Object query(SpreadManager spreadManager, Cell cell, String cube, Object orgSupplier, IRelaMembSupplier periodSupplier) {
        Map<String, String> members = MDDataHandleService.transEC(MDDataHandleService.getCellMembers(spreadManager, cell,
            orgSupplier instanceof IRelaMembSupplier ? (IRelaMembSupplier<String, String>) orgSupplier : null, periodSupplier),
            new OrgECTranSupplier(MemberReader.findModelIdByNum(cube)));
        String measure = FacTabFieldDefEnum.FIELD_MONEY.getField();
        SelectCommandInfo select = new SelectCommandInfo();
        select.addMeasures(measure);
        members.forEach((dim, member) -> select.addFilter(dim, new String[] {member}));
        Map<String, Object> values = OlapServiceHelper.queryData(select, cube);
        return values.isEmpty() ? null : values.values().iterator().next();
    }
}
