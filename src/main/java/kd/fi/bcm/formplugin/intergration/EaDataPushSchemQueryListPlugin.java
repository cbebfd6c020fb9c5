/*
 * Lists data push schemes for one model so the caller can pick one or delete one. The model id
 * arrives as a custom parameter and is kept in the page cache under "modelId". setFilter reads
 * that key on every list refresh, so each place that changes the model updates the cache before
 * calling refresh(). Toolbar delete first checks that the scheme is neither the caller's current
 * scheme nor referenced elsewhere. Confirm and a hyperlink click both go through doConfirm, which
 * loads the scheme's fields and returns them to the parent as strings.
 */
package kd.fi.bcm.formplugin.intergration;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.util.UserSelectUtil;

/**
 *  @Description 数据推送方案查询列表
 */
public class EaDataPushSchemQueryListPlugin extends AbstractListPlugin{
	private static final Log log = LogFactory.getLog(EaDataPushSchemQueryListPlugin.class);

	@Override
	public void initialize() {
		super.initialize();
	}


	@Override
	public void registerListener(EventObject e) {
		this.addItemClickListeners("btn_delete","btn_confirm");
	}

	@Override
	public void setFilter(SetFilterEvent e) {
		super.setFilter(e);
		String modelId = getPageCache().get("modelId");
		if(StringUtils.isNotEmpty(modelId)) {
			// parseLong throws NumberFormatException if the cached id is not numeric.
			QFilter qcf4Model = new QFilter("model", "=", Long.parseLong(modelId));
			e.getQFilters().add(qcf4Model);
		} else {
			// "1 = 0" never holds, so the list shows no rows until a model is known.
			QFilter none = new QFilter("1", "=", "0");
			e.getQFilters().add(none);
		}

	}

	@Override
	public void afterCreateNewData(EventObject e) {
		FormShowParameter formShowParameter = getView().getFormShowParameter();
		Map<String, Object> customParams = formShowParameter.getCustomParams();
		// The modelId custom parameter must be present, or toString() throws a
		// NullPointerException. The list is refreshed so setFilter runs again with the cached id.
		String modelId = customParams.get("modelId").toString();
		this.getPageCache().put("modelId" , modelId);
		BillList billList = this.getControl("billlistap");
		billList.refresh();
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		if ("model".equals(e.getProperty().getName())) {
			String modelId = UserSelectUtil.getF7SelectId(this.getView(), "model");
			if(modelId != null) {
				// KEY_MODEL_ID remembers the last model applied, so picking the same model again
				// skips saving the selection and refreshing.
				if (modelId.equals(getPageCache().get("KEY_MODEL_ID"))) {
					return;
				}
				UserSelectUtil.saveUserSelectWhenModelChange(this.getView(),modelId);
				this.getPageCache().put("KEY_MODEL_ID", modelId);
				this.getPageCache().put("modelId", modelId);
				BillList billList = this.getControl("billlistap");
				billList.refresh();
			}else {
				// When the F7 selection is cleared, the field is reset to the previously applied
				// model.
				this.getModel().setValue("model", getPageCache().get("KEY_MODEL_ID"));
			}
		}
	}

