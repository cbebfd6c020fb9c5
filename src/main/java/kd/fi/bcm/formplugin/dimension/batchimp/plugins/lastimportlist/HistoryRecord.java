package kd.fi.bcm.formplugin.dimension.batchimp.plugins.lastimportlist;

// AUTO-SKELETON
import java.io.Serializable;

public class HistoryRecord implements Serializable {

    private static final long serialVersionUID = 1L;
    private String modelId;
    private String dimensionName;
    private String dimensionId;
    private String userId;
    private String fileName;
    private String time;

    public void setModelId(String p0) {
        this.modelId = p0;
    }

    public void setDimensionName(String p0) {
        this.dimensionName = p0;
    }

    public void setDimensionId(String p0) {
        this.dimensionId = p0;
    }

    public void setUserId(String p0) {
        this.userId = p0;
    }

    public void setFileName(String p0) {
        this.fileName = p0;
    }

    public void setTime(String p0) {
        this.time = p0;
    }
}
