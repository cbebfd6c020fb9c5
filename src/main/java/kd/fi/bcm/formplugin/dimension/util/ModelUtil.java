/*
 * Builds the lists of QFilter conditions that limit which model records a form may offer, and
 * turns a model's fiscal-year and period members into combo items. queryApp resolves the
 * application from the form, and getModelQfilterByApp turns that application into a ReportType
 * condition. getModelFilter, getModelFilters, getDmModelFilter and getFarPubModelFilter then add
 * conditions on model status, upgrade state and the model ids the current user may use. Those
 * permission id sets come from MemberPermHelper, BcmFunPermissionHelper and the platform
 * permission API. The static maps let a child page be checked with the page id whose permissions
 * cover it.
 */
package kd.fi.bcm.formplugin.dimension.util;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppMetadataCache;
import kd.bos.form.IFormView;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.lang.Lang;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermDimObjResult;
import kd.bos.permission.cache.UserHasPermDimObjCache;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.permission.BcmFunPermissionHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.util.UpgradeStatusUtil;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.util.DynamicEnum;
import kd.fi.bcm.common.util.PeriodUtils;

public class ModelUtil {

    /**
     * Compared with the form's app id in getModelFilters. The rpt app also admits models whose
     * ReportType is 1.
     */
    private static final String RPT = "rpt";

    /**
     * Matched as a substring of the parent page's entity id, so any parent page whose id contains
     * it gets CM models added in the RPT branch of getModelQfilterByApp.
     */
    private static final String APP_HOME = "apphome";

    private static final String REPORT_TYPE = "ReportType";

    private static final String PARENTFORMID = "parentFormId";

    /**
     * 报表权限下,权限涉及的取数据集一起处理的页面
     */
    public static final Set<String> CM_VIEW_LIST = Sets.newHashSet("bcm_report_list", "bcm_report_search", "bcm_user_assignperm", "bcm_user_assignrole", "bcm_systemperm_report",
            "bcm_roleorguser", "report_card_financialdata", "perm_user_assigndisfun", "bcm_functionperm_log", "bcm_chkspeechlist", "bcm_datacollection",
            "bcm_analyticssolutiondata");

    /**
     * 维度管理相关界面集合
     */
    public static final Set<String> DIM_MAG_VIEW =  Sets.newHashSet("bcm_dimensionmanager", "bcm_memreferreport", "bcm_sycndimensionmember", "bcm_bdmapping", "bcm_extendsmodel_list");

    /**
     * Child page id to page id, used only by addSpecialFilter when it looks up role-assigned
     * models. For example, bcm_memreferreport is looked up as bcm_dimensionmanager.
     */
    private static final Map<String, String> PAGE_MAP;

    /**
     * Used only by getParPermItemModels, and it holds a single entry.
     */
    private static final Map<String, String> PAGE_CHILD2PAR;

    /**
     * When the parent page is one of these, needAdmin is true. The model filters then use the
     * distributed model-admin list instead of dimension-object permissions.
     */
    private static final List<String> NEED_ADMIN_FORM;
    static {
        PAGE_MAP = new HashMap<>(10);
        PAGE_MAP.put("bcm_query_mainpage", "bcm_dimensionmanager");
        PAGE_MAP.put("bcm_bdmapping", "bcm_dimensionmanager");
        PAGE_MAP.put("bcm_sycndimensionmember", "bcm_dimensionmanager");
        PAGE_MAP.put("bcm_showprogress", "bcm_mergecontrollist");
        PAGE_MAP.put("bcm_mergeoperationlog", "bcm_mergecontrollist");
        PAGE_MAP.put("bcm_analyticssolutionlist", "bcm_analyticssolutiondata");
        PAGE_MAP.put("bcm_extendsmodel_list", "bcm_dimensionmanager");
        PAGE_MAP.put("bcm_memreferreport", "bcm_dimensionmanager");

        PAGE_CHILD2PAR = new HashMap<>(10);
        PAGE_CHILD2PAR.put("bcm_bdmapping", "bcm_dimensionmanager");
        NEED_ADMIN_FORM = Lists.newArrayList("fidm_user_assignperm", "fidm_user_assignrole", "fidm_roleuserorg", "fidm_roleorguser");
    }

