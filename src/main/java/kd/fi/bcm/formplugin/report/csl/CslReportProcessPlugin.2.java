package kd.fi.bcm.formplugin.report.csl;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.convert.ctx.SimpleVo;
import kd.fi.bcm.business.convert.query.ExchangeQueryHelper;
import kd.fi.bcm.business.epm.EPMUtils;
import kd.fi.bcm.business.olap.IRelaMembSupplier;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.util.TemplateRangeService;
import kd.fi.bcm.business.util.TransMemberUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DataSourceEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.formplugin.report.CHKMultiTabReportProcessPlugin;
import kd.fi.bcm.formplugin.report.extreport.ExtReportModelHandle;
import kd.fi.bcm.formplugin.report.extreport.ExtReportViewHandle;
import kd.fi.bcm.formplugin.report.floatreport.AutoFloatLogicImpl;
import kd.fi.bcm.formplugin.report.floatreport.AutoFloatUtil;
import kd.fi.bcm.formplugin.report.formula.ReportFormulaUtil;
import kd.fi.bcm.formplugin.report.postman.AbstractReportPostman;
import kd.fi.bcm.formplugin.report.style.EXTReportStyleHandle;
import kd.fi.bcm.formplugin.spread.SpreadEasyInvoker;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.ReportDataRefleshService;
import kd.fi.bcm.spread.model.dao.ExtDataHandleService;

/**
 * 合并报表数据填报插件
 */
