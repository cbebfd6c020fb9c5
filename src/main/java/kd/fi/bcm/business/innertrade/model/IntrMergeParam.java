/*
 * Carries the fixed coordinates of one inner-trade merge, each fixed in the constructor, plus a
 * model number set afterwards. IntrMergeContext reads the template id to load merge fields. The
 * formula helper builds a copy whose year and period move to the year before's last period for
 * LYV, and copies the model number over through the setter.
 */
package kd.fi.bcm.business.innertrade.model;

import java.io.Serializable;

import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.Tuple;

/**
 * What inner-trade data is merged for: the model (id, show number), the template, the org (id,
 * number, long number), scenario, year, period and currency (id, number each), and the model number.
 */
public class IntrMergeParam implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Pair<Long, String> model;
    private final Long templateId;
    private final Tuple<Long, String, String> entity;
    private final Pair<Long, String> scenario;
    private final Pair<Long, String> year;
    private final Pair<Long, String> period;
    private final Pair<Long, String> currency;
    /**
     * The only mutable field: the constructor leaves it null until setModelNumber is called.
     */
    private String modelNumber;

    /**
     * Entity and currency accept any element types and are cast without checks, so callers must
     * pass Long ids and String numbers; otherwise a later read of p1 or p2 as Long or String
     * throws ClassCastException.
     */
    @SuppressWarnings("unchecked")
    public IntrMergeParam(Pair<Long, String> model, Long templateId, Tuple<?, ?, ?> entity, Pair<Long, String> scenario,
            Pair<Long, String> year, Pair<Long, String> period, Pair<?, String> currency) {
        this.model = model;
        this.templateId = templateId;
        this.entity = (Tuple<Long, String, String>) entity;
        this.scenario = scenario;
        this.year = year;
        this.period = period;
        this.currency = (Pair<Long, String>) currency;
    }

    public Pair<Long, String> getModel() {
        return model;
    }

    public Long getTemplateId() {
        return templateId;
    }

    public Tuple<Long, String, String> getEntity() {
        return entity;
    }

    public Pair<Long, String> getScenario() {
        return scenario;
    }

    public Pair<Long, String> getYear() {
        return year;
    }

    public Pair<Long, String> getPeriod() {
        return period;
    }

    public Pair<Long, String> getCurrency() {
        return currency;
    }

    public String getModelNumber() {
        return modelNumber;
    }

    public void setModelNumber(String modelNum) {
        this.modelNumber = modelNum;
    }
}
