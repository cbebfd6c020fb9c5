/*
 * Gathers keys for custom entities bound to the current model. Custom models are found by their
 * model field, and their fields and dimension links are found through extmodelid. The three extend
 * data entities link to the model by its shownumber rather than its id, so that number is read
 * from bcm_model first and then handed to quickLoadAllPksOfExtend. That helper queries an entity
 * only if it exists and otherwise returns an empty set, so all three entries are always present in
 * the result.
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

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.formplugin.model.transfer.core.AbstractModelOutComponent;
import kd.fi.bcm.formplugin.model.transfer.core.EntityName;
import kd.fi.bcm.formplugin.model.transfer.core.EntityPropertyParseHelper;
import kd.fi.bcm.formplugin.model.transfer.core.TransferComponent;
import kd.fi.bcm.formplugin.model.transfer.core.TransferContext;

/**
 *  自定义实体
 */
@TransferComponent(entityNumber = "bcm_extendsmodel")
public class ExtendsOutComponent extends AbstractModelOutComponent {

	// 数据量较大的实体
	protected static final List<String> bigEntity = Arrays.asList("bcm_extenddata", "bcm_extenddata_bus");

	public ExtendsOutComponent(TransferContext context) {
		super(context);
	}

	@Override
	public List<String> listRelativeMainEntityNames() {
		return Arrays.asList("bcm_extendsmodel", "bcm_extmodelfield", "bcm_extmodeldim", "bcm_extmodelref",
				"bcm_extenddata", "bcm_extenddata_bus", "bcm_extenddata_inv","bcm_extmodelref");
	}

	@Override
	protected Map<EntityName, Set<Object>> fillExtraEntityPks(Set<Object> filterPks,
			Map<EntityName, Set<Object>> basicEntityPks) {
		Map<EntityName, Set<Object>> result = new HashMap<>(8);

		QFilter qf = new QFilter("model", "=", context.getModelId());
		DynamicObjectCollection modelIds = QueryServiceHelper.query("bcm_extendsmodel", "id", qf.toArray());
		// The ids of the custom models become the extmodelid values used for both the field and
		// the dimension lookups.
		Set<Object> extmodelids = modelIds.stream().map(x -> x.get("id")).collect(Collectors.toSet());
		result.put(new EntityName("bcm_extmodelfield"), quickLoadAllPks("bcm_extmodelfield", "extmodelid", extmodelids));
		result.put(new EntityName("bcm_extmodeldim"), quickLoadAllPks("bcm_extmodeldim", "extmodelid", extmodelids));

		QFilter qFilter = new QFilter("id", "=", context.getModelId());
		// shownumber is the value the extend data rows store in their modelnumber column.
		String number = QueryServiceHelper
				.queryOne("bcm_model", "shownumber", qFilter.toArray())
				.getString("shownumber");
		result.put(new EntityName("bcm_extenddata"), quickLoadAllPksOfExtend("bcm_extenddata", "modelnumber", number));
		result.put(new EntityName("bcm_extenddata_bus"), quickLoadAllPksOfExtend("bcm_extenddata_bus", "modelnumber", number));
		result.put(new EntityName("bcm_extenddata_inv"), quickLoadAllPksOfExtend("bcm_extenddata_inv", "modelnumber", number));
		return result;
	}

	// 自定义实体与模型关联都是shownumber
	private Set<Object> quickLoadAllPksOfExtend(String entityName, String filterProp, Object number) {
		// An extend entity that is not registered gives an empty set instead of a failed query.
		if (EntityPropertyParseHelper.isExist(entityName)) {
			Set<Object> result = Collections.synchronizedSet(new HashSet<>(16));
			// The primary key property name is taken from the entity metadata, so the key column
			// need not be called id.
			ISimpleProperty pkProp = EntityMetadataCache.getDataEntityType(entityName).getPrimaryKey();
			// number must not be null, because toString is called on it; the filter compares
			// filterProp with its string form.
			QFilter idFilter = new QFilter(filterProp, "=", number.toString());

			result.addAll(QueryServiceHelper
					.query(entityName, pkProp.getName(), idFilter.toArray()).stream()
					.map(x -> x.getLong(pkProp.getName()))
					.collect(Collectors.toSet()));
			return result;
		}
		// Collections.EMPTY_SET is immutable, so callers cannot add to the set returned here.
		return Collections.EMPTY_SET;
	}
}
