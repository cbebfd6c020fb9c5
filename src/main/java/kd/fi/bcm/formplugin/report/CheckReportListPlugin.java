/*
 * Backs the check-report list that opens over a consolidation report page: it shows check-result
 * rows limited to the formula settings of one template number in one model, and jumps from a
 * clicked result into the report cell behind it. The list filter is rebuilt from the show
 * parameters in setFilter and again after the note editor closes. Each build is also cached
 * byte-serialized in the page cache so the modal note editor can reuse it. Clicking a formula
 * hyperlink reloads the report row, picks the left or right formula, parses out dimension members
 * and a template, and builds a report postman. It then opens a new report tab, or reuses the
 * parent report view, selects the right tab, and highlights the matching spreadsheet cell. The
 * parent page's cache carries the selected and marked cell positions between clicks.
 */
package kd.fi.bcm.formplugin.report;

import com.alibaba.fastjson.JSONArray;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.events.CreateListColumnsListener;
import kd.bos.list.events.ListHyperLinkClickEvent;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.chkcheck.model.VTFormula;
import kd.fi.bcm.business.chkcheck.serviceHelper.ChkCheckReportListHelper;
import kd.fi.bcm.business.chkcheck.serviceHelper.ChkCheckServiceHelper;
import kd.fi.bcm.business.chkcheck.serviceHelper.ChkFormulaServiceHelper;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.dimension.helper.MemberServiceHelper;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.formula.model.IFormula;
import kd.fi.bcm.business.model.FilterOrgStructParam;
import kd.fi.bcm.business.script.CommonFormulaModel;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.TemplateServiceHelper;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.util.TemplateUtil;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.TemplateTypeEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.PeriodUtils;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.guidemenu.GuidePageUtils;
import kd.fi.bcm.formplugin.report.csl.CslReportProcessPlugin;
import kd.fi.bcm.formplugin.report.multi.ReportCacheService;
import kd.fi.bcm.formplugin.report.multi.ReportTabInfo;
import kd.fi.bcm.formplugin.report.postman.AbstractReportPostman;
import kd.fi.bcm.formplugin.report.postman.ReportPostmanFactory;
import kd.fi.bcm.formplugin.report.util.UnRefreshReportUtil;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.template.model.ISpreadModelSupplier;
import kd.fi.bcm.formplugin.template.util.TemplateExtDataAreaUtil;
import kd.fi.bcm.formplugin.util.ReportListUtil;
import kd.fi.bcm.spread.common.util.StringUtil;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;
import kd.fi.bcm.spread.formula.ParseException;
import kd.fi.bcm.spread.model.IDimMember;

/**
 * desc:勾稽报告弹框
 */
public class CheckReportListPlugin extends AbstractBaseListPlugin implements HyperLinkClickListener, CreateListColumnsListener {
	//BILL_LISTAP("billlistap")
	private static final String PREFIX_ENT = "Prefix_Ent_";
	protected final static String BILL_LISTAP = "billlistap";
	//SPREAD_KEY spreadManager字段Key--report
	protected final static String SPREAD_KEY = "report";

	/**
	 * Keys read from this list view's own show parameter: the common filter and template number
	 * feed getQFilter, and the model, runtime year/period and current entity are used when
	 * resolving relative members and choosing where to navigate.
	 */
	protected final static String QFILTER = "qfilter";
	protected final static String COMMON_FILTER = "commonFilter";
	protected final static String TEMP_NUMBER = "tempNumber";
	protected final static String MODEL_ID = "modelid";
	protected final static String REPORT_PERIOD_ID = "report_period_id";
	protected final static String REPORT_PERIOD_NUMBER = "report_period_number";
	protected final static String REPORT_YEAR_ID = "report_year_id";
	protected final static String REPORT_YEAR_NUMBER = "report_year_number";
	protected final static String REPORT_ENTITY = "report_entity";

	/**
	 * Resource project name passed to ResManager.loadKDString for the localized messages.
	 */
	private static final String FI_BCM_FORMPLUGIN = "fi-bcm-formplugin";
	/**
	 * Result-type field that is limited to the values in chkStsForReportCSL unless the list was
	 * opened as query-only.
	 */
	private static final String CHK_RESULT_TYPE = "chkresulttype";
	private static final String FULL_FORMULA = "fulllformula";
	private static final String FULL_RIGHT_FORMULA = "fullrformula";
	private static final String GROUP = "group";
	private static final String NUMBER = "number";
	private static final String MODEL = "model";

	// 勾稽状态为:提供所属录入数据操作的
	private static final List<String> chkStsForReportCSL  = Arrays.asList("2","3");
	/**
	 * Page-cache key holding the QFilter array serialized in setFilter; it stays empty until the
	 * first list query has run.
	 */
	private static final String CACHE_BILL_LIST_FILTER = "billListFilter";
	/**
	 * Parent page-cache key holding "row@col" of the cell last tagged, so the next focus can clear
	 * that tag before tagging the new cell.
	 */
	private static final String CHK_MARK_CELL = "chkMarkCell";
	/**
	 * 模板对象，子类注意提供实例化的模板对象 {@linkplain TemplateModel}
	 */
	protected TemplateModel template;
	/**
	 * 报表界面对象，注意提供实现
	 */
	protected SpreadManager spread;

	/**
	 * Parent page-cache key for the "row@col" of the chosen cell; it is removed at the start of
	 * each navigation and written again once a cell is focused.
	 */
	public static final String CHK_SELECTCELL = "chk_SelectCell";

