/*
 * Holds one integration request as mutable state. Each setter wraps an id and a number into a
 * fresh pair, and unset address parts stay null. The list and map getters return the collections
 * themselves, so callers fill them through those getters or through the add and put methods.
 */
package kd.fi.bcm.business.integrationnew.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.fi.bcm.common.Pair;

/**
 * A request to run data-integration schemes: the data address (model, scenario, year, period,
 * currency as id and number), the organisation/scheme pairs to run, the currencies to fetch rates
 * for, and further named parameters.
 */
public class IntegrateEntity {

    private Pair<Long, String> model;
    private Pair<Long, String> scene;
    private Pair<Long, String> year;
    private Pair<Long, String> period;
    private Pair<Long, String> currency;
    private final List<Pair<Long, String>> currency4Rate = new ArrayList<>();
    /** p1 organisation, p2 scheme. */
    private final List<Pair<Pair<Long, String>, Pair<Long, String>>> orgSchemePairs = new ArrayList<>();
    /**
     * A HashMap, so putting a key again keeps only the last value; submitTaskDistribute copies
     * every entry into each run's context before its own keys.
     */
    private final Map<String, Object> customParams = new HashMap<>();

    public void setModel(long modelId, String modelNumber) {
        this.model = Pair.onePair(modelId, modelNumber);
    }

    /**
     * A null id is stored as 0, so setModel(null, "M1") gives the pair (0, "M1").
     */
    public void setModel(Long modelId, String modelNumber) {
        setModel(modelId == null ? 0L : modelId.longValue(), modelNumber);
    }

    public Pair<Long, String> getModel() {
        return model;
    }

    public void setScene(long sceneId, String sceneNumber) {
        this.scene = Pair.onePair(sceneId, sceneNumber);
    }

    public Pair<Long, String> getScene() {
        return scene;
    }

    public void setYear(long yearId, String yearNumber) {
        this.year = Pair.onePair(yearId, yearNumber);
    }

    public Pair<Long, String> getYear() {
        return year;
    }

    public void setPeriod(long periodId, String periodNumber) {
        this.period = Pair.onePair(periodId, periodNumber);
    }

    public Pair<Long, String> getPeriod() {
        return period;
    }

    public void setCurrency(long currencyId, String currencyNumber) {
        this.currency = Pair.onePair(currencyId, currencyNumber);
    }

    /**
     * A null id becomes 0 and the number is taken through toString, so setCurrency(5L, 7) stores
     * (5, "7"); a null number stays null.
     */
    public void setCurrency(Long currencyId, Object currencyNumber) {
        setCurrency(currencyId == null ? 0L : currencyId.longValue(),
                currencyNumber == null ? null : currencyNumber.toString());
    }

    public Pair<Long, String> getCurrency() {
        return currency;
    }

    /** The currencies whose exchange rates the run fetches (id, number); callers add to it. */
    public List<Pair<Long, String>> getCurrency4Rate() {
        return currency4Rate;
    }

    /**
     * Each call appends without checking for repeats, so adding the same organisation and scheme
     * twice makes submitTaskDistribute run that pair twice.
     */
    public void addOrgSchemePair(long orgId, String orgNumber, long schemeId, String schemeNumber) {
        orgSchemePairs.add(Pair.onePair(Pair.onePair(orgId, orgNumber), Pair.onePair(schemeId, schemeNumber)));
    }

    public List<Pair<Pair<Long, String>, Pair<Long, String>>> getOrgSchemePairs() {
        return orgSchemePairs;
    }

    public void putCustomParam(String key, Object value) {
        customParams.put(key, value);
    }

    public Object getCustomParam(String key) {
        return customParams.get(key);
    }

    public Map<String, Object> getCustomParams() {
        return customParams;
    }
}
