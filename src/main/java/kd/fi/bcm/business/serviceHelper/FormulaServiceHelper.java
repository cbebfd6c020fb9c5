/*
 * Converts stored formula strings into formula-editor text and back, and packs the JSON messages
 * sent to that editor. The analy* methods and getEnglishName all go through walkFormula. It parses
 * a formula into a skeleton of capital-letter runs plus a list of functions and swaps each run for
 * display text; when a page cache is given, each item gets a sign whose function text and name are
 * put in that cache. rebuildFormula and transFormula read signs back from the page cache, and
 * transFormula also reads the application cache filled by cacheFormula, so an item resolves only
 * after its sign has been cached.
 */
package kd.fi.bcm.business.serviceHelper;

import com.alibaba.fastjson.JSONObject;
import java.util.Map;
import java.util.function.Function;
import kd.bos.form.IPageCache;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.business.chkcheck.serviceHelper.ChkFormulaServiceHelper;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.formula.express.ExpressParser;
import kd.fi.bcm.business.formula.model.FormulaEnum;
import kd.fi.bcm.business.formula.model.IFormula;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.CvtFactorEnum4Edit;
import kd.fi.bcm.common.enums.invest.HolderTypeEnum;
import kd.fi.bcm.spread.formula.EncoderService;

public class FormulaServiceHelper {

    public static String analyCvtFullFormula(String formula, IPageCache pageCache, long modelId) {
        // A stored conversion formula shown with names: with a page cache it becomes editor text
        // {"sign","name"} (the sign caches the function), without one plain display text.
        if (formula == null || formula.trim().isEmpty()) {
            return "";
        }
        // The rate-account names are loaded once per call and reused for every CVT item in the
        // formula.
        Map<String, String> exchangeInfo = exchangeInfo(modelId);
        return walkFormula(formula, pageCache, "cvtformulacb", f -> cvtDisplayName(f, exchangeInfo, modelId));
    }

    private static String cvtDisplayName(IFormula f, Map<String, String> exchangeInfo, long modelId) {
        String fname = f.getName();
        StringBuilder name = new StringBuilder();
        if ("CVT".equals(fname)) {
            // The first parameter reads kind@code, e.g. cvtfactor@X gives kind cvtfactor and code
            // X; without @, the whole value serves as both kind and code.
            String[] number = param(f, 0).split("@");
            String code = number.length > 1 ? number[1] : number[0];
            if ("cvtfactor".equals(number[0])) {
                CvtFactorEnum4Edit factor = CvtFactorEnum4Edit.getCvtFactorEnum4EditByNumber(code);
                name.append(factor == null ? code : factor.getName());
            } else if ("exchange".equals(number[0]) || "preexchange".equals(number[0])) {
                // A code with the pre prefix is looked up without it, so preAvg and Avg find the
                // same rate account; an unknown code is shown as it is.
                String rate = exchangeInfo.get(code.startsWith("pre") ? code.substring(3) : code);
                if (rate == null) {
                    rate = code;
                }
                // The previous-period label wraps the rate name when the kind is preexchange or
                // the code starts with pre.
                name.append("preexchange".equals(number[0]) || code.startsWith("pre") ? String.format(ResManager.loadKDString("上期%s", "CvtFormulaEditPlugin_0", "fi-bcm-formplugin", new Object[0]), rate) : rate);
            } else if ("rights".equals(number[0])) {
                name.append(ResManager.loadKDString("等效持股比例", "CvtFormulaEditPlugin_6", "fi-bcm-formplugin", new Object[0]));
            } else {
                name.append(code);
            }
        } else if (FormulaEnum.Inv.name().equals(fname) && f.getParamList().size() > 2) {
            name.append(memberName("bcm_accountmembertree", modelId, param(f, 1)));
            name.append('|').append(memberName("bcm_changetypemembertree", modelId, param(f, 2)));
        } else if (FormulaEnum.Esp.name().equals(fname) && f.getParamList().size() > 1) {
            String invType = param(f, 0);
            // Investment types 4 and 5 show the unite-scale holder; other types look up the holder
            // by the second parameter, and a holder that isn't found shows the whole function
            // text.
            String holder = ("4".equals(invType) || "5".equals(invType)) ? HolderTypeEnum.UniteScale.getName() : HolderTypeEnum.getNameByNumber(param(f, 1));
            name.append(holder == null ? f.toString() : holder);
        } else if ("V".equals(fname)) {
            name.append(ChkFormulaServiceHelper.translateChkformla(f.toString(), modelId, 1, "account;changetype"));
        } else {
            name.append(f.toString());
        }
        return name.toString();
    }

