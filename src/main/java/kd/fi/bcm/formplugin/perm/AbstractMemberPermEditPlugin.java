/*
 * Handles the export button on a member-permission list form, exporting every row in the current
 * list after the user confirms. When the form's entity is the view form, only a model admin may
 * export. Otherwise the request goes to a shared list-check helper with the row count and a
 * callback, and confirmation arrives through confirmCallBack. Both paths end in yesExport, which
 * exports the listed records of the current model into a timestamped template file and writes a
 * success or failure operation log.
 */
package kd.fi.bcm.formplugin.perm;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.BillList;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.util.FormUtils;
import kd.fi.bcm.spread.common.util.DateTimeUtils;

/**
 * Subclasses supply the model id and may reuse the localized tip and log-result helpers.
 */
public abstract class AbstractMemberPermEditPlugin extends AbstractBaseFormPlugin {

	/**
	 * 确认引出单据回调标识
	 */
	private static final String EXPORT_PAGE_MEM_PERM_CONFIRM = "export_page_mem_perm_confirm";
	/**
	 * Key of the bill list control, read both for the row count in the prompt and for the rows
	 * exported after confirmation.
	 */
	protected static final String BILL_LIST_AP = "billlistap";

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String key = evt.getItemKey(); // 操作标识
		if ("btn_export".equals(key)) {
			// 判断当前是否有操作权限
			if (Objects.equals(getView().getEntityId(), "bcm_memberperm_view")) {
				if (!PermissionServiceImpl.getInstance(getModelId()).isAdmin()) {
					getView().showTipNotification(getNoPermTip());
					return;
				}
			}

			// The count in the prompt is the size of all rows in the current list, not a
			// selection, and it matches what yesExport later receives.
			FormUtils.clickCheckBillListSelect(getPlugin(), getView(), BILL_LIST_AP, ResManager
					.loadKDString("暂无数据可以引出。", "AbstractMemberPermEditPlugin_1", "fi-bcm-formplugin", new Object[0]),
					String.format(ResManager.loadKDString("当前操作将引出%s张单据，确定是否引出？",
							"AbstractMemberPermEditPlugin_2", "fi-bcm-formplugin", new Object[0]),
							((BillList) this.getControl(BILL_LIST_AP)).getCurrentListAllRowCollection().size()),
					EXPORT_PAGE_MEM_PERM_CONFIRM, this::yesExport);

		}
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent mBCE) {
		super.confirmCallBack(mBCE);
		String callBackId = mBCE.getCallBackId();
		// A missing callback id only raises a tip; nothing is exported.
		if (Objects.isNull(callBackId)) {
			this.getView().showTipNotification(ResManager.loadKDString("确认是否执行页面不存在。",
					"AbstractMemberPermEditPlugin_3", "fi-bcm-formplugin", new Object[0]));
		} else if (EXPORT_PAGE_MEM_PERM_CONFIRM.equals(callBackId) && mBCE.getResult().equals(MessageBoxResult.Yes)) {
			BillList billList = (BillList) this.getControl(BILL_LIST_AP);
			// Exports every row of the current list, as announced in the confirmation text.
			yesExport(billList.getCurrentListAllRowCollection());
		}
	}

	protected void yesExport(ListSelectedRowCollection rows) {
		// Scopes the export to the current model and to the primary keys of the given rows, so
		// records outside this model are excluded even if their ids appear.
		QFBuilder filter = new QFBuilder("model", "=", Long.valueOf(this.getModelId()));
		List<Object> ids = Lists.newArrayListWithExpectedSize(rows.size());
		for (ListSelectedRow row : rows) {
			ids.add(row.getPrimaryKeyValue());
		}
		filter.add("id", "in", ids);
		// HH is the 24-hour clock. For example, 5 March at 15:15:00 gives
		// "0305151500", while 03:15:00 gives "0305031500".
		String time = DateTimeUtils.format(TimeServiceHelper.now(), "MMddHHmmss");

		try {
			// Exports from the bcm_memberperm entity with the bcm_memberperm_IMPT_S template, and
			// the file title ends with the month-to-second timestamp.
			exportData("bcm_memberperm", filter.toArray(),
					String.format(
							ResManager.loadKDString("引出数据_成员分配权限导出模板_%s", "AbstractMemberPermEditPlugin_4",
									"fi-bcm-formplugin", new Object[0]), time),
					"bcm_memberperm_IMPT_S");
			// 写入操作日志
			writeOperationLog(getOperationExport(), getOperationSuccess());
		} catch (Exception e) {
			// A failure is logged as failed and shown as a tip with the exception message; it is
			// not rethrown to the caller.
			writeOperationLog(getOperationExport(), getOperationFail());
			getView().showTipNotification(String.format(ResManager.loadKDString("导出失败：“%s”。",
					"AbstractMemberPermEditPlugin_5", "fi-bcm-formplugin", new Object[0]), e.getMessage()));
		}
	}

	private static String getOperationExport() {
		return ResManager.loadKDString("导出", "AbstractMemberPermEditPlugin_6", "fi-bcm-formplugin",
				new Object[0]);
	}

	protected static String getOperationSuccess() {
		return ResManager.loadKDString("成功", "AbstractMemberPermEditPlugin_7", "fi-bcm-formplugin",
				new Object[0]);
	}

	protected static String getOperationFail() {
		return ResManager.loadKDString("失败", "AbstractMemberPermEditPlugin_8", "fi-bcm-formplugin",
				new Object[0]);
	}

	protected static String getNoPermTip() {
		return ResManager.loadKDString("您没有此操作权限。", "AbstractMemberPermEditPlugin_10", "fi-bcm-formplugin",
				new Object[0]);
	}

	protected static String getNoGrantTip() {
		return ResManager.loadKDString("您没有操作权限，请检查“分配权”相关配置。",
				"AbstractMemberPermEditPlugin_9", "fi-bcm-formplugin", new Object[0]);
	}
}
