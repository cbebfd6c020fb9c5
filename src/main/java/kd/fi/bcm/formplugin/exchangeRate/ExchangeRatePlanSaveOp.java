package kd.fi.bcm.formplugin.exchangeRate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Save of bcm_entitymembertree: a new rate plan (an exchange-rate member saved from bcm_exchangerateplan_edit, no
 * parent yet) is placed under the model's rate plans' root RateEntity, after its last plan, as the rate formula
 * page (its plans directly under RateEntity) and the maintenance (its newest plan by dseq) read them; a stored plan saved
 * again from that page keeps its place and creation. A saved plan's shared
 * scenes (mulscene, while issharescene is ticked) are kept in bcm_rateplanscenes by rateplan, where the plan page, the
 * maintenance and the rate import read them.
 */
public class ExchangeRatePlanSaveOp extends AbstractOperationServicePlugIn {

    /** A plan's place and creation, which the plan page does not fill. */
    private static final String[] PLACE_FIELDS = {"parent", "longnumber", "level", "dseq", "isleaf", "creator", "createtime"};

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        for (DynamicObject plan : e.getDataEntities()) {
            if (!plan.getBoolean("isexchangerate") || plan.get("parent") != null) {
                continue;
            }
            DynamicObject stored = QueryServiceHelper.queryOne("bcm_entitymembertree", String.join(",", PLACE_FIELDS),
                    new QFilter[]{new QFilter("id", "=", plan.getLong("id"))});
            if (stored != null) {
                // a stored plan saved again from the plan page (a new record of the fields it shows) keeps the rest as stored
                for (String field : PLACE_FIELDS) {
                    plan.set(field, stored.get(field));
                }
                continue;
            }
            Object modelId = plan.get("model") instanceof DynamicObject ? plan.getDynamicObject("model").getPkValue() : plan.get("model");
            DynamicObject rateRoot = QueryServiceHelper.queryOne("bcm_entitymembertree", "id,longnumber,level",
                    new QFilter[]{new QFilter("model", "=", modelId), new QFilter("number", "=", "RateEntity")});
            if (rateRoot == null) {
                continue;
            }
            // after the model's last exchange-rate member: the maintenance takes the one of highest dseq as the newest plan
            int lastSeq = 0;
            for (DynamicObject member : QueryServiceHelper.query("bcm_entitymembertree", "dseq",
                    new QFilter[]{new QFilter("model", "=", modelId), new QFilter("isexchangerate", "=", Boolean.TRUE)})) {
                lastSeq = Math.max(lastSeq, member.getInt("dseq"));
            }
            plan.set("parent", rateRoot.getLong("id"));
            plan.set("longnumber", rateRoot.getString("longnumber") + "!" + plan.getString("number"));
            plan.set("level", rateRoot.getInt("level") + 1);
            plan.set("dseq", lastSeq + 1);
            plan.set("isleaf", true);
        }
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        for (DynamicObject plan : e.getDataEntities()) {
            if (!plan.getBoolean("isexchangerate")) {
                continue;
            }
            DeleteServiceHelper.delete("bcm_rateplanscenes", new QFilter[]{new QFilter("rateplan", "=", plan.getLong("id"))});
            if (!plan.getBoolean("issharescene")) {
                continue;
            }
            List<DynamicObject> shareScenes = new ArrayList<>();
            for (DynamicObject scene : plan.getDynamicObjectCollection("mulscene")) {
                DynamicObject shareScene = BusinessDataServiceHelper.newDynamicObject("bcm_rateplanscenes");
                shareScene.set("rateplan", plan.getLong("id"));
                shareScene.set("scene", scene.getLong("fbasedataid_id"));
                shareScenes.add(shareScene);
            }
            SaveServiceHelper.save(shareScenes.toArray(new DynamicObject[0]));
        }
    }
}
