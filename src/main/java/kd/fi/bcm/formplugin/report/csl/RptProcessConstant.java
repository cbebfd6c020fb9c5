/*
 * Holds shared string constants for report processing: keys such as processtype,
 * before_processtype and issource, and source tags rpt, cste and query. It has no state or
 * behaviour, so changing a value changes every key that uses it.
 */
package kd.fi.bcm.formplugin.report.csl;

public class RptProcessConstant {
	
	public static final String BEFORE_PROCESSTYPE = "before_processtype";
	public static final String PROCESSTYPE = "processtype";
	public static final String FROMRPT = "rpt";
	public static final String FROMCSTE = "cste";
	public static final String FROMQUERY = "query";
	public static final String ISSOURCE = "issource";
	public static final String ISNEWTAP = "isewtap";
	public static final String SOURCEPAGESELECT = "sourcepageselect";
	public static final String NEWREPORTTAP = "newreporttap";

	public static final String NUMTOMEMS = "numtomems";
}