    private static String memberName(String entity, long modelId, String number) {
        DynamicObject member = DimensionServiceHelper.queryMemberNameByNumber(entity, modelId, number);
        return member == null ? number : member.getString("name");
    }

    /**
     * After trimming, one pair of matching outer quotes is removed, e.g. 'A01' becomes A01; a lone
     * quote character or mismatched quotes stay.
     */
    private static String param(IFormula f, int index) {
        String value = String.valueOf(f.getParamList().get(index)).trim();
        if (value.length() > 1 && (value.startsWith("\"") && value.endsWith("\"") || value.startsWith("'") && value.endsWith("'"))) {
            value = value.substring(1, value.length() - 1);
        }
        return value;
    }

    /**
     * Parses the formula and rebuilds it with every function replaced: with a page cache by the
     * editor item {"sign","name"} (sign = prefix + five random letters, cached with the function
     * text and its name under sign + "name"); without one by the name alone. Operators are copied.
     */
    private static String walkFormula(String formula, IPageCache cache, String signPrefix, Function<IFormula, String> namer) {
        Pair<String, List<IFormula>> pair = new ExpressParser().parse(formula, new EncoderService());
        StringBuilder sb = new StringBuilder();
        Map<String, String> dataCache = new HashMap<>();
        int flag = 0;
        // flag counts the functions used so far, and the n-th complete capital run takes the n-th
        // parsed function, so the skeleton runs and the function list must be in the same order.
        for (int i = 0; i < pair.p1.length(); i++) {
            char c = pair.p1.charAt(i);
            // Capitals that don't end a run are dropped, and every other character, such as
            // operators, digits or brackets, is copied; e.g. skeleton AB+C with two functions
            // gives item1+item2.
            if (c >= 'A' && c <= 'Z') {
                if (ExpressionServiceHelper.checkFactorComplete(i, pair.p1)) {
                    IFormula f = pair.p2.get(flag++);
                    String name = namer.apply(f);
                    if (cache == null) {
                        sb.append(name);
                    } else {
                        // Without a fixed prefix the sign is built from the function name, e.g.
                        // function V gets a sign starting with vformulacb.
                        String prefix = signPrefix != null ? signPrefix : f.getName().toLowerCase(Locale.ENGLISH) + "formulacb";
                        String sign = getComboSign(prefix);
                        dataCache.put(sign, f.toString());
                        dataCache.put(sign + "name", name);
                        sb.append("{\"").append(sign).append("\",\"").append(name).append("\"}");
                    }
                }
            } else {
                sb.append(c);
            }
        }
        // Everything is written to the page cache in one put after the walk; a formula without
        // functions writes nothing.
        if (cache != null && !dataCache.isEmpty()) {
            cache.put(dataCache);
        }
        return sb.toString();
    }

    public static String analyFullFormula(String ruleexprSoruce, IPageCache pageCache, long modelId) {
        // A stored formula as editor text: each function becomes {"sign","name"}, the sign cached
        // with the function text; the name is the function as written.
        if (ruleexprSoruce == null || ruleexprSoruce.trim().isEmpty()) {
            return "";
        }
        return walkFormula(ruleexprSoruce, pageCache, null, IFormula::toString);
    }

