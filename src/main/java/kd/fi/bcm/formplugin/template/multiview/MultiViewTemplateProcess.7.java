package kd.fi.bcm.formplugin.template.multiview;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.log.DataPermLogHelper;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.serviceHelper.AppCacheServiceHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.TemplateServiceHelper;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.util.DefaultPageDimSettingUtil;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.TemplateTypeEnum;
import kd.fi.bcm.common.enums.log.DataPermLogMultiLangEnum;
import kd.fi.bcm.common.enums.status.ResultStatusEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.formplugin.linkagemapping.util.LinkageMappingUtil;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.spread.SpreadUtils;
import kd.fi.bcm.formplugin.template.AbstractTemplateBasePlugin;
import kd.fi.bcm.formplugin.template.ICommunicateBtwForm;
import kd.fi.bcm.formplugin.template.util.TemplateExtDataAreaUtil;
import kd.fi.bcm.formplugin.template.util.TemplateExtendModelRefUtil;
import kd.fi.bcm.formplugin.util.NewMyTemplateUtil;
import kd.fi.bcm.formplugin.util.TemplateDimSettingUtil;
import kd.fi.bcm.formplugin.util.TemplateUtil;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.FreeStyleTemplateFinalBuilder;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInnerLineInfo;
import kd.fi.bcm.spread.domain.view.event.IAfterEventHandle;

public class MultiViewTemplateProcess extends AbstractTemplateBasePlugin implements IAfterEventHandle,ICommunicateBtwForm, MainPage{

	private static final WatchLogger log = BcmLogFactory.getWatchLogInstance(MultiViewTemplateProcess.class);
	
	/**
	 * Passes only when areas exist and the selection overlaps exactly one area that has a data
	 * start position. Otherwise it shows a tip and returns false.
	 */
	private boolean checkMembSettingConditional() {
		if(getTemplateModel().getAreaRangeEntries().isEmpty()) {
			getView().showTipNotification(ResManager.loadKDString("请先设置区域。", "MultiViewTemplateProcess_32", "fi-bcm-formplugin", new Object[0]));
			return false;
		}
		List<PositionInfo> positions =  getOverlapPositions(getSpreadSelector().getRect());
		if(positions.isEmpty()) {
			getView().showTipNotification(ResManager.loadKDString("选择位置未设置区域信息。", "MultiViewTemplateProcess_33", "fi-bcm-formplugin", new Object[0]));
			return false;
		}
		if(positions.size()>1) {
			getView().showTipNotification(ResManager.loadKDString("选择位置匹配了多个数据区域，请重新选择区域。", "MultiViewTemplateProcess_30", "fi-bcm-formplugin", new Object[0]));
			return false;
		}
		if(positions.size() ==1 && StringUtils.isEmpty(positions.get(0).getStartPosition())) {
			getView().showTipNotification(ResManager.loadKDString("未设置数据开始位置，请设置。", "MultiViewTemplateProcess_34", "fi-bcm-formplugin", new Object[0]));
			return false;
		}
		return true;
	}
	
