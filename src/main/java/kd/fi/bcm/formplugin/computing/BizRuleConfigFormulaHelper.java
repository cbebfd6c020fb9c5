/*
 * Turns business-rule formula text into the commands, cache entries and JavaScript that the
 * formula editor control works with. The pack* methods build JSON commands of the form {"operate":
 * ..., "data": ...} for the control. packHyperClickText parses each statement, stores every
 * recognised sub-formula in the page cache under a random sign, and swaps the formula text for a
 * {"sign","formula"} token. transFormula and rebuildFormula later read those signs back from the
 * same page cache, so the signs must be cached before those methods can resolve them. getJsFormula
 * and getMaxJsFormula rewrite formulas as JavaScript expressions, and buildScript joins the stored
 * scripts of the rule rows.
 */
package kd.fi.bcm.formplugin.computing;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.IPageCache;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.fi.bcm.business.bizrule.BizRuleUtil;
import kd.fi.bcm.business.chkcheck.serviceHelper.ChkFormulaServiceHelper;
import kd.fi.bcm.business.formula.model.Formula;
import kd.fi.bcm.business.formula.model.IFormula;
import kd.fi.bcm.business.formula.model.VFormula;
import kd.fi.bcm.business.formula.model.chk.XFormula;
import kd.fi.bcm.business.formula.model.excelformula.GETRATEFormula;
import kd.fi.bcm.business.formula.model.excelformula.IFFormula;
import kd.fi.bcm.business.formula.model.inv.EspFormula;
import kd.fi.bcm.business.formula.param.ParamItem;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.spread.formula.expr.BinaryOperationExpr;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.RandomStringUtils;
import org.apache.commons.lang.StringUtils;

public class BizRuleConfigFormulaHelper {

	public final static String FORMULASIGN_FX = "formula_fx_";
	public final static String GETRATEACB = "getratelacb";
	public final static String ESPFORMULACB = "espformulacb";
	public final static String TEMPFORMULACB = "formula_temp_";
	public static final String SOURCE = "1";
	public static final String TARGET = "2";

	/**
	 * Builds a token of the form {"key","text"} by plain concatenation and sends it under operate
	 * "addText".
	 */
	public static Object packAddText(String key, String text) {
		StringBuilder sb = new StringBuilder();
		sb.append("{\"");
		sb.append(key);
		sb.append("\",\"");
		sb.append(text);
		sb.append("\"}");

		JSONObject data = new JSONObject();
		data.put("operate", "addText");
		data.put("data", sb.toString());
		return data;
	}

	/**
	 * The "getText" request carries the timestamp from TimeServiceHelper as its data.
	 */
	public static Object packGetText() {

		JSONObject data = new JSONObject();
		data.put("operate", "getText");
		data.put("data", TimeServiceHelper.getTimeStamp());
		return data;
	}

	/**
	 * Besides the text, the "updateText" command carries the current time in epoch milliseconds
	 * under "time".
	 */
	public static Object packUpdateText(String text) {

		JSONObject data = new JSONObject();
		data.put("operate", "updateText");
		data.put("data", text);
		data.put("time", new Date().getTime());
		return data;
	}

	/**
	 * The sign is type + 5 random alphanumerics in lower case, plus "_" + chooseType when one is
	 * given. For example, type "formula_fx_" with chooseType "2" gives something like
	 * "formula_fx_ab12c_2".
	 */
	public static String getComboSign(String type, String chooseType) {
		String testSign = "";
		if (StringUtils.isNotEmpty(chooseType)) {
			testSign = type + RandomStringUtils.randomAlphanumeric(5).toLowerCase(Locale.ENGLISH) + "_" + chooseType;
		} else {
			testSign = type + RandomStringUtils.randomAlphanumeric(5).toLowerCase(Locale.ENGLISH);
		}
		return testSign;
	}

