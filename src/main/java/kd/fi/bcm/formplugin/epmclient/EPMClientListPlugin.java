/*
 * Lists bcm_epmclient_info records and handles their toolbar actions. setFilter limits non-admins
 * to enabled records whose user whitelist contains them or is empty, and afterCreateNewData hides
 * the add, delete and enable buttons from them. itemClick sends download, enable and disable
 * clicks to Download and SetStatus, which both act on the selected rows. Clicking a hyperlink
 * opens the record in a modal edit form whose close callback refreshes the list.
 */
package kd.fi.bcm.formplugin.epmclient;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;

/**
 * @Description EPMClient附件信息列表
 */
public class EPMClientListPlugin extends AbstractBaseListPlugin {
	/** 新增 */
	public static final String BTN_ADD = "add";
	/** 删除 */
	public static final String BTN_DEL = "del";
	/** 下载 */
	public static final String BTN_DOWN = "down";
	/** 启用 */
	public static final String BTN_ENABLE = "enable";
	/** 禁用 */
	public static final String BTN_DISABLE = "disable";
	/** 刷新 */
	public static final String BTN_REFRESH = "refresh";
	
	/** 列表 */
	private static final String BILLLISTAP = "billlistap";

	@Override
	public void initialize() {
		// Registers this plugin for clicks on the toolbarap toolbar, which makes itemClick receive
		// them.
		super.initialize();
		// 添加按钮点击事件
		super.addItemClickListeners("toolbarap");
	}

	/**
	 * 设置界面显示的查询条件
	 */
	@Override
	public void setFilter(SetFilterEvent e) {
		// The main organisation filter is cleared, so records are not limited by organisation.
		e.setMainOrgQFilter(null);
		boolean isAdmin = PermissionServiceHelper.isAdminUser(getUserId());
		if (!isAdmin) {
			List<QFilter> qFilters = new ArrayList<>();
			// 非管理员只查询已启用且在白名单内（或未设白名单）的数据
			qFilters.add(new QFilter("status", "=", true));
			// The OR makes a record visible when the user is in its whitelist or when no whitelist
			// entry exists.
			qFilters.add(new QFilter("userwhitelist.fbasedataid", "=",  getUserId()).or(new QFilter("userwhitelist.fbasedataid", "is null", null)));
			// Admins get no custom filters and so see every record, enabled or not.
			e.setCustomQFilters(qFilters);
		}
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		boolean isAdmin = PermissionServiceHelper.isAdminUser(getUserId());
		if (!isAdmin) {
			getView().setVisible(false, BTN_ADD);
			getView().setVisible(false, BTN_DEL);
			// The disable button is not hidden here; SetStatus checks admin rights itself before
			// changing anything.
			getView().setVisible(false, BTN_ENABLE);
		}

	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String key = evt.getItemKey();
		// Keys not listed here fall through to default and do nothing in this plugin.
		switch (key) {
		case BTN_DOWN:
			Download();
			break;
		case BTN_ENABLE:
			SetStatus(true);
			break;
		case BTN_DISABLE:
			SetStatus(false);
			break;
		default:
			break;
		}

	}

	/** 下载附件
	 * 目前只会有一个附件，仍然考虑全部
	 */
	private void Download() {
		BillList list = this.getControl(BILLLISTAP);
		// Rows are read from the selection, not the focused row, so several records can be
		// downloaded at once.
		ListSelectedRowCollection billlistap = list.getSelectedRows();
		if (!billlistap.isEmpty()) {
			Object[] primaryKeyValues = billlistap.getPrimaryKeyValues();
			// Each attachment URL is appended to the client context path plus the attachment
			// download endpoint.
			String cf = RequestContext.get().getClientFullContextPath() + "attachment/download.do?path=";
			// The query returns one row per attachment of each selected record, so a record with
			// two attachments yields two downloads.
			DynamicObjectCollection data = QueryServiceHelper.query("bcm_epmclient_info", "attach.fbasedataid.url",
					new QFilter("id", "in", primaryKeyValues).toArray());
			// 下载
			for (int i = 0; i < data.size(); i++) {
				DynamicObject load = data.get(i);
				String url = load.getString("attach.fbasedataid.url");
				// One client download action is queued for each attachment row.
				getClientViewProxy().addAction("download", cf + url);

			}
		} else {
			getView().showErrorNotification(ResManager.loadKDString("请选择数据。", "EPMClientListPlugin_0",
					"fi-bcm-formplugin", new Object[0]));
		}

	}

