package kd.fi.bcm.formplugin.report;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import kd.bos.bill.OperationStatus;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.dimension.util.ModelUtil;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.util.dynamicobject.DynamicObjectCollectionUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;
import kd.fi.bcm.common.enums.ReportStatusEnum;
import kd.fi.bcm.common.enums.chkcheck.CheckResultenum;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.common.IRefreshList;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;

public class ReportListPlugin extends AbstractBaseListPlugin implements TabSelectListener, TreeNodeClickListener, IRefreshList,MainPage {
	private boolean withoutOrgTree = false;
	/*
	 * 批量操作，跳转文件界面
	 */
	public void showMultiBatchExportView(String key) {
		try{
			DynamicObject cslSchemeDy = (DynamicObject) getModel().getValue("cslscheme");
			DynamicObject sceneDy = (DynamicObject) getModel().getValue("scenario");
			DynamicObject yearDy = (DynamicObject) getModel().getValue("year");
			DynamicObject periodDy = (DynamicObject) getModel().getValue("period");
			DynamicObject cyDy = (DynamicObject) getModel().getValue("currency");

			// Scenario is the only required dimension. The others are sent as 0 when empty.
			if(sceneDy == null){
				throw new KDBizException(ResManager.loadKDString("请选择情景", "ReportListPlugin_20", "fi-bcm-formplugin", new Object[0]));
			}

			FormShowParameter fm = new FormShowParameter();
			fm.setParentFormId(getView().getFormShowParameter().getFormId());

			if("btn_batchprint".equals(key)){
				fm.setFormId("bcm_reportlistmultiprint");
			}else{
				fm.setFormId("bcm_reportlistmultiexport");
			}
			// 模型id
			fm.setCustomParam("KEY_MODEL_ID", getModelId());
			// 方案：为空传0
			fm.setCustomParam("cslscheme", (cslSchemeDy==null?0L:cslSchemeDy.getLong("id")));
			// 下面维度为空传0
			fm.setCustomParam("scenario", (sceneDy==null?0L:sceneDy.getLong("id")));
			fm.setCustomParam("year", (yearDy==null?0L:yearDy.getLong("id")));
			fm.setCustomParam("period", (periodDy==null?0L:periodDy.getLong("id")));
			fm.setCustomParam("currency", (cyDy==null?0L:cyDy.getLong("id")));

			/*
			 *	如果模板选了,不看树上选的,直接传模板;
			 * 	如果模板没选,就传树上选的;
			 * 	最后如果都没选,传0
			 */
			DynamicObject orgDy = getSelectedEntity();
			DynamicObject[] temps = getSelectTemplates(false);
			// With no template rows returned, the template tree node decides: its id, or 0 when
			// nothing is chosen in the tree.
			if(temps == null){
				String tempId = (String) this.getPageCache().get("templateselectedNodeId");
				// "root" is the tree's root node, not a template id. Long.valueOf would throw on
				// it, and the outer catch would only log that, so the user is warned here instead.
				if(tempId != null && tempId.equals("root")){
					getView().showTipNotification(ResManager.loadKDString("当前不可选择root根节点。","ReportListPlugin_84", "fi-bcm-formplugin", new Object[0]));
					return;
				}
				fm.setCustomParam("selecttemplate", StringUtils.isEmpty(tempId) ? new Long[]{0L} : new Long[]{Long.valueOf(tempId)});
			}else{
				Object[] pks = (Object[])ObjectSerialUtil.deSerializedBytes(this.getPageCache().get("PKS"));

				List<DynamicObject> sortTemps = new ArrayList<>(temps.length);
				// Templates are keyed by id. If two share an id, the first one is kept, so toMap
				// never throws on duplicates.
				Map<Long, DynamicObject> dyMaps = Arrays.stream(temps)
						.collect(Collectors.toMap(k -> k.getLong("id"), v -> v, (o1,o2) -> o1));
				// The loop rebuilds the selection in the order of the cached PKS, not the order
				// getSelectTemplates returned, so the templates reach the export form in the same
				// order as the list.
				for (int i = 0; i < pks.length; i++) {
					sortTemps.add(dyMaps.get(pks[i]));
				}

				List<Long> ids = DynamicObjectCollectionUtil.getLongFieldList(sortTemps,"template.id");
				// 这里可能会 传 0 ？因为排除后为空
				fm.setCustomParam("selecttemplate", (ids == null || ids.isEmpty()) ? new Long[] { 0L }
						: ids.toArray());
			}

			// 报表列表导出报表，根据选中会计主体的组织范围过滤报表
			//单选组织有明细，弹框要求选择具体主体
			if (orgDy != null && orgDy.getString("number").equals("Entity")) {
				throw new KDBizException(ResManager.loadKDString("请选择具体组织", "ReportListPlugin_21", "fi-bcm-formplugin", new Object[0]));
			}

			// Org precedence: the entity ids of the selected templates, then the org tree node,
			// then the org tab's id. The tab's id is used only when the tab still shows the
			// default name "组织"; otherwise 0 is passed.
			Long[] ids = DynamicObjectCollectionUtil.getFieldPKArray(temps, "entity.id");
			long orgId = getTabInfo("orgTabInfo").id;
			String orgName = getTabInfo("orgTabInfo").name;

			fm.setCustomParam("org",
					ids == null || ids.length == 0 ? (orgDy == null ? ("组织".equals(orgName) ? new Long[] { 0L } : new Long[] { orgId }) : new Long[] { orgDy.getLong("id") }) : ids);
			fm.setStatus(OperationStatus.EDIT);
			fm.setCustomParam("KEY_MODEL_NUMBER", getModelNum());
			fm.setParentPageId(getView().getPageId());
			fm.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			getView().showForm(fm);
		} catch (KDBizException e) {
			throw e;
		} catch (Exception e) {
			log.error(e);
		}
	}
	

