/*
 * Turns formula text into an arithmetic skeleton and a list of call objects. parse scans left to
 * right, replaces each function call with a factor name derived from its position, and copies
 * other characters. CalculateService later fills those factors with call values in the same order.
 * Names matching the VFormula, GETRATEFormula, EspFormula or IFFormula constants get those
 * classes. parse2 instead uses the spreadsheet parser and flattens binary operations into their
 * operands. Bracket matching and argument splitting both ignore brackets and commas inside quotes.
 */
package kd.fi.bcm.business.formula.express;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.business.formula.model.Formula;
import kd.fi.bcm.business.formula.model.IFormula;
import kd.fi.bcm.business.formula.model.VFormula;
import kd.fi.bcm.business.formula.model.excelformula.GETRATEFormula;
import kd.fi.bcm.business.formula.model.excelformula.IFFormula;
import kd.fi.bcm.business.formula.model.inv.EspFormula;
import kd.fi.bcm.business.formula.param.ParamItem;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.spread.formula.EncoderService;
import kd.fi.bcm.spread.formula.ExcelFormulaPaserHelper;
import kd.fi.bcm.spread.formula.expr.BinaryOperationExpr;
import kd.fi.bcm.spread.formula.expr.Expression;
import kd.fi.bcm.spread.formula.expr.NameExpr;

/**
 * Splits a formula into its operator skeleton and its function calls. In the skeleton each call
 * stands as a factor of capital letters (A, B, ..., Z, AA, AB, ...), in the order of the calls;
 * numbers, operators and brackets stay as written, blanks are dropped. A call's parameters are
 * split at the commas outside brackets and quotes.
 */
public class ExpressParser {

    public Pair<String, List<IFormula>> parse(String formula, EncoderService coder) {
        if (formula == null) {
            throw new IllegalArgumentException(ResManager.loadKDString("公式为空。", "ExpressParser_0", "fi-bcm-business"));
        }
        String text = formula.trim();
        // Only one leading equals sign, as in a spreadsheet cell, is dropped.
        if (text.startsWith("=")) {
            text = text.substring(1);
        }
        StringBuilder skeleton = new StringBuilder();
        List<IFormula> calls = new ArrayList<>();
        int i = 0;
        int n = text.length();
        while (i < n) {
            char c = text.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (Character.isLetter(c) || c == '_') {
                int start = i;
                while (i < n && (Character.isLetterOrDigit(text.charAt(i)) || text.charAt(i) == '_')) {
                    i++;
                }
                String name = text.substring(start, i);
                int j = i;
                while (j < n && Character.isWhitespace(text.charAt(j))) {
                    j++;
                }
                // Every name must be followed, after optional blanks, by an opening bracket, so a
                // bare name is refused; this way capital letters in the skeleton can only be
                // factors.
                if (j >= n || text.charAt(j) != '(') {
                    throw new IllegalArgumentException(String.format(ResManager.loadKDString("不是函数调用：%s", "ExpressParser_1", "fi-bcm-business"), name));
                }
                // matchClose starts at the opening bracket, so the depth is 1 there; the text
                // between it and the matching bracket becomes the argument list.
                int close = matchClose(text, j);
                Formula call = newCall(name);
                for (String arg : splitArgs(text.substring(j + 1, close))) {
                    call.getParamList().add(ParamItem.ofWritten(arg));
                }
                call.setUUID(factorName(calls.size()));
                skeleton.append(call.getUUID());
                calls.add(call);
                // Scanning resumes after the closing bracket, so calls nested in arguments are not
                // added to calls and remain inside the parameter text.
                i = close + 1;
            } else if (c == '"' || c == '\'') {
                // A quote outside a call is refused, because the skeleton cannot carry text.
                throw new IllegalArgumentException(String.format(ResManager.loadKDString("位置 %s 的文本不在函数调用内。", "ExpressParser_2", "fi-bcm-business"), i));
            } else {
                // Digits, dots, operators and brackets are copied unchanged; other symbols are
                // copied too, without any check.
                skeleton.append(c);
                i++;
            }
        }
        return Pair.onePair(skeleton.toString(), calls);
    }

