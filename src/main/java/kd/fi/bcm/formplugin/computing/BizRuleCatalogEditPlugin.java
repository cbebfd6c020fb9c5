/*
 * Edits one node of the business rule catalogue tree stored in "bcm_bizrulescatalog". A new node
 * takes its model and parent from the form's custom parameters. Before a save, the plugin rejects
 * a duplicate and then derives level, kseq and longnumber from the parent node. After a successful
 * save, the saved ids go back to the parent form and the form closes. In edit mode the number
 * field is locked.
 */
package kd.fi.bcm.formplugin.computing;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.Save;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.AppUtil;

public class BizRuleCatalogEditPlugin extends AbstractBasePlugIn {

	@Override
	public void initialize() {
		super.initialize();
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		OperationStatus status = this.getView().getFormShowParameter().getStatus();

		if (OperationStatus.ADDNEW.equals(status)) {
			// 设置默认模型
			Map<String, Object> map = getView().getFormShowParameter().getCustomParams();
			this.getModel().setValue("model", map.get("model"));
			this.getModel().setValue("parent", map.get("parent"));
			// 非EPM云的数据中心不能新增系统预置数据
			if (!AppUtil.isEpmAppId(this.getView().getFormShowParameter().getAppId())) {
				this.getModel().setValue("issystem", false);
			}
		}else if (OperationStatus.EDIT.equals(status)){
		    
        }
		// Marks the model unchanged so the defaults set above are not treated as user edits.
		getModel().setDataChanged(false);
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs e) {
		super.beforeDoOperation(e);
		if (e.getSource() instanceof Save) {
			// A duplicate cancels the save with a tip and skips the tree fields below.
			if (checkNumberANameSole()) {
				getView().showTipNotification(ResManager.loadKDString("名称或编码重复", "BizRuleCatalogEditPlugin_0", "fi-bcm-formplugin", new Object[0]));
				e.setCancel(true);
				return;
			}
			// The parent id comes from the model's parent field, or from the custom parameter when
			// that field is empty.
			Object parentid;
			if (this.getModel().getValue("parent") != null) {
				parentid = ((DynamicObject) this.getModel().getValue("parent")).getLong("id");
			} else {
				parentid = this.getView().getFormShowParameter().getCustomParam("parent");
			}
			QFilter parentQfilter = new QFilter("id", QCP.equals, parentid);
			DynamicObject parent = QueryServiceHelper.queryOne("bcm_bizrulescatalog", "level,kseq,longnumber", parentQfilter.toArray());
			// 层次结构，根据获取的父级ID，修改属性
			parentQfilter = new QFilter("parent", QCP.equals, parentid);
			DynamicObjectCollection dys = QueryServiceHelper.query("bcm_bizrulescatalog", "id,kseq", parentQfilter.toArray(), "kseq desc");
			// inPlace is true when this record is already a child of that parent; in that case its
			// kseq is kept.
			boolean inPlace = dys.stream().anyMatch(d -> String.valueOf(d.get("id")).equals(String.valueOf(this.getModel().getDataEntity().getPkValue())));
			if (parent != null) {
				this.getModel().setValue("level", parent.getInt("level") + 1);
				if (!inPlace) {
					// Siblings are sorted by kseq descending, so a node joining the parent gets
					// the highest kseq plus one: with siblings at 3 and 1 it gets 4, and with no
					// siblings it gets 1.
					this.getModel().setValue("kseq", dys.isEmpty() ? 1 : dys.get(0).getInt("kseq") + 1);
				}
				// For example, a parent at level 2 with longnumber A!B and a node numbered C give
				// level 3 and longnumber A!B!C; without a parent row none of these fields change.
				this.getModel().setValue("longnumber", parent.getString("longnumber") + '!' + this.getModel().getValue("number"));
			}
		}
		// Any operation that reaches this line, Save or not, leaves with cancel cleared.
		e.setCancel(false);
	}

	/**
	 * Returns true only when another record of the same model has both the same number and the
	 * same name; model_id, number and name must be non-null, or the conversions throw.
	 */
	private boolean checkNumberANameSole() {
		QFilter model = new QFilter("model", QCP.equals, Long.parseLong(this.getModel().getValue("model_id").toString()));
		model.and("number", QCP.equals, this.getModel().getValue("number").toString());
		model.and("name", QCP.equals, this.getModel().getValue("name").toString());
		// Excluding the record's own key keeps an edited record from matching itself.
		model.and("id", QCP.not_equals, this.getModel().getDataEntity().getPkValue());
		return QueryServiceHelper.exists("bcm_bizrulescatalog", model.toArray());
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		super.afterDoOperation(e);
		boolean isSuccess = e.getOperationResult().getValidateResult().isSuccess();
		List<Object> ids = e.getOperationResult().getSuccessPkIds();
		if (e.getSource() instanceof Save && isSuccess) {
			this.getView().returnDataToParent(ids);
			this.getView().close();
		}
	}
	
	@Override
	public void afterLoadData(EventObject e) {
	    super.afterLoadData(e);
        if (OperationStatus.EDIT.equals(this.getView().getFormShowParameter().getStatus())) {
            this.getView().setEnable(false, "number");
        }
	}

}