	/*
	 * 初始化文件序时簿的常用维度
	 */
	private void refreshCommonDim(){
		initCslschemeValue(String.valueOf(getModelId()),false);
		if(getModel().getValue("cslscheme") == null ){
			getView().showTipNotification(ResManager.loadKDString("请先选择组织视图。", "GuideBasePlugin_0", "fi-bcm-formplugin", new Object[0]));
		}
	}



	/**
	 * 勾稽检查，并按检查结果逐条写日志
	 */
	private void actionCheckUp(){
		// The map is keyed "orgId|templateId"-style as "p1|p2", and each value holds [orgName,
		// number, name]. Every key ends up with exactly one log line.
		Map<Pair<Long, Long>, CheckResultenum> result = null ;

		Map<String, List<String> > map = getChklogMessageMap();

		// Year and period are read before the check so that the failure path below can still name
		// them in its log.
		String yearNum = ((DynamicObject)getModel().getValue("year")).getString("number");
		String periodNum = ((DynamicObject)getModel().getValue("period")).getString("number");

		try {
			result = checkUpChk(true, false);
		} catch (Exception e) {
			//检查异常时，全部记为勾稽检查失败
			map.forEach((k,v)-> {
				String orgName = v.get(0);
				String number = v.get(1);
				String name = v.get(2);
				writeSuccessLog(ResManager.loadKDString("勾稽检查" , "ReportListPlugin_26", "fi-bcm-formplugin", new Object[0]),
						String.format(ResManager.loadKDString("%1$s %2$s %3$s %4$s %5$s,勾稽检查失败"
								, "ReportListPlugin_159", "fi-bcm-formplugin", new Object[0]),yearNum,periodNum,orgName,number,name));
			});

			throw new KDBizException(e.getMessage());
		}

		if (result != null) {
			getView().showSuccessNotification(ResManager.loadKDString("勾稽检查完成。", "ReportListPlugin_25", "fi-bcm-formplugin", new Object[0]));
			//有计算结果
			try {
				result.forEach((k, v) -> {
					if(v.getIndex() == CheckResultenum.FAIL.getIndex() || v.getIndex() == CheckResultenum.SUCCESS.getIndex() || v.getIndex() == CheckResultenum.NOFORMULA.getIndex()) {
						List<String> msgList = map.get(k.p1 + "|" + k.p2);
						if(msgList != null) {
							String orgName = msgList.get(0);
							String number = msgList.get(1);
							String name = msgList.get(2);

							if(v.getIndex() == CheckResultenum.FAIL.getIndex()) {
								writeFailLog(ResManager.loadKDString("勾稽检查" , "ReportListPlugin_26", "fi-bcm-formplugin", new Object[0]),
										String.format(ResManager.loadKDString("%1$s %2$s %3$s %4$s %5$s,勾稽检查失败"
												, "ReportListPlugin_159", "fi-bcm-formplugin", new Object[0]),yearNum,periodNum,orgName,number,name));

							}
							if(v.getIndex() == CheckResultenum.SUCCESS.getIndex() || v.getIndex() == CheckResultenum.NOFORMULA.getIndex()) {
								writeSuccessLog(ResManager.loadKDString("勾稽检查" , "ReportListPlugin_26", "fi-bcm-formplugin", new Object[0]),
										String.format(ResManager.loadKDString("%1$s %2$s %3$s %4$s %5$s,勾稽检查成功"
												, "ReportListPlugin_160", "fi-bcm-formplugin", new Object[0]),yearNum,periodNum,orgName,number,name));
							}
							// Logged entries are removed so that the trailing loop only reports
							// keys that received no usable result. That loop iterates result, not
							// map, so the removal is allowed here.
							map.remove(k.p1 + "|" + k.p2);
						}
					}
				});
			}catch (Exception e){

			}
		}

		//剩余的写日志
		map.forEach((k,v)-> {
			String orgName = v.get(0);
			String number = v.get(1);
			String name = v.get(2);
			writeSuccessLog(ResManager.loadKDString("勾稽检查" , "ReportListPlugin_26", "fi-bcm-formplugin", new Object[0]),
					String.format(ResManager.loadKDString("%1$s %2$s %3$s %4$s %5$s,勾稽检查失败"
							, "ReportListPlugin_159", "fi-bcm-formplugin", new Object[0]),yearNum,periodNum,orgName,number,name));
		});

		refreshBillList(getF7id(null));
	}


