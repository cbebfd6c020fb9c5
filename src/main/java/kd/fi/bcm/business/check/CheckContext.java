package kd.fi.bcm.business.check;

import java.util.List;
import java.util.Map;
import kd.fi.bcm.business.check.model.key.CheckTmpl;

public class CheckContext {
    private Map<String,List<CheckTmpl>> checkTmplMap;

    public CheckContext(CheckParam arg0) {
    }

    public Map<String,List<CheckTmpl>> getCheckTmplMap() {
        return checkTmplMap;
    }

    public void putProperty(String arg0, Object arg1) {
        // TODO behaviour
    }

    public void setCheckTmplMap(Map<String,List<CheckTmpl>> checkTmplMap) {
        this.checkTmplMap = checkTmplMap;
    }
}
