package kd.fi.bcm.business.check;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import kd.fi.bcm.business.check.model.key.CheckTmpl;

public class CheckContext implements ICheckContext {
    private Map<String,List<CheckTmpl>> checkTmplMap;

    public Map<String,List<CheckTmpl>> getCheckTmplMap() {
        return checkTmplMap;
    }

    public void setCheckTmplMap(Map<String,List<CheckTmpl>> checkTmplMap) {
        this.checkTmplMap = checkTmplMap;
    }

    /* The context of one check run: its parameters and the values the steps share. */
    private final CheckParam checkParam;
    private final Map<String, Object> properties = new HashMap<>(8);
    private CheckResult checkResult;

    public CheckContext(CheckParam checkParam) {
        this.checkParam = checkParam;
    }

    @Override
    public CheckParam getCheckParam() {
        return checkParam;
    }

    public void putProperty(String key, Object value) {
        properties.put(key, value);
    }

    public Object getProperty(String key) {
        return properties.get(key);
    }

    @Override
    public CheckResult getCheckResult() {
        return checkResult;
    }

    public void setCheckResult(CheckResult checkResult) {
        this.checkResult = checkResult;
    }

    /** The model of the check (id and number), from its parameters. */
    @Override
    public kd.fi.bcm.common.Pair<Long, String> getModel() {
        return checkParam.getModel();
    }

    /** The user-defined dimensions the check covers (property "userDefineDims"). */
    @Override
    @SuppressWarnings("unchecked")
    public java.util.List<String> getUserDefineDims() {
        Object v = properties.get("userDefineDims");
        return v == null ? new java.util.ArrayList<>(0) : (java.util.List<String>) v;
    }

    /** Whether the check can run (property "available", on unless set off). */
    @Override
    public boolean isAvailable() {
        Object v = properties.get("available");
        return v == null || Boolean.TRUE.equals(v) || "true".equals(String.valueOf(v));
    }

    @Override
    public boolean isSpptMyCompany() {
        Object v = properties.get("spptMyCompany");
        return Boolean.TRUE.equals(v) || "true".equals(String.valueOf(v));
    }
}