    /**
     * Defaults to CM when the form has no app id. The form far_cardapphome_bcm is always treated
     * as app "far" whatever id it carries. The cast requires the view to be a FormView.
     */
    public static ApplicationTypeEnum queryApp(IFormView view) {
       //根据页面的所属应用 appNumber过滤对应的模型
        ApplicationTypeEnum application = ApplicationTypeEnum.CM;
        String formNumber = ((FormView) view).getFormId();
        String appnumber = view.getFormShowParameter().getAppId();
        if ("far_cardapphome_bcm".equals(formNumber)) {//资产台账
            appnumber = "far";
        }
        if (StringUtils.isEmpty(appnumber)) {
            return application;
        }
        return ApplicationTypeEnum.getEnumByNumber(appnumber);
    }

    /**
     * Restricts apptype to 3 or 2 for FAR and to 3 or 1 otherwise, and keeps only status 1. A
     * parent page from NEED_ADMIN_FORM ends the method with the admin model ids. Otherwise an id
     * condition is added only when the permission result is present and not "all objects". A null
     * result or full permission leaves just the first two conditions.
     */
    public static List<QFilter> getDmModelFilter(IFormView view) {
        ApplicationTypeEnum app = queryApp(view);
        List<QFilter> modelQFilters = new ArrayList<>();
        if (app == ApplicationTypeEnum.FAR) {
            modelQFilters.add(new QFilter("apptype", "in", Lists.newArrayList("3", "2")));
        } else {
            modelQFilters.add(new QFilter("apptype", "in", Lists.newArrayList("3", "1")));
        }
        modelQFilters.add(new QFilter("status", "=", "1")); //可用状态
        if (needAdmin(view)) {
            String appNumber = view.getFormShowParameter().getAppId();
            modelQFilters.add(new QFilter("id", "in", MemberPermHelper.getDisModelAdmin(appNumber)));
            return modelQFilters;
        }
        HasPermDimObjResult result = getHasPermModel(app);
        if (result != null) {
            if (result.hasAllDimObjPerm()) {
                return modelQFilters;
            }
            modelQFilters.add(new QFilter("id", "in", result.getHasPermDimObjs()));
        }
        return modelQFilters;
    }

    /**
     * Same steps as getDmModelFilter, but always for the FAR application, whatever app the form
     * belongs to.
     */
    public static List<QFilter> getFarPubModelFilter(IFormView view) {
        List<QFilter> modelQFilters = Lists.newArrayListWithExpectedSize(4);
        modelQFilters.add(new QFilter("apptype", "in", Lists.newArrayList("3", "2"))); // 管理会计的模型+固定资产的模型
        modelQFilters.add(new QFilter("status", "=", "1")); // 可用状态
        if (needAdmin(view)) {
            modelQFilters.add(new QFilter("id", "in", MemberPermHelper.getDisModelAdmin(ApplicationTypeEnum.FAR.getAppnum())));
            return modelQFilters;
        }
        HasPermDimObjResult result = getHasPermModel(ApplicationTypeEnum.FAR);
        if(Objects.nonNull(result)){
            if(result.hasAllDimObjPerm()) {
                return modelQFilters;
            }
            modelQFilters.add(new QFilter("id", "in", result.getHasPermDimObjs()));
        }
        return modelQFilters;
    }

