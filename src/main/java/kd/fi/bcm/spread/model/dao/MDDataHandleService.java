// Whole engine (the engine that saves report cells to the cube): its members are here so that callers compile; its behaviour is not worked out.
package kd.fi.bcm.spread.model.dao;

// AUTO-SKELETON
import java.io.Serializable;

public class MDDataHandleService implements Serializable {

    private static final long serialVersionUID = 1L;

    public static boolean moveMC2RCFromPV(String p0, java.util.List<kd.fi.bcm.spread.model.dao.Tuple<String,String>> p1, java.util.List<kd.fi.bcm.spread.model.dao.Tuple<String,String>> p2) {
        return false;
    }

    public static com.google.common.collect.Table getAssoMembs(String p0) {
        return null;
    }

    public static boolean isViewDim(kd.fi.bcm.spread.domain.ViewPointDimDomain p0, kd.fi.bcm.spread.domain.PageDimDomain p1, String p2) {
        return false;
    }

    public static java.util.List<kd.fi.bcm.spread.model.dao.Tuple<String, String>> genTuples(kd.fi.bcm.spread.domain.ViewPointDimDomain p0) {
        return null;
    }

    public static java.util.List<kd.fi.bcm.spread.model.dao.Tuple<String, String>> genTuples(kd.fi.bcm.spread.domain.PageDimDomain p0) {
        return null;
    }

    public static java.util.List<java.util.Map<String, java.util.Set<String>>> getColDimMemList(kd.fi.bcm.spread.domain.view.SpreadManager p0) {
        return null;
    }

    public static void replaceColDimMem(java.util.Map<String,java.util.Set<String>> p0, kd.bos.olap.dataSources.SelectCommandInfo p1) {
        
    }

    public static String getMCConvertNum(Object p0, String p1) {
        return null;
    }

    public static kd.fi.bcm.spread.model.dao.Tuple<String, String> getTupleDim(java.util.List<kd.fi.bcm.spread.model.dao.Tuple<String,String>> p0, java.util.List<kd.fi.bcm.spread.model.dao.Tuple<String,String>> p1, String p2) {
        return null;
    }

    public static kd.fi.bcm.business.olap.verify.VerifyResult save(kd.fi.bcm.spread.domain.view.SpreadManager p0, String p1, kd.fi.bcm.business.olap.IRelaMembSupplier p2, kd.fi.bcm.business.olap.IRelaMembSupplier p3, kd.fi.bcm.business.olap.IRelaMembSupplier p4) {
        return null;
    }

    public static kd.fi.bcm.business.olap.verify.VerifyResult save(kd.fi.bcm.spread.domain.view.SpreadManager p0, String p1, kd.fi.bcm.business.olap.IRelaMembSupplier p2, Object p3, kd.fi.bcm.business.olap.IRelaMembSupplier p4) {
        return null;
    }
}
