/*
 * Holds what a report list works on: the model, consolidation scheme, scenario, year, period and
 * currency ids, plus the selected templates and the scenario, year, period and currency rows they
 * came from. The ids are fixed by the constructors. The org id, operation key, templates and rows
 * can be set afterward. getF7Num turns the ids into member numbers through MemberReader, and
 * getSelectPKs turns the current templates into primary keys.
 */
package kd.fi.bcm.formplugin.report.context;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.business.util.dynamicobject.DynamicObjectCollectionUtil;
import kd.fi.bcm.common.cache.MemberReader;

@SuppressWarnings("serial")
public class ReportListContext implements Serializable {
    /**
     * modelId is the scope for every MemberReader lookup in getF7Num, so it must belong to the
     * same model as the other ids.
     */
    public long modelId,cslSchemeId;
    private long orgId;
    public long scenceId,yearId, periodId, cyId;
    public String opKey;
    /**
     * Stays null when the six-argument constructor is used, until setTemplates is called;
     * getSelectPKs reads whatever is stored here.
     */
    DynamicObject[] templates;
    DynamicObject scenarioDy, yearDy, periodDy,cyDy ;

    public boolean isShowCTStatus ;
    public boolean isCycleTablesView ;
    public boolean isTabUserTask ;
    /**
     * Leaves templates and the four rows null; the provider uses the seven-argument form and then
     * sets the rows.
     */
    public ReportListContext(long modelId,long cslSchemeId,long scenceId,long yearId, long periodId, long cyId) {
        this.modelId = modelId;
        this.cslSchemeId =cslSchemeId;
        this.scenceId = scenceId;
        this.yearId = yearId;
        this.periodId = periodId;
        this.cyId = cyId;
    }

    public ReportListContext(long modelId, long cslSchemeId, long scenceId, long yearId, long periodId, long cyId, DynamicObject[] templates) {
        this.modelId = modelId;
        this.cslSchemeId =cslSchemeId;
        this.scenceId = scenceId;
        this.yearId = yearId;
        this.periodId = periodId;
        this.cyId = cyId;
        this.templates = templates;
    }

    /**
     * Looks up the model number first because the currency lookup takes the model number, while
     * the other lookups take the model id. The keys match the provider's field-name constants.
     * cslSchemeId and orgId are not included.
     */
    public Map<String,String> getF7Num(){
        Map<String,String> map = new HashMap<>(16);
        String modelNum = MemberReader.findModelNumberById(modelId);
        map.put("model",modelNum);
        map.put("scenario",MemberReader.findScenaMemberById(modelId,scenceId).getNumber());
        map.put("year", MemberReader.findFyMemberById(modelId,yearId).getNumber());
        map.put("period",MemberReader.findPeriodMemberById(modelId,periodId).getNumber());
        map.put("currency",MemberReader.findCurrencyMemberById(modelNum,cyId).getNumber());

        return map;
    }
    /**
     * Reads through getTemplates, so the keys always follow the latest setTemplates call.
     */
    public Object[] getSelectPKs() {
        return DynamicObjectCollectionUtil.getPKArray(this.getTemplates());
    }
    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }
    public DynamicObject[] getTemplates() {
        return templates;
    }
    public void setOpKey(String opKey) {
        this.opKey = opKey;
    }
    public void setTemplates(DynamicObject[] templates) {
        this.templates = templates;
    }

    public DynamicObject getScenarioDy() {
        return scenarioDy;
    }

    public void setScenarioDy(DynamicObject scenarioDy) {
        this.scenarioDy = scenarioDy;
    }

    public DynamicObject getYearDy() {
        return yearDy;
    }

    public void setYearDy(DynamicObject yearDy) {
        this.yearDy = yearDy;
    }

    public DynamicObject getPeriodDy() {
        return periodDy;
    }

    public void setPeriodDy(DynamicObject periodDy) {
        this.periodDy = periodDy;
    }

    public DynamicObject getCyDy() {
        return cyDy;
    }

    public void setCyDy(DynamicObject cyDy) {
        this.cyDy = cyDy;
    }

}
