/*
 * Runs auto float on a report spread without a view. It configures AutoFloatWithoutViewHandle with
 * the model id and an organization relation supplier, and records each base point's float
 * direction. It then clears sequence cells, floats, refreshes data, calls clearNoDataRC and
 * renumbers sequences, in that order. It also applies spread filters from a template and builds
 * the organization relation member supplier.
 */
package kd.fi.bcm.formplugin.report.floatreport;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.business.olap.IRelaMembSupplier;
import kd.fi.bcm.business.olap.OrgRelaMembSupplier;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.formplugin.report.multi.ModelDataProvider;
import kd.fi.bcm.formplugin.report.util.ReportDataUtil;
import kd.fi.bcm.formplugin.template.util.TemplateFloatUtil;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.ReportDataRefleshService;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInfo;

/**
 * 自动浮动
 */
public class CTMOTService {

    public static void autoFloat(String cube, long modelId, boolean isCsl, long orgId, String orgNum, SpreadManager sm,
                                 TemplateModel templateModel) {
        AutoFloatWithoutViewHandle impl = new AutoFloatWithoutViewHandle(sm, templateModel);
        impl.setModelId(modelId);
        impl.setRelaMembSupplier(getOrgRelaMembSupplier(modelId, orgId, orgNum));
        // Passes each base point's horizontal flag to the static cacheFloatType before floating
        // starts.
        for (PositionInfo positionInfo : sm.getAreaManager().getPostionInfoSet()) {
            if (positionInfo.getBasePoints() != null && !positionInfo.getBasePoints().isEmpty()) {
                for (BasePointInfo basePointInfo : positionInfo.getBasePoints()) {
                    AutoFloatWithoutViewHandle.cacheFloatType(basePointInfo.isDirectHoriz());
                }
            }
        }
        // Sequence areas are blanked before floating and renumbered only at the end, after refresh
        // and clearNoDataRC, so numbering follows the final layout.
        AutoFloatUtil.clearOldSeqInfo(sm);
        impl.autoFloat(isCsl,orgNum);

        // The refresh gets a new supplier for the same model and organization instead of the one
        // set on the handle.
        new ReportDataRefleshService().reflesh(sm, cube, getOrgRelaMembSupplier(modelId, orgId, orgNum), null);
        TemplateFloatUtil.clearNoDataRC(sm);
        AutoFloatUtil.reGenerateSeqCol(sm);

    }



    public static void setSpreadFilter(long modelID, SpreadManager spm, DynamicObject templateDy,Map<String,String> dimMap) {
        // The template model is looked up by the id field of templateDy.
        TemplateModel template = ModelDataProvider.getTemplateModel(templateDy.getLong("id"));
        ReportDataUtil.setSpreadFilter(spm, template,dimMap);
    }



    protected static IRelaMembSupplier<String, String> getOrgRelaMembSupplier(long modelId, long orgId,
                                                                             String orgNum) {
        // Raw cast of OrgRelaMembSupplier to the String-typed supplier interface.
        return (IRelaMembSupplier) new OrgRelaMembSupplier(orgId, orgNum, modelId);
    }

}
