/*
 * Carries the parameters of one merge run between services. These are model, organisation, year,
 * period and scenario as SimpleItems; the reports, path list, conversion and template scopes,
 * progress record and user; and a set of run flags. Model, year, period and scenario are set only
 * by the constructor. The organisation and everything else are filled in through setters, so
 * fields that are never set stay null, false or 0. toString turns part of the context into JSON.
 */
package kd.fi.bcm.business.allinone.model;

import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.common.Pair;

public class ExecuteContext implements java.io.Serializable {
    private DynamicObject[] reports;
    private Long progressId;
    private boolean containNotMergeMember;
    /**
     * getNowPaths returns this same list instance, so callers that change it change the context.
     */
    private List<Pair<Long,String>> nowPaths;
    private String cvtScope;
    private SimpleItem model;
    private SimpleItem scenario;
    private SimpleItem fy;
    private SimpleItem period;
    private SimpleItem org;
    /**
     * Held and returned as the same map instance that was given.
     */
    private Map<String,Set<String>> tmpscope;
    private String templateNumber;
    private long userId;
    private boolean fromRpt;
    private boolean csl;
    private boolean skipCheck;
    private boolean skipPcRule;
    private boolean skipEcRule;
    private boolean skipInvElim;
    private boolean singleCalc;
    private boolean entryCtx;
    private boolean mergeSum;

    /**
     * The third parameter is the year and is stored as fy.
     */
    public ExecuteContext(SimpleItem model, SimpleItem org, SimpleItem simpleItem, SimpleItem period, SimpleItem scenario, boolean csl) {
        this.model = model;
        this.org = org;
        this.fy = simpleItem;
        this.period = period;
        this.scenario = scenario;
        this.csl = csl;
    }

    public String getCvtScope() {
        return cvtScope;
    }

    public SimpleItem getFy() {
        return fy;
    }

    public SimpleItem getModel() {
        return model;
    }

    public List<Pair<Long,String>> getNowPaths() {
        return nowPaths;
    }

    public SimpleItem getOrg() {
        return org;
    }

    public SimpleItem getPeriod() {
        return period;
    }

    public DynamicObject[] getReports() {
        return reports;
    }

    public SimpleItem getScenario() {
        return scenario;
    }

    public boolean isContainNotMergeMember() {
        return containNotMergeMember;
    }

    public void setContainNotMergeMember(boolean containNotMergeMember) {
        this.containNotMergeMember = containNotMergeMember;
    }

    public void setCsl(boolean csl) {
        this.csl = csl;
    }

    public void setCvtScope(String cvtScope) {
        this.cvtScope = cvtScope;
    }

    public void setEntryCtx(boolean entryCtx) {
        this.entryCtx = entryCtx;
    }

    public void setFromRpt(boolean fromRpt) {
        this.fromRpt = fromRpt;
    }

    public void setMergeSum(boolean mergeSum) {
        this.mergeSum = mergeSum;
    }

    public void setNowPaths(List<Pair<Long,String>> nowPaths) {
        this.nowPaths = nowPaths;
    }

    /**
     * Of model, organisation, year, period and scenario, only the organisation can be replaced
     * after construction.
     */
    public void setOrg(SimpleItem org) {
        this.org = org;
    }

    public void setReports(DynamicObject[] reports) {
        this.reports = reports;
    }

    public void setSingleCalc(boolean singleCalc) {
        this.singleCalc = singleCalc;
    }

    public void setSkipCheck(boolean skipCheck) {
        this.skipCheck = skipCheck;
    }

    public void setSkipEcRule(boolean skipEcRule) {
        this.skipEcRule = skipEcRule;
    }

    public void setSkipInvElim(boolean skipInvElim) {
        this.skipInvElim = skipInvElim;
    }

    public void setSkipPcRule(boolean skipPcRule) {
        this.skipPcRule = skipPcRule;
    }

    public void setTemplateNumber(String templateNumber) {
        this.templateNumber = templateNumber;
    }

    public Map<String,Set<String>> getTmpscope() {
        return tmpscope;
    }

    public void setTmpscope(Map<String,Set<String>> tmpscope) {
        this.tmpscope = tmpscope;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public boolean isFromRpt() {
        return fromRpt;
    }

    /** The merge progress record (bcm_mergeprogressentity) of the run this context belongs to, or null. */
    public Long getProgressId() {
        return progressId;
    }

    public void setProgressId(Long progressId) {
        this.progressId = progressId;
    }

    /** The context as JSON (model, organisation, year, period and scenario as id and number, the currency path, scope, run): the merge control services' parameter. */
    @Override
    public String toString() {
        // LinkedHashMap keeps the keys in the order they are put. The flags (csl, the skip flags
        // and the others), reports, tmpscope and templateNumber are not part of the text.
        Map<String, Object> json = new java.util.LinkedHashMap<>(16);
        json.put("model", model);
        json.put("org", org);
        json.put("fy", fy);
        json.put("period", period);
        json.put("scenario", scenario);
        json.put("nowPaths", nowPaths);
        json.put("cvtScope", cvtScope);
        json.put("progressId", progressId);
        // userId is a primitive, so an unset user is written as 0. fastjson leaves map entries
        // with null values out by default, so an unset progressId or cvtScope does not appear at
        // all.
        json.put("userId", userId);
        return com.alibaba.fastjson.JSON.toJSONString(json);
    }
}
