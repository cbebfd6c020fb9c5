package kd.fi.bcm.formplugin.report;

import com.google.common.collect.Lists;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxLink;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.formplugin.report.floatreport.AutoFloatLogicImpl;
import kd.fi.bcm.formplugin.report.floatreport.FloatLogicImpl;
import kd.fi.bcm.formplugin.report.style.ReportStyleHandle;
import kd.fi.bcm.formplugin.report.util.ReportRecordUtil;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.template.util.TemplateFloatUtil;
import kd.fi.bcm.formplugin.util.ObjectConvertUtils;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInnerLineInfo;
import kd.fi.bcm.spread.domain.view.builder.extend.FloatDimInfo;
import kd.fi.bcm.spread.model.DimMember;
import kd.fi.bcm.spread.model.IDimMember;
import kd.fi.bcm.spread.model.IDimension;

/**
 * Report form plugin that holds multiple report tabs. It handles the formula collection result
 * tip, saving converted-currency copies of a report, and filling float cells from F7 member
 * selections.
 */
public class AbstractMultiReportPlugin extends AbstractReportBasePlugin implements IIncreaseReportTab, IActiveReportTab, BeforeF7SelectListener {
    private List<Integer> updateenumindex;

    protected long modelId = 0L;
    
    private boolean isForConvert = false;
	
	
	/**
	 * 显示采集提示
	 * @param rdata
	 */
	private void showCalculateTips(Object rdata){
		//没有取数规则
		if ("0!0!0".equals(String.valueOf(rdata))) {
			// The result string has the form "success!fail!tip". "0!0!0" means no rule needed
			// formula collection, so only a notification is shown and no log link is offered.
			getView().showTipNotification(ResManager.loadKDString("没有需要进行公式取数的取数规则。",
					"AbstractMultiReportPlugin_159", "fi-bcm-formplugin", new Object[0]));
			return;
		}

		List<MessageBoxLink> msgLinkList = new ArrayList<>();
		MessageBoxLink msgLink = new MessageBoxLink();
		msgLink.setText(ResManager.loadKDString("点击此处", "AbstractMultiReportPlugin_160", "fi-bcm-formplugin", new Object[0]));
		msgLink.setValue("clickthis");
		msgLinkList.add(msgLink);
		String msg = setCollectTipMessage(rdata);
		ReportStyleHandle reportStyleHandle = new ReportStyleHandle(this);
		// Report status controls are switched off before the wait-type confirm opens. Its
		// "datacollectlog" callback is tied to the "clickthis" link value.
		reportStyleHandle.statusControl(false);
		getView().showConfirm(msg, msgLinkList, MessageBoxOptions.OK, ConfirmTypes.Wait, new ConfirmCallBackListener("datacollectlog", this));
	}
	
	
	private void invokeSaveConvertReportEvent(List<Pair<Long, String>> cvtPaths) {
		// The first path entry is skipped, so cvtPaths must hold at least one entry. For example,
		// three paths give the currency ids of entries 1 and 2.
		List<Long> convertIds = new ArrayList<>(cvtPaths.size() - 1);
		for (int i = 0; i < cvtPaths.size() - 1; i++) {
			convertIds.add(cvtPaths.get(i + 1).p1);
		}
		// The ids are kept in the page cache because, outside EC, the save happens later. It runs
		// in actionSaveConvertReport, called back by the client once it returns the spread JSON.
		getPageCache().put("convertIds", SerializationUtils.toJsonString(convertIds));
		
		if(isEC()){
			actionSaveConvertReport(getCurrentTabModel().getSpreadJson());
		}else{
			Map<String, String> params = new HashMap<String, String>(16);
			params.put("callback", "invokeAction");
			params.put("invokemethod", "actionSaveConvertReport");
			SpreadClientInvoker.invokeGetSpreadJsonMethod(getClientViewProxy(), "report", params);
		}
	}
	
	
	/**
	 * Writes one report record per converted currency id, all from the same spread JSON. Every
	 * record is saved in a single batch call at the end.
	 */
	public void actionSaveConvertReport(String spreadJson) {
		String cas = getPageCache().get("convertIds");
		List<Long> convertIds = (List<Long>) SerializationUtils.fromJsonString(cas,List.class);
		List<DynamicObject> objs = new ArrayList<>(10);
		// The flag stays true only while the records are being filled.
		isForConvert = true;
		for (Long l : convertIds) {
			long curid = l;
			Map<String, Long> filterMap = commonFilterMap();
			filterMap.put("bcm_currencymembertree", curid);
			DynamicObject record = queryReportRecord(filterMap);
			boolean isExists = true;
			String oldStatus="";
			if (record == null) {
				isExists = false;
			} else {
				oldStatus = record.getString("reportstatus");
			}
			// An existing record is reloaded in full by id. A missing one is built fresh from the
			// common filter map.
			record = record == null ? ReportRecordUtil.getReportRecordDyo(getTemplateId(),getModelId(), commonFilterMap(),isCsl()) : BusinessDataServiceHelper.loadSingle(record.getLong("id"), "bcm_reportentity");

			if (isExists) {
				record.set("creator", record.get("creator"));
				record.set("createtime", record.get("createtime"));
			}
			fillValue2Record(record, filterMap, isExists, spreadJson);
			// The status read before filling is written back after fillValue2Record, so an
			// existing record keeps its status.
			if (isExists) {
				record.set("reportstatus", oldStatus);
			}
			objs.add(record);
		}

		SaveServiceHelper.save(objs.toArray(new DynamicObject[objs.size()]));
		isForConvert = false;
	}
	