	/**
	 * True when the cell lies on the start column of its data area, between the start row and the
	 * end row, or on the start row, between the start column and the end column. For start B3 and
	 * range A1:D10 that is B3 to B10 or B3 to D3. The area range must contain a colon.
	 */
	private boolean isOnRowOrColSetting(int r,int c) {
		PositionInfo p = TemplateUtil.getOverlapPosition(r,c,getSpreadModel());
		if(p!=null) {
			int[] startXY = ExcelUtils.pos2XY(p.getStartPosition());
			int[] endXY = ExcelUtils.pos2XY(p.getAreaRange().split(":")[1]);
			// 选择的位置,行列是否在区域内
			if( (startXY[0] ==c && startXY[1]<=r && endXY[1]>=r )|| (startXY[1]==r && c>=startXY[0]&& c<=endXY[0])) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Saves only from the style tab. On any other tab the pending "dosave" flag is cleared and
	 * nothing is saved.
	 */
	public void actionSave(String spreadJson){
		if(!"tab_style".equals(getCurrentViewTab())) {
			getPageCache().remove("dosave");
			return;
		}
		Pair<Boolean, Pair<String,String>> result = checkSequenceInfo();
		if(!result.p1){
			getView().showTipNotification(String.format(ResManager.loadKDString("行次区域%1$s与数据区域%2$s不匹配，请重新设置。", "MultiViewTemplateProcess_109", "fi-bcm-formplugin", new Object[0]),result.p2.p1,result.p2.p2));
			return;
		}
		TemplateModel template = getTemplateModel();
		if (template.isSaveByDim() && !template.getAreaRangeEntries().isEmpty() && !TemplateExtendModelRefUtil.isSingleExtTemplate(getSpreadModel(), template)) {
			if(!TemplateDimSettingUtil.checkDimension(this, template)) {
				getView().showTipNotification(ResManager.loadKDString("出现新增的维度，请查看维度设置选择新维度成员。", "MultiViewTemplateProcess_35", "fi-bcm-formplugin", new Object[0]));
				return;
			}
		}
		if (template.isSaveByDim() && !TemplateExtendModelRefUtil.isOnlyReadOrQueryTm(template)) {
			String colFieldMessage = TemplateExtendModelRefUtil.showNotSetMustInputColFieldMessage(true, getSpreadModel(), getModelId());
			if(StringUtils.isEmpty(colFieldMessage)) {
				colFieldMessage = TemplateExtendModelRefUtil.showExtDataModelValidMessage(getSpreadModel(), getModelId(), template);
			}

			if (StringUtils.isNotEmpty(colFieldMessage)) {
				getView().showTipNotification(colFieldMessage);
				return;
			}
		}
		// The data unit must parse as an integer, otherwise a NumberFormatException ends the save
		// here.
		getEffectiveSheet().putUserObject("dataunit", Integer.parseInt(template.getDataUnit()));
		template.setModifierId(getUserId());
		template.setModifyTime(getCurrentSysTime());
		if (getTemplateModel().isSaveByDim()) {
			TemplateExtDataAreaUtil.adjustExtendColChange(getSpreadModel(), false);
			TemplateExtendModelRefUtil.deleteTopSetting(getSpreadModel(), getTemplateModel());
		}
		String temName = getTemplateModel().getName();
		// The sheet name keeps at most the first 31 characters, so a 40-character name loses its
		// last 9.
		if (temName.length() > 31) {
			temName = temName.substring(0, 31);
		}
		getEffectiveSheet().setSheetName(temName);
		//检查是否有公式
		List<Map<String, Object>> delFormulas = checkFormulaBeforeSave();

		spreadJson = beforeSaveTemplate(spreadJson, false, delFormulas);

		// An empty result leaves the template's existing spread JSON in place.
		if (StringUtils.isNotEmpty(spreadJson)) {
			template.setSpreadJson(spreadJson);
		}

		// 保存前校验
		SpreadManager spreadManager = getSpreadModel();
		// 区域信息
		Set<PositionInfo> postionInfoSet = spreadManager.getAreaManager().getPostionInfoSet();
		//区域+配置区域
		HashMap<String, List<String>> messageMap = Maps.newHashMapWithExpectedSize(16);
		// Each base point is listed at most once, for its first visible inner line with no
		// floating member scope. The resulting warning does not stop the save.
		for (PositionInfo positionInfo : postionInfoSet) {
			String areaRange = positionInfo.getAreaRange();
			List<String> messageList = Lists.newArrayListWithExpectedSize(16);
			// 基准点
			for (BasePointInfo basePoint : positionInfo.getBasePoints()) {
				String dynaRange = basePoint.getDynaRange();
				for (BasePointInnerLineInfo basePointInnerLineInfo : basePoint.getBasePointInnerLineInfo()) {
					if (!basePointInnerLineInfo.isIshide() && CollectionUtils.isEmpty(basePointInnerLineInfo.getDynaMembScopes())) {
						messageList.add(dynaRange);
						break;
					}
				}
			}
			if (!CollectionUtils.isEmpty(messageList)) {
				messageMap.put(areaRange, messageList);
			}
		}
		StringBuilder sb = new StringBuilder();
		if (!CollectionUtils.isEmpty(messageMap)) {
			for (Map.Entry<String, List<String>> entry : messageMap.entrySet()) {
				for (String message : entry.getValue()) {
					sb.append(ResManager.loadKDString("数据区域", "TemplateFloatSettingPlugin_38", "fi-bcm-formplugin", new Object[0])).append(entry.getKey()).append('、').
							append(ResManager.loadKDString("浮动范围", "TemplateFloatSettingPlugin_39", "fi-bcm-formplugin", new Object[0])).append(message).append('，');
				}
			}
			getView().showTipNotification(String.format(ResManager.loadKDString("%s未设置浮动成员范围", "MultiViewTemplateProcess_97", "fi-bcm-formplugin", new Object[0]), sb.toString()));
		}
		Set<Integer> changeFormulaCellIds = new HashSet<>(10);
		Set<Integer> changeLockCellIds = new HashSet<>(10);
		if (ConfigServiceHelper.getBoolParam(this.getModelId(),"isSupportNewMytemplate")) {
			NewMyTemplateUtil.getAllCellFormulasDy(this.getSpreadModel(), changeFormulaCellIds, changeLockCellIds);
		}
		JSONObject object = toJsonObject(spreadJson);
		assert object != null;
		String rptjson = TempFormulaUtil.removeAccFormula(this.getSpreadModel(), object);
		NewMyTemplateUtil.clearSpecialCellMark(this.getSpreadModel());
		template.setRptSpreadJson(rptjson);

		// A deep copy made by serialising and deserialising the live model. The final builder and
		// the report data work on this copy, while the template data keeps the live model.
		String serial = getSpreadModelSerial();
		SpreadManager spreadCopy = JsonSerializerUtil.toSpreadManager(serial);

		FreeStyleTemplateFinalBuilder builder = new FreeStyleTemplateFinalBuilder(spreadCopy, template);
		builder.doBuildReport(true, true);

		template.setVarJson(getPageCache().get("mapposforeb"));
		template.setVarBase(getTemplateModel().getVarBase());
		// With no effective date, a version other than 1 only gets a warning and the save goes on.
		// Version 1, or no version number, gets the model's begin date and status "1". With a date
		// set, the stored status is reloaded so this save leaves it unchanged.
		if (template.getEffectiveDate() == null) {
			if (template.getVersionNumber() != null && template.getVersionNumber().compareTo(new BigDecimal(1)) != 0) {
				getView().showTipNotification(ResManager.loadKDString("模板需要维护版本生效日期，请点击版本化按钮进行维护。", "MultiViewTemplateProcess_94", "fi-bcm-formplugin", new Object[0]));
			} else {
				template.setEffectiveDate(EntityVersioningUtil.getModelBeginDate(getModelId()));
				template.setStatus("1");
			}
		} else {
			long id = template.getId();
			DynamicObject doj = QueryServiceHelper.queryOne("bcm_templateentity", "status", new QFilter("id", "=", id).toArray());
			if (doj != null) {
				String status = doj.getString("status");
				template.setStatus(status);
			}

		}

		QFilter filter = new QFilter("model", "=", template.getModelId());
		filter = filter.and(new QFilter("number", "=", template.getNumber())).and(new QFilter("group", "!=", template.getGroup()));
		filter = filter.and("templatetype", "in", TemplateTypeEnum.getCommonTemplateType());
		String templateentity = "bcm_templateentity";
		// A template number may repeat only within its own group, where rows share the number
		// across versions. A clash with another group of a common template type stops the save,
		// with nothing written.
		if(QueryServiceHelper.exists(templateentity, new QFilter[] { filter })) {
			getView().showTipNotification(String.format(ResManager.loadKDString("同一体系下已经存在编码为%s的模板!", "MultiViewTemplateProcess_36", "fi-bcm-formplugin", new Object[0]), template.getNumber()));
		} else {
			ScanSpreadMemberFill2TemplateModel(getSpreadModel(), spreadCopy, template);

			template.setData(getSpreadModelSerial());
			// 描述模板类型
			template.setTemplateType(findTemplateType(spreadCopy).getType());
			template.setRptData(getSpreadModelSerial(spreadCopy));
			TemplateUtil.dealTemplateCatalog(template, true);
			DynamicObject t = template.genDynamicObject();

			Object isNew = this.getFormCustomParam("isNew");
			QFilter permClassFilter = new QFilter("model", "=", template.getModelId());
			permClassFilter = permClassFilter.and(new QFilter("entityname", "=", templateentity));
			permClassFilter.and(new QFilter("entityid", "=", template.getId()));
			// Read before saving, so it holds the permission class from before this save for the
			// data permission log.
			DynamicObject dynamicObject = QueryServiceHelper.queryOne("bcm_permclass_entity", "permclass.id,permclass.number", new QFilter[] { permClassFilter });

			// Captured before the transaction because the row exists once the save runs. It stays
			// false only for a first save, which is the only case that gets default distribution
			// further down.
			boolean exists = QueryServiceHelper.exists(templateentity, getTemplateModel().getId());
			try (TXHandle tx = TX.required("bcm_template_save")) {
				try {
					//事务内不渲染界面
					saveTemplateCellRecords(template, changeFormulaCellIds, changeLockCellIds);
					TemplateExtendModelRefUtil.saveExtModelRefTemplate(spreadManager, getTemplateModel());
					long templateid = t.getLong("id");
					// The stored row is deleted and written again under the same key inside one
					// transaction, so any later failure rolls back both the delete and the new
					// row. The id is read from the old object before the delete.
					BusinessDataWriter.delete(t.getDataEntityType(), new Object[] { t.getPkValue() });
					// Replaces the data set earlier, and the dynamic object is generated again so
					// the saved row carries the new data.
					template.setData(JsonSerializerUtil.toJson(spreadManager));// 覆盖掉之前的rpt
					BusinessDataWriter.save(t.getDataEntityType(), new Object[] { template.genDynamicObject() });
					//保存bop报表模板
					saveBopOfTemplate(templateid);
					String isChangeDefault = getPageCache().get("isChangeDefault");
					// 空值判断
					if (null != isChangeDefault && isChangeDefault.equals(Boolean.TRUE.toString())) {
						String sql = "SELECT MAX(fversionnumber) AS version FROM T_BCM_Template WHERE fgroup=?";
						DataSet dataSet = DB.queryDataSet("version", BCMConstant.DBROUTE, sql, new Object[]{template.getGroup()});
						BigDecimal maxVersion = template.getVersionNumber();
						if (dataSet.hasNext()) {
							maxVersion = dataSet.next().getBigDecimal("version");
						}
						// 最新的是当前版本
						if (maxVersion.compareTo(template.getVersionNumber()) == 0) {
							sql = "update T_BCM_Template SET fhasdefaultauth=? WHERE fgroup=?";
							DB.update(BCMConstant.DBROUTE, sql, new Object[]{template.getIsDefaultHasAuth(), template.getGroup()});
						}
					}
					kd.fi.bcm.business.util.TemplateUtil.saveTemplateMemberInfo(template, spreadCopy);

					PermClassEntityHelper.savePermClass(t);

					// 重置联动映射Tag标识
					LinkageMappingUtil.setLinkTagForTemplateModels(getModelId(), Lists.newArrayList(getTemplateModel()));

					// Default distribution runs only for templates not saved by dimension, with
					// model parameter CM016 on, and only on the first save.
					if (!template.isSaveByDim()){
						boolean flag = ConfigServiceHelper.getBoolParam(this.getModelId(), "CM016");
						if(flag&&!exists) {
							defautDistribu();
							AppCacheServiceHelper.removeTemplateDispenseCache(MemberReader.findModelNumberById(getModelId()));
						}
					}
					TemplateServiceHelper.removeTemplateModelCacheByIds(getModelId(), new Object[]{template.getId()});
				} catch (Throwable e) {
					// Any failure rolls the whole save back and is rethrown. A failed operation
					// log is written only when the form was opened with the isNew parameter.
					tx.markRollback();
					if(null != isNew){
						writeOperationLog(getOperationSave(), template.getNumber(), template.getName(), ResultStatusEnum.FAIL.getName());
					}
					throw e;
				}
			}

			// Runs after the transaction has committed, so notifications and cache updates happen
			// only once the save has succeeded.
			if(DefaultPageDimSettingUtil.isChangeforPageSetting(getTemplateModel())) {
				getView().showTipNotification(ResManager.loadKDString("公式取数设置的默认页面维成员不在模板页面维范围内，请重新设置公式取数默认页面维。","MultiViewTemplateProcess_43", "fi-bcm-formplugin", new Object[0]));
			}
			SpreadUtils.updateCellOnUnchangeState(spreadManager.getBook(),false);
			getPageCache().remove("formulaedit");
			getPageCache().remove("isModified");
			cacheTemplateModel();
			cacheSpreadModel();

			writeOperationLog(getOperationSave(), template.getNumber(), template.getName(), ResultStatusEnum.SUCCESS.getName());
			String bizAppId = getBizAppId();
			DataPermLogHelper.saveDataPermissionLogs(template.getModelId(), template.getNumber(), (DynamicObject) template.getPermClass(), dynamicObject, DataPermLogMultiLangEnum.DistributeObject_TEMPLATE, log, bizAppId);
			getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "MultiViewTemplateProcess_38", "fi-bcm-formplugin", new Object[0]));
			SpreadClientInvoker.invokeSetSheetNameMethod(getClientViewProxy(), "template_spread", temName);

			// The window closes only when the close_window flag is set in the cache.
			if (isTrueFlagInCache("close_window")) {
				getView().close();
			}
		}
	}
	



}
