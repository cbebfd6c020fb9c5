/*
 * Configures a Desp formula for investment data: an existing formula passed in by the caller is
 * decoded into form fields, the user edits them, and on confirm the formula text is rebuilt from
 * the selected members and returned with a display name. Decoding goes through
 * initParameterValues, which splits the function's arguments and hands them to
 * checkAndInitParameters to fill the model by looking up each number within the current model. The
 * change-type picker is limited to enabled records of the current model, and that same filter is
 * reused when a change type is looked up by number.
 */
package kd.fi.bcm.formplugin.invest;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.common.enums.invest.InvFetchType;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.model.ResultBox;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.spread.formula.ExcelFormulaPaserHelper;
import kd.fi.bcm.spread.formula.expr.FunctionExpr;

/**
 * @description Desp公式配置
 * 
 */
public class DespFunctionSettingPlugin extends EspFunctionSettingPlugin {

	private static final WatchLogger log = BcmLogFactory.getWatchLogInstance(DespFunctionSettingPlugin.class);

	private static final String CHANGE_TYPE = "invchangetype";
	private static final String FETCH_TYPE = "numbertype";

	@Override
	public void initialize() {
		super.initialize();
		BasedataEdit basedata = (BasedataEdit) this.getControl(CHANGE_TYPE);
		// The listener is registered only when the form contains the change-type field; without it
		// no F7 filter is added.
		if(basedata != null ) {
			basedata.addBeforeF7SelectListener(this);
		}
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
		super.beforeF7Select(beforeF7SelectEvent);
			// 基础资料选择前事件（可在此处增加对基础资料F7的过滤）
			beforeF7SelectEvent.addCustomQFilter(this.getQFilter());
	}

	public QFilter getQFilter(){
		Long modelid=this.getModelId();
		// Only change types of the current model whose enable flag is "1" are offered or matched.
		QFilter qFilter=new QFilter("model", "=", modelid).and("enable","=","1");
		return qFilter;
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		//界面提示设置
		this.getModel().setValue("invholderorg", ResManager.loadKDString("投资单位","EspFunctionSettingPlugin_1", "fi-bcm-formplugin"));
		this.getModel().setValue("investorg", ResManager.loadKDString("被投资单位","EspFunctionSettingPlugin_2", "fi-bcm-formplugin"));

		String curform = this.getView().getFormShowParameter().getParentFormId();
		// Outside the change-formula page, the template editor and draft mode, the member picker
		// holderorg is shown; in those three contexts the text field invholderorg, just filled
		// with a prompt label, is shown instead.
		if (!"bcm_invchangeformula".equals(curform) && !"bcm_invsheettemplateedit".equals(curform) && !Boolean.TRUE.equals(this.getView().getFormShowParameter().getCustomParam("is_draft"))) {
			this.getView().setVisible(false, "invholderorg");
			this.getView().setVisible(true, "holderorg");
		}else {
			this.getView().setVisible(true, "invholderorg");
			this.getView().setVisible(false, "holderorg");
		}

		// Runs after the labels are set, so a holder number parsed from the formula overwrites the
		// invholderorg prompt.
		initParameterValues();

	}

	public void initParameterValues() {
		List<String> parameters = new ArrayList<>(10);
		String formula = (String) getFormCustomParam("formula");
		if (!StringUtils.isEmpty(formula)) {
			try {
				// The cast expects the top-level expression to be a function call; any parse or
				// cast failure, or any exception from the checks below, is rethrown as an
				// invalid-formula error naming the formula text.
				FunctionExpr expr = (FunctionExpr) ExcelFormulaPaserHelper.parse(formula);
				expr.getParameters().forEach(e -> {
					// Quotes are stripped from each argument, so Desp("A","B",...) yields the
					// plain values A, B and so on, in argument order.
					String param = e.toString().replaceAll("\"", "");
					parameters.add(param);
				});

				// Validation errors such as a wrong argument count are shown as a notification
				// rather than thrown.
				ResultBox resultBox = checkAndInitParameters(parameters);
				if (resultBox.isError()) {
					this.getView().showErrorNotification(resultBox.getMessageText());
				}
			} catch (Exception ex) {
				throw new KDBizException(String.format(
						ResManager.loadKDString("%s 无效公式", "VFormulaPlugin_0", "fi-bcm-formplugin"), formula));
			}

		}
		// Runs whether or not a formula was passed in.
		checkchangetypeMust();
	}

	// 父页面不是模板编辑页面或投资公式选择页面时，变动类型为必录
	private void checkchangetypeMust() {
		// This checks the parent view's own form id, while afterCreateNewData uses getParentFormId
		// from this page's show parameter, and the two checks use different lists of parents.
		String parentFormId = this.getView().getParentView().getFormShowParameter().getFormId();

		if(!"bcm_invsheettemplateedit".equalsIgnoreCase(parentFormId) &&
				!"bcm_formulapicker_invest".equalsIgnoreCase(parentFormId) ) {
			BasedataEdit basedataEdit = (BasedataEdit)getControl(CHANGE_TYPE);
			if(basedataEdit != null) {
				basedataEdit.setMustInput(Boolean.TRUE);
			}
		}

	}

