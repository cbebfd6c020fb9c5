/*
 * Builds a ReportListContext from the values chosen on a ReportListPlugin and can load a saved
 * filter plan into a FilterSchemeModel. The filter getters copy the plan's template and org ids
 * into selectTempIds and selectOrgIds on first use and return those same sets afterward.
 * getReportListCurrentSize counts reports for given orgs and templates through
 * TemplateUtil.getCommitReportCount, and it does not depend on the stored context.
 */
package kd.fi.bcm.formplugin.report.context;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.template.model.ReportEditStatus;
import kd.fi.bcm.business.template.model.RightVersionTemplateParams;
import kd.fi.bcm.business.util.DataCollectUtil;
import kd.fi.bcm.business.util.TemplateUtil;
import kd.fi.bcm.formplugin.report.ReportListPlugin;

import org.apache.commons.collections.CollectionUtils;

public class ReportListContextProvider {
    public static final String reportlistcontext = "reportlistcontext";
    public static final String model = "model";
    public static final String cslscheme = "cslscheme";
    public static final String entity = "entity";
    public static final String scenario = "scenario";
    public static final String year = "year";
    public static final String period = "period";
    public static final String currency = "currency";
    public  transient ReportListPlugin plugin;
    private static final String cache_treeorg = "cache_treeentity";
    public Set<Long> selectTempIds = new HashSet<>(16);
    public Set<Long> selectOrgIds = new HashSet<>(16);
    public FilterSchemeModel filterSchemeModel;
    public ReportListContext context;
    private  static final String ORG_CURR = "org_curr";
    /**
     * The plan is loaded only when isNeedFilterScheme is true and "screenlist" holds a row. If
     * that field is empty, the constructor returns early, filterSchemeModel stays null, and
     * isNeedSchemeFilter reports false.
     */
    public ReportListContextProvider(ReportListPlugin plugin,boolean isNeedFilterScheme) {
        this.plugin = plugin;
        if (isNeedFilterScheme){
            Long planId = 0L;
            if (plugin.getValue("screenlist") == null){
                return;
            }
            planId = ((DynamicObject)plugin.getValue("screenlist")).getLong("id");
            this.filterSchemeModel = new FilterSchemeModel(planId);
        }

    }
    /**
     * Leaves plugin and filterSchemeModel null, so the filter getters return empty sets.
     */
    public ReportListContextProvider(){
    }
    /**
     * Stores the new context in the context field as well as returning it. Templates are read with
     * getSelectTemplates(false).
     */
    public ReportListContext getReportListContext(ReportListPlugin plugin){
        DynamicObject modelDy = (DynamicObject) plugin.getValue(model);
        DynamicObject scenceDy = (DynamicObject)plugin.getValue(scenario);
        DynamicObject yearDy = (DynamicObject)plugin.getValue(year);
        DynamicObject periodDy = (DynamicObject)plugin.getValue(period);
        DynamicObject cyDy = (DynamicObject)plugin.getValue(currency);
        DynamicObject cslSchemeDy = (DynamicObject)plugin.getValue(cslscheme);
        // If any of the six fields is empty, the method returns null and the context field keeps
        // its previous value.
        if (modelDy == null || scenceDy == null || yearDy==null || periodDy == null || cyDy ==null|| cslSchemeDy ==null)
            return null;
        DynamicObject[] templates = plugin.getSelectTemplates(false);
        context = new ReportListContext(modelDy.getLong("id"),cslSchemeDy.getLong("id"),scenceDy.getLong("id"),yearDy.getLong("id"),
                periodDy.getLong("id"),cyDy.getLong("id"),templates);
        // Keeps the rows read from the form, so callers do not need to read the plugin values
        // again.
        context.setScenarioDy(scenceDy);
        context.setYearDy(yearDy);
        context.setPeriodDy(periodDy);
        context.setCyDy(cyDy);
        return context;
    }