	private String setCollectTipMessage(Object rdata) {
		// At least two "!" parts are required and each must be an integer, or parsing throws. The
		// tip count is optional and defaults to 0.
		String[] split = String.valueOf(rdata).split("!");
		int successSum = Integer.parseInt(split[0]);
		int failSum = Integer.parseInt(split[1]);
		int tipSum = 0;
		if (split.length == 3)
			tipSum = Integer.parseInt(split[2]);
		String reportName = getTemplateModel().getName();
		// Example: "0!2!1" takes this error-only message, "5!0!0" the plain success message, and
		// "3!1!0" the mixed one. "#{0}" marks where the link text goes.
		if (successSum == 0 && (failSum != 0 || tipSum != 0)) {
			return String.format(
					ResManager.loadKDString("%1$s公式取数错误%2$s条，提示信息%3$s条，%4$s查看采集失败日志。",
							"AbstractMultiReportPlugin_161", "fi-bcm-formplugin", new Object[0]),
					reportName, failSum, tipSum, "#{0}");
		}
		if (failSum == 0 && successSum != 0 && tipSum == 0) {
			return String.format(
					ResManager.loadKDString("%s公式取数成功。", "AbstractMultiReportPlugin_164", "fi-bcm-formplugin", new Object[0]),
					reportName);
		}
		return String.format(
				ResManager.loadKDString("%1$s公式取数成功%2$s条、错误%3$s条，提示信息%4$s条，%5$s查看采集失败日志。", "AbstractMultiReportPlugin_165",
						"fi-bcm-formplugin", new Object[0]),
				reportName, successSum, failSum, tipSum, "#{0}");
	}
	
	
	@Override
	protected void invokeSpreadUpdateValueMethod(List<Map<String, Object>> cellValues) {
		SpreadClientInvoker.invokeUpdataValueMethod(getClientViewProxy(), "report", cellValues);
	}

	@Override
	protected Pair<Long, String> getCurrentOrgInfo(){ 
		Map<DimTypesEnum, Object> ids = getCurrentReportCommonParam("id");
		Map<DimTypesEnum, Object> numbers = getCurrentReportCommonParam("number");
		// The org comes from the entity dimension of the current report's common parameters, as an
		// id and number pair.
		return Pair.onePair(Long.valueOf(ids.get(DimTypesEnum.ENTITY).toString()), numbers.get(DimTypesEnum.ENTITY).toString());
	}

	public long getCurrentOrgId() {
		Map<DimTypesEnum, Object> ids = getCurrentReportCommonParam("id");
		return Long.parseLong(ids.get(DimTypesEnum.ENTITY).toString());
	}
	
