/*
 * Lets a user build or edit a GETJLENTRY formula through a form. When new data is created it
 * builds a page with a merge-node member picker, a merge-scope combo, one field per model
 * dimension and a compute-type combo. If a "formula" custom parameter was passed, it then parses
 * that formula to fill the fields. Entity, MyCompany, InternalCompany and Currency are combos
 * whose fixed keys stand for placeholder members, and picking their "member" key opens a
 * single-member F7 whose closed callback adds the chosen member to the combo. On confirm the
 * fields are read back, combo keys become member numbers, and the formula text goes to the parent
 * view. The view then closes.
 */
package kd.fi.bcm.formplugin.invest;

import com.google.common.collect.Lists;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringJoiner;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.metadata.form.Margin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.adjust.formula.AdjustFormulaParseHelper;
import kd.fi.bcm.business.formula.calculate.adjust.GetJLEntryCalculate;
import kd.fi.bcm.business.formula.model.adjust.GetJLEntryFormula;
import kd.fi.bcm.business.invest.sheet.formula.InvestFormulaParseHelper;
import kd.fi.bcm.business.page.model.Area;
import kd.fi.bcm.business.page.model.BaseEditElement;
import kd.fi.bcm.business.page.model.ComboEditElement;
import kd.fi.bcm.business.page.model.Page;
import kd.fi.bcm.business.scheme.Dimension;
import kd.fi.bcm.business.scheme.SchemeContext;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.enums.invest.InvCurrencyType;
import kd.fi.bcm.common.enums.invest.InvOrgType;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.database.BasedataEditSingleMemberF7;
import kd.fi.bcm.formplugin.pageinteraction.DynamicPage;
import kd.fi.bcm.formplugin.util.SingleMemberF7Util;
import kd.fi.bcm.spread.formula.ExcelFormulaPaserHelper;
import kd.fi.bcm.spread.formula.expr.FunctionExpr;
import kd.fi.bcm.spread.formula.expr.StringExpr;

/**
 * @Description 获取交量数据界面设置
 * 
 */
public class InvGetJLEntryFormulaPlugin extends AbstractBaseFormPlugin implements DynamicPage ,SingleMemberF7Util.ISingleMemberF7Handle{
	/**
	 * Built lazily from the model id by getSctx and reused for the life of this plugin instance.
	 */
	private SchemeContext sctx;
	/**
	 * Re-entry guard for propertyChanged: it is true while that handler writes a value back, so
	 * the nested change event returns at once.
	 */
	private boolean isInit = false;
	/**
	 * Keys are the lower-cased names of the four combo fields; they are used to recognise combo
	 * property names in propertyChanged and F7 action ids in closedCallBack.
	 */
	private final Map<String, String> keyToName = new HashMap<>(16);
	/**
	 * Keys are lower-cased so they match the combo element keys, which createSingleF7Area builds
	 * from lower-cased dimension numbers.
	 */
	public InvGetJLEntryFormulaPlugin() {
		keyToName.put("Entity".toLowerCase(Locale.ENGLISH), ResManager.loadKDString("组织","InvGetJLEntryFormulaPlugin_1","fi-bcm-formplugin",new Object[0]));
		keyToName.put("InternalCompany".toLowerCase(Locale.ENGLISH), ResManager.loadKDString("往来组织","InvGetJLEntryFormulaPlugin_2","fi-bcm-formplugin",new Object[0]));
		keyToName.put("MyCompany".toLowerCase(Locale.ENGLISH), ResManager.loadKDString("我方组织","InvGetJLEntryFormulaPlugin_3","fi-bcm-formplugin",new Object[0]));
		keyToName.put("Currency".toLowerCase(Locale.ENGLISH), ResManager.loadKDString("币别","InvGetJLEntryFormulaPlugin_4","fi-bcm-formplugin",new Object[0]));
	}
	
