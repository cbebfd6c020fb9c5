package kd.fi.bcm.business.util;

import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;

import kd.fi.bcm.spread.domain.view.SpreadManager;

public class SpreadMemUtil {

    /** The sheet of the template (its stored "data"); null when the template or its sheet is missing. */
    public static SpreadManager querySpreadManager(Long templateId) {
        if (templateId == null) {
            return null;
        }
        kd.bos.dataentity.entity.DynamicObject dy = kd.bos.servicehelper.QueryServiceHelper.queryOne(
                "bcm_templateentity", "data", new kd.bos.orm.query.QFilter[]{
                        new kd.bos.orm.query.QFilter("id", "=", templateId)});
        String data = dy == null ? null : dy.getString("data");
        return data == null || data.isEmpty() ? null
                : kd.fi.bcm.spread.domain.view.JsonSerializerUtil.toSpreadManager(data);
    }

    public static SpreadManager querySpreadManager(long templateId) {
        return querySpreadManager(Long.valueOf(templateId));
    }

    public static List<Map<String, Set<String>>> analysisMemberFromSheet(SpreadManager spreadManager, TemplateModel templateModel, String[] strings) {
        // PENDING formplugin/report/AbstractMultiReportPlugin.java:6440; formplugin/report/ReportListPlugin.java:3752
        return null;
    }

    public static String getMemFromFilter(SpreadManager spreadModel, String member) {
        // PENDING formplugin/report/AbstractMultiReportPlugin.java:13782
        return null;
    }

    public static Pair<Set<String>, Set<String>> getFixAndFloatDimByPositionInfo(PositionInfo positionInfo) {
        // PENDING formplugin/report/floatreport/OffsetLogicImpl.java:314; formplugin/report/floatreport/OffsetLogicImpl.java:347
        return null;
    }

    public static List<Map<String, Set<String>>> analysisMemberFromSheet(Object value, Object value2, String[] strings) {
        // PENDING formplugin/excel/action/ExcelYearCarryAction.java:945
        return null;
    }

}
