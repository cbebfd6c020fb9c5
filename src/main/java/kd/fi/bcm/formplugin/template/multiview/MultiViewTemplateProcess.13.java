package kd.fi.bcm.formplugin.template.multiview;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.convert.convertor.CvtInfluenceConvertor;
import kd.fi.bcm.business.template.model.AreaRangeEntry;
import kd.fi.bcm.business.template.model.MembSettingBaseDetail;
import kd.fi.bcm.business.template.model.PageDimensionEntry;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.json.JacksonUtils;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.formplugin.pageinteraction.CommandParam;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.spread.SpreadEasyInvoker;
import kd.fi.bcm.formplugin.template.AbstractTemplateBasePlugin;
import kd.fi.bcm.formplugin.template.ICommunicateBtwForm;
import kd.fi.bcm.formplugin.template.multiview.validators.TemplateVerification;
import kd.fi.bcm.formplugin.template.util.TemplateFloatUtil;
import kd.fi.bcm.formplugin.template.util.TemplateSeqUtil;
import kd.fi.bcm.formplugin.util.MarkSpecialCell;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInfo;
import kd.fi.bcm.spread.domain.view.event.IAfterEventHandle;

import org.apache.commons.collections.CollectionUtils;

public class MultiViewTemplateProcess extends AbstractTemplateBasePlugin implements IAfterEventHandle, ICommunicateBtwForm, MainPage {

	/**
	 * Handles two commands. "changeMark" re-marks floating areas from the position info cached
	 * under "returnpositioninfo". "changeSeq" reconciles sequence areas between the cached spread
	 * model and the incoming one.
	 */
	@Override
	public void dealMsg(CommandParam com) {
		// 回写标记
		if ("changeMark".equals(com.getOperation())) {
			String returnpositioninfo=this.getPageCache().get("returnpositioninfo");
			List<Map<String, Object>> values = new ArrayList<Map<String, Object>>(16);
			SpreadManager sm=(SpreadManager)com.getParam().get(0);
			// The cached position info is the current set of areas. Each one is matched by
			// equals() against the last cached spread model to find the area it replaces.
			SpreadManager spreadManager = JsonSerializerUtil.toSpreadManager(returnpositioninfo);
			Set<PositionInfo> postionInfoSet = spreadManager.getAreaManager().getPostionInfoSet();
			for (PositionInfo ps : postionInfoSet) {
				PositionInfo current_positioninfo = null;
				PositionInfo last_positioninfo = null;
				// 处理当前区域
				if (ps != null)
					current_positioninfo = ps;

				// 处理变更区域
				SpreadManager lastsm = getSpreadModel();
				Set<PositionInfo> positionInfoSet = lastsm.getAreaManager().getPostionInfoSet();
				for (PositionInfo pif : positionInfoSet) {
					if (pif != null && pif.equals(current_positioninfo)) {
						last_positioninfo = pif;
						break;
					}
				}

				// 锁定单元格处理
				TemplateFloatUtil.setFloatAreaCellLock(this.getView(), "template_spread", current_positioninfo,
						last_positioninfo);
				// 清理变更区域特殊标识
				if (last_positioninfo != null)
					MarkSpecialCell.markSpecialCells(last_positioninfo, false, this.getView(), "template_spread");
				// 添加当前添加区域特殊标记
				if (current_positioninfo != null) {
					// Old marks are cleared before the new ones are applied, so a cell shared by
					// both areas ends up marked.
					MarkSpecialCell.markSpecialCells(current_positioninfo, true, this.getView(), "template_spread");

					// 清理原有维度锁定
					List<Map<String, Object>> lockCells = TemplateFloatUtil.getAbountCells(current_positioninfo);

					Sheet sheet = sm.getBook().getSheet(0);
					String startpoint = current_positioninfo.getStartPosition();
					for (Map<String, Object> m : lockCells) {
						int r = ((int) m.get("r"));
						int c = ((int) m.get("c"));

						// ExcelUtils.xy2Pos takes column first, then row.
						String point = ExcelUtils.xy2Pos(c, r);
						// The start-point cell keeps its cell but loses the start-point members.
						// It is the only cell whose new display text is pushed to the client.
						if (startpoint.equals(point)) {
							TemplateFloatUtil.removeStartPointMem(sheet.getCell(r, c),
									getAreaByStratpoint(startpoint),
									((BasePointInfo) current_positioninfo.getBasePoints().get(0)).isDirectHoriz());
							sheet.getCell(r, c).removeUserObject("cross_nums");

							values.add(SpreadEasyInvoker.packedUpdateCellMap(r, c, sheet.getCell(r, c).displayDimMsg()));
							continue;
						}

						// Every other cell in the area has its dimension members cleared in the
						// model only; nothing is sent to the client for it.
						if (sheet.getCell(r, c).getMemberFromUserObject() != null) {
							sheet.getCell(r, c).getMemberFromUserObject().clear();
							sheet.getCell(r, c).removeUserObject("cross_nums");
						}
					}

				}

			}
			// The model is cached even when there are no client updates, so the cleared members
			// persist.
			cacheSpreadModel(sm);
			if (CollectionUtils.isNotEmpty(values))
				SpreadClientInvoker.invokeUpdataValueMethod(this.getClientViewProxy(), "template_spread", values);

		} else if ("changeSeq".equals(com.getOperation())) {
			SpreadManager lastsm = getSpreadModel();
			SpreadManager sm = (SpreadManager)com.getParam().get(0);
			
			// The modified flag is moved into the page cache and removed from the sheet before
			// caching, so it is not carried in the cached model.
			if(sm.getBook().getSheet(0).getUserObject("templateisModified") != null) {
				getPageCache().put("isModified", "true");
				sm.getBook().getSheet(0).putUserObject("templateisModified", null);
			}
			
			// updateSeqArea needs the previous cached model as the baseline, so it must run before
			// sm replaces it in the cache.
			TemplateSeqUtil.updateSeqArea(lastsm, sm, new SpreadEasyInvoker(this.getClientViewProxy(),"template_spread"));

			cacheSpreadModel(sm);
			
			cacheTemplateModel();
		}
	}

