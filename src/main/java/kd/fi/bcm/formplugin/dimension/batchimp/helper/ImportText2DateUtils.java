/*
 * Turns a "year-month-day" text into a java.util.Date, or null when the text is blank.
 */
package kd.fi.bcm.formplugin.dimension.batchimp.helper;

import java.util.Date;

import kd.bos.util.StringUtils;

/**
 * 导入日期字符串转成date util
 */
public class ImportText2DateUtils {

	public static Date dateStr2Date(String strDate) {
		String dateTrim = strDate.trim();
		if (StringUtils.isNotEmpty(dateTrim)) {
			String[] str = dateTrim.split("-");
			// The Date constructor counts the year from 1900 and the month from 0, hence the
			// offsets; a text with fewer than three parts or a non-numeric part throws.
			return new Date(Integer.parseInt(str[0].trim()) - 1900, Integer.parseInt(str[1].trim()) - 1, Integer.parseInt(str[2].trim()));
		}
		return null;
	}
}
