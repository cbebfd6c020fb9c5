package kd.fi.bcm.business.chkcheck.serviceHelper;

import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.bcm.business.formula.model.FormulaPoolManager;
import kd.fi.bcm.business.formula.model.IFormula;
import kd.fi.bcm.business.script.CommonFormulaModel;
import kd.fi.bcm.common.Pair;

public class ChkFormulaServiceHelper {

    public static String changeNum2Symbol(String arg0) {
        // TODO behaviour
        return null;
    }

    public static void checkSpecialFunctionIsNumber(FormulaPoolManager arg0, long arg1) {
        // TODO behaviour
    }

    public static String formatXdmExpression(String arg0) {
        // TODO behaviour
        return null;
    }

    public static List<IFormula> getIFormulaList(String arg0, String arg1) {
        // TODO behaviour
        return null;
    }

    public static List<String> getVList(Object arg0) {
        // TODO behaviour
        return null;
    }

    public static List<String> getXList(String arg0) {
        // TODO behaviour
        return null;
    }

    public static boolean hasXdmFormula(String arg0) {
        // TODO behaviour
        return false;
    }

    public static boolean includeExcelFormula(FormulaPoolManager arg0) {
        // TODO behaviour
        return false;
    }

    public static boolean isJudgeFormula(Object arg0) {
        // TODO behaviour
        return false;
    }

    public static boolean isXdmFormula(String arg0) {
        // TODO behaviour
        return false;
    }

    public static Pair<String,List<IFormula>> parseFormula(String arg0) {
        // TODO behaviour
        return null;
    }

    public static String parseXdmFormula(String arg0) {
        // TODO behaviour
        return null;
    }

    public static CommonFormulaModel parseXdmFormulaModel(String arg0) {
        // TODO behaviour
        return null;
    }

    public static String tranFormulas(String arg0, long arg1, int arg2) {
        // TODO behaviour
        return null;
    }

    public static String tranFormulasQuick(String arg0, long arg1, int arg2, DynamicObject arg3, DynamicObjectCollection arg4) {
        // TODO behaviour
        return null;
    }

    public static String tranFormulasQuick(String arg0, long arg1, int arg2, DynamicObject arg3, DynamicObjectCollection arg4, String arg5) {
        // TODO behaviour
        return null;
    }

    public static String translateChkformla(String arg0, long arg1, int arg2) {
        // TODO behaviour
        return null;
    }

    public static String translateChkformla(String arg0, long arg1, int arg2, String arg3) {
        // TODO behaviour
        return null;
    }

    public static Object translateChkformla(String arg0, long arg1, int arg2, Consumer<String> arg3, boolean arg4) {
        // TODO behaviour
        return null;
    }

    public static void translateChkformla(String arg0, Long arg1, int arg2, Consumer<String> arg3, BiFunction<String,String,Boolean> arg4, boolean arg5) {
        // TODO behaviour
    }
}
