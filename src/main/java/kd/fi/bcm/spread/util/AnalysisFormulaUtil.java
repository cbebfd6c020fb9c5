/*
 * Turns report formulas and model settings into data for formula analysis. getParam2BcmDim and
 * getAssgrpMapValue read the model's float parameter mappings and assist member mappings into
 * Guava tables and multimaps. parseExpression and handleExpression parse a formula and feed each
 * function call to a callback, which generateFloatAcctDy and getFormulaDimPairByCache use to find
 * parameters holding the float marker "@"; the latter caches its result per thread by formula.
 * getFormulaDyo walks the first sheet's formula cells and builds one rule row per cell through
 * newRule, and getCellFormulaDyo picks from those rows the one of a given formula.
 */
package kd.fi.bcm.spread.util;

import java.io.Serializable;

public class AnalysisFormulaUtil implements Serializable {

    private static final long serialVersionUID = 1L;

    /** The formula rows (rules of a template's cells) the formula analysis hands on. */
    private static final String RULE_ENTITY = "bcm_intergration_entity";

    /**
     * Function (lower case) -> parameter number -> template dimension number: the model's float parameter mappings
     * (bcm_dimensionmapnew of kind 3, the parameter kept in commonassist, the function in formula).
     */
    public static com.google.common.collect.Table<String, String, String> getParam2BcmDim(long modelId) {
        // HashBasedTable keeps one dimension per (function, parameter) pair, so a later row with
        // the same trimmed lower-case formula and trimmed parameter replaces the earlier
        // dimension.
        com.google.common.collect.Table<String, String, String> result = com.google.common.collect.HashBasedTable.create();
        for (kd.bos.dataentity.entity.DynamicObject row : kd.bos.servicehelper.QueryServiceHelper.query("bcm_dimensionmapnew",
                "dimension.number,commonassist,formula", new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("model", "=", modelId),
                        new kd.bos.orm.query.QFilter("isfloat", "=", "3")})) {
            String formula = row.getString("formula");
            String param = row.getString("commonassist");
            String dimension = row.getString("dimension.number");
            // Rows with a blank formula or a null parameter or dimension are skipped; the function
            // key is trimmed and lower-cased with the English locale, so " ACCT" and "acct" land
            // on the same key "acct", while the parameter keeps its case.
            if (formula != null && !formula.trim().isEmpty() && param != null && dimension != null) {
                result.put(formula.trim().toLowerCase(java.util.Locale.ENGLISH), param.trim(), dimension);
            }
        }
        return result;
    }

    /**
     * Collects the float assist parts of the formula's ACCT functions: an account parameter "1122|D1|@" gives
     * "D1|@" (the text the float members replace) to floatAssists.p1 and its assist dimension "D1" to p2, each
     * dimension once.
     */
    public static void generateFloatAcctDy(String formula, kd.fi.bcm.common.Pair<java.util.List<String>,java.util.List<String>> floatAssists) {
        // Without "@" there is no float part to find, so the formula is not parsed and
        // floatAssists stays as it was; a null formula returns the same way.
        if (formula == null || !formula.contains("@")) {
            return;
        }
        handleExpression(parseExpression(formula), e -> {
            // The cast holds because handleExpression passes only FunctionExpr nodes to its
            // handler.
            kd.fi.bcm.spread.formula.expr.FunctionExpr function = (kd.fi.bcm.spread.formula.expr.FunctionExpr) e;
            // The test is a prefix match on the upper-cased name, so any function whose name
            // begins with ACCT is read, not only ACCT itself.
            if (!function.getFuncionName().toUpperCase(java.util.Locale.ENGLISH).startsWith("ACCT")) {
                return;
            }
            for (Object param : function.getParameters()) {
                // Quotes are stripped so a string literal parameter is read as its bare text; a
                // null parameter becomes "" and is dropped by the "@" check below.
                String text = param == null ? "" : param.toString().replace("\"", "");
                if (!text.contains("@")) {
                    continue;
                }
                // Worked example: "1122|D1|@" splits into ["1122", "D1", "@"]; at i = 1 "D1" has
                // no "@", at i = 2 "@" does, so "D1|@" goes to p1 and "D1" to p2.
                String[] parts = text.split("\\|");
                for (int i = 1; i < parts.length; i++) {
                    // Checking p2 before adding keeps one entry per assist dimension across all
                    // parameters, all functions and earlier calls on the same pair; p1 and p2 grow
                    // together, so their entries stay aligned by index.
                    if (parts[i].contains("@") && !floatAssists.p2.contains(parts[i - 1])) {
                        floatAssists.p1.add(parts[i - 1] + "|" + parts[i]);
                        floatAssists.p2.add(parts[i - 1]);
                    }
                }
            }
        });
    }

    /**
     * Assist dimension and template member ("D1_-M01") -> the assist members mapped to the member on the model's
     * member mapping (bcm_membermapentity: assttype, bcmmember, asstmember); a member without a mapping stands for
     * itself.
     */
    public static com.google.common.collect.HashMultimap<String, String> getAssgrpMapValue(java.util.Map<String,java.util.Set<String>> assistToMembers, Object modelId) {
        // Keys join assist dimension and member with "_-", so "D1" and "M01" give "D1_-M01";
        // HashMultimap keeps each mapped value once per key.
        com.google.common.collect.HashMultimap<String, String> result = com.google.common.collect.HashMultimap.create();
        // Null or empty input returns an empty multimap without querying.
        if (assistToMembers == null || assistToMembers.isEmpty()) {
            return result;
        }
        java.util.Set<String> members = new java.util.HashSet<>();
        assistToMembers.values().forEach(members::addAll);
        // The query takes any listed dimension with any listed member, so it can return a
        // dimension paired with another dimension's member; the check on mapped below drops those
        // rows.
        kd.bos.orm.query.QFilter filter = new kd.bos.orm.query.QFilter("assttype", "in", assistToMembers.keySet());
        filter.and(new kd.bos.orm.query.QFilter("bcmmember", "in", members));
        // Without a model id the filter has no model condition, so mapping rows of every model are
        // read.
        if (modelId != null) {
            filter.and(new kd.bos.orm.query.QFilter("model", "=", modelId));
        }
        for (kd.bos.dataentity.entity.DynamicObject row : kd.bos.servicehelper.QueryServiceHelper.query("bcm_membermapentity",
                "assttype,bcmmember,asstmember", filter.toArray())) {
            java.util.Set<String> mapped = assistToMembers.get(row.getString("assttype"));
            if (mapped != null && mapped.contains(row.getString("bcmmember"))) {
                result.put(String.join("_-", row.getString("assttype"), row.getString("bcmmember")), row.getString("asstmember"));
            }
        }
        // Each requested member with no mapping row maps to itself: D1 with unmapped M02 gives
        // "D1_-M02" -> "M02", while a mapped member keeps only its mapped assist members.
        assistToMembers.forEach((assist, values) -> {
            for (String member : values) {
                String key = String.join("_-", assist, member);
                if (!result.containsKey(key)) {
                    result.put(key, member);
                }
            }
        });
        return result;
    }

    /**
     * The formula's float parameters, kept for the request: p1 = batch function (lower case) -> its parameter numbers
     * whose value holds "@"; p2 = the assist dimensions of its ACCT float parts (see generateFloatAcctDy).
     */
    public static kd.fi.bcm.common.Pair<java.util.Map<String, java.util.List<String>>, java.util.List<String>> getFormulaDimPairByCache(String formula) {
        // The cache key is a fixed prefix plus the whole formula, so calls with the same formula
        // on the same thread reuse the pair built by the first one.
        return kd.bos.cache.ThreadCache.get("AnalysisFormulaUtil.formulaDimPair|" + formula, () -> {
            java.util.Map<String, java.util.List<String>> params = new java.util.LinkedHashMap<>(4);
            kd.fi.bcm.common.Pair<java.util.List<String>, java.util.List<String>> assists =
                    kd.fi.bcm.common.Pair.onePair(new java.util.ArrayList<>(), new java.util.ArrayList<>());
            // A formula without "@" (or null) yields an empty map and an empty list, which are
            // cached like any other result.
            if (formula != null && formula.contains("@")) {
                java.util.Set<String> batchable = kd.fi.bcm.business.util.DataCollectUtil.getCanBatchFormulaNums();
                java.util.Map<String, java.util.List<String>> paramNames = kd.fi.bcm.business.formula.register.FormulaConfig.getInstance().getFormulaParamMap();
                handleExpression(parseExpression(formula), e -> {
                    kd.fi.bcm.spread.formula.expr.FunctionExpr function = (kd.fi.bcm.spread.formula.expr.FunctionExpr) e;
                    String name = function.getFuncionName().toLowerCase(java.util.Locale.ENGLISH);
                    java.util.List<String> names = paramNames.get(name);
                    // A function counts only when its lower-cased name is in the batchable set and
                    // also has registered parameter names.
                    if (!batchable.contains(name) || names == null) {
                        return;
                    }
                    java.util.List<Object> values = function.getParameters();
                    // Values pair with names by position and the loop stops at the shorter list;
                    // with names [org, acct] and values ["@", "1122"], the function maps to [org].
                    for (int i = 0; i < values.size() && i < names.size(); i++) {
                        if (values.get(i) != null && values.get(i).toString().contains("@")) {
                            params.computeIfAbsent(name, k -> new java.util.ArrayList<>()).add(names.get(i));
                        }
                    }
                });
                // The ACCT pass parses the formula a second time into a fresh pair; only its
                // assist dimensions (p2) are returned, its float parts are not.
                generateFloatAcctDy(formula, assists);
            }
            return kd.fi.bcm.common.Pair.onePair(params, assists.p2);
        });
    }

    /** The parsed formula. */
    public static kd.fi.bcm.spread.formula.expr.Expression parseExpression(String formula) {
        return kd.fi.bcm.spread.formula.ExcelFormulaPaserHelper.parse(formula);
    }

    /** Hands each function call of the formula to the handler. */
    public static void handleExpression(kd.fi.bcm.spread.formula.expr.Expression expression,
            java.util.function.Consumer<kd.fi.bcm.spread.formula.expr.Expression> handler) {
        // Of the nodes walk hands over, only FunctionExpr ones reach the handler; other expression
        // nodes are ignored.
        kd.fi.bcm.spread.formula.ExcelFormulaPaserHelper.walk(expression, (kd.fi.bcm.spread.formula.IExpressionHandler) e -> {
            if (e instanceof kd.fi.bcm.spread.formula.expr.FunctionExpr) {
                handler.accept(e);
            }
        });
    }

    /**
     * The formula row of the cell holding the formula (first the float areas' cells, then any): its dimension and
     * member keys, float area and index (see getFormulaDyo); the formula as given. Without such a cell, a row of the
     * formula alone.
     */
    public static kd.bos.dataentity.entity.DynamicObject getCellFormulaDyo(kd.fi.bcm.spread.domain.view.SpreadManager spreadManager, String formula,
            long templateId, String orgId, boolean floatOnly) {
        // The formula gets a leading "=" so it compares with the datafrom getFormulaDyo stores;
        // "ACCT(x)" and "=ACCT(x)" both match a row holding "=ACCT(x)".
        String wanted = asDataFrom(formula);
        java.util.List<kd.bos.dataentity.entity.DynamicObject> rows = getFormulaDyo(spreadManager, templateId, orgId, floatOnly);
        // Rows outside float areas have floatarea " " and sort key 1, float rows key 0; the sort
        // is stable, so float rows come first and keep their cell order.
        rows.sort(java.util.Comparator.comparing(row -> " ".equals(row.getString("floatarea")) ? 1 : 0));
        for (kd.bos.dataentity.entity.DynamicObject row : rows) {
            if (wanted.equals(row.getString("datafrom"))) {
                // The found row's datafrom is set back to the formula as passed, with or without
                // the "=".
                row.set("datafrom", formula);
                return row;
            }
        }
        // Fallback row: empty dimension and member keys, blank float area and index, and datafrom
        // the formula as passed.
        return newRule(templateId, orgId, formula, "", "", " ", " ");
    }

    /**
     * The formula rows of the first sheet's formula cells that carry members (only those in float areas when
     * floatOnly): datafrom the formula with its leading "=", dimkey and membkey the cell's dimension and member
     * numbers each followed by "|" (the original number of a relative member); in a float area the float
     * dimensions' members are "@", floatarea its original range and floatindex the cell's place along the area.
     */
    public static java.util.List<kd.bos.dataentity.entity.DynamicObject> getFormulaDyo(kd.fi.bcm.spread.domain.view.SpreadManager spreadManager,
            long templateId, String orgId, boolean floatOnly) {
        java.util.List<kd.bos.dataentity.entity.DynamicObject> rows = new java.util.ArrayList<>(16);
        if (spreadManager == null || spreadManager.getBook() == null || spreadManager.getBook().getSheet(0) == null) {
            return rows;
        }
        // Each base point is paired with its position so a matched cell can reach both the float
        // range and the area's start position.
        java.util.List<kd.fi.bcm.common.Pair<kd.fi.bcm.spread.domain.view.builder.PositionInfo, kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInfo>> floats = new java.util.ArrayList<>();
        for (kd.fi.bcm.spread.domain.view.builder.PositionInfo position : spreadManager.getAreaManager().getPostionInfoSet()) {
            if (position.getBasePoints() != null) {
                position.getBasePoints().forEach(base -> floats.add(kd.fi.bcm.common.Pair.onePair(position, base)));
            }
        }
        spreadManager.getBook().getSheet(0).iteratorCells(cell -> {
            java.util.List<kd.fi.bcm.spread.model.IDimMember> members = cell.getMemberFromUserObject();
            if (!cell.hasFormula() || members == null || members.isEmpty()) {
                return;
            }
            String pos = kd.fi.bcm.common.util.ExcelUtils.xy2Pos(cell.getCol(), cell.getRow());
            kd.fi.bcm.common.Pair<kd.fi.bcm.spread.domain.view.builder.PositionInfo, kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInfo> hit = null;
            for (kd.fi.bcm.common.Pair<kd.fi.bcm.spread.domain.view.builder.PositionInfo, kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInfo> f : floats) {
                // The first base point whose dynamic range holds the cell wins, so for overlapping
                // ranges the order of the position set decides.
                if (kd.fi.bcm.common.util.SpreadAreaUtil.isInArea(pos, f.p2.getDynaRange())) {
                    hit = f;
                    break;
                }
            }
            // Cells outside every float area are dropped when floatOnly; otherwise they keep blank
            // float fields.
            if (hit == null && floatOnly) {
                return;
            }
            java.util.Set<String> floatDims = new java.util.HashSet<>();
            if (hit != null) {
                // Only floated lines with a dimension mark the dimensions whose member is written
                // as "@".
                for (kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInnerLineInfo line : hit.p2.getBasePointInnerLineInfo()) {
                    if (line.isFloated() && line.getDimension() != null) {
                        floatDims.add(line.getDimension().getNumber());
                    }
                }
            }
            StringBuilder dimKey = new StringBuilder();
            StringBuilder membKey = new StringBuilder();
            for (kd.fi.bcm.spread.model.IDimMember member : members) {
                String dim = member.getDimension().getNumber();
                String original = member instanceof kd.fi.bcm.spread.model.DimMember ? ((kd.fi.bcm.spread.model.DimMember) member).getOriNumber() : null;
                dimKey.append(dim).append('|');
                // A float dimension gives "@", else a non-empty original number of a DimMember,
                // else the member number; members Entity E1 and Account A1 with Account floated
                // give dimkey "Entity|Account|" and membkey "E1|@|".
                membKey.append(floatDims.contains(dim) ? "@" : original != null && !original.isEmpty() ? original : member.getNumber()).append('|');
            }
            String floatArea = " ";
            String floatIndex = " ";
            if (hit != null) {
                floatArea = hit.p2.getOriginalDynaRange() == null ? hit.p2.getDynaRange() : hit.p2.getOriginalDynaRange();
                kd.fi.bcm.common.util.Point start = kd.fi.bcm.common.util.ExcelUtils.pos2Point(hit.p1.getStartPosition());
                // The index is the cell's offset from the area start: rows when isDirectHoriz is
                // true, columns otherwise; a cell at row 7 in an area starting at row 5 gives "2".
                floatIndex = String.valueOf(hit.p2.isDirectHoriz() ? cell.getRow() - start.y : cell.getCol() - start.x);
            }
            rows.add(newRule(templateId, orgId, asDataFrom(cell.getFormula()), dimKey.toString(), membKey.toString(), floatArea, floatIndex));
        });
        return rows;
    }

    private static String asDataFrom(String formula) {
        return formula == null ? "" : formula.startsWith("=") ? formula : "=" + formula;
    }

    private static kd.bos.dataentity.entity.DynamicObject newRule(long templateId, String orgId, String dataFrom, String dimKey,
            String membKey, String floatArea, String floatIndex) {
        kd.bos.dataentity.entity.DynamicObject rule = kd.bos.servicehelper.BusinessDataServiceHelper.newDynamicObject(RULE_ENTITY);
        rule.set("template", templateId);
        // A null or blank org id is stored as 0; a non-numeric id makes Long.parseLong throw
        // NumberFormatException.
        rule.set("org", orgId == null || orgId.trim().isEmpty() ? 0L : Long.parseLong(orgId.trim()));
        rule.set("datafrom", dataFrom);
        rule.set("dimkey", dimKey);
        rule.set("membkey", membKey);
        rule.set("floatarea", floatArea);
        rule.set("floatindex", floatIndex);
        return rule;
    }
}
