package kd.fi.bcm.spread.common.util;

// AUTO-SKELETON (cellDimFilterBuild: nothing in the repository says which per-cell member filter it builds)
import java.io.Serializable;

import kd.fi.bcm.spread.domain.view.SpreadManager;

/** Member filters of report cells ("单元格维度成员过滤"), built before the report data is refreshed. */
public class CellDimFilterUtil implements Serializable {

    private static final long serialVersionUID = 1L;

    public static void cellDimFilterBuild(SpreadManager spreadManager) {
        // missing: the cell filter settings this builds from; no caller, comment or stored key in the repository names them
    }
}
