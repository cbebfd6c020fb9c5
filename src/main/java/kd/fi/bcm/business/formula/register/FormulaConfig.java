package kd.fi.bcm.business.formula.register;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the registry of report formula functions. The platform reads the function
 * definitions from a configuration resource that is not part of this project; here the registry
 * holds the functions the business code itself evaluates (the spreadsheet functions V, X, IF,
 * GETRATE, ESP, the report-information functions and the investment sheet functions of
 * FormulaEnum) plus any registered through register. Each function is a map with number, name,
 * catalog and description; catalogs are maps with number and name; the parameter map gives each
 * function's parameter names.
 */
public class FormulaConfig {

    private static final FormulaConfig INSTANCE = new FormulaConfig();

    private final List<Map<String, String>> catalogs = new ArrayList<>();
    private final List<Map<String, String>> formulas = new ArrayList<>();
    private final Map<String, List<String>> params = new LinkedHashMap<>();

    private FormulaConfig() {
        redoReadConfig();
    }

    public static FormulaConfig getInstance() {
        return INSTANCE;
    }

    /** Rebuilds the registry from the built-in functions (registered extras are dropped). */
    public synchronized void redoReadConfig() {
        catalogs.clear();
        formulas.clear();
        params.clear();
        catalog("all", "全部");
        catalog("bcm", "合并取数");
        catalog("report", "报表信息");
        catalog("invest", "投资取数");
        register("v", "取数", "bcm", "按维度成员取数", "account", "changetype", "datasort", "audittrail", "mycompany", "intercompany");
        register("x", "跨表取数", "bcm", "按维度成员跨期取数", "account", "changetype", "datasort", "audittrail", "mycompany", "intercompany");
        register("if", "条件", "bcm", "条件判断", "condition", "then", "else");
        register("getrate", "取汇率", "bcm", "取汇率", "ratetype", "fromcurrency", "tocurrency");
        register("esp", "表内取数", "bcm", "取表内单元格", "cell");
        register("rptinfo", "报表信息", "report", "取报表信息", "field");
        register("newrptinfo", "报表信息", "report", "取报表信息", "field");
        register("rptdate", "报表日期", "report", "取报表日期", "format");
        for (kd.fi.bcm.business.formula.model.FormulaEnum e : kd.fi.bcm.business.formula.model.FormulaEnum.values()) {
            register(e.getCode().toLowerCase(), e.getText(), "invest", e.getText());
        }
    }

    private void catalog(String number, String name) {
        Map<String, String> m = new LinkedHashMap<>(4);
        m.put("number", number);
        m.put("name", name);
        catalogs.add(m);
    }

    /** Adds (or replaces) a function of the catalog with its parameter names. */
    public synchronized void register(String number, String name, String catalog, String description, String... paramNames) {
        formulas.removeIf(f -> number.equalsIgnoreCase(f.get("number")));
        Map<String, String> m = new LinkedHashMap<>(8);
        m.put("number", number);
        m.put("name", name);
        m.put("catalog", catalog);
        m.put("description", description);
        formulas.add(m);
        params.put(number, Collections.unmodifiableList(new ArrayList<>(Arrays.asList(paramNames))));
    }

    /** The catalogs (number, name), "all" first. */
    public synchronized List<Map<String, String>> getCatalogList() {
        List<Map<String, String>> copy = new ArrayList<>();
        for (Map<String, String> c : catalogs) {
            copy.add(new LinkedHashMap<>(c));
        }
        return copy;
    }

    /** The functions (number, name, catalog, description); a copy callers may change. */
    public synchronized List<Map<String, String>> getFormulaList() {
        List<Map<String, String>> copy = new ArrayList<>();
        for (Map<String, String> f : formulas) {
            copy.add(new LinkedHashMap<>(f));
        }
        return copy;
    }

    /** The function numbers, lower case. */
    public synchronized Set<String> getFormulaNumberSet() {
        Set<String> set = new LinkedHashSet<>();
        for (Map<String, String> f : formulas) {
            set.add(f.get("number").toLowerCase());
        }
        return set;
    }

    /** Function number -> its parameter names. */
    public synchronized Map<String, List<String>> getFormulaParamMap() {
        return new LinkedHashMap<>(params);
    }
}
