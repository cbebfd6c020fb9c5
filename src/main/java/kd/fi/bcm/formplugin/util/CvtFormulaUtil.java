/*
 * Builds display text for currency-conversion formulas of report cells. For each cell it works out
 * the account type, exchange-rate kind, change way and change type member that apply, picks a base
 * formula by account type, and appends an exchange-rate term. Member attributes come from
 * getDimInfo, which queries them once per page and keeps a serialized copy in the page cache.
 * Callers first get the template-wide account and change type, the dimension info and the base
 * formula, then pass them to displayFormula for fixed cells or displayFormula4Float for floating
 * ones.
 */
package kd.fi.bcm.formplugin.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IPageCache;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.convert.query.BaseConvertFormula;
import kd.fi.bcm.business.convert.util.ConvertSchemeServiceHelper;
import kd.fi.bcm.business.convert.util.ConvertServiceHelper;
import kd.fi.bcm.business.dimension.helper.QueryDimensionServiceHelper;
import kd.fi.bcm.business.template.model.ColDimensionEntry;
import kd.fi.bcm.business.template.model.PageDimensionEntry;
import kd.fi.bcm.business.template.model.RowDimensionEntry;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.template.model.ViewPointDimensionEntry;
import kd.fi.bcm.business.util.SerialSpliter;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.AccountTypeEnum;
import kd.fi.bcm.common.enums.ChangewayEnum;
import kd.fi.bcm.common.enums.ConvertFormulaEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.ExchangeEnum;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInnerLineInfo;
import kd.fi.bcm.spread.model.IDimMember;

public class CvtFormulaUtil {

	/**
	 * Page-cache key for the serialized result of getDimInfo; once it is set, every later call
	 * reads the cached copy instead of querying.
	 */
	private static final String DIM_CACHE_KEY = "diminfo";
	/**
	 * Page-cache key whose value getBaseCvtFormula parses with Long.parseLong, so it must already
	 * hold a numeric scenario id or a NumberFormatException is thrown.
	 */
	private static final String convert2scenarioid = "convert2scenarioid";

	/**
	 * Returns the Account and ChangeType member numbers fixed for the whole template. View point
	 * entries are read first and page entries second, so a page entry overrides a view point entry
	 * for the same dimension. Only the first page member is used. Either value stays null when
	 * neither list has that dimension; getAccAndCTInfo then reads it from the cell's own members.
	 */
	public static Pair<String, String> getAccountAndCTNumber(TemplateModel template) {
		List<ViewPointDimensionEntry> viewDims = template.getViewPointDimensionEntries();
		List<PageDimensionEntry> pageDims = template.getPageDimensionEntries();
		String account = null;
		String changetype = null;
		for (ViewPointDimensionEntry dim : viewDims) {
			if (dim.getDimension().getNumber().equals("Account")) {
				account = dim.getMember().getNumber();
			}
			if (dim.getDimension().getNumber().equals("ChangeType")) {
				changetype = dim.getMember().getNumber();
			}
		}
		for (PageDimensionEntry dim : pageDims) {
			if (dim.getDimension().getNumber().equals("Account")) {
				account = dim.getMembers().get(0).getNumber();
			}
			if (dim.getDimension().getNumber().equals("ChangeType")) {
				changetype = dim.getMembers().get(0).getNumber();
			}
		}
		return Pair.onePair(account,changetype);
	}

