package kd.fi.bcm.business.invest.model;

import kd.bos.form.IFormView;


public class BusinessResult {
    public static final String NotificationEnum = "notificationenum";

    public void notification(IFormView view) {
        // PENDING formplugin/invest/InvRelationReportPlugin.java:588
    }

}