	/**
	 * 将公式中的标记替换为缓存中的公式与名称，两者以@@@分隔
	 */
	public static String transFormula(String formula, IPageCache pageCache) {
		// Splitting on "{" and then on "}" flattens the text into pieces and drops the braces. For
		// input x+{"formula_fx_ab12c_2"}, the pieces are x+ and "formula_fx_ab12c_2".
		List<String> strLs = Lists.newArrayList();
		String[] leftStrs = formula.split("\\{");
		for (String leftStr : leftStrs) {
			String[] rightStrs = leftStr.split("}");
			Collections.addAll(strLs, rightStrs);
		}
		StringBuilder sb = new StringBuilder();
		StringBuilder sbName = new StringBuilder();
		for (String str : strLs) {
			if (str.contains(FORMULASIGN_FX) || str.contains(GETRATEACB) || str.contains(ESPFORMULACB)
					|| str.contains(TEMPFORMULACB)) {
				// The first and last characters of the piece (its quotes) are removed to get the
				// cache key. The formula is read from that key, and the display name from the key
				// + "name".
				sb.append(pageCache.get(str.subSequence(1, str.length() - 1).toString()));
				sbName.append(pageCache.get(str.subSequence(1, str.length() - 1) + "name"));
			} else if (str.contains("formula_extends_")) {
				// For extends signs, the raw formula is read from "bizruleformula_" + key, which
				// cacheFormula stores for XFormula. The plain key holds the formatted form
				// instead.
				sb.append(pageCache.get("bizruleformula_" + str.subSequence(1, str.length() - 1)));
				sbName.append(pageCache.get(str.subSequence(1, str.length() - 1) + "name"));
			} else {
				// Text outside any sign is copied unchanged into both the formula and the name
				// output.
				sb.append(str);
				sbName.append(str);
			}

		}
		// The result is "formula@@@name"; a missing cache entry appears as the text "null" in its
		// part.
		return sb.append("@@@").append(sbName).toString();
	}

	/**
	 * @Description 拼装公式处理后的数据
	 */
	public static Object packHyperClickText(String text, IPageCache pageCache) {
		// String.split drops trailing empty parts, so "a;b;" gives [a, b]. The check below then
		// adds the final ";" back, and every inner separator is kept.
		StringBuilder sb = new StringBuilder();
		JSONObject data = new JSONObject();
		String[] strs = text.split(";");
		for (int i = 0; i < strs.length; i++) {
			sb.append(getHyperformulData(strs[i], pageCache));
			if ((i != strs.length - 1) || text.lastIndexOf(";") == (text.length() - 1)) {
				sb.append(";");
			}
		}
		data.put("operate", "updateText");
		data.put("data", sb.toString());
		return data;
	}

