/*
 * Names the three import modes (new, override, overridenew) and maps the option code text to a
 * mode.
 */
package kd.fi.bcm.formplugin.dimension.batchimp.helper;

public enum ImportOperateType {
	NEW("new"),
	OVERRIDE("override"),
	OVERRIDENEW("overridenew");
	
	private String code;
	private ImportOperateType(String code) {
		this.code = code;
	}
	
	/**
	 * Matching is exact and case-sensitive; a null or unknown code throws
	 * IllegalArgumentException.
	 */
	public static ImportOperateType codeOf(String code) {
		for (ImportOperateType type : ImportOperateType.values()) {
			if (type.code.equals(code)) {
				return type;
			}
		}
		throw new IllegalArgumentException("invalide import operate type: "+code);
	}

	public String getCode() {
		return code;
	}
}
