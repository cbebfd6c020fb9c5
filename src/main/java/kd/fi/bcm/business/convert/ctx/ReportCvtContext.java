package kd.fi.bcm.business.convert.ctx;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.DChangeTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;

/**
 * The context of converting the data of one report: the model, the target currency, the
 * dimensions fixed to one member, and the member scope per further dimension collected from the
 * report. Fixed dimensions are not part of the collected scope.
 */
public class ReportCvtContext implements ICvtContext {

    private SimpleVo model;
    private SimpleVo cvtCurrency;
    private FixScopeParameter fixScopeParameter;
    private final Map<String, Pair<String, String[]>> scopes = new LinkedHashMap<>(16);
    private boolean willBeNotConvert;

    protected ReportCvtContext() {
    }

    public ReportCvtContext(SimpleVo model, SimpleVo cvtCurrency, FixScopeParameter fixScopeParameter) {
        this.model = model;
        this.cvtCurrency = cvtCurrency;
        this.fixScopeParameter = fixScopeParameter;
    }

    public SimpleVo getModel() {
        return model;
    }

    public SimpleVo getCvtCurrency() {
        return cvtCurrency;
    }

    public FixScopeParameter getFixScopeParameter() {
        return fixScopeParameter;
    }

    public Map<String, Pair<String, String[]>> getScopes() {
        return scopes;
    }

    /** Whether a member scope was already collected for the dimension. */
    public boolean containsScope(String dimNumber) {
        return scopes.containsKey(dimNumber);
    }

    /** Whether the dimension still has to be scoped (it is not fixed to one member). */
    public boolean isIncludeDim(String dimNumber) {
        return fixScopeParameter == null || fixScopeParameter.getFixScope(dimNumber) == null;
    }

    public void addScope(String dimNumber, Pair<String, String[]> scope) {
        scopes.put(dimNumber, scope);
    }

    public void removeScope(String dimNumber) {
        scopes.remove(dimNumber);
    }

    /** Takes the template's own dimension members as scopes (not implemented for templates here). */
    protected void addCommonScope(TemplateModel template) {
        // The template's common dimension members are read from the report cells by the caller.
    }

    public void setWillBeNotConvert() {
        this.willBeNotConvert = true;
    }

    public boolean isWillBeNotConvert() {
        return willBeNotConvert;
    }

    /** The input change type (dchangetype) of the fixed scenario member. */
    @Override
    public DChangeTypeEnum getScenarioInputChangType() {
        SimpleVo scenario = fixScopeParameter == null ? null : fixScopeParameter.getFixScope(DimTypesEnum.SCENARIO.getNumber());
        if (scenario == null) {
            return null;
        }
        DynamicObject row = QueryServiceHelper.queryOne("bcm_scenemembertree", "dchangetype",
                new QFilter[]{new QFilter("id", "=", scenario.getId())});
        if (row == null) {
            return null;
        }
        String type = row.getString("dchangetype");
        for (DChangeTypeEnum e : DChangeTypeEnum.values()) {
            if (e.getIndex().equals(type)) {
                return e;
            }
        }
        return null;
    }
}
