package kd.fi.bcm.business.invest.taskjob;

import java.util.HashMap;

public class InvTaskJobService {

    public void createTask(HashMap<String,Object> params, String text) {
        // PENDING formplugin/invest/sheet/InvelimSheetListPlugin.java:685; formplugin/invest/sheet/InvelimSheetListPlugin.java:1040
    }

}
