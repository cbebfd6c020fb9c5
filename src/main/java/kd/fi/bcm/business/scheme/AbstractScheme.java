package kd.fi.bcm.business.scheme;

import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.common.cache.IDNumberTreeNode;

public abstract class AbstractScheme {
    private String name;
    private String number;
    private long model;
    private boolean issys;
    private Map<String,DynamicObject> schemeDetails;

    public void appendSchemeDetail(String arg0, IDNumberTreeNode arg1) {
        // Not done: the scheme keeps its details as stored rows, and the scheme classes have no constructor that sets model or details to build them from.
    }

    public long getModel() {
        return model;
    }

    public String getName() {
        return name;
    }

    public String getNumber() {
        return number;
    }

    public Map<String,DynamicObject> getSchemeDetails() {
        return schemeDetails;
    }

    public boolean isIssys() {
        return issys;
    }

    public DynamicObject toDy(SchemeContext arg0) {
        // Not done: the scheme entity and its detail fields are not known from any caller (constructors do not keep their arguments).
        return null;
    }
}
