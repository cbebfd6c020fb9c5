package kd.fi.bcm.business.innertrade.model;

import java.util.List;

public class IntrMergeContext {
    private List<Object> buyerUniqueKeys;
    private List<Object> buyerFieldMap;
    private Object mergeFields;
    private Object mergeFieldMap;
    private Object joinKeys;
    private Object sellerUniqueKeys;
    private Object sellerFieldMap;

    public IntrMergeContext(IntrMergeParam intrParam) {
        // intrParam
    }

    public List<Object> getBuyerUniqueKeys() {
        return buyerUniqueKeys;
    }

    public List<Object> getBuyerFieldMap() {
        return buyerFieldMap;
    }

    public Object getMergeFields() {
        return mergeFields;
    }

    public Object getMergeFieldMap() {
        return mergeFieldMap;
    }

    public Object getJoinKeys() {
        return joinKeys;
    }

    public Object getSellerUniqueKeys() {
        return sellerUniqueKeys;
    }

    public Object getSellerFieldMap() {
        return sellerFieldMap;
    }

}