    /**
     * The formula's parsed operands, as its operators join them: its function calls, and each bare
     * name as a {@link NameExpr}. Numbers are the skeleton's constants and are left out.
     */
    public List<Expression> parse2(String formula, EncoderService coder) {
        List<Expression> operands = new ArrayList<>();
        addOperands(ExcelFormulaPaserHelper.parse(formula), operands);
        return operands;
    }

    private static void addOperands(Expression expression, List<Expression> operands) {
        // Binary operations are descended into; any other expression, such as a function call, is
        // added as one operand.
        if (expression instanceof BinaryOperationExpr) {
            for (Expression operand : expression.children()) {
                addOperands(operand, operands);
            }
        } else if (!(expression instanceof NameExpr && ((NameExpr) expression).getName().matches("[\\d.]+%?"))) {
            operands.add(expression);
        }
    }

    /** The call object of the named function. */
    static Formula newCall(String name) {
        // Names are compared ignoring case; any other name becomes a plain Formula with the name
        // as written.
        if (VFormula.NAME.equalsIgnoreCase(name)) {
            return new VFormula(name);
        }
        if (GETRATEFormula.NAME.equalsIgnoreCase(name)) {
            return new GETRATEFormula();
        }
        if (EspFormula.NAME.equalsIgnoreCase(name)) {
            return new EspFormula();
        }
        if (IFFormula.NAME.equalsIgnoreCase(name)) {
            return new IFFormula();
        }
        return new Formula(name);
    }

    /** A, B, ..., Z, AA, AB, ... for 0, 1, ... */
    static String factorName(int index) {
        StringBuilder sb = new StringBuilder();
        // Bijective base 26: index 0 gives A, 25 gives Z, and 26 gives AA (i=27 yields A with i
        // becoming 1, then A again with i becoming 0).
        int i = index + 1;
        while (i > 0) {
            sb.insert(0, (char) ('A' + (i - 1) % 26));
            i = (i - 1) / 26;
        }
        return sb.toString();
    }

    private static int matchClose(String text, int open) {
        int depth = 0;
        char quote = 0;
        for (int k = open; k < text.length(); k++) {
            char c = text.charAt(k);
            // Inside quotes nothing counts until the same quote character closes them, so a
            // bracket in a text argument does not end the call.
            if (quote != 0) {
                if (c == quote) {
                    quote = 0;
                }
            } else if (c == '"' || c == '\'') {
                quote = c;
            } else if (c == '(') {
                depth++;
            } else if (c == ')') {
                depth--;
                if (depth == 0) {
                    return k;
                }
            }
        }
        // Reached when the text ends first, for example when the closing bracket is missing or a
        // quote is never closed.
        throw new IllegalArgumentException(String.format(ResManager.loadKDString("括号不匹配：%s", "ExpressParser_3", "fi-bcm-business"), text));
    }

    private static List<String> splitArgs(String args) {
        List<String> out = new ArrayList<>();
        // A blank list gives no arguments rather than one empty argument; a,,b still gives an
        // empty middle argument.
        if (args.trim().isEmpty()) {
            return out;
        }
        int depth = 0;
        char quote = 0;
        StringBuilder cur = new StringBuilder();
        for (int k = 0; k < args.length(); k++) {
            char c = args.charAt(k);
            if (quote != 0) {
                if (c == quote) {
                    quote = 0;
                }
            } else if (c == '"' || c == '\'') {
                quote = c;
            } else if (c == '(') {
                depth++;
            } else if (c == ')') {
                depth--;
            } else if (c == ',' && depth == 0) {
                out.add(cur.toString().trim());
                cur.setLength(0);
                continue;
            }
            cur.append(c);
        }
        // The last argument has no comma after it, so it is added here; every argument is trimmed.
        out.add(cur.toString().trim());
        return out;
    }
}
