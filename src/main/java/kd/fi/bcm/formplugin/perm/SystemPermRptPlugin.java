/*
 * Drives a report form that lists permission data for one model, queried either by user or by
 * role. On creation it picks "by user" and restores the last chosen model, but only if that model
 * passes the same filters the model picker uses. The F7 pickers for model, users, roles and
 * permission items are all narrowed by one listener, which also requires a model before users or
 * roles can be picked. beforeQuery sends the app id and the query mode to the report query.
 * verifyQuery checks the filter and caches the model id in the page cache, where the union report
 * link and the export log read it later.
 */
package kd.fi.bcm.formplugin.perm;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.permission.cache.BcmPermSingleModel;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.business.util.UpgradeStatusUtil;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.common.enums.status.ResultStatusEnum;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.dimension.util.ModelUtil;
import kd.fi.bcm.formplugin.util.UserSelectUtil;

/**
 * One instance serves the report page; its only own state is the page cache entry under "model",
 * which verifyQuery writes.
 */
public class SystemPermRptPlugin extends AbstractReportFormPlugin implements BeforeF7SelectListener {

	private static final String PERMITEMSEL ="permitemsel";
    private final static String USERS = "users";
    private final static String ID = "id";
    private final static String MODEL ="model";
    private final static String QUERYSELECT = "queryselect";
    private final static String BYUSER = "byuser";
    private final static String ISBYUSER= "isbyuser";
    private final static String ROLES = "roles";
    private final static String USER_ID = "user.id";
    private static final String BCM_MODEL = "bcm_model";
    private static final String ORG_ID = "org.id";
    private static final String ROLE_ENABLE = "role.enable";
    private static final String APPID = "appid";
    private static final String BYROLE = "byrole";
    private final static String REPORTLISTAP = "reportlistap";
    private final static String PERM_USERPERM="perm_userperm";
    private final static String PERM_USERROLE="perm_userrole";
    private final static String ROLE_ID="role.id";
    private final static String TOOLBARAP="toolbarap";
    private final static String DIMTYPEID="dimtypeid";
    private final static String DIM_BCM_MODEL="DIM_BCM_MODEL";
    private static final String UNIONREPORT = "unionreport";
    private static final String FUNCTIONPERMLOG = "functionpermlog";
    private static final String BCM_UNIONPERMREPORT = "bcm_unionperm_report";
    private static final String BCM_FUNCTIONPERM_LOG = "bcm_functionperm_log";
    private static final String ISINCLUDEALLSUB = "isIncludeAllSub";
    private static final String BIZDOMAIN = "bizdomain";
    private static final String FORMSHOWPARAM_DIMENSION = "FormShowParam_dimension";
    private static final String RPT = "rpt";
    private static final String REPORTTYPE = "ReportType";
    /**
     * Operation key compared in afterDoOperation to log a successful export.
     */
    private static final String EXPORTEXCEL = "exportexcel";//导出
    
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		ModelUtil.queryApp(this.getView());
		// 初始默认为按用户查询
		this.getView().setVisible(true, USERS);
        this.getView().setVisible(false, ROLES);
		this.getModel().setValue(QUERYSELECT, BYUSER);
        // An empty id or "0" means nothing was remembered, so the model field is left blank.
        String modelId = UserSelectUtil.getModelIdAfterCreateNewData(this.getView(),MODEL);
        if (StringUtils.isEmpty(modelId) || modelId.equals("0")) {
            return;
        }
        // The remembered id is used only if it is among the models the picker would offer. For
        // example, a saved id 42 that is no longer upgraded or no longer allowed for the user is
        // dropped. A non-numeric saved id would make Long.parseLong throw.
        List<QFilter> modelFilter = getModelFilters();
        DynamicObjectCollection modelCollection = QueryServiceHelper.query(BCM_MODEL,ID,
                modelFilter.toArray(new QFilter[modelFilter.size()]));
        if(getIdList(modelCollection).contains(Long.parseLong(modelId))) {
        	this.getModel().setValue(MODEL, Long.valueOf(modelId));
        }
	}

	@Override
	public void loadOtherEntryFilter(DynamicObject scheme) {
		super.loadOtherEntryFilter(scheme);
		String queryselect = (String) this.getModel().getValue(QUERYSELECT);
		if (StringUtils.equals(BYUSER, queryselect)) {
			this.getView().setVisible(Boolean.TRUE, USERS);
			this.getView().setVisible(Boolean.FALSE, ROLES);
		} else if (StringUtils.equals(BYROLE, queryselect)) {
			this.getView().setVisible(Boolean.FALSE, USERS);
			this.getView().setVisible(Boolean.TRUE, ROLES);
		}
	}
	
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		BasedataEdit permitemsel = this.getControl(PERMITEMSEL);
		permitemsel.addBeforeF7SelectListener(this::beforeF7Select);
		BasedataEdit users = this.getControl(USERS);
		users.addBeforeF7SelectListener(this::beforeF7Select);
		BasedataEdit roles = this.getControl(ROLES);
		roles.addBeforeF7SelectListener(this::beforeF7Select);
		BasedataEdit model = this.getControl(MODEL);
		model.addBeforeF7SelectListener(this::beforeF7Select);
		this.addItemClickListeners(new String[] { TOOLBARAP });
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        if (StringUtils.equals(UNIONREPORT, key)) {
            IFormView mainPageView = this.getView().getMainView();
            IFormView parentView = this.getView().getParentView();
            String pageId = this.getView().getPageId() + BCM_UNIONPERMREPORT;
            if (mainPageView.getView(pageId) == null) {
                ReportShowParameter form = new ReportShowParameter();
                form.setFormId(BCM_UNIONPERMREPORT);
                form.setPageId(pageId);
                form.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                form.getOpenStyle().setTargetKey("_submaintab_");//子页面打开/根页面打开
                // The model id comes from the page cache, which only verifyQuery fills. Before the
                // first valid query this passes null.
                form.setCustomParam("model",this.getPageCache().get("model"));
                parentView.showForm(form);
                // Pushes the queued client actions to the view that received the new form or the
                // activation.
                this.getView().sendFormAction(parentView);
            } else {
                IFormView childFormView = mainPageView.getView(pageId);
                childFormView.activate();
                this.getView().sendFormAction(childFormView);
            }
        } else if (StringUtils.equals(FUNCTIONPERMLOG, key)) {
            IFormView mainPageView = this.getView().getMainView();
            IFormView parentView = this.getView().getParentView();
            String pageId = this.getView().getPageId() + BCM_FUNCTIONPERM_LOG;
            if (mainPageView.getView(pageId) == null) {
                FormShowParameter form = new FormShowParameter();
                form.setFormId(BCM_FUNCTIONPERM_LOG);
                form.setPageId(pageId);
                form.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                form.getOpenStyle().setTargetKey("_submaintab_");//子页面打开/根页面打开
                parentView.showForm(form);
                this.getView().sendFormAction(parentView);
            } else {
                IFormView childFormView = mainPageView.getView(pageId);
                childFormView.activate();
                this.getView().sendFormAction(childFormView);
            }
        }
    }

	@Override
	public void beforeQuery(ReportQueryParam queryParam) {
		Map<String, Object> customParam = new HashMap<String, Object>(10);
		String appNumber = this.getView().getFormShowParameter().getAppId();
		// With no app number, or no id resolved for it, appid is simply left out of the map.
		if (StringUtils.isNotEmpty(appNumber)) {
			String appId = AppMetadataCache.getAppInfo(appNumber).getId();
			if (StringUtils.isNotEmpty(appId)) {
				customParam.put(APPID, appId);
			}
		}
		customParam.put(ISBYUSER, this.getModel().getValue(QUERYSELECT));
		queryParam.setCustomParam(customParam);

	}
	
	/**
     * 获取基础资料
     * @param objList    目标数据列表
     * @return List<Long>    返回基础资料id列表
     */
    private List<Long> getIdList(DynamicObjectCollection objList) {
        // Keeps the input order and any duplicates, with one id per row from the "id" column.
        List<Long> idList = new ArrayList<Long>(objList.size());

        for (DynamicObject object : objList) {
            idList.add(object.getLong(ID));
        }

        return idList;
    }
    
    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        super.verifyQuery(queryParam);
        FilterInfo filterInfo = queryParam.getFilter();
        if(StringUtils.isEmpty(filterInfo.getString(MODEL))) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择有效体系后进行操作。", "SystemPermRptPlugin_0", "fi-bcm-formplugin", new Object[0]));
            return false;
        }
        if (StringUtils.isEmpty(this.getView().getFormShowParameter().getAppId()) || StringUtils.isEmpty(AppMetadataCache.getAppInfo(this.getView().getFormShowParameter().getAppId()).getId())) {
            this.getView().showTipNotification(ResManager.loadKDString("appid为空，请刷新界面重试。", "SystemPermRptPlugin_1", "fi-bcm-formplugin", new Object[0]));
            return false;
        }
        // The model id is cached only after both checks pass, so the export log and the union
        // report always see the model of the last accepted query.
        getPageCache().put(MODEL,((DynamicObject) filterInfo.getValue(MODEL)).getString(ID));
        return super.verifyQuery(queryParam);
    }
    
	@Override
	public void propertyChanged(PropertyChangedArgs e) {

		final String key = e.getProperty().getName();
		if (MODEL.equals(key)) {
			// Users, roles and permission items are chosen within one model, so they are cleared
			// whenever the model changes, including when it is cleared.
			this.getModel().setValue(USERS, null);
			this.getModel().setValue(ROLES, null);
			this.getModel().setValue(PERMITEMSEL, null);
            if (this.getModel().getValue(MODEL) != null) {
                String modelId = ((DynamicObject) this.getModel().getValue(MODEL)).getString(ID);
                if (StringUtils.isNotEmpty(modelId)) {
                    // Stores the new choice so afterCreateNewData can restore it next time.
                    UserSelectUtil.saveUserSelectWhenModelChange(this.getView(), modelId);
                }
            }
		}
		if (StringUtils.equals(QUERYSELECT, key)) {
			String queryselect = (String) this.getModel().getValue(QUERYSELECT);
			if (StringUtils.equals(BYUSER, queryselect)) {
				this.getView().setVisible(true, USERS);
                this.getView().setVisible(false, ROLES);
			} else if (StringUtils.equals(BYROLE, queryselect)) {
				this.getView().setVisible(false, USERS);
                this.getView().setVisible(true, ROLES);
			}
			// Switching the mode reruns the report by sending a synthetic "refresh" toolbar click
			// through itemClick, then redraws the report list.
			ItemClickEvent itemClickEvent = new ItemClickEvent((Toolbar) ((Object) this.getView().getControl(TOOLBARAP)), "refresh", "refresh");
	        this.itemClick(itemClickEvent);
	        this.getControl(REPORTLISTAP).getView().updateView();
		}
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent event) {
		// The source is cast to BasedataEdit, since only the four pickers registered in
		// registerListener call this method.
		String key = ((BasedataEdit)event.getSource()).getKey();
		if (PERMITEMSEL.equals(key)) {
			// Permission item ids are taken from the cached permission map: for each value, the
			// part after the first "@" is kept. For example, "a@1001" adds "1001", "a@b@c" adds
			// "b", and a value with no "@" is skipped. Duplicates collapse in the set.
			Map<String, Map<String, String>> permitem = BcmPermSingleModel.getInstance().getPermitem();
			Set<String> bcmItemId = new HashSet<String>(permitem.size());
			for (Map<String, String> permItems : permitem.values()) {
				for (String permItem : permItems.values()) {
					if(permItem.split("@").length>1){
						bcmItemId.add(permItem.split("@")[1]);
					}
				}
			}		    
		    QFilter qFilter = new QFilter (ID,"in",bcmItemId);
		    event.addCustomQFilter(qFilter);
        } else if (MODEL.equals(key)) {
            // Applies the same model filters as afterCreateNewData, so the picker and the restored
            // default agree.
            if (StringUtils.isNotEmpty(MODEL) && this.getControl(MODEL) != null) {
                ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
                List<QFilter> qFilterList = getModelFilters();
                showParameter.setListFilterParameter(new ListFilterParameter(qFilterList, null));
            }
        } else if(USERS.equals(key)) {
			// Users are chosen per model, so the picker is cancelled with a tip until a model is
			// set.
			if(this.getModel().getValue(MODEL)==null) {
				this.getView().showTipNotification(ResManager.loadKDString("请选择有效体系后进行操作。", "SystemPermRptPlugin_0", "fi-bcm-formplugin", new Object[0]));
				event.setCancel(true);
				return ;
			}
			// Passes the global boolean parameter "P006" to the picker form as isOrgBaseAdmin.
			event.getFormShowParameter().setCustomParam("isOrgBaseAdmin", ConfigServiceHelper.getGlobalBoolParam("P006"));
			Long modelId = ((DynamicObject)this.getModel().getValue(MODEL)).getLong(ID);
			// Candidate users are those with a row in perm_userperm or perm_userrole whose org id
			// equals the model id. The set keeps each user once even when both tables list them.
			DynamicObjectCollection permUserperm = QueryServiceHelper.query(PERM_USERPERM, USER_ID, new QFilter[] { new QFilter(ORG_ID, "=", modelId) });
			Set<Long> userIds = new HashSet<Long>(16);
            for (DynamicObject dy : permUserperm) {
                userIds.add(dy.getLong(USER_ID));
            }
			DynamicObjectCollection permUserrole = QueryServiceHelper.query(PERM_USERROLE, USER_ID, new QFilter[] { new QFilter(ORG_ID, "=", modelId) });
			for (DynamicObject dy2 : permUserrole) {
                userIds.add(dy2.getLong(USER_ID));
            }
			// If neither table has rows for the model, the "in" filter gets an empty set.
			QFilter qFilter3 = new QFilter (ID,"in",userIds);
		    List<QFilter> qfList2 = new ArrayList<QFilter>(1);
		    qfList2.add(qFilter3);
			event.setCustomQFilters(qfList2);
			/**
			 * 选人控件显示过滤模型的下级组织
			 */
			event.getFormShowParameter().setCustomParam(ISINCLUDEALLSUB, true);
			
		} else if(ROLES.equals(key)) {
			// Same model requirement as the users picker.
			if(this.getModel().getValue(MODEL)==null) {
				this.getView().showTipNotification(ResManager.loadKDString("请选择有效体系后进行操作。", "SystemPermRptPlugin_0", "fi-bcm-formplugin", new Object[0]));
				event.setCancel(true);
				return ;
			}
			List<QFilter> qfList4 = new ArrayList<QFilter>(1);
			// Roles are limited to the current app's business domain (its internal id) and to the
			// model dimension type.
			qfList4.add(new QFilter(BIZDOMAIN, "=", AppMetadataCache.getAppInfo(this.getView().getFormShowParameter().getAppId()).getId()));
			qfList4.add(new QFilter(DIMTYPEID, "in", DIM_BCM_MODEL));
			event.setCustomQFilters(qfList4);
			// Copies this form's custom parameters to the picker before adding the dimension
			// parameter, so the dimension value is set after the copy.
			event.getFormShowParameter().setCustomParams(this.getView().getFormShowParameter().getCustomParams());
			/**
			 * 选角色控件显示当前模型下节点
			 */
			event.getFormShowParameter().setCustomParam(FORMSHOWPARAM_DIMENSION, BCM_MODEL);
		}
	}

    @Override
    public void afterQuery(ReportQueryParam queryParam) {
        if (this.getModel().getValue(MODEL) != null) {
            OperationLogUtil.writeOperationLog(this.getView(), OpItemEnum.QUERY.getName(),
                    OpItemEnum.QUERY.getName() + ResultStatusEnum.SUCCESS.getName(),
                    ((DynamicObject) this.getModel().getValue(MODEL)).getLong(ID));
        }
    }
    
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        String key = args.getOperateKey();
        if (StringUtils.equals(EXPORTEXCEL, key)) {
            OperationLogUtil.writeOperationLog(this.getView(), OpItemEnum.EXPORTEXCEL.getName(),
                    OpItemEnum.EXPORTEXCEL.getName() + ResultStatusEnum.SUCCESS.getName(),
                    Long.valueOf(this.getPageCache().get(MODEL)));
        }
    }

    /**
     * 模型选择过滤
     */
    private List<QFilter> getModelFilters(){
        // Starts from the filters already on the model picker, or an empty list if it has none,
        // and appends three more that the query applies together.
        List<QFilter> qFilterList = ((BasedataEdit) this.getControl(MODEL)).getQFilters();
        if (qFilterList == null) {
            qFilterList = new ArrayList<QFilter>();
        }
        QFilter qf = kd.fi.bcm.formplugin.dimension.util.ModelUtil.getModelQfilterByApp(this.getView());
        // For the "rpt" app, models with ReportType "1" are also accepted alongside the app
        // filter.
        if(StringUtils.equals(RPT,this.getView().getFormShowParameter().getAppId())){
            qf = qf.or(REPORTTYPE,"=", "1");
        }
        List<QFilter> modelQFilters = new ArrayList<>();
        modelQFilters.add(qf);
        // Keeps only models whose ids UpgradeStatusUtil reports as upgraded.
        QFilter upgradedid = new QFilter(ID, "in", UpgradeStatusUtil.getUpgradesModelIds());
        modelQFilters.add(upgradedid);
        // 针对集团管理员/ 负责人过滤模型
        QFilter superid = new QFilter(ID, "in", MemberPermHelper.getLimitedModelListByUser());
        modelQFilters.add(superid);
        qFilterList.addAll(modelQFilters);
        return qFilterList;
    }
}
