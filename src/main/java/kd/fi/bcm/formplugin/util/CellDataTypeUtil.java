package kd.fi.bcm.formplugin.util;

// AUTO-SKELETON
import java.io.Serializable;

public class CellDataTypeUtil implements Serializable {

    private static final long serialVersionUID = 1L;

    public static kd.fi.bcm.common.enums.DataTypeEnum getCellDataType(long p0, kd.fi.bcm.spread.domain.Cell p1, kd.bos.form.IPageCache p2, kd.fi.bcm.spread.domain.view.SpreadManager p3, java.util.HashMap<String,kd.fi.bcm.formplugin.report.cache.DataTypeAcctCacheInfo> p4) {
        return null;
    }

    public static kd.fi.bcm.common.enums.DataTypeEnum getCellDataType(Long p0, java.util.Map<String,String> p1, java.util.HashMap<String,kd.fi.bcm.formplugin.report.cache.DataTypeAcctCacheInfo> p2) {
        return null;
    }

    public static kd.fi.bcm.common.enums.DataTypeEnum getCellDataType(long p0, kd.fi.bcm.spread.domain.Cell p1, kd.bos.form.IPageCache p2, kd.fi.bcm.spread.domain.view.SpreadManager p3, java.util.HashMap<String,kd.fi.bcm.formplugin.report.cache.DataTypeAcctCacheInfo> p4, boolean p5) {
        return null;
    }

    public static kd.fi.bcm.common.enums.DataTypeEnum getCellDataType(long p0, kd.fi.bcm.spread.domain.Cell p1, kd.fi.bcm.business.report.cache.NoPluginCache p2, kd.fi.bcm.spread.domain.view.SpreadManager p3) {
        return null;
    }

    public static kd.fi.bcm.common.enums.DataTypeEnum getCellDataType(Long p0, kd.bos.form.IPageCache p1, java.util.Map<String,String> p2, Object p3) {
        return null;
    }

    public static kd.fi.bcm.common.enums.DataTypeEnum getCellDataType(long p0, java.util.HashMap<String,String> p1, Object p2) {
        return null;
    }

    public static kd.fi.bcm.common.enums.DataTypeEnum getCellDataType(long p0, kd.fi.bcm.spread.domain.Cell p1, Object p2, kd.fi.bcm.spread.domain.view.SpreadManager p3, Object p4) {
        return null;
    }

    public static kd.fi.bcm.common.enums.DataTypeEnum getCellDataType(Long p0, kd.fi.bcm.spread.domain.Cell p1, kd.bos.form.IPageCache p2, kd.fi.bcm.spread.domain.view.SpreadManager p3, java.util.HashMap<String,kd.fi.bcm.formplugin.report.cache.DataTypeAcctCacheInfo> p4) {
        return null;
    }

    public static kd.fi.bcm.common.enums.DataTypeEnum getCellDataType(long p0, kd.fi.bcm.spread.domain.Cell p1, Object p2, kd.fi.bcm.spread.domain.view.SpreadManager p3, Object p4, boolean p5, boolean p6) {
        return null;
    }

    public static kd.fi.bcm.common.enums.DataTypeEnum getCellDataType(long p0, kd.fi.bcm.spread.domain.Cell p1, Object p2, kd.fi.bcm.spread.domain.view.SpreadManager p3, java.util.HashMap<Object,Object> p4) {
        return null;
    }

    public static java.util.List<String> getUserDefined(long p0, kd.bos.form.IPageCache p1) {
        return null;
    }

    public static java.util.Map<String, String> getSpreadModelAllFilterDimNumbers(kd.fi.bcm.spread.domain.view.SpreadManager p0) {
        return null;
    }

    public static kd.fi.bcm.common.enums.DataTypeEnum getDimensionDataType(long p0, String p1, String p2, java.util.HashMap<Object,Object> p3) {
        return null;
    }

    public static java.util.HashMap<String, kd.fi.bcm.formplugin.report.cache.DataTypeAcctCacheInfo> getDataTypeCache(kd.bos.form.IPageCache p0) {
        return null;
    }

    public static void cacheDataTypeInfo(kd.bos.form.IPageCache p0, java.util.HashMap<String,kd.fi.bcm.formplugin.report.cache.DataTypeAcctCacheInfo> p1) {
        
    }

    public static kd.fi.bcm.common.enums.DataTypeEnum getCellDataTypeThreadCache(long p0, kd.fi.bcm.spread.domain.Cell p1, kd.fi.bcm.spread.domain.view.SpreadManager p2, java.util.HashMap<String,kd.fi.bcm.formplugin.report.cache.DataTypeAcctCacheInfo> p3) {
        return null;
    }

    public static kd.fi.bcm.common.enums.DataTypeEnum getCellDataTypeThreadCache(long p0, java.util.Map<String,String> p1, java.util.HashMap<String,kd.fi.bcm.formplugin.report.cache.DataTypeAcctCacheInfo> p2) {
        return null;
    }

    public static java.util.HashMap<String, kd.fi.bcm.formplugin.report.cache.DataTypeAcctCacheInfo> getDataTypeThreadCache() {
        return null;
    }

    public static void cacheDataTypeInfo2Thread(java.util.HashMap<String,kd.fi.bcm.formplugin.report.cache.DataTypeAcctCacheInfo> p0) {
        
    }

    public static kd.fi.bcm.business.dimension.enumvalue.EnumAndMembModel getCellDataType4EnumStyle(Long p0, kd.fi.bcm.spread.domain.Cell p1, kd.bos.form.IPageCache p2, kd.fi.bcm.spread.domain.view.SpreadManager p3, java.util.HashMap<String,kd.fi.bcm.formplugin.report.cache.DataTypeAcctCacheInfo> p4) {
        return null;
    }
}