    /**
     * With no parent view, only the application's ReportType condition is returned. Every
     * permission and upgrade condition below depends on the form having been opened from another
     * view.
     */
    public static List<QFilter> getModelFilter(IFormView view) {

        QFilter qf = getModelQfilterByApp(view);
        List<QFilter> modelQFilters = new ArrayList<>();
        modelQFilters.add(qf);
        if (view.getParentView() != null) {//非升级中和升级日志中的过滤
            // Models still being upgraded are excluded unless the parent page is bcm_card_myvalue
            // or bcm_upgrademanage, which must also show them.
            if (!(("bcm_card_myvalue".equals(view.getParentView().getEntityId()) || "bcm_upgrademanage".equals(view.getParentView().getEntityId())))) {
                QFilter upgradedid = new QFilter("id", "in", UpgradeStatusUtil.getUpgradesModelIds());
                modelQFilters.add(upgradedid);
            }
            // Under bcm_user_assignperm the user's limited model list is the only id condition.
            // Role and function permissions are not ORed in.
            if ("bcm_user_assignperm".equals(view.getParentView().getEntityId())) {
                Set<Long> ids = MemberPermHelper.getLimitedModelListByUser();
                modelQFilters.add(new QFilter("id", "in", ids));
            } else {
                QFilter qFilter = null;
                // A parentFormId custom parameter makes the limited list be computed for that page
                // and the resolved app, instead of the default list.
                if (view.getFormShowParameter().getCustomParams().containsKey(PARENTFORMID)) {
                    //主界面 下级界面传参 用来指定相关界面权限过滤约束
                    qFilter = new QFilter("id", "in", MemberPermHelper.getLimitedModelListByUser((String) view.getFormShowParameter().getCustomParam(PARENTFORMID), queryApp(view)));
                } else {
                    qFilter = new QFilter("id", "in", MemberPermHelper.getLimitedModelListByUser());
                }
                // Both early returns keep only the limited list. Member-permission view without
                // grant delegation, and dimension-management views with dimension admins enabled,
                // skip the role and function-permission alternatives.
                if ("bcm_memberperm_view".equals(view.getEntityId()) && !ConfigServiceHelper.getGlobalBoolParam("isPEnableGrantPerm")) { //未启用维度授权下发
                    modelQFilters.add(qFilter);
                    return modelQFilters;
                } 
                if (DIM_MAG_VIEW.contains(view.getEntityId()) && ConfigServiceHelper.getGlobalBoolParam("isDimLmtAdmin")) {//启用维度管理员
                    modelQFilters.add(qFilter);
                    return modelQFilters;
                }

                // The final id condition is a union: limited list OR role-assigned models OR (for
                // CM_VIEW_LIST pages) CM role models OR models the page's function permission
                // grants.
                QFilter haspermid = new QFilter("id", "in", BcmFunPermissionHelper.getEffectiveByPermModel(view.getEntityId(),queryApp(view)));

                // Extends qFilter in place. addSpecialFilter discards the return value of or(), so
                // the role models only reach qFilter through that in-place change.
                addSpecialFilter(view.getEntityId(), qFilter, view);//补充相关的权限过滤

                //报表相关页面补充管理会计下角色已分配的模型
                if (CM_VIEW_LIST.contains(view.getEntityId())){
                    QFilter perRoleIds = new QFilter("id","in",
                            BcmFunPermissionHelper.getRoleModel(Long.parseLong(RequestContext.get().getUserId()), "bcm_model", ApplicationTypeEnum.CM,view.getEntityId(),"47150e89000000ac"));//角色已分配的模型
                    qFilter.or(perRoleIds);
                }
                modelQFilters.add(qFilter.or(haspermid));
            }

        }
        return modelQFilters;

    }


    /**
     * Looks up role-assigned models for the current user, first mapping a child page through
     * PAGE_MAP. For example, bcm_bdmapping is checked as bcm_dimensionmanager. The caller's
     * superId is widened in place.
     */
    private static  void addSpecialFilter(String entryId, QFilter superId, IFormView view){
        if(PAGE_MAP.containsKey(entryId)){
            entryId = PAGE_MAP.get(entryId);
        }
        QFilter  roleIds = new QFilter("id","in",
                BcmFunPermissionHelper.getRoleModel(Long.parseLong(RequestContext.get().getUserId()), "bcm_model", queryApp(view) ,entryId,"47150e89000000ac"));
        superId.or(roleIds);
    }

    /**
     * Finds the parent page by its page id, without plugins. A missing parent gives false, so
     * forms opened directly never use the admin-model branch.
     */
    private static boolean needAdmin(IFormView view) {
        IFormView parentViewNoPlugin = view.getViewNoPlugin(view.getFormShowParameter().getParentPageId());
        if (Objects.isNull(parentViewNoPlugin)) {
            return false;
        }
        return NEED_ADMIN_FORM.contains(parentViewNoPlugin.getEntityId());
    }
    
