/*
 * Drives the adjustment-entry catalog tree on the template tree base. It names bcm_rptadjust as
 * the entry entity and bcm_templatecatalog as the catalog entity, and shows adjustment catalogs
 * plus the root. On a node click it disables add, delete and modify for non-admin users when the
 * node is in a read-only permission class. It writes a maintenance log after a confirmed catalog
 * delete and after the catalog dialog returns ids. It lists no templates under the catalog nodes.
 */
package kd.fi.bcm.formplugin.adjust.report;

import java.util.EventObject;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.TreeView;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.permission.permclass.PermClassCache;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.common.enums.Permission.DataTypeEnum;
import kd.fi.bcm.common.enums.TemplateCatalogTypeEnum;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.template.AbstractTemplateTreePlugin;

public class AdjReportCatalogPlugin extends AbstractTemplateTreePlugin {

	@Override
	protected String getEntryEntity() {
		return "bcm_rptadjust";
	}

	@Override
	protected String getCatalogType() {
		return TemplateCatalogTypeEnum.ADJCATALOG.getType() + "";
	}

	@Override
	protected String getTemplateCataLogEntryEntity() {
		return "bcm_templatecatalog";
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		// KEY_MODEL_ID must be in the show parameters. It is cached and set on the model before
		// the base runs, so base logic sees the model.
		super.getPageCache().put("KEY_MODEL_ID", this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID").toString());
		super.getModel().setValue("model", this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID"));
		super.afterCreateNewData(e);
	}

	// 只读分类的新增、修改、删除按钮不可操作
	@Override
	protected void treeNodeClick1(Long nodeId) {
		// getEntryEntity returns bcm_rptadjust here, so this check runs unless a subclass changes
		// it. Users with root permission on the model skip it. The buttons are re-enabled
		// otherwise, so a disable from an earlier click does not stick.
		super.treeNodeClick1(nodeId);
		if ("bcm_rptadjust".equals(this.getEntryEntity())) {
			boolean adminUserBol = MemberPermHelper.ifUserHasRootPermByModel(Long.parseLong(RequestContext.get().getUserId()), String.valueOf(this.getModelId()));
			if (!adminUserBol) {
				Set<Long> readOnlySet = PermClassCache.getPermClassIds(this.getModelId(),
						"bcm_templatecatalog", new DataTypeEnum[]{DataTypeEnum.READ});
				if (readOnlySet.contains(nodeId)) {
					this.getView().setEnable(false, "btn_addnew", "btn_delete", "btn_modify");
					return;
				}
			}
			this.getView().setEnable(true, "btn_addnew", "btn_delete", "btn_modify");
		}
	}

	// 获取当前树展示的目录或者根节点
	@Override
	protected QFilter getCatalogtypeQFilter() {
		// Root nodes (parent id 0) are included so the tree has a top node above the adjustment
		// catalogs.
		return new QFilter("catalogtype", "=", TemplateCatalogTypeEnum.ADJCATALOG.getType() + "").or("parent.id", "=", 0);
	}

	@Override
	protected String getRootName() {
		return ResManager.loadKDString("分录分类", "AdjReportCatalogPlugin_0", "fi-bcm-formplugin", new Object[0]);
	}

	@Override
	@SuppressWarnings("rawtypes")
	public void confirmCallBack(MessageBoxClosedEvent mbce) {
		// 维护目录时获取选择的目录名称及编码
		TreeView templatecatalog = this.getView().getControl("templatecatalog");
		List<String> selectedNodeId = templatecatalog.getTreeState().getSelectedNodeId();
		String number = "";
		String name = "";
		for (String s : selectedNodeId) {
			DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(Long.valueOf(s), "bcm_templatecatalog", "number,name");
			number = dynamicObject.getString("number");
			name = dynamicObject.getString("name");
		}
		super.confirmCallBack(mbce);
		String callBackId = mbce.getCallBackId();
		// Logs only a confirmed delete, and only when a selected catalog gave both a number and a
		// name.
		if ("deletecatalog_comfirm".equalsIgnoreCase(callBackId) && mbce.getResultValue().equalsIgnoreCase("yes") && !number.isEmpty() && !name.isEmpty()) {
			this.writeLog(ResManager.loadKDString("维护", "AdjReportCatalogPlugin_1", "fi-bcm-formplugin", new Object[0]),
					String.format("%1$s %2$s,%3$s",number,name, ResManager.loadKDString("维护成功", "AdjReportCatalogPlugin_2", "fi-bcm-formplugin", new Object[0])));
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		if ("bcm_rptadjust".equals(this.getEntryEntity())) {
			// For this entity the tree is simply reloaded instead of running the base handling.
			refrushTree();
		} else {
			super.closedCallBack(closedCallBackEvent);
		}
		if ("bcm_templatecatalog".equalsIgnoreCase(closedCallBackEvent.getActionId())) {
			// The catalog dialog returns catalog ids. Each is looked up and logged, and an id no
			// longer found is skipped.
			List returnData = (List) closedCallBackEvent.getReturnData();
			if (returnData == null) return;
			for (Object returnDatum : returnData) {
				DynamicObject dynamicObject = QueryServiceHelper.queryOne("bcm_templatecatalog", "number,name",
						new QFBuilder("id", "=", Long.valueOf(returnDatum.toString())).toArray());
				if (dynamicObject == null) continue;
				String number = dynamicObject.getString("number");
				String name = dynamicObject.getString("name");
				this.writeLog(ResManager.loadKDString("维护", "AdjReportCatalogPlugin_1", "fi-bcm-formplugin", new Object[0]),
						String.format("%1$s %2$s,%3$s",number, name, ResManager.loadKDString("维护成功", "AdjReportCatalogPlugin_2", "fi-bcm-formplugin", new Object[0])));
			}
		}
	}

	@Override
	protected Object[] queryTemplateByCatalogIds(List<Long> pks) {
		// Returns an empty array, so no templates appear under catalog nodes.
		return new DynamicObject[0];
	}

}
