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

    // Extra options put by the callers (e.g. "checkRecordIds", "actionDiffFlag").
    private final java.util.Map<String, Object> options = new java.util.HashMap<>();
    private Pair<Long,String> currency;
    private boolean includeAdj;
    private boolean generateElim;
    private CheckCreateTypeEnum createType;

    /** Order as the callers pass it: model, scene, year, period, entity, currency, include adjustments,
     *  generate eliminations, IC numbers, elimination type, check templates, how the check was started. */
    public CheckParam(Pair<Long,String> arg0, Pair<Long,String> arg1, Pair<Long,String> arg2, Pair<Long,String> arg3, Pair<Long,String> arg4, Pair<Long,String> arg5, boolean arg6, boolean arg7, String[] arg8, String arg9, Pair<Long[],String> arg10, CheckCreateTypeEnum arg11) {
        this.model = arg0;
        this.scene = arg1;
        this.year = arg2;
        this.period = arg3;
        this.entity = arg4;
        this.currency = arg5;
        this.includeAdj = arg6;
        this.generateElim = arg7;
        this.icNumbers = arg8;
        this.isAutoElim = arg9;
        this.checkTmpl = arg10 == null ? null : Pair.onePair(arg10.p1, (Object) arg10.p2);
        this.createType = arg11;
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
        options.put(arg0, arg1);
    }

    public void put(String arg0, boolean arg1) {
        options.put(arg0, arg1);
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
