/*
 * Builds an Inv(...) formula from an account, change type, currency, amount type and optional date
 * range, and reads such a formula back into the fields. When the form is opened with a "formula"
 * custom parameter, afterCreateNewData parses it and fills the model. On confirm, the fields are
 * validated, the formula text is assembled and returned with a display name to the parent view,
 * and the view closes. Account and currency lookups are filtered to the current model, and the
 * date fields are enabled only while the amount type is empty.
 */
package kd.fi.bcm.formplugin.invest;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.formula.express.ExpressParser;
import kd.fi.bcm.business.formula.model.IFormula;
import kd.fi.bcm.business.formula.param.ParamItem;
import kd.fi.bcm.business.invest.InvestServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.exchangeRate.BasedataEditSingleMemberF7Ext;
import kd.fi.bcm.spread.common.util.DateTimeUtils;
import kd.fi.bcm.spread.formula.EncoderService;

public class InvFunctionSettingPlugin extends AbstractBaseFormPlugin {
	private static final WatchLogger WATCH_LOGGER = BcmLogFactory.getWatchLogInstance(InvFunctionSettingPlugin.class);
	private static final String CHANGE_TYPE = "changetype";
	private static final String CURRENCY = "currency";
	/**
	 * Fields that are set up as leaf-level single-member selectors in initialize.
	 */
	private static final List<String> DIMKEYS = Lists.newArrayList(new String[]{CHANGE_TYPE, CURRENCY});
	private static final String ACCOUNT = "account";
	private static final String NUMBER = "number";
	private static final String NUMBER_TYPE = "numbertype";
	private static final String START_DATE = "startdate";
	private static final String END_DATE = "enddate";
	private static final String FI_BCM_FORMPLUGIN = "fi-bcm-formplugin";
	
