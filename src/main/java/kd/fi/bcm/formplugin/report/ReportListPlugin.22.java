package kd.fi.bcm.formplugin.report;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.list.BillList;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.allinone.model.McStatus;
import kd.fi.bcm.business.convert.util.ConvertUtil;
import kd.fi.bcm.business.dimension.helper.OrgCurrencyServiceHelper;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.model.FilterOrgStructParam;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.tree.TreeModel;
import kd.fi.bcm.business.tree.report.TemplateTreeNode;
import kd.fi.bcm.common.enums.PermEnum;
import kd.fi.bcm.common.enums.ReportStatusEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.common.IRefreshList;
import kd.fi.bcm.formplugin.dimension.util.DimensionUtil;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;

public class ReportListPlugin extends AbstractBaseListPlugin implements TabSelectListener, TreeNodeClickListener, IRefreshList, MainPage {
	
	/**
	 * 获取选中的行，业务编码、名称
	 */
	public DynamicObject[] getSelectTemplates(boolean isCanNoSelect){
		// The keys come from the last row click (see listRowClick), not from the list's live
		// selection, so actions here act on what was last clicked.
		if(getPageCache().get("PKS") != null){
			// The cached value is the byte-serialized array of primary keys. An empty array counts
			// as no selection.
			Object pks[] = (Object[])ObjectSerialUtil.deSerializedBytes(getPageCache().get("PKS"));
			if (pks != null && pks.length != 0){
				QFilter filter = new QFilter("id","in",pks);
				
				BillList billList = (BillList)this.getView().getControl("billlistap");
				DynamicObject[] dynamicObjects = QueryServiceHelper.query(billList.getEntityType().getName(),getSelector(),new QFilter[] {filter},getListEntryOrderBy()).toArray(new DynamicObject[0]);
				List<DynamicObject> objectList = ctTransformReport(dynamicObjects);
				// An empty result means no cycle-table expansion applies, so the rows exactly as
				// selected are returned.
				if(objectList == null || objectList.isEmpty()){
					return dynamicObjects;
				}else{
					List<Long> pkList = new ArrayList<>(objectList.size());
					objectList.forEach(dyo->pkList.add(dyo.getLong("id")));
					// This re-queries with the same selector and ordering so the expanded report
					// rows have the same fields and order as directly selected rows.
					return QueryServiceHelper.query(billList.getEntityType().getName(),getSelector(),new QFilter("id","in", pkList).toArray(),getListEntryOrderBy()).toArray(new DynamicObject[0]);
				}
			}
		}
		// The tip is shown only when the flag is true; with no selection the method returns null
		// in both cases.
		if (isCanNoSelect) {
			getView().showTipNotification(ResManager.loadKDString("请先选择操作数据行。", "ReportListPlugin_29", "fi-bcm-formplugin", new Object[0]));
		}
		return null;
	}
	
	private List<DynamicObject> ctTransformReport(DynamicObject[] dynamicObjects){
		List<DynamicObject> dynamicObjectList = new ArrayList<>(10);
		if(dynamicObjects == null || dynamicObjects.length == 0){
			return dynamicObjectList;
		}
		
		// Expansion only happens in the cycle-table view with cycle-table status shown; otherwise
		// the empty list tells the caller to keep the original rows.
		if(isCycleTablesView() && isShowCTStatus()){
			Set<Long> selectTemplateIdSet = new HashSet<>(dynamicObjects.length);
			Set<Long> orgrange = new HashSet<>(dynamicObjects.length);
			// Org ids and template ids are gathered across all selected rows into sets, so
			// duplicates collapse before the reports are built.
			for(DynamicObject dynamicObject:dynamicObjects){
				orgrange.add(dynamicObject.getLong("entity.id"));
				selectTemplateIdSet.addAll(getSelectTemplateIdSet(dynamicObject.getString("cycletable.id")));
			}
			List<DynamicObject> reportList = createReportList(getF7id(null), selectTemplateIdSet, orgrange);
			// No reports for a non-empty selection means the list is out of date, so the user is
			// asked to refresh.
			if(reportList == null || reportList.isEmpty()){
				throw new KDBizException(ResManager.loadKDString("列表数据发生变更，请刷新界面后重试。", "ReportListPlugin_125", "fi-bcm-formplugin", new Object[0]));
			}
			dynamicObjectList = this.updateReportList(reportList,false);
		}else{
			return dynamicObjectList;
		}
		return dynamicObjectList;
	}
	
