/*
 * Shows a list of data-import results passed in by the opening form, and lets the user close the
 * dialog or export those results to an Excel file. When the form is created, the "msg" custom
 * parameter is deserialized into ImportResult objects, and each one fills a row of the
 * "listresults" entry with its dims, check status and error. Export deserializes the same
 * parameter again and builds unsaved bcm_dataimportresult objects with the same three fields. It
 * looks up an export template by number and business object, and hands both to ExportUtil; a
 * non-empty returned URL is sent to the client as a download action.
 */
package kd.fi.bcm.formplugin.database;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.export.ExportUtil;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.database.vo.ImportResult;

import org.apache.commons.lang3.StringUtils;

public class HBLDataImportErrorTipsPlugin extends AbstractBaseFormPlugin {

	private static final String BTN_OK = "btn_ok";
	private static final String BTN_EXPORT = "btn_export";
	private static final String BCM_DATA_IMPORT_RESULT = "bcm_dataimportresult";

	@Override
	public void initialize() {
		super.initialize();
		// Both buttons must be registered here, or click() is never called for them.
		this.addClickListeners(new String[]{BTN_OK});
		this.addClickListeners(new String[]{BTN_EXPORT});
	}



	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);

		FormShowParameter parameter = this.getView().getFormShowParameter();
		// The opener must supply "msg" as a serialized string, which deSerializedBytes turns back
		// into the result list.
		List<ImportResult> importResults = (List<ImportResult>) deSerializedBytes(parameter.getCustomParam("msg").toString());
		for (ImportResult importResult : importResults) {
			// createNewEntryRow returns the index of the new row, so the three setValue calls
			// below fill that row only.
			int index = this.getModel().createNewEntryRow("listresults");

			this.getModel().setValue("dims",importResult.getDims(),index);
			this.getModel().setValue("ischeck",importResult.isCheckStatus(),index);
			this.getModel().setValue("error",importResult.getError(),index);
		}
	}

	@Override
	public void click(EventObject evt) {
		Control source = (Control) evt.getSource();
		String key = source.getKey();
		switch (key) {
			case BTN_OK:
				this.getView().close();
				break;
			case BTN_EXPORT:
				export();
				break;
			// Any other control key is ignored.
			default: break;
		}
	}

	/**
	 * Export
	 **/
	private void export() {
		String filename = ResManager.loadKDString("多维数据导入错误提示数据。", "HBLDataImportErrorTipsPlugin_1", "fi-bcm-formplugin", new Object[0]);
		QFilter[] filters = new QFilter[]{
				new QFilter("number", "=", "bcm_dataimportresult_EXPT_S"),
				new QFilter("bizobject.number", "=", "bcm_dataimportresult")};
		// Finds the template by its fixed number and business object and fetches at most two keys;
		// only the first is used.
		List<Object> pkIds = QueryServiceHelper.queryPrimaryKeys("bos_importtemplate", filters, "", 2);

		FormView formView = (FormView) getView();
		String routeAppId = formView.getFormShowParameter().getServiceAppId();

		// Exported rows come from the show parameter, not from the grid, so they match exactly
		// what the opener passed in.
		List<ImportResult> importResults = (List<ImportResult>) deSerializedBytes(this.getView().getFormShowParameter().getCustomParam("msg").toString());
		List<DynamicObject> doList = new ArrayList<>(importResults.size());
		for (ImportResult importResult : importResults) {
			DynamicObject dy = BusinessDataServiceHelper.newDynamicObject(BCM_DATA_IMPORT_RESULT);
			dy.set("dims",importResult.getDims());
			dy.set("ischeck",importResult.isCheckStatus());
			dy.set("error",importResult.getError());

			doList.add(dy);
		}
		try {
			String url = ExportUtil.export(doList.toArray(new DynamicObject[0]), pkIds.get(0), routeAppId, BCM_DATA_IMPORT_RESULT, filename + ".xlsx");
			if(StringUtils.isNotEmpty(url)){
				getClientViewProxy().addAction("download", url);
			}
		} catch (Exception e) {
			// Every failure in the try block becomes this message. That includes an empty template
			// list, where pkIds.get(0) throws, so a missing template reaches the user as "check
			// the export template".
			throw new KDBizException(e,
					new ErrorCode("", ResManager.loadKDString("请检查导出模板是否存在。", "HBLDataImportErrorTipsPlugin_2", "fi-bcm-formplugin", new Object[0])),
					new Object[0]);
		}

	}



}