	@Override
	public void click(EventObject evt) {
		Control control = (Control) evt.getSource();
		String key = control.getKey();
		if ("confirm".equals(key)) {
			validateData();
			// Each unset field contributes an empty string, so an empty selection still yields a
			// quoted empty argument at its position.
			String sNumber = this.getModel().getValue("scenario") == null ? "" : ((DynamicObject) this.getModel().getValue("scenario")).getString("number");
			String yNumber = this.getModel().getValue("year") == null ? "" : ((DynamicObject) this.getModel().getValue("year")).getString("number");
			String pNumber = this.getModel().getValue("period") == null ? "" : ((DynamicObject) this.getModel().getValue("period")).getString("number");
			String hNumber = this.getModel().getValue("holderorg") == null ? "" : ((DynamicObject) this.getModel().getValue("holderorg")).getString("number");
			String invchangetype = this.getModel().getValue(CHANGE_TYPE) == null ? "" : ((DynamicObject) this.getModel().getValue(CHANGE_TYPE)).getString("number");
			String numberType = getNumbertype();

			// Builds seven quoted arguments in the order that checkAndInitParameters reads back;
			// the seventh is always empty. For example, change type CT1, fetch type N, scenario S,
			// year FY, period M1 and holder H give Desp("CT1","N","S","FY","M1","H","").
			String invFormula = "Desp(\"" + invchangetype + "\",\"" + numberType + "\",\"" + sNumber + "\",\"" + yNumber + "\",\"" + pNumber + "\",\"" + hNumber + "\",\"\")";
			Map<String, String> map = Maps.newHashMap();
			map.put("formula", invFormula);
			// The display name is the fetch type's description, looked up by the converted number
			// rather than by the raw field value.
			map.put("name", InvFetchType.getDescByName(numberType));
			this.getView().returnDataToParent(map);
			this.getView().close();
		}
	}

	/**
	 * Converts the stored fetch-type field value into the text written into the formula;
	 * checkAndInitParameters maps that text back with getTypeByName.
	 */
	private String getNumbertype(){
		String number = (String)this.getModel().getValue(FETCH_TYPE);
		return InvFetchType.getNumberByType(number);
	}

	protected ResultBox checkAndInitParameters(List<String> parameters) {
		ResultBox box = ResultBox.of();
		if (parameters == null) {
			box.addError(ResManager.loadKDString("公式为空。", "VFormulaPlugin_7", "fi-bcm-formplugin"));
			return box;
		}
		// Exactly seven arguments are required; with any other count no field is filled.
		if (parameters.size() != 7) {
			box.addError(ResManager.loadKDString("公式个数不符合规范。", "VFormulaPlugin_8", "fi-bcm-formplugin"));
			return box;
		}

		Long modelId = getModelId();
		String sharescaletype = parameters.get(0);
		String numberType = parameters.get(1);
		String sNumber = parameters.get(2);
		String yearNumber = parameters.get(3);
		String periodNumber = parameters.get(4);
		String holderNumber = parameters.get(5);
		String investNumber = parameters.get(6);

		// The change type goes through getDyByNumber, so a disabled change type or one from
		// another model gives null and leaves the field unchanged; scenario, year and period are
		// resolved in their member trees for the current model.
		DynamicObject scaletype = this.getDyByNumber("bcm_invchangetype", sharescaletype);
		DynamicObject s = DimensionServiceHelper.queryMemberIdByNumber("bcm_scenemembertree", getModelId(), sNumber);
		DynamicObject year = DimensionServiceHelper.queryMemberIdByNumber("bcm_fymembertree", getModelId(), yearNumber);
		DynamicObject period = DimensionServiceHelper.queryMemberIdByNumber("bcm_periodmembertree", getModelId(), periodNumber);

		if (scaletype != null){
			this.getModel().setValue(CHANGE_TYPE, scaletype.getLong("id"));
		}
		// Unlike the other fields, the fetch type is set from the enum mapping with no null guard.
		this.getModel().setValue(FETCH_TYPE, InvFetchType.getTypeByName(numberType));
		if (s != null){
			this.getModel().setValue("scenario", s.getLong("id"));
		}
		if (year != null){
			this.getModel().setValue("year", year.getLong("id"));
		}
		if (period != null){
			this.getModel().setValue("period", period.getLong("id"));
		}

		// An empty holder argument is skipped; a holder that is found fills both the member field
		// with its id and the text field with the raw number.
		if (!StringUtils.isEmpty(holderNumber)) {
			DynamicObject holder = DimensionServiceHelper.queryMemberIdByNumber("bcm_icmembertree", modelId, holderNumber);
			if (holder != null) {
				this.getModel().setValue("holderorg", holder.getLong("id"));
				this.getModel().setValue("invholderorg", holderNumber);
			}
		}
		if (!StringUtils.isEmpty(investNumber)) {
			DynamicObject invest = DimensionServiceHelper.queryMemberIdByNumber("bcm_entitymembertree", modelId, investNumber);
			if (invest != null) {
				// The lookup only gates the assignment: investorg receives the number string, not
				// the member id.
				this.getModel().setValue("investorg", investNumber);
			}
		}

		return box;
	}

	/**
	 * Overridden with an empty body, so a call to setShareType on this page has no effect.
	 */
	@Override
	protected void setShareType(String sharescaletype) {
	}


	/**
	 * Change types are filtered by getQFilter, which checks model and enable flag, while every
	 * other entity is filtered only by model; the record comes from the cached single-record load.
	 */
	DynamicObject getDyByNumber(String entityname, String number) {
		QFBuilder qfBuilder = new QFBuilder("number", "=", number);
		if ("bcm_invchangetype".equalsIgnoreCase(entityname)) {
			qfBuilder.and(getQFilter());
		} else {
			qfBuilder.and("model", "=", this.getModelId());
		}
		return BusinessDataServiceHelper.loadSingleFromCache(entityname, qfBuilder.toArray());
	}
}
