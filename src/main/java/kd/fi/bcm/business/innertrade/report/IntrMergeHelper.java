package kd.fi.bcm.business.innertrade.report;

import kd.fi.bcm.business.innertrade.model.IntrMergeResult;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.innertrade.model.IntrField;
import kd.fi.bcm.business.innertrade.model.IntrMergeContext;
import kd.fi.bcm.business.innertrade.model.IntrRow;

import kd.fi.bcm.business.innertrade.model.IntrMergeParam;
import kd.fi.bcm.business.innertrade.model.IntrTable;
import kd.fi.bcm.common.IntrConstant;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;

public class IntrMergeHelper {

    /**
     * The merged inner-trade table of the parameters' org, period and template: the trade rows kept for the org and
     * for each organisation directly under it (the same template, scenario, year and period, each in its own
     * currency for DC and EC), merged (see caculateData) and numbered in their order.
     */
    public static IntrMergeResult generateData(IntrMergeParam intrMergeParam) {
        List<IntrRow> rows = new ArrayList<>(QueryIntrDataHelper.queryIntrDataConvertName(intrMergeParam).getRows());
        String modelNumber = MemberReader.findModelNumberById(intrMergeParam.getModel().p1);
        for (DynamicObject child : QueryServiceHelper.query("bcm_entitymembertree", "id,number,longnumber", new QFilter[]{
                new QFilter("model", "=", intrMergeParam.getModel().p1), new QFilter("parent", "=", intrMergeParam.getEntity().p1)}, "number")) {
            IntrMergeParam childParam = new IntrMergeParam(intrMergeParam.getModel(), intrMergeParam.getTemplateId(),
                    Tuple.create(child.getLong("id"), child.getString("number"), child.getString("longnumber")), intrMergeParam.getScenario(),
                    intrMergeParam.getYear(), intrMergeParam.getPeriod(), intrMergeParam.getCurrency());
            childParam.setModelNumber(modelNumber);
            rows.addAll(QueryIntrDataHelper.queryIntrDataConvertName(childParam).getRows());
        }
        IntrMergeResult result = caculateData(intrMergeParam, rows);
        for (int i = 0; i < result.getTable().getRows().size(); i++) {
            result.getTable().getRows().get(i).setRowNumber(i);
        }
        return result;
    }

    /**
     * The merged table recalculated from the given rows, on the template's merge fields: rows with the same values of
     * the unique fields (the join keys where the template marks none) are one row, whose numeric fields add up; a
     * member field holds its member (number, name), a numeric one its amount; each row keeps the place of its first.
     * Then each field that the template gives a formula is calculated in each row (IntrCalculateFormulaHelper).
     */
    public static IntrMergeResult caculateData(IntrMergeParam intrMergeParam, List<IntrRow> list) {
        IntrMergeContext context = new IntrMergeContext(intrMergeParam);
        List<IntrField> head = new ArrayList<>(context.getMergeFieldMap().values());
        List<String> keys = context.getBuyerUniqueKeys().isEmpty() ? context.getJoinKeys() : context.getBuyerUniqueKeys();
        String modelNumber = MemberReader.findModelNumberById(intrMergeParam.getModel().p1);
        Map<List<Object>, IntrRow> merged = new LinkedHashMap<>(16);
        for (IntrRow row : list) {
            List<Object> key = new ArrayList<>(keys.size());
            for (String field : keys) {
                key.add(plain(row.getData().get(field)));
            }
            IntrRow into = merged.get(key);
            if (into == null) {
                Map<String, Object> data = new LinkedHashMap<>(head.size());
                for (IntrField field : head) {
                    data.put(field.getNumber(), valueOf(modelNumber, field, row.getData().get(field.getNumber())));
                }
                merged.put(key, new IntrRow(data, row.getRowNumber()));
                continue;
            }
            for (IntrField field : head) {
                if (IntrConstant.DB_DIGITAL_DATA_TYPE.contains(field.getDataType())) {
                    BigDecimal amount = (BigDecimal) valueOf(modelNumber, field, row.getData().get(field.getNumber()));
                    BigDecimal sum = (BigDecimal) into.getData().get(field.getNumber());
                    into.getData().put(field.getNumber(), sum == null ? amount : amount == null ? sum : sum.add(amount));
                }
            }
        }
        List<IntrRow> rows = new ArrayList<>(merged.values());
        IntrCalculateFormulaHelper.calculateFieldFormulas(intrMergeParam, context, keys, rows);
        return IntrMergeResult.ok(new IntrTable(head, rows));
    }

    /** The value a cell or a stored row holds, without its member name. */
    private static Object plain(Object value) {
        return value instanceof Pair ? ((Pair<?, ?>) value).p1 : value;
    }

    /** A field's value in the merged table: a member (number, name) for a member field, an amount for a numeric one. */
    private static Object valueOf(String modelNumber, IntrField field, Object value) {
        Object plain = plain(value);
        if (plain == null || plain.toString().trim().isEmpty()) {
            return null;
        }
        if (IntrConstant.DB_DIGITAL_DATA_TYPE.contains(field.getDataType())) {
            return plain instanceof BigDecimal ? plain : new BigDecimal(plain.toString().trim());
        }
        if ("F7".equals(field.getShowType())) {
            IDNumberTreeNode member = MemberReader.findMemberByNumber(modelNumber, IntrReportHelper.getDimNumber(field.getNumber()), plain.toString());
            if (member != null && member != IDNumberTreeNode.NotFoundTreeNode) {
                return Pair.onePair(member.getNumber(), member.getName());
            }
        }
        return plain;
    }

}
