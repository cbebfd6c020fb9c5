package kd.fi.bcm.formplugin.report;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.formula.calculate.ctx.CalContext;
import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;
import kd.fi.bcm.business.mergecontrol.MergeControlHelper;
import kd.fi.bcm.business.model.FilterOrgStructParam;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.util.DataCollectUtil;
import kd.fi.bcm.business.util.SpreadMemUtil;
import kd.fi.bcm.business.util.TransMemberUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.ReportStatusEnum;
import kd.fi.bcm.common.enums.config.ConfigEnum;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.common.util.Point;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.report.style.EXTReportStyleHandle;
import kd.fi.bcm.formplugin.report.style.LockSheetLogic;
import kd.fi.bcm.formplugin.report.style.ReportStyleHandle;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.spread.SpreadEasyInvoker;
import kd.fi.bcm.spread.datacollect.ReportCalculateHelper;
import kd.fi.bcm.spread.datacollect.SpecialCalLogic;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;
import kd.fi.bcm.spread.model.DimMember;
import kd.fi.bcm.spread.model.IDimMember;

public class AbstractMultiReportPlugin extends AbstractReportBasePlugin implements IIncreaseReportTab, IActiveReportTab,
		BeforeF7SelectListener {

	private final boolean supportNewLink = ConfigServiceHelper.getGlobalBoolParam(ConfigEnum.IS_SUPPORT_NEWLINK.getNumber());
	protected long modelId = 0L;
	private boolean iscallStyle = false;
	/**
	 * 执行公式类型为newrptinfo的计算
	 */
	protected void calculateNewrptinfoFormulas() {
		Map<String, String> dim2Num = getMapViewPoint();
		Map<DimTypesEnum, Object> numbers = getCurrentReportCommonParam("number");
		String orgnum = numbers.get(DimTypesEnum.ENTITY).toString();
		String cur = dim2Num.get(DimTypesEnum.CURRENCY.getNumber());
		// The currency shorthand is resolved before the context is built, and written back into
		// dim2Num so that each cell's dimension map also carries the concrete currency.
		cur = getConcreteCY(cur);
		dim2Num.put(DimTypesEnum.CURRENCY.getNumber(), cur);
		ICalContext ctx = new CalContext(getModelNumber(), orgnum, numbers.get(DimTypesEnum.YEAR).toString(),
				numbers.get(DimTypesEnum.PERIOD).toString(), numbers.get(DimTypesEnum.SCENARIO).toString(), cur);
		ctx.setProperty("templateId", getTemplateId());
		ctx.setProperty("orgpnumber",
				MemberReader.findEntityMemberById(getModelNumber(), getCurrentOrgId()).getParent().getNumber());

		Map<String, String> errorMsg = new HashMap<>(16);
		Map<String, String> errorformulas =  new HashMap<>(16);
		Map<String, String> cowRolnumbers = new HashMap<>();
		// The same cowRolnumbers map is given to fixGetAttrFormulaHandle and refilled by the
		// filter for every cell, so it must stay one shared instance and not be replaced.
		SpecialCalLogic.fixGetAttrFormulaHandle(ctx, getSpreadModel(), cowRolnumbers);
		List<String> cellAxis = ReportCalculateHelper.calculateSheet(getEffectiveSheet(), ctx,
				(cell) -> this.checkNewrptOrGetAttr(dim2Num, cowRolnumbers, cell),
				(error) -> {
					errorMsg.put(error.getDims(), error.getError());
					errorformulas.put(error.getDims(), error.getFormula());
				});
		if(!cellAxis.isEmpty()) {
			cellAxis.forEach(axis -> {
				Point p = ExcelUtils.pos2Point(axis);
				Cell c = getEffectiveSheet().getCell(p.y, p.x);
				Object v = c.getValue();
				// A failed cell holds the exception as its value; the message and formula are
				// recorded under the cell axis, such as "B3", and the value is cleared.
				if(v instanceof Exception) {
					errorMsg.put(axis, DataCollectUtil.getErrorMsg((Exception)v));
					errorformulas.put(axis, c.getFormula());
					c.setValue(null);
				}
				// Formula prefixes are compared in lower case, so "GET_DIM_ATTR(...)" and
				// "get_dim_attr(...)" are treated the same.
				if(c.getFormula().toLowerCase(Locale.ENGLISH).startsWith("get_dim_attr") || c.getFormula().toLowerCase(Locale.ENGLISH).startsWith("getjlentry")) {
					c.setChangeVal(true);
				}
			});
		}
	}

	/**
	 * Filter for calculateSheet. It selects newrptinfo cells always, and get_dim_attr or
	 * getjlentry cells unless skipped below. As a side effect it resets cowRolnumbers to the view
	 * point plus the cell's own members, with the cell's members winning.
	 */
	private Boolean checkNewrptOrGetAttr(Map<String, String> dim2num, Map<String, String> cowRolnumbers, Cell cell){
		if(cell.getFormula().toLowerCase(Locale.ENGLISH).startsWith("newrptinfo")){
			return Boolean.TRUE;
		}else if(cell.getFormula().toLowerCase(Locale.ENGLISH).startsWith("get_dim_attr") || cell.getFormula().toLowerCase(Locale.ENGLISH).startsWith("getjlentry")){
			// A get_dim_attr cell in the data domain whose data type is not text is left out of
			// this calculation.
			if(cell.getFormula().toLowerCase(Locale.ENGLISH).startsWith("get_dim_attr") && cell.isMdDataDomain() && getCellDataType(cell) != DataTypeEnum.TXT){
				return Boolean.FALSE;
			}
			cowRolnumbers.clear();
			cowRolnumbers.putAll(dim2num);
			if(cell.isMdDataDomain() && cell.getMemberFromUserObject() != null){
				for(IDimMember mem : cell.getMemberFromUserObject()){
					cowRolnumbers.put(mem.getDimension().getNumber(), mem.getNumber());
				}
			}
			return Boolean.TRUE;
		}
		return Boolean.FALSE;
	}

	/**
	 * 将DC, PC，EC 转换为货币类型
	 * @param cur 货币类型的简写
	 * @return 具体的货币编码
	 */
	public String getConcreteCY(String cur){
		// EC is handled first, and in work-paper templates DC too, so the DC branch below only
		// sees DC outside work-paper templates.
		if ("EC".equals(cur)
				|| (isWorkPaperTemplate() && "DC".equals(cur))) {
			cur = MemberReader.findEntityMemberById(getModelNumber(), getCurrentOrgInfo().p1).getCurrency();
		}
		if("DC".equals(cur)){
			String bp = SpreadMemUtil.getMemFromFilter(getSpreadModel(), DimTypesEnum.PROCESS.getNumber());
			// Without a process member in the filter, DC is returned as "DC".
			if (bp != null) {
				cur = TransMemberUtil.transOrgAndCurbyOrgId(getModelId(), getRealOrgInfo().p1, bp, cur, 0L, 0L).p2;
			}
		}
		if("PC".equals(cur)){
			DynamicObject obj = BusinessDataServiceHelper.loadSingle(getCurrentOrgInfo().p1, DimEntityNumEnum.ENTITY.getEntityNum(), "parent.currency.number");
			cur = obj.getString("parent.currency.number");
		}
		return cur;
	}

	/**
	 * 将报表中成员为DC的单元格转换EC
	 */
	protected void transOrgEcValue() {
		Map<String,String> mapViewPoint = new HashMap<>(16);
		genTuples(getSpreadModel().getFilter().getViewPointDomain(), mapViewPoint);
		genTuples(getSpreadModel().getFilter().getPageDomain(), mapViewPoint);
		boolean hasOrgDim = mapViewPoint.containsKey("Entity");// 判断维度
		boolean hasCurrencyDim = mapViewPoint.containsKey("Currency");// 判断维度
		String comBpNum = mapViewPoint.get(DimTypesEnum.PROCESS.getNumber());// 业务流程维不一定在报表中
		// Cells are only rewritten when neither Entity nor Currency appears in the view point or
		// page domain.
		if(!hasOrgDim && !hasCurrencyDim){// 视图上既无实体维也无货币维时，逐个单元格切换成员
			getSpreadModel().getBook().getSheet(0).iteratorCells( c -> {
				if(c.isMdDataDomain()){
					c.getMemberFromUserObject().forEach(m -> {
						// The return below only ends this lambda call, so later members of the
						// same cell are still visited.
						if(m.getDimension().getNumber().equals("Currency") && m.getNumber().equals("DC") ) {
							// 成员为DC的单元格按实体转换币种
							String entityNumber = null;
							long entityId = 0L;
							for(IDimMember member : c.getMemberFromUserObject()) {
								if(DimTypesEnum.ENTITY.getNumber().equals(member.getDimension().getNumber())) {
									entityNumber = member.getNumber();
									entityId = MemberReader.findMemberByNumber(getModelNumber(), DimTypesEnum.ENTITY.getNumber(), entityNumber).getId();
									break;
								}
							}
							if(StringUtils.isEmpty(entityNumber)) {// 不存在实体维度成员，则考虑视图上
								entityNumber = mapViewPoint.get(DimTypesEnum.ENTITY.getNumber());
								entityId = MemberReader.findMemberByNumber(getModelNumber(), DimTypesEnum.ENTITY.getNumber(), entityNumber).getId();
							}
							// A process member on the view point takes precedence over the cell's
							// own process member.
							String bpnumber = StringUtils.isNotEmpty(comBpNum) ? comBpNum : (String) c.getMemberFromUserObjectDimNumbers().get(DimTypesEnum.PROCESS.getNumber());
							Pair<String,String> oac = TransMemberUtil.transOrgAndCurbyOrgId(getModelNumber(),
									entityId, bpnumber, "DC", 0L, 0L);
							((DimMember)m).setOriNumber(m.getNumber());
							m.setNumber(oac.p2);
							return;
						}
					});
				}
			});
		}
	}

	/**
	 * Asks the client spread control named "report" to call back into the server method named by
	 * callBackMethod, routed through the "invokeAction" callback.
	 */
	protected void invokeCallBack(String callBackMethod) {
		Map<String, Object> params = new HashMap<>(2);
		params.put(SpreadProperties.CallBackActionMethod.CALLBACK.k(), "invokeAction");
		params.put(SpreadProperties.CallBackActionMethod.INVOKEMETHOD.k(), callBackMethod);
		SpreadClientInvoker.invokeCallBack(getClientViewProxy(), "report", params);
	}
	/**
	 * Runs controlSpreadStyle at most once per plugin instance. Later calls are ignored even with
	 * a different style map.
	 */
	private void callBackControlSpreadStyle(Map<String, Object> spreadStyle){
		if (!iscallStyle) {
			controlSpreadStyle(spreadStyle);
			iscallStyle = true;
		}

	}

	protected void lockDataAreaRange(SpreadEasyInvoker invoker) {
		// Locks the whole sheet from the first row and column up to its maximum row and column
		// counts.
		invoker.lockCell(0, 0, getEffectiveSheet().getMaxRowCount(), getEffectiveSheet().getMaxColumnCount());
	}

	/**
	 * 控制电子表格的样式和功能开启或关闭
	 */
	protected void controlSpreadStyle(Map<String, Object> spreadStyle) {
		// Templates not saved by dimension skip all style control, including the EXT handle and
		// the phase-submit checks.
		if(!getTemplateModel().isSaveByDim()){
			return;
		}

		getPageCache().put("KEY_MODEL_ID", getModelId() + "");
		String appid = getBizAppId();
		// Only the CM and RPT applications go through the lock logic. Other applications get just
		// the EXT style handle.
		if (ApplicationTypeEnum.CM.getAppnum().equals(appid) || ApplicationTypeEnum.RPT.getAppnum().equals(appid)) {
			ReportStyleHandle reportStyleHandle = new ReportStyleHandle(this);
			if (spreadStyle == null) {
				Map<DimTypesEnum, Object> ids = getCurrentReportCommonParam("id");
				if (ids.get(DimTypesEnum.ENTITY) != null) {
					DynamicObject orgCurrency = getCurrencyDynaObjByOrgId(
							Long.parseLong(ids.get(DimTypesEnum.ENTITY).toString()),
							Long.parseLong(ids.get(DimTypesEnum.YEAR).toString()),
							Long.parseLong(ids.get(DimTypesEnum.PERIOD).toString()));
					LockSheetLogic lo = new LockSheetLogic(this, ids, orgCurrency, isLeafNodeOfEntity(), isCSTE(), isCWPPortProcess(), isView());
					SpreadEasyInvoker invoker = new SpreadEasyInvoker(getClientViewProxy(), getSpreadKey());
					boolean isSetStyle = false;
					if(lo.checkIsOnlyRead() || isSource()) {
						if(isSource()) {
							getEffectiveSheet().getUserObject().put("issource", true);
						}
						reportStyleHandle.statusControl(true);
						lockDataAreaRange(invoker);
						isSetStyle = true;
						getPageCache().put("locksheet", "true");
						
					} else {
						invoker.unlockCell(0, 0, getEffectiveSheet().getMaxRowCount(), getEffectiveSheet().getMaxColumnCount());
						if (reportStyleHandle.isCommitOrCompleteForReport()) {
							SpreadClientInvoker.invokeLockSheetMethod(getClientViewProxy(), "report",
									Collections.singletonList(getEffectiveSheet().getSheetName()));
						} else if(getTemplateModel().isSaveByDim()){
							reportStyleHandle.statusControl(false);
							isSetStyle = true;
						}
						getPageCache().remove("locksheet");
					}
					// Reached only on the committed or complete path, where the sheet is locked on
					// the client.
					if(!isSetStyle) {
						reportStyleHandle.statusControl(true);
					}
					
				} else {
					reportStyleHandle.statusControl(false);
				}
			} else {
				reportStyleHandle.statusControl(false);
			}
		}
		EXTReportStyleHandle handle = new EXTReportStyleHandle(this);
		handle.statusControl();
		// Any cell carrying a phase-submit lock hides the clear and copy-history buttons; with
		// none, both are shown again.
		if (ConfigServiceHelper.getBoolParam(modelId, "CM010")) {// 是否启用分阶段多版本提交
			List<Long> psLockeds = new ArrayList<>(16);
			Sheet sheet = getEffectiveSheet();
			sheet.iteratorCells(cell -> {
				Object psLocked = cell.getUserObject().get("phasesubmitlocked");
				if (psLocked != null) {
					Long grpid;
					// The lock group id may arrive as an Integer or a Long; Integers are widened
					// and anything else is cast to Long.
					if (psLocked instanceof Integer) {
						grpid = ((Integer) psLocked).longValue();
					} else {
						grpid = (Long) psLocked;
					}
					psLockeds.add(grpid);
				}
			});
			if (!psLockeds.isEmpty()) {
				getView().setVisible(Boolean.FALSE, new String[] { "allclean" });
				getView().setVisible(Boolean.FALSE, new String[] { "btn_copyhis" });
			} else {
				getView().setVisible(Boolean.TRUE, new String[] { "allclean" });
				getView().setVisible(Boolean.TRUE, new String[] { "btn_copyhis" });
			}
			psLockeds.clear();
		}
	}

	public boolean isReadOnlyByOrgVersioning() {
		// The result is cached per thread under a fixed key, so checkEntityName and the view
		// update only run on the first call. It is false when any of the four tree fields is
		// missing or no entity is selected.
		return (Boolean) ThreadCache.get("isReadOnlyByOrgVersioning", () -> {
			boolean isReadOnlyByOrgVersioning = false;
			DataEntityPropertyCollection properties = getModel().getDataEntityType().getProperties();
			if (properties.containsKey("bcm_entitymembertree") &&
					properties.containsKey("bcm_scenemembertree") &&
					properties.containsKey("bcm_fymembertree") &&
					properties.containsKey("bcm_periodmembertree")) {
				DynamicObject org = (DynamicObject) getModel().getValue("bcm_entitymembertree");
				if (org == null) {
					return isReadOnlyByOrgVersioning;
				}
				DynamicObjectCollection orgTree = QueryServiceHelper.query("bcm_entitymembertree", "id,name,number,isleaf,copyfrom,longNumber,bizchangerds.changetype, bizchangerds.bizeffdate, bizchangerds.bizexpdate, namechangerds.namerds,namechangerds.nameeffdate,namechangerds.nameexpdate", new QFBuilder().add("id", "=", org.getLong("id")).toArray());
				DynamicObject scenario = (DynamicObject) getModel().getValue("bcm_scenemembertree");
				DynamicObject year = (DynamicObject) getModel().getValue("bcm_fymembertree");
				DynamicObject period = (DynamicObject) getModel().getValue("bcm_periodmembertree");
				FilterOrgStructParam param = new FilterOrgStructParam(getModelId(), scenario.getLong("id"), year.getString("number"), period.getLong("id"));
				param.setFrom(FilterOrgStructParam.FROM_REPORT_SAME);
				EntityVersioningUtil.filterOrgsByMergeStruct(param, orgTree);
				// The report is read-only when the merge structure for the selected scenario, year
				// and period filters the entity out.
				isReadOnlyByOrgVersioning = orgTree.isEmpty();
				checkEntityName(org);
				getView().updateView("bcm_entitymembertree");
			}
			return isReadOnlyByOrgVersioning;
		});
	}

	protected void initBtnState() {
		execBtnDisplayStrategy(getReportRecord(getPageCache().get("tasktype")));
	}

	private void execBtnDisplayStrategy(DynamicObject report) {
		setRPTEnable(false, "editdescription");
		// A missing report record is treated as unweaved.
		ReportStatusEnum rptStatus = report == null ? ReportStatusEnum.UNWEAVE : ReportStatusEnum.getStatusEnumBy(report.getString("reportstatus"));
		if (isOnlyReadTemplate() || isUsageQueryTemplate()) {
			setRPTEnable(false, "attachmentpanelap");
		} else {
			setRPTEnable(true, "btn_complete", "btn_weaving", "btn_commit", "btn_datacollect", "btn_checkupchk", "btn_convert", "attachmentpanelap");
		}
		// Statuses not listed here leave button visibility as it is.
		switch (rptStatus) {
			case BACK:
			case WEAVING:
			case UNWEAVE:
				if (isCsl()) {//合并抵消
					if(getTemplateModel().isSaveByDim()){
						visibleBtn("btn_save", "btn_complete", "btn_refresh", "allclean", "btn_allclean", "btn_export", "btn_import");
					} else {
						visibleBtn("btn_save", "btn_complete", "btn_refresh", "allclean", "btn_allclean", "btn_export", "btn_import", "btn_datacollect");
					}
				} else if(isCSTE()) {// CSTE
					visibleBtn("btn_save", "btn_complete", "btn_refresh", "allclean", "btn_allclean", "btn_export", "btn_import");
				} else{
					visibleBtn("btn_save", "btn_complete", "btn_calculate", "btn_datacollect", "allclean", "btn_allclean");
				}
				visibleBtn("btn_ybcarried");
				if (ConfigServiceHelper.getGlobalBoolParam("isSupExtMerge"))
					visibleBtn("btn_mergeext");
				else
					hideBtn("btn_mergeext");
				hideBtn("btn_weaving", "btn_commit", "btn_back");
				break;
			case COMPLETE:
				setRPTEnable(false, "attachmentpanelap");
				visibleBtn("btn_weaving", "btn_commit", "btn_export", "btn_import");
				if (isCsl())//合并抵消
					hideBtn("btn_save", "btn_complete", "btn_back", "btn_refresh", "allclean", "btn_allclean", "btn_datacollect", "btn_ybcarried");
				else
					hideBtn("btn_save", "btn_complete", "btn_back", "btn_calculate", "btn_datacollect", "allclean", "btn_allclean", "btn_ybcarried");
				hideBtn("btn_mergeext");
				break;
			case COMMIT:
				visibleBtn("btn_back", "btn_export", "btn_import");
				if (isCsl())//合并抵消
					hideBtn("btn_save", "btn_weaving", "btn_complete", "btn_commit", "btn_refresh", "allclean", "btn_allclean", "btn_datacollect", "btn_ybcarried");
				else
					hideBtn("btn_save", "btn_weaving", "btn_complete", "btn_commit", "btn_calculate", "btn_datacollect", "allclean", "btn_allclean", "btn_ybcarried");
				hideBtn("btn_mergeext");
				break;
			default:
				break;
		}
		boolean isLeafNode = isLeafNodeOfEntity();
		getView().setVisible((isCsl() || isLeafNode), "btn_convert");
		if (isLeafNode) {
			hideBtn("btn_mergesum");
		}
		// These run last so that they override the visibility set by the report status above.
		hideLinkQueryBtn();
		hideBtnByVersionOrg();
	}

	/**
	 * 当前组织被引用锁定时，隐藏编辑类按钮
	 */
	private void hideBtnByVersionOrg(){
		Map<DimTypesEnum, Object> idparam = getCurrentReportCommonParam("id");
		// The ids are cast as Long; a missing id fails when unboxed.
		long yearId = (Long) idparam.get(DimTypesEnum.YEAR);
		long periodId = (Long) idparam.get(DimTypesEnum.PERIOD);
		long sceneId = (Long) idparam.get(DimTypesEnum.SCENARIO);
		long orgId = (Long) idparam.get(DimTypesEnum.ENTITY);
		boolean isVersionOrg = MergeControlHelper.isQuoteLocked(getModelId(), sceneId, yearId, periodId, orgId);

		if(isVersionOrg){
			hideBtn("btn_save", "btn_weaving", "btn_complete", "btn_commit", "btn_calculate", "btn_datacollect","allclean", "btn_allclean", "btn_checkupchk", "btn_ybcarried", "btn_convert", "btn_copyhis", "btn_extdata2olap");
		}
	}
	protected void hideLinkQueryBtn(){
		// supportNewLink is read once when the plugin is created. Exactly one of the two
		// link-query button sets is hidden.
		if(supportNewLink){
			hideBtn("linkgl", "linkdetailaccount", "linkcashflow");
		} else {
			hideBtn("linkquery");
		}
	}

	/**
	 * 隐藏按钮
	 */
	protected void hideBtn(String... ctlKeys) {
		// Hiding btn_save sets the "notSave" page-cache flag and showing it clears the flag, so
		// btn_save visibility should only change through hideBtn and visibleBtn.
		if(Arrays.stream(ctlKeys).anyMatch(c -> c.equals("btn_save"))){
			getPageCache().put("notSave", "0");
		}
		getView().setVisible(false, ctlKeys);
	}

	/**
	 * 显示按钮
	 */
	protected void visibleBtn(String... ctlKeys) {
		if(Arrays.stream(ctlKeys).anyMatch(c -> c.equals("btn_save"))){
			getPageCache().remove("notSave");
		}
		getView().setVisible(true, ctlKeys);
	}
	/**
	 * In this class saving is always allowed.
	 */
	public boolean isCanSave() {
		return true;
	}
}
