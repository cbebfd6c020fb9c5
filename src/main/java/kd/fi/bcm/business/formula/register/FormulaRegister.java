package kd.fi.bcm.business.formula.register;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/** Registers formula functions into FormulaConfig. */
public class FormulaRegister {

    /** Whether templates may use Excel's own functions. */
    private static volatile boolean excelFormulasEnabled;

    /** Excel's own functions that templates may use when the switch is on. */
    private static final List<String> EXCEL_NATIVE_FORMULAS = Arrays.asList("sum", "average", "max", "min", "round", "abs");

    /** Adds the functions of the contributed configurations (ExternalFormulaLoader) to the registry. */
    public static void reExternalFormulaResister() {
        for (ExternalFormulaConfig cfg : ExternalFormulaLoader.getInstance().loadExternalFormulaConfig()) {
            for (Map f : cfg.getFormulas()) {
                Object number = f.get("number");
                if (number == null) {
                    continue;
                }
                FormulaConfig.getInstance().register(number.toString(), String.valueOf(f.get("name")),
                        f.get("catalog") == null ? "bcm" : f.get("catalog").toString(),
                        f.get("description") == null ? "" : f.get("description").toString());
            }
        }
    }

    /** The registered functions Excel does not know, lower case (the report must evaluate them). */
    public static List<String> getExcelNotSupportFormulas() {
        List<String> formulas = new ArrayList<>(FormulaConfig.getInstance().getFormulaNumberSet());
        if (excelFormulasEnabled) {
            formulas.removeAll(EXCEL_NATIVE_FORMULAS);
        }
        return Collections.unmodifiableList(formulas);
    }

    /** Turns use of Excel's own functions in templates on or off (the global isTPEnableExcelFormula switch). */
    public static void changeInnerRegisterFormulas(boolean enableExcelFormulas) {
        excelFormulasEnabled = enableExcelFormulas;
        if (enableExcelFormulas) {
            for (String f : EXCEL_NATIVE_FORMULAS) {
                FormulaConfig.getInstance().register(f, f.toUpperCase(), "excel", "Excel");
            }
        }
    }

    public static boolean isExcelFormulasEnabled() {
        return excelFormulasEnabled;
    }
}