	private String getSelector(){

		String selectFiled = "id,template.id,template.number,template.name,report.id,report.template.number,model.number,"
								+"model.id,reportstatus,model.reporttype,"
								+ "entity.id,entity.name,entity.number,entity.isleaf,entity.copyfrom,"
								+ "template.isfintemplate,template.isoldtemplate,"
								+ "scene.id,fyear.id,period.id,currency.id,currency.number,checkresult"
								+ ",cycletable,cycletable.id,cycletable.number,cycletable.name,cycletablerpt.id";
		return selectFiled;
	}
	
	@Override
	public void billListHyperLinkClick(HyperLinkClickArgs args) {
		super.billListHyperLinkClick(args);
		
		// Description links are handled and cancelled before the data source check, so the
		// description opens even when the OLAP connection fails.
		if("description".equals(args.getFieldName())){
			ShowDescription();
			args.setCancel(true);
			return;
		}
		//检测连接是否成功
		if(!OlapServiceHelper.checkConnection(getModelNum())){
			throw new KDBizException(ResManager.loadKDString("数据源连接失败，请检查体系数据源配置。", "ReportListPlugin_124", "fi-bcm-formplugin", new Object[0]));
		}	
		// A null map means the model, scenario, year or period could not be resolved, so nothing
		// is opened.
		HashMap<String, Long> F7idMap = getF7id(null);
		
		if(F7idMap == null){
			args.setCancel(true);
			return;
		}

			
				openMultTabReportProcessPage(getSelectTemplates(true));
				args.setCancel(true);
			
				BillList billlistap = (BillList) this.getView().getControl("billlistap");
				billlistap.clearSelection();
				HashMap<String, ArrayList<Object>> map = getlogMessageMap();
				Iterator<Map.Entry<String, ArrayList<Object>>> iterator = map.entrySet().iterator();
				// Year and period are cast straight from the model, so both must be selected here.
				String yearNum = ((DynamicObject) this.getModel().getValue("year"))
						.getString("number");
				String periodNum = ((DynamicObject) this.getModel().getValue("period"))
						.getString("number");
				while(iterator.hasNext()){
					Map.Entry<String, ArrayList<Object>> next = iterator.next();
					ArrayList<Object> value = next.getValue();
					String orgName = (String) value.get(0);
					String number = (String) value.get(1);
					String name = (String) value.get(2);
					// Entries without an org name are skipped, so only rows with a resolved org
					// are logged.
					if(orgName == null){
						continue;
					}
					writeSuccessLog(ResManager.loadKDString("查看", "ReportListPlugin_75", "fi-bcm-formplugin", new Object[0]), 
							String.format(ResManager.loadKDString("%1$s %2$s %3$s %4$s %5$s,查看成功", "ReportListPlugin_76", "fi-bcm-formplugin", new Object[0]), yearNum, periodNum,
									orgName,number,name));
				}

	}

	/**
	 * 查看体系说明
	 */
	private void ShowDescription(){
		FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.setFormId("bcm_showdescription");
		formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		formShowParameter.setCustomParam("KEY_MODEL_ID", getModelId());
		BillList billList = (BillList)this.getView().getControl("billlistap");
		ListSelectedRow currentSelectedRowInfo = billList.getCurrentSelectedRowInfo();
		// The description is tied to the row under the cursor, which must exist in the entity for
		// reportRecord[0] below.
		formShowParameter.setCustomParam("reportRecordId", currentSelectedRowInfo.getPrimaryKeyValue());
		String entityId = this.getView().getEntityId();
		formShowParameter.setCustomParam("entityId", entityId);

		//货币
		DynamicObject currency = (DynamicObject) this.getModel().getValue("currency");
		formShowParameter.setCustomParam("currency", SerializationUtils.serializeToBase64(currency));
		DynamicObject[] reportRecord = BusinessDataServiceHelper.load(new Object[] {currentSelectedRowInfo.getPrimaryKeyValue()}, billList.getEntityType());
		//是否提交
		boolean reportstatus = reportRecord[0].getString("reportstatus").equals(ReportStatusEnum.COMMIT.status());
		boolean isSubmit = checkMCStatus();
		formShowParameter.setCustomParam("isCommit", reportstatus || isSubmit);
		this.getView().showForm(formShowParameter);
	}
	
