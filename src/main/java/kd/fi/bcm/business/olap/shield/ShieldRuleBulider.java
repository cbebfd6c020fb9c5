package kd.fi.bcm.business.olap.shield;

import java.util.ArrayList;
import java.util.List;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.common.util.LongUtil;

/**
 * Shield (not-computable) rules of a model: a rule (bcm_aggshieldrule) is a dimension's set of
 * shielded dimensions, their short numbers joined by ","; bcm_aggshieldruledis assigns a rule to
 * a member.
 */
public class ShieldRuleBulider {
    private static final String RULE = "bcm_aggshieldrule";
    private static final String RULE_DIS = "bcm_aggshieldruledis";
    private final long modelId;

    public ShieldRuleBulider(long modelId) {
        this.modelId = modelId;
    }

    public ShieldRuleBulider(String modelId) {
        this(LongUtil.toLong(modelId));
    }

    /** The model's other dimensions, which a member of the dimension can shield: name and short number. */
    public List<ComboItem> getComboItem(String dimensionId) {
        List<ComboItem> items = new ArrayList<>();
        for (DynamicObject dim : QueryServiceHelper.query("bcm_dimension", "id,name,shortnumber",
                new QFilter[]{new QFilter("model", "=", modelId)}, "dseq")) {
            if (!String.valueOf(dim.getLong("id")).equals(dimensionId) && dim.getString("shortnumber") != null) {
                items.add(new ComboItem(new LocaleString(dim.getString("name")), dim.getString("shortnumber")));
            }
        }
        return items;
    }

    public static String getRuleStrByMem(long dimensionId, Object memberId) {
        for (DynamicObject dis : QueryServiceHelper.query(RULE_DIS, "rule", new QFilter[]{new QFilter("member", "=", LongUtil.toLong(memberId))})) {
            DynamicObject rule = QueryServiceHelper.queryOne(RULE, "rule", new QFilter[]{
                    new QFilter("id", "=", dis.getLong("rule")), new QFilter("dimension", "=", dimensionId)});
            if (rule != null) {
                return rule.getString("rule");
            }
        }
        return null;
    }

    public static String getRuleStrByMem(String dimensionId, Object memberId) {
        return getRuleStrByMem(LongUtil.toLong(dimensionId), memberId);
    }

    /** The id of the dimension's rule with these shielded dimensions, created when the model has none yet. */
    public long getShieldRule(long dimensionId, String shieldedDims) {
        QFilter filter = new QFilter("model", "=", modelId).and(new QFilter("dimension", "=", dimensionId)).and(new QFilter("rule", "=", shieldedDims));
        DynamicObject rule = QueryServiceHelper.queryOne(RULE, "id", filter.toArray());
        if (rule != null) {
            return rule.getLong("id");
        }
        DynamicObject created = BusinessDataServiceHelper.newDynamicObject(RULE);
        created.set("model", modelId);
        created.set("dimension", dimensionId);
        created.set("rule", shieldedDims);
        SaveServiceHelper.save(new DynamicObject[]{created});
        return created.getLong("id");
    }

    /** Gives the member the rule; rule id 0 leaves it without one. */
    public void save(long dimensionId, long memberId, long ruleId) {
        DeleteServiceHelper.delete(RULE_DIS, new QFilter[]{new QFilter("member", "=", memberId)});
        if (ruleId != 0L) {
            DynamicObject dis = BusinessDataServiceHelper.newDynamicObject(RULE_DIS);
            dis.set("rule", ruleId);
            dis.set("member", memberId);
            SaveServiceHelper.save(new DynamicObject[]{dis});
        }
    }

    /**
     * Keeps a year member's dynamic-computing control: the rule (0 when the year is not blocked), the
     * enable year, the year blocked (null for the enable year) and the exception periods
     * (fields enablefy, blockfy, exceperiod, hasexceperiod chosen: no caller reads them back).
     */
    public void saveDynOlapInfo(String enableYear, String blockedYear, Long dimensionId, Long memberId, long ruleId, String excePeriod, Boolean hasExcePeriod) {
        DeleteServiceHelper.delete(RULE_DIS, new QFilter[]{new QFilter("member", "=", memberId)});
        DynamicObject dis = BusinessDataServiceHelper.newDynamicObject(RULE_DIS);
        dis.set("rule", ruleId);
        dis.set("member", memberId);
        dis.set("enablefy", enableYear);
        dis.set("blockfy", blockedYear);
        dis.set("exceperiod", excePeriod);
        dis.set("hasexceperiod", hasExcePeriod);
        SaveServiceHelper.save(new DynamicObject[]{dis});
    }
}
