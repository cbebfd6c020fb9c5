/*
 * Drives the card form for one account member: it loads the member's scale and checks whether it
 * already holds multidimensional data, fills defaults from the selected tree node when a member is
 * created, and keeps the exchange, debit/credit direction, scale and enum-value fields consistent
 * as properties change. The load handler records in the page cache whether the member holds data,
 * and the storagetype change handler reads that flag later. The load, create and change paths all
 * share lockExchangeByAccountType, whose flag decides whether the exchange value is overwritten or
 * only its enabled state is set. A save first links a new part record to the member, then writes
 * the offset flag to that record once the save succeeds.
 */
package kd.fi.bcm.formplugin.dimensionnew;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.LoadDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.formplugin.dimension.util.ModelUtil;
import kd.fi.bcm.business.olap.scale.CurrencyScaleHandler;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.upgrade.DimNodeType;
import kd.fi.bcm.common.enums.AccountDataTypeEnum;
import kd.fi.bcm.common.enums.AccountTypeEnum;
import kd.fi.bcm.common.enums.AggOprtEnum;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.enums.ExchangeEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.util.BlackListUtils;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.dimensionnew.prpertychangeaction.PropertyChangeTips;

/**
 * 科目维度的卡片界面
 */
public class AccountMemberEdit extends MemberSomeCommonFunEdit {
	private static final String ACCOUNTSCALE = "accountscale";
	/**
	 * Fields copied from the selected tree node into a new member by setDefaultValue, in this
	 * order; aggoprt comes before storagetype, so the ADD value that the storagetype step may set
	 * is not overwritten by the copied aggoprt.
	 */
	protected static List<String> property = Arrays.asList("aggoprt", "storagetype", "accounttype", "drcrdirect",
			"datatype", "exchange", "isparticipmerge");

	/**
	 * propertyChanged checks this after the direction "1" branch, so account type 8 or 9 first
	 * gets "1" and ends with "0".
	 */
	private static final String[] drcrdNoneArrary = new String[] { "8", "9" };// 0-无方向，以下几个类型借贷方向不初始化，一律直接无方向
	/**
	 * Page-cache key that holds "1" when the member already has data and "0" otherwise.
	 */
	private static final String EXISTDATA = "EXISTDATA";

	@Override
	protected String getModelType() {
		return "bcm_accountmember";
	}

	@Override
	protected String getTreeModelType() {
		return "bcm_accountmembertree";
	}

	@Override
	public void loadData(LoadDataEventArgs e) {
		super.loadData(e);
	}

