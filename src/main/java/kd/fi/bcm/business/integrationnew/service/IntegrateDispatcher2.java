package kd.fi.bcm.business.integrationnew.service;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.integrationnew.ctx.IIntegrateContext;
import kd.fi.bcm.business.integrationnew.ctx.IntegrateContext;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;

/**
 * Runs data-integration requests: one run per organisation and scheme, each with its own
 * context, handed to the collector. Runs are done in the calling thread; the result tells whether
 * everything ran there (true) or was left to run in the background (false, which this dispatcher
 * does not do).
 */
public class IntegrateDispatcher2 {

    private IntegrateDispatcher2() {
    }

    /** Runs every organisation/scheme pair of the request. */
    public static boolean submitTaskDistribute(IntegrateEntity entity, boolean isSync, boolean isEntryIntegrate,
            Consumer<IIntegrateContext> collector) {
        for (Pair<Pair<Long, String>, Pair<Long, String>> orgScheme : entity.getOrgSchemePairs()) {
            IntegrateContext ctx = new IntegrateContext(entity.getModel(), orgScheme.p2, entity.getCurrency(),
                    entity.getScene(), entity.getYear(), entity.getPeriod(), orgScheme.p1, null);
            entity.getCustomParams().forEach(ctx::putCustomParam);
            ctx.putCustomParam("isEntryIntegrate", isEntryIntegrate);
            // the report collection reads the run's scenario from the context's parameters
            ctx.putCustomParam("scene", entity.getScene());
            collector.accept(ctx);
        }
        return true;
    }

    /** Same as submitTaskDistribute. */
    public static boolean submitTask2(IntegrateEntity entity, boolean isSync, boolean isEntryIntegrate,
            Consumer<IIntegrateContext> collector) {
        return submitTaskDistribute(entity, isSync, isEntryIntegrate, collector);
    }

    /**
     * Runs the schemes (rows with id and number) for one organisation at the data address, limited
     * to the templates given; currencyDim is the currency dimension.
     */
    public static boolean submitTask(boolean isSync, Long orgId, DynamicObjectCollection schemes,
            Pair<Long, String> currencyDim, Pair<Long, String> model, Pair<Long, String> scene,
            Pair<Long, String> currency, Pair<Long, String> year, Pair<Long, String> period, HashSet<Long> templateIds,
            Consumer<IIntegrateContext> collector) {
        IDNumberTreeNode org = MemberReader.findEntityMemberById(model.p2, orgId);
        Pair<Long, String> orgPair = Pair.onePair(orgId,
                org == null || org == IDNumberTreeNode.NotFoundTreeNode ? null : org.getNumber());
        for (DynamicObject scheme : schemes) {
            IntegrateContext ctx = new IntegrateContext(model, Pair.onePair(scheme.getLong("id"),
                    scheme.getString("number")), currency, scene, year, period, orgPair, null);
            ctx.getTemplateIds().addAll(templateIds);
            ctx.putCustomParam("currencyDim", currencyDim);
            collector.accept(ctx);
        }
        return true;
    }

    /** How many of the members exist, and the members (id, number, name) of the dimension's member entity by id. */
    public static Pair<Integer, Map<Object, DynamicObject>> getMember(DynamicObject dimension, List<Long> memberIds) {
        Map<Object, DynamicObject> members = new LinkedHashMap<>();
        for (DynamicObject m : QueryServiceHelper.query(dimension.getString("membermodel"), "id,number,name",
                new QFilter[]{new QFilter("id", "in", memberIds)})) {
            members.put(m.getLong("id"), m);
        }
        return Pair.onePair(members.size(), members);
    }
}
