package kd.fi.bcm.business.convert.util;

public class ConvertDiffHelper {

    /** The preset audit trail member that a conversion-difference formula names by default ("AT.EntityInput"). */
    private static final String PRESET_AT = "\"AT.EntityInput\"";

    /**
     * The formula with its preset audit trail member replaced by the model's conversion-difference member (of the
     * standard conversion setting); unchanged when the model sets none.
     */
    public static String replaceAT(long modelId, String formula) {
        if (formula == null) {
            return null;
        }
        String member = ConvertSchemeServiceHelper.getBaseConvertFormula(modelId, 0L).getCvtDiffAudittrial();
        return member == null || member.isEmpty() ? formula : formula.replace(PRESET_AT, "\"AT." + member + "\"");
    }

    /** The left side of a conversion-difference formula written to the conversion-difference member instead of the preset one (replaceAT). */
    public static String replaceLeftformulaAT2C(long modelId, String leftFormula) {
        return replaceAT(modelId, leftFormula);
    }
}
