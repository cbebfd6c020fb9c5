/*
 * Builds and caches the formula lists behind the investment sheet. Formula definitions are read
 * from JSON resources named in list files, and the report list also takes in externally registered
 * formulas. Each list is held in a per-thread cache backed by the common cache under a fixed key.
 * The lists are turned either into panel maps (number, catalog, name, description) for display, or
 * into registration maps for the spreadsheet's custom formula registration.
 * getRegisterInvestFormulaList rebuilds the registration maps on each call, and for the formula
 * "v" it fills in the given model's dimensions from bcm_dimension.
 */
package kd.fi.bcm.formplugin.invest.sheet.formula;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.formula.register.ExternalFormulaConfig;
import kd.fi.bcm.business.formula.register.ExternalFormulaLoader;
import kd.fi.bcm.business.integrationnew.provider.formula.FormulaConstant;
import kd.fi.bcm.business.model.formula.Formula;
import kd.fi.bcm.business.util.ResourcesLoaderUtil;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;
import kd.fi.bcm.common.util.MapInitHelper;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;

/**
 * @description: 投资公式工具类
 */
public class InvestFormulaRegisterHelper {
    //获取所有投资公式列表
    public static List<Formula> getInvestFormulaList() {
        // The thread cache is checked first, then the common cache; the resource-loading lambda
        // runs only when neither holds the key.
        return (List<Formula>) ThreadCache.get("getInvestFormulaList", () -> {
            return (List) GlobalCacheServiceHelper.getCommonCache().getOrLoad("getInvestFormulaList", () -> {
                List<Formula> result = new ArrayList<>(10);
                // Each entry of the list file needs a "number" value, or toString throws. The
                // result keeps the order of the list file.
                ResourcesLoaderUtil.getMapListFromResources("bcmformula/inv_formulas_list.json").forEach(f ->
                        result.add(getFormulaFromResources(f.get("number").toString()))
                );
                return result;
            });
        });

    }

    //获取报表公式+投资报表公式+外部注册公式的列表
    public static List<Formula> getRptFormulaList() {
        return (List<Formula>) ThreadCache.get("getRptFormulaList", () -> {
            // The result holds report formulas, then investment report formulas, then external
            // ones, in that order. Duplicate numbers are not removed.
            return (List) GlobalCacheServiceHelper.getCommonCache().getOrLoad("getRptFormulaList", () -> {
                List<Formula> result = new ArrayList<>(10);
                ResourcesLoaderUtil.getMapListFromResources("bcmformula/rpt_formulas_list.json").forEach(f ->
                        result.add(getFormulaFromResources(f.get("number").toString()))
                );
                ResourcesLoaderUtil.getMapListFromResources("bcmformula/rptinv_formulas_list.json").forEach(f ->
                        result.add(getFormulaFromResources(f.get("number").toString()))
                );
                List<ExternalFormulaConfig> externalFormulaConfigs = ExternalFormulaLoader.getInstance().loadExternalFormulaConfig();
                externalFormulaConfigs.forEach(cfg -> {
                    for (Map formula : cfg.getFormulas()) {
                        String number = (String) formula.get("number");
                        // External formulas are resolved by number, not by a bcmformula/ resource
                        // path like the formulas above.
                        result.add(ResourcesLoaderUtil.getFormulaByNumber(number));
                    }
                });
                return result;
            });
        });

    }

    //获取投资集团公式列表
    public static List<Map<String, Object>> getRegisterInvestFormulaList(Long modelId) {
        // Not cached, because dealFunction writes data of the given model into these maps.
        // createFormulaMap builds new maps on each call, so the cached Formula list is not
        // modified here.
        List<Map<String, Object>> invFormulaList = getInvestFormulaList().stream().map(InvestFormulaRegisterHelper::createFormulaMap).collect(Collectors.toList());
        invFormulaList.forEach(f -> {
            dealFunction(modelId, f);
        });
        return invFormulaList;
    }

    //获取公式面板展示的投资公式列表（排除忽略的公式）
    public static List<Map<String, String>> getInvestShowFxPlanelFormulaList() {
        return (List<Map<String, String>>) ThreadCache.get("getInvestShowFxPlanelFormulaList", () -> {
            return (List) GlobalCacheServiceHelper.getCommonCache().getOrLoad("getInvestShowFxPlanelFormulaList", () -> {
                // Ignored numbers are matched in lower case with the English locale, so a formula
                // is hidden whatever the case of its number.
                return getInvestFormulaList().stream().filter(s -> !FormulaConstant.IGNORFORMULAS.contains(s.getNumber().toLowerCase(Locale.ENGLISH))).map(InvestFormulaRegisterHelper::createShowFxPlanelFormulaMap).collect(Collectors.toList());
            });
        });
    }