	/**
	 * 获取日志信息
	 * @return
	 */
	private HashMap<String, ArrayList<Object>> getlogMessageMap(){
		//获取当前页面选择的数据行IDS
		ArrayList<Object> selectIdList = new ArrayList<Object>();
		BillList billlistap = (BillList)this.getView().getControl("billlistap");
		ListSelectedRowCollection cos = billlistap.getSelectedRows();
		for (ListSelectedRow listSelectedRow : cos) {
			selectIdList.add(listSelectedRow.getPrimaryKeyValue());
		}	
		DynamicObject[] load = BusinessDataServiceHelper.load(selectIdList.toArray(),billlistap.getEntityType());
		HashMap<String, ArrayList<Object>> map = new HashMap<String, ArrayList<Object>>();
		for (DynamicObject dynamicObject : load) {
			// List layout: org name, report id, then number and name, plus a "cycletable" marker
			// for cycle-table rows.
			ArrayList<Object> list = new ArrayList<Object>();
			String orgName = dynamicObject.getString("entity.name");
			String orgNum = dynamicObject.getString("entity.number");
			list.add(orgName);
			list.add(dynamicObject.getString("report.id"));
			// In the cycle-table view a zero template id marks a cycle-table row. Any other row is
			// keyed by template, e.g. template 101 and org A01 give "101_A01".
			if(!this.isCycleTablesView() || dynamicObject.getLong("template.id") != 0){
				list.add(dynamicObject.getString("template.number"));
				list.add(dynamicObject.getString("template.name"));
				// Keys repeat for the same template and org, so the HashMap keeps one log entry
				// per pair.
				map.put(dynamicObject.getString("template.id")+"_"+orgNum, list);
			}else{
				list.add(dynamicObject.getString("cycletable.number"));
				list.add(dynamicObject.getString("cycletable.name"));
				list.add("cycletable");
				map.put(dynamicObject.getString("cycletable.id")+"_"+orgNum, list);
				Set<Long> templateIdSet = this.getSelectTemplateIdSet(dynamicObject.getString("cycletable.id"));
				if(templateIdSet == null || templateIdSet.isEmpty()){
					continue;
				}
				// Without the cached cycle-table tree, only the cycle table itself is logged, not
				// its templates.
				TreeModel<?> treeModel = TreeModel.toTreeModel(this.getPageCache(),"cache_treecycletables");
				if(treeModel != null){
					templateIdSet.forEach(id->{
						ArrayList<Object> objectArrayList = new ArrayList<>(10);
						objectArrayList.add(orgName);
						objectArrayList.add(dynamicObject.getString("report.id"));
						TemplateTreeNode nodeId = (TemplateTreeNode)treeModel.searchByNodeId(Long.toString(id));
						objectArrayList.add(nodeId.getNumber());
						objectArrayList.add(nodeId.getName());
						map.put(nodeId.getId()+"_"+orgNum, objectArrayList);
					});
				}
			}

		}
		return map;
	}
	
	private Map<String,List<String>> getChklogMessageMap(){
        List<Object> selectIdList = new ArrayList<>();
        BillList billlistap = (BillList)this.getView().getControl("billlistap");
        ListSelectedRowCollection cos = billlistap.getSelectedRows();
        //获取当前页面选择的数据行IDS
        for (ListSelectedRow listSelectedRow : cos) {
            selectIdList.add(listSelectedRow.getPrimaryKeyValue());
        }

        String selectFields = "entity.id,entity.name,template.number,template.name,report.id,template.id";
        DynamicObjectCollection load = QueryServiceHelper.query(billlistap.getEntityType().getName(),selectFields, new QFilter[]{new QFilter("id","in",selectIdList)});

        // LinkedHashMap keeps query order. Keys are "entityId|templateId", and a repeated pair
        // keeps the last row.
        Map<String,List<String>> map = new LinkedHashMap<>(load.size());

        for (DynamicObject dynamicObject : load) {
            List<String> list = new ArrayList<>();
            list.add(dynamicObject.getString("entity.name"));
            list.add(dynamicObject.getString("template.number"));
            list.add(dynamicObject.getString("template.name"));
            list.add(dynamicObject.getString("report.id"));
            map.put(dynamicObject.getString("entity.id")+"|"+dynamicObject.getString("template.id"),list);
        }
        return map;
    }

