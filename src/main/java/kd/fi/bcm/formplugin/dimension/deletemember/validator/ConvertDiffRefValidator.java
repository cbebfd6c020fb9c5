/*
 * Finds translation-difference settings (bcm_convertdiffentity) in the current model that
 * reference the members being deleted, and appends one row per hit to a JSON list kept in the page
 * cache under "convertDiff". The field it matches on depends on the dimension: effective year for
 * Year, effective period for Period, and the entry member id for all others. When rows are found,
 * validate returns MemberDelete.SHOW_FORM so they can be shown. With no hits it returns empty and
 * leaves the cache untouched.
 */
package kd.fi.bcm.formplugin.dimension.deletemember.validator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.dimension.deletemember.DelMembContext;
import kd.fi.bcm.formplugin.dimension.deletemember.MemberDelete;

public class ConvertDiffRefValidator extends AbstractDeleteMemberValidator {

	public ConvertDiffRefValidator(DelMembContext ctx) {
		super(ctx);
	}

    @Override
    public int getWeight() {
		return 40;
    }
	
	@Override
	Optional<String> validate() {
		Map<Long, String> idNameMap = this.getIdNameMap();
        QFBuilder range = new QFBuilder();
        range.and("model", "=", ctx.getModelId());
        // The keys of getIdNameMap are the member ids searched. The same three-way choice is
        // repeated for memberField below and must stay in step with it.
        if ("Year".equals(ctx.getDimensionNum())){
			range.and("effective.effectiveyear","in",idNameMap.keySet());
		} else if ("Period".equals(ctx.getDimensionNum())){
			range.and("effective.effectiveperiod","in",idNameMap.keySet());
		} else {
			range.and("entryentity.memberid","in",idNameMap.keySet());
		}
        String memberField = "Year".equals(ctx.getDimensionNum()) ? "effective.effectiveyear"
                : ("Period".equals(ctx.getDimensionNum()) ? "effective.effectiveperiod" : "entryentity.memberid");
        String fields = "number,name," + memberField;
        
        DynamicObjectCollection dyns = QueryServiceHelper.query("bcm_convertdiffentity", fields,range.toArray());
		if (!CollectionUtils.isEmpty(dyns)) {
			Map<String, List<Map<String, String>>> result = new HashMap<>(2);
			List<Map<String, String>> convertDiffs = new ArrayList<>(2);
			// 合并之前已缓存的折算差额引用信息
			if (ctx.getPageCache().get("convertDiff") != null){
				// Rows from earlier runs are kept: the cached JSON is read back, and new rows are
				// appended to its "convertDiff" list before it is written again.
				result = (Map<String, List<Map<String, String>>>) SerializationUtils.fromJsonString(ctx.getPageCache().get("convertDiff"), Map.class);
				convertDiffs = result.get("convertDiff");
			}
			String prefix = "";
			// Only the InternalCompany and MyCompany dimensions get a dimension-type label before
			// the member name, in the form label, " : ", name. Other dimensions show the bare
			// name.
			if ("InternalCompany".equals(ctx.getDimensionNum())){
				prefix = DimTypesEnum.INTERCOMPANY.getName()+" : ";
			} else if ("MyCompany".equals(ctx.getDimensionNum())) {
				prefix = DimTypesEnum.MYCOMPANY.getName()+" : ";
			}
			for (DynamicObject dy : dyns) {
				Map<String, String>	data = new HashMap<>(4);
				data.put("number", dy.getString("number"));
				data.put("name", dy.getString("name"));
				// The name lookup uses the same field the setting was matched on.
				data.put("dimensionName", prefix+idNameMap.get(dy.getLong(memberField)));
				// The formula column is always empty for these rows.
				data.put("formular", "");
				convertDiffs.add(data);
			}
			result.put("convertDiff", convertDiffs);
			ctx.getPageCache().put("convertDiff", SerializationUtils.toJsonString(result));
			if (convertDiffs.size() > 0){
				return Optional.of(MemberDelete.SHOW_FORM);
			}
		}
		return Optional.empty();
	}

}
