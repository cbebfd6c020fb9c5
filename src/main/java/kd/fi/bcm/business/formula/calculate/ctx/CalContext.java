/*
 * Holds the model and dimension members a formula is calculated in, plus a mutable map of named
 * properties. Each constructor fills it differently: member numbers with one organisation, a
 * process with several organisation numbers, or a model id and member ids. The id-based
 * constructor stores the ids only as properties and leaves the member-number getters null. getOrg
 * gives the single organisation, or the first of several, and getOrgs lists them all.
 */
package kd.fi.bcm.business.formula.calculate.ctx;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A formula context given by member numbers (model, organisation, year, period, scenario,
 * currency), by member ids (model number, model id, year, period and scenario ids, kept as the
 * properties modelId, yearId, periodId, scenarioId), or by a process and several organisations.
 */
public class CalContext implements ICalContext, Serializable {

    private static final long serialVersionUID = 1L;

    private String modelNumber;
    private String org;
    /**
     * Starts empty, so getOrgs never returns null; it stays empty when no organisation is given.
     */
    private List<String> orgs = new ArrayList<>();
    private String process;
    private String year;
    private String period;
    private String scenario;
    private String currency;
    private final Map<String, Object> properties = new HashMap<>();

    public CalContext() {
    }

    public CalContext(String modelNumber, String org, String year, String period, String scenario, String currency) {
        this.modelNumber = modelNumber;
        this.org = org;
        // A null organisation is not added, so orgs stays empty and getOrg returns null.
        if (org != null) {
            this.orgs.add(org);
        }
        this.year = year;
        this.period = period;
        this.scenario = scenario;
        this.currency = currency;
    }

    /** A context of several organisations (a collection of their numbers) under one process. */
    public CalContext(String modelNumber, String process, Object orgNumbers, String year, String period,
            String scenario) {
        this.modelNumber = modelNumber;
        this.process = process;
        // Anything other than a Collection, including null, leaves orgs empty; each element is
        // turned into text with String.valueOf, so a null element becomes the text null.
        if (orgNumbers instanceof Collection) {
            for (Object o : (Collection<?>) orgNumbers) {
                orgs.add(String.valueOf(o));
            }
        }
        // The first organisation also serves as org, so getOrg still returns one organisation
        // number.
        this.org = orgs.isEmpty() ? null : orgs.get(0);
        this.year = year;
        this.period = period;
        this.scenario = scenario;
    }

    public CalContext(String modelNumber, long modelId, Long yearId, Long periodId, Long scenarioId) {
        this.modelNumber = modelNumber;
        // modelId is boxed to Long; the other ids may be null, and HashMap stores them as null
        // entries.
        properties.put("modelId", modelId);
        properties.put("yearId", yearId);
        properties.put("periodId", periodId);
        properties.put("scenarioId", scenarioId);
    }

    @Override
    public String getModelNumber() {
        return modelNumber;
    }

    @Override
    public Object getOrg() {
        return org;
    }

    public List<String> getOrgs() {
        // Returns the live list, so a caller's changes to it change this context.
        return orgs;
    }

    public String getProcess() {
        return process;
    }

    @Override
    public String getYear() {
        return year;
    }

    @Override
    public String getPeriod() {
        return period;
    }

    @Override
    public String getScenario() {
        return scenario;
    }

    @Override
    public String getCurrency() {
        return currency;
    }

    @Override
    public void setProperty(String key, Object value) {
        properties.put(key, value);
    }

    @Override
    public Object getProperty(String key) {
        return properties.get(key);
    }

    @Override
    public Map<String, Object> getProperties() {
        return properties;
    }
}
