/*
 * Builds the list of custom spreadsheet formulas that can be registered for adjustment editing,
 * and checks a function name against that list. A base list is cached once, assembled from
 * packaged JSON resources plus external formula configurations. Each formula becomes a
 * registration map holding its name, argument count, return type, optional minimum argument count
 * and a nested description. Every read then copies each entry and rewrites the V function's entry
 * for the given model, so callers get per-model maps while the cached entries stay unchanged.
 */
package kd.fi.bcm.formplugin.adjust;

import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.formula.register.ExternalFormulaLoader;
import kd.fi.bcm.business.model.formula.Formula;
import kd.fi.bcm.business.util.ResourcesLoaderUtil;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;
import kd.fi.bcm.common.util.MapInitHelper;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties.RegisterCustomFormulaMethod;

public class AdjustFormulaRegisterHelper {

	
	/**
	 * Matches case-insensitively against either the "number" key or the formula-name key of each
	 * entry, so funcName must be non-null; modelId only changes the V entry's arguments and
	 * description, never its name.
	 */
	public static boolean checkFormulaValid(String funcName, long modelId){
		return getRegisterFormulaList(modelId).parallelStream().anyMatch(p->funcName.equalsIgnoreCase((String)p.get("number")) || funcName.equalsIgnoreCase((String)p.get(RegisterCustomFormulaMethod.FORMULANAME.k())));
	}	
	
    public static List<Map<String, Object>> getRegisterFormulaList(Long modelId) {
        // The cache key does not include modelId, so every model shares one cached list; each call
        // works on copies of its maps.
        List<Map<String, Object>> formulaListResult = GlobalCacheServiceHelper.getCommonCache().getOrLoad("getAdjustRegisterFormulaList", ()->{
            List<Map<String, Object>> formulaList = new ArrayList<>(16);
            // The index resource lists formulas by "number", and each one is loaded from its own
            // resource, so a number of ABC reads bcmformula/abc.json because
            // getFormulaFromResources lowercases the name.
            ResourcesLoaderUtil.getMapListFromResources("bcmformula/rpt_formulas_list.json")
                    .forEach(f-> formulaList.add(createFormulaMap(getFormulaFromResources(f.get("number").toString()))));
            //获取外部配置公式
            ExternalFormulaLoader.getInstance().loadExternalFormulaConfig()
                    .forEach(cfg -> cfg.getFormulas().forEach(f -> formulaList.add(createFormulaMap(f))));
            return formulaList;
        });
        //处理V函数
        List<Map<String, Object>> result = new ArrayList<>(formulaListResult.size());
        formulaListResult.forEach(f -> {
            // The copy is shallow: the nested description map is still the cached one, which is
            // why dealFunction copies it again before changing it.
            Map<String, Object> copy = new HashMap<>(f);
            dealFunction(modelId, copy);
            result.add(copy);
        });
        return result;
    }

    /**
     * Return type is always 1 here, and minArgs is added only when the formula defines one, so
     * consumers must treat that key as optional.
     */
    private static Map<String, Object> createFormulaMap(Formula f) {
        return new HashMap<String, Object>() {
            {
                put(RegisterCustomFormulaMethod.FORMULANAME.k(), f.getNumber());
                put(RegisterCustomFormulaMethod.ARGSNUM.k(), f.getParam().size());
                put(RegisterCustomFormulaMethod.RETURENTYPE.k(), 1);
                if(f.getMinArgs() !=null ){
                    put("minArgs",f.getMinArgs());
                }
                Map<String, Object> description = new HashMap<String, Object>();
                description.put(RegisterCustomFormulaMethod.DESCRIPTION.k(), f.getName());
                description.put(RegisterCustomFormulaMethod.PARAMETERS.k(), f.getParam());
                put(RegisterCustomFormulaMethod.DESCRIPTIONIFNO.k(), description);
            }
        };
    }

    private static Map<String, Object> createFormulaMap(Map formula) {
        return new HashMap<String, Object>() {
            {
                put(RegisterCustomFormulaMethod.FORMULANAME.k(), formula.get("number"));
                Object param = formula.get("param");
                int argsum = 0;
                // Only a fastjson JSONArray counts toward the argument number; a missing parameter
                // list or a value of any other type leaves it at 0, while the raw value still goes
                // into the description.
                if(param instanceof JSONArray){
                    argsum = ((JSONArray)param).size();
                }
                put(RegisterCustomFormulaMethod.ARGSNUM.k(), argsum);
                put(RegisterCustomFormulaMethod.RETURENTYPE.k(), 1);
                if(formula.get("minArgs") !=null ){
                    put("minArgs",formula.get("minArgs"));
                }
                Map<String, Object> description = new HashMap<String, Object>();
                description.put(RegisterCustomFormulaMethod.DESCRIPTION.k(), formula.get("name"));
                description.put(RegisterCustomFormulaMethod.PARAMETERS.k(), param);
                put(RegisterCustomFormulaMethod.DESCRIPTIONIFNO.k(), description);
            }
        };
    }

    /**
     * 后台处理v函数
     */
    private static void dealFunction(Long modelId, Map<String, Object> f) {
        // Entries from createFormulaMap always carry the formula-name key, so the "number"
        // fallback only applies when that key holds null.
        String name = (String)f.get(RegisterCustomFormulaMethod.FORMULANAME.k());
        if(name ==null){
            name = (String)f.get("number");
        }
        if("v".equalsIgnoreCase(name)){
            // Without a real model id the V entry keeps the static definition loaded from the
            // resources.
            if(modelId == null || modelId == 0){
                return;
            }
            DynamicObjectCollection dcs = QueryServiceHelper.query("bcm_dimension", "name,shortnumber", new QFilter[]{QFilter.of("model =?",new Object[]{modelId})});
            // The V function takes one argument per dimension of the model, so a model with 6
            // dimensions registers 6 arguments.
            f.put(RegisterCustomFormulaMethod.ARGSNUM.k(), dcs.size());
            Map<String, Object> description = new HashMap<String, Object>((Map<String, Object>)f.get(RegisterCustomFormulaMethod.DESCRIPTIONIFNO.k()));
            List<Map<String, String>> params = new ArrayList<Map<String, String>>(dcs.size());
            // The parameter list holds a single generic hint entry whatever the dimension count;
            // the capacity given above only sizes the list.
            params.add(MapInitHelper.ofMap(RegisterCustomFormulaMethod.NAME.k(), ResManager.loadKDString("维度简码.维度成员编码,...","MultiViewTemplateProcess_76","fi-bcm-formplugin")));
            description.put(RegisterCustomFormulaMethod.PARAMETERS.k(), params);
            StringBuilder sb = new StringBuilder();
            // Each dimension adds "shortnumber:name" followed by two spaces, e.g. shortnumber A
            // and name Alpha give "A:Alpha  ".
            for (DynamicObject dimension : dcs) {
                sb.append(dimension.getString("shortnumber")).append(":").append(dimension.getString("name")).append("  ");
            }
            description.put(RegisterCustomFormulaMethod.DESCRIPTION.k(),sb.toString());


            f.put(RegisterCustomFormulaMethod.DESCRIPTIONIFNO.k(), description);
        }
    }

    private static Formula getFormulaFromResources(String formulaNum) {
        return ResourcesLoaderUtil.getFormulaFromResources("bcmformula/" + formulaNum.toLowerCase() + ".json");
    }


}
