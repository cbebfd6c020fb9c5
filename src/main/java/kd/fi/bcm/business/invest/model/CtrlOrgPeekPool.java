package kd.fi.bcm.business.invest.model;

import java.util.List;

public class CtrlOrgPeekPool {
    private List<Object> num2peekMap;

    public List<Object> getNum2peekMap() {
        return num2peekMap;
    }

}