	/**
	 * Turns each control whose key starts with "bcm_" into a single-member F7 bound to the
	 * dimension named by the rest of the key. A key with no matching dimension keeps its default
	 * control.
	 */
	@Override
	public void onGetControl(OnGetControlArgs e) {
		super.onGetControl(e);
		String ctrlKey = e.getKey();
		if (ctrlKey.startsWith("bcm_")) {
			String dimKey = ctrlKey.replace("bcm_", "");
			// The merge node has no dimension of its own and picks Entity members, so "merge" is
			// looked up as Entity.
			Dimension dim = getSctx().getDimensionByNumber("merge".equals(dimKey) ? "Entity" : dimKey);
			if (dim != null) {
				BasedataEditSingleMemberF7 sf7 = SingleMemberF7Util.createBasedataEditSingleMemberF7(this.getView(),
						this.getModel(), this.getModelId(), dim.getId(), ctrlKey, this, false,SingleF7TypeEnum.COMMON);
				sf7.setF7title(ResManager.loadKDString("成员选择","InvGetJLEntryFormulaPlugin_5","fi-bcm-formplugin",new Object[0]));
				sf7.setDisplayAllFyOrPeriodMemb(true);
				// Registering this plugin routes F7 opening to beforeSingleMemberF7Select, which
				// limits the members to the current model.
				sf7.addBeforeF7SelectListener(this);
				e.setControl(sf7);
			}
		}
	}

	@Override
	public void beforeSingleMemberF7Select(BeforeF7SelectEvent event) {
		Object source = event.getSource();
		if (source instanceof BasedataEditSingleMemberF7) {
			((BasedataEditSingleMemberF7) source).setCustomFilter(new QFilter("model", "=", getModelId()));
		}
	}

	/**
	 * The user-defined member tree entity is narrowed further, to the dimension id of the F7 being
	 * opened.
	 */
	@Override
	public void beforeF7Select(BeforeF7SelectEvent e) {
		super.beforeF7Select(e);
		if (e.getSource() instanceof BasedataEditSingleMemberF7) {
			BasedataEditSingleMemberF7 sf7 = (BasedataEditSingleMemberF7) e.getSource();
			// 自定义维度要过滤dimension属性
			if ("bcm_userdefinedmembertree".equals(sf7.getEntity())) {
				sf7.setCustomFilter(new QFilter("dimension.id", "=", sf7.getDimId()));
			}
		}
	}
	