	/**
	 * Success and fail both go through writeLog, so the outcome shows only in the message text.
	 */
	@Override
	public void writeSuccessLog(String opName, String objNumber) {
		writeLog(opName, objNumber);
	}

	@Override
	public void writeFailLog(String opName, String objNumber) {
		writeLog(opName, objNumber);
	}



	//校验至少选中一条数据，才能显示后面对话框
	private boolean checkSelected() {
		// Shows a tip and returns false when no list row is selected, so callers can stop early.
		BillList list = getControl("billlistap");
		
		if(list.getSelectedRows().isEmpty()) {
			getView().showTipNotification(
					ResManager.loadKDString("请先选择操作数据行。", "ReportListPlugin_29", "fi-bcm-formplugin", new Object[0]));
			return false ;
		}
		return true;
	}
	
	private Object[] getSelectedPks() {
		BillList list = getControl("billlistap");
		return list.getSelectedRows().getPrimaryKeyValues();
		
	}

	/**
	 * Without the org tree, the entity field is used. Otherwise the cached tree node id is loaded
	 * once per thread under the key "org"+id. Null means no node is chosen.
	 */
	private DynamicObject getSelectedEntity(){
		if(withoutOrgTree){
			DynamicObject org = (DynamicObject) getModel().getValue("entity");
			return org ;
		}else{
			String orgId = (String) this.getPageCache().get("entityselectedNodeId");
			if(kd.bos.util.StringUtils.isEmpty(orgId)) {
				return null ;
			}
			return (DynamicObject) ThreadCache.get("org"+orgId, ()->BusinessDataServiceHelper.loadSingleFromCache(kd.bos.util.StringUtils.isNotEmpty(orgId) ? Long.parseLong(orgId) :0L,"bcm_entitymembertree"));
		}
	}

	private void actionCopyHis() {
		DynamicObject model = (DynamicObject) getModel().getValue("model");
		DynamicObject year = (DynamicObject) getModel().getValue("year");
		// The first fiscal year has no prior year to copy from, so it is rejected before the
		// selection is checked.
		if (ModelUtil.isFirstYear(model.getLong("id"), year.getLong("id"))) {
			getView().showTipNotification(ResManager.loadKDString("所选财年为当前体系的第一个财年，请选择其他财年后重试。",
					"ReportListPlugin_34", "fi-bcm-formplugin", new Object[0]));
			return;
		}
		if (!checkSelected()) return;
		Map<String,Object> value = new HashMap<>();
		FormShowParameter param = new FormShowParameter();
		param.getOpenStyle().setShowType(ShowType.Modal);
		param.setCaption(ResManager.loadKDString("操作确认", "ReportListPlugin_33", "fi-bcm-formplugin", new Object[0]));
		param.setFormId("bcm_confirm_copyhis");
		param.setCustomParams(value);
		// The confirmation's answer is handled in the close callback under "bcm_confirm_copyhis".
		param.setCloseCallBack(new CloseCallBack(this,"bcm_confirm_copyhis"));
		getView().showForm(param);
	}


