package kd.fi.bcm.formplugin.report;
import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.convert.util.ConvertUtil;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.ReportServiceHelper;
import kd.fi.bcm.business.util.BcmDLockUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.chkcheck.CheckResultenum;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.common.IRefreshList;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.formplugin.report.postman.AbstractReportPostman;
import kd.fi.bcm.formplugin.report.postman.ReportPostmanFactory;
import kd.fi.bcm.formplugin.template.util.SaveTemplateUtil;
import kd.fi.bcm.formplugin.util.TemplateUtil;

public class ReportListPlugin extends AbstractBaseListPlugin implements TabSelectListener, TreeNodeClickListener,IRefreshList, MainPage {

    private static final String model = "model";

    private static final String entity = "entity";

    /**
     * Defaults to false, so captions leave out the period unless it is set.
     */
    private boolean isOpenMultiPeriodReport = false;

    /**
     * Returns null after showing a tip when the model, scenario, year, period or currency filter
     * is not chosen. Callers must handle null.
     */
    private Map<Pair<Long, Long>, CheckResultenum> checkUpChk(boolean clickCheck, boolean fromCompiling)
    {
        List<String> otherDim = Lists.newArrayList(model, "scenario", "year", "period", "currency");
        Map<String, String> map = getCurrentFilterParam(otherDim, "number");
        if (map == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择维度成员。","ReportListPlugin_57", "fi-bcm-formplugin", new Object[0]));
            return null;
        }

        // This expects a consolidation scheme to be selected.
        long cslschemeId = ((DynamicObject)getModel().getValue("cslscheme")).getLong("id");

        return ReportServiceHelper.checkUpChkForCt(map, null, clickCheck, fromCompiling, getModelId(),getModelNum(),isCsl(),isCWPReport(),isFromReportQuery(),isCycleTablesView(),isShowCTStatus(),getSelectedPks(), cslschemeId);
    }

    private void openNoFinanaialPage(DynamicObject template, String menuPageID, IFormView parentView) {
        BaseShowParameter base = new BaseShowParameter();
        base.setPageId(menuPageID);
        base.setFormId("bcm_nofinancialentity");
        base.setParentPageId(parentView.getPageId());
        Long NoFinanaialPK = this.getNoFinanaialPK(template);
        // A PK of 0 opens a new non-financial record. Any other PK opens that record in edit mode
        // and also passes its report id.
        if (0L != NoFinanaialPK) {
            base.setPkId(NoFinanaialPK);
            base.setStatus(OperationStatus.EDIT);
            base.setCustomParam("reportid", template.getLong("report.id"));
        }
        base.setParentFormId(parentView.getEntityId());
        base.setCustomParam("listid", template.getLong("id"));
        base.setCustomParam("template_id", template.getLong("template.id"));
        base.setCustomParam("listPageID", this.getView().getPageId());
        base.setCustomParam("dimensionPk", this.getDimensionPK(template));
        base.setCaption(String.format(ResManager.loadKDString("编制非财务信息-%s","ReportListPlugin_58","fi-bcm-formplugin",new Object[0]),template.getString("template.name")));
        base.getOpenStyle().setShowType(ShowType.NewTabPage);
        base.getOpenStyle().setTargetKey("_submaintab_");
        parentView.showForm(base);
        this.getView().sendFormAction(parentView);
    }

    /**
     * 处理报表编制入口
     */
    private void openMultTabReportProcessPage(DynamicObject[] templates) {
        // A null selection opens nothing.
        if(templates == null){
            return;
        }
        List<DynamicObject> notFinList = new ArrayList<>();
        List<DynamicObject> finList = new ArrayList<>();
        for (DynamicObject template : templates) {
            boolean isfintemplate = template.getBoolean("template.isfintemplate");
            boolean isoldtemplate = template.getBoolean("template.isoldtemplate");
            // One old template anywhere in the selection aborts the whole batch. Templates already
            // sorted into the lists are not opened either.
            if(isoldtemplate){
                SaveTemplateUtil.showOldTemplateTips(getModelId(), getView());
                return;
            }
            if (isfintemplate) {
                finList.add(template);
            } else {
                notFinList.add(template);
            }
        }
        // Non-financial templates are opened before financial ones. Each group returned by
        // groupTemplate becomes one report tab.
        handleOpenNotFinTemplate(notFinList);
        LinkedHashMap<Long, List<DynamicObject>> linkedHashMap = TemplateUtil.groupTemplate(finList, isSelectEntityTab());
        // A null grouping result means no financial template is opened.
        if (linkedHashMap != null) {
            linkedHashMap.forEach((k, v) -> handleOpenFinTemplate(v));
        }
    }