	/**
	 * The permission set holds only the current report's org.
	 */
	@Override
	public Set<Long> unionPermEntityIds() {
		Set<Long> entityIds = new HashSet<>();
		Pair<Long, String> currentOrgInfo = getCurrentOrgInfo();
		entityIds.add(currentOrgInfo.p1);
		return entityIds;
	}

	@Override
	protected Pair<Long, String> getRealOrgInfo() {
		return super.getRealOrgInfo();
	}

	protected void buildBlankPanel(String nodeId) {
        
    }

	@Override
	public void beforeF7Select(BeforeF7SelectEvent event) {
		if (event.getFormShowParameter() instanceof ListShowParameter) {
			ListShowParameter la = (ListShowParameter) event.getFormShowParameter();
			// Intercompany member lists are ordered by long number.
			if (DimEntityNumEnum.INTERCOMPANY.getEntityNum().equals(la.getBillFormId())) {
				la.getListFilterParameter().setOrderBy("longnumber");
			}
		}
		// Every F7 opened from the report returns through the "cellF7" close callback.
		event.getFormShowParameter().setCloseCallBack(new CloseCallBack(this, "cellF7"));
	}
	
	/**
	 * Writes the selected members into float cells. It returns the numbers of members that were in
	 * the overwritten cells. A null result gives an empty list, but an empty selection gives null.
	 */
	private List<String> dealCellF7CallBack(Object result, boolean byrowkey){
		List<String> numbers = new ArrayList<String>(10);
		 int insertcol = getF7SelectCol();
		int insertrow = getF7SelectRow();
		
		// A cached paste index overrides the insert position once and is then removed. In a
		// horizontal float it replaces the row, otherwise the column.
		String pasteindex = getPageCache().get("pasteindex");
		if(pasteindex!=null){
			if(FloatLogicImpl.isDirectHoriz(getPageCache())){
				insertrow = Integer.parseInt(pasteindex);
			}else{
				insertcol = Integer.parseInt(pasteindex);
			}
			getPageCache().remove("pasteindex");
		}
		BasePointInnerLineInfo[] innerInfo = TemplateFloatUtil.findInnerInfoFromFolatSetting(getSpreadModel(), insertrow, insertcol);
		// Pattern, base point and position come from the F7 cell itself, not from the
		// paste-adjusted position.
		PositionInfo.FloatMemDisplayPattern pattern = TemplateFloatUtil.findFloatDisplayPattern(getSpreadModel(), getF7SelectRow(), getF7SelectCol());
		// No display pattern gives 0. Otherwise the constant's ordinal is shifted by one, so the
		// first pattern gives 1.
		int ordinal = pattern == null ? 0 : pattern.ordinal() + 1;
		  BasePointInfo baseinfo = TemplateFloatUtil.getBasePointInfoByRowAndCol(getSpreadModel(), getF7SelectRow(), getF7SelectCol());
		  PositionInfo ps = TemplateFloatUtil.getPositionInfobyMemberCell(getSpreadModel(), getF7SelectRow(), getF7SelectCol());
		List<Map<String, Object>> cellValues = new ArrayList<Map<String, Object>>();
		Map<String, Map<String, Map<String, String>>> membMsgResult = null;
		// A single advanced dynamic member arrives as a DynamicObject and is wrapped, so that both
		// sources share one path.
		if(result instanceof DynamicObject){
			//如果从高级动态成员过来，封装为ListSelectedRowCollection方便下边统一处理
			ListSelectedRowCollection rows = new ListSelectedRowCollection();
			rows.add(new ListSelectedRow(((DynamicObject) result).get("memberid")));
			result = rows;
		}
		if(result==null)
			return numbers;
		List<Long> ids = new ArrayList<Long>();
		((ListSelectedRowCollection) result).forEach(e->{ids.add((Long) e.getPrimaryKeyValue());});
		if(result instanceof ListSelectedRowCollection){
			ListSelectedRowCollection coll = (ListSelectedRowCollection) result;
			 List<IDimMember> members = new ArrayList<>(10);
			if(coll.isEmpty()){
				return null;
			}
			if(innerInfo.length==1){
				BasePointInnerLineInfo info = innerInfo[0];
				//先处理第一个,预留操作栏位
				int startindex=0;
				if(baseinfo.isDirectHoriz()){
					startindex = getF7SelectCol();
				}else{
					startindex = getF7SelectRow();
				}
				// The first member reuses the existing slot, so size - 1 lines are inserted unless
				// reversed. Example: 3 selections insert 2 lines.
				if(coll.size()>1)
					insertRank(startindex, coll.size() - (AutoFloatLogicImpl.isRev ? 0 : 1), baseinfo.getDynaRange(),
							baseinfo.isDirectHoriz(), AutoFloatLogicImpl.isRev);
				
			    String dimNum = info.getDimension().getNumber();
				// The dimension row is cached per thread under the dimension number alone.
				DynamicObject dimendion = (DynamicObject)ThreadCache.get(dimNum,()->{return QueryServiceHelper.queryOne("bcm_dimension",
			    			"name,number",new QFilter[]{new QFilter("model", "=", getModelId()),new QFilter("number","=",dimNum)});});
				for(int i=0;i<coll.size();i++){
					String idkey = coll.get(i).getPrimaryKeyValue()+"";
					// Entries with id 0 are skipped, but they still take up their offset i.
					if("0".equals(idkey)){
						continue;
					}
					members.clear();
					int row=insertrow;
					int col=insertcol;
					
					// With byrowkey the target comes from the selected row's key. Otherwise it is
					// the insert position plus i along the float direction.
					if(baseinfo.isDirectHoriz()){
						if(byrowkey){
							col = coll.get(i).getRowKey();
						}else{
							col = col+i;
						}
					}else{
						if(byrowkey){
							row = coll.get(i).getRowKey();
						}else{
							row=row+i;
						}
					}
					Cell cell = getEffectiveSheet().getCell(row,col);
					// Numbers of the members being replaced are collected before the cell is
					// cleared.
					List<IDimMember> memberFromUserObject = cell.getMemberFromUserObject();
					if(memberFromUserObject!=null){
						for(IDimMember m : memberFromUserObject){
						    if(m!=null)
							numbers.add(m.getNumber());
						}
					}
					//清除
					collectNeedToClearCell(baseinfo.isDirectHoriz(), ps, row, col);
					IDimension dimension = ObjectConvertUtils.toIDimension(dimendion);
					cell.clearMembersOfUserObject();
					//获取成员
					IDNumberTreeNode node = MemberReader.findMemberById(getModelNumber(), DimEntityNumEnum.getEntieyNumByNumber(dimNum), (Long) coll.get(i).getPrimaryKeyValue());
						if(node!=null && node!=IDNumberTreeNode.NotFoundTreeNode)
					{
						String simpleName="";
						// Simple names are loaded once per call and cached per thread, keyed by
						// dimension. A member without an entry gets an empty simple name.
						if(membMsgResult == null)
							membMsgResult = (Map) ThreadCache.get( "dealCellF7CallBack_msg" + dimNum,() -> { return FloatLogicImpl.collectMemMsg(dimNum, ids, modelId);});
						Map<String, Map<String, String>> mems = membMsgResult.get(dimNum);
						if (mems != null && mems.size() > 0) {
							Map<String, String> membermsg = mems.get(node.getNumber());
							if (membermsg == null)
								simpleName = "";
							else
								simpleName = membermsg.get("simplename");
						}
						IDimMember member = new DimMember(node.getName(), node.getNumber(), simpleName, dimension);
						// Entity members also carry their parent-son number.
						if (DimTypesEnum.ENTITY.getNumber().equals(dimNum) && node.getParent() != null) {
							member.setPar_SonNum(node.getParent_SonNumber());
						}
						members.add(member);
						cell.addDims2UserObject(members);
						collectupdateCellValues(row,col,ordinal,cellValues);
						cacheOrgNum();
						setMsgBack2Cell(row, col, null, false, true);
						 updateenumindex = FloatLogicImpl.addToUpdateEnumindex(
									cell.getRow(), cell.getCol(), getPageCache(),
									updateenumindex);
					}
				}
			}else {
			// With several inner lines, selection i pairs with inner line i. A seq, hidden or
			// floated line at index i therefore needs a selection at i. All matched members go
			// into the single F7 cell.
			for (int i = 0; i < innerInfo.length; i++) {
				BasePointInnerLineInfo lineInfo = innerInfo[i];
				String dimNum = lineInfo.getDimension().getNumber();
				if(lineInfo.isSeq()||lineInfo.isIshide()||lineInfo.isFloated()){
					DynamicObject dimendion = (DynamicObject)ThreadCache.get(dimNum,()->{return QueryServiceHelper.queryOne("bcm_dimension",
		    			"name,number",new QFilter[]{new QFilter("model", "=", getModelId()),new QFilter("number","=",dimNum)});});
					IDimension dimension = ObjectConvertUtils.toIDimension(dimendion);
					IDNumberTreeNode node = MemberReader.findMemberById(getModelNumber(), DimEntityNumEnum.getEntieyNumByNumber(dimNum), (Long) coll.get(i).getPrimaryKeyValue());
					if(node!=null && node!=IDNumberTreeNode.NotFoundTreeNode){
						if(membMsgResult == null)
							membMsgResult = (Map) ThreadCache.get( "dealCellF7CallBack_msg" + dimNum,() -> { return FloatLogicImpl.collectMemMsg(dimNum, ids, getModelId());});
						String simpleName="";
						Map<String, Map<String, String>> mems = membMsgResult.get(dimension.getNumber());
						if(mems!=null && mems.size() > 0 ){
							Map<String, String> membermsg=mems.get(node.getNumber());
							if(membermsg==null)
								simpleName = "";
							else
								simpleName = membermsg.get("simplename");
						}
						IDimMember member = new DimMember(node.getName(), node.getNumber(), simpleName, dimension);
						if(DimTypesEnum.ENTITY.getNumber().equals(dimension.getNumber())&&node.getParent()!=null)
						      member.setPar_SonNum(node.getParent_SonNumber());
						members.add(member);
					}
				}
			}
			if(!members.isEmpty()){
				getEffectiveSheet().getCell(getF7SelectRow(), getF7SelectCol()).clearMembersOfUserObject();
				getEffectiveSheet().getCell(getF7SelectRow(), getF7SelectCol()).addDims2UserObject(members);
				invokeJsupdateCellValues(getF7SelectRow(),getF7SelectCol(),ordinal);
				setMsgBack2Cell(getF7SelectRow(),getF7SelectCol(),null,false,false);
				updateenumindex = FloatLogicImpl.addToUpdateEnumindex(
						getF7SelectRow(), getF7SelectCol(), getPageCache(),
						updateenumindex);
			}
		  }
		}
		// The spread model is cached before the client is sent the collected cell values.
		cacheSpreadModel();
		SpreadClientInvoker.invokeUpdataValueMethod(getClientViewProxy(), "report", Lists.newArrayList(cellValues));
		return numbers;
	}
	
