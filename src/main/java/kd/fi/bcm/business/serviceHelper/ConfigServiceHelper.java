package kd.fi.bcm.business.serviceHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.config.CM053SettingEnum;
import kd.fi.bcm.common.config.SamePeriodLastYearVo;
import kd.fi.bcm.common.config.SceneSettingVo;
import kd.fi.bcm.common.util.QFBuilder;

/**
 * Model parameters (bcm_configsetting rows: model, number, name, config, json and the child
 * parameter entry "entryentity" with businesstypevalue/isshow). Parameters that belong to no
 * model are stored with model id 0. Values read are kept in a process cache until
 * {@link #remove(long, String)} or {@link #cacheIt} replaces them.
 */
public class ConfigServiceHelper {

    public static final String ENTITY = "bcm_configsetting";
    private static final long NO_MODEL = 0L;
    private static final String CHILD_ENTRY = "entryentity";

    private static final Map<String, Object> CACHE = new ConcurrentHashMap<>(16);

    private static String key(long modelId, String number) {
        return modelId + "|" + number;
    }

    private static String childKey(long modelId, String number, String child) {
        return modelId + "|" + number + "|" + child;
    }

    public static void cacheIt(long modelId, String number, Object value) {
        if (value == null) {
            CACHE.remove(key(modelId, number));
        } else {
            CACHE.put(key(modelId, number), String.valueOf(value));
        }
    }

    public static void cacheIt(long modelId, String number, String childNumber, Object value) {
        if (value == null) {
            CACHE.remove(childKey(modelId, number, childNumber));
        } else {
            CACHE.put(childKey(modelId, number, childNumber), resolverConfigParam(value));
        }
    }

    /** Drops the cached value of a parameter and of its child parameters. */
    public static void remove(long modelId, String number) {
        String prefix = key(modelId, number);
        CACHE.keySet().removeIf(k -> k.equals(prefix) || k.startsWith(prefix + "|"));
    }

    private static DynamicObject loadRow(long modelId, String number, String fields) {
        QFilter filter = new QFilter("model", "=", modelId);
        filter.and(new QFilter("number", "=", number));
        return QueryServiceHelper.queryOne(ENTITY, fields, new QFilter[]{filter});
    }

    public static String getStringParam(long modelId, String number) {
        String k = key(modelId, number);
        Object cached = CACHE.get(k);
        if (cached != null) {
            return (String) cached;
        }
        DynamicObject row = loadRow(modelId, number, "config");
        if (row == null) {
            return null;
        }
        String value = row.getString("config");
        if (value != null) {
            CACHE.put(k, value);
        }
        return value;
    }

    /** A global setting (no model); one never saved reads as an empty text. */
    public static String getStringParamNoModel(String number) {
        String value = getStringParam(NO_MODEL, number);
        return value == null ? "" : value;
    }

    public static boolean getBoolParam(long modelId, String number) {
        return resolverConfigParam(getStringParam(modelId, number));
    }

    public static boolean getBoolParam(String modelNumber, String number) {
        Long modelId = MemberReader.findModelIdByNum(modelNumber);
        return modelId != null && getBoolParam(modelId.longValue(), number);
    }

    /** Reads a boolean field other than "config" from the parameter row. */
    public static boolean getBoolParam(long modelId, String number, String field) {
        DynamicObject row = loadRow(modelId, number, field);
        return row != null && resolverConfigParam(row.get(field));
    }

    public static boolean getGlobalBoolParam(String number) {
        return getBoolParam(NO_MODEL, number);
    }

    /** A child parameter: the "isshow" flag of the entry row with the given businesstypevalue. */
    public static boolean getBoolChildParam(long modelId, String number, String childNumber) {
        String k = childKey(modelId, number, childNumber);
        Object cached = CACHE.get(k);
        if (cached != null) {
            return (Boolean) cached;
        }
        QFilter filter = new QFilter("model", "=", modelId);
        filter.and(new QFilter("number", "=", number));
        filter.and(new QFilter(CHILD_ENTRY + ".businesstypevalue", "=", childNumber));
        DynamicObject row = QueryServiceHelper.queryOne(ENTITY, CHILD_ENTRY + ".isshow", new QFilter[]{filter});
        boolean value = row != null && resolverConfigParam(row.get(CHILD_ENTRY + ".isshow"));
        CACHE.put(k, value);
        return value;
    }

    /** "1" and "true" (any case) and Boolean.TRUE are on; everything else is off. */
    public static Boolean resolverConfigParam(Object value) {
        if (value == null) {
            return Boolean.FALSE;
        }
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        String s = String.valueOf(value).trim();
        return "1".equals(s) || "true".equalsIgnoreCase(s);
    }

    public static boolean isHwApp() {
        return getGlobalBoolParam("isHwApp");
    }

    /** CM012: initial period control; on means a new organisation starts in its initial period. */
    public static boolean getCM012InitPeriodStatus(long modelId) {
        return getBoolParam(modelId, "CM012", "isinitperiod");
    }

    /** CM030 child flag: whether non-leaf entities without merge are shown too. */
    public static boolean getNonLeafOfCM030(long modelId) {
        return getBoolParam(modelId, "CM030", "isnonleaf");
    }

