// Whole engine (the engine that reads and saves extended data model rows): its members are here so that callers compile; its behaviour is not worked out.
package kd.fi.bcm.spread.model.dao;

import java.io.Serializable;

public class ExtDataHandleService implements Serializable {

    private static final long serialVersionUID = 1L;
    private java.util.Map oriPos2DelRows;

    /** Rows of an extended data area loaded per page: system property "bcm.ext.pagesize", 1000 when unset. */
    public static Integer getPageSizeSetting(long modelId) {
        return Integer.getInteger("bcm.ext.pagesize", 1000);
    }

    public java.util.Map getMessage() {
        return null;
    }

    public java.util.List getMergeMessage() {
        return null;
    }

    public void putLockAreas(java.util.Set<String> p0) {
        
    }

    public static java.util.List<kd.fi.bcm.spread.model.dao.ExtDataHandleService.DataModelDataSetInfo> queryExtDataByDataSet(boolean p0, kd.fi.bcm.spread.domain.view.SpreadManager p1, String p2, kd.fi.bcm.business.olap.OrgRelaMembSupplier p3, boolean p4, int p5) {
        return null;
    }

    public static java.util.List<kd.fi.bcm.spread.model.dao.ExtDataHandleService.DataModelDataSetInfo> queryExtDataByDataSet(boolean p0, kd.fi.bcm.spread.domain.view.SpreadManager p1, String p2, kd.fi.bcm.business.olap.OrgRelaMembSupplier p3, boolean p4, Object mergeMode, int p5, boolean p6) {
        return queryExtDataByDataSet(p0, p1, p2, p3, p4, p5);
    }

    public static int getHasDataRowMaxCount(kd.fi.bcm.spread.domain.view.SpreadManager p0, kd.fi.bcm.spread.domain.view.builder.PositionInfo p1) {
        return 0;
    }

    public static boolean checkMergeOrgSave(kd.fi.bcm.business.olap.OrgRelaMembSupplier p0, kd.fi.bcm.spread.domain.view.builder.PositionInfo p1) {
        return false;
    }

    public static void correctFilter(kd.fi.bcm.business.olap.OrgRelaMembSupplier p0, kd.fi.bcm.business.extdata.sql.EDSaveComInfo p1) {
        
    }

    public void setOriPos2DelRows(java.util.Map p0) {
        this.oriPos2DelRows = p0;
    }

    public static java.util.Map<kd.fi.bcm.spread.domain.view.builder.PositionInfo, kd.fi.bcm.business.extdata.sql.EDResultSet> transDataSetInfo2PResult(Object p0) {
        return null;
    }

    public static java.util.Map<String,String> transDataSetInfo2DataModelNumCacheId(Object p0) {
        return null;
    }

    public static java.util.Map<String,Integer> transDataSetInfo2OriginRange2Cursors(Object p0) {
        return null;
    }

    public void clearExtData(kd.fi.bcm.spread.domain.view.SpreadManager p0, String p1, kd.fi.bcm.business.olap.IRelaMembSupplier p2) {
        
    }

    public void saveExtData(kd.fi.bcm.spread.domain.view.SpreadManager p0, String p1, kd.fi.bcm.business.olap.IRelaMembSupplier p2, java.util.Map<String,String> p3) {
        
    }

    public static void saveExtDatasForExcelClient(String p0, kd.fi.bcm.business.olap.IRelaMembSupplier p1, kd.fi.bcm.spread.domain.view.builder.PositionInfo p2, kd.fi.bcm.business.extdata.sql.EDSaveComInfo p3, java.util.List<String> p4, java.util.List<String> p5, java.util.List<Long> p6) {
        
    }

    public static java.util.Map<kd.fi.bcm.spread.domain.view.builder.PositionInfo, kd.fi.bcm.business.extdata.sql.EDResultSet> queryExtData(kd.fi.bcm.spread.domain.view.SpreadManager p0, String p1, kd.fi.bcm.business.olap.IRelaMembSupplier p2) {
        return null;
    }

    /** The rows of an extended data model read for one data area. */
    public static class DataModelDataSetInfo implements Serializable {

        private static final long serialVersionUID = 1L;

        public kd.fi.bcm.spread.domain.view.builder.PositionInfo positionInfo;
        public kd.fi.bcm.business.extdata.sql.EDResultSet edResultSet;
    }
}
