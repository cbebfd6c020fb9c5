package kd.fi.bcm.business.chkcheck.model;

import java.util.List;
import java.util.Map.Entry;

public class ChkResultMapFormulaModel {
    private String abstractFormula;

    // The check formula, the same formula with each operand replaced by its value, and placeholder -> value.
    private final String formula;
    private final String result;
    private final java.util.LinkedHashMap<String, String> values = new java.util.LinkedHashMap<>(8);

    public ChkResultMapFormulaModel(String formula, String result) {
        this.formula = formula;
        this.result = result;
        this.abstractFormula = formula;
    }

    /** The operands of the formula at bracket depth 0, split at + - * / and comparison signs (a sign right after another or at the start is unary). */
    private static List<int[]> operands(String text) {
        List<int[]> spans = new java.util.ArrayList<>(8);
        int depth = 0;
        int start = -1;
        boolean expectOperand = true;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            boolean operator = depth == 0 && "+-*/<>=!".indexOf(c) >= 0 && !(expectOperand && (c == '-' || c == '+'));
            if (c == '(' || c == '[') {
                depth++;
            } else if (c == ')' || c == ']') {
                depth--;
            }
            if (operator) {
                if (start >= 0) {
                    spans.add(new int[]{start, i});
                    start = -1;
                }
                expectOperand = true;
            } else if (!Character.isWhitespace(c)) {
                if (start < 0) {
                    start = i;
                }
                expectOperand = false;
            }
        }
        if (start >= 0) {
            spans.add(new int[]{start, text.length()});
        }
        return spans;
    }

    public List<Entry<String,String>> entrySet() {
        return new java.util.ArrayList<>(values.entrySet());
    }

    public Object get(String key) {
        return values.get(key);
    }

    public String getAbstractFormula() {
        return abstractFormula;
    }

    public void init() {
        // Pairs the formula's operands with the numbers of the result in order; the abstract formula holds
        // placeholders "#i#" where the operands were. When the counts differ nothing is paired.
        values.clear();
        abstractFormula = formula;
        if (formula == null || result == null) {
            return;
        }
        List<int[]> spans = operands(formula);
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("(?<![\\d.)\\]])-?\\d+(\\.\\d+)?([eE]-?\\d+)?").matcher(result.replace(",", "").replaceAll("\\s", ""));
        List<String> numbers = new java.util.ArrayList<>(spans.size());
        while (m.find()) {
            numbers.add(m.group());
        }
        if (numbers.size() != spans.size()) {
            return;
        }
        StringBuilder text = new StringBuilder(formula);
        for (int i = spans.size() - 1; i >= 0; i--) {
            String key = "#" + i + "#";
            text.replace(spans.get(i)[0], spans.get(i)[1], key);
        }
        for (int i = 0; i < spans.size(); i++) {
            values.put("#" + i + "#", numbers.get(i));
        }
        abstractFormula = text.toString();
    }
}
