/*
 * Opens or reactivates a report-processing tab when a user drills down from a formula. The
 * constructor reads the query parameters from a Map entrance and builds the report postman that
 * carries them. showForm then checks entity permission and registers a template-or-entity to
 * report pair on the postman. If a tab with the same derived page id is already open in the main
 * view, that tab is reactivated and its plugins receive the postman; otherwise a new
 * bcm_cslreportprocess tab is built. A new tab opens in fill mode or read-only query mode,
 * depending on write permission, a model config flag and the template's usage and read-only
 * fields.
 */
package kd.fi.bcm.formplugin.intergration.formula;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.model.FilterOrgStructParam;
import kd.fi.bcm.business.permission.perm.PermissionService;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.config.ConfigEnum;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.dimension.util.ModelUtil;
import kd.fi.bcm.formplugin.report.IIncreaseReportTab;
import kd.fi.bcm.formplugin.report.postman.AbstractReportPostman;
import kd.fi.bcm.formplugin.report.postman.ReportPostmanFactory;

/**
 * 公式联查打开报表页签的工具类
 */
public class FormulaLinkShowForm {
    // 页签id前缀：实体页签、模板页签
    private static final String PREFIX_ENT = "Prefix_Ent_";
    /**
     * getMenuPagePrefix picks one of these two prefixes, and getMenuPageId joins it with an entity
     * or template id and the current page id, so repeated drill-downs to the same target reuse one
     * tab.
     */
    private static final String PREFIX_TEMPLATE = "Prefix_Template_";
    /**
     * Custom-param key for the cell to select; it is set both on a reactivated tab and on a new
     * one.
     */
    private static final String SELECTCELL = "selectCell";
    private static final String NUMTOMEMS = "numtomems";
    private static final String EXTENDNUMTOMEMS = "extendnumtomems";
    /**
     * Set to true only when numtomems is passed to a new tab.
     */
    private static final String FROMLINKQUERY = "fromlinkquery";

    /**
     * Filled from the model config in the constructor and required (with write permission and
     * template fields) to open the tab in fill mode.
     */
    private boolean isLinkRepByAttr = false;
    private IFormView formView;

    /**
     * Built in the constructor; serialized into a new tab's parameters, or handed directly to the
     * plugins of an already open tab.
     */
    private AbstractReportPostman postman;// 报表快递员
    private long orgId;
    private long temId;

    // 联查参数 --begin--
    private long yearId;
    private long periodId;
    private long modelId;
    private long sceneId;
    // 联查参数 --end--
    private boolean isSelectEntityTab;
    private String selectCell;
    private Map<String, String> numToMems;
    private Map<String, String> extendNumToMems;

    /**
     * 打开联查构造参数
     *
     * @param view            视图
     * @param entrance        入口参数
     * @param isSelectEntTab  是否联查实体页签 true|false=模板页签
     */
    public FormulaLinkShowForm(IFormView view, Object entrance, boolean isSelectEntTab) {
        formView = view;
        // Only a Map entrance fills the fields. Any other entrance leaves postman null and the ids
        // at 0, so showForm needs a Map. The Long casts unbox into long fields, so a missing id
        // key throws NullPointerException.
        if (!(entrance instanceof FormShowParameter)) {
            if (entrance instanceof Map) {
                Map<String, Object> reportQuery = (Map<String, Object>) entrance;
                // The same map is passed to the factory cast as Map<String, Long>.
                this.postman = ReportPostmanFactory.getReportPostmanNoReport(isSelectEntTab, (Map<String, Long>) entrance);
                this.orgId = (Long) reportQuery.get("entity");
                this.temId = (Long) reportQuery.get("tem");
                this.yearId = (Long) reportQuery.get("fyear");
                this.periodId = (Long) reportQuery.get("period");
                this.modelId = (Long) reportQuery.get("model");
                this.sceneId = (Long) reportQuery.get("scene");
                this.selectCell = (String) reportQuery.get("cell");
                this.numToMems = (Map<String, String>) reportQuery.get(NUMTOMEMS);
                this.extendNumToMems = (Map<String, String>) reportQuery.get(EXTENDNUMTOMEMS);

                this.isSelectEntityTab = isSelectEntTab;
                // The config lookup uses modelId, so it must come after modelId is read.
                this.isLinkRepByAttr = ConfigServiceHelper.getBoolParam(modelId, ConfigEnum.IS_LINKREP_BYATTR.getNumber());
            }
        }
    }

