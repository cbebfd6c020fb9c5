package kd.fi.bcm.formplugin.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.cache.ThreadCache;
import kd.bos.form.IPageCache;
import kd.fi.bcm.business.dimension.enumvalue.EnumAndMembModel;
import kd.fi.bcm.business.report.cache.NoPluginCache;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.report.cache.DataTypeAcctCacheInfo;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.model.IDimMember;

/**
 * The data type of a report cell (amount, text, date, ratio, ...), taken from the members the cell
 * stands for: the first of the data-type dimensions (account first) whose member sets a data type;
 * otherwise the default type. The members' types are cached per dimension, in the page cache or the
 * thread.
 */
public class CellDataTypeUtil {

    private static final String PAGE_CACHE_KEY = "CellDataTypeUtil_dataTypeCache";
    private static final String THREAD_CACHE_KEY = "CellDataTypeUtil_dataTypeCache";

    private CellDataTypeUtil() {
    }

    /** Dimension number to member number of the page, view point and filter members of the spread. */
    public static Map<String, String> getSpreadModelAllFilterDimNumbers(SpreadManager sm) {
        Map<String, String> result = new LinkedHashMap<>();
        if (sm == null || sm.getFilter() == null) {
            return result;
        }
        for (IDimMember m : sm.getFilter().getFilterDomain().getAllMembers()) {
            result.put(m.getDimension().getNumber(), m.getNumber());
        }
        for (IDimMember m : sm.getFilter().getViewPointDomain().getAllMembers()) {
            result.put(m.getDimension().getNumber(), m.getNumber());
        }
        for (IDimMember m : sm.getFilter().getPageDomain().getAllMembers()) {
            result.put(m.getDimension().getNumber(), m.getNumber());
        }
        return result;
    }

    private static Map<String, String> cellDims(Cell cell, SpreadManager sm) {
        Map<String, String> dims = getSpreadModelAllFilterDimNumbers(sm);
        if (cell != null) {
            dims.putAll(cell.getMemberFromUserObjectDimNumbers());
        }
        return dims;
    }

    /** The data type of the cell (its members with the spread's common members). */
    public static DataTypeEnum getCellDataType(long modelId, Cell cell, IPageCache pageCache, SpreadManager sm,
            Map<String, DataTypeAcctCacheInfo> cache) {
        return getCellDataType(modelId, cellDims(cell, sm), cache);
    }

    public static DataTypeEnum getCellDataType(long modelId, Cell cell, IPageCache pageCache, SpreadManager sm,
            Map<String, DataTypeAcctCacheInfo> cache, boolean isDetail) {
        return getCellDataType(modelId, cell, pageCache, sm, cache);
    }

    public static DataTypeEnum getCellDataType(long modelId, Cell cell, IPageCache pageCache, SpreadManager sm,
            Map<String, DataTypeAcctCacheInfo> cache, boolean isDetail, boolean isThread) {
        return getCellDataType(modelId, cell, pageCache, sm, cache);
    }

    public static DataTypeEnum getCellDataType(long modelId, Cell cell, NoPluginCache cache, SpreadManager sm) {
        return getCellDataType(modelId, cellDims(cell, sm), new HashMap<>());
    }

    /** The data type of the members given (dimension number to member number). */
    public static DataTypeEnum getCellDataType(long modelId, Map<String, String> dimToMember,
            Map<String, DataTypeAcctCacheInfo> cache) {
        for (String dim : DataTypeEnum.getDataTypePerSetDims(modelId)) {
            String member = dimToMember.get(dim);
            if (member == null) {
                continue;
            }
            DataTypeEnum type = getDimensionDataType(modelId, dim, member, cache);
            if (type != null) {
                return type;
            }
        }
        return DataTypeEnum.DEFAULT;
    }

    public static DataTypeEnum getCellDataType(Long modelId, IPageCache pageCache, Map<String, String> dimToMember,
            Object unused) {
        return getCellDataType(modelId.longValue(), dimToMember, getDataTypeCache(pageCache));
    }

