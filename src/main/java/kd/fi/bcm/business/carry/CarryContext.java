package kd.fi.bcm.business.carry;

import java.util.Set;
import kd.fi.bcm.common.Pair;

/**
 * What a report's carry works on: the model (id, number), the organisation, scenario, year, period and
 * currency of the report (by number), and the organisations, accounts and change types carried (numbers).
 */
public class CarryContext {
    private final Pair<Long,String> model;
    private final String entity;
    private final String scenario;
    private final String year;
    private final String period;
    private final String currency;
    private final Set<String> entities;
    private final Set<String> accounts;
    private final Set<String> changeTypes;

    /** The pairs hold (id, number); the currency's id may be null. */
    public CarryContext(Pair<Long,String> modelPair, Pair<Long,String> entityPair, Pair<Long,String> scenePair, Pair<Long,String> yearPair, Pair<Long,String> periodPair, Pair<?,?> processedCurrencyPair, Set<String> entities, Set<String> accounts, Set<String> cts) {
        this(modelPair, entityPair.p2, scenePair.p2, yearPair.p2, periodPair.p2,
                processedCurrencyPair == null || processedCurrencyPair.p2 == null ? null : processedCurrencyPair.p2.toString(), entities, accounts, cts);
    }

    /** The organisation, scenario, year, period and currency by number. */
    public CarryContext(Pair<Long,String> modelPair, String entityNumber, String sceneNumber, String yearNumber, String periodNumber, String currencyNumber, Set<String> entities, Set<String> accounts, Set<String> cts) {
        this.model = modelPair;
        this.entity = entityNumber;
        this.scenario = sceneNumber;
        this.year = yearNumber;
        this.period = periodNumber;
        this.currency = currencyNumber;
        this.entities = entities;
        this.accounts = accounts;
        this.changeTypes = cts;
    }

    public Pair<Long,String> getModel() {
        return model;
    }

    public String getEntity() {
        return entity;
    }

    public String getScenario() {
        return scenario;
    }

    public String getYear() {
        return year;
    }

    public String getPeriod() {
        return period;
    }

    public String getCurrency() {
        return currency;
    }

    public Set<String> getEntities() {
        return entities;
    }

    public Set<String> getAccounts() {
        return accounts;
    }

    public Set<String> getChangeTypes() {
        return changeTypes;
    }
}
