package kd.fi.bcm.business.adjust.operation;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import com.google.common.collect.ArrayListMultimap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.scheme.SchemeContext;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;

/**
 * The context of an operation on adjustments: model, scenario, fiscal year, period (ids and
 * numbers), the model's dimensions, and values the steps of the operation share.
 */
public class AdjustOperationContext {

    private Long modelId;
    private long scenarioId;
    private long fyId;
    private long periodId;
    private Long cslId;
    private String modelNum;
    private String scenariodNum;
    private String fyNum;
    private String periodNum;
    private SchemeContext sctx;
    private final ArrayListMultimap<String, Object> userObject = ArrayListMultimap.create();
    private final Map<String, Object> computed = new HashMap<>(8);

    public AdjustOperationContext(long modelId, long scenarioId, long fyId, long periodId) {
        this.modelId = modelId;
        this.scenarioId = scenarioId;
        this.fyId = fyId;
        this.periodId = periodId;
    }

    private static String numberOf(String entity, long id) {
        DynamicObject row = QueryServiceHelper.queryOne(entity, "number", new QFilter[]{new QFilter("id", "=", id)});
        return row == null ? null : row.getString("number");
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
        this.modelNum = null;
        this.sctx = null;
    }

    public long getScenarioId() {
        return scenarioId;
    }

    public void setScenarioId(long scenarioId) {
        this.scenarioId = scenarioId;
        this.scenariodNum = null;
    }

    public long getFyId() {
        return fyId;
    }

    public void setFyId(long fyId) {
        this.fyId = fyId;
        this.fyNum = null;
    }

    public long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(long periodId) {
        this.periodId = periodId;
        this.periodNum = null;
    }

    public Long getCslId() {
        return cslId;
    }

    public void setCslId(Long cslId) {
        this.cslId = cslId;
    }

    public String getModelNum() {
        if (modelNum == null) {
            modelNum = numberOf("bcm_model", modelId);
        }
        return modelNum;
    }

    public String getScenariodNum() {
        if (scenariodNum == null) {
            scenariodNum = numberOf("bcm_scenemembertree", scenarioId);
        }
        return scenariodNum;
    }

    public String getFyNum() {
        if (fyNum == null) {
            fyNum = numberOf("bcm_fymembertree", fyId);
        }
        return fyNum;
    }

    public String getPeriodNum() {
        if (periodNum == null) {
            periodNum = numberOf("bcm_periodmembertree", periodId);
        }
        return periodNum;
    }

    /** The dimensions of the model. */
    public SchemeContext getSctx() {
        if (sctx == null) {
            sctx = new SchemeContext(modelId);
        }
        return sctx;
    }

    /** The values shared by the steps of the operation, several per key. */
    public ArrayListMultimap<String, Object> getUserObject() {
        return userObject;
    }

    public void addUserObject(String key, Object value) {
        userObject.put(key, value);
    }

    /** The first value shared under the key, or null. */
    public Object getProperty(String key) {
        List<Object> values = userObject.get(key);
        return values.isEmpty() ? null : values.get(0);
    }

    /** A value computed once per operation and then reused (a supplier may itself ask for other values). */
    @SuppressWarnings("unchecked")
    public <T> T getUserObject(String key, Supplier<T> supplier) {
        if (!computed.containsKey(key)) {
            T value = supplier.get();
            computed.put(key, value);
        }
        return (T) computed.get(key);
    }

    /**
     * Whether automatically generated entries of the given entry source may be changed: the CM003
     * child parameter of that source must be on.
     */
    public boolean checkCanOperAutoElim(int entrySource) {
        return ConfigServiceHelper.getBoolChildParam(modelId, "CM003", String.valueOf(entrySource));
    }
}
