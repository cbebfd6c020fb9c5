package kd.fi.bcm.business.invest.service;

import kd.bos.form.IFormView;

import kd.bos.entity.datamodel.events.PropertyChangedArgs;


public class InvShareCaseF7Com {
    private long shareCaseId;

    public void registerF7Filter(long modelId) {
        // PENDING formplugin/invest/InvrelationSearchSetPlugin.java:236; formplugin/invest/InvRelationReportPlugin.java:175
    }

    public long getShareCaseId() {
        return shareCaseId;
    }

    public void registerActionAfterModelChange(String text) {
        // PENDING formplugin/invest/InvRelationReportPlugin.java:176; formplugin/invest/InvShareRelaListPlugin.java:200
    }

    public void resetDefaultShareCase(String text) {
        // PENDING formplugin/invest/InvRelationReportPlugin.java:225; formplugin/invest/InvShareRelaListPlugin.java:232
    }

    public InvShareCaseF7Com(IFormView view) {
        // PENDING ctor formplugin/invest/InvrelationSearchSetPlugin.java:102
    }

    public void propertyChanged(PropertyChangedArgs e, Object value) {
        // PENDING formplugin/invest/InvRelationReportPlugin.java:387
    }


}