    /** The data type the member of the dimension sets (null when it sets none). */
    public static DataTypeEnum getDimensionDataType(long modelId, String dimNumber, String memberNumber,
            Map<String, DataTypeAcctCacheInfo> cache) {
        DataTypeAcctCacheInfo info = cache.computeIfAbsent(dimNumber, d -> new DataTypeAcctCacheInfo(modelId,
            MemberReader.getEntityNumberByDim(MemberReader.findModelNumberById(modelId), d), d));
        return info.getMemberDataTypeEnum(memberNumber, null);
    }

    public static HashMap<String, DataTypeAcctCacheInfo> getDataTypeCache(IPageCache pageCache) {
        String s = pageCache == null ? null : pageCache.get(PAGE_CACHE_KEY);
        HashMap<String, DataTypeAcctCacheInfo> map = s == null ? null : ObjectSerialUtil.deSerializedBytes(s);
        return map == null ? new HashMap<>() : map;
    }

    public static void cacheDataTypeInfo(IPageCache pageCache, HashMap<String, DataTypeAcctCacheInfo> cache) {
        pageCache.put(PAGE_CACHE_KEY, ObjectSerialUtil.toByteSerialized(cache));
    }

    public static HashMap<String, DataTypeAcctCacheInfo> getDataTypeThreadCache() {
        HashMap<String, DataTypeAcctCacheInfo> map = ThreadCache.get(THREAD_CACHE_KEY);
        return map == null ? new HashMap<>() : map;
    }

    public static void cacheDataTypeInfo2Thread(HashMap<String, DataTypeAcctCacheInfo> cache) {
        ThreadCache.put(THREAD_CACHE_KEY, cache);
    }

    public static DataTypeEnum getCellDataTypeThreadCache(long modelId, Cell cell, SpreadManager sm,
            Map<String, DataTypeAcctCacheInfo> cache) {
        return getCellDataType(modelId, cellDims(cell, sm), cache);
    }

    public static DataTypeEnum getCellDataTypeThreadCache(long modelId, Map<String, String> dimToMember,
            Map<String, DataTypeAcctCacheInfo> cache) {
        return getCellDataType(modelId, dimToMember, cache);
    }

    /** The user-defined dimensions of the model (their numbers). */
    public static List<String> getUserDefined(long modelId, IPageCache pageCache) {
        return new ArrayList<>(MemberReader.getUsetDefineDimNumberMapNameById(modelId).keySet());
    }

    /**
     * The data type of the cell and the dimension and member that set it (the first of the data-type
     * dimensions whose member sets one); the default type, set by no member, otherwise.
     */
    public static EnumAndMembModel getCellDataType4EnumStyle(Long modelId, Cell cell, IPageCache pageCache,
            SpreadManager sm, Map<String, DataTypeAcctCacheInfo> cache) {
        return enumAndMembModel(modelId, cellDims(cell, sm), cache);
    }

    /** As above, with the common members given (dimension number to member number) in place of the spread's. */
    public static EnumAndMembModel getCellDataType4EnumStyle(Long modelId, Cell cell, IPageCache pageCache,
            Map<String, String> filterDims, Map<String, DataTypeAcctCacheInfo> cache) {
        Map<String, String> dims = new LinkedHashMap<>(filterDims);
        if (cell != null) {
            dims.putAll(cell.getMemberFromUserObjectDimNumbers());
        }
        return enumAndMembModel(modelId, dims, cache);
    }

    private static EnumAndMembModel enumAndMembModel(Long modelId, Map<String, String> dimToMember,
            Map<String, DataTypeAcctCacheInfo> cache) {
        for (String dim : DataTypeEnum.getDataTypePerSetDims(modelId)) {
            String member = dimToMember.get(dim);
            DataTypeEnum type = member == null ? null : getDimensionDataType(modelId, dim, member, cache);
            if (type != null) {
                return new EnumAndMembModel(type, dim, member);
            }
        }
        return new EnumAndMembModel(DataTypeEnum.DEFAULT, null, null);
    }
}