	/**
	 * Same as dealCellF7CallBack, but for extended areas. Members only fill downward by row, and
	 * only float dimensions matching the column's dimension number are used.
	 */
	private List<String> dealExtCellF7CallBack(Object result,boolean byrowkey){
		List<String> numbers = new ArrayList<String>(10);
		 int insertcol = getF7SelectCol();
		int insertrow = getF7SelectRow();
		
		String pasteindex = getPageCache().get("pasteindex");
	    PositionInfo posInfo = this.getSpreadModel().getInAreaPositionByRow(insertrow, insertcol);
	    
	    // A cell outside any area leaves everything unchanged.
	    if(posInfo == null) {
	    	 return numbers;  	
	    }
	    // The paste index only replaces the column, and it is consumed only when the area has
	    // extend info.
	    if(posInfo != null &&  posInfo.getExtendInfo() != null && pasteindex!=null){
			insertcol = Integer.parseInt(pasteindex);
			getPageCache().remove("pasteindex");
		}
		posInfo = this.getSpreadModel().getInAreaPositionByRow(insertrow, insertcol);
		if (posInfo.getExtendInfo() != null) {
		String dimNumber =  this.getExtColNumber(insertrow, insertcol);
		for(FloatDimInfo floatdim : posInfo.getExtendInfo().getFloatdims()) { 
			if(!floatdim.getDimension().getNumber().equals(dimNumber)) continue;
			PositionInfo.FloatMemDisplayPattern pattern = floatdim.getFloatMemDisplayPattern();
			int ordinal = pattern == null ? 0 : pattern.ordinal() + 1;
					List<Map<String, Object>> cellValues = new ArrayList<Map<String, Object>>();
			 	if(result instanceof DynamicObject){
			 		//如果从高级动态成员过来，封装为ListSelectedRowCollection方便下边统一处理
			 		ListSelectedRowCollection rows = new ListSelectedRowCollection();
			 		rows.add(new ListSelectedRow(((DynamicObject) result).get("memberid")));
			 		result = rows;
			 	}
				if(result instanceof ListSelectedRowCollection){
				  	ListSelectedRowCollection coll = (ListSelectedRowCollection) result;
				 List<IDimMember> members = new ArrayList<>(10);
					if(coll.isEmpty()){
						// An empty selection returns a new empty list and drops any numbers
						// already collected.
						return Lists.newArrayList();
					} 
						//先处理第一个,预留操作栏位
						int startindex=0;
						startindex = getF7SelectRow();
						// The first member reuses the current row, so only size - 1 rows are
						// inserted, always vertically.
						if(coll.size()>1)
							insertRank(startindex, coll.size() - 1, posInfo.getAreaRange(), false);
					DynamicObject dimendion = QueryServiceHelper.queryOne("bcm_dimension",
				    			"name,number",new QFilter[]{new QFilter("model", "=", getModelId()),new QFilter("number","=",dimNumber)});
					// Member objects for all selected ids are fetched in one lookup and then read
					// by primary key.
					Map<Long, DynamicObject> resultMap = FloatLogicImpl.getDyObjMapByid(coll,dimNumber,getSpreadModel(),getModelId());
					for(int i=0;i<coll.size();i++){
						String idkey = coll.get(i).getPrimaryKeyValue()+"";
						if("0".equals(idkey))
							continue;
						members.clear(); 
						int row=insertrow;
						int col=insertcol;
						
							if(byrowkey){
								row = coll.get(i).getRowKey();
							}else{
								row=row+i;
							}
					  Cell cell = getEffectiveSheet().getCell(row,col);
					    List<IDimMember> memberFromUserObject = cell.getMemberFromUserObject();
						if(memberFromUserObject!=null){
							for(IDimMember m : memberFromUserObject){
							    if(m!=null)
								numbers.add(m.getNumber());
							}
						} 
						IDimension dimension = ObjectConvertUtils.toIDimension(dimendion);
						cell.clearMembersOfUserObject();
						DynamicObject dynaObj = resultMap.get(coll.get(i).getPrimaryKeyValue());
						IDimMember member = ObjectConvertUtils.toDimMember(dynaObj, dimension);
						members.add(member);
						cell.addDims2UserObject(members);
						collectupdateCellValues(row, col, ordinal, cellValues);
						this.cacheOrgNum();
						setMsgBack2Cell(row, col, null, false, true);
						 updateenumindex = FloatLogicImpl.addToUpdateEnumindex(
									cell.getRow(), cell.getCol(), getPageCache(),
									updateenumindex);
					}
					} 
				cacheSpreadModel();
				SpreadClientInvoker.invokeUpdataValueMethod(getClientViewProxy(), "report", Lists.newArrayList(cellValues));
			}
		}
		return numbers;
	}
	
	/**
	 * Shorthand that fixes the three trailing flags to true, true, false.
	 */
	private List<Map<String, Object>> collectNeedToClearCell(boolean isH, PositionInfo ps, int r, int c) {
		return collectNeedToClearCell(isH, ps, r, c, true, true, false);
	}

}
