/*
 * Keeps an in-memory copy of the bcm_defaultvalue records for one model at a time, keyed by
 * dimension and usedinmenu joined with an underscore. Callers obtain it through
 * getDBBatchCacheOfDefaultValue, which reloads from the database when a different model id is
 * requested, replacing the earlier model's entries. The map is static, so all instances share it.
 */
package kd.fi.bcm.formplugin.dimension.batchimp.defaultValue;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.apache.commons.collections.CollectionUtils;

public class DefaultValueDBCache {
	// key: dimension + "_" + usedinmenu
	private static Map<String, DynamicObject> defaultValuesCache;
	private static volatile DefaultValueDBCache dbCache;
	private static volatile long cachedModelId;

	public static DefaultValueDBCache getDBBatchCacheOfDefaultValue(long modelId) {
		// The outer check skips the lock when this model is already cached; the inner check keeps
		// two waiting threads from both reloading.
		if (dbCache == null || cachedModelId != modelId) {
			synchronized (DefaultValueDBCache.class) {
				if (dbCache == null || cachedModelId != modelId) {
					initDBBatchCacheOfDefaultValue(modelId);
				}
			}
		}
		return dbCache;
	}

	private static void initDBBatchCacheOfDefaultValue(long modelId) {
		QFilter modelQf = new QFilter("model", "=", modelId);
		String selectFields = "id,dimension,usedinmenu,defaultvalue,defaultvalueid,defaultnumber,creatorid,createdate,modifierld,modifydate";
		DynamicObject[] defaultValues = BusinessDataServiceHelper.load("bcm_defaultvalue", selectFields,
				modelQf.toArray());
		defaultValuesCache = Collections.synchronizedMap(new HashMap<>(32));
		for (DynamicObject df : defaultValues) {
			String key = df.getString("dimension") + "_" + df.getString("usedinmenu");
			defaultValuesCache.put(key, df);
		}
		// The model id and instance are set only after the map is filled.
		cachedModelId = modelId;
		dbCache = new DefaultValueDBCache();
	}

	public static void updateDBBatchCacheOfDefaultValue(long modelId, List<DynamicObject> defaultDys) {
		if (CollectionUtils.isEmpty(defaultDys)) {
			return;
		}
		DefaultValueDBCache cache = getDBBatchCacheOfDefaultValue(modelId);
		defaultDys.forEach(ele -> {
			String dimension = ele.getString("dimension");
			String usedinmenu = ele.getString("usedinmenu");
			// putIfAbsent keeps any entry already cached under the key, so a later record for key
			// "X_1" is ignored.
			cache.getDefaultValuesCache().putIfAbsent(dimension + "_" + usedinmenu, ele);
		});
	}

	public DynamicObject getDefaultValue(String dimensionNum, String usedinmenu) {
		return defaultValuesCache.get(dimensionNum + "_" + usedinmenu);
	}

	public DynamicObject setDefaultValue(String dimensionNum, String usedinmenu, DynamicObject dy) {
		// Unlike the batch update, this replaces the entry and returns the previous one, or null.
		return defaultValuesCache.put(dimensionNum + "_" + usedinmenu, dy);
	}

	public Map<String, DynamicObject> getDefaultValuesCache() {
		return defaultValuesCache;
	}

	public DynamicObject[] getAllValues() {
		return defaultValuesCache.values().toArray(new DynamicObject[defaultValuesCache.size()]);
	}

	public void clearDbCache() {
		defaultValuesCache.clear();
		// Nulling dbCache forces the next lookup to reload, even for the same model id.
		dbCache = null;
	}
}