	/**
	 * Returns dimension number to member number to field name to value. Only dimensions on the
	 * first area range's rows and columns are queried, with just their number field. Account is
	 * added with its type and exchange fields, and ChangeType with changeway when the model has
	 * that dimension. The cache key does not depend on the template, so once cached the same map
	 * is returned for any template on the page.
	 */
	public static Map<String, Map<String, Map<String, Object>>> getDimInfo(TemplateModel template, IPageCache pageCache) {
		Map<String, Map<String, Map<String, Object>>> result;
		if(pageCache.get(DIM_CACHE_KEY)==null) {
			long modelid = template.getModelId();
			Map<String,List<String>> dimNumAndFiels = new HashMap<>();
			// 行列维数据
			if(!template.getAreaRangeEntries().isEmpty()) {
				List<RowDimensionEntry> row = template.getAreaRangeEntries().get(0).getRowDimEntries();
				for (RowDimensionEntry entry : row) {
					// Account and ChangeType are left out here because they are put below with
					// their larger field lists.
					if(!entry.getDimension().getNumber().equals(DimTypesEnum.ACCOUNT.getNumber())
							&&!entry.getDimension().getNumber().equals(DimTypesEnum.CHANGETYPE.getNumber()))
						dimNumAndFiels.put(entry.getDimension().getNumber(), Collections.singletonList("number"));
				}
				List<ColDimensionEntry> col = template.getAreaRangeEntries().get(0).getColDimEntries();
				for (ColDimensionEntry entry : col) {
					if(!entry.getDimension().getNumber().equals(DimTypesEnum.ACCOUNT.getNumber())
							&&!entry.getDimension().getNumber().equals(DimTypesEnum.CHANGETYPE.getNumber()))
						dimNumAndFiels.put(entry.getDimension().getNumber(), Collections.singletonList("number"));
				}
			}
			//科目
			dimNumAndFiels.put(DimTypesEnum.ACCOUNT.getNumber(), Arrays.asList("number","accounttype","exchange"));
			//变动码
			if(MemberReader.isExistChangeTypeDimension(MemberReader.findModelNumberById(modelid)))
				dimNumAndFiels.put(DimTypesEnum.CHANGETYPE.getNumber(), Arrays.asList("number","changeway"));
			result = QueryDimensionServiceHelper.getDimMemberInfoMap(modelid, dimNumAndFiels, false);
			// Storing the serialized map makes the next call take the else branch and deserialize
			// it rather than query again.
			pageCache.put(DIM_CACHE_KEY, ObjectSerialUtil.toByteSerialized(result));
		}else{
			result=(Map<String, Map<String, Map<String, Object>>>) ObjectSerialUtil
					.deSerializedBytes(pageCache.get(DIM_CACHE_KEY));
		}
		return result;
	}

	public static BaseConvertFormula getBaseCvtFormula(TemplateModel template, IPageCache pageCache) {
		// Pairs the template's model id with the scenario id held in the page cache to look up the
		// scheme's base conversion formula.
		long scenarioId = Long.parseLong(pageCache.get(convert2scenarioid));
		return ConvertSchemeServiceHelper.getBaseConvertFormula(template.getModelId(), scenarioId);
	}

	/**
	 * Formula text for a cell in a fixed area. Returns null when the cell has no members, or when
	 * any member is missing from dimInfo.
	 */
	public static String displayFormula(Cell cell, 
			Map<String, Map<String, Map<String, Object>>> dimInfo, 
			Pair<String, String> dimValue, 
			BaseConvertFormula baseFormula, 
			TemplateModel template) {
		List<IDimMember> members = cell.getMemberFromUserObject();
		if (members.isEmpty()) {
			return null;
		}
		//计算公式只针对末级科目生效
		if (!checkAllIsLeaf(members, dimInfo)) {
			return null;
		}
		AccountAndChangeTypeInfo aCTInfo = getAccAndCTInfo(dimInfo, dimValue, members);
		return getFinalFormula(aCTInfo, baseFormula, template);
	}

	/**
	 * Formula text for a cell in a floating area, where the cell's user object alone is not used.
	 * startXY is the top-left of the area range. For each base point whose dynamic range starts on
	 * the cell's column (horizontal) or row (vertical), it collects two sets of members: those of
	 * the non-floating inner lines, and those of the header cell at the area start on the same row
	 * (horizontal) or column (vertical). Unlike displayFormula, no member is checked against
	 * dimInfo first.
	 */
	public static String displayFormula4Float(Cell cell, Map<String, Map<String, Map<String, Object>>> dimInfo,
			Pair<String, String> dimValue, BaseConvertFormula baseFormula, PositionInfo posInfo,
			TemplateModel template, Sheet effectiveSheet) {
		int[] startXY = ExcelUtils.pos2XY(posInfo.getAreaRange().split(":")[0]);
		List<IDimMember> dimMembers = new ArrayList<>();
		for (BasePointInfo bp : posInfo.getBasePoints()) {
			String[] dynaRange = bp.getDynaRange().split(":");
			int[] fromXY = ExcelUtils.pos2XY(dynaRange[0]);
			// Only a cell on the first column or row of the dynamic range picks up this base
			// point's members; other cells get none from it.
			boolean isFirst = false;
			if(bp.isDirectHoriz()) {
				if(cell.getCol()==fromXY[0])
					isFirst = true;
			}else {
				if(cell.getRow()==fromXY[1])
					isFirst = true;
			}
			if(isFirst) {
				List<BasePointInnerLineInfo> lines = bp.getBasePointInnerLineInfo();
				for (BasePointInnerLineInfo info : lines) {
					if (info.isFloated()) {
						// 是浮动维度 不处理
					} else {
						// Only the first scope of each fixed line is taken as that line's member.
						IDimMember member = info.getDynaMembScopes().get(0).getMember();
						dimMembers.add(member);
					}
				}
				List<IDimMember> members;
				if(bp.isDirectHoriz()) {
					members = effectiveSheet.getCell(cell.getRow(), startXY[0]).getMemberFromUserObject();
				}else {
					members = effectiveSheet.getCell(startXY[1], cell.getCol()).getMemberFromUserObject();
				}
				dimMembers.addAll(members);
			}
		}
		AccountAndChangeTypeInfo aCTInfo = getAccAndCTInfo(dimInfo, dimValue, dimMembers);
		return getFinalFormula(aCTInfo, baseFormula, template);
	}