	/**
	 * 自定义按钮事件监听
	 */
	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		final String itemKey = evt.getItemKey();
		BillList billList = this.getControl("billlistap");
		ListSelectedRowCollection selectModels = billList.getSelectedRows();
		// Only the first selected row is acted on, even when several are selected.
		if (0 < selectModels.size()){
			Object permId = selectModels.get(0).getPrimaryKeyValue();
			if ("btn_delete".equals(itemKey)){
				Long id = Long.parseLong(permId.toString());
				String msg = validateScheme(id);
				if (StringUtils.isNotEmpty(msg)){
					this.getView().showTipNotification(msg);
					return;
				}
				QFilter filter = new QFilter("id", "=", id);
				// Deletion is by primary key; the selection is cleared before refresh so the
				// deleted row is not left selected.
				DeleteServiceHelper.delete("bcm_ea_datapushschemdata",new QFilter[]{filter});
				billList.clearSelection();
				billList.refresh();
				this.getView().showSuccessNotification(ResManager.loadKDString("方案删除成功！","EaDataPushSchemQueryListPlugin_0", "fi-bcm-formplugin", new Object[0]));
			} else if ("btn_confirm".equals(itemKey)) {
				doConfirm(Long.parseLong(permId.toString()));
			}
		} else {
			this.getView().showTipNotification(ResManager.loadKDString("请选中一行再进行操作！","EaDataPushSchemQueryListPlugin_1", "fi-bcm-formplugin", new Object[0]));
		}

	}


	/**
	 * 校验方案是否允许删除
	 * @param id 方案id
	 * @return 不允许删除时的提示信息，允许时为空串
	 */
	private String validateScheme(long id){
		// schemeId is the scheme the calling form currently applies; that one may not be deleted.
		Object schemeId = this.getView().getFormShowParameter().getCustomParam("schemeId");
		if (schemeId != null){
			long originId = Long.parseLong(schemeId.toString());
			if (id == originId){
				return ResManager.loadKDString("正在应用的方案应不允许删除！","EaDataPushSchemQueryListPlugin_2", "fi-bcm-formplugin", new Object[0]);
			}
		}
		// A scheme referenced by any bcm_dspparamentity row through its datapushscheme field is
		// also kept.
		QFilter qf = new QFilter("datapushscheme", "=", id);
		if (QueryServiceHelper.exists("bcm_dspparamentity",qf.toArray())){
			return ResManager.loadKDString("方案已经被智能调度引用，不能删除！","EaDataPushSchemQueryListPlugin_3", "fi-bcm-formplugin", new Object[0]);
		}
		return "";
	}


	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		super.closedCallBack(e);
	}

	@Override
	public void billListHyperLinkClick(HyperLinkClickArgs args) {
		// Cancelling stops the default hyperlink action, so the click behaves like confirm on the
		// first selected row.
		args.setCancel(true);
		BillList billList = (BillList)args.getHyperLinkClickEvent().getSource();
		Long selectId = (Long) billList.getSelectedRows().getPrimaryKeyValues()[0];
		doConfirm(selectId);

	}

	private void doConfirm(Long selectId) {
		QFilter qFilter = new QFilter("id", "=", selectId);
		// The stored tablename goes back under the key "relattableprefix", and every value, the
		// model included, is passed as a string through getString.
		DynamicObject dyObj = QueryServiceHelper.queryOne("bcm_ea_datapushschemdata", "id,name,number,model,applyscope,description,creator,tablename,exprtype,isextractdata,iscontaindydata,iscontaintitle,separator", qFilter.toArray());
		IFormView view = this.getView();
		Map<String, String> returnData = new HashMap<>(16);
		returnData.put("schemeId", String.valueOf(selectId));
		returnData.put("schemeName", dyObj.getString("name"));
		returnData.put("schemeNumber", dyObj.getString("number"));
		returnData.put("schemeModel", dyObj.getString("model"));
		returnData.put("schemeApplyScope", dyObj.getString("applyscope"));
		returnData.put("schemeDescription", dyObj.getString("description"));
		returnData.put("schemeCreator", dyObj.getString("creator"));
		returnData.put("relattableprefix", dyObj.getString("tablename"));
		returnData.put("exprtype", dyObj.getString("exprtype"));
		returnData.put("isextractdata", dyObj.getString("isextractdata"));
		returnData.put("iscontaindydata", dyObj.getString("iscontaindydata"));
		returnData.put("iscontaintitle", dyObj.getString("iscontaintitle"));
		returnData.put("separator", dyObj.getString("separator"));
		view.returnDataToParent(returnData);
		view.close();
	}
}
