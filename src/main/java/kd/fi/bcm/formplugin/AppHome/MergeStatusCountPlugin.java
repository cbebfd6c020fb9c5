/*
 * Shows merge status counts on a home-page card as a chart, one call per status category. Counts
 * per status code are cached as JSON in the page cache under "KEY_MCSTATUS_COUNT". Each full
 * refresh clears that cache first, so later refreshInfo calls for other categories reuse counts
 * fetched since the last refresh. When dimension validation fails, the title is still set and the
 * chart is cleared.
 */
package kd.fi.bcm.formplugin.AppHome;

import com.fasterxml.jackson.core.type.TypeReference;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.fi.bcm.business.taskmanage.enums.MergeStatusEnum;
import kd.fi.bcm.common.json.JacksonUtils;
import kd.fi.bcm.formplugin.taskmanage.helper.TaskCardHelper;

/**
 * description:合并状态统计页面
 *
 * @Name: MergeStatusCountPlugin
 */
public class MergeStatusCountPlugin extends TaskChartCardPlugin {

    private static final String PROCESS = "process";
    /**
     * Unlike the send-back ranking, this card also requires an entity selection.
     */
    public static final List<String> ALL_DIM_INFO = Arrays.asList("model", "scenario", "year", "period", "entity");

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        refreshData();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
    }

    private String getProcess() {
        return (String) this.getModel().getValue(PROCESS);
    }

    @Override
    public void refreshData() {
        if (validateDim(ALL_DIM_INFO)) {
            // The cache is dropped before loading, so changed dimensions never reuse old counts.
            cleanMcStatusCountCache();
            refreshInfo(getStatusCategory());
        } else {
            cleanMcStatusCountCache();
            setTitle(getStatusCategory());
            cleanChart();
        }
    }

    @Override
    public void refreshInfo(String statusCategory) {
        setTitle(statusCategory);
        // The category code selects the MergeStatusEnum whose counts and colors are drawn.
        MergeStatusEnum statusEnum = MergeStatusEnum.getEnumByCode(statusCategory);

        refreshChart(statusEnum,
                getAllDimInfo(ALL_DIM_INFO),
                getMergeStatusData(statusEnum));
    }

    @Override
    public String getStatusColor(Object statusEnum, String statusName) {
        // Assumes the caller passes a MergeStatusEnum; any other type fails the cast.
        return ((MergeStatusEnum) statusEnum).getStatusColor(statusName);
    }

    /**
     * Returns cached counts for the status code when present. Otherwise the helper is given the
     * whole cache map and the entry is read back from it under that code, so the helper must put
     * it there. The map is then saved back to the page cache.
     */
    private LinkedHashMap<String, Integer> getMergeStatusData(MergeStatusEnum statusEnum) {
        Map<String, LinkedHashMap<String, Integer>> cacheMap = getMcStatusCountCache();
        if (cacheMap.containsKey(statusEnum.getCode())) {
            return cacheMap.get(statusEnum.getCode());
        }
        TaskCardHelper.countMergeStatus(statusEnum, getFixedItem(), getProcess(), null, cacheMap);

        LinkedHashMap<String, Integer> resultMap = cacheMap.get(statusEnum.getCode());
        updateMcStatusCountCache(cacheMap);
        return resultMap;
    }

    private Map<String,LinkedHashMap<String,Integer>> getMcStatusCountCache(){
        // The page cache holds strings only, so the nested map round-trips through Jackson with a
        // TypeReference that keeps the LinkedHashMap order.
        String seria = getPageCache().get("KEY_MCSTATUS_COUNT");
        if(StringUtils.isNotEmpty(seria)) {
            return JacksonUtils.fromJson(seria, new TypeReference<Map<String, LinkedHashMap<String, Integer>>>() {});
        }
        // Missing or empty cache text gives a fresh empty map.
        return new HashMap<>(8);
    }

    private void updateMcStatusCountCache(Map<String,LinkedHashMap<String,Integer>> map){
        getPageCache().put("KEY_MCSTATUS_COUNT", JacksonUtils.toJson(map));
    }

    private void cleanMcStatusCountCache(){
        getPageCache().remove("KEY_MCSTATUS_COUNT");
    }

}