	/**
	 * The page must exist before refreshFomulaValue writes parsed values into its fields, so the
	 * two calls keep this order.
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		createSingleF7Area();
		refreshFomulaValue();
	}
	
	/**
	 * Builds a single area for every field. Scenario, Year and Period become optional base-data
	 * fields, the four organisation and currency dimensions become required combos, and all other
	 * dimensions become required base-data fields keyed "bcm_" plus the lower-cased number.
	 */
	private void createSingleF7Area() {
		Area area = new Area("membfieldpanel");
		
		// 合并节点-基础资料项
		BaseEditElement mergeElement = new BaseEditElement(ResManager.loadKDString("合并节点","InvGetJLEntryFormulaPlugin_6","fi-bcm-formplugin",new Object[0]),"bcm_merge", "bcm_entitymembertree");
		mergeElement.getStyle().setMargin(createMarginStyle());
		mergeElement.setDisplayProp("number,name");
		area.addElement(mergeElement);

		// 合并范围
		ComboEditElement mergeScopeElement = new ComboEditElement("mergescope", ResManager.loadKDString("合并范围","InvGetJLEntryFormulaPlugin_7","fi-bcm-formplugin",new Object[0]), Lists.newArrayList());
		mergeScopeElement.getStyle().setMargin(createMarginStyle());
		// Only two RangeEnum values are offered; the stored value is the enum's number, which is
		// also what refreshFomulaValue writes back.
		mergeScopeElement.getItems().add(new ComboItem(new LocaleString(RangeEnum.VALUE_10.getName()), RangeEnum.VALUE_10.getNumber()));
		mergeScopeElement.getItems().add(new ComboItem(new LocaleString(RangeEnum.VALUE_110.getName()), RangeEnum.VALUE_110.getNumber()));
		mergeScopeElement.setMustinput(Boolean.FALSE);
		area.addElement(mergeScopeElement);

		for (Dimension dimension : getSctx().getDimensions()) {
			// 情景，年，期间设置不必填
			if ("Scenario".equals(dimension.getNumber())
					|| "Year".equals(dimension.getNumber())
					|| "Period".equals(dimension.getNumber())) {
				BaseEditElement dimElement = new BaseEditElement(dimension.getName(),
						"bcm_" + dimension.getNumber().toLowerCase(), dimension.getEntity());
				dimElement.getStyle().setMargin(createMarginStyle());
				dimElement.setDisplayProp("number,name");
				dimElement.setNumber(dimension.getNumber());
				dimElement.setMustInput(Boolean.FALSE);
				area.addElement(dimElement);
			} else if ("Entity".equals(dimension.getNumber()) 
					|| "MyCompany".equals(dimension.getNumber()) 
					|| "InternalCompany".equals(dimension.getNumber())
					|| "Currency".equals(dimension.getNumber())) {
				// The combo key is the bare lower-cased number, with no "bcm_" prefix, so
				// onGetControl leaves it alone and keyToName matches it.
				ComboEditElement dimElement = new ComboEditElement(dimension.getNumber().toLowerCase(), dimension.getName(), getComboItems(null,dimension.getNumber()));
				dimElement.getStyle().setMargin(createMarginStyle());
				dimElement.setMustInput(Boolean.TRUE);
				area.addElement(dimElement);
			} else {
				// 其他组必填
				BaseEditElement dimElement = new BaseEditElement(dimension.getName(),
						"bcm_" + dimension.getNumber().toLowerCase(), dimension.getEntity());
				dimElement.getStyle().setMargin(createMarginStyle());
				dimElement.setDisplayProp("number,name");
				dimElement.setNumber(dimension.getNumber());
				dimElement.setMustInput(Boolean.TRUE);
				area.addElement(dimElement);
			}
		}
		//计算类型 已审核、非审核、不区分
		ComboEditElement computeTypeElement = new ComboEditElement("computetype", ResManager.loadKDString("计算方式","InvGetJLEntryFormulaPlugin_8","fi-bcm-formplugin",new Object[0]), Lists.newArrayList());
		computeTypeElement.getStyle().setMargin(createMarginStyle());
		// The keys "-", "0" and "1" are what the formula stores; "-" is also the fallback when a
		// parsed formula has no compute type.
		computeTypeElement.getItems().add(new ComboItem(new LocaleString(ResManager.loadKDString("已审核","InvGetJLEntryFormulaPlugin_9","fi-bcm-formplugin",new Object[0])), "-"));
		computeTypeElement.getItems().add(new ComboItem(new LocaleString(ResManager.loadKDString("非审核","InvGetJLEntryFormulaPlugin_10","fi-bcm-formplugin",new Object[0])), "0"));
		computeTypeElement.getItems().add(new ComboItem(new LocaleString(ResManager.loadKDString("不区分","InvGetJLEntryFormulaPlugin_11","fi-bcm-formplugin",new Object[0])), "1"));
		computeTypeElement.setMustinput(Boolean.FALSE);
		area.addElement(computeTypeElement);
		
		// The page is stored on the view before rendering; rebuildComboEdit later reads it back
		// with getPage and changes a combo in place.
		Page page = new Page();
		page.addArea(area);
		setPage(this.getView(), page);
		page.updatePage(this.getView());
	}