	/**
	 * Matches on exact start-position text. It throws a business exception when no area starts
	 * there rather than returning null.
	 */
	private AreaRangeEntry getAreaByStratpoint(String sp) {
		for (AreaRangeEntry ar : this.getTemplateModel().getAreaRangeEntries())
			if (ar.getStartPosition().equals(sp))
				return ar;

		throw new KDBizException(ResManager.loadKDString("找不到区域", "MultiViewTemplateProcess_64", "fi-bcm-formplugin", new Object[0]));
	}
	/**
	 * Rebuilds the begin-period rows of a template from its current areas.
	 */
	private void saveBopOfTemplate(long templateId) {
		// A,clear old bop
		QFilter filter = new QFilter("model", "=", Long.valueOf(getModelId()));
		filter.and("template", "=", Long.valueOf(templateId));
		// All existing rows for this model and template are deleted first, even if no area yields
		// new rows.
		DeleteServiceHelper.delete("bcm_beginperioddims", new QFilter[]{filter});
		// B,get current BOP
		List<AreaRangeEntry> areaRangeEntries = getTemplateModel().getAreaRangeEntries();
		areaRangeEntries.forEach(e -> {
			Set<String> changeTypes = new HashSet<>();
			Set<Long> accountIds = new HashSet<>();
			List<MembSettingBaseDetail> rowDimEntries = e.getRowDimEntries();
			rowDimEntries.forEach(r -> setAreaRangeValue(changeTypes, accountIds, r));
			List<MembSettingBaseDetail> colDimEntries = e.getColDimEntries();
			colDimEntries.forEach(c -> setAreaRangeValue(changeTypes, accountIds, c));
			
			// An area needs both a change type and an account to produce rows; otherwise it is
			// skipped.
			if (changeTypes.isEmpty() || accountIds.isEmpty()) {
				return;
			}
			// C,save new bop
			List<DynamicObject> beginPeriodDims = new ArrayList<DynamicObject>();
			// Saves the cross product per area. For example, 2 change types and 3 accounts give 6
			// rows. Sets deduplicate within an area only.
			changeTypes.forEach(changeTyp ->{
				accountIds.forEach(accountId ->{
					DynamicObject beginPeriodDim = BusinessDataServiceHelper.newDynamicObject("bcm_beginperioddims");
					beginPeriodDim.set("model", Long.valueOf(getModelId()));
					beginPeriodDim.set("template", Long.valueOf(templateId));
					beginPeriodDim.set("changetype", changeTyp);
					beginPeriodDim.set("account", accountId);
					beginPeriodDims.add(beginPeriodDim);
				});
			});
			SaveServiceHelper.save(beginPeriodDims.toArray(new DynamicObject[0]));
		});
	}
	
	/**
	 * Collects account member ids and change-type categories from one row or column setting.
	 * Members of other dimensions are ignored.
	 */
	private void setAreaRangeValue(Set<String> changeTypes, Set<Long> accountIds, MembSettingBaseDetail cell){
		String dimNum = cell.getDimension().getNumber();
		
		if (PresetConstant.ACCOUNT_DIM.equals(dimNum)) {
			cell.getMembers().forEach(m -> accountIds.add(m.getId()));
		} else if (PresetConstant.CHANGETYPE_DIM.equals(dimNum)){
			cell.getMembers().forEach(m -> {
				Long modelId = Long.valueOf(getModelId());
				// Change-type members count only when the model has a change-type dimension.
				// Numbers outside the three listed groups add nothing.
				boolean isChangeType = MemberReader.isExistChangeTypeDimension(MemberReader.findModelNumberById(modelId));
				if (isChangeType) {					
					if ("BOP".equals(m.getNumber())){
						changeTypes.add(CvtInfluenceConvertor.ChangeTypeSort.BOP.getValue());
					}else if ("CPIncrease".equals(m.getNumber()) 
							  || "CPDecrease".equals(m.getNumber())
							  || "CPTraDif".equals(m.getNumber())) {
						changeTypes.add(CvtInfluenceConvertor.ChangeTypeSort.CPCHANGES.getValue());
					}else if ("FYIncrease".equals(m.getNumber()) 
							  || "FYDecrease".equals(m.getNumber())
							  || "FYTraDif".equals(m.getNumber())) {
						changeTypes.add(CvtInfluenceConvertor.ChangeTypeSort.FYCHANGES.getValue());
					}
				}
			});
		}
		
	}

