/*
 * Blocks deletion when members are referenced by translation settings. For the AuditTrail
 * dimension it first checks base translation formulas (bcm_basecvtformula) on two audit-trail
 * fields and returns a message directly. Then, for each member id from getIdNameMap, it checks
 * special rates (bcm_specialrate) and user-defined translation formulas (bcm_userdefcvtformula).
 * checkSize turns a hit into a row cached as JSON under "convertSetting" and returns
 * MemberDelete.SHOW_FORM.
 */
package kd.fi.bcm.formplugin.dimension.deletemember.validator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.dimension.deletemember.DelMembContext;
import kd.fi.bcm.formplugin.dimension.deletemember.MemberDelete;

/**
 * 成员被折算设置、特殊汇率或自定义折算公式引用时，删除失败
 */
public class ConvertQuoteValidator extends AbstractDeleteMemberValidator {

    public ConvertQuoteValidator(DelMembContext delMembContext) {
        super(delMembContext);
    }

    @Override
    public int getWeight() {
        return 40;
    }

    @Override
    Optional<String> validate() {

		if ("AuditTrail".equals(ctx.getDimensionNum())) {
			QFilter qModel = new QFilter("model", "=", ctx.getModelId());
			// A match on either audit-trail field, against any member or descendant id from
			// getAllMemberIds, is enough to block. This check runs before the per-member loop and
			// does not depend on it.
			QFilter qDimension = new QFilter("convertaudittrial", "in", ctx.getAllMemberIds()).or(new QFilter("cvtdiffaudittrial", "in", ctx.getAllMemberIds()));
			if (QueryServiceHelper.exists("bcm_basecvtformula", new QFilter[] { qModel, qDimension })) {	
				return Optional.of(ResManager.loadKDString("成员或者下级成员被折算设置引用，删除失败。", "DimensionDisplayList_62", SYSTEM_TYPE, new Object[0]));
			}
		}

        Map<Long, String> idNameMap = getIdNameMap();
        Set<Long> list = idNameMap.keySet();
        List<Long> specialRateIds = new ArrayList<>();
        List<Long> formulaIds = new ArrayList<>();

        // Entity is in this set but has no case of its own. It falls to the default and matches
        // entryentity.memberid, the same field used for dimensions outside the set.
        Set<String> dimensionSet = new HashSet<>(Arrays.asList(new String[]{"Year", "Period", "Entity", "Scenario"}));
        String dimensionNum = ctx.getDimensionNum();

        QFBuilder specialRateRange = new QFBuilder();
        QFBuilder formulaRange = new QFBuilder();

        for (Long id : list) {
            // Both builders are reused across iterations, so each one is cleared and given the
            // model condition again before the member condition.
            specialRateRange.clear();
            specialRateRange.and("model", "=", ctx.getModelId());
            if (dimensionSet.contains(dimensionNum)) {
                switch (dimensionNum) {
                    case "Year":
                        specialRateRange.add("effective.effectiveyear", "=", id); break;
                    case "Period":
                        specialRateRange.add("effective.effectiveperiod", "=", id); break;
                    case "Scenario":
                        specialRateRange.add("scenario", "=", id); break;
                    default:
                        specialRateRange.add("entryentity.memberid", "=", id);
                }
            } else {
                specialRateRange.add("entryentity.memberid", "=", id);
            }
            boolean specialRateFlag = QueryServiceHelper.exists("bcm_specialrate", specialRateRange.toArray());

            // The loop stops at the first member found in a special rate, so specialRateIds holds
            // at most one id and the formula check is skipped for that member.
            if (specialRateFlag) {
                specialRateIds.add(id);
                break;
            }

            formulaRange.clear();
            formulaRange.and("model", "=", ctx.getModelId());
            if (dimensionSet.contains(dimensionNum)) {
                switch (dimensionNum) {
                    case "Year":
                        formulaRange.add("effective.effectiveyear", "=", id); break;
                    case "Period":
                        formulaRange.add("effective.effectiveperiod", "=", id); break;
                    case "Scenario":
                        formulaRange.add("scenario", "=", id); break;
                    default:
                        formulaRange.add("entryentity.memberid", "=", id);
                }
            } else {
                formulaRange.add("entryentity.memberid", "=", id);
            }
            boolean userDefcvtformulaFlag = QueryServiceHelper.exists("bcm_userdefcvtformula", formulaRange.toArray());

            // A formula hit also ends the loop, while a member with neither reference moves on to
            // the next id. Example: with ids 1, 2, 3 where only 2 is in a formula, specialRateIds
            // stays empty and formulaIds becomes [2].
            if (userDefcvtformulaFlag) {
                formulaIds.add(id);
                break;
            }
        }
        return checkSize(dimensionNum, specialRateIds, formulaIds);

    }
    /**
     * Returns empty when both lists are empty. Otherwise it adds one row to the cached "convert"
     * list and returns SHOW_FORM.
     */
    private Optional<String> checkSize(String dimensionNum, List<Long> specialRateIds, List<Long> formulaIds) {
        String convertString;
        if (specialRateIds.size() == 0 && formulaIds.size() == 0) {
            return Optional.empty();
        }
        convertString = ctx.getPageCache().get("convertSetting");
        Map<String, List<Map<String, String>>> convertMap;
        List<Map<String, String>> resultList;
        // An existing cache entry is read back and appended to. computeIfAbsent creates the
        // "convert" list if the cached map lacks it.
        if (convertString != null){
            convertMap = (Map<String, List<Map<String, String>>>) SerializationUtils.fromJsonString(convertString, Map.class);
            resultList = convertMap.computeIfAbsent("convert", k -> new ArrayList<>(2));
        } else {
            convertMap = new HashMap<>(2);
            resultList = new ArrayList<>(2);
        }

        // Each call adds one row holding either specialName or formulaName, never both. The
        // special-rate branch wins when both lists have ids.
        Map<String, String> data = new HashMap<>(2);

        if (specialRateIds.size() > 0){
            List<String> dataList = new ArrayList<>();
            specialRateIds.forEach(id -> dataList.add(idNameMap.get(id)));
            // The value is List.toString output, such as "[name]", not a plain joined string.
            data.put("specialName", dataList.toString());
        } else if (formulaIds.size() > 0){
            // As in the difference check, InternalCompany and MyCompany names get a dimension-type
            // label; special-rate names do not.
            String prefix = "";
            if ("InternalCompany".equals(dimensionNum)){
                prefix = DimTypesEnum.INTERCOMPANY.getName()+" : ";
            } else if ("MyCompany".equals(dimensionNum)) {
                prefix = DimTypesEnum.MYCOMPANY.getName()+" : ";
            }
            List<String> dataList = new ArrayList<>(16);
            for (Long id : formulaIds) {
                dataList.add(prefix + idNameMap.get(id));
            }
            data.put("formulaName", dataList.toString());

        }
        resultList.add(data);
        convertMap.put("convert", resultList);
        ctx.getPageCache().put("convertSetting", SerializationUtils.toJsonString(convertMap));
        return Optional.of(MemberDelete.SHOW_FORM);
    }

}