public class CslReportProcessPlugin extends CHKMultiTabReportProcessPlugin implements MainPage {

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		// The two show-more cases return early when a tip was shown, so they skip the attachment
		// panel refresh at the end of this method. Every other case falls through to it.
		switch (evt.getItemKey()) {
		case "btn_refresh":
			itemClickFresh();
			break;
		case "btn_showsource":
			showSourcePage();
			break;
		case "btn_newtap":
			showNewPage();
			break;
		case "btn_modify":
			// Switches back to the tab whose key is cached under "tabkey_selected" before the
			// report is reloaded.
			super.switchTab(getPageCache().get("tabkey_selected"));
			super.loadReport();
			break;
		case "btn_offset":
			// Offset runs only when the model has an audit-trail dimension and the current
			// audit-trail member is the total. Otherwise only a tip is shown.
			if(isExistAuditTrailDimension() && isATTotal()) {
				// The "Offset" flag is put in ThreadCache and is not removed in this method, so it
				// stays set for the rest of this request.
				ThreadCache.put("Offset", true);
				// Both cached spread models are dropped so the next read cannot return the
				// pre-offset model.
				getPageCache().remove(KEY_SPREAD_MODEL);
				ThreadCache.remove(KEY_SPREAD_MODEL);
		        getCurrentTabModel().setSpreadJson(getTemplateModel().getRptSpreadJson(), getTemplateModel().getRptData());
		        getCurrentTabModel().cache();
				// The spread is rebuilt from the template data. The current filter and "dataunit"
				// are copied onto it before it replaces the field, because they are read from the
				// old model.
				SpreadManager newsm = JsonSerializerUtil.toSpreadManager(getTemplateModel().getRptData());
				newsm.setFilter(getSpreadModel().getFilter());
				newsm.getBook().getSheet(0).getUserObject().put("dataunit", getEffectiveSheet().getUserObject("dataunit"));
				spread = newsm;
				this.reloadReportSchema();
				this.refreshReport();
				this.updateClientSpreadValues();
				// The success notification appears only when the refresh above left a "cwp" entry
				// in ThreadCache. Otherwise a tip is shown.
				if(ThreadCache.get("cwp") != null) {
					this.getView().showSuccessNotification(ResManager.loadKDString("\u5220\u9664\u6210\u529f\u3002", "CslReportProcessPlugin_3", "fi-bcm-formplugin", new Object[0]));
				}else {
					this.getView().showTipNotification(ResManager.loadKDString("\u5f53\u524d\u62a5\u8868\u6ca1\u6709\u6307\u5b9a\u62b5\u9500\u5217\u6216\u4e0d\u5b58\u5728\u53ef\u5220\u9664\u7684\u5df2\u62b5\u9500\u884c\u3002", "CslReportProcessPlugin_4", "fi-bcm-formplugin", new Object[0]));
				}
				anchor();
			}else {
				this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u5148\u5207\u6362\u5230\u6570\u636e\u6c47\u603b", "CslReportProcessPlugin_5", "fi-bcm-formplugin", new Object[0]));
			}
			break;
		case "btn_allclean":
			actionAllClean();
			break;
		case "btn_schemecollect":
		case "btn_collect":
			actionSchemeCollect();
			break;
		case "bar_formulaview":
			beforeShowFormulaView();
			break;
		case "bar_formulalogview":
			beforeShowFormulaLogView();
			break;
		case "bar_cvtformulaview":
			beforeShowCvtFormulaView();
			break;
		case "ext_showmore":
			// showMoreData returns true when it stopped with a tip and loaded nothing.
			if(showMoreData(false)) {
				return;
			}
		break;
		case "b1tn_showall":
			if(showMoreData(true)) {
				return;
			}
			break;
		case "btn_extdata2olap":
			// Both guards end the click before the rule runs: first the period state, then the
			// consolidation submit status.
			if (checkPeriodCanNotSave()) {
                this.getView().showTipNotification(ResManager.loadKDString("\u5f53\u524d\u7ec4\u7ec7\u6570\u636e\u671f\u95f4\u5df2\u5173\u95ed\u6216\u672a\u5f00\u542f\uff0c\u65e0\u6cd5\u8fdb\u884c\u64cd\u4f5c\u3002", "AbstractMultiReportPlugin_52", "fi-bcm-formplugin", new Object[0]));
                return;
            }
			if (checkECSubmitStatus()) {
                this.getView().showTipNotification(ResManager.loadKDString("\u667a\u80fd\u5408\u5e76\u6d41\u7a0b\u72b6\u6001\u5df2\u63d0\u4ea4\u6216\u5df2\u5f52\u6863\uff0c\u65e0\u6cd5\u8fdb\u884c\u64cd\u4f5c\u3002", "CslReportProcessPlugin_293", "fi-bcm-formplugin", new Object[0]));
                return;
            }
            execExtData2OlapBizRule();
            // Refreshes after the rule so the grid shows the values it wrote.
            itemClickFresh();
            this.getView().showSuccessNotification(ResManager.loadKDString("\u6267\u884c\u5b8c\u6210\uff0c\u53ef\u5728\u89c4\u5219\u6267\u884c\u60c5\u51b5\u4e2d\u67e5\u770b\u65e5\u5fd7\u3002", "CslReportProcessPlugin_294", "fi-bcm-formplugin", new Object[0]));
            break;
		case "btn_unit0":
		case "btn_unit3":
		case "btn_unit4":
		case "btn_unit6":
		case "btn_unit7":
		case "btn_unit8":
			openAnalysisHelperView(true);
			break;
        case "btn_analysishelper":
        	openAnalysisHelperView(false);
        	break;
        case "btn_openexcel":
        	getView().showTipNotification(ResManager.loadKDString("\u8bf7\u786e\u4fdd\u5df2\u5b89\u88c5WPS\u6216Office\u548c\u6700\u65b0\u7248\u672c\u7684EPM\u5ba2\u6237\u7aef\uff0c\u5982\u65e0\u6cd5\u6253\u5f00\u8bf7\u8054\u7cfb\u7cfb\u7edf\u7ba1\u7406\u5458\u3002", "ReportListPlugin_90", "fi-bcm-formplugin", new Object[0]));
			JSONObject reportObject = getEPMReportObject(Lists.newArrayList(getTemplateId()));
			String epmUrl = EPMUtils.getEPMUrl(getApplicationType().index, getModelId(), reportObject);
		    getView().download(epmUrl);
        	break;
        case "btn_mergeext":
        	selectExtMergeType();
        	break;
        case "btn_saveversion":
        	beforeshowReportVersionSaveView();
        	break;
        case "btn_viewversioindata":
        	showReportVersionView();
        	break;
		case "btn_mergesum":
        	// The permission check applies only in CM mode. The merge parameter page opens in
        	// either case.
        	if(isCM()){
        		doCheckPermission("bcm_mergecontrollist", "13X5UC=DY6XF", getModelId(), getBizAppId());
        	}
        	showMergeParma();
        	break;
		default:
			break;
		}
		// After any handled button, the attachment panel is refreshed if the annotate tab
		// currently shows attachments.
		Tab reporttab = this.getControl("annotatetab");
		if("attachment".equals(reporttab.getCurrentTab())) {
			this.showAttachmentPanel();
		}
		
	}
	private void showSourcePage() {
		// The source page needs the source measure enabled in the model. Without it, only a tip is
		// shown and no form opens.
		if(!OlapServiceHelper.checkMeasure(getModelNumber(), FacTabFieldDefEnum.FIELD_SOURCE.getField())) {
			this.getView().showTipNotification(ResManager.loadKDString("\u672a\u542f\u7528\u6570\u636e\u6765\u6e90\u6807\u8bb0\uff0c\u5982\u9700\u4f7f\u7528\u8bf7\u5230\u4f53\u7cfb\u754c\u9762\u4fee\u6539\u542f\u7528\u3002", "CslReportProcessPlugin_301", "fi-bcm-formplugin", new Object[0]));
			return;
		}
		FormShowParameter formShowParameter = this.getNewPageParam();
		formShowParameter.setCustomParam("issource", true);
		formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		this.getView().showForm(formShowParameter);
	}
	@Override
	public boolean isModified() {
		// The source view never reports modifications, whatever the parent state is.
		if(isSource()) {
			return false;
		}
		return super.isModified();
	}
	/**
	 * 分屏填报
	 */
	private void showNewPage() {
		FormShowParameter formShowParameter = getNewPageParam();
		// When model parameter CM055 is on, the split screen opens "bcm_unrefreshreport" instead
		// of the form id set in getNewPageParam.
		if(ConfigServiceHelper.getBoolParam(getModelId(),"CM055")) {
			formShowParameter.setFormId("bcm_unrefreshreport");
		}
		formShowParameter.setCustomParam("isewtap", true);
		formShowParameter.getOpenStyle().setShowType(ShowType.NewWindow);
		// A new global id per page id lets each click open a separate window rather than reuse an
		// existing page.
		formShowParameter.setPageId("newreporttap"+GlobalIdUtil.genGlobalLongId());
		this.getView().showForm(formShowParameter);	
	
		writeLog(ResManager.loadKDString("\u5206\u5c4f\u586b\u62a5", "CslReportProcessPlugin_35", "fi-bcm-formplugin", new Object[0]),String.format(ResManager.loadKDString("%s \u6253\u5f00\u5206\u5c4f\u586b\u62a5\u3002", "CslReportProcessPlugin_36", "fi-bcm-formplugin", new Object[0]), getReportMsgForLog()));
	}
	/**
	 * 获取表单参数
	 */
	private FormShowParameter getNewPageParam() {
		FormShowParameter formShowParameter = new FormShowParameter();
		// All custom params of the current form are copied first. "reportpostman" is then
		// overwritten with the rebuilt postman.
		formShowParameter.getCustomParams().putAll(this.getView().getFormShowParameter().getCustomParams());
		String postman = (String) this.getView().getFormShowParameter().getCustomParam("reportpostman");
		// The postman is deserialized from the current page's string, so clearing its pairs
		// changes only this copy.
		AbstractReportPostman reportpostman =  (AbstractReportPostman)ObjectSerialUtil.deSerializedBytes(postman);
		reportpostman.getPairs().clear();
		DynamicObject reportrecord = queryReportRecord(commonFilterMap());
		// The report record id falls back to 0 when no record matches the current filters.
		long repid =reportrecord!= null ? reportrecord.getLong("id") : 0L;
		// Exactly one pair is kept. Its key is the template id when sorted by entity, otherwise
		// the current org id.
		if(reportpostman.isSortByEntity()) {
			reportpostman.addPair(this.getTemplateId(),repid);
		}else {
			reportpostman.addPair(this.getCurrentOrgId(),repid);
		}
		formShowParameter.getCustomParams().put("reportpostman", ObjectSerialUtil.toByteSerialized(reportpostman));
		formShowParameter.setCustomParam("sourcepageselect", getReportTabInfoManager().getCurrSelectReportTabInfo().getPageViewFilterString());
		formShowParameter.setFormId("bcm_cslreportprocess");
		return formShowParameter;
	}
	
	
	/**
	 * Returns true when a tip was shown and nothing loaded, and false after data was loaded.
	 * Show-all is rejected for extension areas. For float areas it first sets the thread page size
	 * to -1.
	 */
	private boolean showMoreData(boolean isShowAll) {
        PositionInfo selPos = this.getSpreadModel().getInAreaPositionByRow(this.getSelectorStartRow(), this.getSelectorStartCol());
        if (selPos != null) {
            if (selPos.getExtendInfo() != null) {
                if (isShowAll) {
                    this.getView().showTipNotification(ResManager.loadKDString("\u62d3\u5c55\u7ef4\u533a\u57df\u6682\u4e0d\u652f\u6301\u8be5\u529f\u80fd\u3002", "AbstractMultiReportPlugin_263", "fi-bcm-formplugin", new Object[0])); 
                    return true;
                }
                extDataShowMore();
            } else {
                if (isShowAll) {
                    AutoFloatLogicImpl.setThreadPageSizeSetting(getModelId(), -1);
                }
                floatDataShowMore();
            }
        } else if (isShowAll) {
            this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u5148\u9009\u4e2d\u6d6e\u52a8\u6570\u636e\u533a\u57df\u7684\u5355\u5143\u683c\uff0c\u518d\u70b9\u51fb\u663e\u793a\u5168\u90e8\u6570\u636e\u3002", "AbstractMultiReportPlugin_266", "fi-bcm-formplugin", new Object[0]));
            return true;
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u5148\u9009\u4e2d\u6d6e\u52a8\u6570\u636e\u533a\u57df\u6216\u62d3\u5c55\u533a\u57df\u7684\u5355\u5143\u683c\uff0c\u518d\u70b9\u51fb\u663e\u793a\u66f4\u591a\u6570\u636e\u3002", "AbstractMultiReportPlugin_265", "fi-bcm-formplugin", new Object[0]));
            return true;
        }
        return false;
    }
	
    private void floatDataShowMore() {
        int r = this.getSpreadSelector().getStartRow();
        int c = this.getSpreadSelector().getStartCol();
        this.getView().showLoading(new LocaleString(ResManager.loadKDString("\u6570\u636e\u52a0\u8f7d\u4e2d\uff0c\u8bf7\u7a0d\u540e...", "AbstractMultiReportPlugin_20", "fi-bcm-formplugin", new Object[0])));
        // Original float formulas are collected before paging, because the later copy to the
        // client depends on them.
        ReportFormulaUtil.collectOriginFloatFormula(getSpreadModel());
        AutoFloatLogicImpl impl = new AutoFloatLogicImpl(this, this.getView(), true);
        impl.setRelaMembSupplier(getOrgRelaMembSupplier());
        impl.setPeriodSupplier((IRelaMembSupplier) getPeriodRelaMembSupplier());
        impl.setSchemeId(this.getSchemeId());
        impl.nextPageFloat(isBase64Model(), r, c);
        // 刷新后的数据
        boolean isInner = TemplateRangeService.handleViewPointRange("bcm_entitymembertree", getTemplateModel());
        // The position is read again after nextPageFloat, which may have changed the area layout.
        PositionInfo selPos = this.getSpreadModel().getInAreaPositionByRow(this.getSelectorStartRow(), this.getSelectorStartCol());

        new ReportDataRefleshService().refleshByPosition(this.getSpreadModel(), selPos, impl.getNextRangeModel(), this.getModelNumber(),
            isInner ? (IRelaMembSupplier) getViewpointOrgRelaMembSupplier() : getOrgRelaMembSupplier(), (IRelaMembSupplier) getPeriodRelaMembSupplier());
        //清空当前数据区域下对应的存储为0的格子中的值；
        AutoFloatLogicImpl.clearNoDataRC(this.getSpreadModel(), this);
        AutoFloatUtil.reGenerateSeqCol(this.getSpreadModel(), new SpreadEasyInvoker(this.getClientViewProxy(), "report"));
        ReportFormulaUtil.copyExcel(getSpreadModel(), this.getClientViewProxy(), "report");
        updateFrontFormulaToData();
        // "needCheckPerm" is set only around the client update and removed right after it.
        ThreadCache.put("needCheckPerm", 1);
        this.updateClientSpreadValues();
        ThreadCache.remove("needCheckPerm");
        setICMemeberBackgroundColor();
        this.cacheSpreadModel();
        this.getView().hideLoading();    
    }
    private void extDataShowMore() {
        int r = this.getSpreadSelector().getStartRow();
        int c = this.getSpreadSelector().getStartCol();
        this.getView().showLoading(new LocaleString(ResManager.loadKDString("\u6570\u636e\u52a0\u8f7d\u4e2d\uff0c\u8bf7\u7a0d\u540e...", "AbstractMultiReportPlugin_20", "fi-bcm-formplugin", new Object[0])));
        
        ExtReportViewHandle viewHandle = new ExtReportViewHandle(this.getClientViewProxy(), "report", this.getView());
        viewHandle.setPlugin(this);
        String modelShowNumber = MemberReader.findModelSNumberById(getModelId());
        ExtReportModelHandle modelHandle = new ExtReportModelHandle(getModelId(), modelShowNumber, getSpreadModel(), getTemplateModel(), viewHandle);
        modelHandle.setPageSize(ExtDataHandleService.getPageSizeSetting(getModelId()));
        //先复位原有的SeqNo方便后面找重新插入位置（seq0）
        AutoFloatUtil.clearOldSeqInfo(this.getSpreadModel());
        modelHandle.nextPageExtDataFloat(this.getTemplateModel().getIsOnlyRead(), this.getSpreadModel(), r, c, this.getOrgRelaMembSupplier()); 
        AutoFloatUtil.reGenerateSeqCol(this.getSpreadModel(), new SpreadEasyInvoker(this.getClientViewProxy(), "report"));
        this.cacheSpreadModel();
        //刷新后处理只读跟冻结
        EXTReportStyleHandle handle = new EXTReportStyleHandle(this);
        handle.statusControl();
        this.getView().hideLoading();
    }
    
    @Override
    protected boolean isExtReport() {
		boolean isExtReport = false;
		// A report counts as an extension report only when it saves by dimension and at least one
		// area has extend info. Without an area manager it is false.
		if(getTemplateModel().isSaveByDim() && getSpreadModel().getAreaManager() != null) {
			for (PositionInfo positionInfo : getSpreadModel().getAreaManager().getPostionInfoSet()) {
				if(positionInfo.getExtendInfo() != null) {
					isExtReport = true;
				}
			}
		}
    	return isExtReport;
	}
	@Override
	protected boolean isCanClearExtReport() {
		// These are the audit-trail members treated as input members in the clear rules below.
		Set<String> inputATs = Sets.newHashSet("EntityInput","DataCollection");
		DynamicObjectCollection atDoc = QueryServiceHelper.query("bcm_audittrialmembertree",
				"number,datasource",
				new QFilter[] {new QFilter("model.id", "=", getModelId())});
		// Audit-trail numbers whose data source is table adjustment.
		Set<String> cwpAt = atDoc.stream().filter(d -> d.getString("datasource").equals(DataSourceEnum.TABLEADJUSTMENT.getOIndex()))
				.map(m -> m.getString("number")).collect(Collectors.toSet());
		Map<DimTypesEnum, Object> commonIdParams = getCurrentReportCommonParam("id");
		Map<DimTypesEnum, Object> commonNumParams = getCurrentReportCommonParam("number");
		Map<String, String> commonMemberMap = this.getCommonMemberMap();
		Long orgId = (Long) commonIdParams.get(DimTypesEnum.ENTITY);
        String orgNum = (String) commonNumParams.get(DimTypesEnum.ENTITY);
        Long sceneId = (Long) commonIdParams.get(DimTypesEnum.SCENARIO);
        Long yearId = (Long) commonIdParams.get(DimTypesEnum.YEAR);
        Long periodId = (Long) commonIdParams.get(DimTypesEnum.PERIOD);
        String currencyNum =  (String) commonNumParams.get(DimTypesEnum.CURRENCY);
        String processNumber = commonMemberMap.get(DimTypesEnum.PROCESS.getNumber());
        // DC and EC are placeholders. They are resolved to the real currency number for the org,
        // process and period.
        if("DC".equals(currencyNum) || "EC".equals(currencyNum)) {
        	Pair<String, String> pair = TransMemberUtil.transOrgAndCurbyOrgId(getModelId(), orgId, processNumber,
        			currencyNum, yearId, periodId);
        	currencyNum = pair.p2; 
        }
        boolean isAutoConvert = ExchangeQueryHelper.getAutoConvert(getModelId(), sceneId, yearId, periodId,
                SimpleVo.newOne(orgNum, orgId));
        String at = commonMemberMap.get(DimTypesEnum.AUDITTRIAL.getNumber());
        String entyNum = (String)commonNumParams.get(DimTypesEnum.ENTITY);
        IDNumberTreeNode orgNode = MemberReader.findEntityMemberByNum(getModelNumber() , entyNum);
        // isEC is true when the resolved currency equals the org's own currency.
        boolean isEC = currencyNum.equals(orgNode.getCurrency());
        // This second resolution passes 0 for year and period. Its p2 is compared with the org
        // currency in the RAdj rule.
        Pair<String, String> pair = TransMemberUtil.transOrgAndCurbyOrgId(getModelId(), orgId, processNumber,currencyNum, 0L, 0L);
        boolean isPOrg =isLeafOrLabel(DimTypesEnum.ENTITY.getNumber(),entyNum);
        // Returns true, after showing a tip, at the first extension area whose rules all fail. It
        // returns false when every extension area passes or none exists.
        for (PositionInfo positionInfo : getSpreadModel().getAreaManager().getPostionInfoSet()) {
			if (positionInfo.getExtendInfo() != null) {
				String extGroup = positionInfo.getExtendInfo().getExtGroup();
				QFilter modelQF = new QFilter("model.id", "=", getModelId());
				QFilter numQF = new QFilter("number", "=", extGroup);
				DynamicObject dy = QueryServiceHelper.queryOne("bcm_structofextend", "isparticipmerge",new QFilter[] { modelQF , numQF});
				// isparticipmerge is read per extension group, matched by model and by group
				// number.
				boolean isInMerge = dy.getBoolean("isparticipmerge");
				boolean isCanClear = false;
				// The rules are OR-ed, so any one match permits clearing. EIRpt needs the org's
				// own currency and an input audit trail. When isPOrg holds, the group must also
				// stay out of the merge.
				if (!isPOrg && "EIRpt".equals(processNumber) && isEC && inputATs.contains(at)) {
					isCanClear = true;
				}
				if (isPOrg && "EIRpt".equals(processNumber) && isEC && inputATs.contains(at) && !isInMerge) {
					isCanClear = true;
				}
				// IRpt needs a currency other than the org's own and an input audit trail. When
				// isPOrg holds, the period must also not be auto-converted and the group must stay
				// out of the merge.
				if (!isPOrg && "IRpt".equals(processNumber) && !isEC && inputATs.contains(at)) {
					isCanClear = true;
				}
				if (isPOrg && "IRpt".equals(processNumber) && !isEC && inputATs.contains(at) && !isAutoConvert
						&& !isInMerge) {
					isCanClear = true;
				}
				// Adjustment processes need a table-adjustment audit trail. RAdj also requires the
				// org currency to differ from the resolved currency.
				if ("ERAdj".equals(processNumber) && cwpAt.contains(at)) {
					isCanClear = true;
				}
				if (!orgNode.getCurrency().equals(pair.p2) && "RAdj".equals(processNumber) && cwpAt.contains(at)) {
					isCanClear = true;
				}
				if (!isCanClear) {
					getView().showTipNotification(ResManager.loadKDString("\u5f53\u524d\u8fc7\u7a0b\u3001\u5ba1\u8ba1\u7ebf\u7d22\u6210\u5458\u4e0d\u53ef\u8fdb\u884c\u6574\u8868\u6e05\u9664\u3002", "AbstractMultiReportPlugin_92",
							"fi-bcm-formplugin", new Object[0]));
					return true;
				}
			}
		}
        return false;
	}

}
