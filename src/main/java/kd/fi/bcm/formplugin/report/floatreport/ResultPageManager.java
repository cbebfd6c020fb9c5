/*
 * Holds one ResultPage per position key and round-trips the whole set through the form's page
 * cache as a serialized string under CACHEKEY. getOrInitResultPageManager always builds a fresh
 * manager and fills it from the cache. getNextPageRows advances the stored ResultPage, so
 * cacheManager has to run afterwards to keep the new read positions for the next request.
 */
package kd.fi.bcm.formplugin.report.floatreport;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.IPageCache;
import kd.fi.bcm.business.sql.MemberGroupKey;
import kd.fi.bcm.business.sql.Row;
import kd.fi.bcm.common.util.ObjectSerialUtil;

import org.apache.commons.lang3.StringUtils;

public class ResultPageManager extends HashMap<String, ResultPage> {
	private static final long serialVersionUID = -392038235856288403L;

	public static final String CACHEKEY="ResultPageManagerCache";
	
	int  pageSize;

	public ResultPageManager(int pageSize) {
		this.pageSize = pageSize;
	}
	
	public int getPageSize() {
		return pageSize;
	}
	
	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}

	public void initResultPageManager(IPageCache pageCache) {
		String cacheStr = pageCache.get(CACHEKEY);
		if (StringUtils.isNotEmpty(cacheStr)) {
			// Cached entries are merged into this map; a missing or empty cache string leaves it
			// empty.
			this.putAll((Map<String, ResultPage>)ObjectSerialUtil.deSerializedBytes(cacheStr));
		}
	}
	
	public static ResultPageManager getOrInitResultPageManager(int pageSize,IPageCache pageCache) {
		ResultPageManager resultPageManager = new ResultPageManager(pageSize);
		resultPageManager.initResultPageManager(pageCache);
		return resultPageManager;
	}
	
	
    /**
     * An unknown position key yields an empty map instead of null, so callers can iterate the
     * result directly.
     */
    public Map<MemberGroupKey,List<Row>> getNextPageRows(String posKey){
		ResultPage resultPage = this.get(posKey);
		if(resultPage == null) {
			return new HashMap<>(16);
		}
		return resultPage.getNextPageRowMap(this.pageSize);
	}

	public Map<MemberGroupKey,List<Row>> getAllRows(String posKey) {
		ResultPage resultPage = this.get(posKey);
		if(resultPage == null) {
			return new HashMap<>(16);
		}
		return resultPage.getRowMap();
	}
	
	public static  void clearCache(IPageCache pageCache) {
		pageCache.remove(CACHEKEY);
	}

	public void cacheManager(IPageCache pageCache) {
		String cacheStr = ObjectSerialUtil.toByteSerialized(this);
		pageCache.put(CACHEKEY, cacheStr);
	}

}
