package kd.fi.bcm.business.invest.service;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.StringJoiner;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.bcm.business.permission.perm.PermissionService;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;

/**
 * Checks on shareholding rows of a model (investment relations and stock ratios): ratios, the
 * organisations involved, references, permissions and combinations that must be unique among the
 * rows checked so far.
 */
public class InvShareholdingValidator<T> extends InvMergeStructValidator<T> {

    private static final String PROJECT = "fi-bcm-business";

    private static final BigDecimal HUNDRED = BigDecimal.valueOf(100);

    private final long modelId;

    private final Set<String> seenCombos = new HashSet<>();

    public InvShareholdingValidator(long modelId) {
        this.modelId = modelId;
    }

    /** A ratio, when given, lies between 0 and 100. */
    public String ratioBetween0To100(String key, String propName) {
        BigDecimal v = decimalValue(key);
        if (v == null || (v.compareTo(BigDecimal.ZERO) >= 0 && v.compareTo(HUNDRED) <= 0)) {
            return null;
        }
        return String.format(ResManager.loadKDString("“%s”必须在0到100之间。", "InvShareholdingValidator_0", PROJECT),
                propName);
    }

    /** The organisation (by number) is a member of the model's entity dimension and is not a shared copy. */
    public String independentOrg(String key, String propName) {
        String number = stringValue(key);
        if (isEmpty(number)) {
            return null;
        }
        IDNumberTreeNode node = MemberReader.findMemberByNumber(MemberReader.findModelNumberById(modelId), "Entity",
                number);
        if (node == null || node == IDNumberTreeNode.NotFoundTreeNode || node.isShare()) {
            return String.format(ResManager.loadKDString("“%1$s”%2$s不是体系中的独立组织。", "InvShareholdingValidator_1",
                    PROJECT), propName, number);
        }
        return null;
    }

    /** The two values differ (e.g. an organisation cannot hold shares of itself). */
    public String notEquals(String key1, String key2) {
        String v1 = stringValue(key1);
        if (v1 != null && v1.equals(stringValue(key2))) {
            return String.format(ResManager.loadKDString("投资单位与被投资单位不能相同：%s。", "InvShareholdingValidator_2",
                    PROJECT), v1);
        }
        return null;
    }

    /** The value of key together with the other keys' values has not been seen in an earlier row. */
    public String uniqueComboByKey(String key, String[] otherKeys) {
        StringJoiner combo = new StringJoiner("|");
        for (String k : otherKeys) {
            combo.add(String.valueOf(stringValue(k)));
        }
        combo.add(String.valueOf(stringValue(key)));
        if (!seenCombos.add(key + "#" + combo)) {
            return String.format(ResManager.loadKDString("数据重复：%s。", "InvShareholdingValidator_3", PROJECT),
                    combo.toString());
        }
        return null;
    }

    public String uniqueComboByKey(String key, String other1, String other2, String other3) {
        return uniqueComboByKey(key, new String[]{other1, other2, other3});
    }

    /** The combination of the given keys' values has not been seen in an earlier row. */
    public String uniqueCombo(String name, String[] keys) {
        StringJoiner combo = new StringJoiner("|");
        for (String k : keys) {
            combo.add(String.valueOf(stringValue(k)));
        }
        if (!seenCombos.add(name + "#" + combo)) {
            return String.format(ResManager.loadKDString("%1$s重复：%2$s。", "InvShareholdingValidator_4", PROJECT),
                    name, combo.toString());
        }
        return null;
    }

    /**
     * For a static shareholding row (relation type given): the equity ratio lies within 0 to 100 and
     * the confirmed ratio plus the minority confirmed ratio does not exceed 100.
     */
    public String staticStockRadioRelation(String typeKey, String equityKey, String confirmKey, String minConfirmKey) {
        if (isEmpty(value(typeKey))) {
            return null;
        }
        String range = ratioBetween0To100(equityKey,
                ResManager.loadKDString("等效持股比例", "InvShareholdingValidator_12", PROJECT));
        if (range != null) {
            return range;
        }
        BigDecimal confirm = decimalValue(confirmKey);
        BigDecimal minConfirm = decimalValue(minConfirmKey);
        BigDecimal sum = (confirm == null ? BigDecimal.ZERO : confirm).add(minConfirm == null ? BigDecimal.ZERO : minConfirm);
        if (sum.compareTo(HUNDRED) > 0) {
            return ResManager.loadKDString("确认持股比例与少数股东持股比例之和不能大于100。", "InvShareholdingValidator_5",
                    PROJECT);
        }
        return null;
    }

