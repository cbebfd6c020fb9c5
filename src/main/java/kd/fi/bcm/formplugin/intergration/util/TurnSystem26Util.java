/*
 * Converts between positive integers and spreadsheet-style column letters, where 1 is A, 26 is Z
 * and 27 is AA.
 */
package kd.fi.bcm.formplugin.intergration.util;

import kd.bos.util.StringUtils;

public class TurnSystem26Util {
	
	
	
	/**
	 * 将10进制转换为26进制 A-Z
	 */
	public static String ToNumberSystem26(int n) {
        int s = n;
        String str = "";
        while (s > 0) {
        	int m = s % 26;
            // A zero remainder stands for Z, so 52 gives Z, then (52-26)/26 = 1 gives A, yielding
            // "AZ"; n of zero or less returns "".
            if (m == 0)
            	m = 26;
            str = (char) (m + 64) + str;
            s = (s - m)/ 26;
        }
        return str;
    }
	
	/**
	 * 将26进制首位A-Z，转换为10进制
	 */
	public static int FromNumberSystem26(String s) {
		if(StringUtils.isEmpty(s)) return 0;
		int n = 0;
		char[] sarr = s.toCharArray();
		int j = 1;
		for (int i = sarr.length -1; i >= 0; i-- ) {
			char c = Character.toUpperCase(sarr[i]);
			// Any non-letter makes the whole result 0, as for empty input.
			if (c < 65|| c > 90 ) return 0;
			n += (c - 64) * j;
			j *= 26;
		}
		return n;
	}
	
}