    /**
     * 处理打开报表编制
     */
    private void handleOpenFinTemplate(Collection<DynamicObject> templates){
        AbstractReportPostman postman = null;
        Long templateId = null;
        for(DynamicObject template : templates){
            if(templateId == null){
                templateId = template.getLong("template.id");
            }
            // The postman type is fixed by the first template in the group, and every later
            // template is added to that same postman.
            if(postman == null){
                postman = ReportPostmanFactory.getReportPostman(isSelectEntityTab(), template);
            }
            // The pair key depends on the sort order: the template id when sorted by entity,
            // otherwise the entity id. The report id is always the value.
            if(postman.isSortByEntity()){
                postman.addPair(template.get("template.id"), template.get("report.id"));
            }else{
                postman.addPair(template.get("entity.id"), template.get("report.id"));
            }
            postman.addReportListId(template.getLong("id"));
        }
        String openPageId = "bcm_cslreportprocess";
        // When model parameter CM055 is on, the consolidation, query and compile branches open a
        // different form. The 表式调整 branch ignores this choice.
        if (ConfigServiceHelper.getBoolParam(getModelId(), "CM055")) {
            openPageId = "bcm_unrefreshreport";
        }
        IFormView mainPageView = getView().getMainView();
        IFormView parentView = getView().getParentView();
        if(postman!=null){
            // This id names the report tab. It also serves as the default mutex isolation key, and
            // the lock calls are keyed on it.
            String menuPageID = getMenuPageId(postman);
            String mutexisolation = menuPageID;
            // Both lock checks must pass before anything opens. If either fails, the user is told
            // to retry and nothing is locked or shown.
            if(!BcmDLockUtil.tryOpenReport(menuPageID) || !BcmDLockUtil.tryOpenReportWhenSave(menuPageID)){
                getView().showTipNotification(ResManager.loadKDString("前一报表操作未完成，请稍后重试。",
                        "ReportListPlugin_134", "fi-bcm-formplugin", new Object[0]));
                return;
            }
            // The open lock is taken before the code looks for an existing tab, so it is held on
            // both the reuse path and the new-form path.
            BcmDLockUtil.lockOpenReport(menuPageID);
            // If the tab already exists it is activated, and every plugin implementing
            // IIncreaseReportTab receives the postman. No new form is shown.
            if (mainPageView != null && mainPageView.getView(menuPageID) != null) {
                IFormView childFormView = mainPageView.getView(menuPageID);
                childFormView.activate();
                FormViewPluginProxy pluginProxy = (FormViewPluginProxy)childFormView.getService(FormViewPluginProxy.class);
                // The lambda needs an effectively final copy of postman.
                AbstractReportPostman pm = postman;
                pluginProxy.getPlugIns().forEach(e -> {
                    if (IIncreaseReportTab.class.isAssignableFrom(e.getClass())){
                        ((IIncreaseReportTab)e).increaseReportTab(pm);
                    }
                });
                this.getView().sendFormAction(childFormView);
            } else {
                FormShowParameter formShowParameter = new FormShowParameter();
                String selectedNodeId = (String)this.getPageCache().get("entityselectedNodeId");
                formShowParameter.setCustomParam("ruleentity", selectedNodeId);
                // The page opens query-only when the period is not a leaf or the list was reached
                // from report query.
                formShowParameter.setCustomParam("isonlyquery", String.valueOf(!isLeafPeriod() || isFromReportQuery()));
                formShowParameter.setCustomParam("isselectentitytab", Boolean.valueOf(isSelectEntityTab()));
                formShowParameter.setPageId(menuPageID);
                if(isCWPReport()) {
                    String moduleName = ResManager.loadKDString("表式调整", "ReportListPlugin_60", "fi-bcm-formplugin", new Object[0]);
                    String caption = getOpenFormDynamicObject(postman).getString("name");
                    formShowParameter.setCaption(surgeCaption(moduleName, caption, postman));
                    // 表式调整入口打开表式调整界面
                    formShowParameter.setFormId("bcm_cwpportproces");
                    mutexisolation = "bcm_cwpportproces";
                } else if (isCsl()) {
                    formShowParameter.setFormId(openPageId);
                    String moduleName = ResManager.loadKDString("合并录入", "ReportListPlugin_61", "fi-bcm-formplugin", new Object[0]);
                    String caption = getOpenFormDynamicObject(postman).getString("name");
                    formShowParameter.setCaption(surgeCaption(moduleName, caption, postman));
                    formShowParameter.setCustomParam("processtype", "cste");
                    mutexisolation = "bcm_cslreportprocess";
                } else if(isFromReportQuery()){
                    formShowParameter.setFormId(openPageId);
                    String moduleName = ResManager.loadKDString("报表查询", "ReportListPlugin_62", "fi-bcm-formplugin", new Object[0]);
                    String caption = getOpenFormDynamicObject(postman).getString("name");
                    formShowParameter.setCustomParam("processtype", "query");
                    formShowParameter.setCaption(surgeCaption(moduleName, caption, postman));
                }else {
                    formShowParameter.setFormId(openPageId);
                    String moduleName = ResManager.loadKDString("报表编制", "ReportListPlugin_63", "fi-bcm-formplugin", new Object[0]);
                    DynamicObject entity = getOpenFormDynamicObject(postman);
                    DynamicObject model = (DynamicObject)this.getModel().getValue("model");
                    String number = model.getString("number");
                    formShowParameter.setCustomParam("model_number", number);
                    formShowParameter.setCaption(surgeCaption(moduleName, entity.getString("name"), postman));
                    if(postman.isSortByEntity()){
                        formShowParameter.setCustomParam("orgpermvalue", this.getOrgMemberPerm(entity.getString("id")).toString());
                    }else{
                        // When not sorted by entity, the org permission is taken from the key of
                        // the first pair, which is an entity id.
                        formShowParameter.setCustomParam("orgpermvalue", this.getOrgMemberPerm(postman.getPairs().get(0).p1.toString()).toString());
                    }
                    formShowParameter.setCustomParam("processtype", "rpt");
                    formShowParameter.setCustomParam("menutype", "report");
                    mutexisolation = "bcm_reportlist";
                }
                formShowParameter.setCustomParam("KEY_MODEL_ID", Long.toString(getModelId()));
                formShowParameter.setCustomParam("mutexisolation", mutexisolation);
                // The postman travels to the opened page as a byte-serialized custom parameter.
                formShowParameter.setCustomParam("reportpostman", ObjectSerialUtil.toByteSerialized(postman));
                if(isCM() && getModel().getValue("cslscheme") != null) {
                    formShowParameter.setCustomParam("cslscheme",
                            ((DynamicObject)getModel().getValue("cslscheme")).getString("id"));
                }
                formShowParameter.setCustomParam("listPageID", this.getView().getPageId());
                formShowParameter.setCustomParam("groupId", this.getPageCache().get("groupId"));
                formShowParameter.getOpenStyle().setShowType(ShowType.NewTabPage);
                formShowParameter.getOpenStyle().setTargetKey("_submaintab_");
                formShowParameter.setCloseCallBack(new CloseCallBack(this, "quit_process"));
                // The form opens under the parent view only when both the parent and main views
                // exist. Otherwise this view shows it itself.
                if (parentView != null && mainPageView != null) {
                    formShowParameter.setParentPageId(parentView.getPageId());
                    formShowParameter.setParentFormId(parentView.getEntityId());
                    parentView.showForm(formShowParameter);
                    this.getView().sendFormAction(parentView);
                } else {
                    this.getView().showForm(formShowParameter);
                }
            }
        }
    }