    /** The ratios of the given keys add up to at most 100. */
    public String stockRadioSumLessThen100(String propName, String[] keys) {
        BigDecimal sum = BigDecimal.ZERO;
        for (String k : keys) {
            BigDecimal v = decimalValue(k);
            if (v != null) {
                sum = sum.add(v);
            }
        }
        if (sum.compareTo(HUNDRED) > 0) {
            return String.format(ResManager.loadKDString("“%s”之和不能大于100。", "InvShareholdingValidator_6", PROJECT),
                    propName);
        }
        return null;
    }

    /** A static shareholding row (relation type given) names the invested company. */
    public String staticStockInvestedCompanyNotNull(String typeKey, String companyKey) {
        if (!isEmpty(value(typeKey)) && isEmpty(value(companyKey))) {
            return ResManager.loadKDString("被投资单位不能为空。", "InvShareholdingValidator_7", PROJECT);
        }
        return null;
    }

    /** The reference was resolved (the data entity holds the referenced entity). */
    public String baseDataNotNull(String key, String propName) {
        if (value(key) == null) {
            return String.format(ResManager.loadKDString("“%s”不存在或未找到。", "InvShareholdingValidator_8", PROJECT),
                    propName);
        }
        return null;
    }

    /** The user may read and write data of the organisation referenced under key. */
    public String entHaveReadwritePerm(String key, PermissionService permissionService, Long dimensionId,
            String propName) {
        Long orgId = refId(key);
        if (orgId == null || permissionService.isAllWritePerm(dimensionId, "bcm_entitymembertree",
                Collections.singletonList(orgId))) {
            return null;
        }
        return String.format(ResManager.loadKDString("没有“%s”的读写权限。", "InvShareholdingValidator_9", PROJECT), propName);
    }

    /** The user may read data of the organisation referenced under key. */
    public String entHavePerm(String key, PermissionService permissionService, Long dimensionId, String propName) {
        Long orgId = refId(key);
        if (orgId == null || permissionService.isAllReadPerm(dimensionId, "bcm_entitymembertree",
                Collections.singleton(orgId))) {
            return null;
        }
        return String.format(ResManager.loadKDString("没有“%s”的权限。", "InvShareholdingValidator_10", PROJECT), propName);
    }

    /**
     * The period referenced under periodKey is one of the periods the scenario under sceneKey
     * applies to (the scenario's "sceneperiod" list; a scenario without periods applies to all);
     * message gets the period and scenario numbers.
     */
    public String sceneHavePeriod(String modelKey, String sceneKey, String periodKey, String message) {
        Long sceneId = refId(sceneKey);
        Long periodId = refId(periodKey);
        if (sceneId == null || periodId == null) {
            return null;
        }
        DynamicObject[] scenes = BusinessDataServiceHelper.load("bcm_scenemembertree", "number,sceneperiod",
                new QFilter[]{new QFilter("id", "=", sceneId)});
        if (scenes.length == 0) {
            return null;
        }
        DynamicObjectCollection periods = scenes[0].getDynamicObjectCollection("sceneperiod");
        if (periods == null || periods.isEmpty()) {
            return null;
        }
        for (DynamicObject p : periods) {
            DynamicObject period = p.getDynamicObject("fbasedataid");
            if (period != null && period.getLong("id") == periodId) {
                return null;
            }
        }
        Object period = value(periodKey);
        String periodNumber = period instanceof DynamicObject ? ((DynamicObject) period).getString("number")
                : String.valueOf(periodId);
        return String.format(message, periodNumber, scenes[0].getString("number"));
    }

    /**
     * The organisation under orgKey exists in the entity dimension and is not deleted; the row of
     * entity (rowPkKey) whose source it is must exist when the row depends on it.
     */
    public String nonEmptyAndUndeletedDependentSource(String entity, String rowPkKey, String orgKey, String field,
            String propName) {
        Object org = value(orgKey);
        if (isEmpty(org)) {
            return String.format(ResManager.loadKDString("“%s”不能为空。", "InvMergeStructValidator_0", PROJECT), propName);
        }
        Object rowPk = value(rowPkKey);
        if (!isEmpty(rowPk) && !QueryServiceHelper.exists(entity,
                new QFilter[]{new QFilter("id", "=", Long.valueOf(rowPk.toString())), new QFilter(field, "!=", 0L)})) {
            return String.format(ResManager.loadKDString("“%s”已被删除。", "InvShareholdingValidator_11", PROJECT),
                    propName);
        }
        return null;
    }

    private Long refId(String key) {
        Object v = value(key);
        if (v instanceof DynamicObject) {
            Object pk = ((DynamicObject) v).getPkValue();
            return pk == null ? null : Long.valueOf(pk.toString());
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        return isEmpty(v) ? null : Long.valueOf(v.toString());
    }

    public long getModelId() {
        return modelId;
    }
}
