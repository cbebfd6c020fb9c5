/*
 * Wraps the platform list data provider so that each fetched page can drop rows whose number
 * repeats an earlier row. It also records the page's row count before and after that step in the
 * page cache under billCount and realCount. getRealCount and getBillDataCount only read those
 * cached strings, so they return zero until getData has stored a non-empty page.
 */
package kd.fi.bcm.formplugin.dimensionnew;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IPageCache;
import kd.bos.mvc.list.ListDataProvider;

/**
 * 获取去重后的数据
 */
public class EntityMemberF7ListDataProvider extends ListDataProvider {

    /**
     * When false, distinctNumber leaves the fetched page untouched, and both cached counts come
     * out equal.
     */
    private boolean needDistinctNumber;
    private IPageCache pageCache;

    public EntityMemberF7ListDataProvider(boolean needDistinctNumber, IPageCache pageCache) {
        this.needDistinctNumber = needDistinctNumber;
        this.pageCache = pageCache;
    }

	@Override
	public DynamicObjectCollection getData(int start, int limit) {
		DynamicObjectCollection dynamicObjectCollection = super.getData(start, limit);
        // An empty page returns before the cache is written, so counts stored by an earlier call
        // stay in place.
        if (dynamicObjectCollection.size() <= 0) {
            return dynamicObjectCollection;
        }
        // Counts cover only the page just fetched, not the whole query. Example: a page with
        // numbers A, B, A, C, B stores billCount 5 and then realCount 3.
        pageCache.put("billCount", String.valueOf(dynamicObjectCollection.size()));
        this.distinctNumber(dynamicObjectCollection);
        pageCache.put("realCount", String.valueOf(dynamicObjectCollection.size()));
        return dynamicObjectCollection;
	}

    @Override
    public int getRealCount() {
        return pageCache.get("realCount") == null ? 0 : Integer.parseInt(pageCache.get("realCount"));
    }

    public int getBillDataCount() {
        return pageCache.get("billCount") == null ? 0 : Integer.parseInt(pageCache.get("billCount"));
    }

    /**
     * Removes rows in place through the iterator and keeps the first row seen for each number. A
     * HashSet accepts null, so a later row with a null number is also dropped after the first one.
     */
    private void distinctNumber(DynamicObjectCollection dynamicObjectCollection) {
        if (needDistinctNumber) {
            Iterator<DynamicObject> iterator = dynamicObjectCollection.iterator();
            Set<String> numbers = new HashSet<>();
            while (iterator.hasNext()) {
                DynamicObject next = iterator.next();
                String number = next.getString("number");
                if (numbers.contains(number)) {
                    iterator.remove();
                } else {
                    numbers.add(number);
                }
            }
        }
    }

	
}
