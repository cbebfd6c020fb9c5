package kd.fi.bcm.business.scheme;

import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;

public class ModelOlapScheme {
    private String detailmsg;
    private String name;
    private String number;
    private String remark;
    private SchemeContext schemeContext;
    private Map<String,Map<Dimension,DimensionScope>> schemeDetails;
    private Map<String,Set<String>> resolveParams;
    private String storagetype;
    private String status;
    private Object model;

    public ModelOlapScheme(long arg0, String arg1) {
    }

    public ModelOlapScheme(long arg0, DynamicObject arg1) {
    }

    public Object getModel() {
        return model;
    }

    public String getNumber() {
        return number;
    }

    public SchemeContext getSchemeContext() {
        return schemeContext;
    }

    public Map<String,Map<Dimension,DimensionScope>> getSchemeDetails() {
        return schemeDetails;
    }

    public void setDetailmsg(String detailmsg) {
        this.detailmsg = detailmsg;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public void setResolveParams(Map<String,Set<String>> resolveParams) {
        this.resolveParams = resolveParams;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setStoragetype(String storagetype) {
        this.storagetype = storagetype;
    }

    public DynamicObject toDy() {
        // Not done: how the copy/clear dimension scopes are stored on bcm_modelolap_record is not shown by any caller.
        return null;
    }
}
