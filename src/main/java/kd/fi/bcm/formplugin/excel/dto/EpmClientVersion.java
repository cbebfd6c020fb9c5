package kd.fi.bcm.formplugin.excel.dto;

// AUTO-SKELETON
import java.io.Serializable;

public class EpmClientVersion implements Serializable {

    private static final long serialVersionUID = 1L;
    private String version;
    private String remark;
    private String url;
    private String fullVersion;

    public void setVersion(String p0) {
        this.version = p0;
    }

    public void setRemark(String p0) {
        this.remark = p0;
    }

    public void setUrl(String p0) {
        this.url = p0;
    }

    public void setFullVersion(String p0) {
        this.fullVersion = p0;
    }

    public String getRemark() {
        return remark;
    }
}