    /**
     *
     * @param isFromReportWeave 是否是处理中查看打开数据填报界面
     * @param isOrgTab 是否是单据状态页签
     */
    public int getReportListCurrentSize(long modelid, long sceneid, long yearid, long periodid , long cyid, List<Long> orgids, List<Long> tmpids, boolean isFromReportWeave,boolean isOrgTab){

        RightVersionTemplateParams params = new RightVersionTemplateParams(modelid,sceneid,yearid,periodid,cyid,false);
        // Query mode is on unless the list was opened from the in-process view.
        params.setQuery(!isFromReportWeave);
        // A null or empty tmpids list leaves the template filter unset in params.
        if(CollectionUtils.isNotEmpty(tmpids)){
            params.setTemplateIds(tmpids.stream().collect(Collectors.toSet()));
        }

        int sum = 0;
        // Without org ids no query runs and the result is 0. Otherwise the per-key counts are
        // added up; for example, two entries with 3 and 5 reports give 8.
        if(CollectionUtils.isNotEmpty(orgids)){
            params.setOrgIds(orgids.stream().collect(Collectors.toSet()));

            Map<Long, ReportEditStatus> commitCountMap = TemplateUtil.getCommitReportCount(params);
            for(Map.Entry<Long, ReportEditStatus> entry :commitCountMap.entrySet()){
                sum += entry.getValue().getAllReportCount();
            }
        }
        return sum;

    }

    /**
     * Returns the plan's "check" flag, or false when no plan was loaded.
     */
    public boolean isNeedTip(){
        if (this.filterSchemeModel != null)
            return this.filterSchemeModel.needTips;
        return false;
    }

    /**
     * Copies the filter's template ids only while the set is empty, so a plan that yields no ids
     * is copied again on every call. The returned set is the live field, so changes a caller makes
     * to it persist.
     */
    public Set<Long> getSelectTemplateIdByFilter(){
        if (!this.selectTempIds.isEmpty())
            return this.selectTempIds;
        if (this.filterSchemeModel != null){
            this.selectTempIds.addAll(filterSchemeModel.tempIds);
        }
        return selectTempIds;
    }

    /**
     * True exactly when the constructor loaded a filter plan.
     */
    public boolean isNeedSchemeFilter(){
        if ( this.filterSchemeModel == null){
            return false;
        }else {
            return true;
        }
    }

    /**
     * Works like getSelectTemplateIdByFilter, but for org ids.
     */
    public Set<Long> getSelectOrgIdByFilter(){
        if (!this.selectOrgIds.isEmpty())
            return this.selectOrgIds;
        if (this.filterSchemeModel != null){
            this.selectOrgIds.addAll(filterSchemeModel.orgIds);
        }
        return selectOrgIds;
    }

    /**
     * All of the plan's data is read once, in the constructor, from
     * DataCollectUtil.datacollectscreenById.
     */
    public static class FilterSchemeModel{
        public List<Long> tempIds = new ArrayList<>(16);
        public List<Long> orgIds = new ArrayList<>(16);
        public List<Long> tempCatalogIds = new ArrayList<>(16);
        public DynamicObject plan ;
        public long planId = 0;
        public boolean needTips = false;
        public FilterSchemeModel(long planId){
            this.planId = planId;
            Map<String, List> planInfo = DataCollectUtil.datacollectscreenById(planId);
            // The first element of the "check" list is cast to Boolean.
            needTips = (Boolean) planInfo.get("check").get(0);
            this.orgIds.addAll(planInfo.get("orgIds"));
            this.tempCatalogIds.addAll(planInfo.get("catalogIds"));
            List<String> templateNums = planInfo.get("templateNumbers");
            // Turns template numbers into ids by querying bcm_templateentity; numbers with no
            // match are dropped.
            DynamicObjectCollection doc = QueryServiceHelper.query("bcm_templateentity","id, number",new QFilter[]{new QFilter("number","in",templateNums)});
            this.tempIds = doc.stream().map(t -> t.getLong("id")).collect(Collectors.toList());

            // 按目录筛选模板：未指定模板时取目录下全部模板，否则取交集
            if (!this.tempCatalogIds.isEmpty()){
                DynamicObjectCollection temps = QueryServiceHelper.query("bcm_templateentity","id, number",new QFilter[]{new QFilter("templatecatalog","in",this.tempCatalogIds)});
                // For example, named templates {1,2,3} and catalog templates {2,3,4} give {2,3};
                // with no named templates the result is {2,3,4}.
                if (tempIds.isEmpty()){
                    tempIds.addAll(temps.stream().map(t -> t.getLong("id")).collect(Collectors.toList()));
                }
                else
                    tempIds.retainAll(temps.stream().map(t -> t.getLong("id")).collect(Collectors.toList()));
            }
        }

    }
}