    /**
     * With the multi-period flag set, the period name is added. Module "A", period "P" and caption
     * "C" give "A-P : C", otherwise "A : C".
     */
    protected String surgeCaption(String moduleName, String caption,AbstractReportPostman postman) {
        if(isOpenMultiPeriodReport) {
            String modelNum = getModelNum();
            return String.format("%s-%s : %s", moduleName, MemberReader.findPeriodMemberById(modelNum, (Long)postman.getPeriodPK()).getName(), caption);
        }
        else
            return moduleName + " : " + caption;
    }

    /**
     * Version filtering runs only when year, period and scenario are all chosen. The same queried
     * entity object is returned in either case.
     */
    protected DynamicObject getOpenFormDynamicObject(AbstractReportPostman pm){
        DynamicObject entity = QueryServiceHelper.queryOne(pm.getTabSort().getEntityNumber(), "name,id,number", new QFilter[]{new QFilter("id", "=", ConvertUtil.convertObjToLong(pm.getSortViewPK()))});
        DynamicObject year = (DynamicObject)this.getModel().getValue("year");
        DynamicObject period = (DynamicObject)this.getModel().getValue("period");
        DynamicObject scene = (DynamicObject)this.getModel().getValue("scenario");
        DynamicObjectCollection dys = new DynamicObjectCollection();
        dys.add(entity);
        if(year != null && period != null && scene != null) {
            EntityVersioningUtil.filterVersionOrgTree(dys, this.getModelId(), year.getLong("id"), period.getLong("id"), scene.getLong("id")
            );
            return entity;
        }
        return entity;
    }