    //获取公式面板展示的报表公式列表
    public static List<Map<String, String>> getRptShowFxPlanelFormulaList() {
        return (List<Map<String, String>>) ThreadCache.get("getRptShowFxPlanelFormulaList", () -> {
            return (List) GlobalCacheServiceHelper.getCommonCache().getOrLoad("getRptShowFxPlanelFormulaList",
                    () -> getRptFormulaList().stream().map(InvestFormulaRegisterHelper::createShowFxPlanelFormulaMap).collect(Collectors.toList()));
        });
    }

    private static Map<String, String> createShowFxPlanelFormulaMap(Formula formula) {

        String number = formula.getNumber();
        String catalog = formula.getCatalog();
        String name = formula.getName();
        String description = formula.getDescription();
        // The number is lower-cased with the default locale, unlike the English-locale check used
        // for filtering.
        return MapInitHelper.ofMap("number", number.toLowerCase(), "catalog", catalog, "name", name, "description", description);
    }

    private static Map<String, Object> createFormulaMap(Formula f) {
        return new HashMap<String, Object>() {
            {
                put(SpreadProperties.RegisterCustomFormulaMethod.FORMULANAME.k(), f.getNumber());
                // The argument count is the size of the formula's parameter list, and the return
                // type is always 1. minArgs is added only when the formula defines it.
                put(SpreadProperties.RegisterCustomFormulaMethod.ARGSNUM.k(), f.getParam().size());
                put(SpreadProperties.RegisterCustomFormulaMethod.RETURENTYPE.k(), 1);
                if (f.getMinArgs() != null) {
                    put("minArgs", f.getMinArgs());
                }
                Map<String, Object> description = new HashMap<>();
                description.put(SpreadProperties.RegisterCustomFormulaMethod.DESCRIPTION.k(), f.getName());
                description.put(SpreadProperties.RegisterCustomFormulaMethod.PARAMETERS.k(), f.getParam());
                put(SpreadProperties.RegisterCustomFormulaMethod.DESCRIPTIONIFNO.k(), description);
            }
        };
    }

    private static void dealFunction(Long modelId, Map<String, Object> f) {
        // Only the formula named "v", in any case, is changed. Its argument count becomes the
        // model's dimension count, and its description lists each dimension. For example,
        // dimensions X/Foo and Y/Bar give "X:Foo  Y:Bar  ".
        if ("v".equalsIgnoreCase(f.get(SpreadProperties.RegisterCustomFormulaMethod.FORMULANAME.k()).toString())) {
            DynamicObjectCollection dcs = QueryServiceHelper.query("bcm_dimension", "name,shortnumber", new QFilter[]{QFilter.of("model =?", new Object[]{modelId})});
            f.put(SpreadProperties.RegisterCustomFormulaMethod.ARGSNUM.k(), dcs.size());
            Map<String, Object> description = (Map<String, Object>) f.get(SpreadProperties.RegisterCustomFormulaMethod.DESCRIPTIONIFNO.k());
            // Although the capacity is the dimension count, only one parameter entry is added: a
            // single localized hint that stands for all arguments.
            List<Map<String, String>> params = new ArrayList<>(dcs.size());
            params.add(MapInitHelper.ofMap(SpreadProperties.RegisterCustomFormulaMethod.NAME.k(), ResManager.loadKDString("维度简码.维度成员编码,...", "MultiViewTemplateProcess_76", "fi-bcm-formplugin", new Object[0])));
            description.put(SpreadProperties.RegisterCustomFormulaMethod.PARAMETERS.k(), params);
            StringBuilder sb = new StringBuilder();
            for (DynamicObject dimension : dcs) {
                sb.append(dimension.getString("shortnumber")).append(":").append(dimension.getString("name")).append("  ");
            }
            description.put(SpreadProperties.RegisterCustomFormulaMethod.DESCRIPTION.k(), sb.toString());
            f.put(SpreadProperties.RegisterCustomFormulaMethod.DESCRIPTIONIFNO.k(), description);
        }
    }

    private static Formula getFormulaFromResources(String formulaNum) {
        // The resource path is bcmformula/ plus the lower-cased number plus .json.
        return ResourcesLoaderUtil.getFormulaFromResources("bcmformula/" + formulaNum.toLowerCase() + ".json");
    }
}
