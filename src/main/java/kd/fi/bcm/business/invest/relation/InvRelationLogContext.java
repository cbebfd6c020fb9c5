package kd.fi.bcm.business.invest.relation;

public class InvRelationLogContext {
    public InvRelationLogContext(Long value, Long value2, Long value3, Long value4, Long value5) {
        // PENDING ctor task/ShareHoldingCalcOprator.java:87
    }

    public InvRelationLogContext(long id, long id2, long id3, long id4, Long value) {
        // PENDING ctor formplugin/invest/InvDynamicStockRadioImportPlugin.java:146
    }

    public InvRelationLogContext(Long value, long id, long id2, long id3, Long value2) {
        // PENDING ctor formplugin/invest/InvRelationSearchPlugin.java:1587
    }

    public InvRelationLogContext(long id, long id2, long id3, long id4, long id5) {
        // PENDING ctor formplugin/invest/InvRelationSearchPlugin.java:2025
    }

}