	/**
	 * 模板同步
	 */
	public void syncFormulas() {

		FormShowParameter param = new FormShowParameter();
		param.setFormId("bcm_sync_template");
		param.setCaption(ResManager.loadKDString("模板同步", "MultiViewTemplateProcess_72", "fi-bcm-formplugin", new Object[0]));
		// The close callback key lets the close handler recognise the return from the sync dialog.
		param.setCloseCallBack(new CloseCallBack(this, "bcm_sync_template"));
		param.getOpenStyle().setShowType(ShowType.Modal);
		this.getView().showForm(param);
	}

	/**
	 * 根据后台模型同步模板，同步数据区域。
	 */
	public void doSyncByModel() {
		SpreadManager sm = getSpreadModel();
		TemplateModel tm = getTemplateModel();
		String tips = ResManager.loadKDString("数据区域前后一致，不需要同步。", "TemplateVerification_4", "fi-bcm-formplugin", new Object[0]);
		// The models are re-cached only when the sync reports a change.
		if (TemplateVerification.syncAreaRangeByModel(sm, tm)) {
			cacheTemplateModel(tm);
			cacheSpreadModel(sm);
			tips = ResManager.loadKDString("按照后台模型同步模板数据区域成功。", "TemplateVerification_3", "fi-bcm-formplugin", new Object[0]);
		}
		this.getView().showTipNotification(tips);
	}

	/**
	 * 根据对比后的样本数据同步前端公式。
	 *
	 * @param json 样本数据json
	 */
	public void doSyncFormulasBySample(String json) {
		SpreadManager spreadManager = getSpreadModel();
		String tips = ResManager.loadKDString("公式同步成功。", "MultiViewTemplateProcess_65", "fi-bcm-formplugin", new Object[0]);
		// An empty result from syncFormulaToSm means no formula differed. The spread model is
		// still cached either way.
		if (kd.bos.util.StringUtils.isEmpty(TemplateVerification.syncFormulaToSm(json, spreadManager, getTemplateModel().getName()))) {
			tips = ResManager.loadKDString("前后端公式不存在差异，不需要同步。", "MultiViewTemplateProcess_67", "fi-bcm-formplugin", new Object[0]);
		}
		this.getView().showSuccessNotification(tips);
		cacheSpreadModel(spreadManager);
	}

	/**
	 * 根据对比后的样本数据同步维度成员组合和值。
	 *
	 * @param json 样本数据json
	 */
	public void doSyncValueAndMember(String json) {
		SpreadManager spreadManager = getSpreadModel();
		boolean b = TemplateVerification.syncValueToSm(json, spreadManager, getTemplateModel());
		String tips = b ? ResManager.loadKDString("值和维度成员组合同步成功。", "MultiViewTemplateProcess_73", "fi-bcm-formplugin", new Object[0])
				: ResManager.loadKDString("值和维度成员组合不存在差异，不需要同步。", "MultiViewTemplateProcess_66", "fi-bcm-formplugin", new Object[0]);
		this.getView().showSuccessNotification(tips);
		cacheSpreadModel(spreadManager);
	}

	/**
	 * 模板参数配置
	 */
	public void lookBackgroundConfig() {

		ListShowParameter param = new ListShowParameter();
		param.setBillFormId("bcm_configsetting");
		param.setShowTitle(true);
		param.setCustomParam("isBackParam", "true");
		param.setCaption(ResManager.loadKDString("后台参数设置列表",  "AbstractMultiReportPlugin_4", "fi-bcm-formplugin", new Object[0]));
		param.getOpenStyle().setShowType(ShowType.MainNewTabPage);

		this.getView().showForm(param);
	}

	/**
	 * 页签维度
	 * @return json
	 */
	public String getPageDimension(){
		List<PageDimensionEntry> list = getTemplateModel().getPageDimensionEntries();
		List<Map<String,String>> pageDimensions = new ArrayList<>();
		// No page dimensions yields an empty JSON array, not null.
		if(kd.bos.orm.util.CollectionUtils.isEmpty(list)){
			return JacksonUtils.toJson(pageDimensions);
		}
		list.forEach(e->{
			Map<String,String> map = new HashMap<>();
			// Every value is a string, so the id is converted to text.
			map.put("dim_id",String.valueOf(e.getDimension().getId()));
			map.put("dim_number",e.getDimension().get("number"));
			map.put("memberentitynumber",e.getDimension().getMemberEntityNumber());
			map.put("dataentitynumber",e.getDimension().getDataEntityNumber());
			pageDimensions.add(map);
		});
		return JacksonUtils.toJson(pageDimensions);
	}
}
