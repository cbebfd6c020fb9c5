package kd.fi.bcm.business.invest.helper;

import kd.fi.bcm.business.invest.function.PentaConsumer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

import java.util.List;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class InvElimPaperHelper {

    /** Whether an elimination sheet has been generated from any of the templates. */
    public static boolean isPaperGenerate(List<Object> templateIds) {
        if (templateIds == null || templateIds.isEmpty()) {
            return false;
        }
        return QueryServiceHelper.exists(SHEET, new QFilter[]{new QFilter("template", "in", templateIds)});
    }

    private static final String SHEET = "bcm_invlimsheetentity";

    private static void locate(DynamicObjectCollection sheets, PentaConsumer<String, String, String, String, String> consumer) {
        for (DynamicObject s : sheets) {
            consumer.accept(s.getString("scenario.number"), s.getString("year.number"), s.getString("period.number"),
                    s.getString("entity.number"), s.getString("number"));
        }
    }

    /** Hands scenario, year, period, organisation and number of each elimination sheet generated from the templates to the consumer. */
    public static void getElimSheetLocate(List<Object> templateIds, PentaConsumer<String, String, String, String, String> consumer) {
        locate(QueryServiceHelper.query(SHEET, "number,scenario.number,year.number,period.number,entity.number",
                new QFilter[]{new QFilter("template", "in", templateIds)}), consumer);
    }

    /** The elimination sheets of the organisations, each also handed to the consumer (scenario, year, period, organisation, number). */
    public static DynamicObjectCollection queryElimSheetByEntityIds(List<Long> entityIds,
            PentaConsumer<String, String, String, String, String> consumer) {
        DynamicObjectCollection sheets = QueryServiceHelper.query(SHEET,
                "id,number,scenario.number,year.number,period.number,entity.number",
                new QFilter[]{new QFilter("entity", "in", entityIds)});
        locate(sheets, consumer);
        return sheets;
    }

}