    /**
     * 打开 联查页签
     */
    public void showForm() {

        // 无组织权限时不允许联查
        PermissionService permissionService = PermissionServiceImpl.getInstance(this.modelId);
        // The entity dimension id feeds both the no-permission check here and the write-permission
        // check used later for the open mode.
        long dimensionId= MemberReader.getDimensionIdByNum(this.modelId, DimTypesEnum.ENTITY.getNumber());
        // Checks the single org of this drill-down; if the user has no permission on it, the
        // drill-down is refused.
        boolean isNoPerm = permissionService.isAllNoPerm(dimensionId,"bcm_entitymembertree",Collections.singletonList(this.orgId));

        if (isNoPerm) {
            throw new KDBizException(ResManager.loadKDString("无对应组织权限，不能进行联查。", "FormulaLinkShowForm_2", "fi-bcm-formplugin",new Object[0]));
        }

        // The pair key is the template id when the postman sorts by entity, and the org id
        // otherwise. The value is the matching report id, or 0 when no report exists.
        if (postman.isSortByEntity()) {
            postman.addPair(temId, getReportId(postman, this.orgId, this.temId));
        } else {
            postman.addPair(this.orgId, getReportId(postman, this.orgId, this.temId));
        }

        // 应用主视图
        IFormView mainPageView = formView.getMainView();
        // 应用首页视图
        IFormView listPageView = getParentView(formView);

        // Example: on an entity tab sorted by entity with entity id 1001 and current page id "p1",
        // the id is "Prefix_Ent_1001p1". The prefix follows isSelectEntityTab, while the id part
        // follows isSortByEntity.
        String menuPageID = getMenuPageId(postman);
        // 页签已打开时直接激活
        if (mainPageView != null && mainPageView.getView(menuPageID) != null) {
            IFormView childFormView = mainPageView.getView(menuPageID);
            // The cell is updated on the stored show parameter and re-cached, so the reactivated
            // tab sees the new selection.
            childFormView.getFormShowParameter().setCustomParam(SELECTCELL, selectCell);
            childFormView.cacheFormShowParameter();
            childFormView.activate();
            // 通知已打开页签的插件增加报表页签
            FormViewPluginProxy pluginProxy = childFormView.getService(FormViewPluginProxy.class);
            AbstractReportPostman pm = this.postman;
            // Only plugins that implement IIncreaseReportTab are told to add the report carried by
            // the postman.
            pluginProxy.getPlugIns().forEach(e -> {
                if (IIncreaseReportTab.class.isAssignableFrom(e.getClass())) {
                    IIncreaseReportTab.class.cast(e).increaseReportTab(pm);
                }
            });
            // Sends the pending actions of the reactivated tab from this view.
            formView.sendFormAction(childFormView);
        } else {
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setPageId(menuPageID);
            formShowParameter.setFormId("bcm_cslreportprocess");
            String moduleName = ResManager.loadKDString("联查", "FormulaLinkShowForm_1", "fi-bcm-formplugin",new Object[0]);
            String caption = getOpenFormCaption(postman);
            formShowParameter.setCaption(moduleName + " : " + caption);
            // The postman goes to the new page as bytes.
            formShowParameter.setCustomParam("reportpostman", ObjectSerialUtil.toByteSerialized(postman));
            formShowParameter.setCustomParam("listPageID", formView.getPageId());
            formShowParameter.setCustomParam("isselectentitytab", isSelectEntityTab);
            if (StringUtils.isNotEmpty(selectCell)) {
                formShowParameter.setCustomParam(SELECTCELL, selectCell);
            }
            // FROMLINKQUERY is set only alongside numToMems, so the target can tell a
            // member-mapped drill-down apart.
            if (numToMems != null) {
                formShowParameter.setCustomParam(NUMTOMEMS, numToMems);
                formShowParameter.setCustomParam(FROMLINKQUERY, true);
            }
            if (extendNumToMems != null) {
                formShowParameter.setCustomParam(EXTENDNUMTOMEMS, extendNumToMems);
            }
            formShowParameter.setCustomParam("KEY_MODEL_ID",postman.getModelPK());
            // 步骤1：查询模板信息
            QFBuilder builder = new QFBuilder("id", "=", temId);
            // Reads the usage and isonlyread fields that decide the open mode below.
            DynamicObject template = QueryServiceHelper.queryOne("bcm_templateentity", "id,number,usage,isonlyread", builder.toArray());
            // 路由1：判断是否打开联查报表填报
            boolean isWrite = permissionService.isAllWritePerm(dimensionId,"bcm_entitymembertree",Collections.singletonList(this.orgId));
            // isonlyquery 是否只读联查报表,true:只读联查报表
            boolean openRpt = isWrite && isLinkRepByAttr && template.getString("usage").equals("1") && !template.getBoolean("isonlyread");
            if (openRpt) {
                formShowParameter.setCustomParam("processtype", "rpt");
                formShowParameter.setCustomParam("isonlyquery", "false");
            } else {
                formShowParameter.setCustomParam("processtype", "query");
                formShowParameter.setCustomParam("isonlyquery", "true");
            }
            formShowParameter.getOpenStyle().setShowType(ShowType.NewTabPage);
            formShowParameter.getOpenStyle().setTargetKey("_submaintab_");
            // Without an app-home ancestor the tab opens from the current view. Otherwise it opens
            // under the home view, and that view's actions are sent so the tab appears.
            if (listPageView == null) {
                formView.showForm(formShowParameter);
            } else {
                formShowParameter.setParentPageId(listPageView.getPageId());
                formShowParameter.setParentFormId(listPageView.getEntityId());
                listPageView.showForm(formShowParameter);
                formView.sendFormAction(listPageView);
            }
        }
    }