    public static String analyFullFormula(String formula, IPageCache pageCache, long modelId, Function<Object,String> displayNameOf) {
        // As above; the name shows every parameter through displayNameOf, e.g. Pn(currentYear) -> Pn(<name>).
        if (formula == null || formula.trim().isEmpty()) {
            return "";
        }
        // Each parameter is shown by displayNameOf when that returns a non-empty value, and
        // otherwise by the unquoted parameter itself.
        return walkFormula(formula, pageCache, null, f -> {
            StringBuilder name = new StringBuilder(f.getName()).append('(');
            for (int i = 0; i < f.getParamList().size(); i++) {
                if (i > 0) {
                    name.append(',');
                }
                String shown = displayNameOf == null ? null : displayNameOf.apply(param(f, i));
                name.append(shown == null || shown.isEmpty() ? param(f, i) : shown);
            }
            return name.append(')').toString();
        });
    }

    public static void cacheFormula(Map<String,String> dataCache) {
        // Signs and their formulas/names outlive the dialog in the application cache
        // "invchangeformulacache", which the formula forms merge into their page cache.
        if (dataCache == null || dataCache.isEmpty()) {
            return;
        }
        // The class lock makes the read-merge-write of the application cache one step for callers
        // in this process, and the merge goes into a new map rather than the one read.
        synchronized (FormulaServiceHelper.class) {
            LinkedHashMap<String, String> all = AppCacheServiceHelper.get(FORMULA_CACHE);
            LinkedHashMap<String, String> merged = all == null ? new LinkedHashMap<>() : new LinkedHashMap<>(all);
            for (Map.Entry<String, String> e : dataCache.entrySet()) {
                // The ismodifer key is kept out of the shared cache.
                if (!"ismodifer".equals(e.getKey())) {
                    merged.put(e.getKey(), e.getValue());
                }
            }
            AppCacheServiceHelper.put(FORMULA_CACHE, merged);
        }
    }

    private static final String FORMULA_CACHE = "invchangeformulacache";

    public static String getComboSign(String type) {
        // A fresh cache key for one formula item: the type plus five random lowercase letters/digits.
        return type + org.apache.commons.lang3.RandomStringUtils.randomAlphanumeric(5).toLowerCase(java.util.Locale.ENGLISH);
    }

    public static String getEnglishName(String formula) {
        // The formula shown by codes: a CVT item by the code after "@", other functions as written.
        if (formula == null || formula.trim().isEmpty()) {
            return "";
        }
        return walkFormula(formula, null, null, f -> {
            // E.g. a CVT item whose first parameter is exchange@Avg is shown as Avg; no page cache
            // is passed, so no signs are made.
            if ("CVT".equals(f.getName()) && !f.getParamList().isEmpty()) {
                String[] number = param(f, 0).split("@");
                return number.length > 1 ? number[1] : number[0];
            }
            return f.toString();
        });
    }

    public static Object getExchangeInfoMap(Long modelId) {
        return exchangeInfo(modelId);
    }

    private static HashMap<String, String> exchangeInfo(Long modelId) {
        // Number -> name of the rate accounts under ExchangeRate in the model.
        HashMap<String, String> info = new HashMap<>();
        if (modelId == null) {
            return info;
        }
        // Only accounts whose parent number is ExchangeRate are collected; a null model returns an
        // empty map without a query.
        QFilter filter = new QFilter("model", "=", modelId);
        filter.and("parent.number", "=", "ExchangeRate");
        for (DynamicObject row : QueryServiceHelper.query("bcm_accountmembertree", "name,number", new QFilter[]{filter}, "dseq")) {
            info.put(row.getString("number"), row.getString("name"));
        }
        return info;
    }

    public static Object packAddText(String sign, String formulaName) {
        // The editor message that adds item sign shown as formulaName.
        JSONObject data = new JSONObject();
        data.put("operate", "addText");
        // The sign and name are placed between the quotes exactly as given.
        data.put("data", "{\"" + sign + "\",\"" + formulaName + "\"}");
        return data;
    }

    public static Object packGetText() {
        JSONObject data = new JSONObject();
        data.put("operate", "getText");
        data.put("data", System.currentTimeMillis());
        return data;
    }

    public static Object packUpdateText(String fullFormula) {
        JSONObject data = new JSONObject();
        data.put("operate", "updateText");
        data.put("data", fullFormula);
        data.put("time", new java.util.Date().getTime());
        return data;
    }

