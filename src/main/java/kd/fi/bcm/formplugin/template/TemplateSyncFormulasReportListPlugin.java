/*
 * Lists sync-formula report records for one model, limited to templates whose type is in the
 * common template types. The model comes from the KEY_MODEL_ID parameter on creation or from later
 * edits to the form. Either way initData runs: if no report rows match yet, it sets the sync
 * status of every common template in the model to UNEXECUTED, then refreshes the list. getQfilter
 * supplies the same filter to the existence check, the list's own setFilter and manual refresh, so
 * all three see the same records. Clicking a hyperlink exports the report row and starts a
 * download.
 */
package kd.fi.bcm.formplugin.template;

import java.io.IOException;
import java.util.EventObject;
import java.util.List;

import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.common.enums.TemplateSyncFormulaStatusEnum;
import kd.fi.bcm.common.enums.TemplateTypeEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.template.util.TemplateExportPlugin;
import kd.fi.bcm.formplugin.util.TemplateUtil;

/**
 * 模板同步公式报告列表
 */
public class TemplateSyncFormulasReportListPlugin  extends AbstractBaseListPlugin{
	@Override
	public void initialize() {
		super.initialize();
	}
	
	@Override
	public void afterCreateNewData(EventObject e) {
		Object param = this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
		// The null check comes first because String.valueOf(null) would yield the non-empty text
		// "null".
		if (param != null && StringUtils.isNotEmpty(String.valueOf(param))) {
			Long modelId = LongUtil.toLong(param);
			getModel().setValue("model", modelId);
			initData();
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		// Runs on any property change; when the model is cleared the list is emptied and
		// deselected instead of being queried.
		DynamicObject modelDyn = (DynamicObject) getModel().getValue("model");
		if (modelDyn != null) {
			initData();
		}else {
			BillList billList = this.getView().getControl("billlistap");
			billList.clearData();
			billList.clearSelection();
		}
	}

	@Override
	public void setFilter(SetFilterEvent e) {
		super.setFilter(e);
		// Adds the model and template-type filter to every list load, not just manual refreshes.
		e.getQFilters().add(getQfilter());
	}

	@Override
	public void billListHyperLinkClick(HyperLinkClickArgs args) {
		super.billListHyperLinkClick(args);
		BillList list = (BillList) args.getHyperLinkClickEvent().getSource();
		DynamicObject dyna = BusinessDataReader.loadSingle(list.getFocusRowPkId(), list.getEntityType());
		String reportdetails = dyna.getString("reportdetails");
		
		// The default hyperlink action is always cancelled, including when nothing is exported.
		args.setCancel(true);
		// Rows whose details equal the localized "formulas already consistent" message have
		// nothing to export.
		if (ResManager.loadKDString("前后端公式一致，不需要同步。", "TemplateListPlugin_52", "fi-bcm-formplugin", new Object[0]).equals(reportdetails)){
			return ;
		}
		try {
			TemplateExportPlugin exportor = new TemplateExportPlugin();
			String url = exportor.export(dyna);
			if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(url)) {
				this.getClientViewProxy().addAction("download", url);
			}
		} catch (IOException e) {
			// An export IOException is rethrown as a business exception carrying a localized
			// message.
			throw new KDBizException(ResManager.loadKDString("IO异常", "TemplateListPlugin_31", "fi-bcm-formplugin", new Object[0]));
		}
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String itemKey = evt.getItemKey();
		if ("baritemap_refresh".equals(itemKey)) {
			refreshBillList();
		}
		
	}
	
	private void refreshBillList() {
		BillList billList = this.getView().getControl("billlistap");
		billList.clearSelection();
		// The filter is reset before refresh so the list reflects the currently selected model.
		billList.getQueryFilterParameter().setFilter(getQfilter());
		billList.refresh();
	}
	

	
	/**
	 * 若尚无同步公式报告数据，将该模型下通用模板的同步公式状态置为未执行，然后刷新列表
	 */
	private void initData() {
		if (!queryData()) {
			QFilter qFilter = new QFilter("model", QCP.equals, getModelId()).and(new QFilter("templatetype", QCP.in, TemplateTypeEnum.getCommonTemplateType()));
			List<Object> list = QueryServiceHelper.queryPrimaryKeys("bcm_templateentity", "bcm_templateentity", qFilter.toArray(), "", -1);
			TemplateUtil.updateSyncFormulasStatus(list, getModelId(), TemplateSyncFormulaStatusEnum.UNEXECUTED);
		}
		refreshBillList();
	}
	
	/**
	 * 是否已有同步公式报告数据
	 */
	private boolean queryData() {
		QFilter qFilter = getQfilter();
		List<Object> objects = QueryServiceHelper.queryPrimaryKeys("bcm_sync_formulas_report", qFilter.toArray(), "", -1);
		// True when at least one report row exists for the model's common templates.
		return objects == null || objects.isEmpty() ? false : true;
	}
	
	private QFilter getQfilter() {
		QFilter qFilter = new QFilter("model", QCP.equals, getModelId());
		qFilter.and("template.templatetype", QCP.in, TemplateTypeEnum.getCommonTemplateType());
		return qFilter;
	}
	

}
