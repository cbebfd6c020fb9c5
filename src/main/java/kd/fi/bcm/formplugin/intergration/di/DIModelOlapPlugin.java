/*
 * Edits, per dimension, the member ranges used when drilling down from an integration template. It
 * keeps two JSON maps under the same keys in this page's cache and in the parent view's cache. The
 * first map holds, per dimension number, the picked members and a description. The second maps
 * each dimension number to member id and fill-type value. Each member picker callback rewrites
 * both maps for one dimension. On OK, the resolved scopes are set on the olap scheme, dimensions
 * whose clear field is empty are removed from both maps, the maps are copied to the parent's
 * cache, and the form closes.
 */
package kd.fi.bcm.formplugin.intergration.di;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.scheme.Dimension;
import kd.fi.bcm.business.scheme.DimensionScope;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.formplugin.model.AbstractModelOlapOperation;
import kd.fi.bcm.formplugin.model.ModelOlapOperationPlugin;
import kd.fi.bcm.spread.common.util.StringUtil;

import org.apache.commons.collections.CollectionUtils;

/**
 * 集成模板下钻OLAP设置
 *
 */
public class DIModelOlapPlugin extends AbstractModelOlapOperation {

    protected static WatchLogger log = BcmLogFactory.getWatchLogInstance(true, ModelOlapOperationPlugin.class);
    /**
     * 清理配置
     */
    private static final String CACHECLEARCONFIG = "cacheClearConfig";
    /**
     * 上层界面清理配置
     */
    private static final String PREDIMENSIONSCOPE = "preDimensionScope";



    @Override
    public void afterCreateNewData(EventObject e) {
        // The parent's data is copied into the cache before the olap scheme and ranges are
        // initialised, because later steps read only the page cache; the six fixed dimensions are
        // then hidden.
        super.afterCreateNewData(e);

        //从上一层界面获取callback数据存到pagecache中
        this.setParentPageData();
        //获取当前集成模板的联查协议ModleOlapScheme
        this.getModelOlapScheme();
        //从ModelOlapScheme和pagecache数据中维度下钻的维度范围
        this.initPassValue();
        //隐藏原下钻界面维度
        this.hidePreDimension();
    }

    /**
     * Copies the opener's two custom parameters into this page's cache under the same keys;
     * finalSetClearConfig later writes both keys back to the parent.
     */
    private void setParentPageData() {
        getPageCache().put(CACHECLEARCONFIG, (String)this.getFormCustomParam(CACHECLEARCONFIG));
        getPageCache().put(PREDIMENSIONSCOPE, (String) this.getFormCustomParam(PREDIMENSIONSCOPE));
    }

