/*
 * Drives an account member edit form, adding to the inherited AccountMemberEdit behaviour. A
 * hidden basedata field serves as the picker for the parent name. The account type and
 * exchange-rate combos are rebuilt from the model's rate accounts, and a formula of bracketed
 * account or cash flow numbers is shown with their names. Business change record rows are
 * date-checked against the row before them. The page cache key "hasbizrow" is set when a change
 * row is added and cleared after any operation, allowing one unsaved new row at a time.
 */
package kd.fi.bcm.formplugin.accountmember;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.form.IPageCache;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.convert.util.ConvertUtil;
import kd.fi.bcm.business.export.ExportUtil;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.ExchangeEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.dimensionnew.AccountMemberEdit;
import kd.fi.bcm.spread.common.util.DateTimeUtils;

/**
 * 科目成员
 */
public class AccountMemberAddPlugin extends AccountMemberEdit implements RowClickEventListener {

	/**
	 * Panel key; it is hidden both in initialize and at the end of every setItemSetting call, so
	 * it never shows.
	 */
	private static final String KEY_ITEMSETTING = "itemsetting";
	private static final String KEY_BTNFILLFORMULA = "btnfillformula";
	private static final String KEY_BTNFILLCASHFLOW = "btnfillcashflow";
	private static final String KEY_ACCTFORMULA = "acctformula";
	private static final String KEY_STARTACCTID = "startacctid";
	private static final String KEY_ACCTFORMULATXT = "acctformulatxt";
	private static final String KEY_CASHFLOWID = "cashflowid";
	private static final String KEY_ACCTTABLEID = "accttableid";
	private static final String KEY_DATARESOURCE = "dataresource";
	private static final String KEY_BTNCLEARFORCASH = "btnclearforcash";
	private static final String KEY_BTNCLEAR = "btnclear";
	private static final String KEY_BTNADD = "btnadd";
	private static final String KEY_BTNSUBTRACT = "btnsubtract";
	private static final String KEY_ACCOUNTTYPE = "accounttype";
	/**
	 * Account type combo values (added in reloadPullDownList) for which setItemSetting forces the
	 * data source to "0"; type "7" instead forces "1".
	 */
	private static final String[] acctArrary = { "1", "2", "3", "10" };

	@Override
	public void initialize() {
		super.initialize();
		getView().setVisible(false, new String[] { "itemsetting" });
		BasedataEdit basedatafield = (BasedataEdit)this.getControl("basedatafield");
		// basedatafield is never shown directly; openAccountSingleF7 clicks it, and this listener
		// copies the chosen row's name into parentname and its primary key into parent, then
		// refreshes the view so both show.
		basedatafield.addAfterF7SelectListener(afterF7SelectEvent -> {
			this.getModel().setValue("parentname", afterF7SelectEvent.getListSelectedRow().getName());
			this.getModel().setValue("parent", afterF7SelectEvent.getListSelectedRow().getPrimaryKeyValue());
			this.getView().updateView();	});
	}

	@Override
	public void afterLoadData(EventObject e) {
		super.afterLoadData(e);
		// hiddenControl rebuilds the combos first, and setItemSetting may change dataresource, so
		// panel visibility and formula text are computed after both.
		hiddenControl();
		setItemSetting();
		setVisibleBydataSourceValue();
		setAcctFormulaTxtValue();
		// The third argument is true only when storagetype equals the SHARE index, and for such
		// members the permclass field is also locked.
		PermClassEntityHelper.loadPermClass(this.getModel(),
				this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID"),
				StorageTypeEnum.SHARE.index.equals(this.getModel().getValue("storagetype")));
		if (StorageTypeEnum.SHARE.index.equals(this.getModel().getValue("storagetype"))) {
			this.getView().setEnable(false, new String[] { "permclass" });
		}

	}
	
