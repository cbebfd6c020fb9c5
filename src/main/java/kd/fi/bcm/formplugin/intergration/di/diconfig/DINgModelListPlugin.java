/*
 * Drives the list of di_isngmodel records. The list is refreshed on create and when a child form
 * closes with action "refreshBillList1". Modify needs exactly one selected row and is blocked for
 * current-account records that an integration scheme references. Delete stores the selected rows'
 * connection tags in the page cache before the operation so the log written afterwards can name
 * them.
 */
package kd.fi.bcm.formplugin.intergration.di.diconfig;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.Delete;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.Modify;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;

/**
 * description:体系集成信息列表
 */
public class DINgModelListPlugin extends AbstractBaseListPlugin {

	private static final String ctl_billlistap = "billlistap";

	@Override
	public void initialize() {
		super.initialize();
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addItemClickListeners("toolbarap");
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		refreshBillList();
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		super.closedCallBack(evt);
		String actionId = evt.getActionId();
		switch (actionId) {
			// 刷新billlist
			case "refreshBillList1":
				refreshBillList();
				break;
			default:
				break;

		}
	}

	private void refreshBillList() {
		BillList billList = (BillList) (Object) this.getControl(ctl_billlistap);
		billList.refresh();
		// Clearing the selection keeps stale row picks from carrying over into the next operation
		// after a refresh.
		billList.clearSelection();
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs e) {
		super.beforeDoOperation(e);
		Object source = e.getSource();
		BillList billList = (BillList) (Object) this.getControl(ctl_billlistap);
		List<ListSelectedRow> selectedRow = billList.getSelectedRows();
		if (source instanceof Modify) {
			// Both no selection and more than one selected row are rejected.
			if (selectedRow.size() != 1) {
				//只能选择一条数据。
				this.getView().showTipNotification(ResManager.loadKDString("只能选择一条数据。", "DINgModelListPlugin_0", "fi-bcm-formplugin", new Object[0]));
				e.setCancel(true);
				return;
			}
			// Exactly one row is selected here, so get(0) is safe.
			Long id = (Long) selectedRow.get(0).getPrimaryKeyValue();
			DynamicObject nomodel = BusinessDataServiceHelper.loadSingle(id, "di_isngmodel");
			String accountId = RequestContext.get().getAccountId();
			// Records whose data center is another account skip the reference check and open for
			// editing.
			if (!accountId.equals(nomodel.getString("datacenter"))) {
				return;
			}
			// References are found through the scheme's modelconfig field; their names are joined
			// with ";", for example "A;B;".
			QFilter qfId = new QFilter("modelconfig", "=", id);
			DynamicObject[] exists = BusinessDataServiceHelper.load("bcm_isscheme", "name", new QFilter[]{qfId});
			if (exists.length > 0) {
				StringBuilder sb = new StringBuilder();
				for (DynamicObject dynamicObject : exists) {
					sb.append(dynamicObject.getString("name")).append(";");
				}
				//当前源体系已经被以下集成方案引用，不可修改:%s
				this.getView().showMessage(String.format(ResManager.loadKDString("当前源体系已经被以下集成方案引用，不可修改:%s", "DINgModelListPlugin_1", "fi-bcm-formplugin", new Object[0]), sb.toString()));
				e.setCancel(true);
			}
		} else if (source instanceof Delete) {
			List<Long> ids = new ArrayList<>();
			// 记录待删除数据的连接标记，用于删除后写日志
			selectedRow.forEach(row -> {
				ids.add((Long) row.getPrimaryKeyValue());
			});
			QFilter qfId = new QFilter("id", "in", ids);
			DynamicObject[] load = BusinessDataServiceHelper.load("di_isngmodel", "connecttag", new QFilter[]{qfId});
			StringBuilder connecttag = new StringBuilder();
			for (DynamicObject dynamicObject : load) {
				connecttag.append(dynamicObject.getString("connecttag")).append(";");
			}
			// Kept in the page cache because the records are gone by the time afterDoOperation
			// writes the log.
			this.getPageCache().put("deleteConnecttag", connecttag.toString());
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		super.afterDoOperation(e);
		Object source = e.getSource();
		if (source instanceof Delete) {
			// 日志描述最多记录100个字符
			String connecttag = this.getPageCache().get("deleteConnecttag");
			// For example, a 130-character tag list is cut to its first 100 characters.
			if (connecttag.length() > 100) {
				connecttag = connecttag.substring(0, 100);
			}
			writeLog(ResManager.loadKDString("删除", "DINgModelListPlugin_2", "fi-bcm-formplugin", new Object[0]),
					String.format(ResManager.loadKDString("%s删除成功", "DINgModelListPlugin_3", "fi-bcm-formplugin", new Object[0]), connecttag));
		}
	}

}
