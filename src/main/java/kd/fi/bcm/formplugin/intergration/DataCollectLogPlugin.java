/*
 * Backs the list of data collection log records. When the list is created it first checks that a
 * model exists. It then copies the model, scenario, year and period from the opening view's
 * parameters into the header fields, and can narrow the list to given org and template numbers.
 * setFilter rebuilds the list query on every load from four parts: the four header selections, an
 * execution-status choice, a permission filter and the incoming filters. Toolbar items refresh the
 * list, clear or delete logs, or re-register formulas, and changing the model or a dimension
 * reloads the list.
 */
package kd.fi.bcm.formplugin.intergration;

import com.alibaba.fastjson.JSONArray;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.fi.bcm.business.formula.register.FormulaConfig;
import kd.fi.bcm.business.formula.register.FormulaRegister;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.util.DataCollectUtil;
import kd.fi.bcm.common.MessageConstant;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.util.UserSelectUtil;
import kd.fi.bcm.spread.util.CollectCalculateHelp;

/**
 * 
 * 数据收集日志.
 *
 */
public class DataCollectLogPlugin extends AbstractBaseListPlugin{

	
	/**
	 * Header field keys that are set up as single-member F7 pickers in initialize and treated as
	 * dimension changes in propertyChanged.
	 */
	private static final Set<String> dimKeys=Sets.newHashSet(new String []{"scenario","year","period"});
	
