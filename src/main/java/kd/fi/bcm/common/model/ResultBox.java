package kd.fi.bcm.common.model;

// AUTO-SKELETON
import java.io.Serializable;

public class ResultBox implements Serializable {

    private static final long serialVersionUID = 1L;
    private Long data;

    public String getMessageText() {
        return null;
    }

    public boolean isNotSuccess() {
        return false;
    }

    public Long getData() {
        return data;
    }

    public java.util.List<kd.fi.bcm.common.model.MessageInfo> getMessageList() {
        return null;
    }

    public boolean isError() {
        return false;
    }

    public boolean isSuccess() {
        return false;
    }

    public java.util.List getErrorList() {
        return null;
    }

    public void addSuccess(String p0) {
        
    }

    public static kd.fi.bcm.common.model.ResultBox of() {
        return null;
    }

    public void setData(Object[] p0) {
        this.data = (Long) (Object) p0;
    }

    public void setData(java.util.List<kd.bos.dataentity.entity.DynamicObject> p0) {
        this.data = (Long) (Object) p0;
    }

    public void addError(String p0) {
        
    }

    public void add(String p0) {
        
    }
}