	/**
	 * Resolves account type, exchange, change way and change type member. Values fixed in dimValue
	 * win over the cell's members. When several members of the same dimension appear, the last one
	 * wins. An account number absent from dimInfo makes get return null, so the chained get throws
	 * NullPointerException.
	 */
	@SuppressWarnings("unchecked")
	private static AccountAndChangeTypeInfo getAccAndCTInfo(Map<String, Map<String, Map<String, Object>>> dimInfo,
			Pair<String, String> dimValue, 
			Object dimMembers) {
		String accountType = null;
		String exchange = null;
		if(dimValue.p1!=null) {
			accountType = (String) dimInfo.get(DimTypesEnum.ACCOUNT.getNumber())
					.get(dimValue.p1)
					.get("accounttype");
			exchange = (String) dimInfo.get(DimTypesEnum.ACCOUNT.getNumber())
					.get(dimValue.p1)
					.get("exchange");
		}else {
			// The members argument is either a List of IDimMember (a cell's MemberList too) or a SerialSpliter.
			if(dimMembers instanceof List) {
				for (IDimMember member : (List<IDimMember>) dimMembers) {
					if (member.getDimension().getNumber().equals(DimTypesEnum.ACCOUNT.getNumber())) {
						accountType = (String) dimInfo.get(DimTypesEnum.ACCOUNT.getNumber())
								.get(member.getNumber())
								.get("accounttype");
						exchange = (String) dimInfo.get(DimTypesEnum.ACCOUNT.getNumber())
								.get(member.getNumber())
								.get("exchange");
					}
				}
			}else {
				for (Pair<String, String> member : ((SerialSpliter)dimMembers).getPairs()) {
					if (member.p1.equals(DimTypesEnum.ACCOUNT.getNumber())) {
						accountType = (String) dimInfo.get(DimTypesEnum.ACCOUNT.getNumber())
								.get(member.p2)
								.get("accounttype");
						exchange = (String) dimInfo.get(DimTypesEnum.ACCOUNT.getNumber())
								.get(member.p2)
								.get("exchange");
					}
				}
			}
		}
		String changeWay = null;
		String changeTypeMember = null;
		// A fixed change type missing from dimInfo gives a null change way through getOrDefault,
		// while the member-based branches below use plain get.
		if(dimValue.p2!=null) {
			changeWay = (String) dimInfo.get(DimTypesEnum.CHANGETYPE.getNumber())
					.getOrDefault(dimValue.p2, new HashMap<String,Object>())
					.get("changeway");
			changeTypeMember = dimValue.p2;
		}else {
			if(dimMembers instanceof List) {
				for (IDimMember member : (List<IDimMember>) dimMembers) {
					if (member.getDimension().getNumber().equals(DimTypesEnum.CHANGETYPE.getNumber())) {
						changeWay = (String) dimInfo.get(DimTypesEnum.CHANGETYPE.getNumber())
								.get(member.getNumber()).get("changeway");
						changeTypeMember = member.getNumber();
					}
				}
			}else {
				for (Pair<String, String> member : ((SerialSpliter)dimMembers).getPairs()) {
					if (member.p1.equals(DimTypesEnum.CHANGETYPE.getNumber())) {
						changeWay = (String) dimInfo.get(DimTypesEnum.CHANGETYPE.getNumber())
								.get(member.p2)
								.get("changeway");
						changeTypeMember = member.p2;
					}
				}
			}
		}
		return new AccountAndChangeTypeInfo(accountType, exchange, changeWay, changeTypeMember);
	}

