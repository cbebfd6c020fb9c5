// Whole engine (the engine that reads report values and styles from the cube): its members are here so that callers compile; its behaviour is not worked out.
package kd.fi.bcm.spread.domain.view.builder;

import java.io.Serializable;

public class ReportDataRefleshService implements Serializable {

    private static final long serialVersionUID = 1L;

    public void reflesh(kd.fi.bcm.spread.domain.view.SpreadManager p0, String p1, Object p2, kd.fi.bcm.business.olap.IRelaMembSupplier p3) {
        
    }

    public java.util.List<java.util.Map<String, Object>> getStyleCells(kd.fi.bcm.spread.domain.view.SpreadManager p0, String p1, Object p2, kd.fi.bcm.business.olap.IRelaMembSupplier p3) {
        return null;
    }

    public Object refleshByPosition(kd.fi.bcm.spread.domain.view.SpreadManager p0, kd.fi.bcm.spread.domain.view.builder.PositionInfo p1, Object p2, String p3, Object p4, kd.fi.bcm.business.olap.IRelaMembSupplier p5) {
        return null;
    }
}
