/*
 * A mutable carrier for saving one inner-trade report: its identifying ids, the spread content as
 * two strings, the saving user and the trade table. Every field is set only through its setter,
 * with no checks, so an unset field stays null, except actionUserId, which defaults to 0. Unlike
 * IntrMergeParam, the entity tuple and currency pair are typed strictly, so no cast is involved.
 */
package kd.fi.bcm.business.innertrade.model;

import java.io.Serializable;

import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.Tuple;

/**
 * An inner-trade report to save: the report (id, 0 for new), template, model, org, scenario,
 * year, period, currency, the user saving it, the spread (json and serialized manager) and the
 * trade table.
 */
public class IntrReportData implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * A Long, so when never set it is null, a state apart from 0.
     */
    private Long reportId;
    private Long templateId;
    private String spreadJson;
    private String spreadManager;
    private long actionUserId;
    private Pair<Long, String> model;
    /**
     * Holds the org's id, number and long number in that order, the same layout as
     * IntrMergeParam's entity.
     */
    private Tuple<Long, String, String> entity;
    private Pair<Long, String> scenario;
    private Pair<Long, String> year;
    private Pair<Long, String> period;
    private Pair<Long, String> currency;
    /**
     * The getter hands back this same IntrTable, so rows changed through it change what will be
     * saved.
     */
    private IntrTable table;

    public Long getReportId() {
        return reportId;
    }

    public void setReportId(Long reportId) {
        this.reportId = reportId;
    }

    public Long getTemplateId() {
        return templateId;
    }

    public void setTemplateId(Long templateId) {
        this.templateId = templateId;
    }

    public String getSpreadJson() {
        return spreadJson;
    }

    public void setSpreadJson(String spreadJson) {
        this.spreadJson = spreadJson;
    }

    public String getSpreadManager() {
        return spreadManager;
    }

    public void setSpreadManager(String spreadManager) {
        this.spreadManager = spreadManager;
    }

    public long getActionUserId() {
        return actionUserId;
    }

    public void setActionUserId(long id) {
        this.actionUserId = id;
    }

    public Pair<Long, String> getModel() {
        return model;
    }

    public void setModel(Pair<Long, String> model) {
        this.model = model;
    }

    public Tuple<Long, String, String> getEntity() {
        return entity;
    }

    public void setEntity(Tuple<Long, String, String> entity) {
        this.entity = entity;
    }

    public Pair<Long, String> getScenario() {
        return scenario;
    }

    public void setScenario(Pair<Long, String> scenario) {
        this.scenario = scenario;
    }

    public Pair<Long, String> getYear() {
        return year;
    }

    public void setYear(Pair<Long, String> year) {
        this.year = year;
    }

    public Pair<Long, String> getPeriod() {
        return period;
    }

    public void setPeriod(Pair<Long, String> period) {
        this.period = period;
    }

    public Pair<Long, String> getCurrency() {
        return currency;
    }

    public void setCurrency(Pair<Long, String> currency) {
        this.currency = currency;
    }

    public IntrTable getTable() {
        return table;
    }

    public void setTable(IntrTable intrTable) {
        this.table = intrTable;
    }
}
