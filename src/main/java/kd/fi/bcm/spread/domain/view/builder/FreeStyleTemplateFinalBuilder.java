package kd.fi.bcm.spread.domain.view.builder;

import java.io.Serializable;
import java.util.Map;

import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.ColumnDimDomain;
import kd.fi.bcm.spread.domain.RowDimDomain;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.model.IDimMember;
import kd.fi.bcm.spread.model.dao.Tuple;

/**
 * Turns the spread of a template into the sheet of its report: each data area's cells become data
 * cells that carry the page, view point, row and column members (see {@link FreeStyleTemplateBuilder}).
 */
public class FreeStyleTemplateFinalBuilder implements Serializable {

    private static final long serialVersionUID = 1L;

    /** User data of a data cell: its members as "dimension:member" pairs joined by '|'. */
    private static final String CROSS_NUMS = "cross_nums";
    /** User data of a data cell whose members were set by hand (kept in cross_nums, not built). */
    private static final String NOT_CROSS = "not_cross";

    private final SpreadManager spreadManager;
    private final TemplateModel template;

    public FreeStyleTemplateFinalBuilder(SpreadManager spreadManager, Object template) {
        this(spreadManager, template instanceof TemplateModel ? (TemplateModel) template : null);
    }

    public FreeStyleTemplateFinalBuilder(SpreadManager spreadManager, TemplateModel template) {
        this.spreadManager = spreadManager;
        this.template = template;
    }

    public FreeStyleTemplateFinalBuilder() {
        this(null, (TemplateModel) null);
    }

    /**
     * Builds every data area of the first sheet. With clearTemplateValues the values typed into the
     * template's data cells (not its header cells) are dropped (the report reads them from the cube);
     * with withCrossNumbers each data cell also keeps its members as text (cross_nums). Cells of a
     * read-only template are locked.
     */
    public void doBuildReport(boolean clearTemplateValues, boolean withCrossNumbers) {
        if (spreadManager == null) {
            return;
        }
        Sheet sheet = spreadManager.getBook().getSheet(0);
        boolean readOnly = template != null && template.getIsOnlyRead();
        java.util.Iterator<Map.Entry<PositionInfo, Tuple<RowDimDomain, ColumnDimDomain>>> areas = spreadManager.getAreaManager().iterator();
        while (areas.hasNext()) {
            Map.Entry<PositionInfo, Tuple<RowDimDomain, ColumnDimDomain>> area = areas.next();
            PositionInfo position = area.getKey();
            if (position.getAreaRange() == null) {
                continue;
            }
            new FreeStyleTemplateBuilder(sheet, spreadManager.getFilter(), area.getValue().k, area.getValue().v, position).doBuild();
            sheet.iteratorRangeCells(new RangeModel(position.getAreaRange()), cell -> {
                if (clearTemplateValues && cell.isMdDataDomain() && !cell.hasFormula()) {
                    cell.setValue(null);
                }
                if (withCrossNumbers && !cell.getUserObject(NOT_CROSS, false)) {
                    cell.setUserObject(CROSS_NUMS, crossNumbers(cell));
                }
                if (readOnly) {
                    cell.setLock(true);
                }
            });
        }
    }

    private static String crossNumbers(Cell cell) {
        StringBuilder sb = new StringBuilder();
        for (IDimMember member : cell.getMemberFromUserObject()) {
            if (member.getDimension() == null) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append('|');
            }
            sb.append(member.getDimension().getNumber()).append(':').append(member.getNumber());
        }
        return sb.toString();
    }
}