    /**
     * Starts from the filters already set on the "model" BasedataEdit control, or a new list if it
     * has none, and appends to it. The control must exist and be a BasedataEdit. No parent-view
     * checks apply here. The upgrade and limited-list conditions are always added.
     */
    public static List<QFilter> getModelFilters(IFormView view) {
        List<QFilter> qFilterList = ((BasedataEdit) view.getControl("model")).getQFilters();
        if(qFilterList == null) {
            qFilterList = new ArrayList<>(16);
        }
        QFilter qf = getModelQfilterByApp(view);
        if(RPT.equals(view.getFormShowParameter().getAppId())) {
            qf = qf.or(REPORT_TYPE, "=", "1");
        }
        List<QFilter> modelQFilters = new ArrayList<>(2);
        modelQFilters.add(qf);
        QFilter upgradedid = new QFilter("id", "in", UpgradeStatusUtil.getUpgradesModelIds());
        modelQFilters.add(upgradedid);
        QFilter superid = new QFilter("id", "in", MemberPermHelper.getLimitedModelListByUser());
        modelQFilters.add(superid);
        qFilterList.addAll(modelQFilters);
        return qFilterList;
    }
    
    /**
     * 取当前模型下的年成员树FY
     * @param modelId
     * @return
     */
    public static List<ComboItem> getFYComboItemByCurrentModel(Object modelId) {
        // Takes the model's FY members in dseq order and drops the first two characters of each
        // number to get both label and value. Only under zh_CN or zh_TW does the label get the
        // localized year suffix.
        QFilter qcf = new QFilter("model", "=", modelId);
        qcf.and("number", "like", "FY%");
        DynamicObjectCollection mcs = QueryServiceHelper.query("bcm_fymembertree", "number", new QFilter[] {qcf}, "dseq");
        List<ComboItem> items = new ArrayList<>();
        List<String[]> keysAndValues = new ArrayList<>(mcs.size());
        boolean language = !Lang.get().equals(Lang.zh_CN) && !Lang.get().equals(Lang.zh_TW);
        for(int i = 0; i < mcs.size(); i++) {
            String number = mcs.get(i).getString("number").substring(2);
            keysAndValues.add(new String[] {language ? number : (number + ResManager.loadKDString("年", "ModelUtil_0", "fi-bcm-formplugin"))
                , number});
        }
        // items is filled only through this DynamicEnum consumer, with one [label, value] pair per
        // member.
        keysAndValues.forEach(new DynamicEnum(items));
        return items;
    }
    
    /**
     * Keeps month, quarter and half-year members matched by the three number patterns, ordered by
     * number. Each label is the member name and the value comes from getPeriodValue.
     */
    public static List<ComboItem> getPeriodComboItemByModel(Object modelId) {
        List<ComboItem> items = new ArrayList<>();
        List<String[]> keysAndValues = new ArrayList<>();
        QFilter qcf = new QFilter("model", "=", modelId);
        QFilter qcf2 = new QFilter("number", "like", "M_M%");
        qcf2.or("number", "like", "Q_Q%");
        qcf2.or("number", "like", "HF_HF%");
        // try-with-resources closes the DataSet even if reading a row fails.
        try (DataSet ds = QueryServiceHelper.queryDataSet("bcm", "bcm_periodmembertree", "number,name", new QFilter[] {qcf, qcf2}, "number")) {
            Iterator<Row> iter = ds.iterator();
            while(iter.hasNext()) {
                Row row = iter.next();
                keysAndValues.add(new String[] {row.getString("name"), getPeriodValue(row.getString("number"))});
            }
        }
        keysAndValues.forEach(new DynamicEnum(items));
        return items;
    }
    
    /**
     * Takes the second part of PeriodUtils.splitPeriod and strips at most one leading zero. It
     * then prefixes Q for quarter numbers or HF for half-year numbers, and months get no prefix.
     * For example, a month whose part is "03" gives "3", and a quarter whose part is "1" gives
     * "Q1".
     */
    private static String getPeriodValue(String number) {
        String pre = "";
        if(number.startsWith("Q_Q")) {
            pre = "Q";
        }else if(number.startsWith("HF_HF")) {
            pre = "HF";
        }
        String temp = PeriodUtils.splitPeriod(number)[1];
        if(temp.startsWith("0")) {
            temp = temp.substring(1);
        }
        return pre + temp;
    }
    