	@Override
	public void initialize() {
		super.initialize();
		Map<String, SingleF7TypeEnum> map = new HashMap<>();
		// Both dimension keys are paired with the LEAF type before initSingleMemberF7 applies the
		// map to the view.
		asMapF7toType(DIMKEYS, SingleF7TypeEnum.LEAF, map);
		initSingleMemberF7(map);
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// The account, change type and currency edits all route their lookups through
		// beforeF7Select below.
		addClickListeners("confirm");
		
		BasedataEdit accountEdit = getView().getControl(ACCOUNT);
		accountEdit.addBeforeF7SelectListener(this);
		
		BasedataEdit ctEdit = getView().getControl(CHANGE_TYPE);
		ctEdit.addBeforeF7SelectListener(this);
		
		BasedataEdit cyEdit = getView().getControl(CURRENCY);
		cyEdit.addBeforeF7SelectListener(this);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		if(getFormCustomParam("formula") != null){
			String formula = (String) getFormCustomParam("formula");
			ExpressParser parser = new ExpressParser();
			EncoderService encoder = new EncoderService();
			try{
				Pair<String, List<IFormula>> pair =  parser.parse(formula, encoder);
				// Only the first parsed formula is read; argument 0 is the leading empty argument,
				// and arguments 1 to 6 map to account, change type, currency, amount type, start
				// date and end date.
				String aNumber = (pair.p2.get(0)).getParamList().get(1).toString();
				String ctNumber = (pair.p2.get(0)).getParamList().get(2).toString();
				String cyNumber = (pair.p2.get(0)).getParamList().get(3).toString();
				String numbertype = (pair.p2.get(0)).getParamList().get(4).toString();
				String startDate = (pair.p2.get(0)).getParamList().get(5).toString();
				String endDate = (pair.p2.get(0)).getParamList().get(6).toString();
				
				// Members are looked up by number within the current model; the account and change
				// type results are dereferenced directly, so an unknown number throws and lands in
				// the catch below.
				DynamicObject accountMember = DimensionServiceHelper.queryMemberIdByNumber("bcm_accountmembertree", getModelId(), aNumber);
				DynamicObject ct = DimensionServiceHelper.queryMemberIdByNumber("bcm_changetypemembertree", getModelId(), ctNumber);
				DynamicObject cy = DimensionServiceHelper.queryMemberIdByNumber("bcm_currencymembertree", getModelId(), cyNumber);
				
				getModel().setValue(ACCOUNT, accountMember.getLong("id"));
				getModel().setValue(CHANGE_TYPE, ct.getLong("id"));
				getModel().setValue(NUMBER_TYPE, numbertype);
				
				// Dates are restored only when both are present, which matches how click writes a
				// formula without dates.
				if(StringUtils.isNotEmpty(startDate) && StringUtils.isNotEmpty(endDate)){
					getModel().setValue(START_DATE, DateTimeUtils.parseDate(startDate, "yyyy-MM-dd"));
					getModel().setValue(END_DATE, DateTimeUtils.parseDate(endDate, "yyyy-MM-dd"));
				}
				// An unknown or empty currency leaves the field at 0 instead of failing.
				getModel().setValue(CURRENCY, cy == null ? 0L : cy.getLong("id"));
				// An empty amount type enables the date fields; a filled one disables them.
				setNumberTYpeEnable(StringUtils.isEmpty(numbertype));
			}catch(Exception ex){
				// Any parse or lookup failure is only logged, and the values set before the
				// failure stay in the form.
				WATCH_LOGGER.error("error", ex);
			}
		}else{
			setNumberTYpeEnable(false);
		}		
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent event) {
		super.beforeF7Select(event);
		String f7Key = event.getProperty().getName();
		List<QFilter> qFilters = new ArrayList<>();
		// Every lookup is restricted to members of the current model.
		qFilters.add(new QFilter("model.id", "=", getModelId()));
		
		switch(f7Key){
			case ACCOUNT:
				// Account choices are limited to the accounts listed in this model's investment
				// change account settings.
				DynamicObjectCollection accountSettings = InvestServiceHelper.getInvChangeAccountSetting(getModelId());
				Set<Long> ids = Sets.newHashSet();
				for (DynamicObject setting : accountSettings) {
					ids.add(setting.getLong("account.id"));
				}
				qFilters.add(new QFilter("id", "in", ids));
				((ListShowParameter) event.getFormShowParameter()).getListFilterParameter().setQFilters(qFilters);
				break;
			case CURRENCY:
				// The currency member numbered "DC" is excluded, both in the editor's filter list
				// and as its custom filter.
				qFilters.add(new QFilter(NUMBER, "!=", "DC"));
				((BasedataEditSingleMemberF7Ext) event.getSource()).getQFilters().addAll(qFilters);
				BasedataEditSingleMemberF7Ext f7Editor = (BasedataEditSingleMemberF7Ext) event.getSource();
				f7Editor.setCustomFilter(new QFilter(NUMBER, "!=", "DC"));
				break;
		}
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control control = (Control) evt.getSource();
		String key = control.getKey();
		if("confirm".equals(key)){
			// This throws before any field is read, so the casts below never see a null account or
			// change type.
			validateData();
			String aNumber = ((DynamicObject)getModel().getValue(ACCOUNT)).getString(NUMBER);
			String aName = ((DynamicObject)getModel().getValue(ACCOUNT)).getString("name");
			
			String ctNumber = ((DynamicObject)getModel().getValue(CHANGE_TYPE)).getString(NUMBER);
			String ctName = ((DynamicObject)getModel().getValue(CHANGE_TYPE)).getString("name");
			
			// A blank currency is written as an empty argument.
			String cyNumber =  getModel().getValue(CURRENCY) == null ? "" :((DynamicObject)getModel().getValue(CURRENCY)).getString(NUMBER);
			String numberType = (String) getModel().getValue(NUMBER_TYPE);
			Date startDate = (Date) getModel().getValue(START_DATE);
			Date endDate = (Date) getModel().getValue(END_DATE);
			
			String invFormula = "";
			//INV("","科目","变动类型","币种","金额类型","开始日期","结束日期")
			if(startDate != null && endDate != null){
				invFormula = "Inv(\"\",\""+aNumber+"\",\""+ctNumber+"\",\""+cyNumber+"\",\""+numberType+"\",\""+DateTimeUtils.format(startDate, "yyyy-MM-dd")+"\",\""+DateTimeUtils.format(endDate, "yyyy-MM-dd")+"\")";
			}else if(startDate == null && endDate == null){
				invFormula = "Inv(\"\",\""+aNumber+"\",\""+ctNumber+"\",\""+cyNumber+"\",\""+numberType+"\",\"\",\"\")";
			}else{
				//开始日期、结束日期只能都填写或者都不填写。
				throw new KDBizException(ResManager.loadKDString("开始日期只能都填写或者都不填写。", "InvFunctionSettingPlugin_0", FI_BCM_FORMPLUGIN));
			}
			Map<String, String> map = Maps.newHashMap();
			map.put("formula", invFormula);
			// The display name joins the account and change type names, for example
			// "Cash|Opening".
			map.put("name", aName + "|" + ctName);
			// The parent view receives both the "formula" and "name" entries before this view
			// closes.
			this.getView().returnDataToParent(map);
			this.getView().close();
		}
	}
	
	private void validateData(){
		if(getModel().getValue(ACCOUNT) == null){
			throw new KDBizException(ResManager.loadKDString("请选择科目。", "InvFunctionSettingPlugin_1", FI_BCM_FORMPLUGIN));
		}
		if(getModel().getValue(CHANGE_TYPE) == null){
			throw new KDBizException(ResManager.loadKDString("请选择变动类型。", "InvFunctionSettingPlugin_2", FI_BCM_FORMPLUGIN));
		}
	}
	
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String key = e.getProperty().getName();
		if(NUMBER_TYPE.equals(key)){
			// Only the first entry in the change set is checked; clearing the amount type enables
			// the date fields again.
			boolean flag = StringUtils.isEmpty((String)e.getChangeSet()[0].getNewValue());
			setNumberTYpeEnable(flag);
		}
	}

	/**
	 * True enables both date fields and false disables both. They are toggled together, so the
	 * rule in click that both dates or neither be filled can still be met.
	 */
	private void setNumberTYpeEnable(boolean flag) {
		if(!flag){
			getView().setEnable(false, START_DATE, END_DATE);
		}else {
			getView().setEnable(true, START_DATE, END_DATE);
		}		
	}
}
