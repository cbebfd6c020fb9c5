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
     * currency for DC and EC), merged (see caculateData) and numbered in their order. Where the template names a seller
     * and a purchaser data model, the rows are instead those the seller's and the buyer's organisations kept in them,
     * paired (see pair).
     */
    public static IntrMergeResult generateData(IntrMergeParam intrMergeParam) {
        DynamicObject tmpl = QueryServiceHelper.queryOne("bcm_papertemplate", "seller.id,purchaser.id",
                new QFilter[]{new QFilter("id", "=", intrMergeParam.getTemplateId())});
        boolean paired = tmpl != null && tmpl.getLong("seller.id") != 0L && tmpl.getLong("purchaser.id") != 0L;
        List<IntrRow> rows = new ArrayList<>(16);
        List<IntrRow> sellerRows = new ArrayList<>(16);
        List<IntrRow> buyerRows = new ArrayList<>(16);
        List<IntrMergeParam> orgs = new ArrayList<>(16);
        orgs.add(intrMergeParam);
        String modelNumber = MemberReader.findModelNumberById(intrMergeParam.getModel().p1);
        for (DynamicObject child : QueryServiceHelper.query("bcm_entitymembertree", "id,number,longnumber", new QFilter[]{
                new QFilter("model", "=", intrMergeParam.getModel().p1), new QFilter("parent", "=", intrMergeParam.getEntity().p1)}, "number")) {
            IntrMergeParam childParam = new IntrMergeParam(intrMergeParam.getModel(), intrMergeParam.getTemplateId(),
                    Tuple.create(child.getLong("id"), child.getString("number"), child.getString("longnumber")), intrMergeParam.getScenario(),
                    intrMergeParam.getYear(), intrMergeParam.getPeriod(), intrMergeParam.getCurrency());
            childParam.setModelNumber(modelNumber);
            orgs.add(childParam);
        }
        for (IntrMergeParam org : orgs) {
            if (paired) {
                sellerRows.addAll(QueryIntrDataHelper.queryIntrDataConvertName(org, tmpl.getLong("seller.id")).getRows());
                buyerRows.addAll(QueryIntrDataHelper.queryIntrDataConvertName(org, tmpl.getLong("purchaser.id")).getRows());
            } else {
                rows.addAll(QueryIntrDataHelper.queryIntrDataConvertName(org).getRows());
            }
        }
        IntrMergeResult result = paired ? pair(intrMergeParam, sellerRows, buyerRows) : caculateData(intrMergeParam, rows);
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
    public static IntrMergeResult caculateData(IntrMergeParam intrMergeParam, List<IntrRow> rows) {
        return caculateData(intrMergeParam, new IntrMergeContext(intrMergeParam), rows, new ArrayList<>(0));
    }

    /** caculateData on the template's merge context, rows being one only where the given fields (the paired rows' own keys) are equal too. */
    private static IntrMergeResult caculateData(IntrMergeParam intrMergeParam, IntrMergeContext context, List<IntrRow> sourceRows, List<String> rowKeys) {
        List<IntrField> head = new ArrayList<>(context.getMergeFieldMap().values());
        List<String> keys = context.getBuyerUniqueKeys().isEmpty() ? context.getJoinKeys() : context.getBuyerUniqueKeys();
        String modelNumber = MemberReader.findModelNumberById(intrMergeParam.getModel().p1);
        Map<List<Object>, IntrRow> merged = new LinkedHashMap<>(16);
        for (IntrRow row : sourceRows) {
            List<Object> key = new ArrayList<>(keys.size());
            for (String field : keys) {
                key.add(plain(row.getData().get(field)));
            }
            for (String field : rowKeys) {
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

    /**
     * The seller's rows joined with the buyer's on the join keys, a buyer's row seen from the seller (its organisation
     * and counterparty swapped): each seller's row takes the first buyer's row of the same keys not yet taken; a joined
     * row holds each merge field of the side that has it (the seller's where both do); a row with no partner stays.
     * The joined rows merged (caculateData), rows of other join keys or seller's unique fields staying apart.
     */
    private static IntrMergeResult pair(IntrMergeParam intrMergeParam, List<IntrRow> sellerRows, List<IntrRow> buyerRows) {
        IntrMergeContext context = new IntrMergeContext(intrMergeParam);
        List<IntrRow> rows = new ArrayList<>(sellerRows.size() + buyerRows.size());
        Map<List<Object>, java.util.Deque<Map<String, Object>>> open = new java.util.HashMap<>(16);
        for (IntrRow row : sellerRows) {
            Map<String, Object> data = lay(context, context.getSellerFieldMap(), row.getData(), new LinkedHashMap<>(16));
            open.computeIfAbsent(joinKey(context, data), key -> new java.util.ArrayDeque<>()).add(data);
            rows.add(new IntrRow(data, rows.size()));
        }
        for (IntrRow row : buyerRows) {
            Map<String, Object> seen = new LinkedHashMap<>(row.getData());
            seen.put(IntrConstant.FIELD_ORG_NUMBER, row.getData().get(IntrConstant.FIELD_IC_NUMBER));
            seen.put(IntrConstant.FIELD_IC_NUMBER, row.getData().get(IntrConstant.FIELD_ORG_NUMBER));
            Map<String, Object> partner = open.getOrDefault(joinKey(context, seen), new java.util.ArrayDeque<>()).poll();
            if (partner != null) {
                lay(context, context.getBuyerFieldMap(), seen, partner);
            } else {
                rows.add(new IntrRow(lay(context, context.getBuyerFieldMap(), seen, new LinkedHashMap<>(16)), rows.size()));
            }
        }
        List<String> rowKeys = new ArrayList<>(context.getJoinKeys());
        rowKeys.addAll(context.getSellerUniqueKeys());
        return caculateData(intrMergeParam, context, rows, rowKeys);
    }

    /** The merge fields a side holds (its own and the join keys) laid from its row into the joined row where still empty. */
    private static Map<String, Object> lay(IntrMergeContext context, Map<String, IntrField> side, Map<String, Object> from, Map<String, Object> into) {
        for (String field : context.getMergeFields()) {
            if ((side.containsKey(field) || context.getJoinKeys().contains(field)) && into.get(field) == null) {
                into.put(field, from.get(field));
            }
        }
        return into;
    }

    private static List<Object> joinKey(IntrMergeContext context, Map<String, Object> data) {
        List<Object> key = new ArrayList<>(context.getJoinKeys().size());
        for (String field : context.getJoinKeys()) {
            key.add(plain(data.get(field)));
        }
        return key;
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
