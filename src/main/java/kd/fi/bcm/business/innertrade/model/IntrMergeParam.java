package kd.fi.bcm.business.innertrade.model;

import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.Tuple;


public class IntrMergeParam {
    private Object entity;
    private Object year;
    private Object period;
    private Object model;
    private Object currency;
    private Object scenario;
    private String modelNumber;

    public Object getEntity() {
        return entity;
    }

    public Object getYear() {
        return year;
    }

    public Object getPeriod() {
        return period;
    }

    public Object getModel() {
        return model;
    }

    public Object getCurrency() {
        return currency;
    }

    public Object getScenario() {
        return scenario;
    }

    public String getModelNumber() {
        return modelNumber;
    }

    public void setModelNumber(String modelNum) {
        this.modelNumber = modelNum;
    }

    public IntrMergeParam(Pair<Long,String> pair, Long value, Tuple<?,?,?> tuple, Pair<Long,String> pair2, Pair<Long,String> pair3, Pair<Long,String> pair4, Pair<?,String> pair5) {
        // PENDING ctor formplugin/innertrade/report/AbstractIntrReportPlugin.java:1807
    }



}