	/**
	 * Returns null when the helper refuses display, when no base formula matches the account type,
	 * or when no exchange term is produced, for example an exchange of ONE. Otherwise it gives the
	 * trimmed base formula, then "*", then the rate term.
	 */
	private static String getFinalFormula(AccountAndChangeTypeInfo aCTInfo, BaseConvertFormula baseFormula, TemplateModel template) {
		if (!ConvertServiceHelper.checkCanDisplayFormula(template.getModelId(), aCTInfo.getAccountType(),
				aCTInfo.getChangeWay(), aCTInfo.getChangeTypeMember(), aCTInfo.getExchange())) {
			return null;
		}
		String formula = getFormulaByAccType(aCTInfo.getAccountType(), aCTInfo.getChangeTypeMember(), baseFormula, true);
		if(formula==null)
			return null;
		// Keeps the text between the first '=' and the first '*'. For example "R=A*B" becomes "A".
		// A formula without '*' gives an end index of -1, and substring then throws.
		formula = formula.substring(formula.indexOf('=') + 1, formula.indexOf('*'));
		// replaceAll treats the first localized text as a regular expression.
		formula = formula.replaceAll(ResManager.loadKDString("金额", "CvtFormulaUtil_0", "fi-bcm-formplugin", new Object[0]),
				ResManager.loadKDString("数", "CvtFormulaUtil_1", "fi-bcm-formplugin", new Object[0]));
		String cvtExchange = getCvtExchange(aCTInfo.getExchange(), aCTInfo.getChangeWay(), template, true);
		if (!StringUtils.isEmpty(cvtExchange)) {
			formula = formula + "*";
			formula = formula + cvtExchange;
			return formula;
		}
		return null;
	}
	
	/**
	 * Builds the engine form: the CVT factor of the base formula followed directly by the CVT
	 * exchange term. It skips the display check and the trimming done by getFinalFormula.
	 */
	private static String getFinalFormula4Edit(AccountAndChangeTypeInfo aCTInfo, BaseConvertFormula baseFormula, TemplateModel template) {
		String factor = getFormulaByAccType(aCTInfo.getAccountType(), aCTInfo.getChangeTypeMember(), baseFormula, false);
		String exchange = getCvtExchange(aCTInfo.getExchange(), aCTInfo.getChangeWay(), template, false);
		return factor + exchange;
	}

	/**
	 * Balance-type accounts use the scheme's balance index. LOSS and CASHFLOW use the profit-loss
	 * index, except that change type CurrentPeriod forces PROFITLOSS3. RIGHTS uses the rights
	 * index, and any other type yields null. getChinese chooses display text over the CVT factor.
	 */
	private static String getFormulaByAccType(String accountType,String changeTypeNumber,
			BaseConvertFormula baseFormula, boolean getChinese) {
		ConvertFormulaEnum formulaEnum = null;
		switch (AccountTypeEnum.getEnum(accountType)) {
			case ASSET:
			case DEBT:
			case UNFINNANCE:
			case OTHERS:
			case EXCHANGERATE:{
				formulaEnum = ConvertFormulaEnum.getConvertFormulaByIndex(baseFormula.getBalance());
				break;
			}
			case LOSS:
			case CASHFLOW:{
				if("CurrentPeriod".equals(changeTypeNumber)){
					formulaEnum = ConvertFormulaEnum.PROFITLOSS3;
				}else{
					formulaEnum = ConvertFormulaEnum.getConvertFormulaByIndex(baseFormula.getProfitloss());
				}
				break;
			}
			case RIGHTS:{
				formulaEnum = ConvertFormulaEnum.getConvertFormulaByIndex(baseFormula.getRights());
				break;
			}
			default:
				break;
		}
		if(formulaEnum!=null)
			if(getChinese)
				return formulaEnum.getFormula();
			else
				return formulaEnum.getCvtFactor();
		else
			return null;
	}