    public static Object packUpdateTextWithHide(String formulaText, String hideFunctions) {
        // As packUpdateText, and the editor hides the functions listed in hideFunctions.
        JSONObject data = (JSONObject) packUpdateText(formulaText);
        data.put("hidefunctions", hideFunctions);
        return data;
    }

    public static Object packUpdateTextWithHide(JSONObject formulaText, String hideFunctions) {
        // An empty (or given) message that only tells the editor which functions to hide.
        JSONObject data = formulaText == null ? new JSONObject() : formulaText;
        data.put("operate", "updateText");
        if (!data.containsKey("data")) {
            data.put("data", "");
        }
        data.put("hidefunctions", hideFunctions);
        return data;
    }

    public static String rebuildFormula(String eventText, IPageCache pageCache) {
        // Editor text {"sign"...} rebuilt as {"sign","name"} with the names now cached (after an
        // item was edited in place).
        if (eventText == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        int i = 0;
        while (i < eventText.length()) {
            // An item is located as {", then the next quote ending the sign, then the next }; e.g.
            // a{"s1","x"}b with s1name cached as Y becomes a{"s1","Y"}b.
            int open = eventText.indexOf("{\"", i);
            if (open < 0) {
                sb.append(eventText.substring(i));
                break;
            }
            int keyEnd = eventText.indexOf('"', open + 2);
            int close = keyEnd < 0 ? -1 : eventText.indexOf('}', keyEnd);
            // An unclosed item and all text after it are copied unchanged.
            if (close < 0) {
                sb.append(eventText.substring(i));
                break;
            }
            sb.append(eventText, i, open);
            String key = eventText.substring(open + 2, keyEnd);
            String name = pageCache == null ? null : pageCache.get(key + "name");
            if (name == null) {
                // Without a cached name, the name written in the item itself is reused.
                name = parseItemName(eventText.substring(keyEnd + 1, close));
            }
            sb.append("{\"").append(key).append("\",\"").append(name).append("\"}");
            i = close + 1;
        }
        return sb.toString();
    }

    private static String parseItemName(String rest) {
        // The part after the sign: ,"name" (or nothing).
        String r = rest.trim();
        if (r.startsWith(",")) {
            r = r.substring(1).trim();
        }
        if (r.length() > 1 && r.startsWith("\"") && r.endsWith("\"")) {
            r = r.substring(1, r.length() - 1);
        }
        return r;
    }

    public static String transFormula(String eventText, IPageCache pageCache) {
        // Editor text to "formula@@@name": each {"sign"...} item is replaced by its cached formula
        // (and its cached name); other text is copied to both.
        StringBuilder formula = new StringBuilder();
        StringBuilder name = new StringBuilder();
        String text = eventText == null ? "" : eventText;
        int i = 0;
        while (i < text.length()) {
            int open = text.indexOf("{\"", i);
            int keyEnd = open < 0 ? -1 : text.indexOf('"', open + 2);
            int close = keyEnd < 0 ? -1 : text.indexOf('}', keyEnd);
            if (close < 0) {
                formula.append(text.substring(i));
                name.append(text.substring(i));
                break;
            }
            formula.append(text, i, open);
            name.append(text, i, open);
            String key = text.substring(open + 2, keyEnd);
            // The formula is looked up by sign in the page cache and then in the application
            // cache; the name is looked up only in the page cache, then taken from the item text.
            String cached = pageCache == null ? null : pageCache.get(key);
            if (cached == null) {
                LinkedHashMap<String, String> app = AppCacheServiceHelper.get(FORMULA_CACHE);
                cached = app == null ? null : app.get(key);
            }
            String cachedName = pageCache == null ? null : pageCache.get(key + "name");
            if (cachedName == null) {
                cachedName = parseItemName(text.substring(keyEnd + 1, close));
            }
            // A sign found in neither cache adds nothing to the formula part, e.g. {"s1","X"}+1
            // with s1 cached as V(A) gives V(A)+1@@@X+1.
            formula.append(cached == null ? "" : cached);
            name.append(cachedName);
            i = close + 1;
        }
        return formula.append("@@@").append(name).toString();
    }
}
