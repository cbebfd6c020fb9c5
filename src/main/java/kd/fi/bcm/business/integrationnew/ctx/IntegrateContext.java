/*
 * Holds the data address, scheme and mappings of one integration run; any part can be read back
 * through its getters. The identifying pairs (model, scheme, currency, scene, year, period,
 * organisation) are fixed at construction. The template ids, target default members and named
 * parameters live in collections the context creates empty and hands out directly, so callers fill
 * them in place through the getters. The mapped relation is the only part that can be replaced
 * after construction.
 */
package kd.fi.bcm.business.integrationnew.ctx;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.fi.bcm.business.integrationnew.model.mapped.DimMappedRelation;
import kd.fi.bcm.common.Pair;

/** The context of one run of a data-integration scheme (see IIntegrateContext). */
public class IntegrateContext implements IIntegrateContext {

    private final Pair<Long, String> model;
    private final Pair<Long, String> scheme;
    private final Pair<Long, String> currency;
    private final Pair<Long, String> scene;
    private final Pair<Long, String> fy;
    private final Pair<Long, String> period;
    private final Pair<Long, String> org;
    /**
     * Has no setter: callers add template ids to the set that getTemplateIds returns.
     */
    private final Set<Long> templateIds = new HashSet<>();
    private DimMappedRelation mappedRelation;
    /**
     * Keyed by target dimension id and filled through getTargetDefaultValsMap, the same way as the
     * template ids.
     */
    private final Map<Long, DimMappedRelation.DimAndDefValRela> targetDefaultVals = new HashMap<>();
    /**
     * Putting a key that is already present replaces its earlier value.
     */
    private final Map<String, Object> customParams = new HashMap<>();

    public IntegrateContext(Pair<Long, String> model, Pair<Long, String> scheme, Pair<Long, String> currency,
            Pair<Long, String> scene, Pair<Long, String> fy, Pair<Long, String> period, Pair<Long, String> org,
            DimMappedRelation mappedRelation) {
        this.model = model;
        this.scheme = scheme;
        this.currency = currency;
        this.scene = scene;
        this.fy = fy;
        this.period = period;
        this.org = org;
        // A null relation becomes an empty one, so a new context can still be asked for any target
        // dimension's mapping.
        this.mappedRelation = mappedRelation == null ? new DimMappedRelation() : mappedRelation;
    }

    @Override
    public Pair<Long, String> getModel() {
        return model;
    }

    @Override
    public Pair<Long, String> getFy() {
        return fy;
    }

    @Override
    public Pair<Long, String> getPeriod() {
        return period;
    }

    @Override
    public Pair<Long, String> getOrg() {
        return org;
    }

    @Override
    public Pair<Long, String> getCurrency() {
        return currency;
    }

    /**
     * Not part of IIntegrateContext, so the scene can only be read through a reference of this
     * class's type.
     */
    public Pair<Long, String> getScene() {
        return scene;
    }

    @Override
    public Pair<Long, String> getSchema() {
        return scheme;
    }

    @Override
    public Set<Long> getTemplateIds() {
        return templateIds;
    }

    @Override
    public Map<Long, DimMappedRelation.DimAndDefValRela> getTargetDefaultValsMap() {
        return targetDefaultVals;
    }

    @Override
    public DimMappedRelation getMappedRelation() {
        return mappedRelation;
    }

    /**
     * Unlike the constructor, this stores the argument exactly as given, including null.
     */
    public void setMappedRelation(DimMappedRelation mappedRelation) {
        this.mappedRelation = mappedRelation;
    }

    @Override
    public void putCustomParam(String key, Object value) {
        customParams.put(key, value);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getCustomParam(String key) {
        // A missing key gives null. Because of erasure, a value of another type fails with
        // ClassCastException only where the caller uses it as T, not here.
        return (T) customParams.get(key);
    }
}
