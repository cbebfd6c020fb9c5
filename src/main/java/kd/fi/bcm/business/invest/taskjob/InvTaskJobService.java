package kd.fi.bcm.business.invest.taskjob;

import kd.fi.bcm.formplugin.invest.sheet.InvelimSheetListPlugin;

import java.util.HashMap;

public class InvTaskJobService {

    public void createTask(HashMap<String,Object> params, String text) {
        // PENDING formplugin/invest/sheet/InvelimSheetListPlugin.java:685; formplugin/invest/sheet/InvelimSheetListPlugin.java:1040
    }

    public InvTaskJobService(InvelimSheetListPlugin invelimSheetListPlugin, Class<?> clazz, String text) {
        // PENDING ctor formplugin/invest/sheet/InvelimSheetListPlugin.java:677
    }


}
