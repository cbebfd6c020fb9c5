package kd.fi.bcm.formplugin.excel.dto;

// AUTO-SKELETON
import java.io.Serializable;

public class ExcelApiOutput implements Serializable {

    private static final long serialVersionUID = 1L;
    private boolean success;
    private Object data;
    private String message;

    public ExcelApiOutput(String p0) {
    }

    public ExcelApiOutput(boolean p0) {
    }

    public ExcelApiOutput(boolean p0, String p1) {
    }

    public ExcelApiOutput(com.alibaba.fastjson.JSONObject p0) {
    }

    public ExcelApiOutput(kd.fi.bcm.formplugin.excel.dto.DataTraceResult p0) {
    }

    public ExcelApiOutput(long p0) {
    }

    public ExcelApiOutput() {
    }

    public boolean isSuccess() {
        return success;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object p0) {
        this.data = p0;
    }

    public void setData(Long p0) {
        this.data = p0;
    }

    public void setData(kd.fi.bcm.formplugin.excel.dto.adjust.AdjustOffsetModel p0) {
        this.data = p0;
    }

    public void setData(kd.fi.bcm.formplugin.excel.dto.adjust.AdjustLogModel p0) {
        this.data = p0;
    }

    public void setSuccess(boolean p0) {
        this.success = p0;
    }

    public void setMessage(String p0) {
        this.message = p0;
    }
}
