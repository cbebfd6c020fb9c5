/*
 * Turns amount-like strings such as "(1,234.50)" or "$12.5" into BigDecimal. Any other value is
 * returned unchanged.
 */
package kd.fi.bcm.formplugin.template.util;

import java.math.BigDecimal;
import java.util.regex.Pattern;

import kd.bos.util.StringUtils;

public class SpreadDataModelUtil {

	public static Object dealValue(Object val){
		if(val instanceof java.lang.String){
			// A leading currency sign is stripped before the pattern check. Strings that
			// StringUtils.isNumeric accepts stay as text.
			if(val != null && isNotSupportExcelFormat(val.toString().trim().replaceAll("^(S?\\$|£|¥)", "")) && !StringUtils.isNumeric(val.toString())){
				String vdata = removeAmountSign(val.toString().trim()).trim();
				//处理金额格式的数据当作一个数字处理
				boolean isNegative = vdata.startsWith("(");
				String validateData = vdata.replaceAll("\\(", "").replaceAll("\\)", "").replaceAll(",", "");
				if(!validateData.startsWith("-") && isNegative){
					validateData = "-"+validateData;
				}
				val = new BigDecimal(validateData);
			}
		}
		return val;
	}



	/**
	 * Matches an optional minus sign, a plain or comma-grouped integer and an optional fraction.
	 * The whole amount may also be wrapped in parentheses.
	 */
	private static String AMOUNT_PATTERN = "^(\\((-?([0-9]+|[0-9]{1,3}(,[0-9]{3})*))(\\.[0-9]{1,})?\\)|(-?([0-9]+|[0-9]{1,3}(,[0-9]{3})*))(\\.[0-9]{1,})?)$";
	protected static boolean isNotSupportExcelFormat(String data) {
		return StringUtils.isNotEmpty(data) && Pattern.matches(AMOUNT_PATTERN,data.trim());
	}
	
	private static String removeAmountSign(String data) {
		// Removes every backslash, '$', comma, 'S', '£' and '¥', wherever it appears in the
		// string.
		return data.replaceAll("[\\\\$,S\\\\$,£,¥]", "");
	}

}