    /**
     * Looks up the report for the postman's model, year, period, scenario and currency plus the
     * given org and template, and returns 0 when none matches.
     */
    private long getReportId(AbstractReportPostman postman, long orgid, long temId) {
        QFBuilder qf = new QFBuilder();
        qf.add("model", "=", postman.getModelPK());
        qf.add("fyear", "=", postman.getYearPK());
        qf.add("period", "=", postman.getPeriodPK());
        qf.add("scene", "=", postman.getScenarioPK());
        qf.add("currency", "=", postman.getCurrencyPK());
        qf.add("entity", "=", orgid);
        qf.add("template", "=", temId);
        DynamicObject report = BusinessDataServiceHelper.loadSingle("bcm_reportentity", "id", qf.toArray());
        return report == null ? 0 : report.getLong("id");
    }


    /**
     * 页ID：前缀 + 实体或模板id + 当前页ID
     *
     * @return 页ID
     */
    private String getMenuPageId(AbstractReportPostman pm) {
        return getMenuPagePrefix() + (pm.isSortByEntity() ? pm.getEntityPK(null) : pm.getTemplatePK(null)) + formView.getPageId();
    }

    /**
     * 返回当前标识
     *
     * @return 前缀：分实体页签、模板页签
     */
    private String getMenuPagePrefix() {
        return isSelectEntityTab ? PREFIX_ENT : PREFIX_TEMPLATE;
    }

    /**
     * 取得打开页签的名称
     *
     * @return 页签名称
     */
    private String getOpenFormCaption(AbstractReportPostman pm) {
        // The sort-view entity type decides whether the caption is a template name or an org name.
        String entityNum = pm.getTabSort().getEntityNumber();
        DynamicObject entity = QueryServiceHelper.queryOne(entityNum, "name,id,number", new QFilter[]{new QFilter("id", "=", pm.getSortViewPK())});
        String name = "";
        // For a template, the caption is its name, or stays empty when no row is found.
        if ("bcm_templateentity".equals(entityNum)) {
            if (entity != null) {
                name = entity.getString("name");
            }
        } else {
            // For an org, the name is first looked up through the merge structure effective for
            // this scene, year and period. If that yields nothing, the name comes from the member
            // cache.
            FilterOrgStructParam param = new FilterOrgStructParam(this.modelId, this.sceneId, this.yearId, this.periodId);
            List<Long> orgList = new ArrayList<>(1);
            orgList.add(entity.getLong("id"));
            Map<Long, String> orgIdNameMap = EntityVersioningUtil.filterEffectiveOrgByMergeStruct(param, orgList);
            if (!orgIdNameMap.isEmpty()) {
                name = orgIdNameMap.values().stream().findFirst().get();
            } else {
                name = MemberReader.findEntityMemberById(modelId, entity.getLong("id")).getName();
            }
        }
        return name;
    }

    /**
     * Walks up the parent chain until it reaches the app home form, bcm_apphome for the CM app and
     * report_apphome_new otherwise, and returns null if no ancestor matches.
     */
    private IFormView getParentView(IFormView formView) {
        IFormView parentView = formView.getParentView();
        ApplicationTypeEnum sign = ModelUtil.queryApp(formView);
        String appHome = ApplicationTypeEnum.CM == sign ? "bcm_apphome" : "report_apphome_new";
        while (parentView != null && !parentView.getEntityId().equals(appHome)) {
            parentView = parentView.getParentView();
        }
        return parentView;
    }
}
