package kd.fi.bcm.business.message;

import java.util.ArrayList;
import java.util.List;

public class MessageBcmServiceHelper {

    public static void sendEmailMessage(List<String> arg0, String arg1, String arg2) {
        // TODO behaviour
    }

    public static void sendShortMessage(List<String> arg0, String arg1) {
        // TODO behaviour
    }

    public static void sendSystemMessage(String arg0, String arg1, List<Long> arg2, String arg3) {
        // TODO behaviour
    }

    public static void sendSystemMessage(String arg0, String arg1, ArrayList<Long> arg2, String arg3) {
        // TODO behaviour
    }

    public static void sendYZJMessage(List<Long> arg0, String arg1) {
        // TODO behaviour
    }
}
