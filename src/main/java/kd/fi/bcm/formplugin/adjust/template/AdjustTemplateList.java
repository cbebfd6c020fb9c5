/*
 * Runs the list page for common offset-entry templates (bcm_adjusttemplate), scoped to one model
 * and shown beside an embedded organisation tree. afterCreateNewData picks the model and scheme,
 * caches the model id in the page cache under "KEY_MODEL_ID", opens the tree page in
 * "splitpanelap" and loads the list. Every list query is narrowed by getFilter, both through the
 * setFilter listener and in refreshBillList. Model and scheme changes refresh the list and the
 * tree. Deleting templates takes a toolbar click, then a confirmation, then a transaction.
 * Clicking a hyperlink opens an edit tab, and closing that tab reloads the list.
 */
package kd.fi.bcm.formplugin.adjust.template;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.permission.BcmFunPermissionHelper;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.common.enums.status.ResultStatusEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.module.OrgTreePlugin;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.formplugin.util.AdjustTemplateModelUtil;
import kd.fi.bcm.formplugin.util.UserSelectUtil;

/**
 * 抵消常用分录模板列表页面插件
 */
public class AdjustTemplateList extends AbstractBaseListPlugin implements MainPage, TreeNodeClickListener, HyperLinkClickListener {

	/**
	 * 日志
	 */
	private static WatchLogger logger = BcmLogFactory.getWatchLogInstance(AdjustTemplateList.class);

	/**
	 * 组织树节点缓存键
	 */
	private static final String orgidcache = "orgidcache";

	/**
	 * Routes the list control's hyperlink clicks to hyperLinkClick and its filter setup to
	 * setFilter, so every query the list issues carries the model filter.
	 */
	@Override
	public void registerListener(EventObject e) {

		super.registerListener(e);
		// 超链接事件
		BillList bl = (BillList) getControl("billlistap");
		bl.addHyperClickListener(this);
		bl.addSetFilterListener(this::setFilter);
	}

