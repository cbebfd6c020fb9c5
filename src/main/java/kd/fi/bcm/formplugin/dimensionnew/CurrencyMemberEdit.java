/*
 * Drives the edit page for currency members stored as bcm_currencymember, with their tree in
 * bcm_currencymembertree. The name and number fields are locked for several reasons. When data
 * loads, the isstorage and issysmember show parameters decide it. On a new-data pass, the stored
 * issysmember value and whether the member sits directly under the process member TCF decide it.
 * After a successful save, the saved currency's name is copied to the process-dimension member
 * with the same number in the same model.
 */
package kd.fi.bcm.formplugin.dimensionnew;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.Save;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.formplugin.dimensionnew.prpertychangeaction.PropertyChangeTips;

/**
 * new 维度成员编辑页面--币别维度类型
 *
 */
public class CurrencyMemberEdit extends DimensionMemberBaseEdit {
	
	@Override
	protected String getModelType() {
		return "bcm_currencymember";
	}

	@Override
	protected String getTreeModelType() {
		return "bcm_currencymembertree";
	}
	
	
	public void afterLoadData(EventObject e) {
		super.afterLoadData(e);
		FormShowParameter fParameter = getView().getFormShowParameter();
		// The isstorage parameter is compared with the localized text of resource
		// CurrencyMemberEdit_0; on a match name, number, storagetype and description are locked.
		String storagetypecurrency = (String) fParameter.getCustomParam("isstorage");
        if(ResManager.loadKDString("共享", "CurrencyMemberEdit_0", "fi-bcm-formplugin", new Object[0]).equals(storagetypecurrency)){
			getView().setEnable(false, new String[] { "name" });
			getView().setEnable(false, new String[] { "number" });
			getView().setEnable(false, new String[] { "storagetype" });
			getView().setEnable(false, new String[] { "description" });
		}
        // 系统成员不允许修改名称
        String issysmember = (String) fParameter.getCustomParam("issysmember");
        if("9".equals(issysmember)){
        	getView().setEnable(false, new String[] { "name" });
        }
        IDataModel  iDataModel = this.getModel();
        iDataModel.setDataChanged(false);
        
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		setRootMemberProp();
		PropertyChangeTips.afterOpenPage(this.getModel(), getView());
	}
	
	private void setRootMemberProp() {
		Integer level = (Integer) this.getModel().getValue("level");
		// Level 1 marks the root member, whose shielddim field is locked.
		if (level == 1) {
			getView().setEnable(false, "shielddim");
		} 
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		
		// 根据id查询成员，系统成员不允许修改名称
		String id = (String) this.getView().getFormShowParameter().getCustomParam("id");
		QFilter fdimenId = new QFilter("id", "=", id);
		QFilter[] filters = { fdimenId };
		// Looks the member up in the tree by the id parameter, using the selector from the base
		// class.
		DynamicObjectCollection dcs = QueryServiceHelper.query(this.getClass().getName(), this.getTreeModelType(), this.getSelector(), filters, "");
		// Exactly one row is needed; zero rows or several rows both produce the
		// member-no-longer-exists error, and the changed flag is cleared in either case.
		if (dcs != null && dcs.size() == 1) {
			DynamicObject dynamicObject = dcs.get(0);
			// Stored issysmember values "1" and "2" lock the name.
			if ("1".equals(dynamicObject.getString("issysmember")) || "2".equals(dynamicObject.getString("issysmember"))) {
				getView().setEnable(false, new String[] { "name" });
			}

			if (isTCFCurrency(id)) {
				// TCF 下的币别成员不允许修改名称和编码
				getView().setEnable(false, new String[] { "name" });
				getView().setEnable(false, new String[] { "number" });
			}
		} else {
			getView().showErrorNotification(ResManager.loadKDString("该维度成员已经不存在。", "CurrencyMemberEdit_1", "fi-bcm-formplugin", new Object[0]));
		}
		IDataModel iDataModel = this.getModel();
		iDataModel.setDataChanged(false);
	}
	
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs e) {
		super.beforeDoOperation(e);
	}

	@Override
	public void initialize() {
		super.initialize();
	}
	
	/*
	 * 判断当前币别是否为过程维度成员 TCF 的下级
	 */
	private boolean isTCFCurrency(String id) {
		QFilter filter = new QFilter("number", "=", "TCF");
		QFilter filter2 = new QFilter("model.id", "=", this.getView().getFormShowParameter().getCustomParam("modelId"));
		QFilter[] filters = { filter, filter2 };
		DynamicObjectCollection dcs = QueryServiceHelper.query(this.getClass().getName(), "bcm_processmembertree", "id", filters, "");
		if (dcs != null && dcs.size() == 1) {
			// 查询上级为 TCF 的币别成员
			filter = new QFilter("parent", "=", dcs.get(0).getString("id"));
			filter2 = new QFilter("model.id", "=", this.getView().getFormShowParameter().getCustomParam("modelId"));
			filters = new QFilter[] { filter, filter2 };
			dcs = QueryServiceHelper.query(this.getClass().getName(), "bcm_currencymembertree", "number", filters, "");
			List<String> ls = new ArrayList<String>();
			if (dcs != null && dcs.size() > 0) {
				for (DynamicObject a : dcs) {
					ls.add(a.getString("number"));
				}
			}
			// Compares against the number currently held in the page model.
			return ls.contains(this.getModel().getValue("number"));
		} else {
			return false;
		}
	}
	

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		super.afterDoOperation(e);
		// No operation result means nothing to sync.
		if(e.getOperationResult()==null){
			return ;
		}
		// Both the validation result and the operation itself must succeed.
		boolean issuccess = e.getOperationResult().getValidateResult().isSuccess() && e.getOperationResult().isSuccess();
		List<Object> ids = e.getOperationResult().getSuccessPkIds();
		if (e.getSource() instanceof Save && issuccess) {
			// 同步过程维度中同编码成员的名称
			DynamicObject obj = BusinessDataServiceHelper.loadSingle(ids.get(0), "bcm_currencymembertree");
			if (obj == null) {
				return;
			}
			QFilter filter = new QFilter("number", "=", obj.getString("number"));
			QFilter filter2 = new QFilter("model.id", "=", obj.getLong("model.id"));
			QFilter[] filters = { filter, filter2 };
			// If no process member in that model shares the number, nothing is updated.
			DynamicObject dc = BusinessDataServiceHelper.loadSingle("bcm_processmembertree", "id,number,name", filters);
			if (dc != null) {
				dc.set("name", obj.get("name"));
				SaveServiceHelper.update(dc);
			}

		}
	}
}