	private static String getHyperformulData(String text, IPageCache pageCache) {
		// Each statement must contain "="; the limit of 2 lets later "=" characters stay on the
		// right side.
		String[] split = text.split("=", 2);
		if (split.length < 2)
			throw new KDBizException(ResManager.loadKDString("公式格式错误。",
					"BizRuleConfigFormulaHelper_0", "fi-bcm-formplugin",
					new Object[0]));
		Pair<String, List<IFormula>> parseFormula = ChkFormulaServiceHelper.parseFormula(text);
		if (parseFormula.p2 == null)
			throw new KDBizException(ResManager.loadKDString("公式格式错误。",
					"BizRuleConfigFormulaHelper_0", "fi-bcm-formplugin",
					new Object[0]));
		String customControlData = text;

		Map<String, String> sign2Formula = new HashMap<>();
		// Sorting by UUID fixes the order in which signs are assigned. The UUID "A" marks the
		// target side.
		parseFormula.p2.sort(Comparator.comparing(IFormula::getUUID, String::compareTo));
		for (IFormula iFormula : parseFormula.p2) {
			if ((iFormula instanceof VFormula)) {
				// "2" equals TARGET and "1" equals SOURCE.
				String chooseType = "A".equals(iFormula.getUUID()) ? "2" : "1";// A对应目标，其余为来源
				customControlData = cacheFormula((Formula) iFormula, pageCache, "formula_fx_", chooseType,
						customControlData, sign2Formula);
			}
			if (iFormula instanceof EspFormula) {
				customControlData = cacheFormula((Formula) iFormula, pageCache, "espformulacb", "", customControlData,
						sign2Formula);
			}
			if (iFormula instanceof GETRATEFormula) {
				customControlData = cacheFormula((Formula) iFormula, pageCache, "getratelacb", "", customControlData,
						sign2Formula);
			}
			if (iFormula instanceof XFormula) {
				customControlData = cacheFormula((Formula) iFormula, pageCache, "formula_extends_", "", customControlData,
						sign2Formula);
			}
		}

		// Signs are expanded into {"sign","formula"} tokens only after every formula has been
		// replaced. Because of this, each replaceOnce in cacheFormula searches text that holds
		// bare signs, not formula text inserted earlier.
		for (Map.Entry<String, String> entry : sign2Formula.entrySet()) {
			String sign = entry.getKey(), formula = entry.getValue();
			// Replaces every occurrence of the sign with the token built from its cached value.
			customControlData = StringUtils.replace(customControlData, sign,
					String.format("{\"%s\",\"%s\"}", sign, formula));
		}

		return customControlData;
	}

	//缓存公式，并以标记替换文本中的该公式
	private static String cacheFormula(Formula iFormula, IPageCache pageCache, String formulasignFx, String chooseType,
			String text, Map<String, String> sign2Formula) {
		// 存缓存
		String formulaName = iFormula.getName().toLowerCase(Locale.ENGLISH);
		// Names are lowercased, except GETRATE, which uses "getRate", and XFormula, which keeps
		// its name as it is. The regenerated text must equal its substring in the statement, or
		// the replaceOnce below finds nothing.
		if (iFormula instanceof GETRATEFormula) {
			formulaName = "getRate";
		}
		if (iFormula instanceof XFormula) {
			formulaName = iFormula.getName();
		}
		String formula = iFormula.toBizRuleFormulaString(formulaName);
		String jsStr = BizRuleConfigFormulaHelper.replace2JsFormula(formula);
		// Stores the JavaScript form under a key that is the formula text itself.
		pageCache.put(formula, jsStr);
		String sign = getComboSign(formulasignFx, chooseType);
		if (iFormula instanceof XFormula) {
			// XFormula keeps its raw text under "bizruleformula_" + sign for transFormula, and the
			// formatted expression under the sign for display.
			pageCache.put("bizruleformula_" + sign, formula);
			pageCache.put(sign, ChkFormulaServiceHelper.formatXdmExpression(formula));
		} else {
			pageCache.put(sign, formula);
		}

		// Records the displayed value of the sign so that getHyperformulData can expand it into a
		// token.
		sign2Formula.put(sign, pageCache.get(sign));
		// Only the first match is replaced, so a formula that appears twice gets a separate sign
		// on each pass.
		return StringUtils.replaceOnce(text, formula, sign);
	}

	/**
	 * Replaces each v(...) sub-formula with its JavaScript form. When the string contains no v
	 * formula, the whole string goes through getTemporaryStr instead.
	 */
	private static String replace2JsFormula(String str) {

		List<IFormula> vformula = ChkFormulaServiceHelper.getIFormulaList(str, VFormula.getVName());

		for (IFormula iFormula : vformula) {
			if (iFormula instanceof VFormula) {
				VFormula v = (VFormula) iFormula;
				str = str.replace(v.toBizRuleFormulaString("v"), BizRuleUtil.convert2Js(v));
			}
		}

		if (CollectionUtils.isEmpty(vformula)) {
			return BizRuleUtil.getTemporaryStr(str);
		}
		return str;
	}