	@Override
	public void afterLoadData(EventObject e) {
		super.afterLoadData(e);
		IDataModel iDataModel = this.getModel();

		DynamicObject model = (DynamicObject) iDataModel.getValue("model");
		List<String> accountList = new ArrayList<String>();
		accountList.add(String.valueOf(iDataModel.getValue("number")));
		// The scale map is keyed by member number, so the one number requested is read back; an
		// empty map leaves the loaded scale in place.
		Map<String, Integer> accountScale = CurrencyScaleHandler.getAccountScale(
				LongUtil.toLong(this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID")), accountList);
		if (accountScale.size() != 0) {
			iDataModel.setValue(ACCOUNTSCALE, accountScale.get(accountList.get(0)));
		}

		DimNodeType type = this.getNodeType();// 当前节点
		if (type != DimNodeType.STORE) {// 当非存储时
			this.getView().setEnable(false, "advconap3", "currencyrds");
		}
		Set<String> memberSet = new HashSet<String>(1);
		memberSet.add(String.valueOf(iDataModel.getValue("number")));
		// Asks OLAP whether this model's cube holds data for this account member; when it does,
		// the scale is locked and the flag is cached so a later storagetype change cannot unlock
		// it.
		Map<String, Boolean> hasData = OlapServiceHelper.judgeExistMDDataByMember(model.getString("number"),
				SysDimensionEnum.Account.getNumber(), memberSet);
		if (hasData.get(iDataModel.getValue("number"))) {
			getPageCache().put(EXISTDATA, "1");
			this.getView().setEnable(false, ACCOUNTSCALE);
		} else {
			getPageCache().put(EXISTDATA, "0");
		}
		// Storage types "1" and "5" carry no scale, so the field is cleared and locked;
		// afterCreateNewData and the storagetype change handler apply the same rule.
		if ("1".equals(iDataModel.getValue("storagetype")) || "5".equals(iDataModel.getValue("storagetype"))) {
			this.getView().setEnable(false, ACCOUNTSCALE);
			getModel().setValue("accountscale", null);
		}

		// Report applications hide the merge-related flags; afterCreateNewData repeats this for
		// new members.
		if (ModelUtil.queryApp(this.getView()) == ApplicationTypeEnum.RPT) {
			this.getView().setVisible(false, "isparticipmerge");
			this.getView().setVisible(false, "isrelateorg");
			this.getView().setVisible(false, "isyearendcarried");
		}

		String accountType = (String) this.getModel().getValue("accounttype");
		Integer level = (Integer) this.getModel().getValue("level");
		// The root is skipped here because setRootMemberProp locks its fields; passing true keeps
		// the stored exchange and only sets whether the field is enabled.
		if (level != 1) {
			int datatype = Integer.parseInt(this.getModel().getValue("datatype").toString());
			lockExchangeByAccountType(accountType,datatype,true);
		}

		// Clears the dirty flag raised by the setValue calls above, so opening the card does not
		// count as an edit.
		iDataModel.setDataChanged(false);
		if (StorageTypeEnum.isShare((String) this.getModel().getValue("storagetype"))) {
			this.getView().setEnable(false, "entryrate");
		}
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// The enum value stays hidden and disabled unless setDefaultValue finds an enum-typed
		// parent and shows it.
		this.getView().setEnable(false, "value");// 设置默认枚举值选择不可以，金额类型可以选择枚举
		this.getView().setVisible(false, "value");
		if (ModelUtil.queryApp(this.getView()) == ApplicationTypeEnum.RPT) {
			this.getView().setVisible(false, "isparticipmerge");
			this.getView().setVisible(false, "isrelateorg");
			this.getView().setVisible(false, "isyearendcarried");
		}
		// Runs before the next reads, so the account type and data type used for the exchange
		// default come from the selected node.
		setDefaultValue();

		String accountType = (String) this.getModel().getValue("accounttype");
		int datatype = Integer.parseInt(this.getModel().getValue("datatype").toString());
		// Passing false overwrites exchange with the default for the inherited account type, or
		// with none for ratio, text and date types.
		lockExchangeByAccountType(accountType,datatype,false);

		addUserdefinedRate();
		IDataModel iDataModel = this.getModel();
		if ("1".equals(iDataModel.getValue("storagetype")) || "5".equals(iDataModel.getValue("storagetype")))
			this.getView().setEnable(false, ACCOUNTSCALE);
		iDataModel.setDataChanged(false);

	}

	private void setDefaultValue() {
		// The id custom parameter is the selected tree node; a missing value makes Long.parseLong
		// throw NumberFormatException.
		long id = Long.parseLong((String) getView().getFormShowParameter().getCustomParam("id"));
		QFilter filter = new QFilter("id", "=", id);
		String selectFields = "number, aggoprt, storagetype, accounttype, drcrdirect, datatype, exchange, isparticipmerge";
		DynamicObject dot = QueryServiceHelper.queryOne("bcm_accountmembertree", selectFields, new QFilter[] { filter });
		// For each property the node's value is copied, then storagetype is adjusted: a dynamic
		// node gives STORAGE with aggoprt ADD, and a shared node gives STORAGE with the copied
		// aggoprt kept.
		for (String pro : property) {
			getModel().setValue(pro, dot.get(pro));// 初始化数据为父节点数据
			if (pro.equals("storagetype") && StorageTypeEnum.DYNAMIC.index.equals(dot.get(pro).toString())) {
				getModel().setValue(pro, StorageTypeEnum.STORAGE.index);// 当选择节点的存储类型为动态类型,其子节点默认为存储节点
				getModel().setValue("aggoprt", AggOprtEnum.ADD.sign);// 聚合计算为加
			}
			// 共享节点为存储节点在科目下生成子节点时，自动将科目默认改为存储
			if (pro.equals("storagetype") && StorageTypeEnum.SHARE.index.equals(dot.get(pro).toString())) {
				getModel().setValue(pro, StorageTypeEnum.STORAGE.index);
			}

		}

		// For an enum-typed node the enum items are loaded and the first entry of indexToIds
		// becomes the default for both value and its hidden mirror enumitem.
		if (dot.getString("datatype").equals(DataTypeEnum.ENUMTP.index)) {
			initEnumValueCtrl();
			getValueItemIdMap();
			Map.Entry<Long, String> firstMap = indexToIds.entrySet().stream().findFirst().get();
			getModel().setValue("value", firstMap.getKey());// 获取父成员为枚举类型的第一个选项默认值
			getModel().setValue("enumitem", firstMap.getKey());
			this.getView().setEnable(true, "value");// 设置选择枚举值的默认值
			this.getView().setVisible(true, "value");
		}

		// When the selected node is the one numbered Account, fixed defaults replace the values
		// copied above.
		if ("Account".equals(dot.getString("number"))) {
			getModel().setValue("storagetype", 2);
			getModel().setValue("aggoprt", 1);
			getModel().setValue("accounttype", AccountTypeEnum.UNFINNANCE.getOIndex());
			getModel().setValue("drcrdirect", 1);
			getModel().setValue("datatype", 0);
		}

		// The number is cleared so the user enters a new one; addUserdefinedRate may fill it
		// afterwards.
		getModel().setValue("number", null);

	}

	private void addUserdefinedRate() {
		/** 自定义汇率只能建立在汇率节点下兼容 **/
		String actionName = (String) this.getView().getFormShowParameter().getCustomParam("actionName");
		String selectId = (String) this.getView().getFormShowParameter().getCustomParam("id");
		QFilter fid = new QFilter("id", "=", Long.valueOf(selectId));

		// Adding a child checks the selected node itself, and adding at the same level checks its
		// parent; either must be ExchangeRate, ignoring case. Any other action name leaves number
		// and name untouched.
		if ("baritemaddsub".equals(actionName)) {
			DynamicObject dynamicObject = QueryServiceHelper.queryOne("bcm_accountmembertree",
					"number,accounttype,drcrdirect", new QFilter[] { fid });

			if ("ExchangeRate".equalsIgnoreCase(dynamicObject.getString("number"))) {
				createNumberName();
			}
		} else if ("baritemaddlevel".equals(actionName)) {// 平级时
			DynamicObject dynamicObject = QueryServiceHelper.queryOne("bcm_accountmembertree", "parent.number",
					new QFilter[] { fid });
			if ("ExchangeRate".equalsIgnoreCase(dynamicObject.getString("parent.number"))) {
				createNumberName();
			}
		}

	}

	/**
	 * 创建自定义汇率相关数据
	 */
	private void createNumberName() {
		Integer newNum = 0;
		String preset = "UserdefinedRate";
		// Together these match children of ExchangeRate in the current model whose number starts
		// with UserdefinedRate but is not exactly UserdefinedRate.
		QFilter notPreset = new QFilter("number", "<>", preset);
		QFilter pnumf = new QFilter("parent.number", "=", "ExchangeRate");// 找到汇率节点下的子节点
		QFilter numf = new QFilter("number", "like", preset + "%");
		QFilter modelf = new QFilter("model", "=", LongUtil.toLong(this.getView()
				.getFormShowParameter().getCustomParam("KEY_MODEL_ID")));
		QFilter[] filters = { notPreset, pnumf, numf, modelf };

		// Only the row with the highest dseq is read; its suffix plus one becomes the new number.
		// For example, UserdefinedRate3 gives 4, so the number is UserdefinedRate4 and the name is
		// formatted with 4. With no rows the number is 1. A suffix that is not numeric makes
		// parseInt throw.
		DynamicObjectCollection last = QueryServiceHelper.query("bcm_accountmembertree", "number", filters, "dseq desc",
				1);
		if (last != null && !last.isEmpty()) {
			newNum = Integer.parseInt(last.get(0).getString("number").replace(preset, "")) + 1;
		} else {
			newNum = 1;
		}

		getModel().setValue("number", preset + newNum);
		getModel().setValue("name", String.format(ResManager.loadKDString("自定义汇率%s", "AccountMemberEdit_0", "fi-bcm-formplugin", new Object[0]), newNum));
		// The generated number is locked so the sequence is kept, and accountuse is set to 4 for
		// these members.
		getView().setEnable(false, "number");
		getModel().setValue("accountuse", 4);
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);

		setFilter2LossCarry();
		String dataTypeValue = (String) getModel().getValue("datatype");
		setAggoprtStatus(dataTypeValue);

		// The offset flag lives on the linked part record rather than on the member, so it is
		// copied in from there for display.
		DynamicObject part = (DynamicObject) getModel().getValue("accountpart");
		if (part != null) {
			DynamicObject partDy = BusinessDataServiceHelper.loadSingle(part.getLong("id"),
					"bcm_structofaccountp");
			getModel().setValue("isaccountoffset", partDy.get("isaccountoffset"));
		}

		// Resets the dirty flag after the filter and offset-flag updates; setRootMemberProp resets
		// it again after its own changes.
		getModel().setDataChanged(false);
		// 列表页切过来的不允许编辑
		setEnableOfListPage();
		setEnableOfAsso();
		// 根成员不可更改属性
		setRootMemberProp();
		// 处理后的属性自动提示
		PropertyChangeTips.afterOpenPage(getModel(), getView());
	}

	private void setRootMemberProp() {
		Integer level = (Integer) getModel().getValue("level");
		// Level 1 is the root member: the merge flag and entry rate are cleared, nearly every
		// attribute is locked, and the advanced sections are hidden.
		if (level == 1) {
			getModel().setValue("isparticipmerge", false);
			getModel().setValue("entryrate", null);
			getModel().setDataChanged(false);
			getView().setEnable(false, "simplename", "shielddim", "aggoprt", "accounttype", "drcrdirect", "datatype",
					"exchange", "entryrate", "accountscale", "isparticipmerge", "isaccountoffset", "iscaltype","permclass");
			this.getView().setVisible(false, "advconap3", "dimmapset");
		}
	}

	private void setEnableOfListPage() {
		String pageItem = (String) getView().getFormShowParameter().getCustomParam("pageItem");
		// A pageItem of show_table makes the card read-only, hiding tree-related fields and
		// disabling the editable ones.
		if ("show_table".equals(pageItem)) {
			getView().setVisible(false, "parentname", "storagetype", "shielddim", "aggoprt", "number", "number",
					"number", "number");
			getView().setEnable(false, "number", "name", "simplename", "accounttype", "drcrdirect", "datatype",
					"exchange", "entryrate", "isparticipmerge", "isaccountoffset", "islosscarry", "iscaltype",
					"accountscale","permclass");
		}
	}

	private void setFilter2LossCarry() {
		BasedataEdit bs = (BasedataEdit) this.getControl("losscarryto");
		String modelId = (String) this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
		// Restricts the loss-carry target picker to members of the same model that are flagged
		// islosscarry.
		bs.setQFilter(new QFilter("model", "=", modelId).and(new QFilter("islosscarry", "=", "1")));
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs e) {
		super.beforeDoOperation(e);
		// The offset flag is kept on the account's part record (read back in afterBindData), as the
		// member import keeps it: a member without a part gets a new one, linked before the save,
		// and the flag is written once the save has succeeded (afterDoOperation).
		if (e.getSource() instanceof kd.bos.entity.operate.Save && !e.isCancel() && getModel().getValue("accountpart") == null) {
			DynamicObject partDy = BusinessDataServiceHelper.newDynamicObject("bcm_structofaccountp");
			kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[] { partDy });
			// Putting the new record on the model means afterDoOperation always finds a non-null
			// part after a successful save.
			getModel().setValue("accountpart", partDy);
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		super.afterDoOperation(e);
		// Only a successful save reaches this; the part is reloaded by its key and only its offset
		// flag is replaced with the form's current value before it is saved.
		if (e.getSource() instanceof kd.bos.entity.operate.Save && e.getOperationResult() != null
				&& e.getOperationResult().isSuccess()) {
			DynamicObject part = (DynamicObject) getModel().getValue("accountpart");
			DynamicObject partDy = BusinessDataServiceHelper.loadSingle(part.getPkValue(), "bcm_structofaccountp");
			partDy.set("isaccountoffset", getModel().getValue("isaccountoffset"));
			kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[] { partDy });
		}
	}

