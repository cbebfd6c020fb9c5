/*
 * Marks the report cells that have a type "1" attachment with a blue corner mark showing "A", and
 * removes marks that no longer apply. controlStyle first clears the marks left by the previous
 * run. It then queries the attachments' dimension strings for the plugin's model and builds each
 * cell's dimension combination within rangeModel. Cells that match are flagged with the
 * "setCornerMark" user object and sent to the client through setAttachmentMark. The spread model
 * is cached after each pass so that the flags are still there for the next clear.
 */
package kd.fi.bcm.formplugin.report.style;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IClientViewProxy;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.chkcheck.model.DimensionCombination;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.formplugin.report.AbstractMultiReportPlugin;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.util.SpreadMemberUtil;

import org.apache.commons.collections.MapUtils;

public class CellControlerByAttachment {
    private AbstractMultiReportPlugin plugin;
    /**
     * Range of cells that controlStyle scans, so set it through setRangeModel before calling
     * controlStyle.
     */
    private RangeModel rangeModel;

    public CellControlerByAttachment(AbstractMultiReportPlugin plugin) {
        this.plugin = plugin;
    }

    public RangeModel getRangeModel() {
        return rangeModel;
    }

    public void setRangeModel(RangeModel rangeModel) {
        this.rangeModel = rangeModel;
    }


    /**
     * Sends every range in one "setCornerMark" client call; vi true with text shows the mark and
     * vi false with empty text hides it. An empty list sends nothing.
     */
    public static void setAttachmentMark(IClientViewProxy view, List<Map<String, Integer>> rangedetails, String text, boolean vi) {
        if (!rangedetails.isEmpty()) {
            List<Map<String, Object>> parameters = new ArrayList<>(10);
            Map<String, Object> parameter = new HashMap<>(16);
            parameter.put("range", rangedetails.toArray());
            parameter.put("vi", vi);
            parameter.put("text", text);
            parameter.put("bc", "#5582f3");
            parameter.put("fc", "white");
            parameter.put("pos", new int[]{0});
            parameters.add(parameter);
            if (!parameters.isEmpty()) {
                SpreadClientInvoker.invokeMethod(view, "setCornerMark", "report", parameters.toArray());
            }
        }

    }


    /**
     * Builds the match set before walking the cells, so checking each cell is a hash lookup
     * instead of a query.
     */
    public void controlStyle() {
        // Clearing comes first so a cell whose attachment was deleted loses its mark, even when
        // the query below finds nothing and returns early.
        clearAttachmentMark();
        long modelId = plugin.getModelId();
        QFilter filter = new QFilter("noteinfo.model", "=", modelId);
        QFilter typeFilter = new QFilter("noteinfo.attachmenttype", "=", "1");
        QFilter[] filters = {filter, typeFilter};
        DynamicObjectCollection dys = QueryServiceHelper.query("bcm_chkattachment", "noteinfo.dimensionstr", filters);
        if (dys == null || dys.isEmpty()) {
            return;
        }
        // A set removes duplicate dimension strings when several attachments share one
        // combination.
        Set<String> strSet = new HashSet<>(16);
        for (DynamicObject dy : dys) {
            strSet.add(dy.getString("noteinfo.dimensionstr"));
        }
        SpreadManager sm = plugin.getSpreadModel();
        Map<String, String> pageMemberMap = new HashMap<>(16);
        // Fills pageMemberMap with page-dimension members and returns the organisation number that
        // each cell's member map is built from.
        String orgNum = SpreadMemberUtil.fillPageDimMembers(modelId, sm, pageMemberMap);

        Map<DimTypesEnum, Object> commonParam = plugin.getCurrentReportCommonParam("number", true);
        // One combination object is reused for every cell; each cell's members are put into it
        // before its combined string is compared.
        DimensionCombination dimCombination = new DimensionCombination(modelId);
        List<Map<String, Integer>> rangedetails=new ArrayList<>(16);
        sm.getBook().getSheet(0).iteratorRangeCells(rangeModel, cell -> {
            Map<String, String> cellDimMemberMap = SpreadMemberUtil.getCellDimMemberMap(pageMemberMap, orgNum, commonParam, cell, modelId, false);
            // Cells that give no dimension members, such as header cells, are skipped.
            if (MapUtils.isEmpty(cellDimMemberMap)){
                return;
            }
            SpreadMemberUtil.dealCellOrgDimMemMap(cellDimMemberMap);
            dimCombination.putAll(cellDimMemberMap);
            if (strSet.contains(dimCombination.getDimensionCombineStr())){
                Map<String, Integer> rangedetail = new HashMap<>(16);
                rangedetail.put("r", cell.getRow());
                rangedetail.put("c", cell.getCol());
                // Each range covers only the cell at r and c, with rc and cc of 1.
                rangedetail.put("rc", 1);
                rangedetail.put("cc", 1);
                // This flag is how clearAttachmentMark finds the cell on the next run.
                cell.setUserObject("setCornerMark",true);
                rangedetails.add(rangedetail);
            }
        });
        setAttachmentMark(plugin.getClientViewProxy(), rangedetails, "A",true);
        // Caching stores the new flags so the next controlStyle call can clear them.
        plugin.cacheSpreadModel(sm);
    }


    /**
     * Scans every cell of the first sheet, not only rangeModel, so marks outside the current range
     * are removed too.
     */
    private void clearAttachmentMark() {

        List<Map<String, Integer>> clearRangedetails = new ArrayList<>(16);

        SpreadManager spreadManager = plugin.getSpreadModel();
        spreadManager.getBook().getSheet(0).iteratorCells(cell -> {
            if (!cell.isMdDataDomain())
                return;

            // A default of false makes cells that were never flagged fail the test rather than
            // fail the cast.
            if ((boolean) cell.getUserObject("setCornerMark",false)) {
                Map<String, Integer> rangedetail = new HashMap<>(16);
                rangedetail.put("r", cell.getRow());
                rangedetail.put("c", cell.getCol());
                rangedetail.put("rc", 1);
                rangedetail.put("cc", 1);
                cell.removeUserObject("setCornerMark");
                clearRangedetails.add(rangedetail);
            }
        });
        setAttachmentMark(plugin.getClientViewProxy(), clearRangedetails, "",false);
        plugin.cacheSpreadModel(spreadManager);
    }


}
