package kd.fi.bcm.business.invest.model;

import java.util.LinkedHashMap;
import java.util.Map;

public class CtrlOrgPeekPool {
    /** Merge org number -> whether that merge org is peeked for the control org, in setting order. */
    private final Map<String, Boolean> num2peekMap = new LinkedHashMap<>(16);

    public Map<String, Boolean> getNum2peekMap() {
        return num2peekMap;
    }

}