	/**
	 * Parameter positions come from GetJLEntryCalculate.indexMap, so this reading and the argument
	 * order in afterDoOperation must agree. Any exception inside the try, such as a cast failure
	 * when the top expression is not a function call, is rethrown as a business error that carries
	 * the formula text.
	 */
	private void refreshFomulaValue() {
		String formula = (String) this.getFormCustomParam("formula");
		if (formula != null) {
			try {
				FunctionExpr expr = (FunctionExpr) ExcelFormulaPaserHelper.parse(formula);
				String mergeNum = AdjustFormulaParseHelper.handelParam(
						expr.getParameters().get(GetJLEntryCalculate.indexMap.get("merge")));
				IDNumberTreeNode memeNode = MemberReader.findEntityMemberByNum(getSctx().getModelNumber(), mergeNum);
				// The merge node is set only when the entity member exists in the model; otherwise
				// bcm_merge stays empty.
				if (memeNode != IDNumberTreeNode.NotFoundTreeNode) {
					DynamicObject o = BusinessDataServiceHelper.newDynamicObject("bcm_entitymembertree");
					o.set("id", memeNode.getId());
					o.set("name", memeNode.getName());
					o.set("number", memeNode.getNumber());
					setValue("bcm_merge", o);
				}
				setValue("mergescope", AdjustFormulaParseHelper.handelParam(expr.getParameters()
						.get(GetJLEntryCalculate.indexMap.get("mergescope"))));
				
				// 维度成员
				String dimensionField = AdjustFormulaParseHelper.handelParam(
						expr.getParameters().get(GetJLEntryCalculate.indexMap.get("dimensionMem")));
				// The parameter is the comma-joined list that createDimensionStr writes, each item
				// being shortnum + '.' + member number. Items that do not split into exactly two
				// parts are skipped.
				for (String itemStr : dimensionField.split(",")) {
					String[] dimFieldPath = GetJLEntryFormula.splitDimAndMemb(itemStr);
					if (dimFieldPath.length == 2) {
						Dimension dim = getSctx().getDimensionByShortNum(dimFieldPath[0]);
						String membNum = AdjustFormulaParseHelper.handelParam(dimFieldPath[1]);
						if ("Currency".equals(dim.getNumber())) {
							// A currency placeholder becomes its combo key first, for example
							// "$COMMONORGEC" becomes "5". If no member has the resulting number,
							// that value is set as is. Otherwise the member is added as an extra
							// combo item and selected.
							membNum = getCYComboKeyByMembNum(membNum);
							IDNumberTreeNode memNode = BcmThreadCache.findMemberByNum(this.getCurModelNumber(), 
									dim.getNumber(), membNum);
							if(memNode == IDNumberTreeNode.NotFoundTreeNode) {
								setValue(dim.getFieldmapped(), membNum);
							}else {
								DynamicObject o = BusinessDataServiceHelper.newDynamicObject(dim.getEntity());
								o.set("id", memNode.getId());
								o.set("name", memNode.getName());
								o.set("number", memNode.getNumber());
								rebuildComboEdit(dim.getFieldmapped(),o);
							}
						} else if("Entity".equals(dim.getNumber()) 
								|| "MyCompany".equals(dim.getNumber()) 
								|| "InternalCompany".equals(dim.getNumber())) {
							// Same as for Currency, but with the organisation mapping, for example
							// "$InvestOrg" becomes "2".
							membNum = getComboKeyByMembNum(membNum);
							IDNumberTreeNode memNode = BcmThreadCache.findMemberByNum(this.getCurModelNumber(), 
									dim.getNumber(), membNum);
							if(memNode == IDNumberTreeNode.NotFoundTreeNode) {
								setValue(dim.getFieldmapped(), membNum);
							}else {
								DynamicObject o = BusinessDataServiceHelper.newDynamicObject(dim.getEntity());
								o.set("id", memNode.getId());
								o.set("name", memNode.getName());
								o.set("number", memNode.getNumber());
								rebuildComboEdit(dim.getFieldmapped(),o);
							}
						} else {
							// Other dimensions are only set when the member exists. The field key
							// is "bcm_" plus the lower-cased number, as built in
							// createSingleF7Area.
							IDNumberTreeNode memNode = BcmThreadCache.findMemberByNum(this.getCurModelNumber(), 
									dim.getNumber(), membNum);
							if(memNode != IDNumberTreeNode.NotFoundTreeNode) {
								DynamicObject o = BusinessDataServiceHelper.newDynamicObject(dim.getEntity());
								o.set("id", memNode.getId());
								o.set("name", memNode.getName());
								o.set("number", memNode.getNumber());
								setValue("bcm_" + dim.getNumber().toLowerCase(), o);
							}
						}
					}
				}
				// 计算方式
				String computetype =  AdjustFormulaParseHelper.handelParam(expr.getParameters().get(GetJLEntryCalculate.indexMap.get("computetype")));
				// An empty compute type falls back to "-", the first combo item.
				setValue("computetype", StringUtils.isEmpty(computetype) ? "-" : computetype );
				
			} catch (Exception ex) {
				throw new KDBizException(String.format(ResManager.loadKDString("%s 无效公式","InvGetJLEntryFormulaPlugin_12","fi-bcm-formplugin",new Object[0]), formula));
			}
		}
	}

	
	/**
	 * When one of the four combos is switched to its picker key ("3" for organisation combos, "6"
	 * for currency), the previous key is restored and a member F7 is opened. isInit is set before
	 * the write-back so its own change event is ignored, and the finally block clears it even if
	 * opening the F7 throws.
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String propertyName = e.getProperty().getName();
		if (isInit) {
			return;
		}
		if (keyToName.containsKey(propertyName)) {
			// 防止回写旧值时重复触发
			isInit = true;
			try {
				String key = (String) e.getChangeSet()[0].getNewValue();
				String oldkey = (String) e.getChangeSet()[0].getOldValue();
				if(propertyName.equalsIgnoreCase("Entity") 
						|| propertyName.equalsIgnoreCase("InternalCompany")
						|| propertyName.equalsIgnoreCase("MyCompany")) {
					if ("3".equals(key)) {
						// The old key is restored only when there was one; on a first choice the
						// picker key stays selected until a member is returned.
						if (StringUtils.isNotEmpty(oldkey))
							setValue(propertyName, oldkey);
						// The lower-cased property name, such as "entity", is used directly as the
						// dimension number here.
						Dimension dim = getSctx().getDimensionByNumber(propertyName);
						BasedataEditSingleMemberF7 sf7 = SingleMemberF7Util.createBasedataEditSingleMemberF7(this.getView(),
								this.getModel(), this.getModelId(), dim.getId(), propertyName, this, false,SingleF7TypeEnum.COMMON);
						sf7.setF7title(ResManager.loadKDString("成员选择","InvGetJLEntryFormulaPlugin_5","fi-bcm-formplugin",new Object[0]));
						sf7.setDisplayAllFyOrPeriodMemb(true);
						// The callback class and the action id (the property name) route the F7
						// result to closedCallBack below.
						sf7.setCallBackClassName(getClass().getName());
						sf7.click();
					}
				} else if(propertyName.equalsIgnoreCase("Currency")) {
					if ("6".equals(key)) {
						if (StringUtils.isNotEmpty(oldkey))
							setValue(propertyName, oldkey);
						Dimension dim = getSctx().getDimensionByNumber(propertyName);
						BasedataEditSingleMemberF7 sf7 = SingleMemberF7Util.createBasedataEditSingleMemberF7(this.getView(),
								this.getModel(), this.getModelId(), dim.getId(), propertyName, this, false,SingleF7TypeEnum.COMMON);
						sf7.setF7title(ResManager.loadKDString("成员选择","InvGetJLEntryFormulaPlugin_5","fi-bcm-formplugin",new Object[0]));
						sf7.setDisplayAllFyOrPeriodMemb(true);
						sf7.setCallBackClassName(getClass().getName());
						sf7.click();
					}
				}
			} finally {
				isInit = false;
			}
		}
	}
	
	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		// The action id is the property name given to the F7, so it is one of the keyToName keys;
		// null return data leaves the combo unchanged.
		super.closedCallBack(e);
		String actionId = e.getActionId();
		if(keyToName.containsKey(actionId) && e.getReturnData() != null) {
			rebuildComboEdit(actionId,(DynamicObject) e.getReturnData());
		}
	}
	/**
	 * @param sign 区域标识
	 * @param dy   选中的成员
	 */
	private void rebuildComboEdit(String sign, DynamicObject dy) {
		// Swaps in a fresh item list (the fixed keys plus the picked member), re-renders the page,
		// and only then selects the member number, so the value is an item of the rebuilt list.
		// The cast assumes sign names a combo element.
		Page page = getPage(this.getView());
		ComboEditElement element = (ComboEditElement) page.findElementBySign(sign);
		element.setItems(getComboItems(dy,sign));
		setPage(this.getView(), page);
		page.updatePage(this.getView());
		setValue(sign, dy.getString("number"));
	}
	
