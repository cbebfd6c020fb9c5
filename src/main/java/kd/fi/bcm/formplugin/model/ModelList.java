/*
 * Drives the model list page: it narrows rows by application type, by the caller's limited model
 * set and by a permission-control column condition that it rewrites into id conditions, gates
 * toolbar actions and opens model forms. A manager flag passed as a custom parameter is stored by
 * afterCreateNewData in the page cache and in an application cache keyed by user id plus
 * ISMANAGER. setFilter re-syncs the application cache from the page cache on each filter pass, and
 * beforeClosed removes both entries. Toolbar clicks pass beforeItemClick (selection and
 * single-model checks) and then itemClick, whose modal results come back through closedCallBack.
 */
package kd.fi.bcm.formplugin.model;

import java.util.Arrays;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.lang.Lang;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.serviceHelper.AppCacheServiceHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.serviceHelper.UpgradeServiceHelper;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.FyEnum;
import kd.fi.bcm.common.enums.PeriodLangENEnum;
import kd.fi.bcm.common.enums.PermControlEnum;
import kd.fi.bcm.common.util.BlackListUtils;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.dimension.util.ModelUtil;
import kd.fi.bcm.formplugin.util.BillListHyperLinkClickUtil;
import kd.fi.bcm.spread.common.util.StringUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.ListUtils;

public class ModelList extends AbstractBaseListPlugin implements ClickListener {

	private static final String FI_BCM_FORMPLUGIN = "fi-bcm-formplugin";

	// 控件标识
	private static final String BILLLISTTAP = "billlistap";
	private static final String DISTRIBUTE = "distribute";

	/**
	 * Entity ids of parent pages. When the list is opened from one of these, or from any page
	 * whose entity id contains "apphome", setFilter restricts rows to the user's limited model
	 * set.
	 */
	private static final List<String> NEED_ADMIN_PERMISSION = Arrays.asList(
			// 当前用户权限分配
			"bcm_user_assignperm",
			// 当前用户角色分配
			"bcm_user_assignrole",
			// 当前用户角色功能
			"bcm_roleorguser",
			// 当前用户禁用功能
			"perm_user_assigndisfun");

	static {
		ListUtils.unmodifiableList(NEED_ADMIN_PERMISSION);
	}

