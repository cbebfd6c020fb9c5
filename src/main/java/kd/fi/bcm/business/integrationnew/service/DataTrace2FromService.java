package kd.fi.bcm.business.integrationnew.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.integrationnew.model.DataTraceFrom;
import kd.fi.bcm.business.integrationnew.model.DataTraceFromItem;
import kd.fi.bcm.business.integrationnew.servicehelper.IntegrateServiceHelper;
import kd.fi.bcm.business.util.TransMemberUtil;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DataTraceSourceEnum;
import kd.fi.bcm.common.enums.integration.CollectStatusEnum;

/**
 * Where a model cell's value came from by data integration: the collection log row that the newest scheme
 * collection wrote for the cell (IntegrateServiceHelper.collect).
 */
public class DataTrace2FromService {

    private final long modelId;
    /** The scheme whose collections are traced; 0 for every scheme of the model. */
    private final long schemeId;

    public DataTrace2FromService(long modelId, long schemeId) {
        this.modelId = modelId;
        this.schemeId = schemeId;
    }

    /**
     * The source of the cell (dimension number -> member number) as the collections wrote it: its value (m),
     * its members (d), one item a source row (its scheme and row, its amount, added with "+") and the kind
     * of source (f, DI output); null when no collection wrote the cell.
     */
    public DataTraceFrom queryDataTraceFrom(Map<String,String> memberMap) {
        String currency = memberMap.get("Currency");
        if (TransMemberUtil.EC.equals(currency) || TransMemberUtil.DC.equals(currency)) {
            // the collection writes an EC or DC cell under the organisation's currency (IntegrateServiceHelper.targetMember)
            memberMap = new HashMap<>(memberMap);
            memberMap.put("Currency", TransMemberUtil.getTransOrgAndCurbyOrgId(MemberReader.findEntityMemberByNum(
                    MemberReader.findModelNumberById(modelId), memberMap.get("Entity")), modelId, memberMap.get("Process"), currency).p2);
        }
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("model", "=", modelId));
        filters.add(new QFilter("collectorstate", "=", CollectStatusEnum.SUCCESS.getValue()));
        if (schemeId != 0L) {
            filters.add(new QFilter("scheme", "=", schemeId));
        }
        DataTraceFrom dtf = null;
        BigDecimal total = BigDecimal.ZERO;
        for (DynamicObject log : QueryServiceHelper.query(IntegrateServiceHelper.COLLECT_LOG, "dimmembers,datafrom,result,scheme.number",
                filters.toArray(new QFilter[0]), "id desc")) {
            String cell = log.getString("dimmembers");
            if (cell == null || !matches(IntegrateServiceHelper.parseCell(cell), memberMap)) {
                continue;
            }
            if (dtf == null) {
                dtf = new DataTraceFrom();
                dtf.setD(cell);
                dtf.setF(DataTraceSourceEnum.DI_OUTPUT.getCode());
            }
            total = total.add(new BigDecimal(log.getString("result")));
            for (String row : log.getString("datafrom").split("\n")) {
                Object amount = JSON.parseObject(row).get("amount");
                DataTraceFromItem item = new DataTraceFromItem();
                item.setD(log.getString("scheme.number") + " " + row);
                item.setV(amount == null ? "0" : amount.toString());
                item.setOprt("+");
                dtf.getDf().add(item);
            }
            break; // the newest run that wrote the cell holds its value (a run in EC and one in CNY write the same cell)
        }
        if (dtf != null) {
            dtf.setM(total.toPlainString());
        }
        return dtf;
    }

    /** Whether every member the collection wrote the cell with is the cell's member of that dimension. */
    private static boolean matches(Map<String, String> written, Map<String, String> memberMap) {
        for (Map.Entry<String, String> member : written.entrySet()) {
            if (!member.getValue().equals(memberMap.get(member.getKey()))) {
                return false;
            }
        }
        return !written.isEmpty();
    }

}
