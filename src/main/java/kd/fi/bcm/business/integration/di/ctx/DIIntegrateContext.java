/*
 * Holds fixed run coordinates, set once in the constructor, next to two growing mapping tables
 * keyed by target dimension number. Callers fill the tables through the add methods before passing
 * the context to code that reads it through the DIIIntegrateContext lookups. Both lookups return
 * the live internal structures, so later additions show up in results already obtained.
 */
package kd.fi.bcm.business.integration.di.ctx;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.fi.bcm.common.Pair;

/**
 * The data-integration run context: it holds the run's model, scheme, currency,
 * scenario, year, period and org (id, number pairs) and the mappings registered on it through
 * addDefMapping / addSimpleMapping. It does not load a scheme's mappings itself; callers that
 * need them resolved from storage register them first.
 */
public class DIIntegrateContext implements DIIIntegrateContext, Serializable {

    private static final long serialVersionUID = 1L;

    private final Pair<Long, String> model;
    private final Pair<Long, String> scheme;
    private final Pair<Long, String> currency;
    private final Pair<Long, String> scene;
    private final Pair<Long, String> year;
    private final Pair<Long, String> period;
    private final Pair<Long, String> org;
    /**
     * Kept as given and only returned by getParam; serializing the context needs its runtime value
     * to be serializable too.
     */
    private final Object param;
    /**
     * Lists keep registration order and duplicates, so no member is deduplicated.
     */
    private final Map<String, List<String>> defMapping = new HashMap<>(16);
    private final Map<String, List<DIMappedRow>> simpleMapping = new HashMap<>(16);

    public DIIntegrateContext(Pair<Long, String> model, Pair<Long, String> scheme, Pair<Long, String> currency,
            Pair<Long, String> scene, Pair<Long, String> year, Pair<Long, String> period, Pair<Long, String> org,
            Object param) {
        this.model = model;
        this.scheme = scheme;
        this.currency = currency;
        this.scene = scene;
        this.year = year;
        this.period = period;
        this.org = org;
        this.param = param;
    }

    @Override
    public List<DIMappedRow> getSimpleMappingByKey(String targetDimNumber) {
        // Any change made to the returned list alters the stored mapping.
        return simpleMapping.get(targetDimNumber);
    }

    @Override
    public Map<String, List<String>> getDefMapping() {
        return defMapping;
    }

    public void addDefMapping(String targetDimNumber, String memberNumber) {
        // The list is created on first use; for example, adding E1 then E2 for Entity gives
        // Entity=[E1, E2].
        defMapping.computeIfAbsent(targetDimNumber, k -> new ArrayList<>(1)).add(memberNumber);
    }

    public void addSimpleMapping(String targetDimNumber, DIMappedRow row) {
        // Rows for one dimension stay in the order they were added.
        simpleMapping.computeIfAbsent(targetDimNumber, k -> new ArrayList<>(8)).add(row);
    }

    public Pair<Long, String> getModel() {
        return model;
    }

    public Pair<Long, String> getScheme() {
        return scheme;
    }

    public Pair<Long, String> getCurrency() {
        return currency;
    }

    public Pair<Long, String> getScene() {
        return scene;
    }

    public Pair<Long, String> getYear() {
        return year;
    }

    public Pair<Long, String> getPeriod() {
        return period;
    }

    public Pair<Long, String> getOrg() {
        return org;
    }

    public Object getParam() {
        return param;
    }
}
