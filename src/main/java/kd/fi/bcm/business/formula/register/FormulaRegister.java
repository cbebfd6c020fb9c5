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
        return Collections.unmodifiableList(new ArrayList<>(FormulaConfig.getInstance().getFormulaNumberSet()));
    }

    /** Turns use of Excel's own functions in templates on or off (the global isTPEnableExcelFormula switch). */
    public static void changeInnerRegisterFormulas(boolean enableExcelFormulas) {
        excelFormulasEnabled = enableExcelFormulas;
        if (enableExcelFormulas) {
            for (String f : Arrays.asList("sum", "average", "max", "min", "round", "abs")) {
                FormulaConfig.getInstance().register(f, f.toUpperCase(), "excel", "Excel");
            }
        }
    }

    public static boolean isExcelFormulasEnabled() {
        return excelFormulasEnabled;
    }
}