    /**
     * Field keys are "clear_" plus the lowercased dimension number, matching the keys checked in
     * finalSetClearConfig and getMultiF7Param.
     */
    private void hidePreDimension() {

        getView().setVisible(false, new String[]{"clear_"+ DimEntityNumEnum.ENTITY.getNumber().toLowerCase()});
        getView().setVisible(false, new String[]{"clear_"+ DimEntityNumEnum.YEAR.getNumber().toLowerCase()});
        getView().setVisible(false, new String[]{"clear_"+ DimEntityNumEnum.PERIOD.getNumber().toLowerCase()});
        getView().setVisible(false, new String[]{"clear_"+ DimEntityNumEnum.SCENARIO.getNumber().toLowerCase()});
        getView().setVisible(false, new String[]{"clear_"+ DimEntityNumEnum.CURRENCY.getNumber().toLowerCase()});
        getView().setVisible(false, new String[]{"clear_"+ DimEntityNumEnum.PROCESS.getNumber().toLowerCase()});
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control)evt.getSource()).getKey();

        // Order matters here: resolve params are set, then the parent's cache is updated, then the
        // form closes, so the parent can read the cache once this form is gone.
        if (StringUtil.equals(key, "btn_ok")) {
            getModelOlapScheme().setResolveParams(getMultiF7Param());
            //返回结果设置清理配置
            this.finalSetClearConfig();
            getView().close();
        }
    }

    private void finalSetClearConfig() {
        // Starts empty and is replaced by the parsed cache when one exists, so a missing cache
        // writes "{}" to the parent.
        LinkedHashMap<String, Map<String, Object>> cacheMap = new LinkedHashMap<>();
        String clearConfig = getView().getPageCache().get(CACHECLEARCONFIG);
        getView().getParentView().getPageCache().get(CACHECLEARCONFIG);
        //模板维度层级
        if (StringUtils.isNotEmpty(clearConfig)) {
            cacheMap = JSONObject.parseObject(clearConfig, LinkedHashMap.class);
        }

        //模板维度映射层级
        Map<String, Map<Long, Integer>> dataMap = new HashMap<>(16);
        String preDimensionScopeStr = getView().getPageCache().get(PREDIMENSIONSCOPE);
        // The member map is parsed the same way, and an empty string leaves an empty map.
        if(StringUtils.isNotEmpty(preDimensionScopeStr)){
            dataMap = JSONObject.parseObject(preDimensionScopeStr, LinkedHashMap.class);
        }

        //移除界面上未设置清理范围的维度
        for(Dimension dim : getSchemeContext().getDimensions()){
            // For each scheme dimension, an empty clear field drops that dimension from both maps,
            // so the parent gets only dimensions that have a range on this form.
            String value = (String)this.getModel().getValue("clear_" + dim.getNumber().toLowerCase(Locale.ENGLISH));
            if(StringUtils.isEmpty(value)){
                cacheMap.remove(dim.getNumber());
                dataMap.remove(dim.getNumber());
            }
        }
        // Both maps go to the parent view's page cache, not to this form's.
        getView().getParentView().getPageCache().put(CACHECLEARCONFIG, JSONObject.toJSONString(cacheMap));
        getView().getParentView().getPageCache().put(PREDIMENSIONSCOPE, JSONObject.toJSONString(dataMap));
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // Null return data means the picker was cancelled, so no range or cache changes.
        if(closedCallBackEvent.getReturnData() == null){
            return;
        }
        String actionId = closedCallBackEvent.getActionId();
        DynamicObjectCollection returnDatas = (DynamicObjectCollection) closedCallBackEvent.getReturnData();

        // The dimension number is the second "_"-separated part of the action id; for example
        // "x_Account" gives "Account".
        Dimension dim = getSchemeContext().getDimensionByNumber(actionId.split("\\_")[1]);
        // The scope is built from the model id as a string, the dimension and the returned rows,
        // and it is used for both the cache description and the range field.
        DimensionScope dimensionScope = new DimensionScope(Long.toString(getModelId()), dim, returnDatas);

        //缓存清理配置
        this.cacheClearConfig(dim, returnDatas, dimensionScope);

        // After the caches are updated, the range field for this action is set and the olap scheme
        // is cached again.
        setDimensionRangeContainNumber(actionId, dimensionScope);
        cacheModelOlapScheme();
    }

    private void cacheClearConfig(Dimension dim, DynamicObjectCollection returnDatas, DimensionScope dimensionScope) {
        LinkedHashMap<String, Map<String, Object>> cacheMap = new LinkedHashMap<>();
        String clearConfig = getView().getPageCache().get(CACHECLEARCONFIG);
        if(StringUtils.isNotEmpty(clearConfig)){
            cacheMap = JSONObject.parseObject(clearConfig, LinkedHashMap.class);
        }
        // The entry is keyed by dimension number, so a new selection replaces the earlier one for
        // that dimension. Its description reads "name|" followed by the scope text.
        Map<String, Object> innerMap = new HashMap<String, Object>();
        innerMap.put("dimList", this.getDimList(returnDatas));
        innerMap.put("dimDescription", dim.getName() + "|" + dimensionScope.toString());
        cacheMap.put(dim.getNumber(), innerMap);
        getView().getPageCache().put(CACHECLEARCONFIG, JSONObject.toJSONString(cacheMap));

        // getDataMap reads the current cache and merges in this dimension's members before the
        // result is written back.
        Map<String, Map<Long, Integer>> dataMap = this.getDataMap(dim.getNumber(), returnDatas);
        getView().getPageCache().put(PREDIMENSIONSCOPE, JSONObject.toJSONString(dataMap));
    }

    /**
     * Builds one {id, number, scope} object per returned row, from mid1, mnum1 and filltypevalue1,
     * in row order.
     */
    private JSONArray getDimList(DynamicObjectCollection returnDatas) {
        JSONArray ja  = new JSONArray();
        JSONObject jo  = null;
        for(DynamicObject dynamicObject : returnDatas){
            jo = new JSONObject();
            jo.put("id", dynamicObject.getLong("mid1"));
            jo.put("number", dynamicObject.getString("mnum1"));
            jo.put("scope", dynamicObject.getString("filltypevalue1"));
            ja.add(jo);
        }
        return ja;
    }

    /**
     * Replaces the member map of one dimension and keeps the other dimensions already in the
     * cache.
     */
    private Map<String, Map<Long, Integer>> getDataMap(String dimtype, DynamicObjectCollection returnDatas) {
        String dimensionScopeStr = getView().getPageCache().get(PREDIMENSIONSCOPE);
        Map<String, Map<Long, Integer>> dataMap = new HashMap<>(16);
        if(StringUtils.isNotEmpty(dimensionScopeStr)){
            dataMap =  this.turnDataMap(dimensionScopeStr);
        }

        Map<Long, Integer> dimMembers = new HashMap<>();
        for (DynamicObject dynamicObject : returnDatas) {
            // A member id that appears twice keeps the fill type of the later row.
            dimMembers.put(Long.parseLong(String.valueOf(dynamicObject.getLong("mid1"))), dynamicObject.getInt("filltypevalue1"));
        }
        dataMap.put(dimtype, dimMembers);
        return dataMap;
    }

    /**
     * After parsing, JSON object keys are strings and the generic types are not enforced, so each
     * key is re-read as a Long and each value as an Integer. For example {"Account":{"101":2}}
     * becomes Account -> {101L -> 2}.
     */
    private Map<String, Map<Long, Integer>> turnDataMap(String dimensionScopeStr) {
        getModelOlapScheme().getSchemeDetails();
        Map<String, Map<Long, Integer>> dataMap = JSONObject.parseObject(dimensionScopeStr, Map.class);
        Map<String, Map<Long, Integer>> newDataMap = new HashMap<>();
        Map<Long, Integer> newMapInner = null;
        for (Map.Entry<String, Map<Long, Integer>> map : dataMap.entrySet()) {
            for (Map.Entry<Long, Integer> mapInner : map.getValue().entrySet()) {

                // The outer entry is created only inside the inner loop, so a dimension with an
                // empty member map is dropped.
                newMapInner = newDataMap.computeIfAbsent(map.getKey(),k->new HashMap<>());
                newMapInner.put(Long.parseLong(String.valueOf(mapInner.getKey())), Integer.parseInt(String.valueOf(mapInner.getValue())));
            }
        }
        return newDataMap;
    }

    /**
     * Collects the resolved scope set for each dimension that has a range, keyed by its clear
     * field key.
     */
    private Map<String, Set<String>> getMultiF7Param() {
        Map<String, Set<String>> result = new HashMap<>();
        boolean isAllEqual = true;
        for (Dimension dimension : getSchemeContext().getDimensions()) {
            String clearKey = "clear_"+dimension.getNumber().toLowerCase(Locale.ENGLISH);
            DimensionScope clearDS = getDimensionRange(clearKey);
            // Dimensions without a range are left out of the result.
            if (clearDS != null) {
                Set<String> scopes = clearDS.getResolveScopes();
                // Only the Process dimension has its scope values rewritten.
                if ("Process".equals(dimension.getNumber())) {
                    replaceProcess(scopes);
                }
                result.put(clearKey, scopes);
            }
        }

        return result;
    }

    /**
     * Replaces EIRpt with IRpt and ERAdj with RAdj in the given set; for example {EIRpt, X}
     * becomes {X, IRpt}. A null or empty set is left untouched.
     */
    private void replaceProcess(Set<String> process) {
        if(CollectionUtils.isNotEmpty(process)) {
            if (process.remove("EIRpt")) {
                process.add("IRpt");
            }
            if (process.remove("ERAdj")) {
                process.add("RAdj");
            }
        }
    }

}
