package kd.fi.bcm.common;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.common.enums.DimTypesEnum;

/**
 * Parameters of the formula and check settings forms.
 */
public class ParamConstant {

    /** Field keys of the context dimensions on the extended check formula form, in the order of {@link #CONTEXT_DIMENSIONS_ENUM}. */
    public static final String[] CONTEXT_DIMENSIONS = {"entity", "scenario", "year", "period", "currency", "process", "audittrail"};

    public static final DimTypesEnum[] CONTEXT_DIMENSIONS_ENUM = {DimTypesEnum.ENTITY, DimTypesEnum.SCENARIO,
        DimTypesEnum.YEAR, DimTypesEnum.PERIOD, DimTypesEnum.CURRENCY, DimTypesEnum.PROCESS, DimTypesEnum.AUDITTRIAL};

    /** Field keys of the extended data model pickers on that form. */
    public static final String[] EXTEND_DIMENSIONS = {"extendsmodel", "extendsfield"};

    /** Process members of the report (entity) side, handled together. */
    public static final List<String> RptProcess = Collections.unmodifiableList(Arrays.asList("IRpt", "RAdj", "Rpt"));

    /** Process members of the adjusted report side, handled together. */
    public static final List<String> ERptProcess = Collections.unmodifiableList(Arrays.asList("EIRpt", "ERAdj", "ERpt"));

    /** The process member that merge formulas run in. */
    public static final String MergeProcess = "CS";

    /** Formula texts with a full-width bracket, comma or quote cannot be parsed. */
    public static final Pattern INVALID_FORMULA_PATTERN = Pattern.compile("[（），‘’“”；]");

    private ParamConstant() {
    }

    /** Caption of the "bn" (number of the current member) formula item. */
    public static String getBNFORMULACBName() {
        return ResManager.loadKDString("本期数", "ParamConstant_0", "fi-bcm-common", new Object[0]);
    }

    /**
     * Condition methods on extended data fields. The expression is written in the scope argument of a
     * formula (e.g. {@code field.Include('a')}); the negative methods are written in the except
     * argument with the expression of their positive counterpart.
     */
    public enum MethodEnum {
        EQUAL("1", "Equal", "%s.Equal(%s)", true),
        INCLUDE("2", "Include", "%s.Include(%s)", true),
        NOT_INCLUDE("3", "Include", "%s.Include(%s)", false),
        LIKE("4", "Like", "%s.Like(%s)", true),
        NOT_LIKE("5", "Like", "%s.Like(%s)", false),
        GREATER_THAN("6", "GreaterThan", "%s.GreaterThan(%s)", true),
        LESS_THAN("7", "LessThan", "%s.LessThan(%s)", true),
        GREATER_THAN_EQUAL("8", "LessThan", "%s.LessThan(%s)", false),
        LESS_THAN_EQUAL("9", "GreaterThan", "%s.GreaterThan(%s)", false),
        IS_EMPTY("10", "IsEmpty", "%s.IsEmpty()", true),
        IS_NOT_EMPTY("11", "IsNotEmpty", "%s.IsNotEmpty()", true),
        DETAIL("12", "Detail", "%s.Detail(%s)", true),
        NOT_DETAIL("13", "Detail", "%s.Detail(%s)", false);

        private final String code;
        private final String input;
        private final String expression;
        private final boolean inScope;

        MethodEnum(String code, String input, String expression, boolean inScope) {
            this.code = code;
            this.input = input;
            this.expression = expression;
            this.inScope = inScope;
        }

        public String getCode() {
            return code;
        }

        public String getInput() {
            return input;
        }

        public String getExpression() {
            return expression;
        }

        public static MethodEnum getByCode(String code) {
            for (MethodEnum e : values()) {
                if (e.code.equals(code)) {
                    return e;
                }
            }
            return null;
        }

        /** The method written in a scope argument with this method name. */
        public static MethodEnum getInMethodEnumByInput(String input) {
            return byInput(input, true);
        }

        /** The method written in an except argument with this method name. */
        public static MethodEnum getExceptMethodEnumByInput(String input) {
            return byInput(input, false);
        }

        private static MethodEnum byInput(String input, boolean inScope) {
            if (input == null) {
                return null;
            }
            String in = input.trim();
            for (MethodEnum e : values()) {
                if (e.inScope == inScope && e.input.equalsIgnoreCase(in)) {
                    return e;
                }
            }
            if (!inScope) {
                return byInput(in, true);
            }
            return null;
        }
    }
}
