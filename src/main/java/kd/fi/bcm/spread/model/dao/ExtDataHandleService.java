package kd.fi.bcm.spread.model.dao;

// AUTO-SKELETON
import java.io.Serializable;

public class ExtDataHandleService implements Serializable {

    private static final long serialVersionUID = 1L;
    private java.util.Map oriPos2DelRows;

    public static Number getPageSizeSetting(long p0) {
        return null;
    }

    public static Number getPageSizeSetting(Long p0) {
        return null;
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

    public static Object transDataSetInfo2DataModelNumCacheId(Object p0) {
        return null;
    }

    public static Object transDataSetInfo2OriginRange2Cursors(Object p0) {
        return null;
    }

    public static class DataModelDataSetInfo implements Serializable {

    }
}
