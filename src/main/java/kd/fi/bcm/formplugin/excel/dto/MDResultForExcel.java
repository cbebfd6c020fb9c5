package kd.fi.bcm.formplugin.excel.dto;

// AUTO-SKELETON
import java.io.Serializable;

public class MDResultForExcel implements Serializable {

    private static final long serialVersionUID = 1L;

    public MDResultForExcel(String p0, String p1, java.util.ArrayList<String> p2) {
    }

    public MDResultForExcel() {
    }
}