	/**
	 * Currency gets keys "1" to "6", with "6" as the picker; any other key gets the organisation
	 * keys "1" to "3", with "3" as the picker. A given member is appended with its number as key,
	 * so the list holds at most one picked member.
	 */
	private List<ComboItem> getComboItems(DynamicObject dy , String key) {
		List<ComboItem> comboItems = Lists.newArrayList();
		if(key.equalsIgnoreCase("Currency")) {
			comboItems.add(new ComboItem(new LocaleString(InvCurrencyType.HOLDEREC.getDesc()), "1"));
			comboItems.add(new ComboItem(new LocaleString(InvCurrencyType.HOLDERPC.getDesc()), "2"));
			comboItems.add(new ComboItem(new LocaleString(InvCurrencyType.SHAREHOLDEREC.getDesc()), "3"));
			comboItems.add(new ComboItem(new LocaleString(InvCurrencyType.SHAREHOLDERPC.getDesc()), "4"));
			comboItems.add(new ComboItem(new LocaleString(InvCurrencyType.COMMONFATHEREC.getDesc()), "5"));			
			comboItems.add(new ComboItem(new LocaleString(InvCurrencyType.MEMBER.getDesc()), "6"));
			if(dy != null)
				comboItems.add(new ComboItem(null,new LocaleString(dy.getString("name")),dy.getString("number"), false));
		}else {
			comboItems.add(new ComboItem(new LocaleString(InvOrgType.HOLDER.getDesc()), "1"));
			comboItems.add(new ComboItem(new LocaleString(InvOrgType.INVESTORG.getDesc()), "2"));
			comboItems.add(new ComboItem(new LocaleString(InvOrgType.MEMBER.getDesc()), "3"));
			if(dy != null)
				comboItems.add(new ComboItem(null,new LocaleString(dy.getString("name")),dy.getString("number"), false));
		}
		return comboItems;
	}
	