	@Override
	public void listRowDoubleClick(ListRowClickEvent evt) {
		
		openMultTabReportProcessPage(getSelectTemplates(true));
		evt.setCancel(true);	
	}
	
	@Override
	public void listRowClick(ListRowClickEvent evt) {
		super.listRowClick(evt);
		//保存选择的主键
		Object PKS[] = evt.getListSelectedRowCollection().getPrimaryKeyValues();
		this.getPageCache().put("PKS",ObjectSerialUtil.toByteSerialized(PKS));
		BillList billList = (BillList)this.getView().getControl("billlistap");
		Set<Long> ids = ConvertUtil.convertArrayToLong(evt.getListSelectedRowCollection().getPrimaryKeyValues());
		rowClickEvent(billList, ids);
	}

	/**
	 * 行选中后处理
	 * @param billList
	 * @param ids
	 */
	private void rowClickEvent(BillList billList, Set<Long> ids) {
		boolean isContainReadOnlyOrg = false;// 当前选中是否包含只读权限数据
		boolean hasCommit = false;  // 当前选中是否包含表单被提交的数据
		boolean hasPCCommit = false; // 当前选中上级现金流量表被提交的数据
        HashMap<String, Long> F7idMap = getF7id(null);
		if(F7idMap == null){
			return;
		}
		if(!ids.isEmpty()){
			QFilter filter = new QFilter("id","in",ids);
			DynamicObject[] tpls = QueryServiceHelper.query(billList.getEntityType().getName(),"entity.id",new QFilter[] {filter}).toArray(new DynamicObject[0]);
			if(tpls != null && tpls.length > 0){
				for (DynamicObject dy : tpls) {
					// One read-only org is enough to mark the whole selection read-only.
					if (PermEnum.READONLY.getValue() == getOrgMemberPerm(dy.getString("entity.id"))) {
						isContainReadOnlyOrg = true;
						break;
					}
				}
            
				Set<Long> orgIds = new HashSet<>(16);
				for (DynamicObject dy : tpls) {
					orgIds.add(dy.getLong("entity.id"));
				}
				if (F7idMap != null) {
					Map<Long, McStatus> mcStatus = McStatus.batchGetMcStatus(F7idMap.get("modelf7id"),orgIds,F7idMap.get("scenariof7id"),F7idMap.get("yearf7id"),F7idMap.get("periodf7id"));
                	// 任意一个为boolean true，则hasCommited为true
		    		hasCommit = mcStatus.entrySet().stream().anyMatch(statusEntry -> {
						if(statusEntry.getValue().getFlow().isSubmit()) return true;;
						return false;
					}) ;

					hasPCCommit = mcStatus.entrySet().stream().anyMatch(statusEntry -> {
						if(statusEntry.getValue().getPcFlow().isSubmit()) return true;;
						return false;
					}) ;

					DynamicObject currencyF7model = (DynamicObject) this.getModel().getValue("currency");
					String currencyNum = currencyF7model.getString("number");
					Map<Long, DynamicObject> org_curr = DimensionUtil.getCurrencyDynasByModelId((Long) F7idMap.get("modelf7id"),
							orgIds, F7idMap.get("yearf7id"), F7idMap.get("periodf7id"));
					// Only one org's currency is compared. Which org that is follows the set's
					// iteration order, not the selection order.
					String orgCurrencyNum = org_curr.get(orgIds.toArray()[0]).getString("number");

					// 当前货币为DC、EC或组织本位币时，按是否已提交控制按钮
					if ("DC".equals(currencyNum) || "EC".equals(currencyNum) || currencyNum.equals(orgCurrencyNum)) {
						this.getView().setEnable(!hasCommit,
								"baritemap_ok", "baritemap_cancel",
								"baritemap_return", "baritemap_submit",
								"baritemap_checkup", "btn_delete",
								"btn_ybcarried", "btn_copyhis",
								"onekeymerge","btn_report_merge","btn_datacollect");
					}

					// 获取上级的货币
					DynamicObject org = OrgCurrencyServiceHelper.getParentOrgModelAndCurrency(LongUtil.toLong(orgIds.toArray()[0]), F7idMap.get("yearf7id"), F7idMap.get("periodf7id"));
					// The parent currency check applies only at level 3 or deeper. A parent there
					// without a currency stops the click with an error.
					if (org.getInt("level") >= 3) {
						if (org.get("currency.number") == null) {
							throw new KDBizException("not found org currency");
						}
						String parentCurrencyNum = org.getString("currency.number");
						if (parentCurrencyNum.equals(currencyNum)) {
							// When viewing in the parent's currency, the parent-side submit state
							// governs. btn_datacollect is left as set above.
							this.getView().setEnable(!hasPCCommit,
								"baritemap_ok", "baritemap_cancel",
								"baritemap_return", "baritemap_submit",
								"baritemap_checkup", "btn_delete",
								"btn_ybcarried", "btn_copyhis",
								"onekeymerge","btn_report_merge");
						}
					}
				}
			}
		}
		// After a commit the setEnable calls above stand; otherwise read-only alone decides.
		if(!hasCommit){
			this.setBtnEnable(!isContainReadOnlyOrg);
		}
		//按合并架构过滤选中行的组织，过滤后为空则按钮不可操作
		if(!ids.isEmpty()){
			// Only one selected row is checked against the merge structure.
			Optional<Long> orgId = ids.stream().findFirst();
			if (orgId.isPresent()) {
				QFilter filter = new QFilter("id", "=", orgId.get());
		    	DynamicObject tpl = QueryServiceHelper.queryOne(billList.getEntityType().getName(),"entity.id",new QFilter[] {filter});
		    	// If the row no longer exists, the button state set above is kept.
		    	if(tpl == null){
		    		return;
		    	}
		    	if (!hasCommit && !isContainReadOnlyOrg) {
					DynamicObjectCollection orgTree = QueryServiceHelper.query("bcm_entitymembertree", "id,name,number,isleaf,copyfrom,longNumber,bizchangerds.changetype, bizchangerds.bizeffdate, bizchangerds.bizexpdate, namechangerds.namerds,namechangerds.nameeffdate,namechangerds.nameexpdate", new QFBuilder().add("id", "=", tpl.getLong("entity.id")).toArray());
			       	FilterOrgStructParam param = new FilterOrgStructParam(getModelId(), ((DynamicObject)getModel().getValue("scenario")).getLong("id"), ((DynamicObject)getModel().getValue("year")).getString("number"), ((DynamicObject)getModel().getValue("period")).getLong("id"));
			    	EntityVersioningUtil.filterOrgsByMergeStruct(param, orgTree);
		    		// An org filtered out of the merge structure for this scenario, year and
		    		// period disables the buttons.
		    		this.setBtnEnable(orgTree.isEmpty()?false:true);
				}
			}
		}
	}

