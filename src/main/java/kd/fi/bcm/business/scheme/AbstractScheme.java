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
        // TODO behaviour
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
        // TODO behaviour
        return null;
    }
}