	/**
	 * 方法：afterCreateNewData    描述：新建数据后事件
	 * @param e
	 */
	@Override
	public void afterCreateNewData(EventObject e) {

		super.afterCreateNewData(e);

		String modelId;
		//获取传入的自定义参数
		if (getView().getFormShowParameter().getCustomParam("model") != null
				&& getView().getFormShowParameter().getCustomParam("cslscheme") != null
				&& BcmFunPermissionHelper.isHasModelFuncPermToPage(
					(Long) getView().getFormShowParameter().getCustomParam("model"), getView().getEntityId())) {
			modelId = getView().getFormShowParameter().getCustomParam("model").toString();
			// 初始化体系 Base类中赋值
			getModel().setValue("cslscheme", getView().getFormShowParameter().getCustomParam("cslscheme"));
		} else {// 获取模型信息
			modelId = UserSelectUtil.getModelIdAfterCreateNewData(getView(), "model");
		}
		// An empty id or "0" counts as no model: the tip is shown, no tree is embedded and the
		// list is not refreshed.
		if (StringUtils.isNotEmpty(modelId) && !modelId.equals("0")) {
			getModel().setValue("model", modelId);
			// 缓存模型ID
			getPageCache().put("KEY_MODEL_ID", modelId);

			// 根据模型加载体系，有记录则设置上
			initCslschemeValue(modelId, false);

			// 主实体页面嵌入左侧树
			FormShowParameter formShowParameter = new FormShowParameter();// 父页面(单据/列表) 显示itemListPage
			formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);// 嵌入到div splitpanelap 打开方式
			formShowParameter.getOpenStyle().setTargetKey("splitpanelap");
			formShowParameter.setFormId("bcm_orgtree");
			// The tree page id is cached so the parent and the tree page can exchange values
			// through the page cache.
			formShowParameter.setPageId(getPageIdAndCache(getPageCache(), "bcm_orgtree")); // 设置PageId, 在父页面与组织树页面设置pageCache 参数传输
			// The caller's params are copied first, so the params set after this line override any
			// same-named ones.
			formShowParameter.setCustomParams(getView().getFormShowParameter().getCustomParams());

			formShowParameter.setCustomParam("KEY_MODEL_ID", modelId);
			// 是否显示所有下级的复选框交互参数
			formShowParameter.setCustomParam("allsubordinate", "hide");
			// If initCslschemeValue has set no scheme, "cslscheme" is empty and no scheme id is
			// passed to the tree.
			DynamicObject obj = (DynamicObject) getModel().getValue("cslscheme");
			// 需要点击树赋值给主界面的参数，不带模型、体系 ,paramName=value  基础方法，传入带有指定参数
			OrgTreePlugin.setOrgModuleFilterParam(formShowParameter, obj == null ? null : obj.getLong("id"), null, null);
			// These registrations use the tree's page id, so tree node clicks reach treeNodeClick
			// and "allsubordinate" changes reach propertyChanged on this plugin.
			addListener(getPageCache(), formShowParameter.getPageId(), "treeview_org", "treeNodeClick");
			addListener(getPageCache(), formShowParameter.getPageId(), "allsubordinate", "propertyChanged");
			getView().showForm(formShowParameter);
			// 刷新列表数据
			refreshBillList();
		} else {
			getView().showTipNotification(ResManager.loadKDString("没有可用体系。", "AdjustTemplateList_0", "fi-bcm-formplugin", new Object[] {}));
		}
	}

	/**
	 * 工具条，刷新，删除，多选删除
	 * @param evt
	 */
	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String key = evt.getItemKey();
		BillList bl = (BillList) getControl("billlistap");
		switch (key) {
			case "btn_refresh":
				refreshBillList();
				break;
			case "btn_delete":
				// With no selected row only a tip is shown; when rows are selected, deletion waits
				// for confirmCallBack.
				if (bl.getSelectedRows().isEmpty()) {
					getView().showTipNotification(ResManager.loadKDString("请至少选择一行数据。", "AdjustTemplateList_1",
							"fi-bcm-formplugin", new Object[] {}));
				} else {
					this.getView().showConfirm(
							ResManager.loadKDString("确认是否删除？", "AdjustTemplateList_2", "fi-bcm-formplugin", new Object[] {}),
							MessageBoxOptions.OKCancel,
							new ConfirmCallBackListener("callbackid_del_confirm", this));
				}
				break;
			default:
				break;
		}
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		super.confirmCallBack(messageBoxClosedEvent);
		String key = messageBoxClosedEvent.getCallBackId();
		// 删除确认
		if ("callbackid_del_confirm".equals(key) && "Yes".equals(messageBoxClosedEvent.getResultValue())) {
			deleteSelectRows();
		}
	}

	/**
	 * 删除选择的行,同步删除分录内容
	 */
	private void deleteSelectRows() {
		BillList bl = (BillList) getControl("billlistap");
		List<Object> ids = new ArrayList<Object>(10);
		bl.getSelectedRows().forEach(row -> {
			ids.add(row.getPrimaryKeyValue());
		});
		// The template rows and their data rows are deleted in one transaction, so either both
		// deletes persist or neither does.
		try (TXHandle tx = TX.required("bcm_adjusttemplate_save")) {
			try {
				QFilter qf = new QFilter("id", "in", ids);
				// Numbers and names are read before the delete because they are needed for the
				// per-template log lines afterwards.
				DynamicObjectCollection templateColl = QueryServiceHelper.query("bcm_adjusttemplate", "number,name",
						qf.toArray());
				DeleteServiceHelper.delete("bcm_adjusttemplate", qf.toArray());
				// Data rows are linked to their template through adjusttmpid, using the same
				// selected ids.
				DeleteServiceHelper.delete("bcm_adjusttemplatedata", new QFilter("adjusttmpid", "in", ids).toArray());

				getView().showSuccessNotification(OpItemEnum.DELETE.getName() + ResultStatusEnum.SUCCESS.getName());
				for (DynamicObject tpl : templateColl) {
					String number = tpl.getString("number");
					String name = tpl.getString("name");
					writeSuccessLog(OpItemEnum.DELETE.getName(), String.format("%1$s %2$s,%3$s", number, name, OpItemEnum.DELETE.getName() + ResultStatusEnum.SUCCESS.getName()));
				}
			} catch (Throwable ex) {
				// 出错时回滚事务
				tx.markRollback();
				// Rethrowing after marking rollback lets the error propagate, so the refresh below
				// is skipped.
				throw ex;
			}
		}
		// Clears the selection and reloads, so deleted ids do not stay selected.
		refreshBillList();
	}

	/**
	 * 操作成功日志
	 * @param opName
	 * @param objNumber
	 */
	@Override
	public void writeSuccessLog(String opName, String objNumber) {

		// Also used for the failure message in hyperLinkClick, so both outcomes go through
		// writeLog.
		writeLog(opName, objNumber);
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		String actionid = closedCallBackEvent.getActionId();
		// "refresh" is the action id openEditPage sets on its close callback, so closing the edit
		// tab reloads the list.
		if ("refresh".equals(actionid)) {
			refreshBillList();
		}
	}

	/**
	 * 树节点单个点击事件
	 * @param evt
	 */
	@Override
	public void treeNodeClick(TreeNodeEvent evt) {
		evt.getSource();
		// The clicked node id is stored as a string under orgidcache before the list is reloaded.
		getPageCache().put(orgidcache, evt.getNodeId().toString());
		refreshBillList();
	}

	/**
	 * 点击体系和点击模型的改变事件
	 * @param e
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		switch (e.getProperty().getName()) {
			case "model":// 模型改变，刷新体系维度，刷新树及列表
				String modelId = UserSelectUtil.getF7SelectId(getView(), "model");
				// A cleared model selection is reset to the cached model id, and nothing else is
				// refreshed.
				if (modelId == null) {
					getModel().setValue("model", getPageCache().get("KEY_MODEL_ID"));
					break;
				}
				//选择相同模型，无需刷新
				if (modelId.equals(getPageCache().get("KEY_MODEL_ID"))) {
					return;
				}
				// 只保存，不刷新页面
				UserSelectUtil.saveUserSelectWhenModelChange(getView(), modelId);
				// 重新设置主页面模型
				getPageCache().put("KEY_MODEL_ID", modelId);
				// 刷新列表数据
				refreshBillList();
				// 刷新体系显示
				initCslschemeValue(modelId, true);
				// 刷新树 清空个性化搜索
				String cslid = UserSelectUtil.getF7SelectId(getView(), "cslscheme");
				refreshTree(Long.parseLong(modelId), cslid == null ? null : Long.parseLong(cslid));
				break;
			case "cslscheme":
				// 保存体系到基础设置
				saveUserChangedCslscheme((DynamicObject) e.getChangeSet()[0].getNewValue());
				// 更新组织树，切换体系清空个性化搜索表格
				String modelid = UserSelectUtil.getF7SelectId(getView(), "model");
				if (modelid != null) {
					if (e.getChangeSet()[0].getNewValue() == null) {
						refreshTree(Long.parseLong(modelid), null);
					} else {
						String csl = UserSelectUtil.getF7SelectId(getView(), "cslscheme");
						refreshTree(Long.parseLong(modelid), csl == null ? null : Long.parseLong(csl));
					}
				}
				break;
			default:
				break;
		}
	}

	/**
	 * 超链接事件
	 * @param hyperLinkClickEvent
	 */
	@Override
	public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
		BillList bl = (BillList) hyperLinkClickEvent.getSource();
		// Loads the full template for the focused row, because the edit page needs its data and
		// spreadjson fields as well as number and name.
		DynamicObject obj = BusinessDataServiceHelper.loadSingle(bl.getFocusRowPkId(), "bcm_adjusttemplate");
		Object number = obj.get("number");
		Object name = obj.get("name");
		try {
			// A failure while opening is caught: a "view failed" entry is logged and the error is
			// written to the logger, not rethrown.
			openEditPage(obj);
			writeSuccessLog(ResManager.loadKDString("查看", "AdjustTemplateList_11",
					"fi-bcm-formplugin", new Object[] {}), String.format("%1$s %2$s,%3$s", number.toString(), name.toString(), ResManager.loadKDString(
							"查看成功", "AdjustTemplateList_12", "fi-bcm-formplugin", new Object[] {})));
		} catch (Exception e) {
			writeSuccessLog(ResManager.loadKDString("查看", "AdjustTemplateList_11",
					"fi-bcm-formplugin", new Object[] {}), String.format("%1$s %2$s,%3$s", number.toString(), name.toString(), ResManager.loadKDString(
							"查看失败", "AdjustTemplateList_13", "fi-bcm-formplugin", new Object[] {})));
			logger.error(e);
		}
	}

	/**
	 * 过滤
	 * @param e
	 */
	@Override
	public void setFilter(SetFilterEvent e) {
		// Adds the same model filter that refreshBillList sets.
		e.getQFilters().add(getFilter());
	}

	/**
	 * 打开抵消常用分录模板维护页面
	 * @param obj
	 */
	private void openEditPage(DynamicObject obj) {
		// 设置默认公共维度
		AdjustTemplateModelUtil.setDefaultCommonAndSpreadDim(obj, getModelId());

		// Defaults are applied to obj before it is serialized, so the edit page receives the
		// template with those dimensions filled in.
		FormShowParameter fs = new FormShowParameter();
		fs.setFormId("bcm_adjustoffset_common");
		// 序列化的模板对象
		fs.setCustomParam("adjusttmp_model", ObjectSerialUtil.toSerializedToDynaObj(obj));
		fs.setCustomParam("KEY_MODEL_ID", getModelId());
		// 重新设置模型信息
		fs.setCustomParam("model", getModelId());
		// 显示组底稿对应抵消分录
		fs.setCustomParam("maxgroup", 0);
		// 初始化Sheet1，显示公共类型常用分录
		fs.setCustomParam("entrysheet", obj.getString("data"));
		// 模型状态json
		fs.setCustomParam("adjust_model", obj.getString("spreadjson"));
		// 抵消常用分录名称
		fs.setCaption(String.format(ResManager.loadKDString("编辑常用分录%s", "AdjustTemplateList_10", "fi-bcm-formplugin", new Object[] {}), obj.getString("name")));
		// 关闭事件
		fs.setCloseCallBack(new CloseCallBack(this, "refresh"));
		// Opens as a new main tab; the close callback set above triggers the list reload.
		fs.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		getView().showForm(fs);
	}

	/**
	 * 刷新列表
	 */
	private void refreshBillList() {

		BillList bl = (BillList) getControl("billlistap");
		// The filter is set directly here as well as in the setFilter listener; the selection is
		// cleared before reloading.
		bl.getFilterParameter().setFilter(getFilter());
		bl.clearSelection();
		bl.refresh();
	}

	/**
	 * 获取列表过滤条件
	 * @return
	 */
	public QFilter getFilter() {

		// Only templates whose model equals the current model id are listed; the selected tree
		// node does not enter this filter.
		return new QFilter("model", "=", Long.valueOf(getModelId()));
	}

	/**
	 * 刷新组织树
	 * @param modelId
	 * @param cslid
	 */
	public void refreshTree(Long modelId, Long cslid) {
		// Passes the model and the optional scheme id (null for none); the last two arguments are
		// always null from this page.
		OrgTreePlugin.refreshTree(this, getView(), modelId, cslid, null, null);
	}
}