	/*
	 * 调整期初数
	 */
	private void actionYbCarried(){

		if (!checkSelected()) return;

		DynamicObject model = (DynamicObject) getModel().getValue("model");
		QFilter modelqfilter = new QFilter("model", "=", model.getLong("id"));
		//当前期间所在财年
		DynamicObject year = (DynamicObject) getModel().getValue("year");
		if (ModelUtil.isFirstYear(model.getLong("id"), year.getLong("id"))) {
			getView().showTipNotification(ResManager.loadKDString("所选财年为当前体系的第一个财年，请选择其他财年后重试。",
					"ReportListPlugin_34", "fi-bcm-formplugin", new Object[0]));
			return;
		}

		// The previous fiscal year is the member of this model with the highest dseq below the
		// current year whose number starts with "FY".
		DynamicObject yearobj = QueryServiceHelper.queryOne("bcm_fymembertree","dseq",new QFilter[] {new QFilter("id", "=", year.getLong("id"))});

		QFilter seqqfilter = new QFilter("dseq", "<", yearobj.get("dseq"));

		QFilter numberqf = new QFilter("number", "like", "FY%");

		DynamicObjectCollection lastyearobj = QueryServiceHelper.query("bcm_fymembertree","id",new QFilter[] {seqqfilter,modelqfilter,numberqf},"dseq desc",1);
		//当前组织
		String orgid = getPageCache().get("entityselectedNodeId");
		//当前情景
		DynamicObject scenario = (DynamicObject) getModel().getValue("scenario");
		//当前期间
		DynamicObject period = (DynamicObject) getModel().getValue("period");
		//当前币别
		DynamicObject currency = (DynamicObject) getModel().getValue("currency");
		//展示打开
		FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.setFormId("bcm_carryconfirm");
		formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		//自定义参数, 模型, 情景, 财年, 期间, 币别, 组织
		formShowParameter.setCustomParam("KEY_MODEL_ID", model.getLong("id"));
		formShowParameter.setCustomParam("bcm_scenemembertree", scenario.getLong("id"));
		formShowParameter.setCustomParam("bcm_fymembertree", year.getLong("id"));
		formShowParameter.setCustomParam("bcm_periodmembertree", period.getLong("id"));
		formShowParameter.setCustomParam("bcm_currencymembertree", currency.getLong("id"));
		formShowParameter.setCustomParam("orgid", orgid);
		// The first-year check above is what is relied on for this query to return a row.
		formShowParameter.setCustomParam("lastyearid",lastyearobj.get(0).getLong("id"));
		formShowParameter.setCustomParam("carryids",getSelectedPks());
		HashMap<String, ArrayList<Object>> logMap = getlogMessageMap();
		formShowParameter.setCustomParam("logMap",logMap);
		getView().showForm(formShowParameter);
	}

	// 状态重置,更新模板
	private void actionDelete(){
		if (!checkSelected()) return;

		// 启用数据锁时，已上报的报表不允许状态重置
		boolean isDataLockOpen = OlapServiceHelper.checkMeasure(getModelNum()
				, FacTabFieldDefEnum.FIELD_LOCK.getField());
		
		// Committed reports block a reset only when the model has the data-lock measure. Without
		// it, any selected report may be reset.
		if(isDataLockOpen) {
			BillList list = this.getControl("billlistap");
	        QFilter filter = new QFilter("id", "in", list.getSelectedRows().getPrimaryKeyValues());
	        filter.and("reportstatus","=", ReportStatusEnum.COMMIT.status());
	        if(QueryServiceHelper.exists("bcm_reportlistentity",filter.toArray())) {
	        	getView().showTipNotification(ResManager.loadKDString("已上报的报表不允许执行状态重置。", "ReportListPlugin_164", "fi-bcm-formplugin", new Object[0]));
	        	return ;
	        }
		}

		// The reset itself runs in the confirm callback keyed "btn_delete".
		getView().showConfirm(
				ResManager.loadKDString("确定对已选报表状态重置（按模板设置更新报表）？\r\n有维度报表：编制中的"
						+ "报表会被重置为未编制状态；编制完成和已上报的报表将会更新表样设置，但不会更新报表状态；会保留所有重置报表的数据。\r\n无维度报表："
						+ "编制中的报表会被重置为未编制状态，不会保留表样数据；编制完成和已上报的报表不允许状态重置。", "ReportListPlugin_35", "fi-bcm-formplugin", new Object[0]),
				MessageBoxOptions.OKCancel,new ConfirmCallBackListener("btn_delete"));
	
	}
	

}
