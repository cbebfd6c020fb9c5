package kd.fi.bcm.business.integrationnew.util;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.integrationnew.ctx.IIntegrateContext;
import kd.fi.bcm.common.Pair;

/**
 * The reverse lookup of a scheme's one-to-one member mappings (bcm_issinglemap): for a dimension of the
 * model, which source member each of its members is mapped from.
 */
public class SingleMapModel {

    private final IIntegrateContext inteCtx;

    /** Model dimension id -> (model member number -> (mapping row id, source member number)). */
    private final Map<Long, Map<String, Pair<Long, String>>> mappedByDimension = new HashMap<>();

    public SingleMapModel(IIntegrateContext inteCtx) {
        this.inteCtx = inteCtx;
    }

    /** Reads once the single mappings of the scheme's dimension mappings whose target is the model's dimension. */
    public void buildTar(Long dimensionId) {
        if (dimensionId == null || mappedByDimension.containsKey(dimensionId)) {
            return;
        }
        Object schemeId = inteCtx.getSchema().p1;
        java.util.List<Object> dimMapIds = new java.util.ArrayList<>();
        for (DynamicObject dimMap : QueryServiceHelper.query("bcm_isdimmap", "id", new QFilter[]{
                new QFilter("scheme", "=", schemeId), new QFilter("isdimmaptargentry.tagdimension", "=", dimensionId)})) {
            dimMapIds.add(dimMap.getLong("id"));
        }
        Map<String, Pair<Long, String>> members = new HashMap<>();
        if (!dimMapIds.isEmpty()) {
            for (DynamicObject row : QueryServiceHelper.query("bcm_issinglemap", "id,targmembnumber,srcmembnumber", new QFilter[]{
                    new QFilter("schemeid", "=", schemeId), new QFilter("dimmapid", "in", dimMapIds)})) {
                members.putIfAbsent(row.getString("targmembnumber"), Pair.onePair(row.getLong("id"), row.getString("srcmembnumber")));
            }
        }
        mappedByDimension.put(dimensionId, members);
    }

    /** The mapping row id and source member number that the model member of the dimension (by number) is mapped from; null when unmapped. */
    public Pair<Long, String> getSrc(String srcDimNum, String srcMembNumb) {
        DynamicObject dimension = QueryServiceHelper.queryOne("bcm_dimension", "id", new QFilter[]{
                new QFilter("model", "=", inteCtx.getModel().p1), new QFilter("number", "=", srcDimNum)});
        if (dimension == null) {
            return null;
        }
        buildTar(dimension.getLong("id"));
        return mappedByDimension.get(dimension.getLong("id")).get(srcMembNumb);
    }

}