	@Override
	public void initialize() {
		super.initialize();
		// The list control may be absent from the form, so listeners are attached only when it is
		// found.
		BillList billList = getView().getControl(BILL_LISTAP);
		if (billList!=null) {
			billList.addCreateListColumnsListener(this);
			billList.addPackageDataListener(this::packageData);
		}
	}

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);

		BillList billList = getView().getControl(BILL_LISTAP);
		// Replaces any existing filter with the one rebuilt from the show parameters before the
		// first bind.
		QFilter filter = getQFilter();
		billList.getFilterParameter().setFilter(filter);
		// Query-only mode shows every result type; otherwise only result types "2" and "3" are
		// listed.
		if (!this.isOnlyQuery()){
			billList.getFilterParameter().getQFilters().add(new QFilter(CHK_RESULT_TYPE, QCP.in, chkStsForReportCSL));
		}
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// Pushes the same result-type restriction to the client grid filter so the filter shown on
		// screen matches the server-side one; the compare code "17" is sent as given.
		if (!this.isOnlyQuery()) {
			List<Object> feature = new ArrayList<>();
			Map<String, Object> item = new HashMap<String, Object>();
			item.put("fieldName", CHK_RESULT_TYPE);
			item.put("value", chkStsForReportCSL);
			item.put("compare", Collections.singletonList("17"));
			feature.add(item);
			this.getView().executeClientCommand("setGridFilter", new Object[]{BILL_LISTAP, feature});
		}
	}

	/**
	 * 注册列表的过滤和超链接点击监听
	 * @param e 事件
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		BillList billList = getView().getControl("billlistap");
		String currentselecttab = (String) getView().getFormShowParameter().getCustomParam("currrentreport");
		// setFilter runs on every list query and re-adds the parameter-based filter, so paging or
		// user filtering cannot widen the result set.
		billList.addSetFilterListener(this::setFilter);
		billList.addHyperClickListener(this);
		billList.addListHyperLinkClickListener(this::hyperLinkClick);
	}

	@Override
	public void setFilter(SetFilterEvent e) {
		super.setFilter(e);
		QFilter filter = getQFilter();
		// Adds the parameter-based filter to the filters already collected by the base class and
		// the user.
		e.getQFilters().add(filter);
		// The whole filter list is serialized, so the note editor receives exactly the conditions
		// of the last query.
		this.getPageCache().put(CACHE_BILL_LIST_FILTER,
				ObjectSerialUtil.toByteSerialized(e.getQFilters().toArray(new QFilter[0])));
	}

	@Override
	public void hyperLinkClick(HyperLinkClickEvent arg) {
		// Only the "note" column is handled here; cell hyperlinks on formula columns arrive
		// through the list hyperlink overload instead.
		if (arg.getFieldName().equals("note")){
			String currentselecttab = (String) getView().getFormShowParameter().getCustomParam("currrentreport");
			FormShowParameter formShowParameter = new FormShowParameter();
			formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
			formShowParameter.setFormId("bcm_chknoteedit");
			// Uses the first selected row's key, so a row must be selected when the note link is
			// clicked.
			formShowParameter.setCustomParam("id", ((BillList)arg.getSource()).getSelectedRows().get(0).getPrimaryKeyValue());
			BillList billList = getControl("billlistap");
			billList.getFilterParameter();
			// This value comes from the last setFilter call; before any query it is null.
			formShowParameter.setCustomParam("filter",this.getPageCache().get(CACHE_BILL_LIST_FILTER));
			// getFormCustomParam is overridden to read the parent view's parameters, so the scheme
			// id comes from the report page that opened this list.
			formShowParameter.setCustomParam("cslschemeId", LongUtil.toLong(this.getFormCustomParam("cslscheme")));
			formShowParameter.setCustomParam("KEY_MODEL_ID", getModelId());
			// The action id must match the case in closedCallBack, which refreshes the list after
			// the editor closes.
			CloseCallBack cb = new CloseCallBack(this,"bcm_chknoteedit");
			formShowParameter.setCloseCallBack(cb);
			this.getView().showForm(formShowParameter);
		}
	 }

	/**
	 *
	 * @param e 重写方法，重新创建列表
	 */
	@Override
	public void createListColumns(BeforeCreateListColumnsArgs e) {
		ChkCheckReportListHelper.createListColumns(e);
	}

	/**
	 *
	 * @param e 重写方法，重写点击勾稽结果跳转
	 */
	@Override
	public void hyperLinkClick(ListHyperLinkClickEvent e) {
		// The link key is compared with formula UUIDs and the column id chooses left or right
		// formula; the row index is not used.
		getfixCellPosition(e.getKey(), e.getColId(), e.getIndex());
	}

	@Override
	public void packageData(PackageDataEvent e) {
		ChkCheckReportListHelper.packageData(e);
	}

	// 定位单元格
	private void getfixCellPosition(String fkey,String colKey,int index) {
		// Navigation from a clicked check result starts here; it ends early with a tip when the
		// formula has no template, and wraps any other failure in a business exception.
		BillList billList = getView().getControl("billlistap");
		DynamicObject dy = null;
		try {
			// The primary key must be a Long; a missing selection or another key type ends up in
			// the catch, which logs and throws resource key CheckReportListPlugin_3.
			long  selectPK= (long)billList.getCurrentSelectedRowInfo().getPrimaryKeyValue();
			dy = BusinessDataServiceHelper.loadSingle(selectPK, "bcm_chkreport");
		}catch (Exception e){
			log.error("\u52fe\u7a3d\u62a5\u544a\u70b9\u51fb\u8d85\u94fe\u63a5\u5b9a\u4f4d\u5355\u5143\u683c\u9519\u8bef\uff01",e);
			throw new KDBizException(ResManager.loadKDString("\u52fe\u7a3d\u62a5\u544a\u5df2\u91cd\u65b0\u751f\u6210\uff0c\u8bf7\u5237\u65b0\u52fe\u7a3d\u62a5\u544a\uff0c\u91cd\u65b0\u9009\u62e9\u884c\u3002", "CheckReportListPlugin_3", "fi-bcm-formplugin", new Object[0]));
		}
		long modelId = this.getModelId();
		// The model number is needed by PeriodUtils to turn relative year and period members into
		// concrete ones.
		String modelNum = QueryServiceHelper.queryOne("bcm_model", "number", new QFilter[]{new QFilter("id", "=", modelId)}).getString("number");

		String vformula = "";
		// Column keys that start with "l" read the full left formula; every other key reads the
		// full right formula.
		if (colKey.startsWith("l")){
			vformula = dy.getString("fulllformula");
		}else {
			vformula  = dy.getString("fullrformula");
		}
		try {
			// Judgement formulas point at no single cell, so the click does nothing.
			if (ChkFormulaServiceHelper.isJudgeFormula(vformula)){
				return;
			}
			VTFormula vtFormula = new VTFormula(vformula);
			String formula = "";
			// Finds the sub-formula whose UUID equals the link key; with no match the formula
			// stays empty and fails the template test below, showing the tip.
			for (IFormula f: vtFormula.getPair().p2) {
				if (f.getUUID().equals(fkey)){
					formula = f.toString();
					break;
				}
			}

			// XDM formulas carry their dimensions in a serialized model and take a separate route.
			if (ChkFormulaServiceHelper.isXdmFormula(formula)){
				xdmFormulaJump2TemplateReport(formula,dy);
				return;
			}
			// Only V formulas that name a template through "@TMP." can be traced to a report cell.
			if (!formula.contains("V(\"@TMP.")) {
				this.getView().showTipNotification(ResManager.loadKDString("\u8be5\u52fe\u7a3d\u516c\u5f0f\u672a\u5173\u8054\u4efb\u4f55\u62a5\u8868\u6a21\u677f\uff0c\u65e0\u6cd5\u5b9a\u4f4d\u3002",  "CheckReportListPlugin_4", FI_BCM_FORMPLUGIN, new Object[0]));
				return;
			}
			// Gives a map from dimension short number to member number, plus the template number
			// named in the formula.
			VTFormula.FormulaWithTempMemStr fs = vtFormula.getFormulaToMemStr(formula);

			// 若从新增勾稽公式中获取不到维度
			Map<String, String> sNumToMems = fs.getDimToMem_Num();
			String entityMemeberNumber = sNumToMems.get(DimTypesEnum.ENTITY.getShortNumber());
			// An entity that is missing, or that contains "_", is replaced by the row's own
			// organization, and the map is updated so the link map carries the real entity.
			if (StringUtils.isEmpty(entityMemeberNumber) || entityMemeberNumber.contains("_")) {
				entityMemeberNumber = dy.getDynamicObject("org").getString("number");
				sNumToMems.put(DimTypesEnum.ENTITY.getShortNumber(), entityMemeberNumber);
			}
			QFilter qfilter = new QFilter(MODEL, QCP.equals, this.getModelId());
			qfilter.and(NUMBER, QCP.equals, entityMemeberNumber);
			// Looks the entity up by model and number in the entity tree; if it is not found the
			// next line throws and the click fails through the generic catch.
			DynamicObject entityMemberDy = MemberServiceHelper.getBaseMember("bcm_entitymembertree","id", qfilter);
			long entityId  = entityMemberDy.getLong("id");

			// Members are resolved by number within the model; the year id here is replaced below
			// once relative years are handled.
			long scenarioId =     DimensionServiceHelper.getMemberDy(DimTypesEnum.SCENARIO.getShortNumber(), modelId, sNumToMems.get(DimTypesEnum.SCENARIO.getShortNumber())).getLong("id");
			long yearId =     DimensionServiceHelper.getMemberDy(DimTypesEnum.YEAR.getShortNumber(), modelId, sNumToMems.get(DimTypesEnum.YEAR.getShortNumber())).getLong("id");
			String yearNum = sNumToMems.get(DimTypesEnum.YEAR.getShortNumber());
			long periodId =0;
			// CurrentPeriod and LastPeriod are relative: the id is taken from the runtime report
			// period, and the map entry becomes the specific period PeriodUtils returns, if any. A
			// formula without a period entry throws here and is reported through the generic
			// catch.
			if (sNumToMems.get(DimTypesEnum.PERIOD.getShortNumber()).equals("CurrentPeriod") || sNumToMems.get(DimTypesEnum.PERIOD.getShortNumber()).equals("LastPeriod")) {
				periodId = getRptPeriodId();
				String periodRuntimeNum = getRptPeriodNumber();
				Optional<String> oPeriod = PeriodUtils.trans2SpecificPeriod(modelNum,periodRuntimeNum,sNumToMems.get(DimTypesEnum.PERIOD.getShortNumber()),true);
				oPeriod.ifPresent(s -> sNumToMems.put(DimTypesEnum.PERIOD.getShortNumber(), s));
			} else{
				periodId =     DimensionServiceHelper.getMemberDy(DimTypesEnum.PERIOD.getShortNumber(), modelId, sNumToMems.get(DimTypesEnum.PERIOD.getShortNumber())).getLong("id");
			}

			// Same handling for CurrentYear and LastYear, using the runtime report year and
			// PeriodUtils.trans2SpecificFy.
			if (sNumToMems.get(DimTypesEnum.YEAR.getShortNumber()).equals("CurrentYear") || sNumToMems.get(DimTypesEnum.YEAR.getShortNumber()).equals("LastYear")) {
				yearId = getRptYearId();
				String yearRuntimeNum = getRptYearNumber();
				Optional<String> oYear = PeriodUtils.trans2SpecificFy(modelNum,yearRuntimeNum,sNumToMems.get(DimTypesEnum.YEAR.getShortNumber()));
				oYear.ifPresent(s -> sNumToMems.put(DimTypesEnum.YEAR.getShortNumber(), s));
			} else {
				yearId =     DimensionServiceHelper.getMemberDy(DimTypesEnum.YEAR.getShortNumber(), modelId, sNumToMems.get(DimTypesEnum.YEAR.getShortNumber())).getLong("id");
			}

			long currencyId =    DimensionServiceHelper.getMemberDy(DimTypesEnum.CURRENCY.getShortNumber(), modelId, sNumToMems.get(DimTypesEnum.CURRENCY.getShortNumber())).getLong("id");

			// Converts short dimension keys to full dimension numbers, keeping their order; the
			// report page matches these keys against each cell's dimension numbers when locating
			// the cell.
			Map<String,String> linkMap = new LinkedHashMap<>(16);
			for (Map.Entry<String,String> entry : sNumToMems.entrySet()){
				linkMap.put(DimTypesEnum.getDimNumber(entry.getKey(), modelId),entry.getValue());
			}
			// 模板
			long tempId = getShowTemplateId(dy,yearId,periodId,modelId,fs.getTempNum());
			if (tempId == 0) {
				this.getView().showTipNotification(ResManager.loadKDString("\u8be5\u52fe\u7a3d\u516c\u5f0f\u672a\u5173\u8054\u4efb\u4f55\u62a5\u8868\u6a21\u677f\uff0c\u65e0\u6cd5\u5b9a\u4f4d\u3002", "CheckReportListPlugin_4", FI_BCM_FORMPLUGIN, new Object[0]));
				return;
			}

			// Runs the helper's distribution check on the resolved members and template before any
			// view is opened; an exception from it surfaces through the generic catch.
			ChkCheckReportListHelper.checkTemplateDistributionOrg(modelId, scenarioId, yearId, periodId, entityId, currencyId, tempId);

			// Keys expected by ReportPostmanFactory when it builds the postman without an open
			// report.
			Map<String, Long> map = new HashMap<>();
			map.put("entity", entityId);
			map.put("scene", scenarioId);
			map.put("fyear", yearId);
			map.put("period", periodId);
			map.put("currency", currencyId);
			map.put("model", this.getModelId());
			map.put("tem", tempId);
			// A missing "isselectentitytab" parameter defaults to sorting tabs by entity.
			boolean isSortByEntity = getView().getFormShowParameter().getCustomParam("isselectentitytab") == null ? true :
					(Boolean)getView().getFormShowParameter().getCustomParam("isselectentitytab");
			AbstractReportPostman postman = ReportPostmanFactory.getReportPostmanNoReport(isSortByEntity, map);

			handleFinTemplate(linkMap, postman, tempId, entityId, yearNum, periodId, scenarioId);

		}catch (ParseException p){
			return;
		}catch (Exception ext){
			log.error("\u52fe\u7a3d\u62a5\u544a\u70b9\u51fb\u8d85\u94fe\u63a5\u5b9a\u4f4d\u5355\u5143\u683c\u9519\u8bef\uff01",ext);
			throw new KDBizException(StringUtils.isEmpty(ext.getMessage())? ResManager.loadKDString("\u516c\u5f0f\u5f02\u5e38\u3002", "CheckReportListPlugin_5", FI_BCM_FORMPLUGIN, new Object[0]):ext.getMessage());
		}
	}

	/**
	 * xdm公式跳转到所在的模板报表
	 * @param vformula 公式字符串
	 * @param dy 勾稽报告记录
	 */
	private void xdmFormulaJump2TemplateReport(String vformula,DynamicObject dy) {
		try {

			// The XDM formula is parsed into bytes and deserialized into a CommonFormulaModel;
			// each dimension id below comes from that model, or from the report row's own field
			// when the model has none.
			CommonFormulaModel xdmFormulaBuilder = (CommonFormulaModel) ObjectSerialUtil.deSerializedBytes(ChkFormulaServiceHelper.parseXdmFormula(vformula));
			long entityId = xdmFormulaBuilder.getDimId(getCurModelNumber(), DimTypesEnum.ENTITY.getNumber()) == null ? dy.getLong("org.id") : xdmFormulaBuilder.getDimId(getCurModelNumber(), DimTypesEnum.ENTITY.getNumber());
			long scenarioId = xdmFormulaBuilder.getDimId(getCurModelNumber(),DimTypesEnum.SCENARIO.getNumber()) == null ? dy.getLong("scenario.id") : xdmFormulaBuilder.getDimId(getCurModelNumber(),DimTypesEnum.SCENARIO.getNumber());
			long yearId = xdmFormulaBuilder.getDimId(getCurModelNumber(),DimTypesEnum.YEAR.getNumber()) == null ? dy.getLong("year.id") : xdmFormulaBuilder.getDimId(getCurModelNumber(),DimTypesEnum.YEAR.getNumber());
			long periodId = xdmFormulaBuilder.getDimId(getCurModelNumber(),DimTypesEnum.PERIOD.getNumber()) == null ? dy.getLong("period.id") : xdmFormulaBuilder.getDimId(getCurModelNumber(),DimTypesEnum.PERIOD.getNumber());
			long currencyId = xdmFormulaBuilder.getDimId(getCurModelNumber(),DimTypesEnum.CURRENCY.getNumber()) == null ? dy.getLong("currency.id") : xdmFormulaBuilder.getDimId(getCurModelNumber(),DimTypesEnum.CURRENCY.getNumber());
			// The template number comes from the model's "template" condition; blank falls back to
			// the row's template.
			long tempId = getShowTemplateId(dy,yearId,periodId,getModelId(), (String) xdmFormulaBuilder.getCondition("template"));
			if (tempId == 0){
				this.getView().showTipNotification(ResManager.loadKDString("\u8be5\u52fe\u7a3d\u516c\u5f0f\u672a\u5173\u8054\u4efb\u4f55\u62a5\u8868\u6a21\u677f\uff0c\u65e0\u6cd5\u5b9a\u4f4d\u3002", "CheckReportListPlugin_4", FI_BCM_FORMPLUGIN, new Object[0]));
				return;
			}
			// Insertion order puts "extendsfield" first; when it is set, the cell search matches
			// extended-column headers instead of dimension members.
			Map<String,String> linkMap = new LinkedHashMap<>();
			linkMap.put("extendsfield", (String) xdmFormulaBuilder.getCondition("extendsfield"));
			// The entity member is always the row's organization, even when the formula supplies
			// an entity id.
			linkMap.put(DimTypesEnum.ENTITY.getNumber(),dy.getString("org.number"));
			linkMap.put(DimTypesEnum.SCENARIO.getNumber(),MemberReader.findMemberById(getCurModelNumber(),"bcm_scenemembertree",scenarioId).getNumber());
			linkMap.put(DimTypesEnum.YEAR.getNumber(),MemberReader.findMemberById(getCurModelNumber(),"bcm_fymembertree",yearId).getNumber());
			linkMap.put(DimTypesEnum.PERIOD.getNumber(),MemberReader.findMemberById(getCurModelNumber(),"bcm_periodmembertree",periodId).getNumber());
			linkMap.put(DimTypesEnum.CURRENCY.getNumber(),MemberReader.findMemberById(getCurModelNumber(),"bcm_currencymembertree",currencyId).getNumber());
			// The process member comes from the formula when present, otherwise from the row's
			// process.
			if (xdmFormulaBuilder.getDim(DimTypesEnum.PROCESS.getNumber()) == null){
				linkMap.put(DimTypesEnum.PROCESS.getNumber(),dy.getString("process.number"));
			}else {
				linkMap.put(DimTypesEnum.PROCESS.getNumber(),xdmFormulaBuilder.getDim(DimTypesEnum.PROCESS.getNumber()));
			}
			// Passes the row's parent organization so the postman can place the report under it.
			jump2TemplateReport(entityId,scenarioId,yearId,periodId,currencyId,linkMap,tempId,
					dy.getLong("orgparent.id"));
		}catch (Exception e){
			log.error("deSerializedBytes error!"+e);
			throw new KDBizException(StringUtils.isEmpty(e.getMessage())? ResManager.loadKDString("\u516c\u5f0f\u5f02\u5e38\u3002", "CheckReportListPlugin_5", FI_BCM_FORMPLUGIN, new Object[0]):e.getMessage());
		}
	}

	/**
	 * 跳转到模板报表
	 * @param entityId 填入维度id
	 * @param scenarioId 情景维度id
	 * @param yearId 年维度id
	 * @param periodId 期间维度id
	 * @param currencyId 币种维度id
	 * @param linkMap 维度值map
	 * @param tempId 模板id
	 * @param orgParentId 填入维度父id
	 */
	private void jump2TemplateReport(long entityId,long scenarioId,long yearId,long periodId,long currencyId,Map<String,String> linkMap,long tempId,long orgParentId){
		// Same postman keys as the V-formula path, plus the parent organization.
		Map<String, Long> map = new HashMap<>();
		map.put("entity", entityId);
		map.put("scene", scenarioId);
		map.put("fyear", yearId);
		map.put("period", periodId);
		map.put("currency", currencyId);
		map.put("model", this.getModelId());
		map.put("tem", tempId);
		map.put("orgparent", orgParentId);

		Boolean isselectentitytab = (Boolean)this.getView().getFormShowParameter().getCustomParam("isselectentitytab");
		// Null or true sorts tabs by entity, matching the default used on the V-formula path.
		boolean isSortByEntity = ( isselectentitytab == null || isselectentitytab ) ? true : false;
		AbstractReportPostman postman = ReportPostmanFactory.getReportPostmanNoReport(isSortByEntity, map);
		// The caption needs a year number, so the year member is looked up by id here.
		handleFinTemplate(linkMap, postman, tempId, entityId, MemberReader.findFyMemberById(getCurModelNumber(),yearId).getNumber(), periodId, scenarioId);
	}

	/**
	 * 根据数据填入情况展示对应模板
	 * @param dy 公式对应的勾稽报告信息
	 * @param fyid 年
	 * @param periodid 期间
	 * @param modelid 模型
	 * @param tempNum 模板编码
	 * @return 模板id
	 */
	private long getShowTemplateId(DynamicObject dy,long fyid,long periodid,long modelid,String tempNum){
		// Starts from the row's template; a non-blank template number searches that number in the
		// current model, excluding MSN and OTHERWP types, then maps each hit to the template
		// version valid for the given year and period.
		QFBuilder qfBuilder = new QFBuilder();
		long  tempId = dy.getLong("template.id");
		if(!StringUtil.isEmptyString(tempNum)){
			qfBuilder.add("number","=",tempNum);
			qfBuilder.add("model","=",this.getModelId());
			qfBuilder.add("templatetype","not in",Lists.newArrayList(TemplateTypeEnum.MSN.getType()+"",TemplateTypeEnum.OTHERWP.getType()+""));
			DynamicObjectCollection doc = QueryServiceHelper.query("bcm_templateentity","id",qfBuilder.toArray());
			Set<Long> ids = doc.stream().map(d-> d.getLong("id")).collect(Collectors.toSet());
			Map<Long,Long> id2Right = TemplateUtil.getRightTplIdByVersioned(modelid, fyid, periodid, ids);
			// If several mappings come back, the last one iterated wins; if none, the row's
			// template is kept, and a row with no template gives 0.
			for(Map.Entry<Long,Long> entry:id2Right.entrySet()){
				tempId = entry.getValue();
			}
		}
		return tempId;
	}

	/**
	 * 获取报告对应id
	 * @param postman
	 * @param orgid 组织id
	 * @param temId
	 * @return 报告id，不存在时为0
	 */
	private long getReportId(AbstractReportPostman postman,long orgid,long temId) {
		// Matches a stored report by all postman dimensions plus organization and template; 0
		// means the report has not been created yet.
		QFBuilder qf = new QFBuilder();
		qf.add("model", "=", postman.getModelPK());
		qf.add("fyear", "=", postman.getYearPK());
		qf.add("period", "=", postman.getPeriodPK());
		qf.add("scene", "=", postman.getScenarioPK());
		qf.add("currency", "=", postman.getCurrencyPK());
		qf.add("entity", "=", orgid);
		qf.add("template", "=", temId);
		DynamicObject report = BusinessDataServiceHelper.loadSingle("bcm_reportentity", "id", qf.toArray());
		return report == null ? 0 :report.getLong("id");
	}

	private void handleFinTemplate(Map<String,String> linkMap ,AbstractReportPostman postman,Long temId,Long orgId,String yearNum,long periodId,long scenarioId){
		// Tabs sorted by entity key the pair by template; otherwise the pair is keyed by
		// organization, with the report id as value in both cases.
		if (postman.isSortByEntity()) {
			postman.addPair(temId, getReportId(postman,orgId,temId));
		}else {
			postman.addPair(orgId, getReportId(postman,orgId,temId));
		}
		// The entity of the report already open; the report_entity parameter must be present or
		// the comparison below throws.
		String entityNum = this.getRptEntity();
		// The parent view is the open report page; its own parent hosts the main tabs where a new
		// report page can open.
		IFormView view = this.getView().getParentView();
		boolean isFromGuide = GuidePageUtils.isFromGuide(this.getView());
		IFormView parentPlugin = this.getView().getParentView().getViewNoPlugin(this.getView().getParentView().getPageId());
		// Clears the last chosen cell before navigating, so a stale position is not reused if no
		// cell is found.
		parentPlugin.getPageCache().remove(CHK_SELECTCELL);
		// A different entity needs a new multi-report page; the same entity reuses the report page
		// already open.
		if (!entityNum.equals(linkMap.get(DimTypesEnum.ENTITY.getNumber()))) {
			FormShowParameter formShowParameter = new FormShowParameter();
			formShowParameter.setFormId("bcm_multireportprocess");
			formShowParameter.setParentPageId(view.getParentView().getPageId());
			formShowParameter.setParentFormId(view.getParentView().getEntityId());
			// 从引导页进入时以模板编码和名称作为标题
			if(isFromGuide) {
				TemplateModel templateModel = TemplateServiceHelper.getTemplateModelById(temId);
				formShowParameter.setCaption(templateModel.getNumber() + " " + templateModel.getName());
			} else {
				formShowParameter.setCaption(getOpenFormCaption(postman, yearNum, periodId, scenarioId));
			}
			// The postman is passed serialized, with the link map under "numtomems" for locating
			// the cell on the new page.
			formShowParameter.setCustomParam("reportpostman", ObjectSerialUtil.toByteSerialized(postman));
			formShowParameter.setCustomParam("listPageID", this.getView().getPageId());
			formShowParameter.setCustomParam("numtomems", linkMap);
			formShowParameter.getOpenStyle().setShowType(ShowType.NewTabPage);
			formShowParameter.getOpenStyle().setTargetKey("_submaintab_");
			view.getParentView().showForm(formShowParameter);
			// Pushes the commands queued on the main view to the client so the new tab actually
			// opens.
			getView().sendFormAction(view.getParentView());
		} else {
			// 点击区域若是当前打开的模板
			if (ConfigServiceHelper.getBoolParam(Long.valueOf(this.getModelId()), "CM055")) {
				UnRefreshReportUtil.jumpFromCheckList(getView(),postman,linkMap);
				return;
			}

			IFormView childFormView = getView().getParentView();
			// The cell search reads "numtomems" from the parent report's show parameter first and
			// from ThreadCache second, so both are set before it runs.
			childFormView.getFormShowParameter().setCustomParam("numtomems", linkMap);
			ThreadCache.put("numtomems",linkMap);
			childFormView.cacheFormShowParameter();
			childFormView.activate();

			FormViewPluginProxy pluginProxy = childFormView.getService(FormViewPluginProxy.class);

			AbstractReportPostman pm = postman;
			// Locates and tags the cell before the plugins are asked to add or select the report
			// tab.
			fixCellPosition();
			// For each plugin on the report page: a tab-adding plugin receives the postman; a
			// CslReportProcessPlugin whose current tab matches the new key reselects it; in every
			// other case the cached tabs are scanned and the first matching tab is activated.
			pluginProxy.getPlugIns().forEach( e -> {
				if (IIncreaseReportTab.class.isAssignableFrom(e.getClass())){
					IIncreaseReportTab.class.cast(e).increaseReportTab(pm);
				}
				ReportCacheService cacheService = new ReportCacheService(getView().getParentView().getService(IPageCache.class));
				String curTabKey = cacheService.getReportTabInfoManager().getCurrSelectReportTabInfo().getTabKey();
				// The new tab key is built from the postman's first pair, the one added at the top
				// of this method.
				String newTabKey = pm.getTabKey(pm.getPairs().get(0));
				if(CslReportProcessPlugin.class.isAssignableFrom(e.getClass()) && isSelectSameTab(curTabKey,newTabKey)){
					CslReportProcessPlugin.class.cast(e).selectCurAgain();
					CslReportProcessPlugin.class.cast(e).destory();
				}else {
					for(ReportTabInfo tab:cacheService.getReportTabInfoManager().getTabs()){
						curTabKey = tab.getTabKey();
						if(isSelectSameTab(curTabKey,newTabKey)){
							Tab tabCtrl = (Tab) childFormView.getControl("reporttab");
							tabCtrl.activeTab(tab.getTabKey());
							break;
						}
					}
				}
			});
			getView().sendFormAction(childFormView);
		}
	}

	/**
	 * 判断是否为同一tab
	 * @param oldTabKey 老TabKey
	 * @param newTabKey 新TabKey
	 * @return boolean
	 */
	private boolean isSelectSameTab(String oldTabKey,String newTabKey){
		// Tab keys are "|"-separated and only the first two parts are compared; for example
		// "a|b|x" and "a|b|y" count as the same tab. A key with fewer than two parts throws.
		String[] split = oldTabKey.split("\\|");
		String[] newSplit = newTabKey.split("\\|");

		return split[0].equals(newSplit[0]) && split[1].equals(newSplit[1]);
	}

	/**
	 * 点击勾稽结果列表单元格查找对应的spread单元格
	 */
	private void fixCellPosition() {
		//numtomems,key=维度编码,value=成员number
		Map<String,String> map;
		// Prefers the link map stored in the parent report's show parameter and falls back to the
		// one put in ThreadCache.
		if (this.getFormCustomParam("numtomems") == null){
			map = (Map) ThreadCache.get("numtomems");
		}else {
			map = (Map) this.getFormCustomParam("numtomems");
		}

		SpreadManager spreadModel = this.getSpreadModel();
		String extFieldNumber = map.get("extendsfield");
		// Scans the first sheet and stops at the first cell for which the predicate returns true.
		this.getEffectiveSheet().iteratorCellsByPredicateBreak(c -> {
			// Without an extended field, a data cell matches when every member on it whose
			// dimension appears in the map has the mapped number; dimensions missing from the map
			// are ignored. With Entity=E1, Period=P1 in the map, a cell with E1, P1 and any
			// account matches, but one with P2 does not.
			if (c.isMdDataDomain() && StringUtils.isEmpty(extFieldNumber)) {
				boolean flag = true;
				for (IDimMember dimMember : c.getMemberFromUserObject()) {
					for (Map.Entry<String, String> entry : map.entrySet()){
						if (entry.getKey().equals(dimMember.getDimension().getNumber())&&!entry.getValue().equals(dimMember.getNumber())){
							flag = false;
						}
					}
				}
				if (flag){
					focusCell(c);
					return true;
				}
			} else {
				// With an extended field, the cell whose extended header column number equals it
				// matches, whatever its dimensions.
				if (StringUtils.isNotEmpty(extFieldNumber) && extFieldNumber.equals(spreadModel.getExtHeadCol2(c.getRow(),c.getCol()))) {
					focusCell(c);
					return true;
				}
			}
			return false;
		});
	}

	/**
	 * 聚焦到指定的单元格中
	 * @param c 找到的指定单元格
	 */
	private void focusCell(Cell c){
		// Selects a one-by-one range at the cell's row and column in the parent report's
		// spreadsheet.
		Map<String, Object> params = new HashMap<>();
		params.put(SpreadProperties.FieldInsertMethod.R.k(), c.getRow());
		params.put(SpreadProperties.FieldInsertMethod.C.k(), c.getCol());
		params.put(SpreadProperties.FieldInsertMethod.RC.k(), 1);
		params.put(SpreadProperties.FieldInsertMethod.CC.k(), 1);
		this.getView().getParentView().activate();
		SpreadClientInvoker.invokeSetSelectionsMethod(this.getView().getParentView().getService(IClientViewProxy.class), SPREAD_KEY, params);
		List<Map<String, Object>> markRedPoints = new ArrayList<>(2);
		if (this.getView().getParentView().getPageCache().get(CHK_MARK_CELL)!=null){
			// The cached position has the form "row@col"; that earlier cell is sent with false to
			// clear its tag, the new cell with true to set it.
			String[] split = this.getView().getParentView().getPageCache().get(CHK_MARK_CELL).split("@");
			markRedPoints.add(TemplateExtDataAreaUtil.packedCellMap4AllPoint(Integer.parseInt(split[0]), Integer.parseInt(split[1]), false));
		}
		markRedPoints.add(TemplateExtDataAreaUtil.packedCellMap4AllPoint(c.getRow(), c.getCol(), true));
		SpreadClientInvoker.invokeMethod(this.getView().getParentView().getService(IClientViewProxy.class), "setCellTag",
				SPREAD_KEY, markRedPoints);
		this.getView().sendFormAction(this.getView().getParentView());
		// Storing the positions is best effort: a failure is only logged, and the focus already
		// sent to the client stays.
		try{
			IFormView parentPlugin = this.getView().getParentView().getViewNoPlugin(this.getView().getParentView().getPageId());
			parentPlugin.getPageCache().put(CHK_SELECTCELL,c.getRow()+"@"+c.getCol());
			parentPlugin.getPageCache().put(CHK_MARK_CELL,c.getRow()+"@"+c.getCol());
		}catch (Exception e){
			log.error(e);
		}
	}

	/**
	 * @return 是否只查询
	 */
	private boolean isOnlyQuery(){
		// Expects a String parameter from the parent view; a missing parameter gives false.
		return Boolean.parseBoolean((String)this.getFormCustomParam("isonlyquery"));
	}

	@Override
	public IClientViewProxy getClientViewProxy() {
		// Client commands go to the parent report view, where the spreadsheet control lives.
		return this.getView().getParentView().getService(IClientViewProxy.class);
	}

	protected Sheet getEffectiveSheet() {
		// Only the first sheet of the book is searched.
		return this.getSpreadModel().getBook().getSheet(0);
	}

	public SpreadManager getSpreadModel() {
		// Taken from the first parent plugin that supplies a spread model and cached in the field;
		// if no plugin does, null is returned and the search runs again on the next call.
		if (spread == null) {
			FormViewPluginProxy pluginProxy = this.getView().getParentView().getService(FormViewPluginProxy.class);
			for (IFormPlugin plugin : pluginProxy.getPlugIns()) {
				if (ISpreadModelSupplier.class.isAssignableFrom(plugin.getClass())) {
					spread = ISpreadModelSupplier.class.cast(plugin).getSpreadModel();
					break;
				}
			}
		}
		return spread;
	}

	@Override
	public <T> T getFormCustomParam(String key) {
		// Reads the parent view's show parameters, unlike getModelId and the report getters, which
		// read this list's own parameters.
		return (T) this.getView().getParentView().getFormShowParameter().getCustomParam(key);
	}

	/**
	 * 生成的子页签名称
	 */
	private String getOpenFormCaption(AbstractReportPostman pm, String yearNum, long periodid, long scenarioId) {
		// Queries the record behind the postman's sort key, runs it through the merge-structure
		// filter for the given scenario, year number and period, and returns its name as the tab
		// caption.
		DynamicObject entity = QueryServiceHelper.queryOne(pm.getTabSort().getEntityNumber(),
				"name,id,number",
				new QFilter[] { new QFilter("id", QCP.equals, pm.getSortViewPK()) });
		DynamicObjectCollection dys = new DynamicObjectCollection();
		dys.add(entity);
		FilterOrgStructParam param = new FilterOrgStructParam(this.getModelId(), scenarioId, yearNum, periodid);
		EntityVersioningUtil.filterOrgsByMergeStruct(param, dys);

		return entity.getString("name");
	}

	/**
	 * 从ListShowParameter中获取过滤条件
	 * @return 过滤条件
	 */
	private QFilter getQFilter(){
		QFilter qFilter;
		// Without a common filter, the always-true condition 1=1 gives the later and() calls a
		// base to add to.
		if(this.getView().getFormShowParameter().getCustomParam(COMMON_FILTER)==null){
			qFilter = new QFilter("1","=",1);
		}else {
			qFilter = ReportListUtil.fromJsonArrayToQFilter((JSONArray) this.getView().getFormShowParameter().getCustomParam(COMMON_FILTER));
		}
		// Rows must point at a formula setting that belongs to the template number passed in the
		// show parameters.
		qFilter.and(new QFilter("chkformula","!=",0));
		List<Long> settingIds = ChkCheckServiceHelper.getFormulaSettingIdsByNum(Lists.newArrayList((String) this.getView().getFormShowParameter().getCustomParam(TEMP_NUMBER)), this.getModelId());
		qFilter.and("chkformula", QCP.in, settingIds);
		return qFilter;
	}

	@Override
	public long getModelId() {
		// Unboxes the model id parameter, which must be present as a Long.
		return (long) this.getView().getFormShowParameter().getCustomParam(MODEL_ID);
	}

	/*
	* @desc report_period_id
	*/
	private long getRptPeriodId() {
		// Runtime period id of the report page, used when a formula names a relative period.
		return  (long) this.getView().getFormShowParameter().getCustomParam(REPORT_PERIOD_ID);
	}

	/*
	 * @desc report_period_number
	 */
	private String getRptPeriodNumber() {
		// Runtime period number that PeriodUtils turns into a concrete period.
		return  (String) this.getView().getFormShowParameter().getCustomParam(REPORT_PERIOD_NUMBER);
	}

	/*
	 * @desc report_year_id
	 */
	private long getRptYearId() {
		// Runtime year id, used when a formula names a relative year.
		return  (long) this.getView().getFormShowParameter().getCustomParam(REPORT_YEAR_ID);
	}

	/*
	 * @desc report_year_number
	 */
	private String getRptYearNumber() {
		// Runtime year number that PeriodUtils turns into a concrete year.
		return  (String) this.getView().getFormShowParameter().getCustomParam(REPORT_YEAR_NUMBER);
	}
	/**
	 * 获取当前模板的填入数维度
	 * @return report_entity
	 */
	private String getRptEntity() {
		// Entity number of the report currently open; navigation compares the link entity against
		// it.
		return  (String) this.getView().getFormShowParameter().getCustomParam(REPORT_ENTITY);
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		String actionId = closedCallBackEvent.getActionId();
		// Only the note editor's callback is handled; other action ids pass through to the base
		// class.
		switch (actionId){
			case "bcm_chknoteedit":
				BillList billList = getView().getControl(BILL_LISTAP);
				QFilter filter = getQFilter();
				List<QFilter> qFilters = billList.getFilterParameter().getQFilters();
				// Re-adds the parameter filter, clears the selection and refreshes, so edited
				// notes show without widening the list.
				qFilters.add(filter);
				billList.clearSelection();
				billList.refresh();
				break;
		}
	}
}