	/**
	 * When exchange is not an ExchangeEnum index, it is treated as an account member number whose
	 * member supplies the rate. The EARLYYEARADJUST change way uses the member whose number has
	 * "BOY" prepended. Display mode returns the member name, and otherwise the form
	 * CVT("exchange@number") is returned. Change ways not listed fall through and return null.
	 */
	private static String getCvtExchange(String exchange, String changeWay,
			TemplateModel template, boolean getChinese) {
		ExchangeEnum exchangeEnum = ExchangeEnum.getExchangeEnumByIndex(exchange);
		if (exchangeEnum == null) {
			switch (ChangewayEnum.getChangewayEnumByIndex(changeWay)) {
				case End:
				case THIS:
				case CREATE: {
					DynamicObject dot = QueryDimensionServiceHelper.getMemberMsgByNumber(template.getModelId(),
							exchange, "bcm_accountmembertree");
					if (getChinese)
						return dot.getString("name");
					return "CVT(\"exchange@" + dot.getString("number") + "\")";
				}
				case EARLYYEARADJUST: {
					DynamicObject BOYdot = QueryDimensionServiceHelper.getMemberMsgByNumber(template.getModelId(),
							"BOY" + exchange, "bcm_accountmembertree");
					if (getChinese)
						return BOYdot.getString("name");
					return "CVT(\"exchange@" + BOYdot.getString("number") + "\")";
				}
			}
		} else {
			switch (exchangeEnum){
				case TERMINAL:
				case AVERAGE:
				case CUSTOM:{
					// TERMINAL, AVERAGE and CUSTOM yield the rate itself for end, current and
					// create change ways, and a beginning-of-year variant for early-year
					// adjustment.
					switch (ChangewayEnum.getChangewayEnumByIndex(changeWay)) {
						case End:
						case THIS:
						case CREATE: {
							if (getChinese)
								return ExchangeEnum.getExchangeEnumByIndex(exchange).getName();
							return ExchangeEnum.getExchangeEnumByIndex(exchange).getCvtFactor();
						}
						case EARLYYEARADJUST:{
							if (ExchangeEnum.getExchangeEnumByIndex(exchange) == ExchangeEnum.TERMINAL) {
								if (getChinese)
									return ResManager.loadKDString("年初汇率", "CvtFormulaUtil_2", "fi-bcm-formplugin", new Object[0]);
								else
									return "CVT(\"exchange@BOYRate\")";
							} else {
								if (getChinese)
									return ResManager.loadKDString("年初%s", "CvtFormulaUtil_3", "fi-bcm-formplugin", 
											ExchangeEnum.getExchangeEnumByIndex(exchange).getName());
								// Inserts BOY after the first '@': a factor CVT("exchange@X")
								// becomes CVT("exchange@BOYX"). Text after a second '@' is
								// dropped.
								String[] temp = ExchangeEnum.getExchangeEnumByIndex(exchange).getCvtFactor().split("@");
								return temp[0] + "@BOY" + temp[1];
							}
						}
					}
					// Reached when the change way matches none of the cases above, which leads to
					// the null return at the end.
					break;
				}
				case ONE:
					return null;
				case UserdefinedRate1:
				case UserdefinedRate2:
				case UserdefinedRate3:
				case UserdefinedRate4:
				case UserdefinedRate5:
				case UserdefinedRate6:
				case UserdefinedRate7:
				case UserdefinedRate8:
				case UserdefinedRate9:
				case UserdefinedRate10:
					// The enum name is returned in both display and CVT form, and for every change
					// way.
					return exchangeEnum.getName();
			}
		}
		return null;
	}

	/**
	 * Returns false as soon as any member's number has no entry under its dimension in dimInfo. A
	 * member whose dimension is absent from dimInfo causes a NullPointerException, since
	 * dimInfo.get returns null. An empty list yields true.
	 */
	public static boolean checkAllIsLeaf(List<IDimMember> members,
			Map<String, Map<String, Map<String, Object>>> dimInfo) {
		for (IDimMember member : members) {
			String dimNumber = member.getDimension().getNumber();
			String memNumber = member.getNumber();
			if (dimInfo.get(dimNumber).get(memNumber) == null) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Single-member form of checkAllIsLeaf, with the same lookup and the same behavior on an
	 * unknown dimension.
	 */
	public static boolean checkIsLeaf(IDimMember member,
			Map<String, Map<String, Map<String, Object>>> dimInfo) {
		String dimNumber = member.getDimension().getNumber();
		String memNumber = member.getNumber();
		if (dimInfo.get(dimNumber).get(memNumber) == null) {
			return false;
		}
		return true;
	}

	/**
	 * Holds the four values resolved by getAccAndCTInfo, set only in the constructor. Any of them
	 * may be null when neither dimValue nor the members supplied it.
	 */
	static class AccountAndChangeTypeInfo {
		private String accountType;
		private String exchange;
		private String changeWay;
		private String changeTypeMember;

		AccountAndChangeTypeInfo(String accountType, String exchange, String changeWay, String changeTypeMember) {
			this.accountType = accountType;
			this.exchange = exchange;
			this.changeWay = changeWay;
			this.changeTypeMember = changeTypeMember;
		}

		String getAccountType() {
			return accountType;
		}

		String getExchange() {
			return exchange;
		}

		String getChangeTypeMember() {
			return changeTypeMember;
		}

		String getChangeWay() {
			return changeWay;
		}
	}

}