	public static final String ISMANAGER = "ISMANAGER";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Registers btnok so that click() receives it; the organization view upgrade check depends
		// on this.
		this.addClickListeners("btnok");
	}

	@SuppressWarnings("unchecked")
	public void packageData(PackageDataEvent e) {
		// Only list column cells are reformatted; events from other sources pass through
		// unchanged.
		if (ColumnDesc.class.isAssignableFrom(e.getSource().getClass())) {
			String key = ((ColumnDesc) e.getSource()).getKey();
			if (StringUtil.equals(key, "beginperiodtext")) {
				String value = e.getRowData().get(key).toString();
				// 判断语言环境
				boolean needTranslation = !Lang.get().equals(Lang.zh_CN) && !Lang.get().equals(Lang.zh_TW);
				// Chinese locales keep the stored text; other locales get a year string plus a
				// month name.
				if (needTranslation) {
					// The two-character prefix must equal one of the two FyEnum names. The text
					// between it and the final character is parsed as the month index, so a
					// non-numeric middle throws NumberFormatException, and a value shorter than
					// two characters throws on substring.
					String year = value.substring(0, 2);
					if ((FyEnum.CURRENT.getName().equals(year) || FyEnum.PRE.getName().equals(year)) && value.contains("年") && value.contains("月")) {
						String mouth = value.substring(2, value.length() - 1);
						String newyear = FyEnum.CURRENT.getName().equals(year) ? FyEnum.getCurrentYearStr() : FyEnum.getLastYearStr();
						e.setFormatValue(newyear + PeriodLangENEnum.getMouthByIndex(Integer.parseInt(mouth)));
					}
				}
			}
		}
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control source = (Control) evt.getSource();
		// 组织视图升级功能
		if ("btnok".equals(source.getKey())) {
			// EPM and RPT applications skip the upgrade check entirely.
			if (isEPM() || isRPT()) {
				return;
			}
			BillList billList = this.getControl(BILLLISTTAP);
			ListSelectedRowCollection selectedRows = billList.getSelectedRows();
			if (!selectedRows.isEmpty()) {
				// Only the first selected row is checked.
				ListSelectedRow selectedRow = selectedRows.get(0);
				Long modelId = (Long) selectedRow.getPrimaryKeyValue();
				//查询模型下是否存在没升级的2类组织
				DynamicObject[] orgs = UpgradeServiceHelper.getOrgLevel2List(modelId);
				// The confirm is blocked only when the model has level-2 organizations and also no
				// bcm_cslscheme row for that model.
				if (orgs.length > 0) {
					QFilter filters = QFilter.of("model = ?", modelId);
					boolean exists = QueryServiceHelper.exists("bcm_cslscheme", filters.toArray());
					// 不存在组织视图方案时提示需要升级组织视图
					if (!exists) {
						throw new KDBizException(
								ResManager.loadKDString("请先进入【应用体系列表】升级组织视图。", "ModelList_0",
										FI_BCM_FORMPLUGIN));
					}
				}
			}
		}

	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		RequestContext tx = RequestContext.get();
		// The application-cache key is the user id followed by ISMANAGER, e.g. user 1001 gives
		// "1001ISMANAGER".
		long userId = Long.parseLong(tx.getUserId());
		//是否传入管理员标识参数
		boolean checkIsManager = getView().getFormShowParameter().getCustomParams().containsKey(ISMANAGER);
		if(checkIsManager) {
			//缓存当前页面标识，限定权限控制
			Boolean isManager = (Boolean)this.getView().getFormShowParameter().getCustomParam(ISMANAGER);
			// When the parameter is present it must be a non-null Boolean, because unboxing a null
			// throws here.
			if(isManager) {
				AppCacheServiceHelper.put(userId + ISMANAGER, true);
				this.getView().getPageCache().put(ISMANAGER, "true");
			}
		}
		
		this.getView().setEnable(false, "f7selectedlistap");
		ApplicationTypeEnum application = ModelUtil.queryApp(getView());
		this.getView().setVisible(false, "tblupdateorg");
		if (ApplicationTypeEnum.CM != application) {
			this.getView().setVisible(false, "btn_updateorgview");// 升级组织视图
		}
		
		// Under the single-model licence check, premodel is shown, and tblnew stays disabled as
		// soon as getExitModel finds any model.
		if(BlackListUtils.hasFeatureInCm("CMMultiModel")) {//多体系
			getView().setVisible(true, "premodel");
			DynamicObject[] model = getExitModel();
			if(model.length > 0) {
				getView().setEnable(false, "tblnew");
			}else {
				getView().setEnable(true, "tblnew");
 			}
		}else {
			getView().setVisible(false, "premodel");
		}
	}
	

	@Override
	public void setFilter(SetFilterEvent e) {
		super.setFilter(e);
		RequestContext tx = RequestContext.get();
		long userId = Long.parseLong(tx.getUserId());
		String isManager =getView().getPageCache().get(ISMANAGER);
		// If either cache holds a value, the application-cache entry is overwritten to match the
		// page cache. "true" gives true, and any other page-cache content, including none, gives
		// false.
		if((AppCacheServiceHelper.get(userId+ISMANAGER) != null) || StringUtils.isNotEmpty(isManager)) {
			if("true".equals(isManager)) {
				AppCacheServiceHelper.put(userId+ISMANAGER,true);
			}else {
				AppCacheServiceHelper.put(userId+ISMANAGER,false);
			}	
			}
			// Runs on every pass, before the early return, so the permcontrol condition is always
			// stripped out and converted.
			filterByPermControl(e);
		// A caller passing noNeedDefaultQFilter gets no application-type or limited-model
		// conditions.
		if (noNeedDefaultQFilter())
			return;
		
		e.getQFilters().add(ModelUtil.getModelQfilterByApp(getView()));//根据应用类型过滤
		IFormView parentViewNoPlugin = this.getView().getViewNoPlugin(this.getView().getFormShowParameter().getParentPageId());
		if(parentViewNoPlugin != null && (NEED_ADMIN_PERMISSION.contains(parentViewNoPlugin.getEntityId()) ||
				parentViewNoPlugin.getEntityId().contains("apphome"))) {
			Set<Long> ids = MemberPermHelper.getLimitedModelListByUser();
			// An empty id set adds "1 != 1", so the list shows no rows rather than all rows.
			if(CollectionUtils.isNotEmpty(ids))
				e.getQFilters().add(new QFilter("id", "in", ids));
			else 
				e.getQFilters().add(QFilter.of("1 != 1"));
		}
		
	}

	/**
	 * 将权限控制字段的过滤条件转换为体系id条件
	 * @param e
	 */
	private void filterByPermControl(SetFilterEvent e) {
		String cp = null;
		String matchValue = null;
		Set<Long> ids = null;
		List<QFilter> qFilters = e.getQFilters();
		Iterator<QFilter> iterator = qFilters.iterator();
		// Only the first permcontrol condition is consumed. It is removed through the iterator so
		// that the virtual column never reaches the query.
		while (iterator.hasNext()) {
			QFilter next = iterator.next();
			if (!"permcontrol".equals(next.getProperty())) 
				continue;
			// In the helpers below, ids in this set are treated as the rows showing the MANAGE
			// value, and every other row as USE.
			ids = MemberPermHelper.getLimitedModelListByUser();
			matchValue = String.valueOf(next.getValue());
			cp = next.getCP();
			iterator.remove();//处理掉该条件
			break;
		}
		// No permcontrol condition means no id conditions are added.
		if (cp == null || cp.length()<=0) 
			return;

		// id in(...) id not in(admin下的ids)
		switch (cp) {
		case "=":// "=:管理"
			equalsPermControl(e, matchValue, ids);
			break;
		case "<>":// "<>:管理"
			notEqualsPermControl(e, matchValue, ids);
			break;
		case "like":
			likePermControl(e, matchValue, ids);
			break;
		case "not like":
			notLikePermControl(e, matchValue, ids);
			break;
		case "is null"://管理+使用
			isNullPermControl(e,ids);
			break;
		}
	}

	/**
	 * Adds an id "is null" condition carrying the id set; the like, not-like and equals helpers
	 * fall back to it.
	 */
	private void isNullPermControl(SetFilterEvent e, Set<Long> ids) {
		e.getQFilters().add(new QFilter("id", "is null", ids));
	}

	/**
	 * Only the %text% form is handled, where text is the value with every % stripped. For example,
	 * text contained only in the MANAGE name excludes the id set. When neither name contains the
	 * text, no condition is added.
	 */
	private void notLikePermControl(SetFilterEvent e, String matchValue, Set<Long> ids) {
		String newMatch = matchValue.replace("%", "");
		if (matchValue.startsWith("%") && matchValue.endsWith("%")) {//%管理%,(包含管理使用)
			 if(PermControlEnum.MANAGE.getName().contains(newMatch)&& !PermControlEnum.USE.getName().contains(newMatch)) {
				e.getQFilters().add(new QFilter("id", "not in", ids));
			}else if (!PermControlEnum.MANAGE.getName().contains(newMatch) && PermControlEnum.USE.getName().contains(newMatch)) {
				e.getQFilters().add(new QFilter("id", "in", ids));
			}else if (PermControlEnum.MANAGE.getName().contains(newMatch) && PermControlEnum.USE.getName().contains(newMatch)) {
				isNullPermControl(e,ids);
			}
			
		}
	}

	/**
	 * For %text%, text found only in the MANAGE name keeps the id set, text found only in the USE
	 * name excludes it, and text found in neither falls back to is-null. Text found in both adds
	 * nothing. A value without any % adds nothing.
	 */
	private void likePermControl(SetFilterEvent e, String matchValue, Set<Long> ids) {
		String newMatch = matchValue.replace("%", "");
		if (matchValue.startsWith("%") && matchValue.endsWith("%")) {//%管理%,(包含管理使用)
			if(PermControlEnum.MANAGE.getName().contains(newMatch)&& !PermControlEnum.USE.getName().contains(newMatch)) {
				e.getQFilters().add(new QFilter("id", "in", ids));
			}else if (!PermControlEnum.MANAGE.getName().contains(newMatch) && PermControlEnum.USE.getName().contains(newMatch)) {
				e.getQFilters().add(new QFilter("id", "not in", ids));
			}else if (!PermControlEnum.MANAGE.getName().contains(newMatch) &&! PermControlEnum.USE.getName().contains(newMatch)) {
				isNullPermControl(e,ids);
			}
		} else if (!matchValue.startsWith("%") && matchValue.endsWith("%")) {//管理%
			// startWith
			startWithPermControl(e, ids, newMatch);
		} else if (matchValue.startsWith("%") && !matchValue.endsWith("%")) {
			// end with
			endWithPermControl(e, ids, newMatch);
		}
	}

	/**
	 * Mirrors the prefix rule below using endsWith. When both names end with the text, no
	 * condition is added.
	 */
	private void endWithPermControl(SetFilterEvent e, Set<Long> ids, String newMatch) {
		
		if (PermControlEnum.MANAGE.getName().endsWith(newMatch) && !PermControlEnum.USE.getName().endsWith(newMatch)) {
			e.getQFilters().add(new QFilter("id", "in", ids));
		} else if (!PermControlEnum.MANAGE.getName().endsWith(newMatch) && PermControlEnum.USE.getName().endsWith(newMatch)) {
			e.getQFilters().add(new QFilter("id", "not in", ids));
		} else if (!PermControlEnum.MANAGE.getName().endsWith(newMatch) && !PermControlEnum.USE.getName().endsWith(newMatch)) {
			isNullPermControl(e,ids);
		}
	}

	/**
	 * When both names start with the text, no condition is added.
	 */
	private void startWithPermControl(SetFilterEvent e, Set<Long> ids, String newMatch) {
		if (PermControlEnum.MANAGE.getName().startsWith(newMatch) && !PermControlEnum.USE.getName().startsWith(newMatch)) {
			e.getQFilters().add(new QFilter("id", "in", ids));
		} else if (!PermControlEnum.MANAGE.getName().startsWith(newMatch) && PermControlEnum.USE.getName().startsWith(newMatch)) {
			e.getQFilters().add(new QFilter("id", "not in", ids));
		} else if (!PermControlEnum.MANAGE.getName().startsWith(newMatch) && !PermControlEnum.USE.getName().startsWith(newMatch)) {
			isNullPermControl(e,ids);
		}
	}

	private void notEqualsPermControl(SetFilterEvent e, String matchValue, Set<Long> ids) {
		// Values matching neither name add no condition.
		if (PermControlEnum.MANAGE.getName().equals(matchValue)) {
			e.getQFilters().add(new QFilter("id", "not in", ids));
		} else if (PermControlEnum.USE.getName().equals(matchValue)) {
			e.getQFilters().add(new QFilter("id", "in", ids));
		}
	}

	private void equalsPermControl(SetFilterEvent e, String matchValue, Set<Long> ids) {
		// Any value other than the two names falls back to the is-null condition.
		if (PermControlEnum.MANAGE.getName().equals(matchValue)) {
			e.getQFilters().add(new QFilter("id", "in", ids));
		} else if (PermControlEnum.USE.getName().equals(matchValue)) {
			e.getQFilters().add(new QFilter("id", "not in", ids));
		} else {
			isNullPermControl(e,ids);
		}
	}

	/**
	 * 如参数带此参数不用应用体系的默认条件
	 * @return
	 */
	private boolean noNeedDefaultQFilter() {
		// Only the presence of the parameter matters; its value is not read.
		return this.getView().getFormShowParameter().getCustomParam("noNeedDefaultQFilter") != null;
	}

	@Override
	public void beforeItemClick(BeforeItemClickEvent evt) {
		super.beforeItemClick(evt);
		String key = evt.getItemKey();
		BillList billList = this.getControl(BILLLISTTAP);
		ListSelectedRowCollection selectedRows = billList.getSelectedRows();
		// Every toolbar key except these five needs at least one selected row.
		if(!"premodel".equals(key) && !"import".equals(key) && !"tblnew".equals(key) 
				&& !"tblrefresh".equals(key) && !"tblclose".equals(key)
				&& selectedRows.isEmpty()) {
			throw new KDBizException(ResManager.loadKDString("请选择一条执行数据。", "ModelList_1", "fi-bcm-formplugin"));
		}
		// The single-model check runs before any form opens, disabling tblnew and naming the most
		// recent model's number and administrator.
		if(("tblnew".equals(key) || "premodel".equals(key)) && BlackListUtils.hasFeatureInCm("CMMultiModel")) {
			DynamicObject[] model = getExitModel();
			//已经存在，禁止新建
			if(model.length > 0) {
				this.getView().setEnable(false, "tblnew");
				String number = model[0].getString("model.shownumber");
				String name = model[0].getString("username");
				throw new KDBizException(String.format(ResManager.loadKDString("已经存在编码为“%1$s”的体系，其体系管理员为“%2$s”。当前许可不支持创建多体系。", "ModelList_14", FI_BCM_FORMPLUGIN, new Object[0]), number, name));
			}
		}
	}
	
	private DynamicObject[] getExitModel() {
		// Loads bcm_modelperm rows for the current app's report type whose model has a non-empty
		// show number, newest first, so index 0 is the latest.
		QFBuilder qf = new QFBuilder("model.reporttype","=", ApplicationTypeEnum.getEnumByNumber(this.getBizAppId()).getOIndex());
		qf.and("model.shownumber","!=",  "");
		return BusinessDataServiceHelper.load("bcm_modelperm",
				"id,username,model",qf.toArray(),"createtime desc");
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String key = evt.getItemKey();
		if("tblnew".equals(key)) {
			// 判断是否有新增体系的操作权限
			String appId = AppMetadataCache.getAppInfo(isCM() ? ApplicationTypeEnum.CM.appnum : ApplicationTypeEnum.RPT.appnum).getId();
			boolean hasPermission = PermissionServiceHelper.hasSpecificPerm(RequestContext.get().getCurrUserId(), appId, "bcm_model", "47156aff000000ac");
			if (!hasPermission) {
				getView().showTipNotification(ResManager.loadKDString("您没有新增体系的操作权限。", "ModelList_16", FI_BCM_FORMPLUGIN));
				return;
			}

			BaseShowParameter param = new BaseShowParameter();
			param.getOpenStyle().setShowType(ShowType.Modal);
			param.setFormId("bcm_model");
			param.setStatus(OperationStatus.ADDNEW);
			// The "modelnew" action id routes the dialog's result to closedCallBack.
			CloseCallBack closeCallBack = new CloseCallBack(this, "modelnew");
			param.setCloseCallBack(closeCallBack);
			getView().showForm(param);
		}else if("premodel".equals(key)) {
			FormShowParameter formparam = new FormShowParameter();
			formparam.setCaption(ResManager.loadKDString("导入预设体系", "ModelList_15", FI_BCM_FORMPLUGIN));
			formparam.setFormId("bcm_model_upload");
			formparam.getOpenStyle().setShowType(ShowType.Modal);
			formparam.setStatus(OperationStatus.ADDNEW);
			formparam.setCustomParam("isBlackList", "1");
			CloseCallBack closeCallBack = new CloseCallBack(this,key);
			formparam.setCloseCallBack(closeCallBack);
			getView().showForm(formparam);
			// The list reloads right after the upload dialog is requested, without waiting for its
			// callback.
			this.reload();
		}
	}

	@SuppressWarnings("all")
	@Override
	public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
		// Every list query goes through ListDataProviderExt.
		args.setListDataProvider(new ListDataProviderExt());
	}

	public void billListHyperLinkClick(HyperLinkClickArgs args) {
		String formid = getView().getFormShowParameter().getFormId();
		// In the bos_listf7 lookup, the default hyperlink behaviour is kept; elsewhere it is
		// replaced by the model view tab.
		if (!formid.equals("bos_listf7")) {
			this.showModelEditView(BillListHyperLinkClickUtil.getObjectPkIdFromEvt(args));
			args.setCancel(true);
		}
	}

	@Override
	public void listRowDoubleClick(ListRowClickEvent evt) {
		super.listRowDoubleClick(evt);
		BillList list = (BillList) evt.getSource();
		String formId = list.getView().getFormShowParameter().getFormId();
		// Any form id ending in "f7" keeps the default double-click; a row without a focused
		// primary key is ignored.
		if (!formId.endsWith("f7")) {
			if (list.getFocusRowPkId() != null) {
				showModelEditView(list.getFocusRowPkId().toString());
				evt.setCancel(true);
			}
		}
	}

	private void showModelEditView(Object modelid) {
		FormShowParameter param = new FormShowParameter();
		param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		param.getOpenStyle().setTargetKey("_submaintab_");
		param.setFormId("bcm_modelview");
		param.setStatus(OperationStatus.VIEW);
		param.setCustomParam("KEY_MODEL_ID", modelid);
		this.getView().showForm(param);
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		super.closedCallBack(e);
		String actionId = e.getActionId();
		IListView listView = (IListView) this.getView();
		switch (actionId) {
		case "modelnew":
			// An empty return (dialog cancelled) leaves the list as it is. Otherwise the list is
			// cleared and refreshed, and the new model opens in a view tab.
			if (ObjectUtils.isEmpty(e.getReturnData()))
				return;
			listView.clearSelection();
			listView.refresh();
			FormShowParameter param = new FormShowParameter();
			param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			param.getOpenStyle().setTargetKey("_submaintab_");
			param.setFormId("bcm_modelview");
			param.setStatus(OperationStatus.VIEW);
			param.setCustomParam("KEY_MODEL_ID", e.getReturnData());
			// Passes the parent page id, or null when there is no parent view.
			param.setCustomParam("view", getView().getParentView() != null ? getView().getParentView().getPageId():null);
			this.getView().showForm(param);
			break;
		case "upgradeorgschemecallback":
			// Upgrade information is shown only when the callback returned data.
			if (e.getReturnData() != null) {
				UpgradeServiceHelper.showUpgradeInfo(e.getReturnData().toString(),this.getView());
			}
			break;

		}
	}

	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		super.beforeClosed(e);
		RequestContext tx = RequestContext.get();
		long userId = Long.parseLong(tx.getUserId());
		Boolean isManager = (Boolean)AppCacheServiceHelper.get(userId + ISMANAGER);
		// Both cache entries are cleared only if the application-cache entry exists, so a page
		// closed without the manager flag leaves them untouched.
		if(isManager != null) {
			AppCacheServiceHelper.remove(userId + ISMANAGER);
			String isManagerPageCache = getView().getPageCache().get(ISMANAGER);
			if(StringUtils.isNotEmpty(isManagerPageCache))
			getView().getPageCache().remove(ISMANAGER);
		}
	}
}