	@Override
	public void initialize() {
		super.initialize();
		// Each feature flag hides one field: CMTraJur hides entryrate and CMTra hides exchange.
		if (BlackListUtils.hasFeatureInCm("CMTraJur")) {
			this.getView().setVisible(false, "entryrate");
		}
		if (BlackListUtils.hasFeatureInCm("CMTra")) {
			this.getView().setVisible(false, "exchange");
		}
	}

	@Override
	public void beforePropertyChanged(PropertyChangedArgs e) {
		super.beforePropertyChanged(e);
		String propName = e.getProperty().getName();
		// 记录变更前的值
		if ("datatype".equals(propName)) {
			String oldvalue = (String) this.getModel().getValue("datatype");
			// The old value is cached under the property's own name before propertyChanged sees
			// the new value.
			this.getPageCache().put("datatype", oldvalue);
		}
		if ("value".equals(propName)) {
			String oldvalue = (String) this.getModel().getValue("value");
			this.getPageCache().put("value", oldvalue);
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String propName = e.getProperty().getName();
		ChangeData[] changeSet = e.getChangeSet();
		// 变更后的值
		Object propValue = changeSet[0].getNewValue();
		switch (propName) {
		case "value":
			// The chosen enum item id is mirrored into enumitem, and that item's own data type
			// sets the exchange style.
			if (this.getModel().getValue("value") != null) {
				String id = (String) this.getModel().getValue("value");
				this.getModel().setValue("enumitem", id);// 维护枚举项的隐藏字段
				// 获取选择枚举项的类型并维护折算方式口径
				DynamicObject dynamicObject = QueryServiceHelper.queryOne("bcm_enumitem",
						"datatype", new QFilter[] {
								new QFilter("id", "=", Long.parseLong(id)) });
				String datatype = dynamicObject.getString("datatype");
				setExchangeStyle(datatype, true);
			}
			break;
		case "datatype":

			// A present resetdatatype marker swallows exactly one datatype change; it is removed
			// so the next change is handled normally.
			if (getPageCache().get("resetdatatype") != null) {
				getPageCache().remove("resetdatatype");
			} else {
				// Type "6" goes to the enum selection handler. Other types clear value and
				// enumitem between beginInit and endInit, so those resets raise no change events
				// of their own.
				if (propValue.toString().equals("6")) {
					dataTypeSelectEnumOfAccount(e);
				} else {
					this.getModel().beginInit();
					this.getModel().setValue("value", "");
					this.getModel().setValue("enumitem", "");
					this.getModel().endInit();
					this.getView().setEnable(Boolean.FALSE, "value");// 设置枚举类型
					setAggoprtStatus(propValue.toString());
					lockExchangeByAccountType((String) this.getModel().getValue("accounttype"),Integer.parseInt(propValue.toString()),false);
				}
			}
			break;
		// 当科目类型修改时，要改动默认的借贷方向
		case "accounttype":
			// Codes 1, 7, 8 and 9 set direction "1", and codes 2, 3 and 10 set "2"; other codes
			// keep the current direction. For example, 8 sets "1" and is then reset to "0" below.
			if (propValue.toString().equals("1") || propValue.toString().equals("7") || propValue.toString().equals("8")
					|| propValue.toString().equals("9")) {
				this.getModel().setValue("drcrdirect", "1");
			}
			if (propValue.toString().equals("2") || propValue.toString().equals("3")
					|| propValue.toString().equals("10")) {
				this.getModel().setValue("drcrdirect", "2");
			}
			if (Arrays.asList(drcrdNoneArrary).contains(propValue.toString())) {
				this.getModel().setValue("drcrdirect", "0");
			}
			// A change of account type also resets exchange to that type's default.
			lockExchangeByAccountType(propValue.toString(), Integer.parseInt(this.getModel().getValue("datatype").toString()),false);
			break;
			
		case "storagetype":
			// Outside storage types "1" and "5", scale is re-enabled only if the member had no
			// data when the card was loaded.
			if ("1".equals(propValue.toString()) || "5".equals(propValue.toString())) {
				this.getView().setEnable(false, ACCOUNTSCALE);
				getModel().setValue("accountscale", null);
			} else if ("1".equals(getPageCache().get(EXISTDATA))) {
				this.getView().setEnable(false, ACCOUNTSCALE);
			} else {
				this.getView().setEnable(true, ACCOUNTSCALE);
			}
		default:
			break;
		}
	}
	
	/**
	 * Ratio, text and date data types always lock the exchange field. When the call does not come
	 * from loading, the exchange is also set to none. Other types take the default exchange from
	 * the account type and enable the field. A shared storage type also
	 * locks the field.
	 */
	private void lockExchangeByAccountType(String accountType,int datatype,boolean fromLoadData) {
		if (AccountDataTypeEnum.RATIO.getIndex() == datatype || AccountDataTypeEnum.TEXT.getIndex() == datatype
				|| AccountDataTypeEnum.DATE.getIndex() ==  datatype) {
			if(!fromLoadData) {
				getModel().setValue("exchange", ExchangeEnum.NONE.index);
			}
			this.getView().setEnable(Boolean.valueOf(false), new String[]{"exchange"});
		} else {
			String exchangeValue = getExchangeByAccountType(accountType);

			if(!fromLoadData) {
				getModel().setValue("exchange", exchangeValue);
			}
			this.getView().setEnable(Boolean.valueOf(true), new String[]{"exchange"});
		}

		// Runs after the branch above, so a shared member stays locked even when its data type
		// would enable exchange.
		Object storagetype = this.getModel().getValue("storagetype");
		if (storagetype != null && StorageTypeEnum.SHARE.getOIndex().equals(storagetype.toString())) {
			this.getView().setEnable(Boolean.valueOf(false), new String[]{"exchange"});
		}
		
		// This check reads the data type from the model rather than the parameter, so the stored
		// type can lock the field as well.
		String propValue = this.getModel().getValue("datatype").toString();
		if (DataTypeEnum.TXT.getOIndex().equals(propValue) ||
			DataTypeEnum.DATETP.getOIndex().equals(propValue) ||
			DataTypeEnum.PROPORTION.getOIndex().equals(propValue)){
			this.getView().setEnable(Boolean.valueOf(false), new String[]{"exchange"});
		}
		
		// Refreshes the exchange control so the value and enabled-state changes above reach the
		// client.
		this.getView().updateView("exchange");
	}
	/**
	 * 根据科目类型，取折算方式的默认值。
	 */
	public static String getExchangeByAccountType(String accountType) {
		String exchange = null;
		// Codes 1 and 2 map to TERMINAL and codes 3, 7 and 10 map to AVERAGE; any other code, such
		// as 8, maps to NONE.
		switch (accountType) {
		case "1"://资产
		case "2"://负债
			exchange = ExchangeEnum.TERMINAL.index; break;
		case "3"://权益
		case "7"://收入
		case "10"://费用
			exchange = ExchangeEnum.AVERAGE.index; break;
		default://其它都无。
			exchange = ExchangeEnum.NONE.index;break;
		}
		return exchange;
	}
}
