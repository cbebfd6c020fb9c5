package kd.fi.bcm.business.invest.shareholder.model;


public class InvRelationSearchConfig {

    public InvRelationSearchConfig(Long modelId, Long scenarioId, Long yearId, Long periodId, Long orgId) {
        // modelId
        // scenarioId
        // yearId
        // periodId
        // orgId
    }

}