	@Override
	public void initialize() {
		super.initialize();
		Map<String, SingleF7TypeEnum> map = new HashMap<>();
		asMapF7toType(new ArrayList<>(DataCollectLogPlugin.dimKeys), SingleF7TypeEnum.COMMON,map);
		initSingleMemberF7(map);
	}

	
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// When no model exists, isExitModel has already shown a tip, so neither the header nor the
		// filter is set up.
		if (!isExitModel()) {
			return;
		}
		initF7FromParent();
		setOrgTemFilter();
	}


	/**
	 * 从父页面获取参数
	 */
	private void initF7FromParent() {
		// Without a KEY_MODEL_ID parameter the four header fields keep their defaults.
		if (StringUtils.isEmpty((String)getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID"))) return;
		Long modelId=Long.parseLong((String)getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID"));
		Object yearId = getView().getFormShowParameter().getCustomParams().get(DimTypesEnum.YEAR.getNumber());
		Object periodId = getView().getFormShowParameter().getCustomParams().get(DimTypesEnum.PERIOD.getNumber());
		Object sceneId = getView().getFormShowParameter().getCustomParams().get(DimTypesEnum.SCENARIO.getNumber());
		getModel().endInit();
		getModel().setValue("model", modelId);
		getModel().setValue("scenario", sceneId);
		getModel().setValue("year", yearId);
		getModel().setValue("period", periodId);
	}
	

	private void setOrgTemFilter() {
		Map<String, Object> tmap = getView().getFormShowParameter().getCustomParams();
		QFilter filter = null;
		
		// A filter is built only when both orgNumbers and temNumbers are present; when both arrays
		// have entries, the org and template conditions are and-ed together.
		if (!ObjectUtils.isEmpty(tmap.get("orgNumbers")) && !ObjectUtils.isEmpty(tmap.get("temNumbers"))) {
			JSONArray json = (JSONArray) tmap.get("orgNumbers");
			if (json.size() > 0) {
				filter = new QFilter("org.number", QCP.in, json.toArray());
			}

			json = (JSONArray) tmap.get("temNumbers");
			if (json.size() > 0) {
				if (filter != null) {
					filter.and("template.number", QCP.in, json.toArray());
				} else {
					filter = new QFilter("template.number", QCP.in, json.toArray());
				}
			}
		}
			// The list's filter is changed only if a condition was built.
			BillList billList = (BillList)getView().getControl("billlistap");
			if(filter != null) {
				billList.setFilter(filter);
			}
	}

	public boolean isExitModel(){
		// When a model id is already cached, the method returns true without any query.
		String modelid=getPageCache().get("KEY_MODEL_ID");
		if(StringUtils.isEmpty(modelid)){
			// Matches models with reporttype 1; in RPT mode it also or-joins the RPT index and
			// type 5.
			QFilter filter= new QFilter("reporttype", QCP.equals, "1");
			if(isRPT()){
				filter.or(new QFilter("reportType", QCP.equals, ApplicationTypeEnum.RPT.getOIndex())).or(new QFilter("reportType", QCP.equals, "5"));
			}
			if (!QueryServiceHelper.exists("bcm_model",new QFilter[]{filter})) {
				getView().showTipNotification(MessageConstant.getMODEL_NOTEXISTS());
				return false;
			}
		}
		return true;
	}
	
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		// This compares references, so the early return only happens when the old and new values
		// are the same object or both null.
		if (e.getChangeSet()[0].getNewValue() == e.getChangeSet()[0].getOldValue()) {
			return;
		}
		String key = e.getProperty().getName();
		if ("model".equals(key)) {
			// The dimension fields are handled for the new model first, so the reload uses the
			// updated selections.
			propertyChangedModelUse(new ArrayList<>(dimKeys));
			refreshBillList();
		} else if (DataCollectLogPlugin.dimKeys.contains(key)) {
			DynamicObject newValue = (DynamicObject) e.getChangeSet()[0].getNewValue();
			Boolean isSureReturn = propertyChangedDimUse(key, newValue, false, false);
			// When the dimension handler returns false the list is not reloaded.
			if (!isSureReturn) {
				return;
			}
			refreshBillList();
		}
	}
	 
	
	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String key = evt.getItemKey();
		switch (key) {
			case "refresh":
				refreshBillList();
				break;
			case "clear":
				// Clear and delete reload the list afterwards; deleteLog also reloads it itself,
				// so a delete reloads the list twice.
				clearLog();
				refreshBillList();
				break;
			case "delete":
				deleteLog();
				refreshBillList();
				break;
			case "bar_register":
				// Re-reads the external formula registrations and config, then adds the
				// batch-capable formula numbers to CollectCalculateHelp's shared static set.
				FormulaRegister.reExternalFormulaResister();
				FormulaConfig.getInstance().redoReadConfig();
				FormulaRegister.changeInnerRegisterFormulas(ConfigServiceHelper.getGlobalBoolParam("isTPEnableExcelFormula"));
				Set<String> canBatchFormulaNums = DataCollectUtil.getCanBatchFormulaNums();
				CollectCalculateHelp.batchSupportFormulas.addAll(canBatchFormulaNums);

				this.getView().showSuccessNotification(ResManager.loadKDString("公式注册完成。",
						"DataCollectedNewPlugin_32", "fi-bcm-formplugin"));
			// This case has no break, so control falls into default, which only breaks.
			default:
				break;
		}
	}
	private void deleteLog() {
		List<Long> selectRowsId = new ArrayList<Long>();

		BillList billlistap = (BillList) getView().getControl("billlistap");
		ListSelectedRowCollection cos = billlistap.getSelectedRows();
		for (ListSelectedRow listSelectedRow : cos) {
			// Each selected row's primary key is read through toString and parsed as a Long.
			selectRowsId.add(Long.valueOf(listSelectedRow.getPrimaryKeyValue().toString()));
		}
		// With no rows selected, nothing is deleted, logged or shown.
		if (null != selectRowsId && selectRowsId.size() > 0) {
			QFilter qFilter = new QFilter("id", QCP.in, selectRowsId);
			DeleteServiceHelper.delete("bcm_datacollectlog", new QFilter[] { qFilter });
			refreshBillList();
			getView().showSuccessNotification(ResManager.loadKDString("删除成功", "DataCollectLogPlugin_1", "fi-bcm-formplugin"));
			writeLog(ResManager.loadKDString("删除", "DataCollectLogPlugin_2", "fi-bcm-formplugin"), ResManager.loadKDString("删除成功", "DataCollectLogPlugin_1", "fi-bcm-formplugin"));
		}
	}

	private void clearLog() {
		// Deletes every log row of the current model that also matches the permission filter; the
		// rows shown by the current dimension selections play no part.
		QFilter modelQFilter=new QFilter("model", QCP.equals,getModelId());
		// 增加权限初筛
		DeleteServiceHelper.delete("bcm_datacollectlog", new QFilter[]{modelQFilter,PermClassEntityHelper.getNoPermMemberFilter(this.getModelId())});
		writeLog(ResManager.loadKDString("清空", "DataCollectLogPlugin_3", "fi-bcm-formplugin"), ResManager.loadKDString("清空成功", "DataCollectLogPlugin_4", "fi-bcm-formplugin"));
	}



	private void refreshBillList() {
		BillList billList = (BillList)getView().getControl("billlistap");
		billList.clearSelection();
		// Newest collection time first.
		billList.setOrderBy("collecttime desc");
		billList.refresh();
	}
	
	@Override
	public void setFilter(SetFilterEvent e) {
		super.setFilter(e);
		// Works on a copy so the dimension filter can be appended without changing the event's
		// list.
		List<QFilter> filterList = new ArrayList<>(e.getQFilters());
		QFilter dimFilter = getDimsQilter();
		filterList.add(dimFilter);
		// Walks backwards so that removing an element does not skip the next one.
		for (int i = filterList.size()-1; i >-1; i--) {
			QFilter filter = filterList.get(i);
			String property = filter.getProperty();
			if("execstatus".equals(property)) {
				filterList.remove(filter);
				// The execstatus filter is removed from both lists and replaced by a collect-time
				// condition.
				e.getQFilters().remove(filter);
				
				Object value = filter.getValue();
				
				QFilter execstatusfilter;
				if(value.getClass().equals(String.class)) {
					execstatusfilter = getExecststusFilter(String.valueOf(value),dimFilter);
				}else {
					// A multi-valued status arrives as an ArrayList, and only its first element is
					// used.
					execstatusfilter = getExecststusFilter(String.valueOf(((ArrayList<?>)value).get(0)),dimFilter);
				}
				if(execstatusfilter!=null)filterList.add(execstatusfilter);
			}
		}
		String modelId = getPageCache().get("KEY_MODEL_ID");
		if(StringUtils.isEmpty(modelId)){
			// Without a cached model id the list cannot load and the user is asked to pick a
			// model.
			throw new KDBizException(ResManager.loadKDString("请先选择体系。", "DataCollectLogPlugin_5", "fi-bcm-formplugin"));
		}
		QFilter orgMeberFilter = PermClassEntityHelper.getNoPermMemberFilter(Long.parseLong(modelId));
		if(orgMeberFilter != null) {
			filterList.add(orgMeberFilter);
		}
		QFBuilder qfBuilder = new QFBuilder();
		for(QFilter tem : filterList) {
			// The first filter starts the builder and each later one is and-ed to it.
			if(qfBuilder.size() == 0) {
				qfBuilder.add(tem);
			}else {
				qfBuilder.and(tem);
			}
		}
		// A condition for model equal to 0 is joined with or after all the and-ed conditions.
		qfBuilder.or("model", QCP.equals, 0L);
		e.setCustomQFilters(qfBuilder.toList());
	}
	
	@Override
	public String getPermEntity(String entityId){
		return "bcm_datacollection";
	}
	
	@Override
	public String getPermOpKey(String opKey) {
		// Clear and delete are both checked against the bar_clear permission.
		if(opKey.equals("clear")||opKey.equals("delete")) opKey="bar_clear";
		return opKey;
	}
	

	/**
	 * 维度参数
	 * 
	 * @return QFilter
	 */
	private QFilter getDimsQilter() {
		// The always-true 1 = 1 gives a base that the other conditions can be and-ed onto.
		QFilter filter = new QFilter("1", QCP.equals, 1);
		String modelId = UserSelectUtil.getF7SelectId(getView(), "model");
		String scenarioId = UserSelectUtil.getF7SelectId(getView(), "scenario");
		String yearId = UserSelectUtil.getF7SelectId(getView(), "year");
		String periodId = UserSelectUtil.getF7SelectId(getView(), "period");
		if (StringUtils.isEmpty(modelId) || StringUtils.isEmpty(scenarioId) || StringUtils.isEmpty(yearId)
				|| StringUtils.isEmpty(periodId)) {
			// If any of the four selections is empty, 1 = 0 is added so the list shows nothing.
			filter.and(new QFilter("1", QCP.equals, 0));
		} else {
			filter.and(new QFilter("model", QCP.equals, LongUtil.toLong(modelId)));
			filter.and(new QFilter("scenario", QCP.equals, LongUtil.toLong(scenarioId)));
			// The year selection is matched against the fy column.
			filter.and(new QFilter("fy", QCP.equals, LongUtil.toLong(yearId)));
			filter.and(new QFilter("period", QCP.equals, LongUtil.toLong(periodId)));
		}
		return filter;
	}
	
	/**
	 * 按最近一次收集时间过滤收集日志
	 * 
	 * @param value
	 * @param dimFilter
	 * @return QFilter
	 */
	private QFilter getExecststusFilter(String value, QFilter dimFilter) {
		QFilter filter=null;
		switch(value) {
		case "last":
			// Fetches only the newest log row within the dimension filter; if it was collected at
			// 10:05, the result keeps every log whose collecttime is exactly 10:05.
			DynamicObjectCollection collectlog = QueryServiceHelper.query("bcm_datacollectlog", "id,collecttime", new QFilter[] {dimFilter}, "collecttime desc",1);
			if(collectlog!=null&&collectlog.size()>0) {
				filter = new QFilter("collecttime", QCP.equals, collectlog.get(0).get("collecttime"));
			}else {
				// With no matching log, null is returned and setFilter adds no status condition.
				return null;
			}
			break;
		}
		
		// Any value other than "last" also returns null, so that status choice adds no condition.
		return filter;
		
	}
	
	@Override
	public void listRowDoubleClick(ListRowClickEvent evt) {
		// Cancels the double-click, so double-clicking a row does nothing.
		evt.setCancel(true);
	}

}
