package kd.fi.bcm.business.formula.model;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.fi.bcm.business.formula.express.ExpressParser;

/** The function calls of one formula, grouped by function name (case does not matter). */
public class FormulaPoolManager {

    private final Map<String, List<IFormula>> pool = new LinkedHashMap<>();

    private final List<IFormula> all = new ArrayList<>();

    public FormulaPoolManager(String formula) {
        for (IFormula f : new ExpressParser().parse(formula, null).p2) {
            add(f);
        }
    }

    public FormulaPoolManager() {
    }

    public void add(IFormula formula) {
        all.add(formula);
        pool.computeIfAbsent(formula.getName().toUpperCase(Locale.ENGLISH), k -> new ArrayList<>()).add(formula);
    }

    /** The calls of the named function in formula order; null when the formula has none. */
    public List<IFormula> pull(String name) {
        return name == null ? null : pool.get(name.toUpperCase(Locale.ENGLISH));
    }

    /** All calls in formula order. */
    public Iterator<IFormula> iterator() {
        return all.iterator();
    }
}
