/*
 * Export component for adjustment data that lists the adjustment-related main entities and derives
 * extra keys from those already collected. Adjustment keys lead to their adjustment data rows, and
 * template keys lead to template data rows. Carry-map keys are reduced to one id per model,
 * scenario and year combination before they are reloaded.
 */
package kd.fi.bcm.formplugin.model.transfer.core.components.output;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.formplugin.model.transfer.core.AbstractModelOutComponent;
import kd.fi.bcm.formplugin.model.transfer.core.EntityName;
import kd.fi.bcm.formplugin.model.transfer.core.TransferComponent;
import kd.fi.bcm.formplugin.model.transfer.core.TransferContext;

/**
 *
 * 调整组件导出
 */
@TransferComponent(entityNumber = "bcm_rptadjustdata")
public class RptadjustOutComponent extends AbstractModelOutComponent {

	public RptadjustOutComponent(TransferContext titContext) {
		super(titContext);
	}

	@Override
	public List<String> listRelativeMainEntityNames() {
		return Arrays.asList(
				"bcm_rptadjust",
				"bcm_adjusttemplate",
				"bcm_carryentity",
				"bcm_carrymap",
				"bcm_mergesetentity",
				"bcm_rptadjustqueryplan",
				"bcm_ajshareglobalsetting",
				"bcm_checkrecord",
				"bcm_intrreportentity"
		);
	}


	@Override
	protected Map<EntityName, Set<Object>> fillExtraEntityPks(Set<Object> filterPks, Map<EntityName, Set<Object>> basicEntityPks) {
		Map<EntityName,Set<Object>> result = new HashMap<>(8);

		Set<Object> adjustPks = basicEntityPks.getOrDefault(new EntityName("bcm_rptadjust"), Collections.EMPTY_SET);
		// With no adjustment keys the result gets no bcm_rptadjustdata entry at all. Unlike the
		// other lookups, this one goes through the batch loader keyed by adjust.id.
		if(!adjustPks.isEmpty()){
			result.put(new EntityName("bcm_rptadjustdata"), quickLoadAllPksOfBatch("bcm_rptadjustdata", "adjust.id", adjustPks));
		}

		Set<Object> templatePks = basicEntityPks.getOrDefault(new EntityName("bcm_adjusttemplate"), Collections.EMPTY_SET);
		if(!templatePks.isEmpty()){
			result.put(new EntityName("bcm_adjusttemplatedata"),  quickLoadAllPks("bcm_adjusttemplatedata", "adjusttmpid.id", templatePks));
		}

		Set<Object> carry = basicEntityPks.getOrDefault(new EntityName("bcm_carrymap"), Collections.EMPTY_SET);
		Map<String, Object> finals=new HashMap<>(16);
		// Drops null and zero keys. Each remaining key must be a Long, or the cast throws
		// ClassCastException.
		Set<Long> ids = carry.stream().filter(x->x!= null && (Long) x !=0l).map(x-> (Long)x).collect(Collectors.toSet());
		QFilter qf = new QFilter("id", "in", ids);
		DynamicObjectCollection carryMap = QueryServiceHelper.query("bcm_carrymap", "id, model, scenario, year", qf.toArray());
		for(Object obj:carryMap){
			DynamicObject dyn = (DynamicObject) obj;
			// Builds a composite key, for example model 10, scenario 20 and year 30 give
			// "10-20-30". Rows sharing a combination overwrite each other in finals, so only the
			// last id read for it is kept.
			String key=dyn.getString("model")+"-"+dyn.getString("scenario")+"-"+dyn.getString("year");
			finals.put(key,dyn.getLong("id"));
		}
		// Only the deduplicated ids are reloaded under bcm_carrymap. If no carry map rows matched,
		// the entry is left out.
		if(finals.size()!=0){
			result.put(new EntityName("bcm_carrymap"), quickLoadAllPks("bcm_carrymap", "id", new HashSet<>(finals.values())));
		}
		return result;
	}


}