	/**
	 * On "confirm" the four fields become the string arguments of GETJLENTRY (merge, scope,
	 * dimensions, compute type), with empty strings for unset values, and the text is returned to
	 * the parent. If createDimensionStr throws for a missing required dimension, close is not
	 * reached and the form stays open.
	 */
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		String oprtId = args.getOperateKey();
		if ("confirm".equals(oprtId)) {
			DynamicObject mergeDy = this.getModel().getDataEntity().getDynamicObject("bcm_merge");
			// The merge node is optional at this point: an unset picker yields an empty argument.
			String mergeNum = mergeDy == null ? "" : mergeDy.getString("number");
			Object mergeScope = this.getModel().getValue("mergescope");
			Object computetype = this.getModel().getValue("computetype");
			this.getView().returnDataToParent(InvestFormulaParseHelper
					.createFunctionExpr("GETJLENTRY", 
					new Object[] { 
							new StringExpr(mergeNum),
							new StringExpr(mergeScope == null ? "" : mergeScope.toString()),
							new StringExpr(createDimensionStr()),
							new StringExpr(computetype == null ? "" : computetype.toString())
					}).toString());
		}
		this.getView().close();
	}
	
	/**
	 * Builds one "shortnum.member" item for each dimension, joined by commas. For example, an
	 * Entity combo on key "1" gives its short number followed by ".$HolderOrg". A required
	 * dimension left empty raises a business error naming it.
	 */
	private String createDimensionStr() {
		StringJoiner sb = new StringJoiner(",");
		for (Dimension dimension : getSctx().getDimensions()) {
			// 情景，年，期间设置不必填
			if ("Scenario".equals(dimension.getNumber())
					|| "Year".equals(dimension.getNumber())
					|| "Period".equals(dimension.getNumber())) {
				// Optional dimensions are read from "bcm_" plus the field-mapped name and are left
				// out of the list when empty.
				DynamicObject dyna = this.getModel().getDataEntity().getDynamicObject("bcm_" + dimension.getFieldmapped());
				if (dyna == null)
					continue;
				sb.add(dimension.getShortnum() + '.' + dyna.getString("number"));
			} else if ("Entity".equals(dimension.getNumber()) 
					|| "MyCompany".equals(dimension .getNumber()) 
					|| "InternalCompany".equals(dimension.getNumber())) {
				String combKey = this.getModel().getDataEntity().getString(dimension.getFieldmapped());
				if (StringUtils.isEmpty(combKey)){
					throw new KDBizException(String.format(ResManager.loadKDString("%s维度不能为空","InvGetJLEntryFormulaPlugin_13","fi-bcm-formplugin",new Object[0]), dimension.getName()));
				}
				// Keys "1" and "2" become organisation placeholders; any other key, such as a
				// picked member number, is written unchanged.
				sb.add(dimension.getShortnum() + '.' + getMembNumByCombo(combKey));
			} else if ("Currency".equals(dimension.getNumber())) {
				String combKey = this.getModel().getDataEntity().getString(dimension.getFieldmapped());
				if (StringUtils.isEmpty(combKey)){
					throw new KDBizException(String.format(ResManager.loadKDString("%s维度不能为空","InvGetJLEntryFormulaPlugin_13","fi-bcm-formplugin",new Object[0]), dimension.getName()));
				}
				sb.add(dimension.getShortnum() + '.' + getCYMembNumByCombo(combKey));
			} else {
				// 其他组必填
				DynamicObject dyna = this.getModel().getDataEntity().getDynamicObject("bcm_" + dimension.getNumber().toLowerCase());
				if(dyna == null) {
					throw new KDBizException(String.format(ResManager.loadKDString("%s维度不能为空","InvGetJLEntryFormulaPlugin_13","fi-bcm-formplugin",new Object[0]), dimension.getName()));
				}
				sb.add(dimension.getShortnum() + '.' + dyna.getString("number"));
			}
		}
		return sb.toString();
	}
	
	/**
	 * Inverse of getComboKeyByMembNum, so a formula written here reads back to the same combo
	 * keys; both must change together.
	 */
	private String getMembNumByCombo(String key) {
		switch (key) {
			case "1":
				return "$HolderOrg";
			case "2":
		        return "$InvestOrg";
		    default:
		    	return key;
		}
	}
	
	private String getComboKeyByMembNum(String membNum) {
		switch (membNum) {
			case "$HolderOrg":
				return "1";
			case "$InvestOrg":
				return "2";
		    default:
		    	return membNum;
		}
	}
	
	
	/**
	 * Currency counterpart of getMembNumByCombo; getCYComboKeyByMembNum must hold the reverse of
	 * each pair, for example "3" and "$INVESTORGEC".
	 */
	private String getCYMembNumByCombo(String key) {
		switch (key) {
			case "1":
				return "$HOLDERORGEC";
			case "2":
				return "$HOLDERORGPC";
			case "3":
				return "$INVESTORGEC";
			case "4":
				return "$INVESTORGPC";
			case "5":
				return "$COMMONORGEC";
		    default:
		    	return key;
		}
	}
	
	/**
	 * Reverses getCYMembNumByCombo, so that "$HOLDERORGPC" becomes "2". Unknown numbers, including
	 * real member numbers, pass through unchanged.
	 */
	private String getCYComboKeyByMembNum(String key) {
		switch (key) {
			case "$INVESTORGEC":
				return "3";
			case "$HOLDERORGEC":
				return "1";
			case "$INVESTORGPC":
				return "4";
			case "$HOLDERORGPC":
				return "2";
			case "$COMMONORGEC":
				return "5";
		    default:
		    	return key;
		}
	}

	/**
	 * Every element gets an equal spacing, and each call returns a new Margin, so no element
	 * shares its style object with another.
	 */
	private Margin createMarginStyle(){
		Margin margin = new Margin();
		margin.setTop("1px");
		margin.setBottom("15px");
		margin.setLeft("10px");
		return margin;
	}
	
	/**
	 * Created on first use, so the model id must already be available when any caller first needs
	 * dimensions.
	 */
	private SchemeContext getSctx() {
		if (sctx == null) {
			sctx = new SchemeContext(getModelId());
		}
		return sctx;
	}
	
	@Override
	public boolean needCache() {
		return Boolean.FALSE;
	}
}
