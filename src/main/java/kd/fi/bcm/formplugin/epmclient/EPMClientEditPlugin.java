/*
 * Edits one record of the bcm_epmclient_info form: a version string, a remark mirrored through a
 * rich text editor, and an attachment list. Non-admin users get the form read-only from
 * initialization. On save, beforeDoOperation normalises the version, rejects a version already
 * used by another record or an attachment count other than one, and copies the editor text back
 * into the remark field. afterDoOperation then closes the form once the save has succeeded.
 */
package kd.fi.bcm.formplugin.epmclient;

import java.util.EventObject;
import java.util.Locale;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.Save;
import kd.bos.form.control.RichTextEditor;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;

/**
 * @Description EPMClient附件信息编辑plugin
 */
public class EPMClientEditPlugin extends AbstractBaseFormPlugin {
	/** 保存 */
	public static final String BTN_SAVE = "save";
	/** 版本号 */
	public static final String VERSION = "version";
	/** 备注 */
	public static final String REMARK = "remark";
	/** RichTextEditor */
	public static final String RICHTEXTEDITOR = "richtexteditorap";
	/** 附件 */
	public static final String ATTACH = "attach";

	@Override
	public void initialize() {
		super.initialize();
		// Only admin users may edit; everyone else sees the record in view status, so the save
		// checks below only run for admins.
		boolean isAdmin = PermissionServiceHelper.isAdminUser(getUserId());
		if (!isAdmin) {
			getView().setStatus(OperationStatus.VIEW);
		}
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// The remark field holds the rich text content, and the editor control is filled from it
		// after each data bind so that it shows the stored text.
		String remark = this.getValue(REMARK).toString();
		RichTextEditor rap = this.getControl(RICHTEXTEDITOR);
		rap.setText(remark);
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		super.afterDoOperation(afterDoOperationEventArgs);
		String operateKey = afterDoOperationEventArgs.getOperateKey();
		// The form closes only when the save operation reports success; if beforeDoOperation
		// cancelled the save, the form stays open with its error message.
		if (BTN_SAVE.equals(operateKey) && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
			getView().close();
		}
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		// The operation source is cast to Save before its key is read.
		Save formOperate = (Save) args.getSource();
		if (BTN_SAVE.equals(formOperate.getOperateKey())) {
			// Normalises the version, e.g. " v1.2 " becomes "V1.2", and "3.0" becomes "V3.0" after
			// the prefix step below.
			String version = getValue(VERSION).toString().trim().toUpperCase(Locale.ENGLISH);

			if (!version.startsWith("V")) {
				version = "V" + version;
				// The prefixed value is written back to the model so that the saved record matches
				// the value checked for duplicates.
				this.setValue(VERSION, version);
			}
			// Excluding the current id lets an edited record keep its own version; a new record is
			// compared with all others.
			QFilter qf = new QFilter(VERSION, "=", version).and(new QFilter("id", "!=", this.getValue("id")));
			DynamicObject data = QueryServiceHelper.queryOne("bcm_epmclient_info", VERSION, new QFilter[] { qf });
			// Records whether the duplicate check failed, so that only one error message is shown
			// per save.
			Boolean isError = false;
			// A version held by any other record blocks the save, for both new and edited records.
			if (null != data) {
				// 表示版本号已存在，新建是不允许的
				getView().showErrorNotification(ResManager.loadKDString("版本号已存在，请重新输入。", "EPMClientEditPlugin_0",
						"fi-bcm-formplugin", new Object[0]));
				isError = true;
				args.setCancel(true);
			}
			DynamicObjectCollection attach = (DynamicObjectCollection) this.getValue(ATTACH);
			// Exactly one attachment is required: zero or two or more both cancel the save, but
			// only when the version check passed.
			if (!isError && attach.size() != 1) {
				getView().showErrorNotification(ResManager.loadKDString("请上传附件！", "EPMClientEditPlugin_1",
						"fi-bcm-formplugin", new Object[0]));
				args.setCancel(true);
			
			}
			// 将新的备注信息进行保存
			RichTextEditor rap = this.getControl(RICHTEXTEDITOR);
			// The editor text is copied into the remark field so that it is saved with the record.
			this.setValue(REMARK, rap.getText());
		}
	}

}