	/**
	 * Reads the model's id as a string and parses it to a long to fetch all rate accounts; returns
	 * null when the model is unset, which leaves the exchange combos empty.
	 */
	private DynamicObjectCollection getRateAccount() {
		Object object = this.getModel().getValue("model");
		if (object != null) {
			String modelId = ((DynamicObject)object).getString("id");
			if (modelId != null) {
				return ExportUtil.getAllRates(Long.parseLong(modelId));
			}
		}
		return null;
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		hiddenControl();
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs e) {
		super.beforeDoOperation(e);
		// A lone change row without an effective date is treated as an untouched placeholder from
		// addrow and dropped before any operation, so it is not saved.
		DynamicObjectCollection records = getModel().getEntryEntity("bizchangerds");
		if (records.size() == 1 && records.get(0).getDate("bizeffdate") == null) {
			records.clear();
		}
		// 保存时父级名称不能为空
		if((e.getSource() instanceof Save)&&StringUtils.isEmpty(this.getModel().getValue("parentname").toString())){
			e.setCancel(true);
			this.getView().showTipNotification(ResManager.loadKDString("父级名称不能为空。", "AccountMemberAddPlugin_0", "fi-bcm-formplugin", new Object[0]));
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		super.afterDoOperation(e);
		// Clearing the flag after any operation lets accountChangeRdControl add a new change row
		// again.
		getPageCache().remove("hasbizrow");
		PermClassEntityHelper.savePermClass(this.getModel(),
				this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID"),
				this.getView().getFormShowParameter().getStatus());
		
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Toolbar item clicks reach itemClick, which routes addrow and deleterow to
		// accountChangeRdControl.
		addItemClickListeners("orgchangetoolbarap");
		addClickListeners(KEY_BTNFILLFORMULA, KEY_BTNFILLCASHFLOW, KEY_BTNCLEAR, KEY_BTNCLEARFORCASH, KEY_BTNADD,
				KEY_BTNSUBTRACT, KEY_STARTACCTID);
		addClickListeners("parentname");
		PermClassEntityHelper.setPermClassFilter((BasedataEdit)this.getControl("permclass"),
				this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID"));
		addAssoBeforeF7SelectListener(e);
	}

	public void click(EventObject evt) {
		super.click(evt);
		Control source = (Control)evt.getSource();
		switch (source.getKey()) {
		// Both fill buttons append the picked item's number in brackets to the formula, reading
		// from the account picker or the cash flow picker.
		case KEY_BTNFILLFORMULA:
			fillAcctFormula(KEY_STARTACCTID);
			break;
		case KEY_BTNFILLCASHFLOW:
			fillAcctFormula(KEY_CASHFLOWID);
			break;
		// Either clear button empties the formula; the display text follows through
		// propertyChanged.
		case KEY_BTNCLEARFORCASH:
		case KEY_BTNCLEAR:
			getModel().setValue(KEY_ACCTFORMULA, "");
			break;
		case KEY_BTNADD:
			fillOperator("+");
			break;
		case KEY_BTNSUBTRACT:
			fillOperator("-");
			break;
		case "parentname":
			openAccountSingleF7();
			break;
		}
	}

	/**
	 * 打开父级单选科目按钮
	 */
	private void openAccountSingleF7() {
		BasedataEdit basedatafield = (BasedataEdit)this.getControl("basedatafield");
		// Candidates are limited to the model passed as KEY_MODEL_ID with storagetype other than
		// "3"; click() then opens the picker, whose listener from initialize fills parent and
		// parentname.
		QFilter filter = new QFilter("model", "=",
				ConvertUtil
						.convertObjToLong(this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID")))
						.and("storagetype", "!=", "3");
		basedatafield.setQFilter(filter);
		basedatafield.click();
	}

	public void beforeF7Select(BeforeF7SelectEvent e) {
		super.beforeF7Select(e);
		String fieldKey = e.getProperty().getName();
		// Start-account choices are limited to the selected account table; with no table chosen,
		// no filter is added.
		if (fieldKey.equals(KEY_STARTACCTID)) {
			DynamicObject dyc = (DynamicObject) getModel().getValue(KEY_ACCTTABLEID);
			if (dyc != null) {
				ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
				showParameter.getListFilterParameter()
						.setFilter(new QFilter("accounttable", "=", dyc.getLong("id")));
			}
		}
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		// The current number is cached as lastNumber before the inherited handler runs.
		getPageCache().put("lastNumber",getModel().getValue("number").toString());
		super.itemClick(evt);
		accountChangeRdControl(evt);
	}


	@Override
	public void entryRowClick(RowClickEvent evt) {

	}

	@Override
	public void closedCallBack(ClosedCallBackEvent event) {
		super.closedCallBack(event);
	}

	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String key = e.getProperty().getName();
		// Panel visibility is recomputed on every property change, before the key-specific
		// handling.
		setVisibleBydataSourceValue();
		switch (key) {
		case KEY_DATARESOURCE:
			setAcctFormulaTxtValue();
			break;
		case KEY_ACCTFORMULA:
			setAcctFormulaTxtValue();
			break;
		case KEY_ACCOUNTTYPE:
			setItemSetting();
			break;
		case KEY_ACCTTABLEID:
			// Bracketed numbers belong to the old account table, so the formula is emptied when
			// the table changes.
			clearFormula();
			break;
		}
		if("bizeffdate".equals(key)) {
			checkDate("bizchangerds","bizeffdate","bizexpdate");
		}
		// 业务变更记录
		else if("bizexpdate".equals(key))
		{
			// On an expiry change the first row is stamped with the model, and the current row
			// must already have an effective date.
			DynamicObjectCollection records = getModel().getEntryEntity("bizchangerds");
			records.get(0).set("modelid",getModel().getValue("model"));
			// 当前行序号
			int idx = this.getModel().getEntryCurrentRowIndex("bizchangerds");
			Date effDate = records.get(idx).getDate("bizeffdate");
			if(effDate ==null) {
				this.getView().showTipNotification(ResManager.loadKDString("请填写生效日期。", "AccountMemberAddPlugin_1", "fi-bcm-formplugin", new Object[0]));
				return ;
			}
			Date toChangeDate = records.get(idx).getDate("bizexpdate");
			// 失效日期必须大于生效日期
			if(toChangeDate!=null && toChangeDate.compareTo(effDate)<=0) {
				this.getView().showTipNotification(ResManager.loadKDString("失效日期必须大于生效日期。", "AccountMemberAddPlugin_2", "fi-bcm-formplugin", new Object[0]));
				return;
			}
		}

	}
	/**
	 * Checks the current row's effective date against the row before it; returns true with no
	 * checks when the entry is empty or the current row is the first.
	 */
	private boolean checkDate(String tableName,String effdate,String expdate) {
		// 当前行序号
		int currentRowIndex = this.getModel().getEntryCurrentRowIndex(tableName);
		DynamicObjectCollection records = getModel().getEntryEntity(tableName);
		if(records.size()==0) {
			return true;
		}
		records.get(0).set("modelid",getModel().getValue("model"));
		// 无当前行时取第一行
		currentRowIndex = currentRowIndex<0 ? 0:currentRowIndex;
		Date toChangeDate = records.get(currentRowIndex).getDate(effdate);
		if(currentRowIndex>0) {
			DynamicObject beforeData = records.get(currentRowIndex-1);
			Date effDateBefore =beforeData.getDate(effdate);    
			Date expDateBefore =beforeData.getDate(expdate);
			// 要更改记录的日期不能在前一条记录范围内
			if(toChangeDate!=null && expDateBefore!=null &&  toChangeDate.compareTo(expDateBefore)<=0) {
				// 要更改记录的生效日期必须晚于上一条记录的失效日期
				this.getView().showTipNotification(ResManager.loadKDString("要更改记录的生效日期必须晚于上一条记录的失效日期。", "AccountMemberAddPlugin_3", "fi-bcm-formplugin", new Object[0]));
				return false;
			}
			if(effDateBefore==null) {
				this.getView().showTipNotification(ResManager.loadKDString("请填写生效日期。", "AccountMemberAddPlugin_4", "fi-bcm-formplugin", new Object[0]));
				return false;
			}
			// This also covers a previous row without expiry: the new start must still be after
			// the previous start.
			if(toChangeDate!=null && toChangeDate.compareTo(effDateBefore)<=0) {
				this.getView().showTipNotification(ResManager.loadKDString("要更改记录的生效日期必须晚于上一条记录的失效日期。", "AccountMemberAddPlugin_3", "fi-bcm-formplugin", new Object[0]));
				return false;
			}
			Object beforRowExpValue = getModel().getValue(expdate,currentRowIndex-1);
			// When the previous row has no expiry, it is closed on the day before the new start.
			// For example, a start on the 15th gives the previous row an expiry on the 14th, so
			// the two ranges meet without overlap.
			if (toChangeDate!=null && beforRowExpValue==null) {
				// 上一条添加失效日期。是当前行的生效日期-1
				getModel().setValue(expdate, DateTimeUtils.getDayBefore(toChangeDate),currentRowIndex-1);
			}
		}
		return true;
	}

	/**
	 * The account type combo gets eight fixed items. Exchange and entry rate items come from the
	 * model's rate accounts: ClosingRate, AverageRate and UserdefinedRate map to ExchangeEnum
	 * indices, and any other account uses its own number as the value.
	 */
	private void reloadPullDownList() {
		ComboEdit edit = (ComboEdit) this.getControl("accounttype");
		List<ComboItem> items = new ArrayList<ComboItem>(10);
		items.add(new ComboItem(
				new LocaleString(ResManager.loadKDString("资产", "AccountMemberAddPlugin_5", "fi-bcm-formplugin", new Object[0])),
				"1"));
		items.add(new ComboItem(
				new LocaleString(ResManager.loadKDString("负债", "AccountMemberAddPlugin_6", "fi-bcm-formplugin", new Object[0])),
				"2"));
		items.add(new ComboItem(
				new LocaleString(ResManager.loadKDString("权益", "AccountMemberAddPlugin_7", "fi-bcm-formplugin", new Object[0])),
				"3"));
		items.add(new ComboItem(
				new LocaleString(ResManager.loadKDString("损益", "AccountMemberAddPlugin_8", "fi-bcm-formplugin", new Object[0])),
				"10"));
		items.add(new ComboItem(
				new LocaleString(ResManager.loadKDString("现金流量", "AccountMemberAddPlugin_9", "fi-bcm-formplugin", new Object[0])), "7"));
		items.add(new ComboItem(
				new LocaleString(ResManager.loadKDString("汇率类", "AccountMemberAddPlugin_10", "fi-bcm-formplugin", new Object[0])),
				"8"));
		items.add(new ComboItem(
				new LocaleString(ResManager.loadKDString("非财务类", "AccountMemberAddPlugin_11", "fi-bcm-formplugin", new Object[0])),
				"9"));
		items.add(new ComboItem(
				new LocaleString(ResManager.loadKDString("其他", "AccountMemberAddPlugin_12", "fi-bcm-formplugin", new Object[0])), "11"));
		edit.setComboItems(items);

		ComboEdit edit1 = (ComboEdit) this.getControl("exchange");
		ComboEdit entryRate_edit = (ComboEdit)this.getControl("entryrate");

		List<ComboItem> items1 = new ArrayList<ComboItem>(10);
		DynamicObjectCollection userdefinedrateAccount = this.getRateAccount();
		if(userdefinedrateAccount !=null){
			for (DynamicObject account:userdefinedrateAccount) {
				//期末汇率
				if("ClosingRate".equals(account.getString("number"))){
					items1.add(new ComboItem(new LocaleString(account.getString("name")), ExchangeEnum.TERMINAL.index));
				//平均汇率
				}else if ("AverageRate".equals(account.getString("number"))){
					items1.add(new ComboItem(new LocaleString(account.getString("name")), ExchangeEnum.AVERAGE.index));
				}else if ("UserdefinedRate".equals(account.getString("number"))){
					items1.add(new ComboItem(new LocaleString(account.getString("name")), ExchangeEnum.CUSTOM.index));
				}else{
					items1.add(new ComboItem(new LocaleString(account.getString("name")), account.getString("number")));
				}
			}
		}
		//录入汇率增加枚举
		List<ComboItem> items_entryRate = new ArrayList<ComboItem>(10);
		// Entry rate receives a copy taken before NONE and ONE are appended, so those two options
		// appear only in the exchange combo.
		items_entryRate.addAll(items1);
		entryRate_edit.setComboItems(items_entryRate);
		//初始化录入汇率
		if(StringUtils.isBlank((String)this.getModel().getValue("entryrate"))){
			this.getModel().setValue("entryrate",ExchangeEnum.TERMINAL.index);
		}

		items1.add(new ComboItem(new LocaleString(ExchangeEnum.NONE.getName()), ExchangeEnum.NONE.index));
		items1.add(new ComboItem(new LocaleString(ExchangeEnum.ONE.getName()), ExchangeEnum.ONE.index));
		edit1.setComboItems(items1);
	}

	/**
	 * Runs on both load and new data, so the combos are rebuilt each time the form gets data.
	 */
	private void hiddenControl() {
		getView().setVisible(false, new String[] { "selmetric" });
		getView().setVisible(false, new String[] { "dimensionrange" });
		getView().setEnable(false, new String[] { "selmetric" });
		getView().setEnable(false, new String[] { "dimensionrange" });
		reloadPullDownList();
	}

	private void clearFormula() {
		getModel().setValue(KEY_ACCTFORMULA, "");
	}

	/**
	 * A blank source hides both panels and the table and locks the formula. "0" shows the account
	 * panel and table, and "1" shows the cash panel. Any other non-blank value shows neither panel
	 * but still unlocks the formula.
	 */
	private void setVisibleBydataSourceValue() {

		String panelAcct = "panelacct";
		String panelCash = "panelcash";
		String dataResource = (String) getModel().getValue(KEY_DATARESOURCE);
		if (StringUtils.isBlank(dataResource)) {
			getView().setVisible(false, new String[] { KEY_ACCTTABLEID, panelCash, panelAcct });
			getView().setEnable(false, new String[] { KEY_ACCTFORMULA });
			return;
		}
		getView().setVisible("0".equals(dataResource), new String[] { panelAcct, KEY_ACCTTABLEID });
		getView().setVisible("1".equals(dataResource), new String[] { panelCash });
		getView().setEnable(true, new String[] { KEY_ACCTFORMULA });
	}

	/**
	 * Appends "[number]" to the formula and then clears the picker so the next pick starts empty;
	 * for example "[1001]+" plus a pick of 1002 gives "[1001]+[1002]". Nothing happens when no
	 * item is picked.
	 */
	private void fillAcctFormula(String itemKey) {
		DynamicObject dyc = (DynamicObject) getModel().getValue(itemKey);
		if (dyc != null) {
			String oldAcctFormula = getModel().getValue(KEY_ACCTFORMULA) == null ? ""
					: getModel().getValue(KEY_ACCTFORMULA).toString();
			String number = dyc.getString("number");
			getModel().setValue(KEY_ACCTFORMULA, oldAcctFormula + "[" + number + "]");
			getModel().setValue(itemKey, null);
		}
	}

	private void setAcctFormulaTxtValue() {
		// The formula field is read after the null check on dataresource. A null acctformula
		// is treated as an empty formula.
		if(getModel().getValue("dataresource")==null){
			return;
		}
		String formula = getModel().getValue(KEY_ACCTFORMULA) == null ? ""
				: getModel().getValue(KEY_ACCTFORMULA).toString();
		// With no account table, id 0 is passed; the lookup then finds no accounts, and the text
		// keeps the raw numbers.
		String dataSource = getModel().getValue("dataresource").toString();
		DynamicObject dyAcctTable = (DynamicObject) getModel().getValue("accttableid");
		Long acctTableId = dyAcctTable == null ? 0L : dyAcctTable.getLong("id");
		Pair<String, String> acctFormulaTxt = getAcctFormulaTxt(formula, dataSource, acctTableId);
		// The display text and the normalized formula are both written back from the pair.
		getModel().setValue(KEY_ACCTFORMULATXT, acctFormulaTxt.p2);
		getModel().setValue(KEY_ACCTFORMULA, acctFormulaTxt.p1);
	}

	/**
	 * Returns the formula with bracket contents trimmed (p1) and a display text with known numbers
	 * replaced by names (p2). Accounts are looked up in the selected table for source "0", cash
	 * flow items for "1", and no lookup is done for other sources. Example: "[ 1001 ]+[1002]"
	 * where 1001 is named Cash gives p1 "[1001]+[1002]" and p2 "[Cash]+[1002]".
	 */
	private Pair<String, String> getAcctFormulaTxt(String formula, String dataSource, Long acctTableId) {
		String formulaTxt = formula;
		// Lookbehind and lookahead with a lazy group capture the text between each "[" and the
		// next "]", without the brackets.
		Map<String, String> numMap = regexMatchTrim(formula, "(?<=\\[)(.*?)(?=\\])");
		if (!numMap.isEmpty()) {
			DynamicObjectCollection dyc = null;
			QFilter numf = new QFilter("number", "in", numMap.keySet().toArray(new String[0]));
			if (dataSource.equals("0")) {
				QFilter acctTablef = new QFilter("accounttable.id", "=", acctTableId);
				dyc = QueryServiceHelper.query("bd_accountview", "number,name", new QFilter[] { numf, acctTablef });
			} else if (dataSource.equals("1")) {
				dyc = QueryServiceHelper.query("gl_cashflowitem", "number,name", new QFilter[] { numf });
			}
			if(dyc!=null)
			{
				for (DynamicObject item : dyc) {
					// The raw, untrimmed token is rebuilt so the replace matches exactly what the
					// user typed.
					String originNumber = String.format("[%s]", numMap.get(item.getString("number")));
					formulaTxt = formulaTxt.replace(originNumber, String.format("[%s]", item.getString("name")));
				}
			}
			// Each raw bracketed token is replaced by its trimmed form, which normalizes stray
			// spaces inside brackets.
			for (Map.Entry<String, String> item : numMap.entrySet()) {
				formula = formula.replace(String.format("[%s]", item.getValue()), String.format("[%s]", item.getKey()));
			}
		}
		return Pair.onePair(formula.trim(), formulaTxt.trim());
	}

	private void fillOperator(String operator) {
		String formula = getModel().getValue(KEY_ACCTFORMULA).toString();
		// An operator is appended only to a non-empty formula, so a formula never starts with "+"
		// or "-".
		getModel().setValue(KEY_ACCTFORMULA, formula.isEmpty() ? "" : formula + operator);
	}

	/**
	 * Type "7" selects cash flow source "1", and types 1, 2, 3 and 10 select account source "0";
	 * any other type leaves the data source as it is.
	 */
	private void setItemSetting() {
		String type = getModel().getValue(KEY_ACCOUNTTYPE).toString();
		if (type.equals("7")) {
			getModel().setValue(KEY_DATARESOURCE, "1");
		} else if (Arrays.asList(acctArrary).contains(type)) {
			getModel().setValue(KEY_DATARESOURCE, "0");
		}
		getView().setVisible(false, new String[] { KEY_ITEMSETTING });
	}

	private static Map<String, String> regexMatchTrim(String source, String pattern) {
		Map<String, String> result = new HashMap<String, String>();
		Matcher matcher = Pattern.compile(pattern).matcher(source);
		while (matcher.find()) {
			// Keys are trimmed tokens and values the raw matches; two tokens that trim to the same
			// key keep the last raw form.
			result.put(matcher.group().trim(), matcher.group());
		}
		return result;
	}

	/**
	 * 科目变更记录操作按钮
	 * 
	 * @param evt
	 */
	private void accountChangeRdControl(ItemClickEvent evt) {
		// Only the change-record tab responds. Addrow is refused while "hasbizrow" is "true";
		// otherwise it adds a row and sets the flag. Deleterow removes the last row, not the
		// selected one, and resets the flag.
		IPageCache pageCache = this.getPageCache();
		String key = evt.getItemKey();
		Tab t = this.getControl("changetab");
		String currentTab = t.getCurrentTab();
		if ("addrow".equals(key)) {
			if ("bizchangerdstab".equals(currentTab)) {
				if (pageCache.get("hasbizrow") != null && "true".equals(pageCache.get("hasbizrow"))) {
					this.getView().showTipNotification(ResManager.loadKDString("您有一条新增的业务变更记录未处理，请先填写并保存。", "AccountMemberAddPlugin_18", "fi-bcm-formplugin", new Object[0]));
					return;
				} else {
					this.getModel().createNewEntryRow("bizchangerds");
					pageCache.put("hasbizrow", "true");
				}
			}
		}else if("deleterow".equals(key)) {
			if("bizchangerdstab".equals(currentTab)){
				int bizRowCount = this.getModel().getEntryRowCount("bizchangerds");
				// An empty entry makes deleterow do nothing.
				if(bizRowCount-1>=0) {
					this.getModel().deleteEntryRow("bizchangerds", bizRowCount-1);
					pageCache.put("hasbizrow", "false");
				}
			}
		}
	}
}