	@Override
	public void refreshList(){
		refreshBillList(getF7id(null));
	}

	private void checkmodel(){
		checkmodel(true);
	}

	/**
	 * 校验体系、情景、财年、期间及组织是否已选择
	 */
	private void checkmodel(boolean needOrg){
		// Checks run in order model, scenario, year, period, org, and the first one missing
		// throws.
		String modelid = ((String)this.getPageCache().get("KEY_MODEL_ID"));
		if(StringUtils.isEmpty(modelid)){
			throw new KDBizException(ResManager.loadKDString("请先选择体系。", "ReportListPlugin_77", "fi-bcm-formplugin", new Object[0]));
		}
		
		IDataModel dataModel = this.getModel();
		
    	Object scenceDyn = dataModel.getValue("scenario");
    	if (scenceDyn == null) {
    		throw new KDBizException(ResManager.loadKDString("请选择情景。", "ReportListPlugin_78", "fi-bcm-formplugin", new Object[0]));
		}
    	Object yearDyn = dataModel.getValue("year");
    	if (yearDyn == null) {
    		throw new KDBizException(ResManager.loadKDString("请选择财年。", "ReportListPlugin_79", "fi-bcm-formplugin", new Object[0]));
		}
    	Object periodDyn = dataModel.getValue("period");
    	if (periodDyn == null) {
    		throw new KDBizException(ResManager.loadKDString("请选择期间。", "ReportListPlugin_80", "fi-bcm-formplugin", new Object[0]));
		}
    	if(needOrg){
    		if (getSelectedEntity() == null) {
    			throw new KDBizException(ResManager.loadKDString("请选择组织。", "ReportListPlugin_81", "fi-bcm-formplugin", new Object[0]));
    		}
    	}
	}
}
