package kd.fi.bcm.business.permission.cache;

import java.util.Set;
import kd.bos.orm.query.QFilter;

public class MembRangeItem {
    private Long schemeId;

    public MembRangeItem(Object arg0, Object arg1, Object arg2, Object arg3, boolean arg4, Object arg5) {
    }

    public MembRangeItem(Object arg0, Object arg1, Object arg2, Object arg3, Boolean arg4, Object arg5) {
    }

    public MembRangeItem(Object arg0, long arg1, String arg2, Object arg3, Object arg4, Object arg5, long arg6) {
    }

    public QFilter buildFilterByScope() {
        // TODO behaviour
        return null;
    }

    public String genKey(String arg0) {
        // TODO behaviour
        return null;
    }

    public Set<String> matchItem4UnmodifiableSet() {
        // TODO behaviour
        return null;
    }

    public void matchItems(Object arg0) {
        // TODO behaviour
    }

    public void setSchemeId(Long schemeId) {
        this.schemeId = schemeId;
    }
}
