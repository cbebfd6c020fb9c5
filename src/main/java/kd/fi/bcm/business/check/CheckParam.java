package kd.fi.bcm.business.check;

import java.util.HashSet;
import java.util.List;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.CheckCreateTypeEnum;

public class CheckParam {
    private Pair<Long,String> model;
    private Pair<Long,String> entity;
    private Pair<Long,String> scene;
    private Pair<Long,String> year;
    private Pair<Long,String> period;
    private Pair<Long[],Object> checkTmpl;
    private String isAutoElim;
    private List<Long> mergeEntityIds;
    private Long cslschemeId;
    private Object icNumbers;

    public CheckParam(Pair<Long,String> arg0, Pair<Long,String> arg1, Pair<Long,String> arg2, Pair<Long,String> arg3, Pair<Long,String> arg4, Pair<Long,String> arg5, boolean arg6, boolean arg7, String[] arg8, String arg9, Pair<Long[],String> arg10, CheckCreateTypeEnum arg11) {
    }

    public Pair<Long[],Object> getCheckTmpl() {
        return checkTmpl;
    }

    public Long getCslschemeId() {
        return cslschemeId;
    }

    public Pair<Long,String> getEntity() {
        return entity;
    }

    public Object getIcNumbers() {
        return icNumbers;
    }

    public List<Long> getMergeEntityIds() {
        return mergeEntityIds;
    }

    public Pair<Long,String> getModel() {
        return model;
    }

    public Pair<Long,String> getPeriod() {
        return period;
    }

    public Pair<Long,String> getScene() {
        return scene;
    }

    public Pair<Long,String> getYear() {
        return year;
    }

    public void put(String arg0, HashSet<Long> arg1) {
        // TODO behaviour
    }

    public void put(String arg0, boolean arg1) {
        // TODO behaviour
    }

    public void setCheckTmpl(Pair<Long[],Object> checkTmpl) {
        this.checkTmpl = checkTmpl;
    }

    public void setCslschemeId(Long cslschemeId) {
        this.cslschemeId = cslschemeId;
    }

    public void setEntity(Pair<Long,String> entity) {
        this.entity = entity;
    }

    public void setIsAutoElim(String isAutoElim) {
        this.isAutoElim = isAutoElim;
    }

    public void setMergeEntityIds(List<Long> mergeEntityIds) {
        this.mergeEntityIds = mergeEntityIds;
    }
}
