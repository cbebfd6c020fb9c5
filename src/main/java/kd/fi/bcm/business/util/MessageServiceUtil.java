package kd.fi.bcm.business.util;

import java.util.ArrayList;

public class MessageServiceUtil {
    public static void sendMessageByNotice(String text, String text2, ArrayList<Long> arrayList) {
        // PENDING task/IntelligentSchedulePlan.java:220
    }

}