    /** CM044: whether check control is on, and the per-scenario rows stored in its json. */
    public static Pair<Boolean, List<SceneSettingVo>> getCM044SceneSetting(long modelId) {
        DynamicObject row = loadRow(modelId, "CM044", "config,json");
        if (row == null) {
            return Pair.onePair(Boolean.FALSE, new ArrayList<>(0));
        }
        return Pair.onePair(resolverConfigParam(row.get("config")), parseList(row.getString("json"), SceneSettingVo.class));
    }

    /**
     * CM053: per-scenario merge control. The parameter's json holds the scenario rows
     * (sceneNumber, type, setting) written by the CM044/CM053 form; the row of the given
     * scenario decides, and without one (or with the parameter off) nothing is controlled.
     */
    public static CM053SettingEnum checkCM053SceneSetting(long modelId, long scenarioId) {
        DynamicObject row = loadRow(modelId, "CM053", "config,json");
        if (row == null || !resolverConfigParam(row.get("config"))) {
            return CM053SettingEnum.NOT_CONTROL;
        }
        DynamicObject scene = QueryServiceHelper.queryOne("bcm_scenemembertree", "number",
                new QFilter[]{new QFilter("id", "=", scenarioId)});
        if (scene == null) {
            return CM053SettingEnum.NOT_CONTROL;
        }
        String sceneNumber = scene.getString("number");
        for (SceneSettingVo vo : parseList(row.getString("json"), SceneSettingVo.class)) {
            if (sceneNumber.equals(vo.getSceneNumber())) {
                for (CM053SettingEnum e : CM053SettingEnum.values()) {
                    if (String.valueOf(e.getValue()).equals(vo.getSetting())) {
                        return e;
                    }
                }
            }
        }
        return CM053SettingEnum.NOT_CONTROL;
    }

    /** CM056: same-period-last-year mapping rows stored in the json of the parameter. */
    public static List<SamePeriodLastYearVo> getCM056Config(long modelId) {
        DynamicObject row = loadRow(modelId, "CM056", "config,json");
        if (row == null || !resolverConfigParam(row.get("config"))) {
            return new ArrayList<>(0);
        }
        return parseList(row.getString("json"), SamePeriodLastYearVo.class);
    }

    /** The exchange period CM056 maps the given scenario and period to, or null. */
    public static String getExchangePeriodForLastYear(long modelId, String sceneNumber, String periodNumber) {
        for (SamePeriodLastYearVo vo : getCM056Config(modelId)) {
            if (periodNumber != null && periodNumber.equals(vo.getCurrentPeriod())
                    && (sceneNumber == null || sceneNumber.equals(vo.getSceario()))) {
                return vo.getExchangePeriod();
            }
        }
        return null;
    }

    private static <T> List<T> parseList(String json, Class<T> clazz) {
        if (json == null || json.trim().isEmpty()) {
            return new ArrayList<>(0);
        }
        return new ArrayList<>(JSON.parseArray(json, clazz));
    }

    /** CM034 is switched on and may no longer be changed once a model has been set up. */
    public static void lockCM034(long modelId) {
        QFilter filter = new QFilter("model", "=", modelId);
        filter.and(new QFilter("number", "=", "CM034"));
        DynamicObject row = BusinessDataServiceHelper.loadSingle(ENTITY, "config,enable", new QFilter[]{filter});
        if (row == null) {
            return;
        }
        row.set("config", "1");
        row.set("enable", "0");
        SaveServiceHelper.save(new DynamicObject[]{row});
        remove(modelId, "CM034");
    }

    /**
     * Gives the model every model parameter it does not have yet: the preset rows are the
     * parameter rows stored without a model (model id 0) whose number starts with "CM".
     */
    public static void upgradeConfig(long modelId) {
        if (modelId == NO_MODEL) {
            return;
        }
        DynamicObject[] presets = BusinessDataServiceHelper.load(ENTITY,
                "number,name,config,json," + CHILD_ENTRY + ".businesstypevalue," + CHILD_ENTRY + ".isshow",
                new QFilter[]{new QFilter("model", "=", NO_MODEL), new QFilter("number", "like", "CM%")});
        DynamicObjectCollection own = QueryServiceHelper.query(ENTITY, "number", new QFilter[]{new QFilter("model", "=", modelId)});
        java.util.Set<String> have = new java.util.HashSet<>(16);
        for (DynamicObject d : own) {
            have.add(d.getString("number"));
        }
        List<DynamicObject> added = new ArrayList<>(16);
        for (DynamicObject p : presets) {
            if (have.contains(p.getString("number"))) {
                continue;
            }
            DynamicObject row = BusinessDataServiceHelper.newDynamicObject(ENTITY);
            row.set("model", modelId);
            row.set("number", p.getString("number"));
            row.set("name", p.get("name"));
            row.set("config", p.get("config"));
            row.set("json", p.get("json"));
            for (DynamicObject entry : p.getDynamicObjectCollection(CHILD_ENTRY)) {
                DynamicObject copy = row.getDynamicObjectCollection(CHILD_ENTRY).addNew();
                copy.set("businesstypevalue", entry.get("businesstypevalue"));
                copy.set("isshow", entry.get("isshow"));
            }
            added.add(row);
        }
        if (!added.isEmpty()) {
            SaveServiceHelper.save(added.toArray(new DynamicObject[0]));
        }
    }

    public static DynamicObjectCollection queryConfigByFilter(String fields, QFBuilder filter) {
        return QueryServiceHelper.query(ENTITY, fields, filter.toArray());
    }
}
