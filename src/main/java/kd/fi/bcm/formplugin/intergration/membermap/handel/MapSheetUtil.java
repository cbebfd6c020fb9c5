/*
 * Formats a member as its number, a vertical bar and its name, e.g. "A01" and "Cash" give
 * "A01|Cash".
 */
package kd.fi.bcm.formplugin.intergration.membermap.handel;

public class MapSheetUtil {

	public static String getShowName(String number,String name){
		return number+'|'+name;
	}
}