	/**
	 * Expands each {"key"} token into {"key","text"}, where text is read from the page cache. A
	 * key with no cache entry gives empty text. The JavaScript form of the text is also cached
	 * under the text, as cacheFormula does. A token that ends before its closing quote or brace
	 * throws StringIndexOutOfBoundsException.
	 */
	public static String rebuildFormula(String formula, IPageCache pageCache) {
		char tmpchr;
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < formula.length(); i++) {
			tmpchr = formula.charAt(i);
			if (tmpchr == '{') {
				sb.append(tmpchr);
				// Copies the opening quote that follows "{".
				tmpchr = formula.charAt(++i);
				sb.append(tmpchr);
				// extracting key
				++i;
				StringBuilder keysb = new StringBuilder();
				while (i < formula.length()) {
					tmpchr = formula.charAt(i);
					sb.append(tmpchr);
					// The closing quote is appended, but it is not added to the key.
					if (tmpchr == '"') {
						break;
					}
					keysb.append(tmpchr);
					i++;
				}

				String key = keysb.toString(), text = "";
				if (pageCache.get(key) != null) {
					text = pageCache.get(key);
					String jsText = replace2JsFormula(text);
					pageCache.put(text, jsText);
				}
				sb.append(",\"");
				sb.append(text);
				sb.append('"');
				// Expects the character right after the closing quote to be "}".
				tmpchr = formula.charAt(++i); // extract }
				sb.append(tmpchr);
			} else {
				sb.append(tmpchr);
			}
		}
		return sb.toString();
	}

	/**
	 * Writes the comment header once, before the first row that is not deleted. If every row is
	 * deleted, or there are no rows, the result is an empty string.
	 */
	public static String buildScript(DynamicObject bizRule) {

		DynamicObjectCollection logics = bizRule.getDynamicObjectCollection("entryentity");
		String lineSp = System.lineSeparator();
		StringBuilder sb = new StringBuilder();

		//注释头
		boolean firstValidRuleLogic = true;
		for (int i = 0; i < logics.size(); ++i) {
			DynamicObject lg = logics.get(i);
			if (BizRuleHelper.isDelete(lg)) {
				continue;
			}
			if (firstValidRuleLogic) {//第一个非删除标记的
				sb.append("/**").append(lineSp).append(" * ").
						append(ResManager.loadKDString("配置规则编码，用于定义产品的配置规则。", "BizRuleConfigSaveOp_0", "fi-bcm-opplugin", new Object[0])).
						append(bizRule.getString("number"));
				sb.append(lineSp).append(" * ").append(ResManager.loadKDString("配置规则名称：", "BizRuleConfigSaveOp_1", "fi-bcm-opplugin", new Object[0])).
						append(bizRule.getString("name"));
				sb.append(lineSp).append(" * ").append(ResManager.loadKDString("分配过程 ", "BizRuleConfigSaveOp_2", "fi-bcm-opplugin", new Object[0])).
						append(bizRule.getString("alloprocessname"));
				sb.append(lineSp).append(" * ").append(ResManager.loadKDString("说明 ", "BizRuleConfigSaveOp_3", "fi-bcm-opplugin", new Object[0])).
						append(bizRule.getString("description")).append(lineSp)
						.append(" */").append(lineSp).append(lineSp);
				firstValidRuleLogic = false;
			}
			// Appends the stored script of each remaining row, followed by a blank line.
			sb.append(lg.get("logic_js")).append(lineSp).append(lineSp);
		}
		return sb.toString();
	}

	/**
	 * @Description 最大的一个逻辑栏转javascript字符串
	 */
	public static String getMaxJsFormula(String formula) {
		// Trailing empty statements are dropped by split, and ";" goes only between parts. So
		// "s1;s2;" becomes "js1;js2".
		String[] formulaStr = formula.split(";");
		StringBuilder sb = new StringBuilder();
		int count = 0;

		for (String exp : formulaStr) {
			sb.append(getJsFormula(exp));
			if (count != formulaStr.length - 1)
				sb.append(";");
			count++;
		}
		return sb.toString();
	}

	/**
	 * @param formula
	 * @return
	 * @Description 公式转js格式的原始数据
	 */
	public static String getJsFormula(String formula) {
		String newStr = formula;
		Pair<String, List<IFormula>> parseFormula = ChkFormulaServiceHelper.parseFormula(newStr);
		// The statement must parse into at least one sub-formula, and the first part of the parse
		// result must start with "A=".
		if (CollectionUtils.isEmpty(parseFormula.p2) || !parseFormula.p1.startsWith("A=")) {
			throw new KDBizException(ResManager.loadKDString("公式格式错误。",
					"BizRuleConfigFormulaHelper_0", "fi-bcm-formplugin",
					new Object[0]));
		}

		for (IFormula iFormula : parseFormula.p2) {
			// if(cond,a,b) becomes "cond?a:b". It must have exactly three parameters, and the
			// first must be a binary operation.
			if (iFormula instanceof IFFormula) {
				IFFormula ifFormula = (IFFormula) iFormula;
				if (ifFormula.getParamList().size() != 3) {
					throw new KDBizException(ResManager.loadKDString("公式格式错误。请检查if函数。",
							"BizRuleFunctionV_5", "fi-bcm-business", new Object[0]));
				}
				ParamItem paramItem = ifFormula.getParamList().get(0);
				if (!(paramItem.getParam() instanceof BinaryOperationExpr)) {
					throw new KDBizException(ResManager.loadKDString("if函数必须是逻辑表达式",
							"BizRuleFunctionV_6", "fi-bcm-business", new Object[0]));
				}

				//变为js格式
				String sb = String.format("%s?%s:%s",BizRuleUtil.getExpr(paramItem),
						BizRuleUtil.getExpr(ifFormula.getParamList().get(1)),
						BizRuleUtil.getExpr(ifFormula.getParamList().get(2)));
				// String.replace rewrites every occurrence of the same if(...) text.
				newStr = newStr.replace(ifFormula.toBizRuleFormulaString("if"), sb);
			}
		}

		// A second pass, run after the if rewrites, replaces v, getRate, esp and X sub-formulas
		// with JavaScript or quoted text.
		for (IFormula iFormula : parseFormula.p2) {
			if ((iFormula instanceof VFormula)) {
				newStr = newStr.replace(((VFormula) iFormula).toBizRuleFormulaString("v"),
						BizRuleUtil.convert2Js((VFormula) iFormula));
			}
			if (iFormula instanceof GETRATEFormula) {
				String formulaString = ((Formula) iFormula).toBizRuleFormulaString("getRate");
				// getRate text goes through getTemporaryStr and is then quoted. esp text is quoted
				// as it is, and X text is formatted before quoting.
				newStr = newStr.replace(formulaString, BizRuleUtil.appendQuote(BizRuleUtil.getTemporaryStr(formulaString)));
			}
			if (iFormula instanceof EspFormula) {
				String formulaString = ((Formula) iFormula).toBizRuleFormulaString("esp");
				newStr = newStr.replace(formulaString, BizRuleUtil.appendQuote(formulaString));
			}
			if (iFormula instanceof XFormula) {
				newStr = newStr.replace(((Formula) iFormula).toString(), BizRuleUtil.appendQuote(
						ChkFormulaServiceHelper.formatXdmExpression(((Formula) iFormula).toString())));
			}
			
		}

		newStr = BizRuleUtil.replaceSpecialJs(newStr);
		// Text ending in +" has those two characters removed and a quote added in front. For
		// example, abc+" becomes "abc. Any other text is wrapped by wrapQuote.
		if (newStr.endsWith("+\"")) {
			return "\"" + newStr.substring(0, newStr.length() - "+\"".length());
		}
		return BizRuleUtil.wrapQuote(newStr);
	}
}