    /**
     * Any application not listed in the switch keeps ReportType equal to its own OIndex. RPT is
     * replaced by the models the user administers, and CM models are added when the page or its
     * parent is a report page or the parent id contains apphome. BGM maps to BGMD, BGC and BGBD to
     * EB or BGMD, and IEP and DI to CM.
     */
    public static QFilter getModelQfilterByApp(IFormView view) {
        ApplicationTypeEnum application = queryApp(view);
        QFilter qcf = new QFilter("ReportType", "=", application.getOIndex());
        switch(application) {
            case RPT:
                qcf = BcmFunPermissionHelper.getRptAdminModelQFilter();//拥有数据管理权限的模型
                IFormView parentView = view.getViewNoPlugin(view.getFormShowParameter().getParentPageId());
                if(CM_VIEW_LIST.contains(view.getEntityId()) ||
                        (parentView != null && (CM_VIEW_LIST.contains(parentView.getEntityId()) || parentView.getEntityId().contains(APP_HOME)))) {
                    // Relies on or() changing qcf in place, since its return value is not kept.
                    qcf.or(new QFilter(REPORT_TYPE, "=", ApplicationTypeEnum.CM.getOIndex()));
                }
                break;
            case BGM:
                qcf = new QFilter(REPORT_TYPE, "=", ApplicationTypeEnum.BGMD.getOIndex());
                break;

            case EB:
                qcf = new QFilter(REPORT_TYPE, "=", ApplicationTypeEnum.EB.getOIndex());
                break;

            case BGC:
            case BGBD:
                qcf = new QFilter(REPORT_TYPE, "=", ApplicationTypeEnum.EB.getOIndex()).or(REPORT_TYPE, "=", ApplicationTypeEnum.BGMD.getOIndex());
                break;
            case IEP:
            case DI:
                qcf = new QFilter(REPORT_TYPE, "=", ApplicationTypeEnum.CM.getOIndex());
                break;

            default:
                break;

        }
        return qcf;
    }

    /**
     * 优先通过反射调用新版接口，方法不存在时回退旧版接口
     *
     * @param app
     * @return
     */
    public static HasPermDimObjResult getHasPermModel(ApplicationTypeEnum app) {
        // Reflection looks for the three-argument getUserHasPermDimObjs on the permission cache.
        // If that method is absent, it falls back to the two-argument service call without an app
        // number. Any other exception returns null, which callers read as "no id restriction".
        HasPermDimObjResult result;
        try {
            Class version = Class.forName("kd.bos.permission.cache.UserHasPermDimObjCache");
            Method newVersionMethod = version.getDeclaredMethod("getUserHasPermDimObjs", long.class, String.class, String.class);
            result = (HasPermDimObjResult) newVersionMethod.invoke(new UserHasPermDimObjCache(), RequestContext.get().getCurrUserId(), app.getAppnum(), "fidm_model");
        } catch (NoSuchMethodException exc) {
            result = PermissionServiceHelper.getUserHasPermDimObjs(RequestContext.get().getCurrUserId(), "fidm_model");
        } catch (Exception ex) {
            result = null;
        }
        return result;
    }

    /**
     * Child pages from PAGE_CHILD2PAR are checked with their parent's permission item; for
     * example, bcm_bdmapping is checked as bcm_dimensionmanager. An empty list means full
     * permission, not no models, so callers must not read it as "nothing allowed".
     */
    public static List<Long> getParPermItemModels(String entityName, String appNum, String permItem) {
        if (PAGE_CHILD2PAR.containsKey(entityName)) { //当前页面权限包含在父页面权限中处理

            entityName = PAGE_CHILD2PAR.get(entityName);
        }
        HasPermDimObjResult perResult = PermissionServiceHelper.getHasPermDimObjs(RequestContext.get().getCurrUserId(), AppMetadataCache.getAppInfo(appNum).getId(), entityName, permItem);
        if (perResult.hasAllDimObjPerm()) {
            return new ArrayList<>(0);
        }
        return perResult.getHasPermDimObjs();
    }
}