    private void handleOpenNotFinTemplate(List<DynamicObject> templates){
        IFormView mainPageView = getView().getMainView();
        IFormView parentView = getView().getParentView();
        for (DynamicObject template : templates) {
            // The tab id is the template id, parent page id and entity id run together with no
            // separator.
            String menuPageID = template.get("template.id") + parentView.getPageId() + template.getLong("entity.id");

            // An open tab for the same template and entity is reused instead of opening a second
            // one.
            if (mainPageView.getView(menuPageID) == null) {
                // 报表编制分页签不存在的时候进入--非财务公司
                this.openNoFinanaialPage(template, menuPageID, parentView);
            } else {// 分页签存在直接显示
                IFormView childFormView = mainPageView.getView(menuPageID);
                childFormView.activate();
                this.getView().sendFormAction(childFormView);
            }
        }
    }

    /**
     * The id is prefix + entity or template PK + list page id + scenario-year-period-currency
     * numbers. The same report under a different period therefore opens its own tab, and so does
     * the same report opened from the entity tab versus the template tab.
     */
    protected String getMenuPageId(AbstractReportPostman pm){
        return this.getMenuPagePrefix() + (pm.isSortByEntity() ? pm.getEntityPK(null) : pm.getTemplatePK(null))
                + this.getView().getPageId() + isolationByPageFilterInfo(pm);
    }

    private String isolationByPageFilterInfo(AbstractReportPostman pm) {
        String modelNum = ((DynamicObject)this.getModel().getValue(model)).getString("number");
        List<String> otherDim = Lists.newArrayList(MemberReader.findScenaMemberById(modelNum, (Long)pm.getScenarioPK()).getNumber(),
                MemberReader.findFyMemberById(modelNum, (Long)pm.getYearPK()).getNumber(),
                MemberReader.findPeriodMemberById(modelNum, (Long)pm.getPeriodPK()).getNumber(),
                MemberReader.findCurrencyMemberById(modelNum, (Long)pm.getCurrencyPK()).getNumber());
        // The member numbers are joined with '-', so scenario S1, year FY1, period M01 and
        // currency CNY give "S1-FY1-M01-CNY".
        return Joiner.on('-').join(otherDim);
    }

    private String getMenuPagePrefix() {
        // The prefix keeps tab ids from the entity tab and the template tab apart.
        return isSelectEntityTab() ? "Prefix_Ent_" : "Prefix_Template_";
    }
}