	/** 启用禁用
	 * 
	 * @param enable true 启用，false 禁用
	 */
	private void SetStatus(boolean enable) {
		// 仅管理员可启用、禁用
		if (!PermissionServiceHelper.isAdminUser(getUserId())) {
			getView().showErrorNotification(ResManager.loadKDString("无权限操作。", "EPMClientListPlugin_3",
					"fi-bcm-formplugin", new Object[0]));
			return;
		}
		BillList billListAp = (BillList) this.getControl("billlistap");
		ListSelectedRowCollection billlistap = billListAp.getSelectedRows();
		if (!billlistap.isEmpty()) {
			Object[] primaryKeyValues = billlistap.getPrimaryKeyValues();
			QFBuilder qfBuilder = new QFBuilder();
			qfBuilder.add("id", "in", primaryKeyValues);
			// Only rows not already in the target state are loaded, e.g. enabling three rows of
			// which one is enabled loads two.
			qfBuilder.add("status", "=", !enable);
			DynamicObject[] dos = BusinessDataServiceHelper.load("bcm_epmclient_info",
					"id,status,modifier,modifydate", qfBuilder.toArray());
			// When every selected row already has the target status, nothing is saved and no
			// success message is shown.
			if (dos.length > 0) {
				for (DynamicObject obj : dos) {
					obj.set("status", enable);
					// The modifier and modify date are stamped on each changed record.
					obj.set("modifier", RequestContext.get().getCurrUserId());
					obj.set("modifydate", TimeServiceHelper.now());
				}
				// All changed records are written in one update, using the type of the first
				// record for the whole array.
				BusinessDataWriter.update(dos[0].getDynamicObjectType(), dos);
				// The list is refreshed so that the new status is shown at once.
				billListAp.refresh();
				if(enable) {
					getView().showSuccessNotification(ResManager.loadKDString("启用成功。", "EPMClientListPlugin_1",
							"fi-bcm-formplugin", new Object[0]));
				}else {
					getView().showSuccessNotification(ResManager.loadKDString("禁用成功。", "EPMClientListPlugin_2",
							"fi-bcm-formplugin", new Object[0]));
				}
				
			}
		} else {
			getView().showErrorNotification(ResManager.loadKDString("请选择数据。", "EPMClientListPlugin_0",
					"fi-bcm-formplugin", new Object[0]));
		}
	}
	
	@Override
	public void billListHyperLinkClick(HyperLinkClickArgs args) {
		// Cancels the default hyperlink handling so that the record opens in the custom modal form
		// below.
		args.setCancel(true);
		BillList billListAp = (BillList) this.getControl("billlistap");
		BaseShowParameter bs = getBaseShowParameter();
		// The focused row, not the selection, decides which record opens, and it opens in edit
		// status.
		bs.setPkId(billListAp.getFocusRowPkId());
		bs.setStatus(OperationStatus.EDIT);
		this.getView().showForm(bs);
	}
	
	
	private BaseShowParameter getBaseShowParameter(){
		BaseShowParameter bs = new BaseShowParameter();
		bs.setFormId("bcm_epmclient_info");
		bs.getOpenStyle().setShowType(ShowType.Modal);
		// Passes the current model sign and model id to the opened form as a custom parameter.
		bs.setCustomParam(getModelSign(), getModelId());
		// The refresh action id routes the close event to closedCallBack, which reloads the list.
		bs.setCloseCallBack(new CloseCallBack(this, BTN_REFRESH));
		return bs;
	}
	
	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		super.closedCallBack(evt);
		String actionId = evt.getActionId();
		// Only the refresh action id is handled; other callbacks are ignored.
		switch (actionId) {
		case BTN_REFRESH:
			// 刷新单据
			BillList billListAp = this.getControl(BILLLISTAP);
			billListAp.refresh();
			break;
		default:
			break;
		}
		
	}
}
